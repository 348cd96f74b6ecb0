// Plain stand-in for the flow module's wireless-controller table migration (com.adventnet.netflow.tablemigration.WLCTableMigrationHandler).
package com.adventnet.netflow.tablemigration;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Status codes and the ALTER statement of a wireless-controller table migration (its ID column to BIGINT). */
public class WLCTableMigrationHandler {
    private static final Logger LOGGER = Logger.getLogger(WLCTableMigrationHandler.class.getName());
    public static final int YETTOSTART = 0;
    public static final int COMPLETEDSUCCESSFULLY = 1;
    public static final int ERROROCCURRED = 2;
    private static final WLCTableMigrationHandler INSTANCE = new WLCTableMigrationHandler();

    public static WLCTableMigrationHandler getInstance() {
        return INSTANCE;
    }

    public String generateAlterQuery(boolean isMssql, String table) {
        String query = isMssql ? "ALTER TABLE " + table + " ALTER COLUMN ID BIGINT" : "ALTER TABLE IF EXISTS " + table + " ALTER COLUMN ID TYPE BIGINT";
        LOGGER.log(Level.INFO, "WLCTableMigrationHandler.generateAlterQuery() :: {0}", query);
        return query;
    }
}
