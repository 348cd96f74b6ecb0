/*
 * Prepares a disposable server home for tests in the JVM's working folder, optionally with a fresh
 * database. create wipes that folder and points server.home, server.dir and PureUtils.rootDir at
 * it; WhitelistScanUtil reads server.home to find files. createWithDatabase builds on create, then
 * writes the conf/database_params.conf that DBParamsParser reads. Tests call one of these first,
 * then use write and column to set up and check data.
 */
package com.adventnet.me.opmanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FileUtils;

/**
 * Empties the tests' server home, the working folder as the host runs in it, and points the system
 * properties and PureUtils at it, as the host does. With a database, its conf/database_params.conf
 * points at a fresh database holding the stand-in schema; the server, database, role and password come
 * from PPM_TEST_DB_URL, PPM_TEST_DB_NAME, PPM_TEST_DB_USER and PPM_TEST_DB_PASSWORD (local defaults).
 */
public final class TestHome {

    private TestHome() {
    }

    public static File create() throws IOException {
        File home = new File(System.getProperty("user.dir")).getCanonicalFile();
        // Deletes everything in the working folder, so tests must run from a folder kept for them.
        FileUtils.cleanDirectory(home);
        new File(home, "conf").mkdirs();
        System.setProperty("server.home", home.getAbsolutePath());
        System.setProperty("server.dir", home.getAbsolutePath());
        // Unlike the two properties, rootDir gets a trailing separator.
        PureUtils.rootDir = home.getAbsolutePath() + File.separator;
        return home;
    }

    public static File createWithDatabase() throws Exception {
        File home = create();
        String server = env("PPM_TEST_DB_URL", "jdbc:postgresql://localhost:5432/");
        String user = env("PPM_TEST_DB_USER", "ppmtest");
        String password = env("PPM_TEST_DB_PASSWORD", "ppmtest");
        String database = env("PPM_TEST_DB_NAME", "ppm_test");
        // The drop and create run on a connection to the postgres database, because a database
        // cannot be dropped from a connection to itself; FORCE first ends other sessions on it.
        try (Connection con = DriverManager.getConnection(server + "postgres", user, password); Statement st = con.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + database);
        }
        try (Connection con = DriverManager.getConnection(server + database, user, password); Statement st = con.createStatement()) {
            // schema.sql from the test classpath is sent whole, in one execute call.
            st.execute(new String(TestHome.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
        }
        // The file gets the keys DBParamsParser reads, plus a dbadapter key it does not use.
        write(home, "conf/database_params.conf", "drivername=org.postgresql.Driver\nurl=" + server + database + "\nusername=" + user
                + "\npassword=" + password + "\ndbadapter=com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter\n");
        return home;
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset and takes the fallback.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** The first column of the query's rows, as text. */
    public static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        // Uses the connection RelationalAPI hands out, not a DriverManager connection to the URL
        // above.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** The ancillary/<locale>/html folders an install copies help pages from, one a locale. */
    public static void addAncillaryLocales(File home) {
        for (String locale : "en cn jp tw it de sp fr kr ru da fi no nl pl br pt sv tr et".split(" ")) {
            new File(home, "ancillary/" + locale + "/html").mkdirs();
        }
    }

    public static File write(File home, String path, String content) throws IOException {
        File file = new File(home, path);
        // Parent folders are made first; an existing file is overwritten, and the text is written
        // as UTF-8.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }
}
