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
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the steps of a patch post-process. Each private step catches and logs its own exceptions
 * and returns normally, so a failure in one step is not passed to the caller.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());
    private String faultMigrationTimestamp = "";

    private long getTPIIDforSDPOD() {
        long tpiID = -1;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings", "*"));
            Criteria ProductNameCriteria = new Criteria(new Column("TPISettings", "PRODUCTNAME"), "SDPOD", 0);
            sq.setCriteria(ProductNameCriteria);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("TPISettings");
            // With no SDPOD row, or an ID that is null, the method returns -1. It also returns -1
            // when the query throws.
            if (row != null && row.get("ID") != null) {
                tpiID = (Long) row.get("ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.getTPIIDforSDPOD() :: Exception occurred while getting TPIID :: ", e);
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getTPIIDforSDPOD() :: getting tpiid for the SDP OD :: {0} ", new Object[]{tpiID});
        return tpiID;
    }

    private void renameAlertTable() {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String query = "";
            // MSSQL renames through sp_rename, and the other databases use ALTER TABLE ... RENAME
            // TO. A failed rename is logged, not thrown.
            if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                query = "EXEC sp_rename 'Alert', 'Alert_" + this.faultMigrationTimestamp + "'";
            } else {
                query = "ALTER TABLE Alert RENAME TO Alert_" + this.faultMigrationTimestamp;
            }

            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement(query);
            stmt.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while renaming Alert table", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while closing connection", e);
            }
        }
    }

    private void updateGenStateForNCMEE() {

        NmsLogMgr.ALERT_AUDITUSER.log("Starting Genstate update...", 3);
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String batchStartIdQuery = "Select StartID from BatchStartId";
            con = RelationalAPI.getInstance().getConnection();
            ps = con.prepareStatement(batchStartIdQuery);
            rs = ps.executeQuery();
            long startId = 0L;
            // With no BatchStartId row, CURRENTBATCHEND is set to 0.
            if (rs.next()) {
                startId = rs.getLong("StartID");
            }

            DataObject dobj = new WritableDataObject();
            Row SeqGenStateRow = new Row("SeqGenState");
            SeqGenStateRow.set("SEQNAME", "Alert.ID");

            SeqGenStateRow.set("CURRENTBATCHEND", startId);
            dobj.addRow(SeqGenStateRow);
            DataAccess.add(dobj);
            NmsLogMgr.ALERT_AUDITUSER.log("OpmPatchPostProcessor.updateGenStateForNCMEE() :: Updated GenState for Alert with StartID: " + startId, 3);

        } catch (Exception e) {
            NmsLogMgr.faultErr.fail("OpmPatchPostProcessor.updateGenStateForNCMEE() :: Exception while updating GenState for Alert", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateGenStateForNCMEE() :: Exception while closing connection", e);
            }
        }
    }

    private void migrateAlertTable() {
        LOGGER.info("Starting Alert table migration...");
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        // This is called outside the try. getProbeId handles its own errors and falls back to -1.
        long probeId = getProbeId();
        try {
            con = RelationalAPI.getInstance().getConnection();
            // This reads the table renamed by renameAlertTable. Both methods build the name from
            // faultMigrationTimestamp, so that value must match between the rename and this read.
            ps = con.prepareStatement("select * from Alert_" + this.faultMigrationTimestamp);
            // Rows are fetched in batches of 1000 rather than holding the whole old table at once.
            ps.setFetchSize(1000);
            rs = ps.executeQuery();

            int count = 0;
            while (rs.next()) {
                DataObject newAlertObj = DataAccess.constructDataObject();
                Row alertRow = new Row("Alert");
                String message = rs.getString("MMESSAGE");
                // Messages over 4000 characters are cut to 3996 and given "...", so they end at
                // 3999 characters. A 5000-character message stored this way is 3999 long.
                if (message.length() > 4000) {
                    message = message.substring(0, 3996);
                    message += "...";
                }

                String eventType = rs.getString("EVENTTYPE") != null ? rs.getString("EVENTTYPE") : "-";
                alertRow.set("GROUPNAME", rs.getString("GROUPNAME"));
                alertRow.set("CATEGORY", rs.getString("CATEGORY"));
                alertRow.set("SEVERITY", rs.getInt("SEVERITY"));
                alertRow.set("PREVIOUSSEVERITY", rs.getInt("PREVIOUSSEVERITY"));
                alertRow.set("ENTITY", rs.getString("ENTITY"));
                alertRow.set("CREATETIME", rs.getLong("CREATETIME"));
                alertRow.set("MODTIME", rs.getLong("MODTIME"));
                alertRow.set("MMESSAGE", message);
                alertRow.set("SOURCE", rs.getString("SOURCE"));
                alertRow.set("MAPNAME", rs.getString("MAPNAME"));
                alertRow.set("WHO", rs.getString("WHO") != null ? rs.getString("WHO") : "Unacknowledge");
                alertRow.set("STAGE", rs.getInt("STAGE"));
                alertRow.set("WEBNMS", rs.getString("WEBNMS"));
                alertRow.set("OWNERNAME", rs.getString("OWNERNAME"));
                alertRow.set("PRIORITY", rs.getInt("PRIORITY"));
                alertRow.set("ALARMCODE", rs.getString("ALARMCODE"));
                alertRow.set("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                alertRow.set("EVENTTYPE", eventType);
                alertRow.set("POLLID", rs.getLong("POLLID"));
                // CYCLE_ID is count + 1, and count only grows after a successful insert, so a
                // failed row does not use up a number. For example, if rows one and two insert and
                // row three fails, row four gets CYCLE_ID 3.
                alertRow.set("CYCLE_ID", count + 1L);
                alertRow.set("CYCLE_STARTTIME", -1);
                alertRow.set("START_SEVERITY", -1);
                alertRow.set("ACKBY", -1);
                alertRow.set("ACKAT", -1);
                // ELEMENTID takes POLLID only for event types that start with "Interface"; all
                // others get -1. A null EVENTTYPE has already become "-", so startsWith always has
                // a string.
                alertRow.set("ELEMENTID", eventType.startsWith("Interface") ? rs.getLong("POLLID") : -1L);
                alertRow.set("PROBEID", probeId);
                // Each row is added in its own DataObject, so a failed insert is logged and the
                // loop moves on to the next row.
                try {
                    newAlertObj.addRow(alertRow);
                    DataAccess.add(newAlertObj);
                    count++;
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAlertTable() :: Exception while adding row to new Alert table for " + rs.getString("ENTITY"), e);
                }
            }
            LOGGER.info("Alert table migration completed successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAlertTable() :: Exception while migrating Alert table", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateAlertTable() :: Exception while closing connection", e);
            }
        }
    }

    private long getProbeId() {
        long probeId = -1;
        // The Region lookup runs only for server role 2. Every other role, and any lookup error,
        // gives -1.
        if (NmsUtil.getServerRole() == 2) {
            try {
                Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "Region", 0);
                DataObject dataObject = DataAccess.get("ManagedObject", crit);
                if (!dataObject.isEmpty()) {
                    // Only the first Region ManagedObject is used if there are several.
                    Row row = dataObject.getFirstRow("ManagedObject");
                    probeId = row.getLong("PROBEID");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.getProbeId() :: Exception while getting probeId", e);
            }
        }
        return probeId;
    }

    private void updateExtUserInDBParamsConf() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: Going to update database params backup conf files.");
            String serverHome = UpdateManagerUtil.getServerDir();
            List<String> filePathList = new ArrayList<>();
            
            // The top-level database_params.conf is edited only on PostgreSQL. The two files under
            // OpManager/POSTGRESQL are tried on every database, and a file that does not exist is
            // skipped with a log entry.
            if (ITOMDBParamUtil.getInstance().isPgSQL()) {
                filePathList.add(serverHome + File.separator + "conf" + File.separator + "database_params.conf");
            }
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params.conf");
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "POSTGRESQL" + File.separator + "database_params_dbconfig.conf.bkp");
            
            for (String filePath : filePathList) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: Going to update {0}.", filePath);
                File dbpConfFile = Paths.get(filePath).toFile();
                if (dbpConfFile.exists()) {
                    String presentContent = this.readAndUpdateExtUserInDBPConfFile(dbpConfFile);
                    this.writeIntoFile(dbpConfFile, presentContent);
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: {0} updated successfully.", filePath);
                } else {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: {0} is not present in the location {1}, hence skipping the updation.", new Object[]{dbpConfFile.getName(), dbpConfFile.getAbsolutePath()});
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: Exception while trying to updateBackupDatabaseParamsConf. ", ex);
        }
    }

    private String readAndUpdateExtUserInDBPConfFile(File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr);) {
            String line = "";
            while((line = br.readLine()) != null) {
                content.append(line);
                content.append("\n");
            } 
            // The ext_username line is appended every time without checking for an existing entry,
            // so each call adds one more line. Lines are rewritten with "\n" endings whatever the
            // file used before.
            content.append("ext_username=extuser").append("\n");
        }
        return content.toString();
    }

    private void migrateSuppressionConfigValues(){
        try {
            LOGGER.log(Level.INFO, "migrateSuppressionConfigValue :: Going to migrate CONFIG_VALUES in ALARM_SUPPRESSSION_CONFIG");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ALARM_SUPPRESSSION_CONFIG"));
            selectQuery.addSelectColumn(new Column("ALARM_SUPPRESSSION_CONFIG","*"));
            DataObject dObject = DataAccess.get(selectQuery);
            List<Long> noParentIDs = new ArrayList<>();
            if(!(dObject == null || dObject.isEmpty())){
                Iterator itr = dObject.getRows("ALARM_SUPPRESSSION_CONFIG");
                while(itr.hasNext()){
                    Row selectrow = (Row) itr.next();
                    Long suppressionType = selectrow.getLong("CATEGORY_ID");
                    String configValue = selectrow.getString("CONFIG_VALUE");
                    if(suppressionType == 3){
                        String[] splitConfigValue = configValue.split("_");
                        // A category 3 value splits as MOID_SUBCATEGORY_VALUE. For example,
                        // "12_cpu_90" stores MOID "12", SUBCATEGORY "cpu" and CONFIG_VALUE "90".
                        // Values with any other number of parts are left unchanged.
                        if(splitConfigValue.length == 3){
                            UpdateQuery updateQuery = new UpdateQueryImpl("ALARM_SUPPRESSSION_CONFIG");
                            updateQuery.setUpdateColumn("CONFIG_VALUE", splitConfigValue[2]);
                            updateQuery.setUpdateColumn("SUBCATEGORY",splitConfigValue[1]);
                            updateQuery.setUpdateColumn("MOID",splitConfigValue[0]);
                            updateQuery.setCriteria(new Criteria(new Column("ALARM_SUPPRESSSION_CONFIG", "CONFIG_ID"), selectrow.getLong("CONFIG_ID"), 0));
                            DataAccess.update(updateQuery);
                        }
                    }else{
                        // Every category other than 3 must hold a number in CONFIG_VALUE. A value
                        // that is not numeric throws here, ends the loop through the outer catch,
                        // and skips the bulk MOID update below.
                        noParentIDs.add(Long.valueOf(configValue));
                    }
                }
                LOGGER.log(Level.INFO, "migrateSuppressionConfigValue :: Successfully migrated CONFIG_VALUES in ALARM_SUPPRESSSION_CONFIG for suppression type monitors.");
                
                // The list only decides whether the bulk update runs. Its contents are never used,
                // and the update picks its rows by CATEGORY_ID, not by these IDs.
                if(!noParentIDs.isEmpty()) {
                    // Only rows whose MOID is still null are changed, so running this again leaves
                    // rows that already have a MOID alone.
                    String updateMoidColumn = "UPDATE ALARM_SUPPRESSSION_CONFIG SET MOID = CAST(CONFIG_VALUE AS BIGINT) WHERE MOID IS NULL AND CATEGORY_ID in (1,4,5,6,7)";
                    LOGGER.log(Level.INFO, "migrateSuppressionConfigValue :: Going to migrate MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID in (1,4,5,6,7) with CONFIG_VALUE as MOID: Total rows: "+
                            noParentIDs.size()+", Query:"+updateMoidColumn);
                    try(Connection connection = RelationalAPI.getInstance().getConnection();
                        Statement stmt = connection.createStatement()) {
                        int rowsUpdated = stmt.executeUpdate(updateMoidColumn);
                        LOGGER.log(Level.INFO, "migrateSuppressionConfigValue :: Successfully updated moid column for the suppression types devices, category, device groups, interface groups, urls. Updated Rows Count="+rowsUpdated);
                    } 
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "migrateSuppressionConfigValue :: Error occurred while migrating CONFIG_VALUES in ALARM_SUPPRESSSION_CONFIG ", e);
        }
    }

    private void doChangesForConfFW() {
        String snapConfigContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "\n"
                + "<snap-config>\n"
                + "    <template-snap-mapping>\n"
                + "        <!-- Location should be relative to <OpManager_Home>\\conf\\OpManager\\devicetemplate\\snap-config directory -->\n"
                + "\n"
                + "        <!-- <template name=\"Proxmox Node\" config=\"custom\\proxmox-node-config.xml\"/> -->\n"
                + "         \n"
                + "    </template-snap-mapping>\n"
                + "</snap-config>";
        File snapconfigPropsFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "devicetemplate" + File.separator + "snap-config" + File.separator + "snapconfig-props.xml");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.doChangesForConfFW() :: Creating snapconfig-props.xml at: {0}", snapconfigPropsFile.getAbsolutePath());
        // If the directory still cannot be created, the FileWriter below throws, and that is
        // caught and logged.
        if (!snapconfigPropsFile.getParentFile().exists()) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.doChangesForConfFW() :: snap-config directory does not exist. Hence creating the directory.");
            snapconfigPropsFile.getParentFile().mkdirs();
        }

        // Any existing snapconfig-props.xml is overwritten with this default content.
        try (FileWriter fw = new FileWriter(snapconfigPropsFile)) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.doChangesForConfFW() :: Writing default content to snapconfig-props.xml file.");
            fw.write(snapConfigContent);
            fw.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.doChangesForConfFW() :: Exception occurred while updating the snapconfig-props.xml file. ", e);
        }
    }

    private void checkAndAuditCustomerConfigChangesInDB(){
        try{
            // Audits customer config changes recorded in the patch properties file, then deletes the file
            File customerConfigChangesPropsFile = new File(PureUtils.rootDir+"Patch"+File.separator+"customer_config_changes.properties");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: customerConfigChangesPropsFile path :: {0}", customerConfigChangesPropsFile.getAbsolutePath());
     
            if (customerConfigChangesPropsFile.exists()) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: customerConfigChangesPropsFile {0} exists.", customerConfigChangesPropsFile.getAbsolutePath());
                Properties customerConfigChangesProps = new Properties();
                try (FileReader fileReader = new FileReader(customerConfigChangesPropsFile)) {
                    customerConfigChangesProps.load(fileReader);
                    PPMAuditUtil.getInstance().addPPMAudit(customerConfigChangesProps.toString()+" - Customer Config Changes done");
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: Exception while auditing customer_config_changes.properties in DB ", ex);
                }
     
                // The file is deleted even when loading or auditing it failed above, so its
                // contents are not audited on a later run.
                boolean deleteStatus = customerConfigChangesPropsFile.delete();
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: Trying to delete customerConfigChangesPropsFile {0}. Delete status :: {1}", new Object[]{customerConfigChangesPropsFile.getAbsolutePath(), deleteStatus});
            } else {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: customerConfigChangesPropsFile {0} does not exists.", customerConfigChangesPropsFile.getAbsolutePath());
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: Exception occurred ", e);
        }
    }

}
