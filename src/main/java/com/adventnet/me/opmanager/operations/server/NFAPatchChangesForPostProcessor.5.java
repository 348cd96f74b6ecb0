package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAPatchChangesForPostProcessor {
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");

    private static HashMap<Long, Long> calcValueMap = new HashMap<>();

    List<String> rawMetaTableList = Arrays.asList("RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable");
    List<String> allRawMetaTableList = Arrays.asList("RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable", "MEDIANET_MetaTable", "APPFLOW_MetaTable", "ArtFlow_MetaTable", "QoSDrop_MetaTable", "UrlFlow_MetaTable");
    List<String> aggregateMetaTableList = Arrays.asList("NFA_MetaTable", "NBAR_MetaTable", "QOS_MetaTable", "MATCH_QOS_MetaTable", "TopStatsMetaTable", "AvcAppMetaTable", "WlcMetaTable", "WLCTopStatsMetaTable");
    List<String> specialAggregateMetaTable = Arrays.asList("DF_MetaTable");

    /**
     * This method will perform Data Migration for NFA Collectors
     *
     * @throws DataAccessException
     * @throws IOException
     * @throws SQLException
     */
    public void handleDataTableMigration() throws DataAccessException, IOException, SQLException {
        if (!isNetFlowDECollector()) {
            return;
        }
        LOGGER.log(Level.INFO, "========= NFA Collector Data Tables Migration Started ====================");
        LOGGER.log(Level.INFO, "handleDataTableMigration with isNetFlowDECollector {0}", isNetFlowDECollector());
        // The tracking table is rebuilt from scratch on each run. Clearing it first keeps rows
        // from an earlier run from being counted as duplicates or migrated again.
        cleanupMigrationTrackingTable();
        // Must run before the raw lists are built. Every open raw table (END_INDEX = -1) is closed
        // here, so prepareRawTableList(false), which selects END_INDEX != -1, also picks up the
        // tables that were current until now.
        updateEndIndexForRawMetaTables();
        //prior_prod_start
        prepareFileMetaTableList();
        //prior_prod_start
        prepareAggTableList(true);
        //prior_prod_start
        prepareDFMetaTableList();
        //after_prod_start
        prepareAggTableList(false);
        //after_prod_start
        prepareRawTableList(false);
        // Runs after every list is added, because duplicates can span meta tables. For each lookup
        // name, ignoring case, only the row with the smallest ID is kept.
        checkAndRemoveDuplicateLookupTableNames();
        // PostgreSQL matches information_schema.table_name against the lower-cased lookup name and
        // expects data_type 'integer'. SQL Server lowers both sides and expects 'int'. Runs after
        // de-duplication so it only touches the surviving rows.
        updateConvertDataTypeColumn(isMssql());
        LOGGER.log(Level.INFO, "========= NFA Collector MetaTables lookup completed ====================");
        LOGGER.log(Level.INFO, "Going to initialize NFAEEDataMigrationUtil with calcValueMap {0}", new Object[] { calcValueMap });
        NFAEEDataMigrationUtil probeMigIns = new NFAEEDataMigrationUtil(calcValueMap);
        //prior_prod_start
        ConcurrentLinkedQueue<HashMap> alterQueryMapList = probeMigIns.prepareAlterTableQryMapList(NFAEEDataMigrationUtil.EXECUTEDURINGPPM, isNetFlowDECollector(), -1, -1L, isMssql());
        probeMigIns = null;
        doNFADataTableMigration(alterQueryMapList);
    
        renameLookupTables(isMssql(), "DF_MetaTable", "ROUTER_ID", "LOOKUP_TABLENAME");
        renameLookupTables(isMssql(), "SpeedTest_MetaTable", "SENSOR_ID", "LOOKUP_TABLENAME");
        // Reached only after the migration wait loop and both renames have returned.
        setOneMinFileAndSchRenameProps();
    }

    /**
     * This method to add 'RawMetaTable', 'QoSFlow_MetaTable', 'WLCFlow_MetaTable' lookup table names
     * to be migrated.
     *
     * @param isCurrentTable
     */
    private void prepareRawTableList(boolean isCurrentTable) {
        for (String metaTableName : rawMetaTableList) {
            List<List<String>> resultList = getResultList(getMetaTableSelectQry(metaTableName, "LOOKUP_TABLENAME", isCurrentTable));
            addToMigrationTable(metaTableName, resultList, -1, 0, isCurrentTable ? NFAEEDataMigrationUtil.EXECUTEDURINGPPM : NFAEEDataMigrationUtil.EXECUTEAFTERPRODUCTSTART);
        }
    }

    /**
     * This method to add all the aggregate meta table list to migration table.
     *
     * @param isCurrentTable
     */
    private void prepareAggTableList(boolean isCurrentTable) {
        for (String metaTableName : aggregateMetaTableList) {
            String selColumnNames = "TABLE_NAME, LOOKUP_TABLENAME";
            int tableNamePosition = 0;
            int lookupTableNamePosition = 1;
            // These three meta tables are read for LOOKUP_TABLENAME only, so it sits at index 0
            // and TABLE_NAME falls back to the meta table name.
            switch (metaTableName) {
                case "NBAR_MetaTable":
                case "QOS_MetaTable":
                case "MATCH_QOS_MetaTable":
                    selColumnNames = "LOOKUP_TABLENAME";
                    tableNamePosition = -1;
                    lookupTableNamePosition = 0;
                    break;
                default:
                    break;
            }
            List<List<String>> resultList = getResultList(getMetaTableSelectQry(metaTableName, selColumnNames, isCurrentTable));
            addToMigrationTable(metaTableName, resultList, tableNamePosition, lookupTableNamePosition, isCurrentTable ? NFAEEDataMigrationUtil.EXECUTEDURINGPPM : NFAEEDataMigrationUtil.EXECUTEAFTERPRODUCTSTART);
        }
    }

    /**
     * This method will add lookup table names from meta table to migration tracking table - NFAProbeIDMigrationTableList.
     *
     * @param metaTableName
     * @param resultList
     * @param tableNamePosition
     * @param lookupTableNamePosition
     * @param executionType
     */
    private void addToMigrationTable(String metaTableName, List<List<String>> resultList, int tableNamePosition, int lookupTableNamePosition, Integer executionType) {
        try {
            DataObject dObj = DataAccess.constructDataObject();
            for (List<String> rowDet : resultList) {
                Row row = new Row("NFAProbeIDMigrationTableList");
                row.set("METATABLE_NAME", metaTableName);
                // A position of -1 means the query returned no TABLE_NAME column, so the meta
                // table's own name is stored. For example, NBAR_MetaTable rows get TABLE_NAME =
                // "NBAR_MetaTable".
                row.set("TABLE_NAME", tableNamePosition > -1 ? rowDet.get(tableNamePosition) : metaTableName);
                row.set("LOOKUP_TABLENAME", rowDet.get(lookupTableNamePosition));
                row.set("EXECUTION_TYPE", executionType);
                row.set("STATUS", NFAEEDataMigrationUtil.YETTOSTART);
                dObj.addRow(row);
            }
            // All rows for one meta table go in one update. A DataAccessException is printed and
            // swallowed, so the callers continue with the next meta table.
            DataAccess.update(dObj);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Returns select query based on the MetaTableName
     *
     * @param metaTableName
     * @param selColNames
     * @param isCurrentTable
     * @return
     */
    public String getMetaTableSelectQry(String metaTableName, String selColNames, boolean isCurrentTable) {
        // END_INDEX = -1 marks the open (current) table. Any other value marks a closed one. Rows
        // come newest first by START_INDEX.
        String condition = isCurrentTable ? "END_INDEX = -1" : "END_INDEX != -1";
        return "select " + selColNames + " from " + metaTableName + " where " + condition + " order by START_INDEX desc";
    }

    public String getSelQryWithCriteria(String metaTableName, String selColNames, String whereCrit) {
        return "select " + selColNames + " from " + metaTableName + " where " + whereCrit;
    }

    public String getAllRowsSelectQry(String metaTableName, String selColNames) {
        return "select " + selColNames + " from " + metaTableName;
    }

    /**
     * This is to get SQL query to pick all FileMetaTables
     * irrespective of its naming like FileMetaTable1, FileMetaTable_host1_ not only FileMetaTable_host1, FileMetaTable_host2
     *
     * @return
     * @throws IOException
     */
    private String getFileMetaTableLookupQuery() throws IOException {
        if (!isMssql()) {
            return "select relname from pg_stat_user_tables where relname like 'filemetatable%' ";
        } else {
            return "select TABLE_NAME from INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME like 'FileMetaTable%' ";
        }
    }

    /**
     * This method to add all the filemeta table list to migration table.
     */
    private void prepareFileMetaTableList() {
        try {
            int tableNamePosition = -1;
            int lookupTableNamePosition = 0;
            // Table names come straight from the database catalog, one column each. PostgreSQL
            // stores unquoted names in lower case, which is why its pattern is lower case.
            List<List<String>> resultList = getResultList(getFileMetaTableLookupQuery());
            addToMigrationTable("FileMetaTable", resultList, tableNamePosition, lookupTableNamePosition, NFAEEDataMigrationUtil.EXECUTEDURINGPPM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method to add all the DF* meta table list to migration table.
     */
    private void prepareDFMetaTableList() {
        for (String metaTableName : specialAggregateMetaTable) {
            String selColumnNames = "LOOKUP_TABLENAME";
            int tableNamePosition = -1;
            int lookupTableNamePosition = 0;
            // Every DF_MetaTable row is queued regardless of END_INDEX, always as a during-PPM
            // entry.
            List<List<String>> resultList = getResultList(getAllRowsSelectQry(metaTableName, selColumnNames));
            addToMigrationTable(metaTableName, resultList, tableNamePosition, lookupTableNamePosition, NFAEEDataMigrationUtil.EXECUTEDURINGPPM);
        }
    }

    /**
     * This method to update END_INDEX of all raw tables
     */
    private void updateEndIndexForRawMetaTables() {
        LOGGER.log(Level.INFO, "Going to update END_INDEX for All RawMetaTable List");
        // One timestamp is shared, so every raw meta table is closed at the same instant.
        long endIndex = System.currentTimeMillis();
        for (String tableName : allRawMetaTableList) {
            try {
                // All eight raw meta tables are closed, but only the three in rawMetaTableList are
                // queued for migration. A failure on one table is printed and the loop moves on to
                // the next.
                String qry = "update " + tableName + " set END_INDEX = " + endIndex + " where END_INDEX = -1";
                executeUpdateQry(qry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOGGER.log(Level.INFO, "--------------------------------------");
    }

    /**
     * This method check duplicate lookup tablenames
     */
    private void checkAndRemoveDuplicateLookupTableNames() {
        try {
            LOGGER.log(Level.INFO, "Going to verify duplicate entries in {0}", new Object[] { "NFAProbeIDMigrationTableList" });
            // Grouping on UPPER makes "FileMetaTable1" and "filemetatable1" count as one name.
            String selQry = "select UPPER(LOOKUP_TABLENAME), count(ID) from NFAProbeIDMigrationTableList group by UPPER(LOOKUP_TABLENAME) having count(ID) > 1";
            List<List<String>> resultList = getResultList(selQry);
            for (List<String> resLst : resultList) {
                LOGGER.log(Level.INFO, "Duplicate Entries: {0}", new Object[] { resLst });
            }
            if (!resultList.isEmpty()) {
                LOGGER.log(Level.INFO, "Duplicate LOOKUP_TABLENAME found, Going to remove it");
                removeDuplicateLookupTableNames();
            }
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * This method to remove duplicate lookup table names
     *
     * @throws SQLException
     */
    private void removeDuplicateLookupTableNames() throws SQLException {
        // Keeps one row per case-insensitive lookup name (the smallest ID) and deletes the rest.
        String delQry = "delete from NFAProbeIDMigrationTableList where ID not in (select min(ID) from NFAProbeIDMigrationTableList group by UPPER(LOOKUP_TABLENAME))";
        int tableCount = executeUpdateQry(delQry);
        LOGGER.log(Level.INFO, "{0} duplicate lookup_tablenames has been cleared", new Object[] { tableCount });
    }

    /**
     * This method is to update CONVERT_DATATYPE column for the table which has some columns like
     * SRC_IF, DST_IF, IF_ID, ROUTER_ID, RID, AP_MACID in integer type that needs to be converted to
     * bigint.
     *
     * @param isMSSQL
     * @throws SQLException
     */
    private void updateConvertDataTypeColumn(boolean isMSSQL) throws SQLException {
        String updateQry = null;
        if (isMSSQL) {
            updateQry = "update NFAProbeIDMigrationTableList set CONVERT_DATATYPE = '1' " + "where LOOKUP_TABLENAME in " + "(select distinct(LOOKUP_TABLENAME) from information_schema.columns" + " inner join NFAProbeIDMigrationTableList on lower(information_schema.columns.table_name) = lower(NFAProbeIDMigrationTableList.LOOKUP_TABLENAME)" + " where lower(column_name) in ('src_if', 'dst_if', 'if_id', 'interface_id', 'ip_group_id', 'router_id', 'rid', 'apmac_id', 'ap_macid', 'ssid_id') and data_type = 'int' ); ";
        } else {
            updateQry = "update NFAProbeIDMigrationTableList set CONVERT_DATATYPE = '1' " + "where LOOKUP_TABLENAME in " + "(select distinct(LOOKUP_TABLENAME) from information_schema.columns" + " inner join NFAProbeIDMigrationTableList on information_schema.columns.table_name = lower(NFAProbeIDMigrationTableList.LOOKUP_TABLENAME)" + " where column_name in ('src_if', 'dst_if', 'if_id', 'interface_id', 'ip_group_id', 'router_id', 'rid', 'apmac_id', 'ap_macid', 'ssid_id') and data_type = 'integer' ); ";
        }
        int tableCount = executeUpdateQry(updateQry);
        LOGGER.log(Level.INFO, "{0} Data tables found with integer data type, It will converted from int to bigint during migration", new Object[] { tableCount });
    }

    private void cleanupMigrationTrackingTable() throws SQLException {
        String delQry = "delete from NFAProbeIDMigrationTableList";
        int tableCount = executeUpdateQry(delQry);
        LOGGER.log(Level.INFO, "{0} Old entries from {1} has been cleared.", new Object[] { tableCount, "NFAProbeIDMigrationTableList" });
    }

    private void setOneMinFileAndSchRenameProps() throws DataAccessException {
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_COLLECTOR_ONEMIN_SCH_FILE_RENAME_NEEDED");
        row.set("PARAMVALUE", "true");
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /**
     * This method will create thread pool and execute the alter table quries.
     *
     * @param alterQueryMapList
     */
    public void doNFADataTableMigration(ConcurrentLinkedQueue<HashMap> alterQueryMapList) {
        // Besides skipping the pool, this guards the percentage below against dividing by a total
        // of zero.
        if (alterQueryMapList.isEmpty()) {
            LOGGER.info("AlterQueryMapList is empty, returning ");
            return;
        }
        long startTime = System.currentTimeMillis();
        int totalQueriesCnt = alterQueryMapList.size();
        LOGGER.info("Starting NFA table migration queyList size = " + totalQueriesCnt);
        // A single worker means tables are altered one at a time on one connection, named "Th1".
        int opmeeTableMigrationExecutorSize = 1;
        ThreadPoolExecutor queryExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(opmeeTableMigrationExecutorSize);
        for (int i = 0; i < opmeeTableMigrationExecutorSize; i++) {
            queryExecutor.submit((new NFATableMigrationThread(alterQueryMapList, null, "Th" + (i + 1))));
        }
        // Wait until the queue is empty and the worker is idle. poll() removes an item before it
        // runs, so checking only the queue would return while the last table is still being
        // altered. The active-count check alone would also fail, because it reads 0 before the
        // worker has started.
        while (queryExecutor.getActiveCount() != 0 || !alterQueryMapList.isEmpty()) {
            try {
                // Counts every polled item, including the one still running. Example: with 10
                // total and 3 still queued, this shows "7 of 10" and 70.
                int executedCount = totalQueriesCnt - alterQueryMapList.size();
                showProgress(
                        "NetFlow table migration is in progress.",
                        "" + executedCount + " of " + totalQueriesCnt + " tables migrated. Please wait...",
                        (executedCount * 100) / totalQueriesCnt
                );
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOGGER.info("NFA table migration completed. Total time taken = " + (System.currentTimeMillis() - startTime) + " ms");
        showProgress("Post invocation in progress", "Applying DB Level Changes", 60);
    }

    /**
     * Runs in one of two modes. The first constructor polls HashMap entries describing a lookup
     * table's alter queries. The second polls ArrayLists of [tableName, query] for MAC or WLC
     * conversion.
     */
    private class NFATableMigrationThread implements Runnable {
        private ConcurrentLinkedQueue<HashMap> alterQueryMapList = null;
        private ConcurrentLinkedQueue<ArrayList> alterQueryMapList1 = null;
        private LinkedList whereCri = null;
        private String threadName = "th1";
        private boolean isMacMigration = false;
        private boolean isWLCMigration = false;

        public NFATableMigrationThread(ConcurrentLinkedQueue<HashMap> alterQueryMapList, LinkedList whereCri, String threadName) {
            this.alterQueryMapList = alterQueryMapList;
            this.whereCri = whereCri;
            this.threadName = threadName;
        }

        public NFATableMigrationThread(ConcurrentLinkedQueue<ArrayList> alterQueryMapList, LinkedList whereCri, String threadName, boolean isMacMigration, boolean isWLCMigration) {
            this.alterQueryMapList1 = alterQueryMapList;
            this.whereCri = whereCri;
            this.threadName = threadName;
            this.isMacMigration = isMacMigration;
            this.isWLCMigration = isWLCMigration;
        }

        public void run() {
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                // MAC/WLC mode drains the list queue through handleMacMigration and never touches
                // the map queue.
                if (isMacMigration || isWLCMigration) {
                    handleMacMigration(conn, pstmt, isMacMigration);
                    return;
                }
                while (true) {
                    // poll() is atomic, so several workers sharing the queue never take the same
                    // entry. null means the queue is drained and the worker ends.
                    HashMap alterQueryMap = (HashMap) alterQueryMapList.poll();
                    if (alterQueryMap == null) {
                        return;
                    }
                    List<String> alterQryList = (List) alterQueryMap.get("qryList");
                    String qry = null;
                    boolean isSuccess = true;
                    String errorMessage = null;
                    try {
                        if (!alterQryList.isEmpty()) {
                            if (alterQueryMap.containsKey("tableDebugMessage")) {
                                LOGGER.log(Level.INFO, "{0}", alterQueryMap.get("tableDebugMessage"));
                            }
                            // Called with the connection before the loop starts. The loop re-reads
                            // size() on every pass, so any query this adds to qryList is executed
                            // too.
                            NFAEEDataMigrationUtil.addIndexAndConstraintQry(alterQueryMap, conn);
                            // The first failing statement skips the rest of this table's list. The
                            // next entry in the queue is still processed.
                            for (int i = 0; i < alterQryList.size(); i++) {
                                qry = alterQryList.get(i);
                                LOGGER.log(Level.INFO, "{0} Executing: {1}", new Object[] { threadName, qry });
                                long stTime = System.currentTimeMillis();
                                pstmt = conn.prepareStatement(qry);
                                pstmt.executeUpdate();
                                // Closed per statement. The field stays set so the outer finally
                                // can close it if executeUpdate throws.
                                pstmt.close();
                                LOGGER.log(Level.INFO, "{0} Executed for {1} in {2} ms", new Object[] {
                                        threadName,
                                        alterQueryMap.get("lookupTableName"),
                                        (System.currentTimeMillis() - stTime)
                                });
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Alter table query is empty for {0} - {1} of {2}", new Object[] {
                                    alterQueryMap.get("lookupTableName"),
                                    alterQueryMap.get("tableName"),
                                    alterQueryMap.get("metaTableName")
                            });
                        }
                    } catch (Exception e) {
                        isSuccess = false;
                        errorMessage = e.getMessage();
                        LOGGER.log(Level.INFO, "{0} Exception {1}, alterQryList {2}", new Object[] {
                                threadName,
                                errorMessage,
                                NFAEEDataMigrationUtil.getAlterQueryStringForErrorTracking(alterQryList, false)
                        });
                    } finally {
                        // Status is recorded only when the entry asks for it. Boolean.TRUE.equals
                        // also treats a missing or null flag as false.
                        if (Boolean.TRUE.equals(alterQueryMap.get("updateExecutionStatus"))) {
                            try {
                                updateAlterTableStatus(conn, (Long) alterQueryMap.get("tableID"), isSuccess, errorMessage, alterQryList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        private void handleMacMigration(Connection conn, PreparedStatement pstmt, boolean isMacMigration) {
            try {
                while (true) {
                    ArrayList alterQueryList = (ArrayList) alterQueryMapList1.poll();
                    if (alterQueryList == null) {
                        return;
                    }
                    String tableName = null;
                    String qry = null;
                    boolean isSuccess = true;
                    String errorMessage = null;
                    try {
                        // Index 0 holds the table name and index 1 the query.
                        if (alterQueryList != null && !alterQueryList.isEmpty()) {
                            tableName = (String) alterQueryList.get(0);
                            qry = (String) alterQueryList.get(1);
                            LOGGER.log(Level.INFO, "{0} Executing: {1}", new Object[] { threadName, qry });
                            long stTime = System.currentTimeMillis();
                            pstmt = conn.prepareStatement(qry);
                            pstmt.executeUpdate();
                            pstmt.close();
                            LOGGER.log(Level.INFO, "{0} Executed for {1} in {2} ms", new Object[] {
                                    threadName,
                                    tableName,
                                    (System.currentTimeMillis() - stTime)
                            });
                        }
                    } catch (Exception ex) {
                        isSuccess = false;
                        errorMessage = ex.getMessage();
                        LOGGER.log(Level.INFO, "{0} Exception {1}, query: {2}", new Object[] { threadName, errorMessage, qry });
                    } finally {
                        try {
                            // Status is written for every polled item, success or failure. For an
                            // empty list, tableName and qry are still null here.
                            if (isMacMigration) {
                                updateAlterConvTableStatus(tableName, isSuccess, errorMessage, qry);
                            } else {
                                updateWLCAlterTableStatus(tableName, isSuccess, errorMessage, qry);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }
}
