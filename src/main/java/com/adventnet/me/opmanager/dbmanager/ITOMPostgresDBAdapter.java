/*
 * Rotates and restores the password of the PostgreSQL role named in conf/database_params.conf. The
 * expected order is backupCredentialsBeforeRotation, then rotateUserCredentials, and later, if
 * needed, restoreCredentialsFromBackup. The restore sets the kept password again and deletes the
 * backup. Both password changes go through setPassword, which connects with the credentials
 * currently in the conf file, alters the role, and only then rewrites the file.
 */
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PostgreSQL database adapter with rotation of the database user's password. The user and
 * password are those of &lt;home&gt;/conf/database_params.conf; a rotation gives the role a new
 * random password and writes it there, after the old one was kept in {@value #BACKUP_FILE}.
 */
public class ITOMPostgresDBAdapter extends com.adventnet.db.api.DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(ITOMPostgresDBAdapter.class.getName());
    /**
     * Relative to the home; backupCredentialsBeforeRotation creates its Patch folder.
     */
    public static final String BACKUP_FILE = "Patch" + File.separator + "db_credentials_bkp.properties";
    /**
     * 62 letters and digits; a 32-character password drawn from them carries about 32 × log2(62) ≈
     * 190 bits.
     */
    private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static File home() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    private static File dbParamsFile() {
        return new File(home(), "conf" + File.separator + "database_params.conf");
    }

    /** Keeps the current user name and password in the backup file. */
    public void backupCredentialsBeforeRotation() throws Exception {
        DBParamsParser params = DBParamsParser.getInstance(dbParamsFile());
        Properties backup = new Properties();
        backup.setProperty("username", params.getUserName());
        // A missing password is kept as an empty string, which a restore would then set as the
        // password.
        backup.setProperty("password", params.getPassword() != null ? params.getPassword() : "");
        File file = new File(home(), BACKUP_FILE);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Overwrites any earlier backup, so a backup taken after a rotation keeps the rotated
            // password, not the one before it.
            backup.store(out, "database credentials before rotation");
        }
        LOGGER.log(Level.INFO, "ITOMPostgresDBAdapter.backupCredentialsBeforeRotation() :: kept in {0}", file);
    }

    /** Gives the database user a new random password and writes it to database_params.conf. */
    public void rotateUserCredentials() throws Exception {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // nextInt(62) picks each character uniformly from the character set.
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        setPassword(password.toString());
        LOGGER.log(Level.INFO, "ITOMPostgresDBAdapter.rotateUserCredentials() :: password of the database user rotated");
    }

    /** Sets the password kept by backupCredentialsBeforeRotation again; nothing when none is kept. */
    public void restoreCredentialsFromBackup() throws Exception {
        File file = new File(home(), BACKUP_FILE);
        // With no backup there is nothing to restore, and neither the database nor the conf file
        // is touched.
        if (!file.isFile()) {
            LOGGER.log(Level.INFO, "ITOMPostgresDBAdapter.restoreCredentialsFromBackup() :: no backup at {0}", file);
            return;
        }
        Properties backup = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            backup.load(in);
        }
        setPassword(backup.getProperty("password", ""));
        // The backup is deleted only after setPassword succeeded; if it throws, the file stays for
        // another attempt.
        Files.delete(file.toPath());
        LOGGER.log(Level.INFO, "ITOMPostgresDBAdapter.restoreCredentialsFromBackup() :: password restored");
    }

    /** ALTER ROLE for the configured user (PostgreSQL quotes the values), then the conf file. */
    private void setPassword(String password) throws Exception {
        DBParamsParser params = DBParamsParser.getInstance(dbParamsFile());
        // Loads the configured driver class so DriverManager can find it.
        Class.forName(params.getDriverName());
        // Connects with the password still in the conf file, which is the current one, since the
        // file changes only after the ALTER.
        try (Connection conn = DriverManager.getConnection(params.getURL(), params.getUserName(), params.getPassword());
             PreparedStatement ps = conn.prepareStatement("SELECT format('ALTER ROLE %I WITH PASSWORD %L', ?, ?)")) {
            ps.setString(1, params.getUserName());
            ps.setString(2, password);
            String alter;
            try (ResultSet rs = ps.executeQuery()) {
                // A SELECT of one expression always returns exactly one row.
                rs.next();
                alter = rs.getString(1);
            }
            try (Statement st = conn.createStatement()) {
                st.execute(alter);
            }
        }
        // Written only after the ALTER succeeded, so a failed ALTER leaves the conf file
        // unchanged.
        writePassword(password);
    }

    /** Replaces the password line of database_params.conf (appends one when there is none). */
    private static void writePassword(String password) throws IOException {
        File file = dbParamsFile();
        // ISO-8859-1 maps every byte to one character, so any file content reads without decoding
        // errors and other lines are written back byte for byte.
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Covers the properties separators '=', space and ':' after trimming. Every matching
            // line is replaced and loses its indentation; for example "  password : old" becomes
            // "password=<new>".
            if (line.startsWith("password=") || line.startsWith("password ") || line.startsWith("password:")) {
                lines.set(i, "password=" + password);
                found = true;
            }
        }
        if (!found) {
            // When no password line exists, one is appended at the end.
            lines.add("password=" + password);
        }
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }
}
