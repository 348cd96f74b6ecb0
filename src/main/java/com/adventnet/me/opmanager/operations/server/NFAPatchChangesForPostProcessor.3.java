package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opmeenfa.service.ProbeDetailHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class NFAPatchChangesForPostProcessor {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");

    /**
     * Deletes the IDGen rows whose UNQ_ID is also a router ID, an AS map ID or an AS ID. IDGen
     * triggers are off while the deletes run. SQL errors from turning the triggers off or on are
     * logged and rethrown. A failed delete for one table is only logged.
     */
    public void idGenTableCleanUp() throws SQLException {

        LOGGER.info("============ IDGen Table Cleanup Started ====================");

        boolean isMssql = isMssql();

        LOGGER.log(Level.INFO, "DBType isMssql : {0}", isMssql);

        String[][] tableArray = {
            {"NetFlow_Router", "ROUTER_ID"},
            {"NetFlow_AS_Map", "AS_ID"},
            {"NetFlow_AS", "AS_ID"}
        };

        Connection conn = null;
        try {
            // MSSQL and remote PostgreSQL use the pooled connection. Local PostgreSQL uses the
            // postgres super-user connection, because disabling all triggers, including system
            // constraint triggers, needs super-user rights.
            if (isMssql || isRemotePgSQL()) {
                conn = RelationalAPI.getInstance().getConnection();
            } else {
                conn = getSuperUserConnection();
            }
            // The inner finally turns the triggers back on even when a delete fails, so IDGen is
            // never left without them.
            try {
                if (isMssql) {
                    disableForeignKeyConstraintsForMSSQL("IDGen", conn);
                } else {
                    String qry = "ALTER TABLE IDGen DISABLE TRIGGER ALL";
                    try (PreparedStatement ps = conn.prepareStatement(qry)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", qry);
                        ps.executeUpdate();
                    }
                }

                // The table and column names are formatted into the SQL text. They come only from
                // tableArray, never from input.
                String deleteQuery = "DELETE FROM IDGen WHERE UNQ_ID IN (SELECT %s FROM %s)";


                for (String[] table : tableArray) {
                    String tableSpecificQuery = String.format(deleteQuery, table[1], table[0]);

                    // Each table runs in its own statement. A failure here is logged and the loop
                    // moves on to the next table.
                    try (PreparedStatement ps = conn.prepareStatement(tableSpecificQuery)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", tableSpecificQuery);

                        int deletedRowCount = ps.executeUpdate();
                        LOGGER.log(Level.INFO, "Deleted Row Count: {0}", deletedRowCount);

                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "Error executing query: " + tableSpecificQuery, e);
                    }
                }
            } finally {
                if (isMssql) {
                    enableForeignKeyConstraintsForMSSQL("IDGen", conn);
                } else {
                    String qry = "ALTER TABLE IDGen ENABLE TRIGGER ALL";
                    try (PreparedStatement ps = conn.prepareStatement(qry)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", qry);
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            // Only errors from disabling or enabling the triggers reach this point. Per-table
            // delete errors are handled inside the loop.
            LOGGER.log(Level.SEVERE, "Error during IDGen Table Cleanup", e);
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LOGGER.info("============ IDGen Table Cleanup Ended ====================");
    }

    /**
     * Caches the remote PostgreSQL check for this instance. It stays null after a failed lookup,
     * so the next call tries again.
     */
    private Boolean isRemotePgsqlDB = null;
    /**
     * These maps are static, so all instances share them. The key is the NFAProbeIDRange TYPE: 1
     * for routers, 2 for the shared interface range, 3 for cloud interfaces.
     */
    private static HashMap<Long, Long> minValueMap = new HashMap<>();
    private static HashMap<Long, Long> maxValueMap = new HashMap<>();
    private static HashMap<Long, Long> calcValueMap = new HashMap<>();

    /**
     * Does nothing unless isNetFlowDE() is true. In the three directories it empties only the
     * direct subdirectories whose names match dirRegex. The subdirectories themselves stay.
     */
    public void cleanUpNFAEEConfigFiles() {
        if (!isNetFlowDE()) {
            return;
        }
        LOGGER.info("============ Config File Cleanup Started====================");
        String[] dirList = new String[]{NFAEEConstants.CONF_DIRECTORY, NFAEEConstants.TEMP_DIRECTORY, NFAEEConstants.RUN_TIME_CONF};

        // Pattern.matches must match the whole name. "Collector12" matches, but "Collector" and
        // "Collector12_old" do not.
        String dirRegex = "(Collector\\d+|CriticalData|extracted|unloadedfiles)";
        String fileRegex = "(ConfData_.*\\.zip)";

        for (String fileName : dirList) {
            File confFile = new File(fileName);
            if (confFile.exists() && confFile.isDirectory()) {
                // listFiles returns null on an I/O error. That case is logged the same way as
                // finding no match.
                File[] directories = confFile.listFiles(file -> file.isDirectory() && Pattern.matches(dirRegex, file.getName()));
                if (directories != null) {
                    for (File dir : directories) {
                        LOGGER.log(Level.INFO, "Cleaning contents of directory: " + dir.getName());
                        deleteContents(dir);
                        LOGGER.log(Level.INFO, "Contents of " + dir.getName() + " deleted.");
                    }
                } else {
                    LOGGER.log(Level.INFO, "No matching directories found in " + fileName);
                }

                // ConfData_*.zip files are removed only from CONF_DIRECTORY, never from the temp
                // or runtime folders.
                if (fileName.equals(NFAEEConstants.CONF_DIRECTORY)) {
                    File[] files = confFile.listFiles(file -> !file.isDirectory() && Pattern.matches(fileRegex, file.getName()));
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.delete()) {
                                LOGGER.log(Level.INFO, "Deleted file: " + file.getName());
                            } else {
                                LOGGER.log(Level.INFO, "Failed to delete file: " + file.getName());
                            }
                        }
                    } else {
                        LOGGER.log(Level.INFO, "No matching files found in " + fileName);
                    }
                }

            } else {
                LOGGER.log(Level.INFO, "confFile directory " + fileName + " does not exist or is not a directory.");
            }
        }

        LOGGER.info("============ Config File Cleanup Ended ====================");
    }

    /**
     * Depth-first removal. Each subdirectory is emptied before it is deleted, because File.delete
     * fails on a non-empty directory. dir itself is kept. Entries that fail to delete are skipped
     * without a log.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                    if (file.delete()) {
                        LOGGER.log(Level.INFO, "Deleted directory: " + file.getAbsolutePath());
                    }
                } else {
                    if (file.delete()) {
                        LOGGER.log(Level.INFO, "Deleted file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
    private static final String[][] ROUTER_TABLE_ARRAY = {
        {"Router_Snmp_Map", "ROUTER_ID"},
        {"NetFlow_Interface", "ROUTER_ID"},
        {"NetFlow_AS", "ROUTER_ID"},
        {"GroupRouterMap", "ROUTER_ID"},
        {"Router_NBAR_Protocols", "ROUTER_ID"},
        {"Gmap_Locations", "ROUTER_ID"},
        {"NetworkMap", "SRC_ROUTER_ID"},
        {"NetworkMap", "DST_ROUTER_ID"},
        {"QosIdGen", "ROUTER_ID"},
        {"QosPolicyUpdateTime", "ROUTER_ID"},
        {"CredentialMapping", "ROUTER_ID"},
        {"InterfaceIPAddress", "ROUTER_ID"},
        {"NetFlow_APMAC", "ROUTER_ID"},
        {"OPMToNFAMapping", "ROUTERID"},
        {"LANIPAddress", "DEVICE_ID"},
        {"LANIPNetwork", "DEVICE_ID"},
        {"LANIPRange", "DEVICE_ID"},
        {"SNMP_MANAGEMENT_IP", "ROUTER_ID"},
        {"AutoCIDR", "ROUTER_ID"},
        {"RawMetaTable", "DEVICE_ID"},
        {"MEDIANET_MetaTable", "DEVICE_ID"},
        {"APPFLOW_MetaTable", "DEVICE_ID"},
        {"ArtFlow_MetaTable", "DEVICE_ID"},
        {"QoSFlow_MetaTable", "DEVICE_ID"},
        {"QoSDrop_MetaTable", "DEVICE_ID"},
        {"UrlFlow_MetaTable", "DEVICE_ID"},
        {"WLCFlow_MetaTable", "DEVICE_ID"},
        {"DF_MetaTable", "ROUTER_ID"},
        {"NFAWidgetInfo", "DEVICE_ID"},
        {"Snmp_Connection", "SNMP_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Router_Snmp_Map", "SNMP_ID"},
        {"Alert", "SOURCE"},
        {"NetFlow_Router", "ROUTER_ID"}
    };
    private static final String[][] INTF_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"BussDeviceMap", "DEVICE_ID"},
        {"NetFlow_AS_Map", "INTERFACE_ID"},
        {"GrpInterfaceID", "INTERFACE_ID"},
        {"AlertProfileToDevice", "DEVICE_ID"},
        {"ScheduleToDeviceMap", "DEVICE_ID"},
        {"FlowFilter", "INTERFACE_ID"},
        {"BillDeviceMap", "DEVICE_ID"},
        {"BillMetaTable", "DEVICE_ID"},
        {"BillAlertMap", "DEVICE_ID"},
        {"NetworkMap", "LINK_INTERFACE_ID"},
        {"QosIdGen", "INTERFACE_ID"},
        {"ProfileToInterfaceMap", "INTERFACE_ID"},
        {"APGroupMap", "AP_ID"},
        {"Router_SnmpScan_Map", "INTERFACE_ID"},
        {"SSIDGroupAccessPointMap", "APMAC_ID"},
        {"AggregatedAlertDeviceMap", "DEVICE_ID"},
        {"NFA_FavoriteReportToDevice", "DEVICE_ID"},
        {"ACLAppliedInfo", "INTERFACE_ID"},
        {"InterfaceToModelMap", "INTERFACE_ID"},
        {"NFABehaviourAnomalyDeviceMap", "INTERFACE_ID"},
        {"NFA_SNMP_INTERFACE", "NFA_INTERFACE_ID"},
        {"NFASuppressAlarmRules", "DEVICE_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Alert", "SOURCE"},
        {"NetFlow_APMAC", "APMAC_ID"},
        {"NetFlow_Interface", "INTERFACE_ID"}
    };
    private static final String[][] CLOUDINTF_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"NFA_FavoriteReportToDevice", "DEVICE_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_NetworkInterface", "INTERFACE_ID"}
    };
    private static final String[][] NPS_SENSOR_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"NetFlow_Generator", "SENSOR_ID"},
        {"NFG_STATS", "SENSOR_ID"},
        {"NetFlow_DPI", "SENSOR_ID"},
        {"DPI_ENGINE_STATS", "SENSOR_ID"},
        {"NFG_SENSOR_MAP", "SENSOR_ID"},
        {"DPI_MetaTable", "AGENT_ID"},
        {"SPEED_TEST_SENSOR", "SENSOR_ID"},
        {"SpeedTest_MetaTable", "SENSOR_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Alert", "SOURCE"},
        {"NetFlow_Sensor", "SENSOR_ID"}
    };
    private static final String[][] SSID_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"SSIDGroupMap", "SSID_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_SSID", "SSID_ID"}
    };
    private static final String[][] AS_TABLE_ARRAY = {
        {"NetFlow_AS", "AS_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_AS_Map", "AS_ID"}
    };
    private static final String[] CS_PARAM_ARRAY = {"CENTRAL_ID_INCREMENT_MIGRATION_STATUS", "SYNC_ALL_CS_CONFIG_STATUS", "COL_DATATABLE_MIGRATION_STATUS"};

    /**
     * Reads the stored password for the postgres user. Returns null when there is no such row,
     * when the password is null, or on any error.
     */
    @Deprecated
    private Connection getSuperUserConnection() {
        Connection conn = null;
        try {
            String superUserPass = null;
            SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
            sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
            sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", 0));
            DataObject dObject = DataAccess.get(sq);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("DBCredentialsAudit");
                superUserPass = (String) row.get("PASSWORD");
            }
            if (superUserPass != null) {
                conn = DriverManager.getConnection(PureServerUtils.url, "postgres", superUserPass);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting super user connection", e);
        }
        return conn;
    }

    /**
     * Returns {min, max} of the column, limited by the criteria. If no row qualifies, it keeps the
     * sentinels {Long.MAX_VALUE, Long.MIN_VALUE}, and callers map those to 0.
     */
    private long[] getMinValueForTable(String tableName, String columnName) throws Exception {
        long[] minMaxValue = {Long.MAX_VALUE, Long.MIN_VALUE};
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column minColumn = new Column(tableName, columnName).minimum();
        minColumn.setColumnAlias("MinValue");
        sq.addSelectColumn(minColumn);

        Column maxColumn = new Column(tableName, columnName).maximum();
        maxColumn.setColumnAlias("MaxValue");
        sq.addSelectColumn(maxColumn);
        sq.setCriteria(new Criteria(new Column(tableName, columnName), 0L, 4));
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                // MIN and MAX over no rows come back as SQL NULL. The null check keeps the
                // sentinel instead of reading it as a number.
                if (ds.getAsString(1) != null) {
                    minMaxValue[0] = ds.getAsLong(1);
                }
                if (ds.getAsString(2) != null) {
                    minMaxValue[1] = ds.getAsLong(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return minMaxValue;
    }

    private boolean isRemotePgSQL() {
        if (isRemotePgsqlDB != null) {
            return isRemotePgsqlDB;
        }
        try {
            isRemotePgsqlDB = ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL();
            LOGGER.log(Level.INFO, "NFAPatchChangesForPostProcessor.isRemotePgSQL() : isRemotePgSQL ::: {0}", isRemotePgsqlDB);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NFAPatchChangesForPostProcessor.isRemotePgSQL() : Exception occurred while executing DBParams.getInstance(true).isRemotePgSQL() ", ex);
            // Returns false on failure but does not cache it, so a later call can still find a
            // remote database.
            return false;
        }
        return isRemotePgsqlDB;
    }

    /**
     * Works out this collector's ID block and writes it to Collector_Properties. Only the first
     * row by ascending COLLECTOR_ID is changed. With no rows, nothing changes, the method returns
     * 0, and the log shows collector -2.
     */
    private long updateAndGetBatchStartID() throws DataAccessException {

        long batch_StartID = 0;
        long collector_id = -2;
        String collProp = "Collector_Properties";
        String collID = "COLLECTOR_ID";

        SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        DataObject confDataObj = DataAccess.get(confSel);

        Iterator<Row> confIter = confDataObj.getRows(collProp);
        if (confIter.hasNext()) {
            Row colPropRow = confIter.next();
            collector_id = (Long) colPropRow.get(collID);

            // Each collector gets a block of 10,000,000,000 IDs. For collector 3: base
            // 30,000,000,000. Routers get 30,000,050,000 to 30,004,999,999. IDGen gets
            // 30,005,000,000 to 30,499,999,999. NWI gets 30,500,000,000 to 30,500,099,999.
            batch_StartID = collector_id * 10000000000L;

            colPropRow.set("ROUTER_START_ID", (batch_StartID + 50000));
            colPropRow.set("ROUTER_END_ID", (batch_StartID + 5000000 - 1));
            colPropRow.set("IDGEN_START_ID", (batch_StartID + 5000000));
            colPropRow.set("IDGEN_END_ID", (batch_StartID + 500000000 - 1));
            colPropRow.set("NWI_IDGEN_START_ID", (batch_StartID + 500000000));
            colPropRow.set("NWI_IDGEN_END_ID", (batch_StartID + 500000000 + 99999));

            confDataObj.updateRow(colPropRow);
        }

        DataAccess.update(confDataObj);
        LOGGER.log(Level.INFO, "Updated batchStartID {0} for Collector {1} in Collector_Properties table", new Object[]{batch_StartID, collector_id});
        return batch_StartID;
    }

    /**
     * Rebuilds NFAProbeIDRange and the static maps. For each ID type it stores the current min and
     * max and the offset that moves the min onto the probe's start value.
     */
    private void updateStartEndValuesForDevices() throws Exception {
        long collectorBatchStartID = updateAndGetBatchStartID();
        LOGGER.info("Going to update start end values for devices");
        long[] routerMinMax = getMinValueForTable("NetFlow_Router", "ROUTER_ID");
        LOGGER.info("Min max value for table NetFlow_Router : Min : " + routerMinMax[0] + ", Max : " + routerMinMax[1]);

        // An empty NetFlow_Router brings back the sentinels. Both become 0, so the range is stored
        // as 0..0.
        routerMinMax[0] = routerMinMax[0] == Long.MAX_VALUE ? 0L : routerMinMax[0];
        routerMinMax[1] = routerMinMax[1] == Long.MIN_VALUE ? 0L : routerMinMax[1];

        long[] intfMinMax = getMinValueForTable("NetFlow_Interface", "INTERFACE_ID");
        LOGGER.info("Min max value for table NetFlow_Interface : Min : " + intfMinMax[0] + ", Max : " + intfMinMax[1]);
        long[] apMinMax = getMinValueForTable("NetFlow_APMAC", "APMAC_ID");
        LOGGER.info("Min max value for table NetFlow_APMAC : Min : " + apMinMax[0] + ", Max : " + apMinMax[1]);
        long[] npsMinMax = getMinValueForTable("NetFlow_Sensor", "SENSOR_ID");
        LOGGER.info("Min max value for table NetFlow_Sensor : Min : " + npsMinMax[0] + ", Max : " + npsMinMax[1]);
        long[] asMinMax = getMinValueForTable("NetFlow_AS_Map", "AS_ID");
        LOGGER.info("Min max value for table NetFlow_AS_Map : Min : " + asMinMax[0] + ", Max : " + asMinMax[1]);
        long[] ssidMinMax = getMinValueForTable("NetFlow_SSID", "SSID_ID");
        LOGGER.info("Min max value for table NetFlow_SSID : Min : " + ssidMinMax[0] + ", Max : " + ssidMinMax[1]);

        // Interface, AP, sensor, AS and SSID IDs share one range
        intfMinMax[0] = Collections.min(Arrays.asList(intfMinMax[0], apMinMax[0], npsMinMax[0], asMinMax[0], ssidMinMax[0]));
        intfMinMax[1] = Collections.max(Arrays.asList(intfMinMax[1], apMinMax[1], npsMinMax[1], asMinMax[1], ssidMinMax[1]));
        // An empty table gives MAX_VALUE to the min and MIN_VALUE to the max, so it cannot shift
        // the merged range. The sentinel is left only when all five tables are empty, and then it
        // becomes 0.
        intfMinMax[0] = intfMinMax[0] == Long.MAX_VALUE ? 0L : intfMinMax[0];
        intfMinMax[1] = intfMinMax[1] == Long.MIN_VALUE ? 0L : intfMinMax[1];

        long[] cloudIntfMinMax = getMinValueForTable("NetFlow_NetworkInterface", "INTERFACE_ID");
        LOGGER.info("Min max value for table NetFlow_NetworkInterface : Min : " + cloudIntfMinMax[0] + ", Max : " + cloudIntfMinMax[1]);
        cloudIntfMinMax[0] = cloudIntfMinMax[0] == Long.MAX_VALUE ? 0L : cloudIntfMinMax[0];
        cloudIntfMinMax[1] = cloudIntfMinMax[1] == Long.MIN_VALUE ? 0L : cloudIntfMinMax[1];

        long[] batchStartValues = ProbeDetailHandler.calculateRangeForProbe(collectorBatchStartID);

        // Adding this value to START_ID gives the probe's start value. For example, a start of
        // 30,000,050,000 with a min of 12 gives 30,000,049,988.
        long routerCalcValue = batchStartValues[0] - routerMinMax[0];
        long intfCalcValue = batchStartValues[1] - intfMinMax[0];
        long cloudIntfCalcValue = batchStartValues[2] - cloudIntfMinMax[0];

        // Every existing range row is removed first, so the table ends up with exactly the three
        // rows added below.
        DeleteQuery dq = new DeleteQueryImpl("NFAProbeIDRange");
        DataAccess.delete(dq);
        Row routerRow = new Row("NFAProbeIDRange");
        routerRow.set("TYPE", 1L);
        routerRow.set("START_ID", routerMinMax[0]);
        routerRow.set("END_ID", routerMinMax[1]);
        routerRow.set("CALCULATED_ADD_VALUE", routerCalcValue);

        Row intfRow = new Row("NFAProbeIDRange");
        intfRow.set("TYPE", 2L);
        intfRow.set("START_ID", intfMinMax[0]);
        intfRow.set("END_ID", intfMinMax[1]);
        intfRow.set("CALCULATED_ADD_VALUE", intfCalcValue);

        Row cloudIntfRow = new Row("NFAProbeIDRange");
        cloudIntfRow.set("TYPE", 3L);
        cloudIntfRow.set("START_ID", cloudIntfMinMax[0]);
        cloudIntfRow.set("END_ID", cloudIntfMinMax[1]);
        cloudIntfRow.set("CALCULATED_ADD_VALUE", cloudIntfCalcValue);

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(routerRow);
        dObj.addRow(intfRow);
        dObj.addRow(cloudIntfRow);
        DataAccess.add(dObj);

        // The maps mirror the three rows just added, using TYPE as the key.
        minValueMap.put(1L, routerMinMax[0]);
        minValueMap.put(2L, intfMinMax[0]);
        minValueMap.put(3L, cloudIntfMinMax[0]);

        maxValueMap = new HashMap<>();
        maxValueMap.put(1L, routerMinMax[1]);
        maxValueMap.put(2L, intfMinMax[1]);
        maxValueMap.put(3L, cloudIntfMinMax[1]);

        calcValueMap.put(1L, routerCalcValue);
        calcValueMap.put(2L, intfCalcValue);
        calcValueMap.put(3L, cloudIntfCalcValue);

        LOGGER.info("Start end values for devices for collector");
        LOGGER.info("Minvalue map = " + Arrays.deepToString(minValueMap.entrySet().toArray()));
        LOGGER.info("Maxvalue map = " + Arrays.deepToString(maxValueMap.entrySet().toArray()));
        LOGGER.info("Calcvalue map = " + Arrays.deepToString(calcValueMap.entrySet().toArray()));
    }
}
