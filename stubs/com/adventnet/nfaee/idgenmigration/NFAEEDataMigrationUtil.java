// Plain stand-in for the distributed flow module's ID migration (com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil).
// That module's own data-table alterations are not rebuilt: it lists none, and its ID bookkeeping steps are logged.
package com.adventnet.nfaee.idgenmigration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Status and execution codes, statements and steps of the flow module's ID migration. */
public class NFAEEDataMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(NFAEEDataMigrationUtil.class.getName());
    public static final int YETTOSTART = 0;
    public static final int COMPLETEDSUCCESSFULLY = 1;
    public static final int ERROROCCURRED = 2;
    public static final int EXECUTEDURINGPPM = 1;
    public static final int EXECUTEAFTERPRODUCTSTART = 2;
    private final HashMap<Long, Long> calcValueMap;

    public NFAEEDataMigrationUtil(HashMap<Long, Long> calcValueMap) {
        this.calcValueMap = calcValueMap;
    }

    public ConcurrentLinkedQueue<HashMap> prepareAlterTableQryMapList(int executionType, boolean hasCollector, int position, long offset, boolean isMssql) {
        LOGGER.log(Level.INFO, "No flow-module data tables to alter for execution type {0} with offsets {1}", new Object[]{executionType, calcValueMap});
        return new ConcurrentLinkedQueue<>();
    }

    public static void addIndexAndConstraintQry(HashMap alterQueryMap, Connection con) {
        LOGGER.log(Level.INFO, "Index and constraint statements of {0}", alterQueryMap);
    }

    public static void backupUnusedIDsFromIDGen() {
        LOGGER.info("Unused IDGen ids: flow-module step, logged only");
    }

    public static void checkAndUpdateIDGenTableIDs(Connection con, boolean isMssql) {
        LOGGER.info("IDGen table ids: flow-module step, logged only");
    }

    public static void cleanUnusedIDsFromMapTables(Connection con, boolean isMssql) {
        LOGGER.info("Unused map-table ids: flow-module step, logged only");
    }

    public static void handleAlertSpecialHandling(Connection con, boolean isMssql, long min, long max, long offset) {
        LOGGER.log(Level.INFO, "Alert id shift {0}..{1} by {2}: flow-module step, logged only", new Object[]{min, max, offset});
    }

    public static Object getAlterQueryStringForErrorTracking(List<String> queries, boolean isMssql) {
        return String.join(";\n", queries);
    }

    public static String getDeleteQuery_IDGenOrphanRows() {
        return "DELETE FROM IDGen WHERE NOT EXISTS (SELECT 1 FROM information_schema.tables t WHERE lower(t.table_name) = lower(IDGen.TABLENAME))";
    }

    public static String getRenameQry(boolean isMssql, String oldName, String newName) {
        return isMssql ? "EXEC sp_rename '" + oldName + "', '" + newName + "'" : "ALTER TABLE " + oldName + " RENAME TO " + newName;
    }

    public static boolean isTableExists(Connection con, String table) throws SQLException {
        try (ResultSet rs = con.getMetaData().getTables(null, null, table.toLowerCase(), null)) {
            return rs.next();
        }
    }
}
