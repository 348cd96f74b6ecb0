// Plain stand-in for the distributed flow module's ID migration (com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil).
// That module's own alterations of its data tables are not part of this project: the tables queued
// in NFAProbeIDMigrationTableList are handed back without statements, and its ID bookkeeping steps are logged.
package com.adventnet.nfaee.idgenmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Status and execution codes, statements and steps of the flow module's ID migration. */
public class NFAEEDataMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(NFAEEDataMigrationUtil.class.getName());
    private static final String TRACKING = "NFAProbeIDMigrationTableList";
    /** The tables whose IDs IDGen hands out. */
    private static final String[][] IDGEN_OWNERS = {{"NetFlow_Interface", "INTERFACE_ID"}, {"NetFlow_NetworkInterface", "INTERFACE_ID"},
        {"NetFlow_APMAC", "APMAC_ID"}, {"NetFlow_Sensor", "SENSOR_ID"}, {"NetFlow_SSID", "SSID_ID"}};
    public static final int YETTOSTART = 0;
    public static final int COMPLETEDSUCCESSFULLY = 1;
    public static final int ERROROCCURRED = 2;
    public static final int EXECUTEDURINGPPM = 1;
    public static final int EXECUTEAFTERPRODUCTSTART = 2;
    private final HashMap<Long, Long> calcValueMap;

    public NFAEEDataMigrationUtil(HashMap<Long, Long> calcValueMap) {
        this.calcValueMap = calcValueMap;
    }

    /** One entry per not-yet-started tracked table of the execution type, without statements; its status is left as it is. */
    public ConcurrentLinkedQueue<HashMap> prepareAlterTableQryMapList(int executionType, boolean isCollector, int position, long offset, boolean isMssql) throws DataAccessException {
        // Only rows with the given EXECUTION_TYPE and STATUS YETTOSTART (0) are picked; position,
        // offset and isMssql play no part in this stub, and calcValueMap is only logged.
        Criteria pending = new Criteria(new Column(TRACKING, "EXECUTION_TYPE"), executionType, QueryConstants.EQUAL).and(new Criteria(new Column(TRACKING, "STATUS"), YETTOSTART, QueryConstants.EQUAL));
        ConcurrentLinkedQueue<HashMap> queue = new ConcurrentLinkedQueue<>();
        for (Iterator<Row> it = DataAccess.get(TRACKING, pending).getRows(TRACKING); it.hasNext();) {
            Row row = it.next();
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("tableID", row.get("ID"));
            entry.put("metaTableName", row.get("METATABLE_NAME"));
            entry.put("tableName", row.get("TABLE_NAME"));
            entry.put("lookupTableName", row.get("LOOKUP_TABLENAME"));
            entry.put("qryList", new ArrayList<String>());
            entry.put("updateExecutionStatus", Boolean.FALSE);
            queue.add(entry);
        }
        LOGGER.log(Level.INFO, "NFAEEDataMigrationUtil.prepareAlterTableQryMapList({0}, collector {1}) :: {2} tables, offsets {3}",
                new Object[]{executionType, isCollector, queue.size(), calcValueMap});
        return queue;
    }

    public static void addIndexAndConstraintQry(HashMap alterQueryMap, Connection con) {
        LOGGER.log(Level.INFO, "NFAEEDataMigrationUtil.addIndexAndConstraintQry() :: no index or constraint statements for {0}", alterQueryMap.get("lookupTableName"));
    }

    public static void backupUnusedIDsFromIDGen() {
        LOGGER.info("NFAEEDataMigrationUtil.backupUnusedIDsFromIDGen() :: flow-module step, logged only (IDGen_Backup holds the table)");
    }

    public static void checkAndUpdateIDGenTableIDs(Connection con, boolean isMssql) {
        LOGGER.info("NFAEEDataMigrationUtil.checkAndUpdateIDGenTableIDs() :: flow-module step, logged only");
    }

    public static void cleanUnusedIDsFromMapTables(Connection con, boolean isMssql) {
        LOGGER.info("NFAEEDataMigrationUtil.cleanUnusedIDsFromMapTables() :: flow-module step, logged only");
    }

    public static void handleAlertSpecialHandling(Connection con, boolean isMssql, long min, long max, long offset) {
        LOGGER.log(Level.INFO, "NFAEEDataMigrationUtil.handleAlertSpecialHandling() :: alert ids {0}..{1} by {2}: flow-module step, logged only", new Object[]{min, max, offset});
    }

    /**
     * In this stub forStorage is ignored: the queries are joined with a semicolon and newline
     * either way, and an empty list gives an empty string.
     */
    public static Object getAlterQueryStringForErrorTracking(List<String> queries, boolean forStorage) {
        return String.join(";\n", queries);
    }

    /** Deletes the IDGen rows that no table whose IDs IDGen hands out refers to. */
    public static String getDeleteQuery_IDGenOrphanRows() {
        // WHERE 1 = 1 lets each owner add its clause with AND, so with the five owners an IDGen
        // row is deleted only when none of the five tables refers to its UNQ_ID.
        StringBuilder query = new StringBuilder("DELETE FROM IDGen WHERE 1 = 1");
        for (String[] owner : IDGEN_OWNERS) {
            query.append(" AND NOT EXISTS (SELECT 1 FROM ").append(owner[0]).append(" o WHERE o.").append(owner[1]).append(" = IDGen.UNQ_ID)");
        }
        LOGGER.log(Level.INFO, "NFAEEDataMigrationUtil.getDeleteQuery_IDGenOrphanRows() :: {0}", query);
        return query.toString();
    }

    public static String getRenameQry(boolean isMssql, String oldName, String newName) {
        return isMssql ? "EXEC sp_rename '" + oldName + "', '" + newName + "'" : "ALTER TABLE " + oldName + " RENAME TO " + newName;
    }

    public static boolean isTableExists(Connection con, String table) throws SQLException {
        // The name is lowercased before the metadata lookup, with no catalog or schema filter, so
        // a match in any schema counts.
        try (ResultSet rs = con.getMetaData().getTables(null, null, table.toLowerCase(), null)) {
            return rs.next();
        }
    }
}
