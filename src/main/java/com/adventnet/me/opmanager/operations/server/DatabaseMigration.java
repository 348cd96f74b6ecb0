package com.adventnet.me.opmanager.operations.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database migration of an upgrade from a given build, for a database type, and its revert.
 */
public class DatabaseMigration {

    private static final Logger LOGGER = Logger.getLogger(DatabaseMigration.class.getName());

    public DatabaseMigration() {
    }

    public void updateChanges(int buildNumber, String dbType) throws Exception {
        LOGGER.log(Level.INFO, "DatabaseMigration.updateChanges() :: build {0} :: {1}", new Object[]{buildNumber, dbType});
        throw new UnsupportedOperationException("not yet");
    }

    public void revertChanges(int buildNumber, String dbType) throws Exception {
        LOGGER.log(Level.INFO, "DatabaseMigration.revertChanges() :: build {0} :: {1}", new Object[]{buildNumber, dbType});
        throw new UnsupportedOperationException("not yet");
    }
}
