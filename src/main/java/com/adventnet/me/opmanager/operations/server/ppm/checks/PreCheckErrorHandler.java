/*
 * Loads the pre-check error catalogue once per instance from the class path and builds error
 * objects by code, with fallback texts for codes the catalogue lacks.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Catalogue of pre-check errors, read from the class-path resource
 * {@value #CATALOGUE}: one {@code <code>.message} and one {@code <code>.solution} per code.
 */
public class PreCheckErrorHandler {

    public static final String CATALOGUE = "ppm_precheck_errors.properties";

    private final Properties catalogue = new Properties();

    public PreCheckErrorHandler() {
        try (InputStream in = PreCheckErrorHandler.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            // A missing resource leaves the catalogue empty so every code gets the fallback text;
            // only a failed read throws.
            if (in != null) {
                // Read through a UTF-8 reader because Properties.load(InputStream) would decode as
                // ISO-8859-1.
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    catalogue.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
    }

    /** A new error object for the code; a code missing from the catalogue gets its code as text. */
    public PreCheckErrorObject getError(String code) {
        // A new object on every call; for example an unknown code "E100" gives the message
        // "Pre-check error E100" and an empty solution.
        return new PreCheckErrorObject(code,
                catalogue.getProperty(code + ".message", "Pre-check error " + code),
                catalogue.getProperty(code + ".solution", ""));
    }
}
