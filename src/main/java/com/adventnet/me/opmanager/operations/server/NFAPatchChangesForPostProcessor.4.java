package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;

/**
 * Post-processing steps for NFA ID migration: backing up config tables, cleaning IDGen, shifting
 * IDs by per-group offsets, and seeding central migration properties. Each public step returns
 * early unless its deployment check passes.
 */
public class NFAPatchChangesForPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
    

    /**
     * In each array the base table, read by the IN subquery, comes last. Dependent tables must be
     * shifted while the base table still holds the old IDs, or the subquery would match the new
     * ones.
     */
    private static final String[][] CLOUDINTF_TABLE_ARRAY = { { "IDGen", "UNQ_ID" }, { "NFA_FavoriteReportToDevice", "DEVICE_ID" }, { "CollectorBackUpConfig", "sent_id" }, { "NetFlow_NetworkInterface", "INTERFACE_ID" }};
    private static final String[][] SSID_TABLE_ARRAY = { { "IDGen", "UNQ_ID" }, { "SSIDGroupMap", "SSID_ID" }, { "CollectorBackUpConfig", "sent_id" }, { "NetFlow_SSID", "SSID_ID" }};
    private static final String[][] AS_TABLE_ARRAY = { { "NetFlow_AS", "AS_ID" }, { "CollectorBackUpConfig", "sent_id" }, { "NetFlow_AS_Map", "AS_ID" }};
        
    private static final String[] CS_PARAM_ARRAY = {"CENTRAL_ID_INCREMENT_MIGRATION_STATUS", "SYNC_ALL_CS_CONFIG_STATUS", "COL_DATATABLE_MIGRATION_STATUS"};
    
    /**
     * Static maps keyed 1, 2 and 3, shared by all instances. Each key holds the min, max or offset
     * of one ID group.
     */
    private static HashMap<Long, Long> minValueMap = new HashMap<>();
    private static HashMap<Long, Long> maxValueMap = new HashMap<>();
    
    private static HashMap<Long, Long> calcValueMap = new HashMap<>();
    
    private void disableForeignKeyConstraintsForMSSQL(String allTableList, Connection conn) throws SQLException {
        if(StringUtils.isBlank(allTableList)) {
            return;
        }
        String[] tables = allTableList.split(",");
        String tableName = "";
        for(int i=0; i < tables.length; i++) {
            tableName = tables[i];
            if ("DPI_MetaTable".equals(tableName)) {
                continue;
            }
            // Table names cannot be bound as parameters, so they are concatenated. split(",") does
            // not trim, so the list must not contain spaces.
            String constraintSQL = "ALTER TABLE "+ tableName +" NOCHECK CONSTRAINT ALL";
            String triggerSQL = "ALTER TABLE "+ tableName +" DISABLE TRIGGER ALL";
            try (
                PreparedStatement psConstraint = conn.prepareStatement(constraintSQL);
                PreparedStatement psTrigger = conn.prepareStatement(triggerSQL);) {
                LOGGER.log(Level.INFO, "Executing: {0}", constraintSQL);
                psConstraint.executeUpdate();
                LOGGER.log(Level.INFO, "Executing: {0}", triggerSQL);
                psTrigger.executeUpdate();
            }catch(SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while disabling constraints for MSSQL", e);
                throw e;
            }
        }
    }

    private void enableForeignKeyConstraintsForMSSQL(String allTableList, Connection conn) throws SQLException {
        if(StringUtils.isBlank(allTableList)) {
            return;
        }
        String[] tables = allTableList.split(",");
        String tableName = "";
        for(int i=0; i < tables.length; i++) {
            tableName = tables[i];
            if ("DPI_MetaTable".equals(tableName)) {
                continue;
            }
            String triggerSQL = "ALTER TABLE "+ tableName +" ENABLE TRIGGER ALL";
            String constraintSQL = "ALTER TABLE "+ tableName +" CHECK CONSTRAINT ALL";
            // Triggers are re-enabled first, the reverse of the disable order.
            try(
                PreparedStatement psTrigger = conn.prepareStatement(triggerSQL);
                PreparedStatement psConstraint = conn.prepareStatement(constraintSQL);) {
                LOGGER.log(Level.INFO, "Executing: {0}", triggerSQL);
                psTrigger.executeUpdate();
                LOGGER.log(Level.INFO, "Executing: {0}", constraintSQL);
                // CHECK CONSTRAINT without WITH CHECK does not recheck existing rows. Rows changed
                // while NOCHECK was on are not validated here.
                psConstraint.executeUpdate();
            }catch(SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while enabling constraints for MSSQL", e);
                throw e;
            }
        }
    }

    /**
     * In PostgreSQL, foreign keys are enforced by internal triggers, so DISABLE TRIGGER ALL also
     * suspends foreign-key checks on this table.
     */
    private void disableForeignKeyConstraintsForPostgreSQL(String tableName, Connection conn) throws SQLException {
        String qry = "ALTER TABLE "+ tableName +" DISABLE TRIGGER ALL";
        try(PreparedStatement ps = conn.prepareStatement(qry);
            ) {
            LOGGER.log(Level.INFO, "Executing: {0}", qry);
            ps.executeUpdate();
        }
    }

    private void enableForeignKeyConstraintsForPostgreSQL(String tableName, Connection conn) throws SQLException {
        String qry = "ALTER TABLE "+ tableName +" ENABLE TRIGGER ALL";
        try(PreparedStatement ps = conn.prepareStatement(qry);
            ) {
            LOGGER.log(Level.INFO, "Executing: {0}", qry);
            ps.executeUpdate();
        }
    }

    private void handleFavoriteReportSpecialHandling() throws Exception 
    {
        LOGGER.info("Going to update NFA Favorite reports table");
        ArrayList reportIds = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFA_FavoriteReportToDevice"));
        sq.addSelectColumn(new Column("NFA_FavoriteReportToDevice", "*"));
        // comparator 4 = greater or equal, 6 = less or equal
        Criteria crit = new Criteria(new Column("NFA_FavoriteReportToDevice", "DEVICE_ID"), minValueMap.get(2L).longValue(), 4);
        sq.setCriteria(crit.and(new Criteria(new Column("NFA_FavoriteReportToDevice", "DEVICE_ID"), maxValueMap.get(2L).longValue(), 6)));
        DataObject dObj = DataAccess.get(sq);
        Iterator rows = dObj.getRows("NFA_FavoriteReportToDevice");
        while(rows.hasNext()) {
            Row row = (Row) rows.next();
            reportIds.add(((Long)row.get("FAVORITE_ID")).longValue());
        }
        sq = new SelectQueryImpl(new Table("NFA_FavoriteReportParams"));
        sq.addSelectColumn(new Column("NFA_FavoriteReportParams", "*"));
        // comparator 0 = equal
        sq.setCriteria(new Criteria(new Column("NFA_FavoriteReportParams", "PARAM_NAME"), "deviceID", 0));
        dObj = DataAccess.get(sq);
        rows = dObj.getRows("NFA_FavoriteReportParams");
        boolean doUpdate = false;
        while(rows.hasNext()) {
            // Set by any deviceID row, even one skipped below, so the update call runs whenever
            // such rows exist.
            doUpdate = true;
            Row row = (Row) rows.next();
            String id = (String) row.get("PARAM_VALUE");
            long reportID = (long) row.get("FAVORITE_ID");
            if(!reportIds.contains(reportID))
            {
                continue;
            }
            // Only params of favorites found in the DEVICE_ID range reach here. The text value is
            // parsed, shifted and stored back, e.g. "150" with an offset of 1000 becomes "1150". A
            // non-numeric value throws NumberFormatException.
            id = Long.toString(Long.parseLong(id) + (reportIds.contains(reportID)?calcValueMap.get(1L):calcValueMap.get(3L)));
            row.set("PARAM_VALUE", id);
            dObj.updateRow(row);
        }
        if(doUpdate) {
            DataAccess.update(dObj);
            LOGGER.info("NFA Favorite reports table updated");
        } else {
            LOGGER.info("No entries to update in NFA Favorite reports table");
        }
    }

    public void copyTablesIntoBackup() throws SQLException {
        
        if (!isNetFlowDE()) {
            return;
        }
        LOGGER.log(Level.INFO, "Going to take config table backup for NFADE");
        String[] tablesToBackup = new String[]{"NetFlow_Router",
                                            "NetFlow_Interface",
                                            "NetFlow_APMAC",
                                            "Snmp_Connection",
                                            "Router_Snmp_Map",
                                            "NetFlow_SSID",
                                            "NetFlow_NetworkInterface",
                                            "NetFlow_Sensor",
                                            "NetFlow_DPI",
                                            "IDGen"};
        
        // Each <name>_Backup table must already exist with the same column order, because SELECT *
        // inserts by position. The first failing table stops the remaining ones.
        String query = "INSERT INTO %s_Backup SELECT * FROM %s";
        

        
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String tableName : tablesToBackup) {
                String qry = String.format(query, tableName, tableName);
                try (PreparedStatement preparedStatement = conn.prepareStatement(qry);) {
                    LOGGER.log(Level.INFO, "Executing {0}", qry);
                    preparedStatement.executeUpdate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    
    public void cleanupOrphanIdsFromIDGenTable() throws SQLException {
        if (!isNetFlowDE()) {
            return;
        }
        // Map tables are cleaned first, and the unused IDGen IDs are backed up before the orphan
        // rows are deleted.
        try (Connection conn = RelationalAPI.getInstance().getConnection();) {
            NFAEEDataMigrationUtil.cleanUnusedIDsFromMapTables(conn, isMssql());
        }
        LOGGER.log(Level.INFO, "******************************************************************");
        LOGGER.log(Level.INFO, "Going to cleanup IDGen values with child tables before migration");
        NFAEEDataMigrationUtil.backupUnusedIDsFromIDGen();
        String deleteQryForIDGenOrphanRows = NFAEEDataMigrationUtil.getDeleteQuery_IDGenOrphanRows();
        // Triggers and constraints on IDGen are off during the delete, so foreign keys cannot
        // block it.
        disableTriggerAndExecuteQry("IDGen", deleteQryForIDGenOrphanRows);
    }

    public void disableTriggerAndExecuteQry(String tableName, String qry) throws SQLException {
        boolean isMssql = isMssql();
        Connection conn = null;
        try {
            // Local PostgreSQL needs a superuser connection because DISABLE TRIGGER ALL also
            // disables the internal foreign-key triggers. Remote PostgreSQL and MSSQL use the
            // normal connection.
            if (!isMssql && !isRemotePgSQL()) {
                conn = getSuperUserConnection();
            } else {
                conn = RelationalAPI.getInstance().getConnection();
            }
            try {
                if(isMssql) {
                    disableForeignKeyConstraintsForMSSQL(tableName, conn);
                }else {
                    disableForeignKeyConstraintsForPostgreSQL(tableName, conn);
                }
                //Execute supplied query
                try (PreparedStatement ps = conn.prepareStatement(qry);) {
                    LOGGER.log(Level.INFO, "Executing: {0}", qry);
                    int deletedRowCount = ps.executeUpdate();
                    // The count comes from whatever statement the caller passed in.
                    LOGGER.log(Level.INFO, "Deleted Row Count: {0}", deletedRowCount);
                }
            } finally {
                // Runs even when the query fails. On MSSQL the single table name passes through as
                // a one-item list.
                if (isMssql) {
                    enableForeignKeyConstraintsForMSSQL(tableName, conn);
                } else {
                    enableForeignKeyConstraintsForPostgreSQL(tableName, conn);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error during IDGen Table Cleanup", e);
            throw e;
        } finally {
            try {
                if(conn!=null) {
                    conn.close();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startNFAIDMigration() throws Exception
    {
        if (!isNetFlowDECollector())
        {
            return;
        }
        boolean isMssql = isMssql();
        LOGGER.info("============ NFADE IDGen Migration for Config Tables ====================");
        LOGGER.info("Going to update Conf tables. DBType isMssql = " + isMssql);
        updateStartEndValuesForDevices();
        Connection conn = null;
        Connection superUserConn = null;
        String allTableList = "";
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            if(!isMssql && !isRemotePgSQL()) {
                // Stays null for MSSQL and remote PostgreSQL. addConfTableUpdateQuery then toggles
                // triggers on conn.
                superUserConn = getSuperUserConnection();
            }
            if(isMssql) {
                allTableList = getAllTableListAsString();
                disableForeignKeyConstraintsForMSSQL(allTableList, conn);
            }
            NFAEEDataMigrationUtil.handleAlertSpecialHandling(conn, isMssql, minValueMap.get(2L).longValue(), maxValueMap.get(2L).longValue(), calcValueMap.get(2L).longValue());
            // Must run before startConfTablesNFAIDMigration, which shifts
            // NFA_FavoriteReportToDevice.DEVICE_ID. The range filter here needs the unshifted IDs.
            handleFavoriteReportSpecialHandling();
            startConfTablesNFAIDMigration(conn, superUserConn, isMssql);
            NFAEEDataMigrationUtil.checkAndUpdateIDGenTableIDs(conn, isMssql);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Constraints are re-enabled and connections closed even on failure. Cleanup errors
            // are only printed, so they do not replace the original exception.
            try{
                if(isMssql) {
                    enableForeignKeyConstraintsForMSSQL(allTableList, conn);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            try{
                if(superUserConn != null)
                    superUserConn.close();
            }catch(Exception e) {
                e.printStackTrace();
            }
            try{
                if(conn != null)
                    conn.close();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        LOGGER.info("Conf tables update completed");
    }

    private void startConfTablesNFAIDMigration(Connection conn, Connection superUserConn, boolean isMssql) throws Exception
    {
        LOGGER.info("Going to update NFA config tables of collector ");
        
        // Appended after the WHERE clause, so each extra filter must start with " and ".
        String aggregateAlertTableSpecialQuery =" and DEVICE_TYPE IN (10,13)";
        // Sensor rows whose SENSOR_ID is -1 keep their value.
        String netflowSensorTableSpecialQuery =" and SENSOR_ID NOT IN (-1)";
        
        long calcValue = calcValueMap.get(1L);
        long maxValue = maxValueMap.get(1L);
        // A zero offset or zero max value skips the whole group. Unboxing throws
        // NullPointerException if the key is missing from the map.
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] routerBaseTableList = { { "NetFlow_Router", "ROUTER_ID" } };
            for (String[] tableColumn : ROUTER_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, routerBaseTableList, isMssql, "");
            }
        }
                
        calcValue = calcValueMap.get(2L);
        maxValue = maxValueMap.get(2L);
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] intfBaseTableList = { { "NetFlow_APMAC", "APMAC_ID" }, { "NetFlow_Interface", "INTERFACE_ID" } };
            
            for (String[] tableColumn : INTF_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, intfBaseTableList, isMssql, (tableColumn[0].equalsIgnoreCase("AggregatedAlertDeviceMap")) ? aggregateAlertTableSpecialQuery : "");
            }
            
            String[][] npsBaseTableList = { { "NetFlow_Sensor", "SENSOR_ID" } };
            
            for (String[] tableColumn : NPS_SENSOR_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, npsBaseTableList, isMssql, (tableColumn[0].equalsIgnoreCase("NetFlow_Sensor")) ? netflowSensorTableSpecialQuery : "");
            }
            
            String[][] ssidBaseTableList = { { "NetFlow_SSID", "SSID_ID" } };
            
            for (String[] tableColumn : SSID_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, ssidBaseTableList, isMssql, "");
            }
            
            String[][] asBaseTableList = { { "NetFlow_AS_Map", "AS_ID" } };
            
            for (String[] tableColumn : AS_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, asBaseTableList, isMssql, "");
            }
        }
        
        calcValue = calcValueMap.get(3L);
        long minValue = minValueMap.get(3L);
        maxValue = maxValueMap.get(3L);
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] cloudBaseTableList = { { "NetFlow_NetworkInterface", "INTERFACE_ID" } };
            
            for (String[] tableColumn : CLOUDINTF_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, cloudBaseTableList, isMssql, "");
            }
        }
        LOGGER.info("NFA config tables updated");
    }

    
    
    private void addConfTableUpdateQuery(Connection connection, Connection superUserConn, String tableName, String columnName, long calcValue, String[][] baseTableList, boolean isMssql, String addlQuery) throws SQLException
    {
        String query;
        // DPI_MetaTable is never shifted on MSSQL, and on PostgreSQL only when the table exists.
        // The MSSQL constraint methods skip it too.
        if(tableName.equalsIgnoreCase("DPI_MetaTable") && ( isMssql || !NFAEEDataMigrationUtil.isTableExists(connection, "dpi_metatable") )) {
            LOGGER.info("Table = DPI_MetaTable , query = Returning as table not present");
            return;
        }
        try{
            if(!isMssql) {
                String disableTriggersQuery = "ALTER TABLE " + tableName + " DISABLE TRIGGER ALL";
                // Triggers are toggled on the superuser connection when one exists, while the
                // UPDATE itself runs on the normal connection.
                try (PreparedStatement disableStmt = ((superUserConn != null) ? superUserConn.prepareStatement(disableTriggersQuery) : connection.prepareStatement(disableTriggersQuery))) {
                    LOGGER.log(Level.INFO, "Executing : {0} ", new Object[] { disableTriggersQuery });
                    disableStmt.executeUpdate();
                }
            }
            // Each base table runs its own UPDATE with the same offset.
            for(String[] baseTable : baseTableList) {
                // These two tables hold the ID as text, so the comparison and the shift go through
                // casts.
                if(!(tableName.equalsIgnoreCase("NFAWidgetInfo") || tableName.equalsIgnoreCase("alert"))) {
                    query = getUpdateQuery(tableName, columnName, addlQuery, baseTable);
                }
                else {
                    query = getUpdateQueryWithCasting(tableName, columnName, addlQuery, baseTable, isMssql);
                }
                try (PreparedStatement preparedStatement = connection.prepareStatement(query);)
                {
                    preparedStatement.setLong(1, calcValue);
                    LOGGER.log(Level.INFO, "Executing : {0} with values {1} ", new Object[] { query, calcValue });
                    preparedStatement.executeUpdate();
                }
            }   
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Triggers are re-enabled in finally, so a failed UPDATE does not leave the table
            // without foreign-key checks.
            if(!isMssql) {
                String enableTriggersQuery = "ALTER TABLE " + tableName + " ENABLE TRIGGER ALL";
                try (PreparedStatement enableStmt = ((superUserConn != null) ? superUserConn.prepareStatement(enableTriggersQuery) : connection.prepareStatement(enableTriggersQuery))) {
                    LOGGER.log(Level.INFO, "Executing : {0} ", new Object[] { enableTriggersQuery });
                    enableStmt.executeUpdate();
                }       
            }   
        }
    }
    
    private String getUpdateQuery(String tableName, String columnName,String addlQuery,String[] baseTable)
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = (").append(columnName)
            .append(" + ?) ")
            .append("WHERE ").append(columnName).append(" IN (SELECT ").append(baseTable[1]).append(" FROM ")
            .append(baseTable[0]).append(") ").append(addlQuery);
        return queryBuilder.toString();
    }
    
    private String getUpdateQueryWithCasting(String tableName, String columnName,String addlQuery,String[] baseTable,boolean isMssql)
    {
        StringBuilder queryBuilder = new StringBuilder();
        if(isMssql) {
            // Values containing any non-digit keep their value. Digit-only values are shifted as
            // BIGINT and written back as text, e.g. '205' with 1000 becomes '1205'. VARCHAR(20)
            // holds any signed 64-bit value.
            queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = ")
            .append("CASE WHEN ").append(columnName).append(" LIKE '%[^0-9]%' THEN ").append(columnName)
            .append(" ELSE CAST(CAST(").append(columnName).append(" AS BIGINT) + ?  AS VARCHAR(20)) END ")
            .append("WHERE ").append(columnName).append(" IN ( SELECT CAST(").append(baseTable[1]).append(" as VARCHAR(20)) FROM ").append(baseTable[0]).append(" ) ")
            .append(addlQuery);
        }
        else {
            // Both sides are compared as text. The ::bigint cast runs only on rows the WHERE
            // matched, and their values equal a base ID.
            queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = ( (")
            .append(columnName).append("::bigint) + ? ) ")
            .append("WHERE UPPER(").append(columnName).append(") IN ( SELECT UPPER(").append(baseTable[1]).append("::text) FROM ")
            .append(baseTable[0]).append(" ) ").append(addlQuery);
        }
        
        return queryBuilder.toString();
    }

    public void addNFADEProperty() throws Exception {
        LOGGER.info("IDMigration ::: Going to add NFADE Property for post ppm handling");
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_PROBE_NFA_ID_CHANGE");
        // Both flags are stored as the strings "true" or "false".
        row.set("PARAMVALUE", (isNetFlowDECollector()?"true":"false"));
        dobj.addRow(row);
        
        row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_CENTRAL_NFA_ID_CHANGE");
        row.set("PARAMVALUE", (isNetFlowDECentral()?"true":"false"));
        dobj.addRow(row);
        
        DataAccess.add(dobj);
        LOGGER.info("IDMigration ::: Added NFADE Property for post ppm handling");
    }
    
    public void addAndUpdateNFACentralTables() throws DataAccessException
    {
        if (!isNetFlowDECentral())
        {
            return;
        }
        LOGGER.info("Going to add NFADE-Central Migration Tables");
        DataObject dObj = DataAccess.constructDataObject();
        String collProp = "Collector_Properties";
        String collID = "COLLECTOR_ID";
        SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        // Sorted by COLLECTOR_ID. Collector -1 and internal collectors are skipped. Every other
        // collector gets one row per CS_PARAM_ARRAY entry set to YETTOSTART, e.g. two collectors
        // give six rows.
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        DataObject confDataObj = DataAccess.get(confSel);
        Iterator confIter = confDataObj.getRows(collProp);
        while (confIter.hasNext())
        {
            Row colPropRow = (Row) confIter.next();
            long collectorId = (long) colPropRow.get(collID);
            // Unboxing throws NullPointerException if IS_INTERNAL_COLL is null.
            boolean isInternalColl = ((boolean) colPropRow.get("IS_INTERNAL_COLL"));
            if(collectorId == -1 || isInternalColl) {
                continue;
            }
            for (String parameter : CS_PARAM_ARRAY)
            {
                Row row = new Row("NFACentral_Properties");
                row.set("COLLECTOR_ID", collectorId);
                row.set("PARAMETER", parameter);
                row.set("PARAMVALUE", String.valueOf(NFAEEDataMigrationUtil.YETTOSTART));
                dObj.addRow(row);
            }
        }
        DataAccess.update(dObj);
        LOGGER.info("Added NFADE-Central Migration Tables");
    }
    
    List<String> rawMetaTableList = Arrays.asList( new String[]{"RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable" });
    
    List<String> allRawMetaTableList = Arrays.asList( new String[]{"RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable", "MEDIANET_MetaTable", "APPFLOW_MetaTable", "ArtFlow_MetaTable", "QoSDrop_MetaTable", "UrlFlow_MetaTable" });
    

}
