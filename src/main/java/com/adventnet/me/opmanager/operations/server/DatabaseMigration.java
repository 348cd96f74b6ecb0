/*
 * Runs the SQL files that upgrade a database from a given build, or the files that undo that
 * upgrade. sqlFiles selects the numbered files for builds later than buildNumber, sorted ascending
 * by a TreeMap. updateChanges runs them in that order, and revertChanges reverses the list first.
 * run executes them all over one connection and statement.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database migration of an upgrade from a given build, for a database type, and its revert. The
 * home ships SQL files conf/OpManager/dbmigration/&lt;dbType&gt;/update/&lt;build&gt;.sql and
 * revert/&lt;build&gt;.sql; an update runs, in ascending build order, every update file of a build
 * later than the previous one, and a revert runs the revert files of the same builds in
 * descending order. Each file's text runs as written, in one statement call.
 */
public class DatabaseMigration {

    private static final Logger LOGGER = Logger.getLogger(DatabaseMigration.class.getName());

    public DatabaseMigration() {
    }

    public void updateChanges(int buildNumber, String dbType) throws Exception {
        LOGGER.log(Level.INFO, "DatabaseMigration.updateChanges() :: build {0} :: {1}", new Object[]{buildNumber, dbType});
        // TreeMap values are already in ascending build order.
        run(new ArrayList<>(sqlFiles(buildNumber, dbType, "update")));
    }

    public void revertChanges(int buildNumber, String dbType) throws Exception {
        LOGGER.log(Level.INFO, "DatabaseMigration.revertChanges() :: build {0} :: {1}", new Object[]{buildNumber, dbType});
        List<File> files = new ArrayList<>(sqlFiles(buildNumber, dbType, "revert"));
        // Example: after build 99 with files 100, 105 and 110, an update runs 100, 105 and 110,
        // while a revert runs 110, 105 and 100, undoing the latest build first.
        Collections.reverse(files);
        run(files);
    }

    /** The &lt;build&gt;.sql files of the folder for builds after buildNumber, ascending. */
    private static java.util.Collection<File> sqlFiles(int buildNumber, String dbType, String kind) {
        TreeMap<Long, File> files = new TreeMap<>();
        // A null database type selects no files, and run then returns without connecting.
        if (dbType == null) {
            LOGGER.log(Level.INFO, "DatabaseMigration :: no database type, nothing to do");
            return files.values();
        }
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        File dir = new File(home, "conf" + File.separator + "OpManager" + File.separator + "dbmigration" + File.separator + dbType + File.separator + kind);
        // Only names made entirely of digits plus ".sql" count; listFiles returns null when the
        // folder is missing or not a directory.
        File[] list = dir.listFiles((d, name) -> name.matches("\\d+\\.sql"));
        if (list == null) {
            LOGGER.log(Level.INFO, "DatabaseMigration :: {0} does not exist, nothing to do", dir);
            return files.values();
        }
        for (File file : list) {
            // Drops the four characters of ".sql"; for example "12345.sql" gives 12345. Names such
            // as "0100.sql" and "100.sql" share key 100, and the one listed later replaces the
            // other.
            long build = Long.parseLong(file.getName().substring(0, file.getName().length() - 4));
            // Strictly later builds only; the file of buildNumber itself is skipped.
            if (build > buildNumber) {
                files.put(build, file);
            }
        }
        return files.values();
    }

    private static void run(List<File> files) throws Exception {
        // Returning before getConnection means an empty run needs no database.
        if (files.isEmpty()) {
            return;
        }
        // All files share one connection and statement; an exception from one file stops the
        // remaining ones.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            for (File file : files) {
                LOGGER.log(Level.INFO, "DatabaseMigration :: running {0}", file);
                // The whole file, decoded as UTF-8, goes to a single execute call.
                st.execute(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }
}
