// Stand-in for the ITOM FIPS handler, written from its callers.
package com.manageengine.itom.fips;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** FIPS mode support for the installation's cipher settings. */
public class ITOMFIPSHandler {

    private static final Logger LOGGER = Logger.getLogger(ITOMFIPSHandler.class.getName());
    private static final Pattern NOT_FIPS = Pattern.compile("CHACHA20|RC4|_DES_|3DES|MD5|NULL|anon|EXPORT");

    /**
     * Drops the cipher suites that FIPS mode does not allow (ChaCha20, RC4, DES, MD5, NULL,
     * anonymous, export) from every comma-separated suite list of FileConstants.ITOM_CIPHER_PROPS.
     */
    public static void updateItomCiphersForFIPSMode() throws Exception {
        File file = new File(FileConstants.ITOM_CIPHER_PROPS);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (!value.contains("TLS_") && !value.contains("SSL_")) {
                continue;
            }
            List<String> kept = new ArrayList<>();
            for (String suite : value.split(",")) {
                if (!NOT_FIPS.matcher(suite).find()) {
                    kept.add(suite.trim());
                }
            }
            props.setProperty(key, String.join(",", kept));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "cipher suites for FIPS mode");
        }
        LOGGER.log(Level.INFO, "ITOMFIPSHandler.updateItomCiphersForFIPSMode() :: {0} updated", file);
    }
}
