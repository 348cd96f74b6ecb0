/*
 * Loads a database params file once, when the parser is made, and answers from the loaded
 * Properties. The URL and user name are trimmed and the password is returned as written. The
 * driver class comes from the drivername key or is picked by the URL prefix.
 */
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a database params file (conf/database_params.conf of a home): a properties file with
 * the keys drivername, url, username and password.
 */
public class DBParamsParser {

    private final File file;
    private final Properties props = new Properties();

    private DBParamsParser(File file) throws IOException {
        this.file = file;
        // The file is read in full at construction, so later edits to it are not seen by this
        // parser.
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    /** A parser of the file, read now; throws when the file cannot be read. */
    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public File getFile() {
        return file;
    }

    /** The JDBC driver class: the drivername key, else the one that fits the URL. */
    public String getDriverName() {
        String driver = props.getProperty("drivername");
        if (driver != null && !driver.trim().isEmpty()) {
            return driver.trim();
        }
        String url = getURL();
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        }
        if (url != null && url.startsWith("jdbc:sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        return null;
    }

    public String getURL() {
        return trimmed("url");
    }

    public String getUserName() {
        return trimmed("username");
    }

    public String getPassword() {
        // Not trimmed, so leading or trailing spaces stay part of the password.
        return props.getProperty("password");
    }

    /** All keys of the file. */
    public Properties getProperties() {
        // A copy, so changes made by the caller do not reach this parser.
        return (Properties) props.clone();
    }

    private String trimmed(String key) {
        String value = props.getProperty(key);
        return value == null ? null : value.trim();
    }
}
