package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.dflows.NFAFlowSequenceNumber;
import com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.speedTest.util.SpeedTestUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.manageengine.itom.postgres.migrate.PGMigrateUtil;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.PGVersion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAPatchChangesForPostProcessor {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");

    private final static String[][] CLOUDINTF_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"NFA_FavoriteReportToDevice", "DEVICE_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_NetworkInterface", "INTERFACE_ID"}
    };

    private final static String[][] SSID_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"SSIDGroupMap", "SSID_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_SSID", "SSID_ID"}
    };

    private final static String[][] AS_TABLE_ARRAY = {
        {"NetFlow_AS", "AS_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_AS_Map", "AS_ID"}
    };

    private void showProgress(String onGoingProcess, String currentStatus, int percent) {
        // The system property "mode" chooses the install UI progress display over the update
        // progress display.
        if (Boolean.getBoolean("mode")) {
            UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, onGoingProcess);
        } else {
            UpdateManagerUtil.updateProgress(percent, currentStatus, onGoingProcess);
        }
    }

    private void updateAlterTableStatus(Connection conn, Long tableID, boolean isSuccess, String errorMessage, List<String> queryList) throws DataAccessException {
        UpdateQueryImpl upQry = new UpdateQueryImpl("NFAProbeIDMigrationTableList");
        upQry.setCriteria(new Criteria(new Column("NFAProbeIDMigrationTableList", "ID"), tableID, 0));
        if (isSuccess) {
            upQry.setUpdateColumn("STATUS", NFAEEDataMigrationUtil.COMPLETEDSUCCESSFULLY);
        } else {
            upQry.setUpdateColumn("STATUS", NFAEEDataMigrationUtil.ERROROCCURRED);
            // At most the first 597 characters are stored. For example, a 1000-character message
            // keeps characters 0 to 596.
            upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597)));
            upQry.setUpdateColumn("ERROR_QUERY", NFAEEDataMigrationUtil.getAlterQueryStringForErrorTracking(queryList, true));
        }
        DataAccess.update(upQry);
    }

    private List<List<String>> getResultList(String selQuery) {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet rs = null;
        // Every column is read as a string. If any step throws, the rows gathered so far are
        // returned, which may be an empty list, instead of an exception.
        List<List<String>> resultList = new ArrayList();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            LOGGER.log(Level.INFO, "Executing: {0}", selQuery);
            stmt = conn.prepareStatement(selQuery);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columnCount = rsMetaData.getColumnCount();
            while (rs.next()) {
                List<String> rowList = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowList.add(rs.getString(i));
                }
                resultList.add(rowList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    private int executeUpdateQry(String updateQry) throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int updatedCount = -1;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            LOGGER.log(Level.INFO, "Executing: {0}", updateQry);
            pstmt = conn.prepareStatement(updateQry);
            updatedCount = pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return updatedCount;
    }

    private void renameLookupTables(boolean isMSSQL, String metaTableName, String idColName, String lookupColName) {
        try {
            LOGGER.log(Level.INFO, "Going to rename {0}" + " lookup tables for NFA Collector", metaTableName);
            DataObject dObj = DataAccess.get(metaTableName, (Criteria) null);
            Iterator<Row> iter = dObj.getRows(metaTableName);
            ArrayList<String> renameQryList = new ArrayList();
            while (iter.hasNext()) {
                Row row1 = iter.next();
                Long routerID = (Long) row1.get(idColName);
                String oldTableName = (String) row1.get(lookupColName);
                String newTableName = null;
                if ("DF_MetaTable".equalsIgnoreCase(metaTableName)) {
                    newTableName = NFAFlowSequenceNumber.getInstance().getTableName(routerID);
                } else if ("SpeedTest_MetaTable".equalsIgnoreCase(metaTableName)) {
                    newTableName = SpeedTestUtil.getInstance().getTableName(routerID);
                }
                // The comparison ignores case. A null old name never matches, so it still gets a
                // rename query.
                if (oldTableName != null && oldTableName.equalsIgnoreCase(newTableName)) {
                    LOGGER.log(Level.INFO, "old table name {0} and new table name {1} is same," + " So skipping the rename operation. This table may be a Cloud Device table.", new Object[]{oldTableName, newTableName});
                    continue;
                }
                renameQryList.add(NFAEEDataMigrationUtil.getRenameQry(isMSSQL, oldTableName, newTableName));
                row1.set(lookupColName, newTableName);
                dObj.updateRow(row1);
            }
            // Renames run only after every row is examined, each on its own connection. A failing
            // rename is printed and the remaining ones still run.
            for (String renameQry : renameQryList) {
                try {
                    executeUpdateQry(renameQry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LOGGER.log(Level.INFO, "Going to update {0}", dObj);
            DataAccess.update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAllTableListAsString() {
        Set<String> tableSet = new HashSet();
        // The arrays share table names such as IDGen and CollectorBackUpConfig, and the set keeps
        // each name once. The joined order follows HashSet iteration, not array order.
        String[][][] allTables = {ROUTER_TABLE_ARRAY, INTF_TABLE_ARRAY, CLOUDINTF_TABLE_ARRAY, NPS_SENSOR_TABLE_ARRAY, SSID_TABLE_ARRAY, AS_TABLE_ARRAY};
        for (String[][] tableArr : allTables) {
            for (String[] row : tableArr) {
                tableSet.add(row[0]);
            }
        }
        return String.join(",", tableSet);
    }

    private void deleteNetFlowViewProperties() throws Exception {
        try {
            // A missing file is not an error. Any other failure is logged as a warning and never
            // propagated from here.
            Files.deleteIfExists(Paths.get(PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "view.properties"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while deleting view.properties, " + e.getMessage());
        }
    }

    protected void convertRealTimeAlertBusinessHrToMin() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AlertProfile"));
        sq.addSelectColumn(new Column("AlertProfile", "*"));
        DataObject dObj = DataAccess.get(sq);
        Iterator it = dObj.getRows("AlertProfile");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            // Each stored value is multiplied by 60, so 9 becomes 540. A null in either column
            // throws and stops the method before anything is saved.
            r.set("STARTING_TIME_BUSINESSALERT", (Long) r.get("STARTING_TIME_BUSINESSALERT") * 60);
            r.set("ENDING_TIME_BUSINESSALERT", (Long) r.get("ENDING_TIME_BUSINESSALERT") * 60);
            dObj.updateRow(r);
        }
        DataAccess.update(dObj);
    }

    public void setNFATimeFormat() throws Exception {
        // The shared time format is overwritten only when isNetFlow or isNetFlowDE holds.
        if (isNetFlow() || isNetFlowDE()) {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("SystemSettings");
            updateQuery.setUpdateColumn("PROPVAL", "yyyy-MM-dd HH:mm");
            updateQuery.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), "COMMON_TIMEFORMAT", 0));
            DataAccess.update(updateQuery);
            LOGGER.info("NFA TIME Format settings updated");
        }
    }

    public long getNFAWidgetTypeID() throws Exception {
        // The result is 1 when no widget type is named "Device".
        long typeID = 1;
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFAWidgetType"));
        Column col = new Column("NFAWidgetType", "TYPEID");
        Criteria cri = new Criteria(new Column("NFAWidgetType", "TYPENAME"), "Device", 0);

        sq.addSelectColumn(col);
        sq.setCriteria(cri);
        DataObject dObj = DataAccess.get(sq);

        Iterator iter = dObj.getRows("NFAWidgetType");
        if (iter.hasNext()) {
            Row row = (Row) iter.next();
            typeID = (long) row.get("TYPEID");
        }
        return typeID;
    }

    public void dumpNFAMissedWidgetDetails() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFAWidget"));
        Column col = new Column("NFAWidget", "WIDGET_ID");
        // The device option is added only when no NFAWidget row has WIDGET_ID 10350, so repeated
        // runs do not add it again.
        Criteria cri = new Criteria(new Column("NFAWidget", "WIDGET_ID"), 10350, 0);

        sq.addSelectColumn(col);
        sq.setCriteria(cri);
        DataObject dObj = DataAccess.get(sq);

        Iterator iter = dObj.getRows("NFAWidget");
        if (!iter.hasNext()) {
            addDeviceOptionToWidget();
        }
    }

    public void checkAndCopyCStoreExtensionFiles() {
        LOGGER.log(Level.INFO, "Going to check and copy CStore extension files.");
        boolean isPgsqlSameVersion = isPgsqlSameVersion();
        LOGGER.log(Level.INFO, "isPgsqlSameVersion is {0}", isPgsqlSameVersion);
        // The copy runs only when the PostgreSQL version is unchanged. A null or missing diff type
        // counts as changed, so the copy is skipped.
        if (!isPgsqlSameVersion) {
            LOGGER.log(Level.INFO, "Pgsql upgrade (Major/Minor) will take care of copying the CStore dll/so files" + ", So skipping the CStore dll/so file copy process");
            return;
        }
        boolean isCStoreDllSoFileReplaceApplicable = isCStoreDllSoFileReplaceApplicable();
        LOGGER.log(Level.INFO, "isCStoreDllSoFileReplaceApplicable is {0}", isCStoreDllSoFileReplaceApplicable);
        if (!isCStoreDllSoFileReplaceApplicable) {
            LOGGER.log(Level.INFO, "isCStoreDllSoFileReplaceApplicable is {0}" + ", So skipping the CStore dll/so file copy process", isCStoreDllSoFileReplaceApplicable);
            return;
        }
        boolean isCstoreExtensionFilesCopied = PGMigrateUtil.getInstance().copyCStoreFiles(PureUtils.rootDir, PureUtils.rootDir + File.separator + "pgsql");
        // This system property carries the copy result to checkAndRevertCStoreExtensionFiles. A
        // revert in this JVM happens only after this method has recorded true.
        System.setProperty("isCstoreExtensionFilesCopied", String.valueOf(isCstoreExtensionFilesCopied));
        LOGGER.log(Level.INFO, "isCstoreExtensionFilesCopied {0}", Boolean.getBoolean("isCstoreExtensionFilesCopied"));
    }

    private boolean isPgsqlSameVersion() {
        String diffType = System.getProperty("pg.migration.diff.type");
        LOGGER.log(Level.INFO, "pg.migration.diff.type is {0}", diffType);
        // With no diff type, the version is reported as different, which skips the CStore copy.
        if (diffType == null) {
            LOGGER.log(Level.INFO, "pg.migration.diff.type is null, Unable to find upgrade type");
            return false;
        }
        return diffType.equalsIgnoreCase(PGVersion.DiffType.SAME.toString());
    }

    private boolean isCStoreDllSoFileReplaceApplicable() {
        // A CStore minor upgrade is checked first, so it applies the replacement regardless of the
        // database type.
        if (isCStoreMinorUpgrade()) {
            return true;
        }
        // When isPgsql is unset or false, the database is treated as MSSQL.
        boolean isMssqlDatabase = !Boolean.getBoolean("isPgsql");
        if (isMssqlDatabase) {
            LOGGER.log(Level.INFO, "This is a MSSQL database, So CStore dll/so files need to be replaced in the bundled pgsql directory");
            return true;
        }
        // A remote PostgreSQL database is one where isPgsql is set but isStartDBServer is not.
        boolean isRemotePostgreSQLDatabase = (Boolean.getBoolean("isPgsql") && !Boolean.getBoolean("isStartDBServer"));
        if (isRemotePostgreSQLDatabase) {
            LOGGER.log(Level.INFO, "This is a Remote PostgreSQL database, So CStore dll/so files need to be replaced in the bundled pgsql directory");
            return true;
        }
        LOGGER.log(Level.INFO, "isMssqlDatabase: {0} & isRemotePostgreSQLDatabase : {1}" + ". So CStore dll/so files need not be replaced in the bundled pgsql directory", new Object[]{isMssqlDatabase, isRemotePostgreSQLDatabase});
        return false;
    }

    private boolean isCStoreMinorUpgrade() {
        String installedCStoreVersion = System.getProperty("highperf.cstore.version");
        if (installedCStoreVersion == null) {
            LOGGER.log(Level.INFO, "highperf.cstore.version is null, Unable to find CStore upgrade type");
            return false;
        }
        String expectedCStoreVersion = CstoreUtil.getExpectedCStoreVersionForCurrentBuild();
        // The expected version is passed first and the installed version second. The result is
        // MINOR only in that direction.
        PGVersion.DiffType diffType = MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion(expectedCStoreVersion), new PGVersion(installedCStoreVersion));
        boolean isCStMinorUpgrade = diffType.toString().equalsIgnoreCase(PGVersion.DiffType.MINOR.toString());
        LOGGER.log(Level.INFO, "isCStoreMinorUpgrade() :: installedCStoreVersion {0}," + " expectedCStoreVersion {1}, diffType {2}, isCStoreMinorUpgrade {3}", new Object[]{installedCStoreVersion, expectedCStoreVersion, diffType, isCStMinorUpgrade});
        return isCStMinorUpgrade;
    }

    public void checkAndRevertCStoreExtensionFiles(Path backupDirPath) {
        LOGGER.log(Level.INFO, "Going to check and revert CStore extension files." + " isCstoreExtensionFilesCopied : {0}", Boolean.getBoolean("isCstoreExtensionFilesCopied"));
        // If nothing was copied earlier in this JVM, there is nothing to revert. The property also
        // stays unset when the copy step returned early.
        if (!Boolean.getBoolean("isCstoreExtensionFilesCopied")) {
            LOGGER.log(Level.INFO, "isCstoreExtensionFilesCopied is false" + ", So skipping the CStore dll/so file revert process");
            return;
        }
        boolean isCstoreExtensionFilesReverted = PGMigrateUtil.getInstance().copyCStoreFiles(backupDirPath.toString(), PureUtils.rootDir + File.separator + "pgsql");
        LOGGER.log(Level.INFO, "isCstoreExtensionFilesReverted {0}", isCstoreExtensionFilesReverted);
    }

    protected void updateCollectorSMAlertEntity() {
        if (isNetFlowDE()) {
            try {
                // The collector id stays -1 when this server is not a DE collector, or when the
                // lookup below fails or finds no row.
                long collId = isNetFlowDECollector() ? getCurrentCollectorId() : -1;
                SelectQueryImpl sq = new SelectQueryImpl(new Table("Alert"));
                Criteria criteria = new Criteria(new Column("Alert", "CATEGORY"), "SelfMonitoring", 0);
                sq.addSelectColumn(new Column("Alert", "*"));
                sq.setCriteria(criteria);
                DataObject dataObj = DataAccess.get(sq);

                Iterator<Row> itr = dataObj.getRows("Alert");
                while (itr.hasNext()) {
                    Row row = itr.next();
                    try {
                        // The match must cover the whole ENTITY: digits, an underscore, then one
                        // of the listed metric names. A null ENTITY throws inside this per-row
                        // try, so it is logged and the remaining alerts are still processed.
                        if (((String) row.get("ENTITY")).matches("\\d+_(SystemCpuUtilization|JavaCpuUtilization|PgsqlCpuUtilization|BCPLogFull|DiskSpaceMonitor)")) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("Alert");
                            updateQuery.setCriteria(new Criteria(new Column("Alert", "ID"), row.get("ID"), 0));
                            updateQuery.setUpdateColumn("ENTITY", getUpdatedDefaultSMEntity(String.valueOf(row.get("ENTITY")), collId));
                            DataAccess.update(updateQuery);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while updating the collector SM alert entity ", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while fetching the collector SM alert entity ", e);
            }
        } else {
            LOGGER.log(Level.INFO, "The current server is not a NetFlow. Hence skipping updateCollectorSMAlertEntity");
        }
    }

    private long getCurrentCollectorId() {
        long collectorId = -1;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Collector_Properties"));
            sq.addSelectColumn(new Column("Collector_Properties", "*"));
            DataObject dataObj = DataAccess.get(sq);

            Iterator<Row> itr = dataObj.getRows("Collector_Properties");
            if (itr.hasNext()) {
                Row row = itr.next();
                // Only the first Collector_Properties row is used.
                collectorId = Long.parseLong(String.valueOf(row.get("COLLECTOR_ID")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the current collector id ", e);
        }
        LOGGER.log(Level.INFO, "The current collector ID :: [ {0} ]", collectorId);
        return collectorId;
    }

    private String getUpdatedDefaultSMEntity(String entity, long collID) {
        LOGGER.log(Level.INFO, "The collector SM alert entity to be updated [ {0} ] with collector id [ {1} ]", new Object[]{entity, collID});
        if (entity != null) {
            try {
                // The entity is padded with "0" parts up to six, then part 5 is set to the
                // collector id. For example, "12_SystemCpuUtilization" with collID 5 becomes
                // "12_SystemCpuUtilization_0_0_0_5". Extra parts beyond the sixth are kept
                // unchanged.
                String parts[] = entity.split("_");
                List<String> partsList = new ArrayList<>(Arrays.asList(parts));
                while (partsList.size() < 6) {
                    partsList.add("0");
                }
                partsList.set(5, String.valueOf(collID));
                entity = String.join("_", partsList);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the collector SM alert entity ", e);
            }
        }
        LOGGER.log(Level.INFO, "The updated collector SM alert entity [ {0} ]", entity);
        return entity;
    }

    protected void updateTimeZoneInBehaviourAlerts() throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("NFABehaviourAnomalyProfile");
        // The JVM default time zone at run time is written to every profile row, because no
        // criteria is set.
        String timeZone = TimeZone.getDefault().getID();

        updateQuery.setUpdateColumn("TIME_ZONE", timeZone);
        DataAccess.update(updateQuery);
    }

    public void removeDefaultIPGroupsInOPMCentral() throws Exception{
        // A null proType counts as neither OPMMSP nor RMM. When server role 1 applies, every
        // IPGroups row is deleted.
        if(!"OPMMSP".equalsIgnoreCase(System.getProperty("proType")) && !"RMM".equalsIgnoreCase(System.getProperty("proType")) 
            && NmsUtil.getServerRole() == 1){
            try {
                // A null criteria means the delete is not limited to any subset of IPGroups.
                DataAccess.delete("IPGroups", (Criteria)null);
                LOGGER.log(Level.INFO, "removeDefaultIPGroupsInOPMCentral() ::: Default IP Groups removed successfully.");
            } catch(Exception ex){
                ex.printStackTrace();
                throw ex;
            }
        } else {
            LOGGER.log(Level.INFO, "removeDefaultIPGroupsInOPMCentral() ::: Skipping removal of default IP Groups as the server role is not CENTRAL_SERVER or proType is OPMMSP/RMM.");
        }
    }
}
