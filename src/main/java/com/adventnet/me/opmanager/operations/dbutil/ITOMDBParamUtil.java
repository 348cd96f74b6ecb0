/*
 * Classifies the database the home is configured for by the JDBC URL in conf/database_params.conf,
 * read once per instance through DBParamsParser. getInstance caches one instance and rebuilds it
 * only when server.home points at a different file; getInstanceWithConfigurationParser always
 * reads anew. The type tests and the remote check all work on that stored URL string. An
 * unreadable file leaves the URL empty, so every type test answers false.
 */
package com.adventnet.me.opmanager.operations.dbutil;

import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which database the home is configured for, taken from the JDBC URL in
 * &lt;server.home&gt;/conf/database_params.conf.
 */
public class ITOMDBParamUtil {

    private static final Logger LOGGER = Logger.getLogger(ITOMDBParamUtil.class.getName());
    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static ITOMDBParamUtil instance;

    private final File confFile;
    private final String url;

    private ITOMDBParamUtil(File confFile) {
        this.confFile = confFile;
        String u = null;
        try {
            u = DBParamsParser.getInstance(confFile).getURL();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ITOMDBParamUtil :: cannot read " + confFile, e);
        }
        // A failed read or a null URL becomes an empty string, so the other methods need no null
        // checks.
        this.url = u == null ? "" : u;
    }

    /** The instance for the current home, read once per home. */
    public static synchronized ITOMDBParamUtil getInstance() {
        File conf = dbParamsFile();
        // File.equals compares paths, so a changed server.home gives a new instance. The same home
        // keeps the cached URL even if the file changed since it was read.
        if (instance == null || !instance.confFile.equals(conf)) {
            instance = new ITOMDBParamUtil(conf);
        }
        return instance;
    }

    /** A fresh instance read from the conf file now, usable before the database is up. */
    public static ITOMDBParamUtil getInstanceWithConfigurationParser() {
        return new ITOMDBParamUtil(dbParamsFile());
    }

    private static File dbParamsFile() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "database_params.conf");
    }

    /** "postgres", "mssql" or "kingbase"; else the sub-protocol of the URL ("" when none). */
    public String getDBType() {
        if (url.startsWith("jdbc:postgresql:")) {
            return "postgres";
        }
        if (url.startsWith("jdbc:sqlserver:")) {
            return "mssql";
        }
        if (url.startsWith("jdbc:kingbase")) {
            return "kingbase";
        }
        String[] parts = url.split(":");
        return parts.length > 1 ? parts[1] : "";
    }

    /** The database type as a tag of XML files and keys; upper case when asked. */
    public String getXmlDBTag(boolean upperCase) {
        String tag = getDBType();
        // Locale.ROOT keeps upper-casing independent of the default locale's rules.
        return upperCase ? tag.toUpperCase(Locale.ROOT) : tag;
    }

    public boolean isPgSQL() {
        return "postgres".equals(getDBType());
    }

    /** Whether a database name (as in getDBConnectionProps' dbName) is PostgreSQL. */
    public boolean isPgSQL(String dbName) {
        return dbName != null && (dbName.equalsIgnoreCase("postgres") || dbName.equalsIgnoreCase("postgresql") || dbName.equalsIgnoreCase("pgsql"));
    }

    public boolean isMSSQL() {
        return "mssql".equals(getDBType());
    }

    public boolean isKingbase() {
        return "kingbase".equals(getDBType());
    }

    /** PostgreSQL on another machine: the URL's host is not this machine's loopback name. */
    public boolean isRemotePgSQL() {
        if (!isPgSQL()) {
            return false;
        }
        String host = getHost();
        // An empty host, as in "jdbc:postgresql:db" without "//", counts as local. Only
        // "localhost", 127.x and ::1 count as local; the machine's own name or address counts as
        // remote.
        return !(host.isEmpty() || host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1") || host.equals("[::1]"));
    }

    private String getHost() {
        int start = url.indexOf("//");
        if (start < 0) {
            return "";
        }
        String rest = url.substring(start + 2);
        int end = rest.length();
        // The earliest '/', '?' or ',' ends the host part; with ',' a multi-host URL yields its
        // first host.
        for (char c : new char[]{'/', '?', ','}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String hostPort = rest.substring(0, end);
        if (hostPort.startsWith("[")) {
            // A bracketed IPv6 host is kept with its brackets, so "[::1]:5432" gives "[::1]".
            int close = hostPort.indexOf(']');
            return close > 0 ? hostPort.substring(0, close + 1) : hostPort;
        }
        int colon = hostPort.lastIndexOf(':');
        // Everything after the last colon is taken as the port and dropped.
        return colon >= 0 ? hostPort.substring(0, colon) : hostPort;
    }
}
