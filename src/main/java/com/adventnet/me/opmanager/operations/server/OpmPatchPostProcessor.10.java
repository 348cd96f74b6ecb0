package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());
    /**
     * This is the suffix appended after an underscore to every renamed escalation table.
     * dropIndexes builds owner table names from the same field, so both must see the same value.
     */
    private String faultMigrationTimestamp = "";
    /**
     * bulkRestoreEscalationTable matches these names by substring, so a new entry must not be
     * contained in another entry without a matching exclusion there.
     */
    private static List<String> faultTablesToMigrate = Arrays.asList(
            "POLICYUSERPROPS", "PolicyObject", "DBPOLICY", "PolicyActionCondition", "PolicyScheduleTime",
            "AlertPolicyObject");

    /**
     * When the QPM pre check skip is enabled, stores the given state and the current build
     * in {@code skip_qpm_pre_check.properties}.
     *
     * @param state the state of the QPM Pre Check Skip
     */
    private void checkAndDisableQPMPreCheckSkip(boolean state) {
        try {
            // Boolean.getBoolean reads a system property and is true only for the text "true",
            // ignoring case.
            if (Boolean.getBoolean("is.qpm.pre.check.skip.enabled")) {
                LOGGER.log(Level.INFO,
                        "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Proceeding to disable the QPM pre check skip :: {0}",
                        Boolean.valueOf(state));
                // CONF_ACTUALDIR is concatenated directly, so it must already end with a path
                // separator.
                File file = new File(FileConstants.CONF_ACTUALDIR + "skip_qpm_pre_check.properties");
                Properties properties = new Properties();
                // The file is created empty so that the load below has something to read.
                if (!file.exists()) {
                    LOGGER.log(Level.INFO,
                            "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: skip_qpm_pre_check.properties file does not exist. " +
                                    "Hence creating the file [ {0} ]",
                            Boolean.valueOf(file.createNewFile()));
                }
                try (FileInputStream fis = new FileInputStream(file)) {
                    properties.load(fis);
                    LOGGER.log(Level.INFO,
                            "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Existing properties :: {0}",
                            properties);
                    // A true state is recorded under the revert list and a false state under the
                    // install list. The lists grow on every call.
                    properties.setProperty("IS_ENABLED", String.valueOf(state));
                    if (state) {
                        // This appends "<BaseBuildNumber>-<ppmBuildNumber>, " to the list. For
                        // example, 12345 and 67 add "12345-67, ". A system property that is not
                        // set is written as "null".
                        properties.setProperty("qpm.pre.check.skip.revert.versions",
                                properties.getProperty("qpm.pre.check.skip.revert.versions", "") + System.getProperty("BaseBuildNumber") + "-" + System.getProperty("ppmBuildNumber") + ", ");

                    } else {
                        properties.setProperty("qpm.pre.check.skip.install.versions",
                                properties.getProperty("qpm.pre.check.skip.install.versions", "") + System.getProperty("BaseBuildNumber") + "-" + System.getProperty("ppmBuildNumber") + ", ");

                    }
                    LOGGER.log(Level.INFO,
                            "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Updated properties :: {0}",
                            properties);
                    // The output stream is opened only after load has finished, because opening a
                    // FileOutputStream truncates the file. Opening it earlier would wipe the
                    // properties before they are read.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        properties.store(fos, "");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Exception occurred while updating the QPM pre check skip ",
                            e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Exception occurred while disabling the QPM pre check skip ",
                    e);
        }
    }

    /**
     * Moved data from WLC and URL element to Lite element in MSP.
     */
    private void updateMSPLiteLicenseAllocation() {
        try {
            String productType = System.getProperty("proType", "");
            // This is an exact, case-sensitive match. resetLicenseSkipStatus compares "OPMMSP"
            // ignoring case.
            if (productType.equals("OPMMSP")) {
                LOGGER.log(Level.INFO,
                        "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  " +
                                "Going to delete WLC & URL elements from CustomerLicenseAllocation table and update with Lite element.");

                SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomerLicenseAllocation"));
                selectQuery.addSelectColumn(new Column("CustomerLicenseAllocation", "*"));
                Criteria elementCriteria = new Criteria(new Column("CustomerLicenseAllocation", "ELEMENT"),
                        new String[]{"WLC", "URL"}, 8);
                selectQuery.setCriteria(elementCriteria);


                DataObject dObj = DataAccess.get(selectQuery);

                Map<Long, Integer> liteDeviceAllocationMap = new HashMap<>();
                Map<Long, Integer> liteDeviceUsageMap = new HashMap<>();
                Iterator itr = dObj.getRows("CustomerLicenseAllocation");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    long customerID = row.getLong("CUSTOMERID");
                    int allocationCount = row.getInt("ALLOCATION_COUNT");
                    int usedCount = row.getInt("USAGE_COUNT");

                    // This sums both counts per customer across WLC and URL. For example, WLC 10/4
                    // and URL 5/2 for one customer give a single Lite row of 15 allocated and 6
                    // used.
                    liteDeviceAllocationMap.merge(customerID, allocationCount, Integer::sum);
                    liteDeviceUsageMap.merge(customerID, usedCount, Integer::sum);
                }

                // This delete uses the same criteria as the select, so exactly the rows that were
                // summed are removed.
                DataAccess.delete("CustomerLicenseAllocation", elementCriteria);

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  " +
                        "Deleted WLC & URL elements from CustomerLicenseAllocation table.");

                for (Map.Entry<Long, Integer> entry : liteDeviceAllocationMap.entrySet()) {
                    long customerId = entry.getKey();

                    Criteria customerCriteria = new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerId, 0);
                    // This removes the fetched WLC/URL rows for this customer from the in-memory
                    // DataObject, so the later add inserts only the new Lite rows and does not
                    // re-insert the rows just deleted. Every fetched row belongs to some key of
                    // the map, so by the end of the loop none are left.
                    dObj.deleteRows("CustomerLicenseAllocation", customerCriteria);

                    Row liteLicenseAllocationRow = new Row("CustomerLicenseAllocation");

                    liteLicenseAllocationRow.set("CUSTOMERID", customerId);
                    liteLicenseAllocationRow.set("ELEMENT", "Lite");
                    liteLicenseAllocationRow.set("ALLOCATION_COUNT", entry.getValue());
                    // The usage map is filled in the same loop with the same keys, so this lookup
                    // never returns null.
                    liteLicenseAllocationRow.set("USAGE_COUNT", liteDeviceUsageMap.get(customerId));

                    dObj.addRow(liteLicenseAllocationRow);
                }
                DataAccess.add(dObj);

                LOGGER.log(Level.INFO,
                        "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  " +
                                "Successfully deleted WLC & URL elements from CustomerLicenseAllocation table and update with Lite element.");

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  Exception while updating CustomerLicenseAllocation details:: ", e);
        }

    }

    /**
     * Reset current skipped license period.
     */
    private void resetLicenseSkipStatus() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.resetLicenseSkipStatus()::  Going to reset license skip period.");

            String productType = System.getProperty("proType", "");
            // For any other product type, LICENSE_CHECK_SKIP_PERIOD is left unchanged.
            if (productType.equalsIgnoreCase("Essential") || productType.equalsIgnoreCase("Professional") ||
                    productType.equalsIgnoreCase("Standard") || productType.equalsIgnoreCase("OPMMSP") ||
                    productType.equalsIgnoreCase("Enterprise") || productType.equalsIgnoreCase("OPMPLUS") ||
                    productType.equalsIgnoreCase("OPMPLUSEnterprise")) {
                UpdateQuery updQry = new UpdateQueryImpl("SystemSettings");
                updQry.setUpdateColumn("PROPVAL", "-1");

                // Only the LICENSE_CHECK_SKIP_PERIOD row is updated. If that row is absent,
                // nothing is written.
                Criteria propNameCriteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "LICENSE_CHECK_SKIP_PERIOD", 0);
                updQry.setCriteria(propNameCriteria);
                DataAccess.update(updQry);

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "OpmPatchPostProcessor.resetLicenseSkipStatus()::  Exception while updating SystemSettings details:: ", e);
        }
    }

    /**
     * Increase Event table retention period from 7 to 45 days.
     */
    private void updateEventTableRetentionPeriod() {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DatabaseMaintenance"));
            sqi.addSelectColumn(new Column("DatabaseMaintenance", "*"));
            Criteria selCrit =
                    new Criteria(new Column("DatabaseMaintenance", "TABLETYPE"), "EVENTS", 0);
            sqi.setCriteria(selCrit);
            DataObject obj = DataAccess.get(sqi);
            Row r = obj.getFirstRow("DatabaseMaintenance");
            // The cast unboxes the value, so the column must hold an Integer.
            int currentLimit = (Integer) r.get("CLEANUPINTERVAL");
            // Only an interval of exactly 7 is raised to 45. Any other value is kept as it is.
            if (currentLimit == 7) {
                r.set("CLEANUPINTERVAL", 45);
                obj.updateRow(r);
                DataAccess.update(obj);
            }
            LOGGER.log(Level.INFO, "Event Table retention period in database increased to 45 days for Central.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updating Event Table retention period in database.", e);
        }
    }

    /**
     * Rename tables for escalation data migration
     */
    private void renameEscalationTables() {
        try {
            List<String> renameQueries = new ArrayList<>();

            LOGGER.log(Level.INFO, "ALARM ESCALATION ->> Renaming existing escalation tables for dd migration :: " + faultTablesToMigrate);

            for (String table : faultTablesToMigrate) {
                String newTableName = table + "_" + faultMigrationTimestamp;
                // MSSQL renames through sp_rename, and other databases use ALTER TABLE ... RENAME
                // TO.
                String query = ITOMDBParamUtil.getInstance().isMSSQL()
                        ? "EXEC sp_rename '" + table + "', '" + newTableName + "'"
                        : "ALTER TABLE " + table + " RENAME TO " + newTableName;

                renameQueries.add(query);
            }
            executeQuery(renameQueries, "Exception occurred while renaming tables :");

            // This runs after the rename because on MSSQL each index is addressed through the
            // renamed table name.
            dropIndexes();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ALARM ESCALATION: Error while renaming escalation tables", e);
        }
    }

    /**
     * Drops the indexes of the renamed escalation tables.
     */
    private void dropIndexes() {

        // HashMap gives no fixed drop order, and a failed drop stops the drops after it.
        Map<String, String> indexTableMap = new HashMap<>();
        // The index names must match the existing indexes exactly. PolicyScheduleTime and
        // AlertPolicyObject have no entries here.
        indexTableMap.put("POLICYUSERPROPS0_ndx", "POLICYUSERPROPS_" + faultMigrationTimestamp);
        indexTableMap.put("POLICYUSERPROPS1_ndx", "POLICYUSERPROPS_" + faultMigrationTimestamp);
        indexTableMap.put("PolicyObject0_ndx", "PolicyObject_" + faultMigrationTimestamp);
        indexTableMap.put("dbpolicy0_ndx", "DBPOLICY_" + faultMigrationTimestamp);
        indexTableMap.put("PolicyActionCondition0_ndx", "PolicyActionCondition_" + faultMigrationTimestamp);

        List<String> dropQueries = new ArrayList<>();
        LOGGER.log(Level.INFO, "ALARM ESCALATION ->> Dropping existing indexes ::" + indexTableMap.keySet());

        for (Map.Entry<String, String> entry : indexTableMap.entrySet()) {
            String query;
            if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                // MSSQL needs the owning table for DROP INDEX. Other databases take the index name
                // alone.
                query = "DROP INDEX " + entry.getKey() + " ON " + entry.getValue();
            } else {
                query = "DROP INDEX " + entry.getKey();
            }
            dropQueries.add(query);
        }
        executeQuery(dropQueries, "Exception occurred while dropping indexes :");
        LOGGER.log(Level.INFO, "ALARM ESCALATION ->> Existing indexes dropped successfully ::" + indexTableMap.keySet());

    }

    /**
     * Restore data from escalation (temp) table to actual table.
     *
     * @param backupTable - the table name to restore data.
     */
    private void bulkRestoreEscalationTable(String backupTable) {
        String query = "SELECT * FROM " + backupTable;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            LOGGER.log(Level.INFO, "ALARM ESCALATION: Restoring data from :" + backupTable + " ResultSet : " + rs);

            DataObject data = DataAccess.constructDataObject();

            while (rs.next()) {
                // The target table is chosen by substring of the backup name, so a renamed name
                // such as "DBPOLICY_" plus the timestamp maps back to DBPOLICY.
                if (backupTable.contains("POLICYUSERPROPS")) {
                    Row row = new Row("POLICYUSERPROPS");
                    row.set("NAME", rs.getString("NAME"));
                    row.set("OWNERNAME", rs.getString("OWNERNAME"));
                    row.set("PROPNAME", rs.getString("PROPNAME"));
                    row.set("PROPVAL", rs.getString("PROPVAL"));
                    data.addRow(row);
                } else if (backupTable.contains("PolicyObject") && !backupTable.contains("AlertPolicyObject")) {
                    Row row = new Row("PolicyObject");
                    row.set("NAME", rs.getString("NAME"));
                    row.set("GROUPNAME", rs.getString("GROUPNAME"));
                    row.set("STATUS", rs.getInt("STATUS"));
                    row.set("PERIOD", rs.getInt("PERIOD"));
                    row.set("POLICYOBJECTCUSTOMIZER", rs.getString("POLICYOBJECTCUSTOMIZER"));
                    row.set("HELPURL", rs.getString("HELPURL"));
                    data.addRow(row);
                } else if (backupTable.contains("DBPOLICY")) {
                    Row row = new Row("DBPOLICY");
                    row.set("KEYSTRING", rs.getString("KEYSTRING"));
                    row.set("VALUESTRING", rs.getString("VALUESTRING"));
                    data.addRow(row);
                } else if (backupTable.contains("PolicyActionCondition")) {
                    Row row = new Row("PolicyActionCondition");
                    row.set("NAME", rs.getString("NAME"));
                    row.set("OBJKEY", rs.getString("OBJKEY"));
                    row.set("POLICYACTION", rs.getString("POLICYACTION"));
                    row.set("POLICYCONDITION", rs.getString("POLICYCONDITION"));
                    data.addRow(row);
                } else if (backupTable.contains("PolicyScheduleTime")) {
                    Row row = new Row("PolicyScheduleTime");
                    row.set("TIMEKEY", rs.getString("TIMEKEY"));
                    row.set("NAME", rs.getString("NAME"));
                    data.addRow(row);
                } else if (backupTable.contains("AlertPolicyObject")) {
                    Row row = new Row("AlertPolicyObject");
                    row.set("NAME", rs.getString("NAME"));
                    row.set("ACTIONNAME", rs.getString("ACTIONNAME"));
                    row.set("PROPKEY", rs.getString("PROPKEY"));
                    row.set("PROPVALUE", rs.getString("PROPVALUE"));
                    data.addRow(row);
                }
            }
            // All restored rows are added in one call. A backup name matching no branch adds
            // nothing.
            DataAccess.add(data);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ALARM ESCALATION: Error restoring data from " + backupTable, e);
        }
    }

    /**
     * Executes the given update queries, logging the error message on failure.
     *
     * @param queries      the queries to execute
     * @param errorMessage the error message to log
     */
    private void executeQuery(List<String> queries, String errorMessage) {
        // All queries share one connection and statement, and are run with executeUpdate, so they
        // must not be SELECTs. The first failure ends the loop and the remaining queries are not
        // run. The error is only logged, so callers carry on.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement stmt = connection.createStatement()) {
            for (String query : queries) {
                stmt.executeUpdate(query);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ALARM ESCALATION : " + errorMessage, e);
        }
    }

    private void handleRMMCentralLoginEncryptionChanges() {
        try {
            HashMap<String, String> confNameVsValue = new HashMap<>();
            confNameVsValue.put("encrypt.user.password", "false");
            // This writes encrypt.user.password=false through ConfigurationParser. The remaining
            // arguments are passed as null.
            ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.handleRMMCentralLoginEncryptionChanges() :: encrypt.user.password property set to false in customer-config.xml file.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addCustomConfigEntry() :: Exception occurred while adding custom config entry. ",e);
        }
    }

    /**
     * To add entry for existing assets from "SDPODAssetMap" to "TPICISYNCREPORT" table.
     */
    private void migrateAssetDetailsToReportsTableForSDPOD() {
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Going to migrate table entries");

            // -1 means no SDPOD integration is found, and the migration is skipped.
            long tpiId = getTPIIDforSDPOD();

            if (tpiId != -1) {
                // The inner join keeps only assets whose MOID exists in managedobject.
                String queryforSDPOD = "select mo.MOID,mo.DISPLAYNAME,map.ASSETID from managedobject mo "
                        + "INNER JOIN SDPODAssetMap map on map.moid=mo.MOID";

                con = RelationalAPI.getInstance().getConnection();
                stmt = con.prepareStatement(queryforSDPOD);

                rs = stmt.executeQuery();

                DataObject dobj = DataAccess.constructDataObject();
                while (rs.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so a null ID is stored as "0".
                    String moId = String.valueOf(rs.getLong("MOID"));
                    String name = rs.getString("DISPLAYNAME");
                    String ciId = String.valueOf(rs.getLong("ASSETID"));

                    Row dtRow = new Row("TPICISYNCREPORT");
                    dtRow.set("TPIID", tpiId);
                    dtRow.set("ELEMENTID", null);
                    dtRow.set("ASSETID", null);
                    dtRow.set("APPLICATIONID", null);
                    dtRow.set("TABLENAME", "MANAGEDOBJECT");
                    dtRow.set("RESOURCEID", moId);
                    dtRow.set("CINAME", name);
                    dtRow.set("CIID", ciId);
                    dtRow.set("CITYPE", "");
                    dtRow.set("ADDEDTIME", null);
                    // Each row takes its own current time, so rows of one run can differ slightly.
                    dtRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
                    dtRow.set("ISARCHIVED", false);
                    dtRow.set("ISDELETED", false);
                    dtRow.set("ISSUCCESS", null);
                    dtRow.set("MESSAGE", "Migrated from \"SDPODAssetMap\" table successfully");
                    dobj.addRow(dtRow);
                }
                DataAccess.add(dobj);

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Table migration completed successfully");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Exception occurred while migrating SDPOD data . ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Exception occurred while closing ResultSet.", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Exception occurred while closing Statement.", ex);
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Exception occurred while closing Connection.", ex);
            }
        }
    }


}
