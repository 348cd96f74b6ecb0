package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.ConsoleOut;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Post-patch steps for the server. It overrides skipStateValidation and updateConfigProps of
 * DefaultPostProcessor.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    private int buildNumber;
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static String patchDir = null;

    private void handleUIPagesChanges() throws Exception {
        String uiPagesFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "UIPages.xml";
        File uiPagesFile = new File(uiPagesFilePath);
        Xml2DoConverter xmlToDoConvertor = new Xml2DoConverter();
        DataObject newDataObj = xmlToDoConvertor.transform(uiPagesFile.getAbsolutePath());
        DataObject oldDataObject = DataAccess.get("UIPages", new Criteria(new Column("UIPages", "PAGE_ID"), 0, 4));
        // The diff holds what is needed to bring the stored UIPages rows in line with UIPages.xml,
        // and only that is applied.
        DataObject dObjToUpdate = oldDataObject.diff(newDataObj);
        DataAccess.update(dObjToUpdate);
    }

    private void setPatchDir(Properties prop) {
        // Gives home/Patch/<patchversion>/<context>/ with a trailing separator. A missing property
        // puts the text "null" into the path. The field is static, so every instance sees the last
        // value set.
        patchDir = prop.getProperty("home")+File.separator+"Patch"+ File.separator + prop.getProperty("patchversion") + File.separator + prop.getProperty("context") + File.separator;
    }

    /**
     * Returns the data-dictionary spelling of a case-insensitive match, e.g. "tablename" becomes
     * "TableName". Modules are searched in the listed order and the first match wins. With no
     * match, or on any error, the input is returned unchanged.
     */
    private String getTableNameFromDD(String tableName) {
        String[] modules = new String[]{"OpManager", "FirewallAnalyzer", "ncm", "netflow", "Oputils"};
        boolean isTableIdentified = false;
        try {

            for (String module : modules) {
                DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(PureUtils.rootDir + "conf" + File.separator + module + File.separator + "data-dictionary.xml").toURL());
                if (dd != null) {
                    List<TableDefinition> tableDefinitions = dd.getTableDefinitions();
                    for (TableDefinition tableDefinition : tableDefinitions) {
                        if (tableDefinition != null) {
                            String tdTableName = tableDefinition.getTableName();
                            if (tdTableName.equalsIgnoreCase(tableName)) {
                                tableName = tdTableName;
                                isTableIdentified = true;
                                break;
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getExceptionModuleName() ::: DataDictionary for {0}is null.......", module);
                }
                // Stops the module loop once a match is found, so later modules cannot override
                // it.
                if (isTableIdentified) {
                    break;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return tableName;
    }

    private void updateTablePopulationCheck() {

        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "TablePopulationChecker.properties");

        // An empty file is created first so that the FileReader below cannot fail on a missing
        // file. If creation fails, nothing is written.
        if (!file.exists()){
            try {
                file.createNewFile();
                LOGGER.log(Level.INFO, "TablePopulationChecker.properties created.");
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "Failed to create TablePopulationChecker.properties.", e);
                return;
            }
        }

        Properties tablePopulationChecker = new Properties();

        try {
            // Read the existing entries before the writer truncates the file
            try (FileReader fileReader = new FileReader(file)) {
                tablePopulationChecker.load(fileReader);
            }

            // FileWriter truncates the file on open, which is why the entries are loaded first.
            // Only the key/value pairs survive the rewrite; comments and ordering in the old file
            // are lost.
            try (FileWriter fileWriter = new FileWriter(file)) {
                // Both flags are forced to "true" whatever they held before; all other keys keep
                // their loaded values.
                tablePopulationChecker.setProperty("schedulePopulationChecker", "true");

                tablePopulationChecker.setProperty("deletePreviousDBEntries", "true");

                tablePopulationChecker.store(fileWriter, null);

                LOGGER.log(Level.INFO, "TablePopulationChecker.properties updated.");
            }

        } catch (Exception ex){
            LOGGER.log(Level.INFO, "Failed to update TablePopulationChecker.properties", ex);
        }
    }
    private void checkDBPrepopulatelist(){
        try{
            String tableName = "DBPrepopulatedDetails";
            String moduleName = "isFreshStart";
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            selectQuery.addSelectColumn(new Column(tableName, "*"));
            Criteria criteria = new Criteria(new Column(tableName,"MODULE_NAME"),moduleName,0);
            selectQuery.setCriteria(criteria);
            DataObject dObject = DataAccess.get(selectQuery);
            // The row is added only when none exists, so repeated runs never duplicate it and
            // never reset an existing ISPREPOPULATED value.
            if (dObject.isEmpty()){
                DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row(tableName);
                row.set("MODULE_NAME",moduleName);
                row.set("ISPREPOPULATED","false");
                dataObj.addRow(row);
                DataAccess.add(dataObj);
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkDBPrepopulatelist() ::: isFreshStart entry addded in DBPrepopulatedDetails...");
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void newlyCreatedTables() {
        try {
            // Nothing is written when no tables were created.
            if (!OpmPostInvocationUtil.createdTables.isEmpty()) {

                File newlyCreatedTables = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "NewlyCreatedTables.properties");

                if (!newlyCreatedTables.exists()) {
                    if (newlyCreatedTables.createNewFile()) {
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - NewlyCreatedTables file created successfully....");
                    } else {
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - Unable to create NewlyCreatedTables file ....");
                    }
                }
                // Writing is skipped when the file could not be created.
                if (newlyCreatedTables.exists()) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.createdTables ::: {0}", OpmPostInvocationUtil.createdTables);
                    // This reverses the shared list in place, so the file lists tables newest
                    // first, e.g. [A, B, C] is written as "C,B,A". A second call would reverse the
                    // list back.
                    Collections.reverse(OpmPostInvocationUtil.createdTables);
                    StringBuilder newlyCreatedTablesBuilder = new StringBuilder();

                    for (String tableName : OpmPostInvocationUtil.createdTables) {
                        newlyCreatedTablesBuilder.append(tableName).append(",");
                    }
                    // Drops the trailing comma. The list is known to be non-empty here, so the
                    // builder always has at least one character.
                    newlyCreatedTablesBuilder.deleteCharAt(newlyCreatedTablesBuilder.length() - 1);

                    // The file is rewritten with the single newlyCreatedTables key.
                    FileWriter writer = new FileWriter(newlyCreatedTables);
                    Properties newlyCreatedTablesProps = new Properties();
                    newlyCreatedTablesProps.setProperty("newlyCreatedTables", newlyCreatedTablesBuilder.toString());
                    newlyCreatedTablesProps.store(writer, null);
                }
            } else {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - OpmPostInvocationUtil.createdTables is Empty....");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getTransactionTimeoutInSeconds() {
        // Defaults to 7200 seconds, two hours. A non-integer system property throws
        // NumberFormatException to the caller.
        int txnTimeoutInSeconds = Integer.parseInt(System.getProperty("database.transactiontimeout.seconds", "7200"));
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getTransactionTimeoutInSeconds :: Increased TimeOut in seconds :: " + txnTimeoutInSeconds);
        return txnTimeoutInSeconds;
    }

    @Override
    protected boolean skipStateValidation() {
        // When DB changes are not allowed, state validation is skipped by returning true.
        // Otherwise the parent class decides.
        boolean allowDBChanges = PostInvocationUtil.getInstance().allowDBChanges(1, buildNumber, new Properties());
        LOGGER.log(Level.INFO, "skipStateValidation() :: allowDBChanges :: {0}", allowDBChanges);
        if (!allowDBChanges) {
            LOGGER.log(Level.INFO, "skipStateValidation() :: Going to return true from skipStateValidation API");
            return true;
        }
        return super.skipStateValidation();
    }

    /**
     * Deliberately does nothing but log, so system_properties.conf is never copied into
     * configuration.properties.
     */
    protected void updateConfigProps(String serverHome) throws Exception {
        LOGGER.log(Level.INFO, "updateConfigProps() :: Going to skip the copying of system_properties.conf to configuration.properties");
    }

    /**
     * Returns the ID of the TPISettings row for the two service desk product names, or -1 when
     * there is none or the query fails. Only one row is read.
     */
    private long getTPIID() {
        long tpiID = -1;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings", "*"));
            Criteria ProductNameCriteria = new Criteria(new Column("TPISettings", "PRODUCTNAME"),new String[]{"SDPRESTAPI", "SDPMSPRESTAPI"},8);
            sq.setCriteria(ProductNameCriteria);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("TPISettings");
            if (row != null && row.get("ID") != null) {
                tpiID = (Long) row.get("ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.info("getTPIID: getting tppid for the SDP / SDP MSP has been completed: " + tpiID);
        return tpiID;
    }

    private void migrateAssetDetailsToReportsTable() {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            LOGGER.info("migrateAssetDetailsToReportsTable: going to migrate table entries");
            long tpiId = getTPIID();
            // -1 means no matching TPISettings row or a lookup error, and then no report rows are
            // written.
            if (tpiId != -1) {
                String query = "select mo.MOID,mo.DISPLAYNAME,map.ASSETID from managedobject mo " +
                        "INNER JOIN assetidmoidmap map on map.moid=mo.MOID";
                con = RelationalAPI.getInstance().getConnection();
                stmt = con.prepareStatement(query);
                rs = stmt.executeQuery();
                DataObject dobj = DataAccess.constructDataObject();
                while (rs.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so a null id is stored as "0", not as
                    // null.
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
                    dtRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
                    dtRow.set("ISARCHIVED", false);
                    dtRow.set("ISDELETED", false);
                    dtRow.set("ISSUCCESS", null);
                    dtRow.set("MESSAGE", "Migrated from \"assetidmoidmap\" table successfully");
                    dobj.addRow(dtRow);
                }
                // All migrated rows are added in a single call after the scan finishes.
                DataAccess.add(dobj);
                LOGGER.info("migrateAssetDetailsToReportsTable: table migration completed successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void updateOpmFOSPPMStatus() {
        // Runs only when the database is neither PgSQL nor Kingbase; otherwise it just logs.
        if (!ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase()) {
            Properties failOverDetails = OpmPostInvocationUtil.getFailoverDetails(true);
            // Failover counts as configured only when more than one entry comes back.
            boolean isOpmFos = failOverDetails.size() > 1 ? true : false;

            if (!isOpmFos) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: FailOver is not Configured. Therefore going to skip updateOpmFOSPPMStatus()");
                return;
            }

            Connection conn = null;
            PreparedStatement stmt = null;
            try {

                String updateQuery = "update FailOverDetails set PPMSTATUS = ? where SERVERMODE = ? and HOSTNAME = ? and PORTNUMBER = ?;";
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Going to update PPM Status in FailOverDetails");
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.prepareStatement(updateQuery);

                int secondaryPPMStatus = 1;

                // When this file is absent, the primary row gets PPMSTATUS 1 and the standby row
                // 2. When it is present, only the standby row is updated, to 1.
                if (!(new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists())) {
                    secondaryPPMStatus = 2;
                    stmt.setInt(1, 1);
                    stmt.setString(2, "PRIMARY");
                    stmt.setString(3, ((Properties) failOverDetails.get("Primary Server")).getProperty("Host"));
                    stmt.setString(4, ((Properties) failOverDetails.get("Primary Server")).getProperty("Port"));
                    stmt.executeUpdate();
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Successfully updated PPMSTATUS of Primary server as 1");
                }
                // The statement is reused, so all four parameters are set again before the second
                // update.
                stmt.setInt(1, secondaryPPMStatus);
                stmt.setString(2, "STANDBY");
                stmt.setString(3, ((Properties) failOverDetails.get("Secondary Server")).getProperty("Host"));
                stmt.setString(4, ((Properties) failOverDetails.get("Secondary Server")).getProperty("Port"));
                stmt.executeUpdate();
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Successfully updated PPMSTATUS of Secondary server as {0}", secondaryPPMStatus);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Exception occurred while updating Fail Over Details in DB ", e);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Exception occurred while closing PreparedStatement ", e);
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Exception occurred while closing Connection ", e);
                }
            }
        } else {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Current DB is PgSQL/Kingbase. Therefore going to skip updateOpmFOSPPMStatus()");
        }
    }

    private void apmUpgradeSuggestion() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor : apmUpgradeSuggestion : Entered and isAppManagerInstalled :  {0}", AppManagerAuthUtil.isAppManagerInstalled());
            if (AppManagerAuthUtil.isAppManagerInstalled()) {
                String apmBuildNumber = AppManagerAuthUtil.getInstance().getAPMBuildNumber();
                int currentAPMBuildNumber = Integer.parseInt(apmBuildNumber);
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor : apmUpgradeSuggestion : current build no.: "+currentAPMBuildNumber+ " and compatible build no. : 178100");
                // Builds below 178100 get the upgrade notice; a build string that is not an
                // integer ends in the catch below.
                if (currentAPMBuildNumber < 178100) {
                    String popUpMessage = "We highly recommend you to upgrade Applications Manager Plugin to the version 178100, to ensure continued applications monitoring.";
                    LOGGER.log(Level.INFO,"OpmPatchPostProcessor : apmUpgradeSuggestion : Going to show the message");
                    
                     // The system property "mode" chooses a modal Swing dialog, which blocks until
                     // dismissed; otherwise the notice goes to the console.
                     if (Boolean.getBoolean("mode")) {
                        JOptionPane.showMessageDialog(null, popUpMessage, "Information", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        ConsoleOut.println("\n" + popUpMessage);
                    }
                    LOGGER.log(Level.INFO,"OpmPatchPostProcessor : apmUpgradeSuggestion : Successfully displayed the message");

                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to check APM compatibility : ", e);
        }
    }
    
    private void checkAndAuditUpgradeBlock(){
        File upgradePreCheckBlockedFile = new File(PureUtils.rootDir + "Patch"+File.separator+"UpgradePreCheckBlocked.properties");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile path :: {0}", upgradePreCheckBlockedFile.getAbsolutePath());
        if(upgradePreCheckBlockedFile.exists()){
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile {0} exists.", upgradePreCheckBlockedFile.getAbsolutePath());
            Properties updPreChkBlkProperties = new Properties();
            try (FileReader fileReader = new FileReader(upgradePreCheckBlockedFile);
            ) {
                updPreChkBlkProperties.load(fileReader);
                // The audit text is Properties.toString(), in the form {key=value, ...}.
                PPMAuditUtil.getInstance().addPPMAudit(updPreChkBlkProperties.toString());
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: Exception while auditing UpgradePreCheckBlocked.properties ", ex);
            }
            // The delete call sits inside the log arguments, so it runs even when INFO logging is
            // off, since arguments are evaluated before the call. It also runs when auditing
            // failed, so one blocked-upgrade record is audited at most once and never retried.
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: Trying to delete upgradePreCheckBlockedFile {0}. Delete status :: {1}",new Object[]{upgradePreCheckBlockedFile.getAbsolutePath(), upgradePreCheckBlockedFile.delete()});
        } else {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile {0} does not exists.", upgradePreCheckBlockedFile.getAbsolutePath());
        }
    }
}
