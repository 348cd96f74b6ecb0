/*
 * Drives a patch install and revert on top of DefaultPostProcessor. preInstall loads the migration
 * status, computes buildNumber (the build before this patch) and sets the server role.
 * installPatch then migrates conf files and, when DB changes are allowed, moves old fault tables
 * aside, runs the parent's schema install, copies the data back and applies migrations gated by
 * build number; file and wrapper changes follow for every install. postInstall handles tray icons
 * and marker files, and preRevert with revertPatch undo the same steps. Every later hook reads
 * buildNumber, so preInstall or preRevert must run first.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.FwaMigrationHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.UpdateManager;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIStartupHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.Log360Dao;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netutils.fw.OpUtilsPostProcessor;
import com.adventnet.nms.poll.DataCollectionThreadManagerUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.cp.TxMgr;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import com.zoho.framework.utils.OSCheckUtil;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.sql.DriverManager;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.manageengine.opmanager.fault.util.FaultSettingsHandler;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.itom.fips.ITOMFIPSHandler;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.MessageFormat;
import com.adventnet.persistence.ConfigurationParser;
import java.sql.Statement;
import com.adventnet.nms.util.NmsLogMgr;
/**
 * Overrides the parent's install, post-install and revert hooks and adds many private migration
 * helpers. Many helpers catch and log their own exceptions, so one failed step does not stop the
 * rest. The parent install call, migrateDTSTablesIdRanges and the module calls in
 * installPostPostProcessChanges that sit outside try blocks do let exceptions reach the caller.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    /**
     * The installation's build before this patch, computed in preInstall or preRevert from the
     * patch version and context. Each `buildNumber < N` test runs a migration only for installs
     * older than build N. For example, 128500 runs the `< 128540` fault settings steps, while
     * 128600 skips them.
     */
    private int buildNumber;
    private static String mode                       = null;
    /**
     * Computed once at class load from os.name, compared case-insensitively. It is passed to the
     * FWA and NFA handlers and decides whether bin/opmanager_systemd.conf is deleted after
     * install.
     */
    private static boolean isWindows                 = System.getProperty("os.name")
                                                                .trim()
                                                                .toLowerCase(Locale.ENGLISH)
                                                                .indexOf("windows") >= 0;
    /**
     * Shared static state between the hooks. preInstall loads it from
     * Patch/PPMMigrationStatus.properties and stamps PostProcessStartedAt. installPatch adds
     * PostProcessCompletedAt and Status SUCCESS on the DB-change path, and revertPatch sets Status
     * FAILURE.
     */
    private static Properties migrationProps         = new Properties();
    /**
     * Set by setPatchDir from the patch properties, in the form
     * <home>/Patch/<patchversion>/<context>/ with a trailing separator.
     */
    private static String patchDir                   = null;
    /**
     * Build thresholds for individual migrations. An install whose previous build is below the
     * value runs the matching step: FIPS file migration, DTS id ranges, the Alert table copy, and
     * the default alarm rules capture and restore.
     */
    private int fipsFileMigratedVersion              = 128721;
    private int dtsMigrationVersion                  = 128581;
    private int alertTableMigrationVersion           = 128595;
    /**
     * Empty until installPatch sets it to "_" plus the current milliseconds, and only when DB
     * changes are allowed. Table names join it with one more underscore, so a suffix of "_1234"
     * renames Alert to "Alert__1234" and POLICYUSERPROPS to "POLICYUSERPROPS__1234".
     * renameAlertTable, renameEscalationTables, dropIndexes, bulkRestoreEscalationTable and
     * migrateAlertTable all build their names from this one value.
     */
    private String faultMigrationTimestamp           = "";
    private int defRulesMigration                    = 128707;
    /**
     * Target table for the asset rows copied from the old asset maps. The two product names are
     * the PRODUCTNAME values that getTPIID() accepts through its IN criteria.
     */
    private static final String TPI_CISYNC_REPORT_TABLE = "TPICISYNCREPORT";
    private static final String SDP_PRODUCT_NAME = "SDPRESTAPI";
    private static final String SDP_MSP_PRODUCT_NAME = "SDPMSPRESTAPI";
    /**
     * Static thresholds that gate the escalation table rename and restore, the suppression
     * CONFIG_VALUE split, and the interface MOID fill.
     */
    private static int escalationTablesMigration      = 128580;
    private static int suppressionColumnMigration     = 128656;
    private static int suppressionIntfClmMigration    = 128689;
    /**
     * The escalation tables renamed aside before the parent install and copied back afterwards, in
     * list order. bulkRestoreEscalationTable chooses each target table by a substring of the
     * backup name. dropIndexes covers the index names of the first five tables only.
     */
    private static List<String> faultTablesToMigrate = Arrays.asList(
            "POLICYUSERPROPS",
            "PolicyObject",
            "DBPOLICY",
            "PolicyActionCondition",
            "PolicyScheduleTime",
            "AlertPolicyObject");


    /**
     * When the isAllowDBChanges system property is not "true", sets the META_DD_XML_CHANGES_DONE
     * system property to true before delegating to the parent. When DB changes are allowed, the
     * property is left as it was. The parent's result is returned unchanged.
     */
    @Override
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        if (!Boolean.getBoolean("isAllowDBChanges")) {
            LOGGER.log(Level.INFO, "Going to set the system property META_DD_XML_CHANGES_DONE to true.");
            System.setProperty("META_DD_XML_CHANGES_DONE", "true");
        }
        return super.initMickeyAndApplyMedataDDChanges();
    }

    /**
     * Prepares the shared state that later hooks read. It loads migrationProps, applies the
     * PostgreSQL umask fix, records the start time, sets JAVAHOME and skipOpmPreProcessor,
     * computes buildNumber and resolves the server role. installPatch, postInstall and
     * skipStateValidation all use buildNumber, so they depend on this running first. The parent's
     * return code is passed through.
     */
    @Override
    public int preInstall(Properties p) throws Exception {
        LOGGER.log(Level.INFO, "Entering Into :: OpmPatchPostProcessor :: preInstall");
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.preInstall() :: Started");
        loadPPMMigrationProperties();
        // Runs at the start of the install so ext_conf ownership is corrected before any database
        // step. It returns at once unless the pg.migration.applicable system property is true, and
        // does nothing on Windows.
        doUmaskChangesforPGMigration(p);
        // Twelve-hour day-month-year time with an AM/PM marker. The same pattern is reused for the
        // completion time in installPatch, so the two stamps in migrationProps read alike.
        SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
        String postStartTime = sf.format(new Date());
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: PreInstall started at : "+postStartTime);
        // Set after loadPPMMigrationProperties has loaded the file, so a PostProcessStartedAt
        // value already stored in the file is replaced by this run's time rather than the other
        // way round.
        migrationProps.setProperty("PostProcessStartedAt",postStartTime);
        mode = p.getProperty("mode");
        // System properties read by other components during the patch run. preRevert sets the same
        // two values, so revert runs see the same flags.
        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("skipOpmPreProcessor", "true");
        // The sub-product name from the conf directory is published only when UpdateManager
        // returns one; a null leaves any existing subProductName property untouched.
        String subProductName   = UpdateManager.getSubProductName("conf");
        if(subProductName != null){
        	System.setProperty("subProductName", subProductName);
        }
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor Properties ::::"+p);
        String patchVersion   = p.getProperty("patchversion");
        String context        = p.getProperty("context", "BE");        
        // The context defaults to "BE" when the patch properties lack it. Every later build gate,
        // in this hook and in installPatch and postInstall, compares against the value computed
        // here.
        buildNumber           = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor buildNumber ::::"+buildNumber);
        // ProcessorBasedMigration is run with all-null arguments. Any exception is only printed,
        // so preInstall continues to the file cleanup and the parent call.
        try
        {
        	new ProcessorBasedMigration().updateChanges(null,null,null,null);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        // Removes unwanted files below the install root before the server role is set and before
        // the parent preInstall runs.
        OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));
        // Must run here because installPatch, installPostPostProcessChanges, postInstall and many
        // helpers branch on NmsUtil.getServerRole().
        initializeServerRole();
        NFAPatchChangesForPostProcessor.getInstance().checkAndCopyCStoreExtensionFiles();
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.preInstall() :: Started");
        return super.preInstall(p);
    }

    /**
     * Loads <root>/Patch/PPMMigrationStatus.properties into the static migrationProps. A missing
     * or unreadable file only prints a stack trace, leaving migrationProps with whatever it
     * already held. The stream is closed in finally whether or not loading succeeded.
     */
    private void loadPPMMigrationProperties() {
        FileInputStream fis = null;
        try {
            String propFilePath = PureUtils.rootDir +
                            File.separator +
                            "Patch" +
                            File.separator +
                            "PPMMigrationStatus.properties";
            File propsFile = new File(propFilePath);
            fis = new FileInputStream(propsFile);
            migrationProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the serverRole class name from NmsUtil's interfaces list to a numeric role. The probe
     * initializer gives 2, the central initializer gives 1, and anything else, including a missing
     * entry, gives 0 for standalone. Every `getServerRole() == 2` or `== 1` test in this class
     * relies on this mapping.
     */
    private void initializeServerRole(){
        Properties p = NmsUtil.loadInterfacesList();
        String serverRoleImpl   = p.getProperty("serverRole");
        // Comparing against the literal first means a null serverRole falls through to standalone
        // without throwing.
        if("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)){
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Probe");
            NmsUtil.setServerRole(2);
        }else if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)){
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Central");
            NmsUtil.setServerRole(1);
        }else{
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager StandAlone");
            NmsUtil.setServerRole(0);
        }
    }
    /**
     * Works in three phases. Conf files are migrated on every install. When allowDBChanges is
     * true, settings are captured, tables renamed, the parent schema install runs, and data is
     * restored and migrated; otherwise only updateStatus(7) runs. File, wrapper, license, FIPS and
     * credential steps then run for every install. Values captured before super.installPatch are
     * applied after it: existingFaultSettings, defAlarmRulesUpdateQueries and defRulesConfig.
     * Their capture must therefore stay ahead of the parent call.
     */
    @Override
    public void installPatch(Properties p) throws Exception {
    	OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Started");
       // Customer config changes are audited only for installs older than 128689, before the conf
       // migration below runs.
       if(buildNumber < 128689) {
			checkAndAuditCustomerConfigChangesInDB();
       }    	
       PPMAuditUtil.getInstance().addPPMAudit("confChanges - Going to start");
       // Edition from the proType system property, defaulting to an empty string so the equals
       // tests later in this method never see null.
       String edition = System.getProperty("proType", "");
       LOGGER.log(Level.INFO,"Edition name :   "+edition);
       // Decided once with an empty Properties and reused. It gates the whole database block, is
       // published as allowDBChangesForPGMigrate, and is recomputed the same way in
       // skipStateValidation.
       boolean allowDBChanes = PostInvocationUtil.getInstance().allowDBChanges(1,
               buildNumber, new Properties());
        // patchDir is set before the conf migration, which runs on a clone of the same properties.
        setPatchDir(p);
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Conf File changes started.");
        // conf-files.xml is copied into the backup directory before doConfMigration starts editing
        // conf files.
        copyConfFileXML();
        doConfMigration(p);
        PPMAuditUtil.getInstance().addPPMAudit("confChanges - Completed successfully");
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Conf File changes completed.");
        LOGGER.log(Level.INFO,"allowDBChanes : "+allowDBChanes);
            System.setProperty("allowDBChangesForPGMigrate",String.valueOf(allowDBChanes));
            //System Property to identify whether server is standalone//central//probe
            System.setProperty("serverRoleForPGMigrate", String.valueOf(NmsUtil.getServerRole()));
            // Runs whether or not DB changes are allowed; the method itself returns early unless
            // both PostgreSQL migration system properties are true.
            addPermissionInInitPgsql();
            if (allowDBChanes) {
            // One suffix per run, also published as faultMigrationTimestampSuffix. Every rename,
            // index drop, restore and Alert copy below must see this same value, so it is set
            // before any of them.
            faultMigrationTimestamp = "_" + System.currentTimeMillis();
            System.setProperty("faultMigrationTimestampSuffix", faultMigrationTimestamp);
            LOGGER.log(Level.INFO, "Fault related tables will be migrated with the timestamp suffix : " + faultMigrationTimestamp);
            // The Alert table is renamed aside before the parent install applies schema changes.
            // migrateAlertTable copies its rows into the new Alert table after super.installPatch.
            if (buildNumber < alertTableMigrationVersion) {
                renameAlertTable();
            }
            // Escalation tables are renamed aside and their indexes dropped here. Each is read
            // back into the new table after the parent install, under the name built from the same
            // suffix.
            if (buildNumber < escalationTablesMigration) {
                renameEscalationTables();
                LOGGER.log(Level.INFO, "ALARM ESCALATION : Renamed escalation related database schema tables successfully.");
            }
            // Tables are deleted and the FWA changes installed before the settings snapshots below
            // are taken.
            OpmPostInvocationUtil.getInstance().deleteTables();
            FwaMigrationHandler.getInstance().installChanges(p);

            // Captured before the parent install. Only installs below 128540 write these values
            // back into FaultSettings afterwards, once doEmptyFaultSettings has cleared that
            // table.
            Map<String, String> existingFaultSettings = getExistingFaultSettingsValues();
            // For these old builds, every FaultSettings row whose PROPNAME is not "Empty" is
            // deleted before the schema install.
            if (buildNumber < 128540) {
                doEmptyFaultSettings();
            }

            // Starts as an empty list so the HardwareProps block can append to it and the loop
            // after the parent install can always iterate. For builds below 128625 it is replaced
            // by queries rebuilt from the old settings tables.
            List<UpdateQuery> defAlarmRulesUpdateQueries = new ArrayList<>();
            if (buildNumber < 128625) {
                defAlarmRulesUpdateQueries = getUpdateQueriesForDefRules();
            }

            // Only installs from 128625 up to defRulesMigration capture the RuleType 3
            // AlarmProfile rows, which fetchDefRulesConfig also deletes. A null here means there
            // is nothing for restoreDefRulesConfig to write back.
            HashMap<String, HashMap<String, String>> defRulesConfig = null;
            if (buildNumber >= 128625 && buildNumber < defRulesMigration) {
                defRulesConfig = fetchDefRulesConfig();
            }

            // Reads three HardwareProps flags before the install. ALERT_ON_HARDWARE_CHANGE becomes
            // Manage on the INVENTORY_METRICS rule. addHWDevicesToRule is set true unless
            // SENSOR_FAILED_ALERT is not "true" or IS_SUPPRESSED is "true". For example,
            // SENSOR_FAILED_ALERT=true with IS_SUPPRESSED=false adds the FaultSettings update,
            // while IS_SUPPRESSED=true drops it. Once the flag turns false neither branch runs
            // again, so the result does not depend on row order, and absent rows leave it true.
            if (buildNumber < defRulesMigration) {
                try {
                    boolean toEnableAddHWDevicesToRule = true;
                    SelectQuery sq = new SelectQueryImpl(new Table("HardwareProps"));
                    sq.addSelectColumn(new Column("HardwareProps", "*"));
                    sq.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), new String[]{"ALERT_ON_HARDWARE_CHANGE", "SENSOR_FAILED_ALERT", "IS_SUPPRESSED"}, QueryConstants.IN));
                    DataObject dObj = DataAccess.get(sq);
                    Iterator it = dObj.getRows("HardwareProps");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        String propVal = (String) row.get("PROPVAL");
                        if ("ALERT_ON_HARDWARE_CHANGE".equals((String) row.get("PROPNAME"))) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                            updateQuery.setUpdateColumn("Manage", Boolean.parseBoolean(propVal));
                            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "INVENTORY_METRICS", QueryConstants.EQUAL));
                            defAlarmRulesUpdateQueries.add(updateQuery);
                        } else if (toEnableAddHWDevicesToRule && "SENSOR_FAILED_ALERT".equals(row.get("PROPNAME"))) {
                            toEnableAddHWDevicesToRule = Boolean.parseBoolean(propVal);
                        } else if (toEnableAddHWDevicesToRule && "IS_SUPPRESSED".equals(row.get("PROPNAME"))) {
                            toEnableAddHWDevicesToRule = !Boolean.parseBoolean(propVal);
                        }
                    }
                    if (toEnableAddHWDevicesToRule) {
                        UpdateQuery updateQuery = new UpdateQueryImpl("FaultSettings");
                        updateQuery.setUpdateColumn("PROPVAL", true);
                        updateQuery.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "addHWDevicesToRule", QueryConstants.EQUAL));
                        defAlarmRulesUpdateQueries.add(updateQuery);
                    }

                } catch (Exception e) {
                    // A failure here only logs. Queries added before the failure stay in the list
                    // and still run after the install.
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while fetching ALERT_ON_HARDWARE_CHANGE property from HardwareProps table: ", e);
                }
            }

            // Audit entries mark the start of the data dictionary and database phases. The
            // matching "Completed" entry is written only after super.installPatch and
            // doDataBaseMigration return.
            PPMAuditUtil.getInstance().addPPMAudit("MickeyLite dataDictionary changes - Going to start");
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Going to start");
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: Started.");
            // If the parent install fails, getExceptionModuleName shows the user a support message
            // derived from the exception text. The exception is then rethrown, so none of the
            // restore and migration steps below run.
            try {
                super.installPatch(p);
            } catch (Exception ex) {
                OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: FAILED.");
                String message = ex.getMessage();
                getExceptionModuleName(message, p);
                throw ex;
            }
            // The DatabaseMigration changes for this build run after the parent schema install and
            // before any captured data is restored. Failures there are printed, and the restores
            // below still run.
            doDataBaseMigration();
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Completed successfully");
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: Completed.");
            // Restores each escalation table from the backup name built here. It must match the
            // name renameEscalationTables produced from the same faultMigrationTimestamp.
            if (buildNumber < escalationTablesMigration) {
                for (String tableName : faultTablesToMigrate) {
                    bulkRestoreEscalationTable(tableName + "_" + faultMigrationTimestamp);
                }
                LOGGER.log(Level.INFO, "ALARM ESCALATION : Data migrated to mickeyTable successfully !!");
            }
            // On NCMEE the Alert.ID sequence state is seeded from BatchStartId before the old
            // Alert rows are copied into the new table.
            if (buildNumber < alertTableMigrationVersion) {
                String productType = System.getProperty("proType", "");
                if(productType.equals("NCMEE")){
                    updateGenStateForNCMEE();
                }
                migrateAlertTable();
            }
            FwaMigrationHandler.getInstance().postInstallChanges(p, isWindows);
            // Module migrations for product features, each gated by its own build threshold.
            // Exceptions not caught inside it leave installPatch at this point.
            installPostPostProcessChanges(allowDBChanes);
            // Writes the captured fault settings back. On a central server (role 1) it then raises
            // the EVENTS cleanup interval from 7 to 45 days.
            if (buildNumber < 128540) {
                updateFaultSettingsForExistingValues(existingFaultSettings);
                if (NmsUtil.getServerRole() == 1) {
                    updateEventTableRetentionPeriod();
                }
            }
            // For builds below 128581: OPMMSP license rows are merged into Lite rows and the
            // license skip period is reset. RMM central servers also get encrypt.user.password set
            // to false.
            if (buildNumber < 128581) {
                updateMSPLiteLicenseAllocation();
                resetLicenseSkipStatus();
                String proName = System.getProperty("proType");
                if ("RMM".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1) {
                    handleRMMCentralLoginEncryptionChanges();
                }
            }

            // For installs below escalationTablesMigration, a true updateAlarmWhenAcknowledged
            // system property is carried into FaultSettings as the string "true". A failure only
            // logs.
            if (buildNumber < escalationTablesMigration && Boolean.parseBoolean(System.getProperty("updateAlarmWhenAcknowledged","false"))) {
                try {
                    UpdateQuery faultSettings = new UpdateQueryImpl("FaultSettings");
                    faultSettings.setUpdateColumn("PROPVAL", "true");
                    faultSettings.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "updateAlarmWhenAcknowledged", QueryConstants.EQUAL));
                    DataAccess.update(faultSettings);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while updating updateAlarmWhenAcknowledged property in FaultSettings table", e);
                }
            }

            // notifyManualClearAlarms is read from conf/system_properties.conf. A missing file or
            // key defaults to "false", so the FaultSettings update is skipped.
            if(buildNumber < 128707) {
                Properties sysPropValues = loadSystemProps(PureUtils.rootDir+File.separator+"conf"+File.separator+"system_properties.conf");
                if (Boolean.parseBoolean(sysPropValues.getProperty("notifyManualClearAlarms", "false"))) {
                    try {
                        UpdateQuery faultSettings = new UpdateQueryImpl("FaultSettings");
                        faultSettings.setUpdateColumn("PROPVAL", "true");
                        faultSettings.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "notifyManualClearAlarms", QueryConstants.EQUAL));
                        DataAccess.update(faultSettings);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while updating notifyManualClearAlarms property in FaultSettings table", e);
                    }
                }
            }

            // CATEGORY_ID 3 CONFIG_VALUEs are split into their parts, and MOID is filled for the
            // other categories.
            if(buildNumber < suppressionColumnMigration) {
                migrateSuppressionConfigValues();
            }

            // Fills MOID from CONFIG_VALUE for the interface category (CATEGORY_ID 2).
            if(buildNumber < suppressionIntfClmMigration) {
                migrateSuppressionInterfaceClm();
            }

            // Unlike the other gates, this runs only for installs at or above build 128344.
            if (buildNumber >= 128344) {
                handleUMStatusUpdate();
            }
            // Applies the alarm rule updates captured before the install. Each update runs
            // separately, so a failing rule only logs with its criteria and the remaining ones
            // still apply.
            if (defAlarmRulesUpdateQueries != null) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Going to update Default Alarm Rules with the existing data.");
                for (UpdateQuery uq : defAlarmRulesUpdateQueries) {
                    try {
                        DataAccess.update(uq);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while updating Default Alarm Rules with the existing data: " + uq.getCriteria(), e);
                    }
                }
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Default Alarm Rules updated successfully with the existing data.");
            }
            // Writes the RuleType 3 settings captured by fetchDefRulesConfig back onto the rules
            // with the same RuleIdentifier.
            if (defRulesConfig != null) {
                restoreDefRulesConfig(defRulesConfig);
            }
            OpmPostInvocationUtil.getInstance().checkDOMigrationProperties();
            SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
            String postEndTime = sf.format(new Date());
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: Install Completed at : "+postEndTime);
            // Completion time and Status SUCCESS are set in migrationProps only on this DB-change
            // path.
            migrationProps.setProperty("PostProcessCompletedAt",postEndTime);
            migrationProps.setProperty("Status","SUCCESS");
            // The build number row and the isFreshStart entry are written last, after every
            // migration above has run.
            updateCurrentBuildDetails(p);
            checkDBPrepopulatelist();
        } else {
            // Without DB changes, ServerStatus.STATUS is set to 7 and all data migrations above
            // are skipped. The file steps below still run.
            updateStatus(7);
        }
        // The PPM entry is marked SUCCESS on both paths; revertPatch marks FAILURE.
        PPMAuditUtil.getInstance().updatePatchEntry("SUCCESS");
        OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
        // On Windows the .properties files in conf/APMPlugin are removed; on other systems the
        // .iss files are removed.
        String extenstionToRemove = System.getProperty("os.name").toLowerCase().contains("windows") ? ".properties" : ".iss";
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Going to delete unwanted installer properties files from : "+ FileConstants.CONF_DIR + "APMPlugin |  Extension: "+extenstionToRemove);
        OpmPostInvocationUtil.getInstance().removeUnwatedFiles(new File( FileConstants.CONF_DIR + "APMPlugin"),extenstionToRemove);
        // Sets msp.probe.tray.display.name here, ahead of the tray icon steps in postInstall.
        fetchAndSetMSPProbeDisplayName();
        if (isWindows) {
            File systemdConfFile = new File(PureUtils.rootDir + File.separator + "bin" + File.separator + "opmanager_systemd.conf");
            if (systemdConfFile.exists()) {
                systemdConfFile.delete();
            }
        }
		// Copies the edition's license text over the root LICENSE_AGREEMENT; an unmapped edition
		// only logs.
		updateLicenseAgreement(p);
        // NFA file changes get both the previous build and the platform flag, so they can pick
        // their own gates.
        NFAPatchChangesForPostProcessor.getInstance().handleFileChanges(buildNumber,isWindows);
        executeTrapChanges();
        executeWLChanges();
        updateOpmFOSPPMStatus();
        // wrapper.conf edits for older builds: heap size, log4j jar line, metaspace size and
        // concurrent.jar line. Each is gated separately and each rewrites both wrapper files when
        // they exist.
        if(buildNumber < 128179) {
            updateHeapSizeInWrapperConf();
		}
        if(buildNumber < 128455) {
            deleteItomSelfSignedfile();
        }
        // Runs on every install; the method itself writes skipOldFOSCheck only for builds below
        // 128401 with isAllowDBChanges set.
        disableOldFos();
        if(buildNumber < 128452) {
            updateLog4jInWrapperConf();
        }
        if(buildNumber < 128453) {
		    updateMetaspaceMaxSizeInWrapperConf();
		    }
		    if(buildNumber < 128454) {
		    updateConcurrentInWrapperConf();	
		}
		// FIPS jar and wrapper migration for builds below fipsFileMigratedVersion. revertPatch
		// undoes it under the same gate with checkAndRevertFIPSFiles.
		if(buildNumber < fipsFileMigratedVersion){
            validateAndMigrateFIPSFiles();
        }
        if(buildNumber < 128524){
           updateBackupDatabaseParamsConf();
		}
        // Only OPMMSP or RMM installs running in the PROBE context get CLEANUP_DEFAULT_TEMP_DIR in
        // Startup.properties.
        if (buildNumber < 128511) {
            String context = p.getProperty("context", "BE");
            if ((edition.equals("OPMMSP") || edition.equals("RMM")) && context.equals("PROBE")) {
                addTempDirCleanupProp();
            }
        }
        if(buildNumber < 128659){
            deletePNSFiles(edition);
        }
        if(buildNumber < 128678){
            doChangesForConfFW();
        }
        // The FailOverDBCrashHandler lines are removed from customer-config.xml for every build
        // below 129000.
        if(buildNumber < 129000){
            removeFOSDBCrashPropFromCustomerConfig();
        }
        // Runs on every install; only central servers delete any probe templates.
        deleteProbeInstallers(edition);
        // Runs on every install regardless of build, appending an ext_username line to each listed
        // database_params file that exists.
        updateExtUserInDBParamsConf();
        // Wrapped so an audit failure is logged and cannot stop credential rotation or the
        // completion entry.
        try{
            checkAndAuditUpgradeBlock();
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.installPatch() :: Exception while auditing UpgradePreCheckBlocked.properties using checkAndAuditUpgradeBlock ", ex);
        }

        // Only for the bundled PostgreSQL server (isPgSQL with isStartDBServer). Credentials are
        // backed up before rotation; revertPatch later calls restoreCredentialsFromBackup. The
        // rotated database_params.conf is then copied into Patch/12_9_Migration_Backup/conf. A
        // failure only logs.
        if (ITOMDBParamUtil.getInstance().isPgSQL() && Boolean.getBoolean("isStartDBServer")) {
            try{
                ITOMPostgresDBAdapter itomDBAdapter = (ITOMPostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.installPatch() :: Going to rotate DB user credentials");
                itomDBAdapter.backupCredentialsBeforeRotation();
                itomDBAdapter.rotateUserCredentials();
                copyFile(new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf"),
                        new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "conf" + File.separator + "database_params.conf"));
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.installPatch() :: DB user credentials rotation completed");
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.installPatch() :: Exception while rotating DB user credentials", ex);
            }
        }
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Completed.");
    }



	/**
	 * Only on a central server (role 1). NCMEE deletes the four OPMProbe and OPMNexusProbe
	 * templates. Enterprise and OPMPLUSEnterprise delete the two NCMProbe templates. Any other
	 * edition deletes nothing. Each delete's result is logged, not acted on.
	 */
	private void deleteProbeInstallers(final String productType) {
		try {
			OpmPatchPostProcessor.LOGGER.log(Level.INFO,"Entering deleteProbeInstallers");
			final List<String> filesDir = new ArrayList<String>();
			if (NmsUtil.getServerRole() == 1) {
				if (!productType.equals("Enterprise") && !productType.equals("OPMPLUSEnterprise")) {
					if (productType.equals("NCMEE")) {
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMProbe_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMProbe_MSSQL_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMNexusProbe_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMNexusProbe_MSSQL_template.iss");
					}
				} else {
					filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "NCMProbe_template.iss");
					filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "NCMProbe_MSSQL_template.iss");
				}
				OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Going to delete the files" + filesDir.toString());
				if (!filesDir.isEmpty()) {
					for (final String file : filesDir) {
						OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Deleting file: " + file + " status = " + new File(file).delete());
					}

				}
			}
		} catch (final Exception e) {
			OpmPatchPostProcessor.LOGGER.log(Level.SEVERE, "Exception while deleting probe installer dir ", e);
		}
	}
	
	/**
	 * Edition names are compared ignoring case. netflow and nfade delete the OPM and FWA
	 * certificates and rename the NFA one to OPM_APNS_Cert.p12. The firewall editions do the same
	 * with the FWA certificate. Any other edition deletes the NFA and FWA certificates and keeps
	 * OPM_APNS_Cert.p12 as it is. Callers pass the edition defaulted to "", so the
	 * equalsIgnoreCase calls never see null.
	 */
	private void deletePNSFiles(final String proType)
	{
		if(proType.equalsIgnoreCase("netflow") || proType.equalsIgnoreCase("nfade"))
		{
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"OPM_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"FWA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			renamePNSFile("NFA_APNS_Cert.p12","OPM_APNS_Cert.p12");
		}
		else if(proType.equalsIgnoreCase("firewall") || proType.equalsIgnoreCase("FWASTD") || proType.equalsIgnoreCase("FWADE"))
		{
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"OPM_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"NFA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			renamePNSFile("FWA_APNS_Cert.p12","OPM_APNS_Cert.p12");
		}
		else
		{
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"NFA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"FWA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
		}
	}
	
	/**
	 * Replaces lib/newFile with lib/oldFile. An existing target is deleted first, because
	 * File.renameTo may fail when the target exists on some platforms. Nothing happens when
	 * oldFile is missing.
	 */
	private void renamePNSFile(String oldFile, String newFile)
	{
		try
		{
			File oldPNSFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+oldFile);
			if(oldPNSFile.exists())
			{
				File newPNSFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+newFile);
				if(newPNSFile.exists())
				{
					newPNSFile.delete();
				}
				oldPNSFile.renameTo(newPNSFile);
				LOGGER.log(Level.INFO, oldFile+" renamed to "+newFile);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while renaming PNS file",e);
		}
	}

	/**
	 * Deletes trapport.conf and the trap filters, parsers and forwarder files under conf/OpManager
	 * when they exist. Any exception is printed, and installPatch continues.
	 */
	private void executeTrapChanges()
	{
		try{

			File file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trapport.conf");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap filters file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.filters");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap parsers file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.parsers");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap forwarder file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.forwarder");
			if(file.exists())
			{
				file.delete();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Deletes conf/OpManager/do/WLCDiscovery.xml when present; a failure is printed and ignored.
	 */
	private void executeWLChanges()
	{
		try{

			//To delete WLCDiscovery.xml file
			File file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"do"+File.separator+"WLCDiscovery.xml");
			if(file.exists())
			{
				file.delete();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Turns an UpdateQuery without criteria into plain SQL through the DB adapter's SQL generator
	 * and runs it with RelationalAPI. Every ServerStatus row therefore gets the status. Errors are
	 * printed, not thrown.
	 */
	private void updateStatus(int status) throws Exception
	{
		try{
			UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
			uq.setUpdateColumn("STATUS",status);
			RelationalAPI rel = RelationalAPI.getInstance();
			String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(),uq.getUpdateColumns(),uq.getCriteria());
			rel.execute(updateQuery);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the license text by proType and copies <backup dir>/PreInstall/licenses/<source>
	 * over <root>LICENSE_AGREEMENT, replacing it. An edition without a mapping leaves sourceFile
	 * empty and raises an exception that the catch only logs, so nothing is copied.
	 */
	private void updateLicenseAgreement(final Properties prop)
	{
		final String productType = System.getProperty("proType", "");
		OpmPatchPostProcessor.LOGGER.log(Level.INFO,"Updating License Agreement");
		try
		{
			String sourceFile="";
			String destFile = "LICENSE_AGREEMENT";
			OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Copying new License agreement for Product Type : " +productType);
			 if(productType.equals("Essential") || productType.equals("Professional") || productType.equals("Enterprise") || productType.equals("OPMPLUS") || productType.equals("Standard"))
			 {
				sourceFile = "OPMLICENSE_AGREEMENT.txt";
			 }
			 else 
				if(productType.equals("FIREWALL") || productType.equals("FWADE") || productType.equals("FWASTD"))
				 {	
					sourceFile = "FWALICENSE_AGREEMENT.txt";
			}
				else if(productType.equals("NFADE") || productType.equals("NETFLOW"))
				 {
					sourceFile = "NFALICENSE_AGREEMENT.txt";
				 }
					else if(productType.equals("NCM") || productType.equals("NCMEE"))
					 {
						 sourceFile = "NCMLICENSE_AGREEMENT.txt";
					 }
					else if(productType.equals("OPUTILS"))
					{
						sourceFile = "OpUtilsLICENSE_AGREEMENT.txt";
					}
					else if(productType.equals("OPMPLUSEnterprise")){
						sourceFile = "OPMPLUSEE_LICENSE_AGREEMENT.txt";
					}
					else if(productType.equals("OPMMSP") || productType.equals("RMM")){
						sourceFile = "OPMMSPLICENSE_AGREEMENT.txt";
					}
					
			 if(sourceFile == null || sourceFile.isEmpty()){
					throw new Exception("Product Type is not configured in License Agreement update.");
				}
				// copyFile only logs a missing source, so an edition whose text is not in the
				// backup directory leaves the old agreement in place.
				this.copyFile(new File(UpdateManagerUtil.getBackUpDir()+File.separator+"PreInstall"+File.separator+"licenses"+File.separator+sourceFile), new File(PureUtils.rootDir+destFile));
		}
		catch(final Exception ex)
		{
			OpmPatchPostProcessor.LOGGER.log(Level.SEVERE,"Exception occured while updating license agreement ",ex);
		}
	}
	/*
	 * Stores the current build number in the BuildDetails table,
	 * adding the row if the table is empty.
	 */
	private void updateCurrentBuildDetails(final Properties prop)
	{
		// Only the first BuildDetails row is updated when rows exist. The value is
		// PostInvocationUtil's current build, the build being installed, not buildNumber. Errors
		// are printed so installPatch carries on.
		try
		{
			final SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
			selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
			final Long currentBuildNumber = (long) PostInvocationUtil.getInstance().getCurrentBuildNumber(); 
			final DataObject dObject = DataAccess.get(selectQuery);
			if(dObject.isEmpty())
			{
				final DataObject dataObj = DataAccess.constructDataObject(); 
				final Row row = new Row("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", currentBuildNumber);
				dataObj.addRow(row);
				DataAccess.add(dataObj);
			} else {
				final Row row = dObject.getRow("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", currentBuildNumber);
				dObject.updateRow(row);
				DataAccess.update(dObject);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Applies product module migrations in a fixed sequence, each under its own buildNumber
	 * threshold, so an install runs only the steps newer than its previous build. Tray icons, UI
	 * pages, the NFA central build number update and the probe configlet sync run on every
	 * install. Gates are not in ascending build order, so where steps touch the same data their
	 * textual order is the order they run.
	 */
	private void installPostPostProcessChanges(boolean allowDBChanes) throws Exception
	{
		NFAPatchChangesForPostProcessor nfaPatchChanges = NFAPatchChangesForPostProcessor.getInstance();
		LOGGER.log(Level.SEVERE, "Build number in installPostPostProcessChanges : "
				+ this.buildNumber);
		nfaPatchChanges.installTrayIcon();

		OpUtilsPostProcessor.getInstance().installOpUtilsTrayIcon();
		NCMPatchPostProcess.getInstance().installTrayIcon();

		// Runs on every install; exceptions from it leave this method and installPatch.
		handleUIPagesChanges();


		if (this.buildNumber < 128151)
		{
			nfaPatchChanges.addSysPropEntry();
		}

		// Probes (role 2) refresh NCMEE startup data here and again under several later gates;
		// each call runs when its own threshold applies.
		if (this.buildNumber < 128165)
		{
			if (NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}

		if (this.buildNumber < 128166)
		{
			String productType = System.getProperty("proType");
			if ("OPMMSP".equalsIgnoreCase(productType))
			{
				nfaPatchChanges.enableNFAModule();
				nfaPatchChanges.addDPIAndSensorTablesToProbeBackupConfig();
			}
		}
		if (this.buildNumber < 128168)
		{
			OpUtilsPostProcessor.getInstance().deleteDuplicateMibs();

		}
		if (this.buildNumber < 128181)
		{

			nfaPatchChanges.updateNPSBuildNo("2009");
		}
		// The reopen days migration on the ticket table runs for every edition except NCM and
		// NCMEE.
		if (this.buildNumber < 128453)
		{
			LOGGER.log(Level.SEVERE, "Reopen Days Migration Case");
			String productType = System.getProperty("proType", "");

			LOGGER.log(Level.SEVERE, "Reopen Days Migration Case ---> Product Type : " + productType);

			if (!productType.equals("NCM") && !productType.equals("NCMEE"))
			{
				LOGGER.log(Level.SEVERE, "Reopen Days Migration Case ---> Started : " + productType);
				TPIStartupHandler.updateProcessTicketTable();
				LOGGER.log(Level.SEVERE, "Reopen Days Migration Case ---> Completed Successfully : " + productType);
			}
		}

		if (this.buildNumber < 128183)
		{
			NCMPatchPostProcess.getInstance().updateAlarmEntityWithSpace();
		}

		// Only probes shift DTS ids, and only when checkIsMigratedProbe reports false.
		// migrateDTSTablesIdRanges rethrows any failure, which stops the remaining steps and
		// installPatch.
		if (this.buildNumber < dtsMigrationVersion)
		{
			if (NmsUtil.getServerRole() == 2)
			{
				if(!checkIsMigratedProbe())
				{
					migrateDTSTablesIdRanges();
				}
			}
		}

		if (this.buildNumber < 128249)
		{
			NCMPatchPostProcess.getInstance().addMultiConfigTemplates();
			NCMPatchPostProcess.getInstance().updateConfigSizeForExistingVersions();
			NCMPatchPostProcess.getInstance().addPropForFVAlarmsAutoClear();

			if (NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}

		if(this.buildNumber < 128345)
		{
			updateAlarmsOneProps();
		}

		if (this.buildNumber < 128319)
		{
			nfaPatchChanges.updateNPSBuildNo("2101");
			nfaPatchChanges.addNWInterfaceProbeBackupConfig();
			nfaPatchChanges.populateCollBackupConfig();
			nfaPatchChanges.addCloudUpdateSchedule();
		}

		if (this.buildNumber < 128398)
		{
			checkAndUpdatePollingconf();
		}
		// The asset map copy and the feature usage entry share one try, so a failure in the copy
		// skips the usage entry and is only printed.
		if (this.buildNumber < 128330)
		{
			try
			{

				LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor going to migrate assetidmoidmap to tpicisyncreport table. Build Number :: ", this.buildNumber);
				migrateAssetDetailsToReportsTable();
				LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor details migrated from assetidmoidmap to tpicisyncreport table successfully.");

				LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor Adding METrack usage for Log360 on freshStart started");
	            addMETrackUsageForLog360();
	            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor Adding METrack usage for Log360 on freshStart ended");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(this.buildNumber < 128331)
		{
			NCMPatchPostProcess.getInstance().updateNCMFvSchema1_3Data();
			NCMPatchPostProcess.getInstance().populateCISPoliciesV2();
			NCMPatchPostProcess.getInstance().addPropForGenericNoLoggingCmdUpdate();
		}

		if (buildNumber < 128333)
		{
			nfaPatchChanges.updateDefaultRebrandProductName();
			nfaPatchChanges.updateAutonomousSystem();
			nfaPatchChanges.addDeviceOptionToWidget();
		}

		// For older builds, automatic thread management is switched off globally and for every
		// protocol.
		if (this.buildNumber < 128401)
		{
			DataCollectionThreadManagerUtil.enableAutoThreadManagement(false);
			DataCollectionThreadManagerUtil.disableAutoThreadManagementForAllProtocols();
		}
		if(this.buildNumber < 128347)
		{
			NCMPatchPostProcess.getInstance().addPropForCurrentConfigSearch();
			NCMPatchPostProcess.getInstance().clearNCMOperAuditForSuccessfulBackup();
			if(NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}
		nfaPatchChanges.updateBuildNumberInNFAEECentralForInternalCollector();
		if(this.buildNumber < 128400)
		{
			nfaPatchChanges.addDeviceVendorUpdateSchedule();
			File modelConfigFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "ModelConfiguration.properties");
			if (modelConfigFile.exists()) {
				 modelConfigFile.delete();
			}
			nfaPatchChanges.updateNPSBuildNo("2102");
		}
		if (this.buildNumber < 128454)
		{
			nfaPatchChanges.updateNPSBuildNo("2103");
			nfaPatchChanges.deleteVWData();
			nfaPatchChanges.cleanWAASMetaTable("WAAS_MetaTable");
		}

		if(this.buildNumber < 128539) {
			OpUtilsPostProcessor.getInstance().addMissingSubnetsInTree();
			OpUtilsPostProcessor.getInstance().addMissingSwitchInTree();
		}

		if(this.buildNumber < 128703)
		{
			OpUtilsPostProcessor.getInstance().deleteEmptySupernetTreeGroups();
		}

		if(this.buildNumber < 128457)
		{
			NCMPatchPostProcess.getInstance().updateFvDashWidgetData();
		}

		if (this.buildNumber < 128509) {
			nfaPatchChanges.updateOIDFormatInSNMPScanStatusTable();
		}

		if (this.buildNumber < 128510) {
			OpUtilsPostProcessor.getInstance().updateExistingADDomainStatusEntries();
		}

		if (this.buildNumber < 128511) {
			nfaPatchChanges.idGenTableCleanUp();
			nfaPatchChanges.cleanUpNFAEEConfigFiles();
			nfaPatchChanges.copyTablesIntoBackup();
			nfaPatchChanges.cleanupOrphanIdsFromIDGenTable();
			nfaPatchChanges.startNFAIDMigration();
			nfaPatchChanges.addNFADEProperty();
			nfaPatchChanges.addAndUpdateNFACentralTables();
			nfaPatchChanges.handleDataTableMigration();
		}

		if (this.buildNumber < 128522)
		{
			NCMPatchPostProcess.getInstance().updateNewColumnsForConfiglet();
		}
		
		if(this.buildNumber < 128550) {
			nfaPatchChanges.setNFATimeFormat();
		}

		// Runs only for installs from 128522 up to, but not including, 128537.
		if ((this.buildNumber >= 128522) && (this.buildNumber < 128537))
		{
			NCMPatchPostProcess.getInstance().showModifiedAdvConfiglets();
		}
		if (this.buildNumber < 128537)
		{
			NCMPatchPostProcess.getInstance().initiateDeviceCategoryAddition();
			if (NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}
		
		if(this.buildNumber < 128552) {
			nfaPatchChanges.updateNPSBuildNo("2104");
			nfaPatchChanges.dumpNFAMissedWidgetDetails();
			nfaPatchChanges.convertRealTimeAlertBusinessHrToMin();
		}

		// The custom column and configlet request sync runs unless the install is a valid NCMEE on
		// a central server. The vulnerability sync runs for every install in range.
		if (this.buildNumber < 128565)
		{
			if (!NCMEEUtil.getInstance().isValidInstallation() || NmsUtil.getServerRole() != 1) 
			{
				NCMPatchPostProcess.getInstance().synchronizeCustomColumnValues();
				NCMPatchPostProcess.getInstance().updateNewColumnsForConfigletRequests();
			}
			NCMPatchPostProcess.getInstance().performVulnSync();
		}

		if(this.buildNumber < 128594)
		{
			nfaPatchChanges.updateTimeZoneInBehaviourAlerts();
		}
		
		if(this.buildNumber < 128628) 
		{
			try
			{

				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPostPostProcessChanges() :: Going to migrate SDPODAssetMap to tpicisyncreport table. Build Number :: {0} ", new Object[]{this.buildNumber});
				migrateAssetDetailsToReportsTableForSDPOD();
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPostPostProcessChanges() :: Details migrated from SDPODAssetMap to tpicisyncreport table successfully.");
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPostPostProcessChanges() :: Exception while migrating details from SDPODAssetMap to tpicisyncreport table ", e);
			}
		}
		if(this.buildNumber < 128611) {
			nfaPatchChanges.addASAMMigratedEntry();
			nfaPatchChanges.updateNetFlowCollectorThreadCount();
			nfaPatchChanges.handleResolveDHCPSysLogUser();
			nfaPatchChanges.updateNPSBuildNo("2105");
		}
		// The NCMEE startup refresh for probes below 128612; the configlet sync below runs on
		// every probe install.
		if ((this.buildNumber < 128612) && NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		if (NmsUtil.getServerRole() == 2) {
			NCMPatchPostProcess.getInstance().syncConfigletsFromCentralToProbe();
		}

		if(this.buildNumber < 128623) {
			OpUtilsPostProcessor.getInstance().deleteCiscoMerakiControllerFromRouterTable();
			OpUtilsPostProcessor.getInstance().removeUnusedExternalKeysAndFiles();
		}
		if(this.buildNumber < 128625) {
			removeSalesIQWidgetExternalKeys();
		}
		if(this.buildNumber < 128626) {
			nfaPatchChanges.updateNPSBuildNo("2106");
			nfaPatchChanges.removeDefaultIPGroupsInOPMCentral();
			nfaPatchChanges.removeAllDeviceGroupInOPMCentral();
			nfaPatchChanges.handleNFAScopeForOPMUser();
			nfaPatchChanges.handleNFAScopeForAD();
		}
		if(this.buildNumber < 128628) {
			nfaPatchChanges.updateNPSBuildNo("3000");
		}
		if (this.buildNumber < 128629) {
			OpUtilsPostProcessor.getInstance().removeUnusedScriptFiles();
		}
		if (this.buildNumber < 128655) {
			nfaPatchChanges.addCentralPropertyForMac();
			nfaPatchChanges.handleTableMigrationForMac();
		}
		if (this.buildNumber < 128657) {
			NCMPatchPostProcess.getInstance().complianceSchemaUpdate();
		}
		if(this.buildNumber < 129000) {
			nfaPatchChanges.dropCStoreConfigTablesAndTriggers();
		}
		if(this.buildNumber < 128661) {
			OpUtilsPostProcessor.getInstance().updateStopSwitchARPExistingCus();
		}
		if(this.buildNumber < 128662) {
			NCMPatchPostProcess.getInstance().disableConfigAnalysisSchedule();
			if (NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2) {
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}
		if(this.buildNumber < 128665) {
			NCMPatchPostProcess.getInstance().compliancePopulatePolicies();
		}
		if(this.buildNumber < 128677) {
			NCMPatchPostProcess.getInstance().performEolSync();
		}
		if(this.buildNumber < 128678) {
			nfaPatchChanges.updateNFAReportSetting();
		}
		if(this.buildNumber < 128690) {
			OpUtilsPostProcessor.getInstance().updateRouterCLIPortNumber();
		}
		if(this.buildNumber < 128691) {
			nfaPatchChanges.addASAMMigratedEntryInOPMInstallations();
		}
		if (this.buildNumber < 128706) {
			NCMPatchPostProcess.getInstance().complianceSchemaM3Update();
		}
		// Migrates the external log integration into a TPI_LOG360 service. ELA forwarder port and
		// protocol come from logforwarding.properties under server.home. An existing service gets
		// the port in OpmHostURL and the protocol in Appinstanceid. Otherwise a new service is
		// created from the database details, when those exist. Failures in this block only log,
		// and the MIP backup config step still runs.
		if (this.buildNumber < 128707) {
			OpUtilsPostProcessor.getInstance().upgradeNmap();
			OpUtilsPostProcessor.getInstance().deleteEmptySupernetTreeGroups();
			try
			{
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Migration of Log360 TPI settings started.");
				Properties log360ADSDetails = Log360Dao.getInstance().getLog360Details();
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Retrieved Log360 ADS Details from database: {0} ", log360ADSDetails);
				
				// Empty strings remain when the file is missing or unreadable. A file without the
				// keys gives "NA" instead, so the service fields tell the two cases apart.
				String elaPort = "", elaProtocol = "";
				String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "logforwarding.properties";
				File file = new File(filePath);
				
				if (file.exists() && file.canRead()) {
		            try (FileInputStream fis = new FileInputStream(filePath)) {
		                Properties logForwardProps = new Properties();
		                logForwardProps.load(fis);
						LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Retrieved Log360 ADS Details from file: {0} ", logForwardProps);
						elaPort = (logForwardProps.getProperty("ELAForward_PORT") != null) ? logForwardProps.getProperty("ELAForward_PORT") : "NA";
						elaProtocol = (logForwardProps.getProperty("ELAForward_protocol") != null) ? logForwardProps.getProperty("ELAForward_protocol") : "NA";
						LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Retrieved ELA Forwarder Port : {0} and Protocol : {1} from logforwarding.properties file.", new Object[] {elaPort, elaProtocol});
		            } 
					catch (Exception e) {
						LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor | migrateLog360Details() | Exception occurred while reading logforwarding.properties file at path: " + filePath, e);
		            }
		        } else {
					LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | logforwarding.properties file does not exist or is not readable at path: {0} ", filePath);
		        }
				// Existing service settings are updated in place. A new service is created only
				// when the database details exist; with neither, nothing is written.
				TPISettings tpiSettings = TPIDao.getInstance().getTPISerivce("TPI_LOG360");
				if(tpiSettings != null){
					if(elaPort != null && elaProtocol != null){
						tpiSettings.setOpmHostURL(elaPort);
						tpiSettings.setAppinstanceid(elaProtocol);
					}else
		{
					LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | ELA Forwarder Port or Protocol is null. Hence, not updating in existing TPI settings.");			
					}
		 
					TPIDao.getInstance().updateTPIService(tpiSettings);
				}else if (log360ADSDetails != null){
					// The new service has no credentials or permissions, status 1, consent true,
					// and the host from the details, or "" when the key is missing.
					tpiSettings = new TPISettings("TPI_LOG360");
					tpiSettings.setServerURL(log360ADSDetails.getOrDefault("host", "").toString());
					tpiSettings.setUserName(null);
					tpiSettings.setPassword(null);
					tpiSettings.setApikey(null);
					tpiSettings.setOpmHostURL(elaPort);
					tpiSettings.setAsset_permission(null);
					tpiSettings.setUser_permission(null);
					tpiSettings.setIncident_permission(null);
					tpiSettings.setAppinstanceid(elaProtocol);
					tpiSettings.setStatus(1);
					tpiSettings.setConsentStatus(true);
					tpiSettings.setLastUpdatedTime(null);
					TPIDao.getInstance().addTPIService(tpiSettings);
				}
				// Protocol and port from the database details are stored as TPIProps rows under
				// the service's id; addLog360DetailsToProps skips the rows when either is null.
				if (log360ADSDetails != null) {
					addLog360DetailsToProps(log360ADSDetails.getProperty("protocol"), log360ADSDetails.getProperty("port"));
				}
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Migration of Log360 TPI settings completed.");
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.migrateLog360Details() :: Exception while migrating Log360 details ", e);
			}
			nfaPatchChanges.addMIPTableToProbeBackupConfig();
		}
		if(this.buildNumber < 128718) {
			nfaPatchChanges.addCentralPropertyForWLC();
			nfaPatchChanges.handleWLCTableMigration();
			nfaPatchChanges.handledOPMProbeRegistration(isWindows);
		}
		// Two blocks share the 128720 threshold; the second refreshes NCMEE startup data on probes
		// after the collector and script key changes.
		if (this.buildNumber < 128720) {
			NCMPatchPostProcess.getInstance().disableHardwareCollector();
			OpUtilsPostProcessor.getInstance().removeOldDHCPScriptKey();
		}
		if(this.buildNumber < 128720) {
			if (NmsUtil.getServerRole() == 2) {
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		}

		if (this.buildNumber < 128735) {
			nfaPatchChanges.updateMultipleTemplateLDAlert();
		}
	}

	/**
	 * Deletes the chatEval, chatReg and chatFree external keys for each product prefix listed. Not
	 * every prefix has all three: fwa has no chatFree, msp has eval and reg only, and ebs has reg
	 * only. The delete calls are not wrapped, so a failure leaves installPostPostProcessChanges.
	 */
	private void removeSalesIQWidgetExternalKeys(){
		LOGGER.log(Level.INFO,"Entering into removeSalesIQWidgetExternalKeys ");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opm", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opm", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opmplus", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opmplus", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("nfa", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("nfa", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("ncm", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("ncm", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("fwa", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("fwa", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opu", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opu", "chatReg");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opm", "chatFree");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opmplus", "chatFree");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("nfa", "chatFree");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("ncm", "chatFree");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("opu", "chatFree");
		//msp deletion
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("msp", "chatEval");
		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("msp", "chatReg");

		ITOMSecurityUtil.getInstance().deleteExternalKeyInPPM("ebs", "chatReg");


		LOGGER.log(Level.INFO,"SalesIQWidget ExternalKeys removed successfully");
	}




    /**
     * Writes NewlyCreatedTables.properties first, on every outcome. The rest runs only when
     * returnVal is not 9: HA entry restore, Nexus branding for builds below 128720, tray icon
     * reset and start, marker files, table population flags and the plugin suggestion. The parent
     * postInstall always runs, and upgrade files are copied after it under the same returnVal
     * test.
     */
    public void postInstall(java.util.Properties props, int returnVal) throws Exception
    {
    	OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.postInstall() :: Started.");
    	
        newlyCreatedTables();

        if (returnVal != 9)
		{
        	OpmPostInvocationUtil.getInstance().restoreHAModuleEntry();
		
			String edition = System.getProperty("proType");
			// Only OPMPLUS and OPMPLUSEnterprise get the default Nexus brand props, report logos,
			// support mail property and wrapper update below.
			boolean isOPMPLUS = (edition != null) && (edition.equals("OPMPLUS") || edition.equals("OPMPLUSEnterprise"));

            if (this.buildNumber < 128720) {
                OpmPostInvocationUtil.getInstance().updateBrandPropsForNexusUpgrade();
                if (isOPMPLUS) {
                    OpmPostInvocationUtil.getInstance().updateDefaultBrandPropsForNexus();
                    updateNexusReportHeaderLogo();

                    java.util.Properties startupPropsUpdate = new java.util.Properties();
                    startupPropsUpdate.setProperty("SUPPORT_MAIL_ID", "support-nexus@vendor.example");
                    OpmPostInvocationUtil.getInstance().updateStartupProperties(startupPropsUpdate);
                    // The wrapper update is skipped when either isMickeyFosEnabled or
                    // isMickeyHAEnabled is set. Otherwise it is bracketed by wrapperChange("r")
                    // before and wrapperChange("i") after.
                    if (!Boolean.getBoolean("isMickeyFosEnabled") && !Boolean.getBoolean("isMickeyHAEnabled")) {             
                                            OpmPostInvocationUtil.getInstance().wrapperChange("r");
                                            OpmPostInvocationUtil.getInstance().updateWrapperConfForNexusUpgrade();
                                            OpmPostInvocationUtil.getInstance().wrapperChange("i");
                    }

                }
            }
            // Tray icon properties are set and ids reloaded, and the probe icon is renamed if
            // needed, before the icon is started and the icons managed.
            OpmPostInvocationUtil.getInstance().setTrayIconSysProp();
            OpmPostInvocationUtil.getInstance().reloadTrayIconIds();
	    OpmPostInvocationUtil.getInstance().checkAndRenameProbeTrayIcon();
            OpmPostInvocationUtil.getInstance().trayIcon("start");
            OpmPostInvocationUtil.getInstance().manageTrayIcons();                 
            if(buildNumber < 128566){
                ExePpmCommonUtil.getInstance().copyFreeEditionLicense();
            }

			// The marker is created directly under rootDir; createNewFile leaves an existing file
			// untouched.
			File ppmApplied = new File(PureUtils.rootDir + "ppm-applied.txt");
			ppmApplied.createNewFile();

			updateTablePopulationCheck();
			
			if(!isWindows) {
				OpmPostInvocationUtil.getInstance().changeFilePermission(PureUtils.rootDir + File.separator+"bin","JREMigration.sh");
			}
                        
            apmUpgradeSuggestion();
           
            // Records this install's build pair with state false; revertPatch records state true.
            checkAndDisableQPMPreCheckSkip(false);
		}
		OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.postInstall() :: Started.");
        	super.postInstall(props, returnVal);
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.postInstall() :: Completed.");
        if (returnVal != 9) {
        			//add list of files required to be copied while new version upgrade.
        	ExePpmCommonUtil.getInstance().copyUpgradeFiles();
		}
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.postInstall() :: Completed.");
    }

    /**
     * On Enterprise or OPMPLUSEnterprise probes, rewrites polling.conf so the EE_SM_POLL protocol
     * line sits directly before the WMI protocol line. Lines are copied one by one. When a WMI
     * line follows a line that is not EE_SM_POLL, the EE_SM_POLL line is inserted first. A WMI
     * line on the very first line gets no insertion, since prevLine is still null. Other editions
     * and roles only log.
     */
    private void checkAndUpdatePollingconf() {
            String productType = System.getProperty("proType", "");
            LOGGER.log(Level.INFO, "Entering into checkAndUpdatePollingconf with proType :::: "+productType);
            if (NmsUtil.getServerRole() == 2 && (productType.equals("Enterprise") || productType.equals("OPMPLUSEnterprise"))) {
                    Path path = Paths.get(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "OpManager" + File.separator + "polling.conf");
                    List<String> lines = new ArrayList<>();
                    boolean isupdated = false;

                    try (BufferedReader br = new BufferedReader(new FileReader(path.toFile()))) {
                            String line;
                            String prevLine = null;

                            while ((line = br.readLine()) != null) {
                                    // if EE_SM_POLL is not there, then add it and is updated will be true.
                                    if (prevLine != null && line.equals("<PROTOCOL WMI=\"com.adventnet.me.opmanager.server.hostresource.WMIProvider\"/>")
                                            && !prevLine.equals("<PROTOCOL EE_SM_POLL=\"com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringProvider\"/>")) {
                                            LOGGER.log(Level.INFO, "EE_SM_POLL is missing, going to an new entry");
                                            lines.add("<PROTOCOL EE_SM_POLL=\"com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringProvider\"/>");
                                            lines.add(line);
                                            isupdated = true;
                                    } else {
                                            lines.add(line);
                                    }

                                    // prevLine holds the original previous line from the file, not
                                    // an inserted one, so an insertion never affects the next
                                    // comparison.
                                    prevLine = line;
                            }

                            // Files.write replaces the whole file with the collected lines in
                            // UTF-8, one line separator after each. It writes even when nothing
                            // was inserted.
                            Files.write(path, lines);

                            if (isupdated) {
                                    LOGGER.log(Level.INFO, "Successfully updated polling.conf, Exiting the checkAndUpdatePollingconf");
                            }else{
                                     LOGGER.log(Level.INFO, "Exiting the checkAndUpdatePollingconf, Since No changes required");
                            }
                    } catch (IOException e) {
                            LOGGER.log(Level.SEVERE, "Unable to update the polling.conf :: ", e);
                    }
            }else{
                     LOGGER.log(Level.INFO, "Exiting the checkAndUpdatePollingconf, due to proType not Matched :::: "+productType); 
            }
    }
    
    /**
     * Copies conf/OpManager/conf-files.xml from server.dir into the same relative path under
     * server.dir joined with UpdateManagerUtil.getBackUpDir(). Any failure is printed and the conf
     * migration still runs.
     */
    private void copyConfFileXML() {
            try
            {
                    String serverDir = System.getProperty("server.dir");

                    String srcPath = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
                    String destPath = serverDir + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";

                    OpmPostInvocationUtil.getInstance().copyFile(srcPath,destPath,true);
            }catch(Exception ex){
                    ex.printStackTrace();
            }
    }

    /**
     * Works on a clone of the patch properties, so forcing mode to "false" does not change the
     * caller's copy. mode is overwritten only when it was present. The log line prints the
     * original properties. Errors are printed and installPatch continues.
     */
    private void doConfMigration(Properties props)
    {
        try
        {
            Properties prp = (Properties)props.clone();
            if(prp.getProperty("mode") != null)
            {
                prp.setProperty("mode","false");
            }
            LOGGER.log(Level.INFO, "ConfMigration Properties ::::"+props);
            new ConfFileChanges().updateChanges(this.buildNumber, prp);
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Passes buildNumber and the DB type tag from getXmlDBTag(false) to DatabaseMigration.
     * Failures are printed, not rethrown, so installPatch carries on to the restore steps.
     */
    private void doDataBaseMigration()
    {
        try
        {
            String dbType = ITOMDBParamUtil.getInstance().getXmlDBTag(false);
            new DatabaseMigration().updateChanges(this.buildNumber, dbType);
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Marks the migration status and the PPM entry as FAILURE and restores FIPS files for builds
     * below the FIPS threshold. When isAllowDBChanges is set it then restores DB credentials,
     * raises the transaction timeout, reverts the database migration, table deletions and FWA
     * changes, and calls the parent revert. Conf files and the QPM skip record are reverted on
     * every path. buildNumber comes from preRevert.
     */
    public void revertPatch(java.util.Properties props) throws Exception
    {
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.revertPatch() :: Started.");
        
        migrationProps.setProperty("Status", "FAILURE");
        
        PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");

        if(buildNumber < fipsFileMigratedVersion){
	        checkAndRevertFIPSFiles();
        }
        
        // Unlike installPatch, the decision here comes straight from the isAllowDBChanges system
        // property, not from allowDBChanges.
        boolean migrate = Boolean.getBoolean("isAllowDBChanges");

        if(migrate)
        {
        	
        	if(ITOMDBParamUtil.getInstance().isPgSQL() && Boolean.getBoolean("isStartDBServer"))
			{
				try
				{
					LOGGER.log(Level.INFO, "OpmPatchPostProcessor.revertPatch() :: Going to restore DB user credentials from backup");
					
					((ITOMPostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter()).restoreCredentialsFromBackup();
					
					LOGGER.log(Level.INFO, "OpmPatchPostProcessor.revertPatch() :: DB user credentials restored");
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.revertPatch() :: Exception while restoring DB user credentials",ex);
				}
			}
			
            ((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(600000);
            LOGGER.log(Level.INFO, "The transaction timeout is increased to 600000 seconds for both transaction global and current");
            // Database migration is reverted before the tables are deleted and the FWA changes
            // reverted, and all of it before the parent revert.
            revertDataBaseMigration();
            OpmPostInvocationUtil.getInstance().deleteTables();
            //Common TWO way FWA PPM changes revert 
            FwaMigrationHandler.getInstance().revertChanges(props);
            
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.revertPatch() :: Started.");
            super.revertPatch(props);
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.revertPatch() :: Completed.");
            
            revertPostPostProcessChanges();
        }

        revertConfMigration(props);
        checkAndDisableQPMPreCheckSkip(true);
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.revertPatch() :: Completed.");

    }
    
    private void revertPostPostProcessChanges() throws Exception {
        NFAPatchChangesForPostProcessor.getInstance();
    }
    
    /**
     * Same clone as doConfMigration: mode is forced to "false" only when present, on a copy, and
     * errors are printed.
     */
    private void revertConfMigration(Properties props)
    {

    try
    {
        Properties prp = (Properties)props.clone();
        if(prp.getProperty("mode") != null)
        {
            prp.setProperty("mode","false");
        }
        LOGGER.log(Level.INFO, "RevertConfMigration Properties ::::"+props);
            new ConfFileChanges().revertChanges(this.buildNumber, prp);
        }
        catch(Exception x)
        {
        x.printStackTrace();
    }

    }

    /**
     * Mirrors doDataBaseMigration with the same build and DB tag, calling revertChanges; failures
     * are printed.
     */
    private void revertDataBaseMigration()
    {
        try
        {
            String dbType = ITOMDBParamUtil.getInstance().getXmlDBTag(false);

            new DatabaseMigration().revertChanges(this.buildNumber, dbType);
        }
        catch(Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Loads persistence configurations and DB params before anything queries the database. It then
     * redirects stdout and stderr into the log and recomputes buildNumber the same way preInstall
     * does. Returns the parent preRevert result, or 1 after any exception.
     */
    public int preRevert(java.util.Properties props) {
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            PersistenceInitializer.loadDBParams();
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.preRevert() :: Started.");
            redirectOutErrLog();
            System.setProperty("JAVAHOME", "dummy");
            String context = props.getProperty("context", "BE");
            this.buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, props.getProperty("patchversion"));
            System.setProperty("skipOpmPreProcessor", "true");
			
			// Backup path is <server dir>/Patch/<patchversion>/<context>; context is read here
			// without the "BE" default used two lines above.
			Path backupDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), props.getProperty("context"));
			NFAPatchChangesForPostProcessor.getInstance().checkAndRevertCStoreExtensionFiles(backupDirPath);
            
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.preRevert() :: Started.");
            return super.preRevert(props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO,"Error while reverting");
        return 1;
    }

    /**
     * Both streams go to LOGGER at INFO through LoggingOutputStream with autoflush on. Afterwards
     * the printStackTrace calls in this class end up in the log.
     */
    private void redirectOutErrLog() {
        LoggingOutputStream los = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setOut(new PrintStream(los, true));
        LoggingOutputStream los1 = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setErr(new PrintStream(los1, true));
    }

    
    
    /**
     * Moves conf/alarmsone.properties into a TPI service named alarmsone. AO_APPKEY becomes the
     * password, AO_APIKEY the API key and AO_USER_EMAIL the user name. AO_STATUS "true", in any
     * case, gives status 1 and any other value 0. Absent keys leave the field unset. A missing
     * file is logged and nothing changes.
     */
    private void updateAlarmsOneProps() {
        Properties aoProps = null;
        FileInputStream fis = null;
        TPISettings updatedSettings = null;
        try {
            LOGGER.log(Level.INFO, "AO | OpmPatchPostProcessor | updateAlarmsOneProps() started");
            fis = new FileInputStream(new File(FileConstants.CONF_DIR+"alarmsone.properties"));
            aoProps = new Properties();
            aoProps.load(fis);
            
            TPISettings aoSettings = new TPISettings("alarmsone");
            if(aoProps.containsKey("AO_APPKEY")){
            aoSettings.setPassword(aoProps.getProperty("AO_APPKEY"));}
            if(aoProps.containsKey("AO_APIKEY")){
            aoSettings.setApikey(aoProps.getProperty("AO_APIKEY"));}
            if(aoProps.containsKey("AO_USER_EMAIL")){
            aoSettings.setUserName(aoProps.getProperty("AO_USER_EMAIL"));}
            if(aoProps.containsKey("AO_STATUS")){
            if( (aoProps.getProperty("AO_STATUS")).equalsIgnoreCase("TRUE")) {
                aoSettings.setStatus(1);
            }
            else {
                aoSettings.setStatus(0);
            }}
            // This is for incident and how to manage permission 
            if(aoProps.containsKey("SYNC_STATUS")){
            aoSettings.setAsset_permission(aoProps.getProperty("SYNC_STATUS"));}
            // Now Adding the alarmsone settings to tpi service
            updatedSettings = TPIDao.getInstance().addTPIService(aoSettings);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "AO | OpmPatchPostProcessor | Failed to read the alarmsone.properties file...{0}", new Object[]{e.getMessage()});
            e.printStackTrace();
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                //Delete alarmsOne file only if the file is updated in DB.
                if(updatedSettings != null && updatedSettings.getProductName().equalsIgnoreCase("alarmsone")){
                    new File(FileConstants.CONF_DIR + "alarmsone.properties").delete();
                    LOGGER.log(Level.INFO, "AO| OpmPatchPostProcessor | alarmsOne file updated in DB");
                }
                LOGGER.log(Level.INFO, "AO | OpmPatchPostProcessor | updateAlarmsOneProps() ended");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces the destination when the source exists. A missing source is only logged and IO
     * errors are printed, so callers cannot tell whether the copy happened.
     */
    private void copyFile(File sourcePath, File destPath){
        try{
            LOGGER.log(Level.INFO,"Src File Path : "+ sourcePath + " Destination File Path : " + destPath );
            if (sourcePath.exists()) {
                LOGGER.log(Level.INFO,"Copying files from " + sourcePath + " to " + destPath);
                Files.copy(sourcePath.toPath(), destPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.INFO,"" + sourcePath + " does not exists");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies opmpluslogo.gif from the image directory over the two report header GIFs and
     * opmlogo.png. When the source logo is missing, it only logs a warning.
     */
    private void updateNexusReportHeaderLogo() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateNexusReportHeaderLogo() :: OPM Plus detected. Updating report header logos.");
            String imgDir = PureUtils.rootDir + FileConstants.FLUIDICV2_IMG_DIR;

            File opmplusLogoFile = new File(imgDir + "opmpluslogo.gif");
            if (opmplusLogoFile.exists()) {
                copyFile(opmplusLogoFile, new File(imgDir + "opmanager_logo_report.gif"));
                copyFile(opmplusLogoFile, new File(imgDir + "opmanager_logo_reportDefault.gif"));
                copyFile(opmplusLogoFile, new File(imgDir + "opmlogo.png"));

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateNexusReportHeaderLogo() :: "
                    + "Report header logos updated successfully for OPM Plus.");
            } 
			else {
                LOGGER.log(Level.WARNING, "OpmPatchPostProcessor.updateNexusReportHeaderLogo() :: "
                    + "opmpluslogo.gif not found at " + opmplusLogoFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateNexusReportHeaderLogo() "
                + ":: Exception while updating report header logo", ex);
        }
    }
    
    /**
     * Tries patterns on the exception message in a fixed order and stops at the first that yields
     * a table name. The order is: a " [Table.Column] " token, "Table with name X ", a constraint
     * error naming the relation, a closing XML tag, an opening tag, and an Element type "X" parser
     * message. The table's module picks a support address. The message shows in a dialog when mode
     * is "true" and on the console otherwise. A null message fails in the first match and is only
     * printed.
     */
    private void getExceptionModuleName(String message, java.util.Properties props) {
    	
		try
		{
			String tableName = null;
            int flag = 0;
            if(Pattern.matches("^(.*\\[[a-zA-Z]*.[a-zA-Z]*\\].*)$",message)) {
                // Every match overwrites tableName, so the last bracketed token wins. For example,
                // "x [Alert.ID] y [Event.ID] z" yields Event.
                Pattern pattern = Pattern.compile(" \\[([a-zA-Z_0-9]+)\\.([a-zA-Z_0-9]+)\\] ");
                Matcher match = pattern.matcher(message);  
                while (match.find()) {
                   tableName = match.group(1);
                   flag = 1;
                }
            }
            if((flag == 0) && (Pattern.matches("(.*)(Table with name )(.+?)(\\s)(.*)", message))) {
                // Group 3 is the shortest text up to the next whitespace, and the last occurrence
                // wins. For example, "Table with name Foo does not exist" yields Foo.
                Pattern pattern = Pattern.compile("((Table with name )(.+?)(\\s))");
                Matcher match = pattern.matcher(message);
               while (match.find()) {
                   tableName = match.group(3);
                   flag = 1;
                }
            }

			if((flag == 0) && (Pattern.matches("(ERROR: )(cannot drop constraint |constraint \")(.+?)((.|\\n)*)", message))) {
				// Group 7 is the relation name. For example, 'ERROR: constraint "fk_x" of relation
				// "alert" does not exist' yields alert, which getTableNameFromDD then replaces
				// with its data dictionary spelling.
				Pattern pattern = Pattern.compile("(ERROR: )(cannot drop constraint |constraint \")(.+?)(_)(.*)(on table |\" of relation \")(.+?)( because|\" does)((.|\\n)*)");
				Matcher match = pattern.matcher(message);
				if (match.find()) {
                   tableName = match.group(7);
                   tableName = getTableNameFromDD(tableName);
                   flag = 1;
                }
			}
			
			if((flag == 0) && (Pattern.matches("(.*)(</)(.+?)(>)(.*)", message))) {
                // Takes the first closing tag only, e.g. "...</AlarmProfile>..." yields
                // AlarmProfile.
                Pattern pat = Pattern.compile("(</)(.+?)(>)");
				Matcher mat = pat.matcher(message);
				if (mat.find()) {
					tableName = mat.group(2);
					flag = 1;
				}
			}
			if((flag == 0) && (Pattern.matches("(.*)(<)(.*)(\\s)(.*\\R)*", message))) {
                // Takes the text between the first "<" and the next whitespace, e.g. "<Alert
                // ID=\"1\"/>" yields Alert.
                Pattern pat = Pattern.compile("(<)(.+?)(\\s)");
				Matcher mat = pat.matcher(message);
				if (mat.find()) {
					tableName = mat.group(2);
					flag = 1;
				}
			}
			if((flag == 0) && (Pattern.matches("(.*)(Element type \")(.+?)(\")(.*)", message))) {
                Pattern pat = Pattern.compile("(Element type \")(.+?)(\")(.*)");
				Matcher mat = pat.matcher(message);
				if (mat.find()) {
					tableName = mat.group(2);
					flag = 1;
				}
			}
            
            // Keys are module names as MetaDataUtil reports them. When no table was found, or its
            // module has no entry here, the message ends with the generic "support." text.
            HashMap<String, String> supportMail = new HashMap<String, String>();
            supportMail.put("FirewallAnalyzer", "support-fwa@vendor.example");
            supportMail.put("ncm", "support-ncm@vendor.example");
            supportMail.put("netflow", "support-netflow@vendor.example");
            supportMail.put("OpManager", "support-opm@vendor.example");
            supportMail.put("OpManager MSP", "support-msp@vendor.example");
            supportMail.put("Oputils", "support-oputils@vendor.example");
            
            String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
            String supportMailID = supportMail.get(moduleName);
            
            String errorMessage = "An error has occurred while applying PPM. Kindly contact ";
            if((moduleName != null) && (supportMailID != null)) {
                errorMessage = errorMessage + supportMailID;
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.getExceptionModuleName() - Exception occured in Module :::: "+moduleName);
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.getExceptionModuleName() - Table with error ::: "+tableName);
            } else {
                errorMessage = errorMessage + "support.";
            }
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor.getExceptionModuleName() - Exception :::: "+message);

            // This local mode comes from the patch properties and shadows the static field of the
            // same name.
            String mode =  props.getProperty("mode");
            if((mode != null) && (mode.equals("true"))) {
            	JOptionPane.showMessageDialog(null,errorMessage,"Alert",JOptionPane.WARNING_MESSAGE);
            }
            else {
            	ConsoleOut.println(errorMessage);
            }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}       
    }    


    /**
     * Turns conf/OpManager/do/UIPages.xml into a DataObject. Only its difference from the UIPages
     * rows with PAGE_ID >= 0 is applied, so rows already matching the file are left alone.
     * Exceptions leave installPostPostProcessChanges.
     */
    private void handleUIPagesChanges() throws Exception {
        String uiPagesFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "UIPages.xml";
        File uiPagesFile = new File(uiPagesFilePath);
        Xml2DoConverter xmlToDoConvertor = new Xml2DoConverter();
        DataObject newDataObj = xmlToDoConvertor.transform(uiPagesFile.getAbsolutePath());
        DataObject oldDataObject = DataAccess.get("UIPages", new Criteria(new Column("UIPages", "PAGE_ID"), 0, QueryConstants.GREATER_EQUAL));
        DataObject dObjToUpdate = oldDataObject.diff(newDataObj);
        DataAccess.update(dObjToUpdate);
    }

    /**
     * For home H, version V and context BE, this gives H/Patch/V/BE/.
     */
    private void setPatchDir(Properties prop) {
        patchDir = prop.getProperty("home")+File.separator+"Patch"+ File.separator + prop.getProperty("patchversion") + File.separator + prop.getProperty("context") + File.separator;
    }

    /**
     * Looks the name up, ignoring case, in each module's conf/<module>/data-dictionary.xml in the
     * listed order. It returns the exact spelling of the first matching definition, e.g. "alert"
     * becomes "Alert" if a dictionary defines it that way. An unmatched name, or a failure,
     * returns the input unchanged.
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
                if (isTableIdentified) {
                    break;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return tableName;
    }

    /**
     * Sets schedulePopulationChecker and deletePreviousDBEntries to "true" in
     * conf/OpManager/TablePopulationChecker.properties and keeps its other entries. The file is
     * created if missing; a failed create logs and stops here.
     */
    private void updateTablePopulationCheck() {

        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "TablePopulationChecker.properties");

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

            try (FileWriter fileWriter = new FileWriter(file)) {
                tablePopulationChecker.setProperty("schedulePopulationChecker", "true");

                tablePopulationChecker.setProperty("deletePreviousDBEntries", "true");

                tablePopulationChecker.store(fileWriter, null);

                LOGGER.log(Level.INFO, "TablePopulationChecker.properties updated.");
            }

        } catch (Exception ex){
            LOGGER.log(Level.INFO, "Failed to update TablePopulationChecker.properties", ex);
        }
    }
    /**
     * Adds an isFreshStart row with ISPREPOPULATED "false" only when none exists, so repeated
     * patches do not add a second one.
     */
    private void checkDBPrepopulatelist(){
        try{
            String tableName = "DBPrepopulatedDetails";
            String moduleName = "isFreshStart";
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            selectQuery.addSelectColumn(new Column(tableName, "*"));
            Criteria criteria = new Criteria(new Column(tableName,"MODULE_NAME"),moduleName,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dObject = DataAccess.get(selectQuery);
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

    /**
     * Stores OpmPostInvocationUtil.createdTables as one comma-separated newlyCreatedTables
     * property in Patch/NewlyCreatedTables.properties, replacing earlier content. The shared list
     * is reversed in place, so tables created A then B are written as "B,A" and the list stays
     * reversed afterwards. Nothing is written when the list is empty.
     */
    public void newlyCreatedTables() {
        try {
            if (!OpmPostInvocationUtil.createdTables.isEmpty()) {

                File newlyCreatedTables = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "NewlyCreatedTables.properties");

                if (!newlyCreatedTables.exists()) {
                    if (newlyCreatedTables.createNewFile()) {
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - NewlyCreatedTables file created successfully....");
                    } else {
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - Unable to create NewlyCreatedTables file ....");
                    }
                }
                if (newlyCreatedTables.exists()) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.createdTables ::: {0}", OpmPostInvocationUtil.createdTables);
                    Collections.reverse(OpmPostInvocationUtil.createdTables);
                    StringBuilder newlyCreatedTablesBuilder = new StringBuilder();

                    for (String tableName : OpmPostInvocationUtil.createdTables) {
                        newlyCreatedTablesBuilder.append(tableName).append(",");
                    }
                    // Removes the trailing comma; the list has at least one entry here, so the
                    // builder is never empty.
                    newlyCreatedTablesBuilder.deleteCharAt(newlyCreatedTablesBuilder.length() - 1);

                    try (FileWriter writer = new FileWriter(newlyCreatedTables)) {
                        Properties newlyCreatedTablesProps = new Properties();
                        newlyCreatedTablesProps.setProperty("newlyCreatedTables", newlyCreatedTablesBuilder.toString());
                        newlyCreatedTablesProps.store(writer, null);
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.newlyCreatedTables() - OpmPostInvocationUtil.createdTables is Empty....");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads database.transactiontimeout.seconds with a default of 7200. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    public int getTransactionTimeoutInSeconds() {
        int txnTimeoutInSeconds = Integer.parseInt(System.getProperty("database.transactiontimeout.seconds", "7200"));
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getTransactionTimeoutInSeconds :: Increased TimeOut in seconds :: " + txnTimeoutInSeconds);
        return txnTimeoutInSeconds;
    }

    /**
     * Returns true, skipping the parent's state validation, whenever DB changes are not allowed
     * for the current buildNumber. It uses the same allowDBChanges call as installPatch; otherwise
     * it defers to the parent.
     */
    @Override
    protected boolean skipStateValidation() {
        boolean allowDBChanges = PostInvocationUtil.getInstance().allowDBChanges(1, buildNumber, new Properties());
        LOGGER.log(Level.INFO, "skipStateValidation() :: allowDBChanges :: {0}", allowDBChanges);
        if (!allowDBChanges) {
            LOGGER.log(Level.INFO, "skipStateValidation() :: Going to return true from skipStateValidation API");
            return true;
        }
        return super.skipStateValidation();
    }

    /**
     * Replaces the parent step with a log line, so system_properties.conf is not copied into
     * configuration.properties.
     */
    protected void updateConfigProps(String serverHome) throws Exception {
        LOGGER.log(Level.INFO, "updateConfigProps() :: Going to skip the copying of system_properties.conf to configuration.properties");
    }

    /**
     * Returns the ID of the first TPISettings row whose PRODUCTNAME is either of the two product
     * constants. It returns -1 when no row exists or the lookup fails, and
     * migrateAssetDetailsToReportsTable skips its work on -1.
     */
    private long getTPIID() {
        long tpiID = -1;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings", "*"));
            Criteria ProductNameCriteria = new Criteria(new Column("TPISettings", "PRODUCTNAME"),new String[]{SDP_PRODUCT_NAME, SDP_MSP_PRODUCT_NAME},QueryConstants.IN);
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

    /**
     * Copies every assetidmoidmap entry joined to its managed object into TPICISYNCREPORT under
     * the id from getTPIID(). RESOURCEID gets the MOID, CINAME the display name and CIID the asset
     * id, the ids as strings. LASTUPDATEDTIME is now and ADDEDTIME is left null. All rows go in
     * one DataAccess.add. Nothing runs when the id is -1, and failures are printed.
     */
    private void migrateAssetDetailsToReportsTable() {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            LOGGER.info("migrateAssetDetailsToReportsTable: going to migrate table entries");
            long tpiId = getTPIID();
            if (tpiId != -1) {
                String query = "select mo.MOID,mo.DISPLAYNAME,map.ASSETID from managedobject mo " +
                        "INNER JOIN assetidmoidmap map on map.moid=mo.MOID";
                con = RelationalAPI.getInstance().getConnection();
                stmt = con.prepareStatement(query);
                rs = stmt.executeQuery();
                DataObject dobj = DataAccess.constructDataObject();
                while (rs.next()) {
                    String moId = String.valueOf(rs.getLong("MOID"));
                    String name = rs.getString("DISPLAYNAME");
                    String ciId = String.valueOf(rs.getLong("ASSETID"));
                    Row dtRow = new Row(TPI_CISYNC_REPORT_TABLE);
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

    /**
     * Runs only when the database is neither PgSQL nor Kingbase and failover details have more
     * than one entry. Without the PRIMARYSERVER_PROPERTIES file, the PRIMARY row gets PPMSTATUS 1
     * and the STANDBY row 2. With the file, only the STANDBY row is updated, with 1. Rows are
     * matched on server mode, host and port from the failover details.
     */
    private void updateOpmFOSPPMStatus() {
        if (!ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase()) {
            Properties failOverDetails = OpmPostInvocationUtil.getFailoverDetails(true);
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

                if (!(new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists())) {
                    secondaryPPMStatus = 2;
                    stmt.setInt(1, 1);
                    stmt.setString(2, "PRIMARY");
                    stmt.setString(3, ((Properties) failOverDetails.get("Primary Server")).getProperty("Host"));
                    stmt.setString(4, ((Properties) failOverDetails.get("Primary Server")).getProperty("Port"));
                    stmt.executeUpdate();
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateOpmFOSPPMStatus() :: Successfully updated PPMSTATUS of Primary server as 1");
                }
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

    /**
     * Compares the installed plugin build with 178100 and, when older, shows an upgrade
     * recommendation. A non-numeric build string throws NumberFormatException, which the catch
     * logs.
     */
    private void apmUpgradeSuggestion() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor : apmUpgradeSuggestion : Entered and isAppManagerInstalled :  {0}", AppManagerAuthUtil.isAppManagerInstalled());
            if (AppManagerAuthUtil.isAppManagerInstalled()) {
                String apmBuildNumber = AppManagerAuthUtil.getInstance().getAPMBuildNumber();
                int currentAPMBuildNumber = Integer.parseInt(apmBuildNumber);
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor : apmUpgradeSuggestion : current build no.: "+currentAPMBuildNumber+ " and compatible build no. : 178100");
                if (currentAPMBuildNumber < 178100) {
                    String popUpMessage = "We highly recommend you to upgrade Applications Manager Plugin to the version 178100, to ensure continued applications monitoring.";
                    LOGGER.log(Level.INFO,"OpmPatchPostProcessor : apmUpgradeSuggestion : Going to show the message");
                    
                     // Reads the "mode" system property, not the patch property that
                     // getExceptionModuleName uses, to choose between a dialog and console output.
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
    
    /**
     * Adds the contents of Patch/UpgradePreCheckBlocked.properties to the PPM audit. The delete
     * runs inside the log arguments after the try, so the file is removed even when loading it
     * failed.
     */
    private void checkAndAuditUpgradeBlock(){
        File upgradePreCheckBlockedFile = new File(PureUtils.rootDir + "Patch"+File.separator+"UpgradePreCheckBlocked.properties");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile path :: {0}", upgradePreCheckBlockedFile.getAbsolutePath());
        if(upgradePreCheckBlockedFile.exists()){
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile {0} exists.", upgradePreCheckBlockedFile.getAbsolutePath());
            Properties updPreChkBlkProperties = new Properties();
            try (FileReader fileReader = new FileReader(upgradePreCheckBlockedFile);
            ) {
                updPreChkBlkProperties.load(fileReader);
                PPMAuditUtil.getInstance().addPPMAudit(updPreChkBlkProperties.toString());
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: Exception while auditing UpgradePreCheckBlocked.properties ", ex);
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: Trying to delete upgradePreCheckBlockedFile {0}. Delete status :: {1}",new Object[]{upgradePreCheckBlockedFile.getAbsolutePath(), upgradePreCheckBlockedFile.delete()});
        } else {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditUpgradeBlock() :: upgradePreCheckBlockedFile {0} does not exists.", upgradePreCheckBlockedFile.getAbsolutePath());
        }
    }


	/**
	 * this function was added in order to increase the java heap size in wrapper.conf
	 */
	private void updateHeapSizeInWrapperConf()
	{
        // Only central servers (role 1) of the RMM or OPMMSP editions are changed. Both
        // wrapper.conf and wrapper_linux.conf are processed, and a missing one is skipped.
        String proName = System.getProperty("proType");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Product Name = {0}", proName);
        if((("RMM".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1) || ("OPMMSP".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1)))
		{
			try
			{
	            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

	            String serverHome =UpdateManagerUtil.getServerDir();

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: serverHome [ {0} ]", serverHome);

				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateWrapperConf(windowsWrapperConfFile);

				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateWrapperConf(linuxWrapperConfFile);

	            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
			}
			catch(Exception e)
			{
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf : ",e);
			}
		}
		
	}
	
	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateWrapperConf(File wrapperConfFile) throws Exception
	{
		// The file is read completely before writeIntoFile truncates it, so the rewrite never
		// reads from a half-written file. The extra input stream stays open only for the duration
		// of the rewrite.
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				String presentContent = readWrapperFile(wrapperConfFile);

				writeIntoFile(wrapperConfFile, presentContent);
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	/**
	 * Only a line that is exactly wrapper.java.maxmemory=1024 after trimming becomes 2048; any
	 * other value, such as 1536, is kept. Lines are rejoined with "\n", so CRLF endings become LF
	 * and a final newline is always present.
	 */
	private String readWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            if(line.trim().equals("wrapper.java.maxmemory=1024"))
				{
	            	line = "wrapper.java.maxmemory=2048";
				}
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}

	/**
	 * Overwrites f with content in the platform default charset. Closing the BufferedWriter also
	 * closes the FileWriter, so the second close has nothing left to do.
	 */
	private void writeIntoFile(File f, String content) throws IOException
	{
		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			bw.write(content);
		}
		finally
		{
			if(bw != null)
			{
				bw.close();
			}
			if(fw != null)
			{
				fw.close();
			}
		}
	}
	
	/**
	 * This method is added to update the Metaspace MaxSize parameter in wrapper.conf
	 */
	private void updateMetaspaceMaxSizeInWrapperConf() {
		//Updating the MetaSpace size for the following product types.
		String productType = System.getProperty("proType");
        // Applies only to the listed editions. The tests are case-sensitive except for OPMMSP and
        // RMM, and a null proType matches none.
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Product Type = {0}", productType);
		if("Essential".equals(productType)
				|| "Professional".equals(productType)
				|| "OPMPLUS".equals(productType)
				|| "Enterprise".equals(productType)
				|| "OPMPLUSEnterprise".equals(productType)
				|| "OPMMSP".equalsIgnoreCase(productType)
                || "RMM".equalsIgnoreCase(productType)){
			try {
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

				String serverHome =UpdateManagerUtil.getServerDir();
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: serverHome [ {0} ]", serverHome);
		
				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateMetaInWrapperConf(windowsWrapperConfFile);
		
				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateMetaInWrapperConf(linuxWrapperConfFile);
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Exception occurred while updating the wrapper.conf : ",e);
			}
		}
	}

	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateMetaInWrapperConf(File wrapperConfFile) throws Exception
	{
		// Same read-then-overwrite pattern as updateWrapperConf, using the metaspace rewrite.
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaInWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				String presentContent = readMetaFromWrapperFile(wrapperConfFile);

				writeIntoFile(wrapperConfFile, presentContent);
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaInWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	/**
	 * For a line such as "-XX:MaxMetaspaceSize=256m", the prefix keeps everything through the last
	 * "=" and the size is "256". Values from 256 to 319 become 320m, and 512m or values below 256
	 * are kept. Matching lines are written back trimmed even when unchanged. A size that is not a
	 * plain integer is logged and kept.
	 */
	private String readMetaFromWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            if(line.trim().contains("MaxMetaspaceSize="))
	            {
					line=line.trim();
	            	LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.readMetaFromWrapperFile() :: Current MaxMetaspaceSize line - "+line);
	            	String prefix=line.substring(0,line.lastIndexOf("=")+1);
	            	// value between '=' and the trailing unit character
	            	String currentSize=line.substring(line.lastIndexOf("=")+1,line.length()-1);
	            	try
	            	{
	            		int currentValue=Integer.parseInt(currentSize);
	            		if(currentValue>=256 && currentValue < 320)
	            			line=prefix+"320m";
	            	}catch(Exception ex)
	            	{
						LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.readMetaFromWrapperFile() :: Exception occurred while parsing current MetaSpace. Hence proceeding with existing value ",ex);
	            	}
	            }
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}

	/**
	 * This method is added to remove the log4j-1.2-api-2.17.2.jar line in wrapper.conf
	 */
	private void updateLog4jInWrapperConf() {
			// Runs for every edition, unlike the heap and metaspace updates, and processes both
			// wrapper files.
			try {
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

				String serverHome =UpdateManagerUtil.getServerDir();
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: serverHome [ {0} ]", serverHome);
		
				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateLog4jWrapperConf(windowsWrapperConfFile);
		
				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateLog4jWrapperConf(linuxWrapperConfFile);
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf  OpmPatchPostProcessor.updateLog4jInWrapperConf : ",e);
			}
	}

	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateLog4jWrapperConf(File wrapperConfFile) throws Exception
	{
		// Same read-then-overwrite pattern, dropping the log4j bridge jar lines.
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				String presentContent = readLog4jWrapperFile(wrapperConfFile);

				writeIntoFile(wrapperConfFile, presentContent);
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	/**
	 * Drops every line mentioning the jar anywhere, including commented lines; all other lines are
	 * kept with LF endings.
	 */
	private String readLog4jWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            if(line.trim().contains("log4j-1.2-api-2.17.2.jar"))
	            {
	            	continue;
	            }
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}
	
	/**
	 * The change is made to remove the concurrent.jar  in the java wrapper.conf file
	 */
	private void updateConcurrentInWrapperConf() {  
		// Processes both wrapper files for every edition; a failure in the first skips the second
		// and is logged.
		try {         
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Going to make product specific changes in wrapper.conf file");    
		    String serverHome =UpdateManagerUtil.getServerDir();         
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: serverHome [ {0} ]", serverHome);   
		    File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();       
		    updateConcurrentInWrapperConf(windowsWrapperConfFile);   
		    File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();       
		    updateConcurrentInWrapperConf(linuxWrapperConfFile);   
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Product specific changes in wrapper.conf file done successfully."); 
		} catch (Exception e) {         
		    LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf  OpmPatchPostProcessor.updateLog4jInWrapperConf : ",e);
		        } 
		}   
	
	/*
	 * Methods for updating the wrapper.conf 
	 */    
	private void updateConcurrentInWrapperConf(File wrapperConfFile) throws Exception {   
		// Same read-then-overwrite pattern, using the concurrent.jar filter.
		if(wrapperConfFile.exists()) {         
		    String fileName = wrapperConfFile.getName();     
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Going to update fileName [ {0} ]", fileName); 
		        
		    try (InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {       
		        String presentContent = readConcurrentWrapperFile(wrapperConfFile);      
		        writeIntoFile(wrapperConfFile, presentContent);
		        }       
	        }else { 
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});  
	        }  
	    }

	/**
	 * Any line containing "concurrent.jar" is removed, so a jar whose name merely ends that way,
	 * such as x-concurrent.jar, goes too.
	 */
	private String readConcurrentWrapperFile(File f) throws IOException { 
	    StringBuilder content = new StringBuilder();
	    try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr)) {   
		String line = "";    
		while((line = br.readLine()) != null) {    
		    if(line.trim().contains("concurrent.jar")) {  
		    continue;   
		}   
		content.append(line);  
		content.append("\n");   
		}  
	    }
	    return content.toString();
	    }


	/**
	 * When pg.migration.applicable is set on a non-Windows system and isValidUmask returns false,
	 * ext_conf under db.home gets postgres:postgres ownership and mode 700, recursively. When
	 * db.home is unset, nothing changes. Any patch folder permission fix happens inside
	 * isValidUmask.
	 */
	private void doUmaskChangesforPGMigration(Properties p) { 
	    boolean isPGMigrationApplicable = Boolean.getBoolean("pg.migration.applicable");   
	    LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: isPGMigrationApplicable :: {0}",isPGMigrationApplicable);   
	    if (!isPGMigrationApplicable) {
		LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: skipping doUmaskChangesforPGMigration as PG migration is not applicable");
		return;
		}
	        
	    if (!OSCheckUtil.isWindows()) {   
		if(!isValidUmask(p)) {       
		    if(System.getProperty("db.home") != null) {             
		        String ext_confPath = Paths.get(System.getProperty("db.home"),"ext_conf").toString();
		        LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: Proceeding to change the ownership & permission for the directory : {0}",ext_confPath);
		        changeDirOwnershipAndPermission(ext_confPath, "postgres", "postgres", "700", true);     
		    }   
		}     
	    }  
	     
	}

	/**
	 * Returns true when the check is disabled, or when the database is not the bundled PostgreSQL
	 * (isPgsql with isStartDBServer). Otherwise it checks patch folder permissions, runs "umask",
	 * falls back to "bash -c umask" if that fails, and reads the first output line. A value of 22
	 * or less is valid. Any failure, including unparsable output, returns false, which makes the
	 * caller change ext_conf ownership.
	 */
	private boolean isValidUmask(Properties patchProps)   
	{    
	    if(Boolean.getBoolean("disable.umask.check")) {         
		LOGGER.log(Level.WARNING, "isValidUmask() :: Skipping umask check");
		return true;
	    }
	     
	    if(!Boolean.getBoolean("isPgsql") || !Boolean.getBoolean("isStartDBServer")) {         
		LOGGER.log(Level.WARNING, "isValidUmask() :: Skipping umask check since it's not a bundled postgres DB");
		return true;
	    }  
	    String homeDir = System.getProperty("server.home");
	    try{    
		checkAndUpdatePatchPermission(homeDir, patchProps);
		
		LOGGER.log(Level.INFO, "isValidUmask() :: Proceeding to get the umask");       
                List<String> commandList = new ArrayList<>();        
		commandList.add("umask");     
		Process umaskProcess = null;     
		Process bashProcess = null;      
		BufferedReader br = null;       
		BufferedReader br1 = null;      
		String ipStream = "";       
		try {          
		    try {
		    ProcessBuilder processBuilder = new ProcessBuilder(commandList); 
		    umaskProcess = processBuilder.start();      
		    // waitFor returns after at most 60 seconds whether or not the process ended, and the
		    // output is read either way.
		    umaskProcess.waitFor(60, TimeUnit.SECONDS);        
		    br = new BufferedReader(new InputStreamReader(umaskProcess.getInputStream()));        
		    ipStream = br.readLine();     
		        }catch (Exception e) {       
		            LOGGER.log(Level.WARNING, "isValidUmask() :: Exception occurred w.r.t umask command :: {0} ", e.getMessage());
		            
		            LOGGER.log(Level.INFO, "isValidUmask() :: Proceeding with bash umask");
		            List<String> bashCommandList = new ArrayList<>();            
		            bashCommandList.add("bash");           
		            bashCommandList.add("-c");          
		            bashCommandList.add("umask");       
		            try {                      
		        	ProcessBuilder bashProcessBuilder = new ProcessBuilder(bashCommandList);            
		                bashProcess = bashProcessBuilder.start();           
		                bashProcess.waitFor(60, TimeUnit.SECONDS);               
		                br1 = new BufferedReader(new InputStreamReader(bashProcess.getInputStream()));                
		                ipStream = br1.readLine();        
		        }catch (Exception ex1) {               
		            LOGGER.log(Level.SEVERE, "isValidUmask() :: Exception occurred w.r.t batch umask command :: ",ex1);
		            }        
		        }      
		LOGGER.log(Level.INFO, "isValidUmask() :: ipStream :: {0}",ipStream);     
		// the umask digits are parsed and compared as a decimal number
		int umask = Integer.parseInt(ipStream);       
		LOGGER.log(Level.INFO,    "isValidUmask() :: umask :: {0}",umask);       
		// For example, output "0022" parses to 22 and passes, "0002" gives 2 and passes, and
		// "0027" gives 27 and fails.
		if(umask <= 22){           
		    LOGGER.log(Level.INFO, "isValidUmask() :: umask is valid :: Proceeding to upgrade");
		        }              
		else {         
		    LOGGER.log(Level.WARNING,  "isValidUmask() :: umask value {0} set for this process might limit the permissions for newly created files and folders during the upgrade process.", umask);
		            }       
		return umask <= 22;     
		} catch (Exception e) {         
		LOGGER.log(Level.SEVERE,"isValidUmask() :: Exception occurred w.r.t umask command :: ", e);
		   } finally {          
		        try {        
		    if(br1 != null) {           
		        br1.close();        
		          }         
		     }   
		          catch (Exception e) {        
		LOGGER.log(Level.SEVERE,"isValidUmask() :: Exception occurred while closing buffered reader :: ",e);
		        }     
		      if(bashProcess != null) {          
			  bashProcess.destroy();         
		      }          
		      try {         
		          if(br != null) {              
			      br.close();    
		          }           
		      }           
		      catch (Exception e) {              
			  LOGGER.log(Level.SEVERE,    "isValidUmask() :: Exception occurred while closing buffered reader :: ",e);
		      }            
		      if(umaskProcess != null) {              
			      umaskProcess.destroy();           
		      } 
		  }    
		} catch (Exception e) {        
		LOGGER.log(Level.SEVERE,  "isValidUmask() :: Exception occurred while checking umask :: ", e);
		    } 
	 // Reached only after an exception from the permission check or the umask parsing.
	 return false; 
	} 
	/*
	 *  Used to check the directory permission and update the permission if needed. 
	 */
	private void checkAndUpdatePatchPermission(String homeDir, Properties patchProps) { 
	    // Checks that Patch/<patchversion>/<context> has at least rwx for the owner and r-x for
	    // group and others (755). Extra bits are fine, since only the required bits that are
	    // missing are collected. When any are missing, or the check fails, chmod 755 is applied to
	    // the 12.9.mig.bkp.dir directory (recursively, when that property is set), the version
	    // directory from the patchversion system property, and Patch itself.
	    if(Boolean.getBoolean("disable.patch.permission.check")) {      
		LOGGER.log(Level.WARNING, "checkAndUpdatePatchPermission() :: Skipping patch folder permission check");
		return;      
	    }     
	    
	    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to perform patch folder permission check.");    
	    boolean isReqPermissionAvailable = false;    
	    String patchDirectory = homeDir+File.separator+"Patch"+File.separator+patchProps.getProperty("patchversion")+File.separator+      patchProps.getProperty("context")+File.separator;   
	    try {    
		Set<PosixFilePermission> patchDirPermissions = Files.getPosixFilePermissions(new File(patchDirectory).toPath(),     LinkOption.NOFOLLOW_LINKS);     
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: patchDirPermissions :: {0}",patchDirPermissions);
		Set<PosixFilePermission> requiredPermissions = new HashSet<>();    
		requiredPermissions.add(PosixFilePermission.OWNER_WRITE);    
		requiredPermissions.add(PosixFilePermission.OWNER_READ);       
		requiredPermissions.add(PosixFilePermission.OWNER_EXECUTE);   
		requiredPermissions.add(PosixFilePermission.OTHERS_READ);         
		requiredPermissions.add(PosixFilePermission.OTHERS_EXECUTE);   
		requiredPermissions.add(PosixFilePermission.GROUP_READ);        
		requiredPermissions.add(PosixFilePermission.GROUP_EXECUTE);   
		requiredPermissions.removeAll(patchDirPermissions);    
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: requiredPermissions after verification :: {0}",requiredPermissions);
		if(requiredPermissions.isEmpty()) {     
		    isReqPermissionAvailable = true;       
		    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Required permission for patch folder are available.");
		         }
		    }catch (Exception e) {     
		LOGGER.log(Level.SEVERE,   "checkAndUpdatePatchPermission() :: Exception occurred while checking patch folder permission :: ",e);
		} 
	    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: isReqPermissionAvailable :: {0}",isReqPermissionAvailable);
	    if(!isReqPermissionAvailable) {    
		if(System.getProperty("12.9.mig.bkp.dir") != null) {    
		   LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for directory {0}",System.getProperty("12.9.mig.bkp.dir"));
		   updateFolderPermission(new File(homeDir + File.separator+ "Patch"+ File.separator+ System.getProperty("12.9.mig.bkp.dir")), true);      
		    }    
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for directory {0}",System.getProperty("patchversion"));
		updateFolderPermission(new File(homeDir + File.separator+ "Patch"+ File.separator+ System.getProperty("patchversion")), false);      
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for /Patch directory");
		updateFolderPermission(new File(homeDir + File.separator+ "Patch"), false);      
		}   
	} 
    
    /**
     * Runs chmod 755, with -R when isRecursive, on an existing path and waits up to 60 seconds.
     * The process is destroyed in finally, and a missing path is logged and skipped.
     */
    private void updateFolderPermission(File fileToUpdate, boolean isRecursive) {
        if (!fileToUpdate.exists()) {
            LOGGER.log(Level.SEVERE, "updateFolderPermission() :: Skipping folder permisison update for {0} as the folder does not exists.", fileToUpdate);
            return;
        }
        Process process = null;
        List<String> folderPermissionCMD = new ArrayList<>();
        folderPermissionCMD.add("chmod");
        if (isRecursive) {
            folderPermissionCMD.add("-R");
        }
        folderPermissionCMD.add("755");
        folderPermissionCMD.add(fileToUpdate.getAbsolutePath());
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(folderPermissionCMD);
            process = processBuilder.start();
            process.waitFor(60L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "updateFolderPermission() :: Folder permisison updated successfully for {0}", fileToUpdate);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "updateFolderPermission() :: Exception occurred while executing folder permission update process :: ", e);
            return;
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Runs chown owner:group and then chmod permission on dirPath, each with -R when
     * applyRecursively and each waited on for up to 60 seconds. For example, (ext_conf, postgres,
     * postgres, 700, true) runs "chown -R postgres:postgres ext_conf" and then "chmod -R 700
     * ext_conf". A missing directory is logged and skipped.
     */
    private void changeDirOwnershipAndPermission(String dirPath, String owner, String group, String permission, boolean applyRecursively) {
        if (!new File(dirPath).exists()) {
            LOGGER.log(Level.SEVERE, "changeDirOwnershipAndPermission() :: Skipping folder ownership & permisison update for {0} as the directory does not exists.", dirPath);
            return;
        }
        Process process = null;
        try {
            List<String> chownCmd = new ArrayList<String>();
            chownCmd.add("chown");
            if (applyRecursively) {
                chownCmd.add("-R");
            }
            chownCmd.add(owner + ":" + group);
            chownCmd.add(dirPath);
            List<String> chmodCmd = new ArrayList<String>();
            chmodCmd.add("chmod");
            if (applyRecursively) {
                chmodCmd.add("-R");
            }
            chmodCmd.add(permission);
            chmodCmd.add(dirPath);
            ProcessBuilder processBuilder = new ProcessBuilder(chownCmd);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Changing ownership -> Command to be executed :: {0}", String.join(" ", chownCmd));
            process = processBuilder.start();
            process.waitFor(60L, TimeUnit.SECONDS);
            process.destroy();
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Folder ownership changed successfully for {0}", dirPath);
            processBuilder = new ProcessBuilder(chmodCmd);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Changing permission -> Command to be executed :: {0}", String.join(" ", chmodCmd));
            process = processBuilder.start();
            process.waitFor(60L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Folder permission updated successfully for {0}", dirPath);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "changeDirOwnershipAndPermission() :: Exception occurred while changing ownership & permission for the directory {0} : {1}", new Object[]{dirPath, ex});
            return;
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Runs only when both pg.migration.applicable and grant.tmp.folder.permission.in.initpgsql are
     * true. It rebuilds bin/initPgsql.bat from a renamed copy, inserting a grant line for the DB
     * tmp folder right after the existing grant line for the share folder. Lines are compared
     * trimmed and ignoring case, and the backup initPgsql_tmp_per_bkp.bat is left in place.
     */
    private void addPermissionInInitPgsql() {
        boolean isPGMigrationApplicable = Boolean.getBoolean("pg.migration.applicable");
        LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: isPGMigrationApplicable :: {0}", isPGMigrationApplicable);
        if (!isPGMigrationApplicable) {
            LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: skipping addPermissionInInitPgsql as PG migration is not applicable");
            return;
        }
        boolean grantTmpPermission = Boolean.getBoolean("grant.tmp.folder.permission.in.initpgsql");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: grant.tmp.folder.permission.in.initpgsql :: {0} ", grantTmpPermission);
        if (!grantTmpPermission) {
            LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: skipping addPermissionInInitPgsql as grantTmpPermission is false");
            return;
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Going to add permission for pgsql\\tmp folder in initPgsql script for initdb.exe execution");
        String permission = "\t%CACL_CMD% \"%DB_HOME%\\tmp\" /T /C /grant:r \"%userdomain%\\%username%\":(OI)(CI)(RX) /Q";
        String oldInitPgsqlPath = PureUtils.rootDir + File.separator + "bin" + File.separator + "initPgsql.bat";
        String newInitPgsqlPath = PureUtils.rootDir + File.separator + "bin" + File.separator + "initPgsql_tmp_per_bkp.bat";
        File oldInitPgsqlFile = new File(oldInitPgsqlPath);
        File newInitPgsqlFile = new File(newInitPgsqlPath);
        if (oldInitPgsqlFile.exists()) {
            BufferedWriter bw;
            BufferedReader br;
            // The rename runs inside the log arguments, so it happens whatever the log level is.
            // The original must be moved to the backup name first, because initPgsql.bat is
            // rebuilt by reading that backup; if the rename fails, initPgsql.bat is left as it is.
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Going to rename initPgsql.bat to initPgsql_tmp_per_bkp.bat :: isRenameSuccess :: {0}", oldInitPgsqlFile.renameTo(new File(newInitPgsqlPath)));
            br = null;
            bw = null;
            try {
                if (oldInitPgsqlFile.createNewFile()) {
                    br = new BufferedReader(new FileReader(newInitPgsqlFile));
                    bw = new BufferedWriter(new FileWriter(oldInitPgsqlFile));
                    String ln = null;
                    while ((ln = br.readLine()) != null) {
                        bw.write(ln);
                        if (ln.trim().equalsIgnoreCase("%CACL_CMD% \"%DB_HOME%\\share\" /T /C /grant:r \"%userdomain%\\%username%\":(OI)(CI)(RX) /Q")) {
                            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: going to write pgsql\\tmp permission after the line [ {0} ], added line :: [ {1} ]", new Object[]{ln.trim(), permission});
                            bw.newLine();
                            bw.write(permission);
                            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: pgsql\\tmp folder permission added successfully.");
                        }
                        // Every copied line is followed by the platform line separator, so the
                        // rebuilt script uses the local line endings.
                        bw.newLine();
                    }
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Permission for pgsql\\tmp folder in initPgsql.bat is added successfully");
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred while adding tmp folder permission in initPgsql.bat", e);
            }
            finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred closing the BufferedWriter ", e);
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred closing the BufferedReader ", e);
                }
            }
        }
    }

    /**
     * Deletes every FaultSettings row whose PROPNAME is not "Empty". A failure only logs, and
     * installPatch continues.
     */
    private void doEmptyFaultSettings() {
        try {
            DataAccess.delete(new Criteria(new Column("FaultSettings", "PROPNAME"), new String[]{"Empty"}, QueryConstants.NOT_EQUAL));
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.doEmptyFaultSettings() :: Exception occurred while trying to empty the table ", e);
        }
    }

    /**
     * True when BatchStartID has a row whose StartID is below 10000000001. An empty table gives
     * false, so the id shift proceeds. SQL errors reach the caller.
     */
    private boolean checkIsMigratedProbe() throws Exception {
        String query = "SELECT StartID FROM BatchStartID";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() && rs.getLong(1) < 10000000001L;
        }
    }

    /**
     * Shifts the ids of the maintenance schedule tables on a probe, inside one transaction, when
     * schedules exist and DTS_MIGRATION_DONE is not yet set. Any failure is printed and rethrown
     * as a plain Exception, which ends installPostPostProcessChanges.
     */
    private void migrateDTSTablesIdRanges() throws Exception {
        try {
            // Local PostgreSQL uses the superuser connection from getSuperUserConnection, since
            // disabling all triggers, including constraint triggers, needs superuser rights. Other
            // databases and remote PostgreSQL use the normal connection.
            try (Connection conn = !ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL() ? RelationalAPI.getInstance().getConnection() : this.getSuperUserConnection()) {
                boolean isDTSConfigured = this.checkForDTSConfigured();
                // The order matters. Unique constraints go first, then the remaining constraints
                // are disabled, and only then are ids shifted, so that parent and child rows
                // updated in separate statements are not checked against each other midway. Only
                // the disabled constraints are turned back on; the dropped unique constraints are
                // not recreated here. All of it is one transaction, so a failed step rolls back the
                // dropped and disabled constraints and the ids shifted so far. The DTS_MIGRATION_DONE
                // server parameter is written once it is committed, so a later run does not shift
                // the ids again.
                if (isDTSConfigured && this.checkForIDRangeMigrationRequired()) {
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: Going to Migrate DTS tables ID ranges");
                    conn.setAutoCommit(false);
                    try {
                        this.removeUniqueConstraints(conn);
                        this.removeDTSTablesConstraints(conn);
                        this.updateDTSTablesIDChanges(conn);
                        this.addDTSTablesConstraints(conn);
                        conn.commit();
                    }
                    catch (Exception e) {
                        conn.rollback();
                        throw e;
                    }
                    // Written with a leading line separator, so the entry starts on its own line
                    // even when the file lacks a final newline.
                    try (FileWriter fileWriter = new FileWriter(FileConstants.CONF_DIR + "serverparameters.conf", true)) {
                        fileWriter.write(System.lineSeparator() + "DTS_MIGRATION_DONE=true" + System.lineSeparator());
                    }
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: DTS tables ID Migration successfully Completed");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: Exception occurred while Migrating Downtime Scheduler Tables ID range");
        }
    }

    /**
     * A missing DTS_MIGRATION_DONE parameter, or "false" in any case, means the shift is still
     * needed; any other value, such as "true", means it is done.
     */
    private boolean checkForIDRangeMigrationRequired() throws Exception {
        String migrationStatus = NmsUtil.getParameter("DTS_MIGRATION_DONE");
        if (migrationStatus == null || migrationStatus.equalsIgnoreCase("false")) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkForIDRangeMigrationRequired() :: DTS ID range migration is required");
            return true;
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkForIDRangeMigrationRequired() :: DTS ID range migration is Not required");
        return false;
    }

    /**
     * Configured means MaintenanceTask has at least one row. With no schedules, nothing is shifted
     * and DTS_MIGRATION_DONE is not written.
     */
    private boolean checkForDTSConfigured() throws Exception {
        LOGGER.log(Level.INFO, "checkForDTSConfigured() :: Checking if DTS is configured");
        String query = "SELECT COUNT(*) FROM MaintenanceTask";
        try {
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query);
                 ResultSet rs = stmt.executeQuery()) {
                boolean isConfigured = rs.next() && rs.getInt(1) > 0;
                LOGGER.log(Level.INFO, "checkForDTSConfigured() :: DTS configured status: {0}", isConfigured);
                return isConfigured;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "checkForDTSConfigured() :: Exception occurred while checking DTS configuration", e);
            throw e;
        }
    }

    /**
     * Finds the unique constraints on MaintenanceTask and OPMSchedule from the catalog. PgSQL and
     * Kingbase use pg_constraint with contype 'u'; other databases use unique, non-primary-key
     * entries in sys.indexes. Each is dropped by name on the caller's connection, inside its
     * transaction.
     */
    private void removeUniqueConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Starting to remove unique constraints from MaintenanceTask,OPMSchedule tables");
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule"};
        String pgsqlUniqueQuery = "SELECT conname FROM pg_catalog.pg_constraint r WHERE r.conrelid = '$TableName'::regclass AND r.contype = 'u';";
        String mssqlUniqueQuery = "SELECT i.name AS IndexName FROM sys.indexes AS i INNER JOIN sys.tables AS t ON i.object_id = t.object_id WHERE t.name = '$TableName' AND i.is_unique = 1 AND i.is_primary_key = 0;";
        String uniqueQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlUniqueQuery : pgsqlUniqueQuery;
        for (String tableName : tableList) {
            String tableUniqueQuery = uniqueQuery.replace("$TableName", tableName);
            try (PreparedStatement stmt = conn.prepareStatement(tableUniqueQuery);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uniqueName = rs.getString(1);
                    if (uniqueName == null || uniqueName.isEmpty()) continue;
                    String dropUniqueQuery = "ALTER TABLE $TableName DROP CONSTRAINT $UniqueName";
                    dropUniqueQuery = dropUniqueQuery.replace("$TableName", tableName).replace("$UniqueName", uniqueName);
                    try (PreparedStatement dropStmt = conn.prepareStatement(dropUniqueQuery)) {
                        dropStmt.executeUpdate();
                        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Dropped unique constraint {0} from table {1}", new Object[]{uniqueName, tableName});
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Completed removing unique constraints from MaintenanceTask, OPMSchedule tables");
    }

    /**
     * Disables all triggers, including the foreign key ones, on PgSQL and Kingbase, or sets
     * NOCHECK on every constraint elsewhere. This covers the five DTS tables, on the caller's
     * connection.
     */
    private void removeDTSTablesConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Starting to disable constraints from DTS tables");
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule", "MaintenanceDevices", "CalendarSchedule", "TaskInput"};
        String pgsqlConstraintsQuery = "ALTER TABLE $TableName DISABLE TRIGGER ALL;";
        String mssqlConstraintsQuery = "ALTER TABLE $TableName NOCHECK CONSTRAINT ALL;";
        for (String tableName : tableList) {
            String constraintsQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlConstraintsQuery : pgsqlConstraintsQuery;
            constraintsQuery = constraintsQuery.replace("$TableName", tableName);
            try (PreparedStatement stmt = conn.prepareStatement(constraintsQuery)) {
                stmt.executeUpdate();
                LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Disabled constraints for table {0}", tableName);
            }
        }
        LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Completed disabling constraints from DTS tables");
    }

    private void updateDTSTablesIDChanges(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Starting to update DTS tables ID ranges");
        // Each id is shifted by StartID - 1, so with StartID 1000 an id of 5 becomes 1004. Every
        // statement adds again, so a second run would shift the ids a second time; the
        // DTS_MIGRATION_DONE parameter that migrateDTSTablesIdRanges writes keeps it from running.
        String[] queries = new String[]{"Update MaintenanceTask set MS_INSTANCEID = MS_INSTANCEID + (select StartID from BatchStartID) - 1", "Update MaintenanceTask set MS_MANAGE_SCHEDULEID = MS_MANAGE_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update MaintenanceTask set MS_UNMANAGE_SCHEDULEID = MS_UNMANAGE_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update MaintenanceDevices set MD_INSTANCEID = MD_INSTANCEID + (select StartID from BatchStartID) - 1", "Update OPMSchedule set S_SCHEDULEID = S_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update CalendarSchedule set CS_SCHEDULEID = CS_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update TaskInput set TI_INSTANCEID = TI_INSTANCEID + (select StartID from BatchStartID) - 1", "Update TaskInput set TI_SCHEDULEID = TI_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update ElementsOnMaintenance set TASKID = TASKID + (select StartID from BatchStartID) - 1", "Update DTSMailSettings set SCHEDULEID = SCHEDULEID + (select StartID from BatchStartID) - 1", "Update GroupToScheduleMap set DOWNTIMESCHEDULEID = DOWNTIMESCHEDULEID + (select StartID from BatchStartID) - 1"};
        // Statements run in array order on the caller's connection. An SQLException is wrapped and
        // rethrown, so migrateDTSTablesIdRanges rolls back every shift.
        try {
            for (String query : queries) {
                LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Going to execute the query : " + query);
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.executeUpdate();
                }
            }
            LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Successfully updated DTS tables ID ranges");
        }
        catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "updateDTSTablesIDChanges() :: Exception occurred while updating DTS tables ID ranges", e);
            throw new Exception("Exception occurred while updating DTS tables ID ranges", e);
        }
    }

    /**
     * Turns triggers or constraint checking back on for the same five tables. On SQL Server, CHECK
     * CONSTRAINT ALL re-enables checking without validating rows changed while it was off.
     */
    private void addDTSTablesConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Starting to enable constraints to DTS tables");
        String pgsqlConstraintsQuery = "ALTER TABLE $TableName ENABLE TRIGGER ALL;";
        String mssqlConstraintsQuery = "ALTER TABLE $TableName CHECK CONSTRAINT ALL;";
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule", "MaintenanceDevices", "CalendarSchedule", "TaskInput"};
        try {
            for (String tableName : tableList) {
                String constraintsQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlConstraintsQuery : pgsqlConstraintsQuery;
                constraintsQuery = constraintsQuery.replace("$TableName", tableName);
                LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Going to execute the query : " + constraintsQuery);
                try (PreparedStatement stmt = conn.prepareStatement(constraintsQuery)) {
                    stmt.executeUpdate();
                }
                LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: added constraints for table {0}", tableName);
            }
            LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Successfully enabled constraints to DTS tables");
        }
        catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "addDTSTablesFKConstraints() :: Exception occurred while enabling constraints to DTS tables", e);
            throw new Exception("Exception occurred while enabling constraints to DTS tables", e);
        }
    }

    /**
     * Opens a direct JDBC connection as "postgres" using the password stored in DBCredentialsAudit
     * and the url from conf/database_params.conf. Returns null when no password row exists or
     * anything fails.
     */
    private Connection getSuperUserConnection() {
        Connection conn = null;
        try {
            String superUserPass = null;
            SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
            sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
            sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
            DataObject dObject = DataAccess.get(sq);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("DBCredentialsAudit");
                superUserPass = (String)row.get("PASSWORD");
            }
            if (superUserPass != null) {
                Properties dbParamsProps = PersistenceInitializer.getDBProps(new File(System.getProperty("server.dir")).getAbsolutePath() + File.separator + "conf" + File.separator + "database_params.conf");
                conn = DriverManager.getConnection(dbParamsProps.getProperty("url"), "postgres", superUserPass);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }


    /**
     * Collects four SystemSettings entries and the FaultSettings default severities into one map
     * keyed by PROPNAME. FaultSettings rows are read second, so a name in both tables keeps the
     * FaultSettings value. A failure returns whatever was gathered so far.
     */
    private Map<String, String> getExistingFaultSettingsValues()
    {
        Map<String, String> valuesMap = new HashMap<String, String>();
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SystemSettings"));
            selectQuery.addSelectColumn(new Column("SystemSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), new String[] {"ALARMMESSAGELENGTH", "enableAlertPopup", "syncAlarmsFromAPM", "alarmAutoRefresh"}, QueryConstants.IN));

            DataObject dObject = DataAccess.get(selectQuery);
            if(!dObject.isEmpty())
            {
                String name;
                String existingValue;
                Iterator itr= dObject.getRows("SystemSettings");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    name=row.getString("PROPNAME");
                    existingValue=row.getString("PROPVAL");
                    valuesMap.put(name, existingValue);
                }
            }
            selectQuery = new SelectQueryImpl(new Table("FaultSettings"));
            selectQuery.addSelectColumn(new Column("FaultSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), FaultSettingsHandler.DEFAULTSEVERITIES, QueryConstants.IN));
            
            DataObject dObject2 = DataAccess.get(selectQuery);
            if(!dObject2.isEmpty())
            {
                String name;
                String existingValue;
                Iterator itr= dObject2.getRows("FaultSettings");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    name=row.getString("PROPNAME");
                    existingValue=row.getString("PROPVAL");
                    valuesMap.put(name, existingValue);
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"FaultSettings :: Error occurred while getting SystemSettings values", e);
        }
        return valuesMap;
    }

    /**
     * Writes each captured value back to FaultSettings by PROPNAME and then deletes the migrated
     * SystemSettings entries. A failure ends the loop and skips the delete, and is only logged.
     */
    private void updateFaultSettingsForExistingValues(Map<String, String> existingValues) {
        try
        {
            for(String propertyName: existingValues.keySet())
            {
                UpdateQuery defAlarmUpdate = new UpdateQueryImpl("FaultSettings");
                defAlarmUpdate.setUpdateColumn("PROPVAL", existingValues.get(propertyName));
                defAlarmUpdate.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"),propertyName,QueryConstants.EQUAL));
                DataAccess.update(defAlarmUpdate);
                LOGGER.log(Level.INFO,"FaultSettings :: Updated values as "+propertyName+"="+existingValues.get(propertyName));
            }
            
            DataAccess.delete(new Criteria(new Column("SystemSettings", "PROPNAME"), new String[]{"NFAAlarms", "NCMAlarms", "OpUtilsAlarms", "FWAAlarms", "ALARMMESSAGELENGTH", "alarmAutoRefresh"}, QueryConstants.EQUAL));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "FaultSettings :: Error occurred during migration from System Settings to FaultSettings", e);
        }
    }

    /**
     * Builds AlarmProfile updates keyed by RuleIdentifier from older settings. The settings tables
     * map property names to rules. DiagnosticSettings also drives CRED_TEST and POLL_FAILURE, and
     * SMConfiguration drives APM_COMM. Server parameters drive the stack, SD and MERAKI
     * decommission rules and the tunnel rule, and system_properties.conf drives BGP_PEER_CHG. The
     * queries are only collected; installPatch runs them after the schema install.
     */
    private List<UpdateQuery> getUpdateQueriesForDefRules() throws IOException {
        List<UpdateQuery> defAlarmRuleUpdateQueries = new ArrayList<UpdateQuery>();

        // The outer key is the settings table. Each inner map goes from that table's property name
        // to the AlarmProfile RuleIdentifier it controls.
        HashMap<String, HashMap<String,String>> defaultAlarmRuleParams = new HashMap<String, HashMap<String,String>>();

        HashMap<String,String> systemSettings = new HashMap<>();
        systemSettings.put("raiseBandwidthExceedAlarm","IF_BW_EXCEED");
        systemSettings.put("printerAlarm","PRINTER");
        systemSettings.put("upsAlarm","UPS_BATTERY");
        systemSettings.put("AlertWhenDeviceDeleted","DEV_DISCOVERY");
        defaultAlarmRuleParams.put("systemSettings", systemSettings);

        HashMap<String,String> groupSettings = new HashMap<>();
        groupSettings.put("GROUP_ALARMS","GROUP");
        defaultAlarmRuleParams.put("GroupSettings", groupSettings);

        HashMap<String,String> wlcSettings = new HashMap<>();
        wlcSettings.put("RAISE_AP_DISCOVERY_ALERT","NEW_AP");
        wlcSettings.put("RAISE_AP_DECOMMISSION_ALERT","AP_REMOVED");
        defaultAlarmRuleParams.put("WLCSettings", wlcSettings);

        HashMap<String,String> diagnosticSettings = new HashMap<>();
        diagnosticSettings.put("PNSWatchDog_EnableAlerting","DATAPOLL_THREAD");
        diagnosticSettings.put("WMIThreadsRefresh_EnableAlerting","WMI_SCHED");
        diagnosticSettings.put("WMIThreadsRefresh_EnableDeviceSpecificAlerting","WMI_THREAD_BLOCKS");
        defaultAlarmRuleParams.put("DiagnosticSettings", diagnosticSettings);

        HashMap<String,String> discoverySettings = new HashMap<>();
        discoverySettings.put("NOTIFY_ROUTE_REMOVED","ROUTE_CHANGES");
        discoverySettings.put("SUPPRESS_ROUTING_ALARMS", "NEIGHBOUR_STATE_CHG");
        defaultAlarmRuleParams.put("DiscoverySettings", discoverySettings);

        for(String tableName: defaultAlarmRuleParams.keySet())
        {
            try
            {
                // DiagnosticSettings uses mixed-case column names, while the other tables use
                // upper case.
                String propNameCol = "DiagnosticSettings".equals(tableName) ? "PropName" : "PROPNAME";
                String propValCol = "DiagnosticSettings".equals(tableName) ? "PropVal" : "PROPVAL";

                SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
                selectQuery.addSelectColumn(new Column(tableName, "*"));
                selectQuery.setCriteria(new Criteria(new Column(tableName, propNameCol), defaultAlarmRuleParams.get(tableName).keySet().toArray(), QueryConstants.IN));

                DataObject dobj = DataAccess.get(selectQuery);

                Iterator it = dobj.getRows(tableName);
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    String propName = (String) row.get(propNameCol);
                    String propVal = (String) row.get(propValCol);
                    // Each fetched row has a mapping, since the IN criteria used this table's own
                    // key set.
                    String ruleIdentifier = defaultAlarmRuleParams.get(tableName).get(propName);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                    // parseBoolean gives true only for "true" in any case, so null or any other
                    // text unmanages the rule. SUPPRESS_ROUTING_ALARMS is the exception: "true"
                    // suppresses the routing rules, so their Manage is its negation.
                    updateQuery.setUpdateColumn("Manage",Boolean.parseBoolean(propVal) != "NEIGHBOUR_STATE_CHG".equals(ruleIdentifier));
                    updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), ruleIdentifier, QueryConstants.EQUAL));
                    defAlarmRuleUpdateQueries.add(updateQuery);
                    
                    // The routing suppression setting also drives NEIGHBOUR_FLAP, the same way.
                    if( "NEIGHBOUR_STATE_CHG".equals(ruleIdentifier) )
                    {
                        updateQuery = new UpdateQueryImpl("AlarmProfile");
                        updateQuery.setUpdateColumn("Manage", !Boolean.parseBoolean(propVal));
                        updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "NEIGHBOUR_FLAP", QueryConstants.EQUAL));
                        defAlarmRuleUpdateQueries.add(updateQuery);
                    }
                }
                LOGGER.log(Level.INFO, "Default alarm rule update queries successfully constructed for table: "+tableName);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Error while adding UpdateQueries for Table : "+tableName, e);
            }
        }

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DiagnosticSettings"));
            selectQuery.addSelectColumn(new Column("DiagnosticSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("DiagnosticSettings", "PropName"), new String[]{"isWatchDogEnabled", "notificationTypeForCredentialFailures", "notificationSeverityForCredentialFailures", "alertMonitorFailures", "alertAfterNMonitorFailures", "alertSeverityForMonitorFailures"}, QueryConstants.IN));
            DataObject dobj = DataAccess.get(selectQuery);

            HashMap<String, String> dcmRuleProps = new HashMap<>();
            Iterator it = dobj.getRows("DiagnosticSettings");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String propName = (String) row.get("PropName");
                String propVal = (String) row.get("PropVal");
                dcmRuleProps.put(propName, propVal);
            }
            if(dcmRuleProps.isEmpty())
            {
                LOGGER.log(Level.INFO, "No DCM rule properties found in DiagnosticSettings table.");
            }
            else
            {
                // CRED_TEST is managed only when the watchdog is enabled and the notification type
                // is 1, 4 or 5, defaulting to 1 when absent. For example, watchdog true with type
                // 2 unmanages it. TriggerSeverity defaults to 3.
                boolean isWatchDogEnabled = Boolean.parseBoolean(dcmRuleProps.get("isWatchDogEnabled"));

                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                int val = dcmRuleProps.get("notificationTypeForCredentialFailures") != null ? Integer.parseInt(dcmRuleProps.get("notificationTypeForCredentialFailures")) : 1;
                updateQuery.setUpdateColumn("Manage", isWatchDogEnabled && ( val == 1 || val == 4 || val == 5 ));

                updateQuery.setUpdateColumn("TriggerSeverity", (dcmRuleProps.get("notificationSeverityForCredentialFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("notificationSeverityForCredentialFailures")) : 3);
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "CRED_TEST", QueryConstants.EQUAL));
                defAlarmRuleUpdateQueries.add(updateQuery);

                // POLL_FAILURE needs both the watchdog and alertMonitorFailures to be "true".
                // ConsecutiveTime and TriggerSeverity each default to 3 when absent.
                updateQuery = new UpdateQueryImpl("AlarmProfile");
                updateQuery.setUpdateColumn("Manage", isWatchDogEnabled && (dcmRuleProps.get("alertMonitorFailures")!=null && Boolean.parseBoolean(dcmRuleProps.get("alertMonitorFailures"))));
                updateQuery.setUpdateColumn("ConsecutiveTime", (dcmRuleProps.get("alertAfterNMonitorFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("alertAfterNMonitorFailures")) : 3);
                updateQuery.setUpdateColumn("TriggerSeverity", (dcmRuleProps.get("alertSeverityForMonitorFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("alertSeverityForMonitorFailures")) : 3);
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "POLL_FAILURE", QueryConstants.EQUAL));
                defAlarmRuleUpdateQueries.add(updateQuery);

                LOGGER.log(Level.INFO, "Default alarm rule update queries successfully constructed for DCM rules in DiagnosticSettings table.");
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error while constructing Queries for DCM rules",e);
        }
        try
        {
            // Left-joins SMConfiguration to its params on ID = SMCONFIGURATION_ID, filtered to
            // apmRestartCount. APM_COMM gets the ENABLED flag and the parameter value as
            // ConsecutiveTime. Only DataAccessException is caught, so a non-numeric PARAMVALUE
            // propagates out of installPatch.
            SelectQuery sq = new SelectQueryImpl(new Table("SMConfiguration"));
            sq.addSelectColumn(new Column("SMConfiguration", "*"));
            sq.addSelectColumn(new Column("SMConfigurationParams", "*"));
            sq.addJoin(new Join("SMConfiguration","SMConfigurationParams",new String[]{"ID"},new String[]{"SMCONFIGURATION_ID"},Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("SMConfigurationParams", "PARAMNAME"), "apmRestartCount", QueryConstants.EQUAL));
            DataObject smObj = DataAccess.get(sq);
            if (!smObj.isEmpty())
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                updateQuery.setUpdateColumn("Manage",(Boolean) smObj.getFirstValue("SMConfiguration", "ENABLED"));
                updateQuery.setUpdateColumn("ConsecutiveTime", Integer.parseInt(smObj.getFirstValue("SMConfigurationParams","PARAMVALUE").toString()));
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "APM_COMM", QueryConstants.EQUAL));
                defAlarmRuleUpdateQueries.add(updateQuery);
            }
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE,"Error while constructing Queries for APM Communication rules",e);
        }

        // Each rule is managed unless its parameter is "true" in any case. STACK_ROLE_CHG also
        // needs STACKROLE_SUPPRESS_ALARM to be set, non-empty and not exactly "true". For example,
        // SWITCHSTACK_SUPPRESS_ALARM=false with STACKROLE_SUPPRESS_ALARM unset gives false for
        // STACK_ROLE_CHG and true for the other two stack rules.
        HashMap<String, String> serverParams = new HashMap<>();
        serverParams.put("STACK_NUM_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("STACK_ROLE_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("STACK_STATE_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("SD_SITE_DECOM", "DISABLE_SDWAN_DECOMMISSIONING_ALERTS");
        serverParams.put("SD_TUNNEL_DECOM", "DISABLE_SDWAN_DECOMMISSIONING_ALERTS");
        // Server parameters are reloaded so the getParameter calls below see the current file
        // values.
        NmsUtil.readServerParams();

        for(String ruleIdentifier : serverParams.keySet()) {

            String param = serverParams.get(ruleIdentifier);
            boolean propVal = !"true".equalsIgnoreCase(NmsUtil.getParameter(param));
            if("STACK_ROLE_CHG".equals(ruleIdentifier)) {
                boolean stackRoleSuppressAlarm = true;
                String stackRoleSA = NmsUtil.getParameter("STACKROLE_SUPPRESS_ALARM");
                if(stackRoleSA != null && !stackRoleSA.isEmpty()){
                    stackRoleSuppressAlarm = "true".equals(stackRoleSA);
                }
                propVal = propVal && !stackRoleSuppressAlarm;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
            updateQuery.setUpdateColumn("Manage",propVal);
            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,QueryConstants.EQUAL));
            defAlarmRuleUpdateQueries.add(updateQuery);
        }

       // These rules are the reverse of the ones above: managed only when the parameter is "true".
       serverParams = new HashMap<>();
       serverParams.put("MERAKI_NET_DECOM", "DECOMMISSIONED_MERAKI_NETWORK_ALERT");
       serverParams.put("MERAKI_DEV_DECOM", "DECOMMISSIONED_MERAKI_DEVICE_ALERT");

	   for(String ruleIdentifier : serverParams.keySet()) {
			String param = serverParams.get(ruleIdentifier);
			boolean propVal = "true".equalsIgnoreCase(NmsUtil.getParameter(param));
			UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
			updateQuery.setUpdateColumn("Manage", propVal);
			updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,QueryConstants.EQUAL));
			defAlarmRuleUpdateQueries.add(updateQuery);
		}
        // A TUNNEL_STATUS_THRESHOLD other than 1 enables VPN_TUNNEL_STATUS with that value as
        // TriggerSeverity; for example, 2 gives severity 2. An unset value or 1 adds nothing, and
        // a non-numeric one throws out of this method.
        if(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD") != null && Integer.parseInt(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD"))!= 1) {
            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
            updateQuery.setUpdateColumn("Manage",true);
            updateQuery.setUpdateColumn("TriggerSeverity",Integer.parseInt(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD")));
            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),"VPN_TUNNEL_STATUS",QueryConstants.EQUAL));
            defAlarmRuleUpdateQueries.add(updateQuery);
        }

        // BGP_PEER_CHG is managed unless disableBGPPeerStateAlert is "true" in
        // system_properties.conf; a missing file or key keeps it managed.
        HashMap<String, String> systemProps = new HashMap<>();
        systemProps.put("BGP_PEER_CHG", "disableBGPPeerStateAlert"); 
        Properties sysPropValues = loadSystemProps(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");     

        for(String ruleIdentifier : systemProps.keySet()) {			
			String propName = systemProps.get(ruleIdentifier);
			boolean propVal = Boolean.parseBoolean(sysPropValues.getProperty(propName,"false"));
			UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
			updateQuery.setUpdateColumn("Manage", !propVal);
			updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,QueryConstants.EQUAL));
			defAlarmRuleUpdateQueries.add(updateQuery);
		}

        return defAlarmRuleUpdateQueries;
	}

    /**
     * Reads the RuleType 3 AlarmProfile rows in ascending ProfileId order and keeps only the first
     * row for each RuleIdentifier, i.e. the lowest ProfileId. Values are kept as strings, so a
     * null column becomes "null". All RuleType 3 rows are then deleted. A failure before the
     * delete leaves the rows and returns what was gathered.
     */
    private HashMap<String, HashMap<String, String>> fetchDefRulesConfig() {

        HashMap<String, HashMap<String, String>> defRuleConfigs = new HashMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AlarmProfile"));
            sq.addSelectColumn(new Column("AlarmProfile", "*"));
            sq.setCriteria(new Criteria(new Column("AlarmProfile", "RuleType"), Integer.valueOf(3), QueryConstants.EQUAL));
            sq.addSortColumn(new SortColumn("AlarmProfile", "ProfileId", true));

            DataObject alarmProfileDO = DataAccess.get(sq);
            for (Iterator it = alarmProfileDO.getRows("AlarmProfile"); it.hasNext(); ) {
                Row row = (Row) it.next();
                String ruleIdentifier = (String)row.get("RuleIdentifier");
                if (!defRuleConfigs.containsKey(ruleIdentifier)) {
                    String manage = String.valueOf(row.get("Manage"));
                    String triggerSeverity = String.valueOf(row.get("TriggerSeverity"));
                    String consecutiveTime = String.valueOf(row.get("ConsecutiveTime"));
                    HashMap<String, String> ruleParams = new HashMap<>();
                    ruleParams.put("Manage", manage);
                    ruleParams.put("TriggerSeverity", triggerSeverity);
                    ruleParams.put("ConsecutiveTime", consecutiveTime);
                    defRuleConfigs.put(ruleIdentifier, ruleParams);
                }
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchDefRulesConfig() :: Successfully fetched default alarm rules configuration : " + defRuleConfigs);
            DataAccess.delete(new Criteria(new Column("AlarmProfile", "RuleType"), Integer.valueOf(3), QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.fetchDefRulesConfig() :: Exception while fetching default alarm rules configuration.", e);
        }
        return defRuleConfigs;
    }

    /**
     * Writes Manage, TriggerSeverity and ConsecutiveTime back by RuleIdentifier. A "null" severity
     * or time fails in parseInt, and the catch then ends the loop, leaving the rules after it
     * unrestored.
     */
    private void restoreDefRulesConfig(HashMap<String, HashMap<String, String>> defRuleConfigs) {

        try {
            for(String ruleIdentifier : defRuleConfigs.keySet()) {
                HashMap<String, String> ruleParams = defRuleConfigs.get(ruleIdentifier);
                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                updateQuery.setUpdateColumn("Manage", Boolean.parseBoolean(ruleParams.get("Manage")));
                updateQuery.setUpdateColumn("TriggerSeverity", Integer.parseInt(ruleParams.get("TriggerSeverity")));
                updateQuery.setUpdateColumn("ConsecutiveTime", Integer.parseInt(ruleParams.get("ConsecutiveTime")));
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), ruleIdentifier, QueryConstants.EQUAL));
                DataAccess.update(updateQuery);
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.restoreDefRulesConfig() :: Successfully restored default alarm rules configuration.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.restoreDefRulesConfig() :: Exception while restoring default alarm rules configuration.", e);
        }
    }

    /**
     * Returns empty Properties for a missing or unreadable file, so callers fall back to their own
     * defaults.
     */
    private Properties loadSystemProps(String fileName) {
        Properties props = new Properties();
        File propsFile = new File(fileName);
        if(propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.loadSystemProps() :: Exception while loading system properties from file: " + fileName, e);
            }
        }
        return props;
    }

    
    /**
     * Skipped when the FIPS lib folder is absent. Otherwise it backs up fips_wrapper.conf and the
     * cipher properties under names that include buildNumber, rewrites the wrapper classpath and
     * ciphers, and copies four jars into lib/fips_new. Any failure creates Patch/fips-failed.txt,
     * and fips-otherjars.txt is created in finally on every run that gets past the skip.
     * checkAndRevertFIPSFiles uses the same buildNumber-based names.
     */
    private void validateAndMigrateFIPSFiles() {
        if (!(new File(FileConstants.FIPS_LIB_JAR_FOLDER).exists())) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: FIPS not enabled in the installation. Hence skipping.");
            return;
        }
        try {
            // With buildNumber 128700 the backup is fips_128700_wrapper.conf. Files.copy without
            // options fails when that name already exists, which takes the fips-failed branch.
            Files.copy(Paths.get(FileConstants.CONF_ACTUALDIR + "fips_wrapper.conf"), Paths.get(FileConstants.CONF_ACTUALDIR + "fips_" + this.buildNumber + "_wrapper.conf"));
            updateFIPSWrapperConf();
            Files.copy(Paths.get(FileConstants.ITOM_CIPHER_PROPS), Paths.get(FileConstants.CONF_ACTUALDIR + "itom_ciphers_" + this.buildNumber + ".properties"));
            ITOMFIPSHandler.updateItomCiphersForFIPSMode();
            final String fipsPatchPath = FileConstants.LIB_DIR + File.separator + "fips_new";
            Files.createDirectories(Paths.get(fipsPatchPath));
            List<String> fipsCopyFileList = new ArrayList<String>();
            fipsCopyFileList.add("lib"+ File.separator + "bc-fips.jar" );
            fipsCopyFileList.add("lib"+ File.separator + "bcpkix-fips.jar");
            fipsCopyFileList.add("lib"+ File.separator + "bctls-fips.jar");
            fipsCopyFileList.add("lib"+ File.separator + "bcutil-fips.jar");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: Files to be copied :: {0}", fipsCopyFileList);
            for (String fipsCopyFile:fipsCopyFileList) {
                boolean copyStatus = false;
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: About to copy file :: {0}", fipsCopyFile);
                // "lib/bc-fips.jar" is cut after the first separator to "bc-fips.jar", so the jars
                // land directly in fips_new. A false copy status fails the migration like an
                // exception, so the fips-failed flag is written.
                copyStatus = OpmPostInvocationUtil.getInstance().copyBinaryFile(Paths.get(FileConstants.FIPS_TOOLS_FOLDER + File.separator + fipsCopyFile).toString(), Paths.get(fipsPatchPath + File.separator + fipsCopyFile.substring(fipsCopyFile.indexOf(File.separator) + 1)).toString());
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: copyStatus :: {0} for file {1}", new Object[]{copyStatus, fipsCopyFile});
                if (!copyStatus) {
                    throw new IOException("Unable to copy " + fipsCopyFile + " into " + fipsPatchPath);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: Exception while trying to migrate FIPS jars. ", ex);
            try {
                final String fipsFallBackFlag = FileConstants.PATCH_DIR + File.separator + "fips-failed.txt";
                Files.createFile(Paths.get(fipsFallBackFlag));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: Exception while trying to create fallback file for FIPS jar migration. ", e);
            }
        }
        finally {
            try {
                final String fipsOtherJarMigrationFlag = FileConstants.PATCH_DIR + File.separator + "fips-otherjars.txt";
                Files.createFile(Paths.get(fipsOtherJarMigrationFlag));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: Exception while trying to create other jar migration flag for FIPS dependent jar migration. ", ex);
            }
        }
    }
    
    /**
     * Uses the same read-then-overwrite pattern as the other wrapper edits; a missing
     * fips_wrapper.conf is logged and skipped.
     */
    private void updateFIPSWrapperConf() throws Exception {
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: Going to update fips_wrapper.conf.");
        String serverHome = UpdateManagerUtil.getServerDir();
        File fipsWrapperConfFile = Paths.get(serverHome, "conf", "fips_wrapper.conf").toFile();
        if(fipsWrapperConfFile.exists()) {
            try(InputStream wrapperStream = new FileInputStream(fipsWrapperConfFile);) {
                String presentContent = readAndUpdateFIPSWrapperFile(fipsWrapperConfFile);
                writeIntoFile(fipsWrapperConfFile, presentContent);
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: FIPS classpath arguments updated successfully.");
        } else {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.", new Object[]{fipsWrapperConfFile.getName(), fipsWrapperConfFile.getAbsolutePath()});
        }
    }
    
    /**
     * Renames the versioned jars in classpath entries 2010 to 2012 to unversioned names. Entry
     * 2012 is then switched to bcutil-fips.jar, whether just rewritten or already unversioned, and
     * bcpkix-fips.jar is appended as entry 2013. For example,
     * "2012=../lib/fips/bcpkix-fips-1.0.7.jar" ends as "2012=../lib/fips/bcutil-fips.jar" plus a
     * new 2013 line. The 2013 line is appended on every call.
     */
    private String readAndUpdateFIPSWrapperFile(final File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);) {
            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("wrapper.java.classpath.2010=../lib/fips/bc-fips-1.0.2.3.jar")) {
                    line = "wrapper.java.classpath.2010=../lib/fips/bc-fips.jar";
                } else if (line.trim().equals("wrapper.java.classpath.2011=../lib/fips/bctls-fips-1.0.14.jar")) {
                    line = "wrapper.java.classpath.2011=../lib/fips/bctls-fips.jar";
                } else if (line.trim().equals("wrapper.java.classpath.2012=../lib/fips/bcpkix-fips-1.0.7.jar")) {
                    line = "wrapper.java.classpath.2012=../lib/fips/bcpkix-fips.jar";
                }
                if (line.trim().equals("wrapper.java.classpath.2012=../lib/fips/bcpkix-fips.jar")) {
                    line = "wrapper.java.classpath.2012=../lib/fips/bcutil-fips.jar";
                }
                content.append(line);
                content.append("\n");
            }
            line = "wrapper.java.classpath.2013=../lib/fips/bcpkix-fips.jar";
            content.append(line);
            content.append("\n");
        }
        return content.toString();
    }
    
    /**
     * Acts only when the fips_<build>_wrapper.conf backup exists. It moves that backup over
     * fips_wrapper.conf, moves the cipher backup back when present, and deletes lib/fips_new and
     * both Patch flag files. A file that cannot be deleted is scheduled for deletion at JVM exit.
     */
    private void checkAndRevertFIPSFiles () {
        final File fipsWrapperBackupFile = new File(FileConstants.CONF_ACTUALDIR + "fips_" + this.buildNumber + "_wrapper.conf");
        final File itomCipherBackupFile = new File(FileConstants.CONF_ACTUALDIR + "itom_ciphers_" + this.buildNumber +".properties");
        if (!fipsWrapperBackupFile.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "checkAndRevertFIPSFiles() :: FIPS enabled in the installation. Proceeding to revert FIPS files.");
        try {
            Files.move(Paths.get(fipsWrapperBackupFile.getCanonicalPath()), Paths.get(FileConstants.CONF_ACTUALDIR + "fips_wrapper.conf"), StandardCopyOption.REPLACE_EXISTING);
            if (itomCipherBackupFile.exists()) {
                Files.move(Paths.get(itomCipherBackupFile.getCanonicalPath()), Paths.get(FileConstants.ITOM_CIPHER_PROPS), StandardCopyOption.REPLACE_EXISTING);
            }
            List<String> filesToDelete = new ArrayList<String>();
            filesToDelete.add(FileConstants.LIB_DIR + File.separator + "fips_new");
            filesToDelete.add(FileConstants.PATCH_DIR + File.separator + "fips-failed.txt");
            filesToDelete.add(FileConstants.PATCH_DIR + File.separator + "fips-otherjars.txt");
            for(String fileToDeleteStr:filesToDelete) {
                File fileToDelete = new File(fileToDeleteStr);
                if (fileToDelete.exists()) {
                    if (fileToDelete.isDirectory()) {
                        OpmPostInvocationUtil.getInstance().deleteDirectory(fileToDeleteStr);
                    }
                    else {
                        boolean deleteStatus = fileToDelete.delete();
                        if (!deleteStatus) {
                            LOGGER.log(Level.INFO, "checkAndRevertFIPSFiles() :: Deletion failed for {0}. Trying to delete on exit.", fileToDeleteStr);
                            fileToDelete.deleteOnExit();
                        }
                        else {
                            LOGGER.log(Level.INFO, "checkAndRevertFIPSFiles() :: Successfully deleted {0}.", fileToDeleteStr);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndRevertFIPSFiles() :: Exception while trying to revert fips files. ", ex);
        }
    }
    
    /**
     * Configured means ADSProductDetails has a row whose INTEGRATED_PRODUCT_NAME equals the fixed
     * name in the criteria; errors return false.
     */
    private boolean isLog360configured() {
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor isLog360configured started");
        boolean isLog360configured = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
            sq.addSelectColumn(new Column("ADSProductDetails", "*"));
            Criteria tagNameCriteria = new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), "ManageEngine EventLog Analyzer", QueryConstants.EQUAL);
            sq.setCriteria(tagNameCriteria);
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                isLog360configured = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor isLog360configured: " + isLog360configured);
        return isLog360configured;
    }

    /**
     * Adds a LOG360_FEATURE usage row, with the current time as StartDate, only when the
     * integration is configured and no such row exists.
     */
    private void addMETrackUsageForLog360() {
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor addMETrackUsageForLog360 started");
        if (isLog360configured()) {
            DataObject featureDO = new WritableDataObject();
            try {
                SelectQuery sq = new SelectQueryImpl(new Table("METrackFeatureUsage"));
                sq.addSelectColumn(new Column("METrackFeatureUsage", "*"));
                Criteria featureNameCriteria = new Criteria(new Column("METrackFeatureUsage", "FeatureName"), "LOG360_FEATURE", QueryConstants.EQUAL);
                sq.setCriteria(featureNameCriteria);
                DataObject dObj = DataAccess.get(sq);
                if ((dObj == null) || (dObj.isEmpty())) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor addMETrackUsageForLog360: METrackFeatureUsage table does not contain entry for Log360 hence adding new entry");
                    Row row = new Row("METrackFeatureUsage");
                    row.set("FeatureName", "LOG360_FEATURE");
                    row.set("StartDate", new Timestamp(System.currentTimeMillis()));
                    featureDO.addRow(row);
                    DataAccess.add(featureDO);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor addMETrackUsageForLog360 ends");
    }
    
    /**
     * Deletes the listed self-signed certificate store files under conf when present; a failure
     * logs one message without the exception.
     */
    private void deleteItomSelfSignedfile() {
        String[] itomSelfSignedFilePath = {PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned.pfx",
                PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned.bcfks",
                PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned_old.pfx",
                };
        try {
            for (int i =0;i<itomSelfSignedFilePath.length;i++) {
                File path =new File (itomSelfSignedFilePath[i]);
                if(path.exists()) {
                    path.delete();
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting Selfsignedfile");
        }
    }

    /**
     * Rewrites the PostgreSQL template, its dbconfig backup and the SQL Server template under
     * conf/OpManager with readAndUpdateBackupDBPConf; a missing file is logged and skipped.
     */
    private void updateBackupDatabaseParamsConf() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: Going to update database params backup conf files.");
            String serverHome = UpdateManagerUtil.getServerDir();
            List<String> filePathList = new ArrayList<String>();
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "POSTGRESQL"+File.separator+"database_params.conf");
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "POSTGRESQL"+File.separator+"database_params_dbconfig.conf.bkp");
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "MicrosoftSQL"+File.separator+"database_params.conf");
            for (String filePath:filePathList) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: Going to update {0}.", filePath);
                File pgBackupDBPConfFile = Paths.get(filePath).toFile();
                if (pgBackupDBPConfFile.exists()) {
                    try (InputStream wrapperStream = new FileInputStream(pgBackupDBPConfFile);) {
                        String presentContent = readAndUpdateBackupDBPConf(pgBackupDBPConfFile);
                        writeIntoFile(pgBackupDBPConfFile, presentContent);
                    }
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: {0} backup updated successfully.", filePath);
                } else {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: {0} is not present in the location {1}, hence skipping the updation.", new Object[]{pgBackupDBPConfFile.getName(), pgBackupDBPConfFile.getAbsolutePath()});
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: Exception while trying to updateBackupDatabaseParamsConf. ", ex);
        }
    }
    
    private String readAndUpdateBackupDBPConf(final File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);) {
            String line = "";
            boolean isMSSQLBackupFile = f.getAbsolutePath().endsWith(File.separator+"MicrosoftSQL"+File.separator+"database_params.conf");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: isMSSQLBackupFile :: {0} :: buildNumber :: {1}",  new Object[]{isMSSQLBackupFile, this.buildNumber});
            while ((line = br.readLine()) != null) {
                if((isMSSQLBackupFile) && (line.trim().startsWith("url=jdbc:sqlserver:"))) {
                    if (this.buildNumber < 128510) {
                        if (!line.trim().contains(";encrypt=")){
                            line = line + (line.endsWith(";") ? "" : ";") + "encrypt=false";
                        }
                        if (!line.trim().contains(";connectRetryCount=")){
                            line = line + (line.endsWith(";") ? "" : ";") + "connectRetryCount=0";
                        }
                    }
                    if (this.buildNumber >= 128510 && this.buildNumber < 128524) {
                        if (!line.trim().endsWith(";connectRetryCount=0")){
                            line = line + (line.endsWith(";") ? "" : ";") + "connectRetryCount=0";
                        }
                    }
                }
                if (line.trim().equals("mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB") || line.trim().equals("mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB;encrypt=false")) {
                    line = "mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB;encrypt=false;connectRetryCount=0";
                }
                content.append(line);
                content.append("\n");
            }
        }
        return content.toString();
    }

    /**
     * For builds below 128401 with isAllowDBChanges set, adds skipOldFOSCheck to SystemSettings,
     * encrypted with the OLDFOS_KEY module key. The value is "true" when failover details hold
     * more than one entry, else "false". Errors are printed.
     */
    private void disableOldFos() throws Exception {
        boolean skipOldFOSChk = false;
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.disableOldFos() :: isAllowDBChanges : {0}", Boolean.getBoolean("isAllowDBChanges"));
            if ((this.buildNumber < 128401) && (Boolean.getBoolean("isAllowDBChanges"))) {
                skipOldFOSChk = OpmPostInvocationUtil.getFailoverDetails(false).size() > 1; // skip only if more than one FO server is present
                LOGGER.log(Level.INFO, MessageFormat.format("OpmPatchPostProcessor.disableOldFos() ::  can we skip [{0}], does the old fos configured ? {1}", skipOldFOSChk, skipOldFOSChk));
                final ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
                String key = itomSecUtil.getModuleSpecificEARKey("OLDFOS_KEY");
                final DataObject dataObj = DataAccess.constructDataObject();
                final Row row = new Row("SystemSettings");
                row.set("PROPNAME", "skipOldFOSCheck");
                row.set("PROPVAL", itomSecUtil.encryptWithKey(key, (skipOldFOSChk ? "true" : "false")));
                dataObj.addRow(row);
                DataAccess.add(dataObj);
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.disableOldFos() :: :: SystemSettings->skipOldFOSCheck property saved successfully as false");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets CLEANUP_DEFAULT_TEMP_DIR=true in Startup.properties while keeping other entries.
     * Properties.store rewrites the file, so comments and original key order are not kept. A
     * missing file leaves everything unchanged.
     */
    private void addTempDirCleanupProp() {
        try {
            File startupPropsFile = new File(UpdateManagerUtil.getServerDir()+File.separator+"conf"+File.separator+"OpManager"+File.separator+"Startup.properties");
            if(startupPropsFile.exists()){
                Properties startupProps = new Properties();
                try(FileInputStream fis = new FileInputStream(startupPropsFile)){
                    startupProps.load(fis);
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addTempDirCleanupProp() :: Exception occurred while loading the startup properties file. ", e);
                    return;
                }
                startupProps.setProperty("CLEANUP_DEFAULT_TEMP_DIR", "true");
                try(FileOutputStream fos = new FileOutputStream(startupPropsFile)){
                    startupProps.store(fos, null);
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addTempDirCleanupProp() :: CLEANUP_DEFAULT_TEMP_DIR property added successfully in Startup.properties file. ");
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addTempDirCleanupProp() :: Exception occurred while updating the startup properties file. ", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addTempDirCleanupProp() :: Exception occurred while adding the temp dir cleanup property. ", e);
        }
    }

    /**
     * When the QPM pre check skip is enabled, stores the given state and the current build
     * in {@code skip_qpm_pre_check.properties}.
     *
     * @param state the state of the QPM Pre Check Skip
     */
    private void checkAndDisableQPMPreCheckSkip(boolean state) {
        // Acts only when is.qpm.pre.check.skip.enabled is set, and creates the file when missing.
        // It sets IS_ENABLED to the state and appends "<BaseBuildNumber>-<ppmBuildNumber>, " to
        // the revert list for true or the install list for false. For example, base 100 and PPM
        // 200 append "100-200, ".
        try {
            if (Boolean.getBoolean("is.qpm.pre.check.skip.enabled")) {
                LOGGER.log(Level.INFO,
                        "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Proceeding to disable the QPM pre check skip :: {0}",
                        Boolean.valueOf(state));
                File file = new File(FileConstants.CONF_ACTUALDIR + "skip_qpm_pre_check.properties");
                Properties properties = new Properties();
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
                    properties.setProperty("IS_ENABLED", String.valueOf(state));
                    if (state) {
                        properties.setProperty("qpm.pre.check.skip.revert.versions",
                                properties.getProperty("qpm.pre.check.skip.revert.versions", "") + System.getProperty("BaseBuildNumber") + "-" + System.getProperty("ppmBuildNumber") + ", ");

                    } else {
                        properties.setProperty("qpm.pre.check.skip.install.versions",
                                properties.getProperty("qpm.pre.check.skip.install.versions", "") + System.getProperty("BaseBuildNumber") + "-" + System.getProperty("ppmBuildNumber") + ", ");

                    }
                    LOGGER.log(Level.INFO,
                            "OpmPatchPostProcessor.checkAndDisableQPMPreCheckSkip() :: Updated properties :: {0}",
                            properties);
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
        // For OPMMSP only: sums ALLOCATION_COUNT and USAGE_COUNT over each customer's WLC and URL
        // rows, deletes those rows from the table, and builds one Lite row per customer. For
        // example, WLC 5/2 and URL 3/1 give Lite 8/3. The customer's selected rows are removed
        // from dObj before its Lite row is added, and dObj then goes to DataAccess.add.
        try {
            String productType = System.getProperty("proType", "");
            if (productType.equals("OPMMSP")) {
                LOGGER.log(Level.INFO,
                        "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  " +
                                "Going to delete WLC & URL elements from CustomerLicenseAllocation table and update with Lite element.");

                SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomerLicenseAllocation"));
                selectQuery.addSelectColumn(new Column("CustomerLicenseAllocation", "*"));
                Criteria elementCriteria = new Criteria(new Column("CustomerLicenseAllocation", "ELEMENT"),
                        new String[]{"WLC", "URL"}, QueryConstants.IN);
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

                    // merge adds to the running total per customer, so a customer with both
                    // elements gets one summed entry.
                    liteDeviceAllocationMap.merge(customerID, allocationCount, Integer::sum);
                    liteDeviceUsageMap.merge(customerID, usedCount, Integer::sum);
                }

                DataAccess.delete("CustomerLicenseAllocation", elementCriteria);

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMSPLicenseAllocation()::  " +
                        "Deleted WLC & URL elements from CustomerLicenseAllocation table.");

                for (Map.Entry<Long, Integer> entry : liteDeviceAllocationMap.entrySet()) {
                    long customerId = entry.getKey();

                    Criteria customerCriteria = new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerId, QueryConstants.EQUAL);
                    dObj.deleteRows("CustomerLicenseAllocation", customerCriteria);

                    Row liteLicenseAllocationRow = new Row("CustomerLicenseAllocation");

                    liteLicenseAllocationRow.set("CUSTOMERID", customerId);
                    liteLicenseAllocationRow.set("ELEMENT", "Lite");
                    liteLicenseAllocationRow.set("ALLOCATION_COUNT", entry.getValue());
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
        // Sets LICENSE_CHECK_SKIP_PERIOD to "-1" for the listed editions, compared ignoring case;
        // other editions are left alone.
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.resetLicenseSkipStatus()::  Going to reset license skip period.");

            String productType = System.getProperty("proType", "");
            if (productType.equalsIgnoreCase("Essential") || productType.equalsIgnoreCase("Professional") ||
                    productType.equalsIgnoreCase("Standard") || productType.equalsIgnoreCase("OPMMSP") ||
                    productType.equalsIgnoreCase("Enterprise") || productType.equalsIgnoreCase("OPMPLUS") ||
                    productType.equalsIgnoreCase("OPMPLUSEnterprise")) {
                UpdateQuery updQry = new UpdateQueryImpl("SystemSettings");
                updQry.setUpdateColumn("PROPVAL", "-1");

                Criteria propNameCriteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "LICENSE_CHECK_SKIP_PERIOD", QueryConstants.EQUAL);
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
        // Changes only an EVENTS interval of exactly 7, so a customised value is kept. A missing
        // EVENTS row ends in the catch.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DatabaseMaintenance"));
            sqi.addSelectColumn(new Column("DatabaseMaintenance", "*"));
            Criteria selCrit =
                    new Criteria(new Column("DatabaseMaintenance", "TABLETYPE"), "EVENTS", QueryConstants.EQUAL);
            sqi.setCriteria(selCrit);
            DataObject obj = DataAccess.get(sqi);
            Row r = obj.getFirstRow("DatabaseMaintenance");
            int currentLimit = (Integer) r.get("CLEANUPINTERVAL");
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
        // Renames each listed table to <name>_<suffix>, using sp_rename on SQL Server and ALTER
        // TABLE ... RENAME TO elsewhere, through executeQuery. dropIndexes then runs against the
        // renamed tables. Errors only log.
        try {
            List<String> renameQueries = new ArrayList<>();

            LOGGER.log(Level.INFO, "ALARM ESCALATION ->> Renaming existing escalation tables for dd migration :: " + faultTablesToMigrate);

            for (String table : faultTablesToMigrate) {
                String newTableName = table + "_" + faultMigrationTimestamp;
                String query = ITOMDBParamUtil.getInstance().isMSSQL()
                        ? "EXEC sp_rename '" + table + "', '" + newTableName + "'"
                        : "ALTER TABLE " + table + " RENAME TO " + newTableName;

                renameQueries.add(query);
            }
            executeQuery(renameQueries, "Exception occurred while renaming tables :");

            dropIndexes();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ALARM ESCALATION: Error while renaming escalation tables", e);
        }
    }

    /**
     * Drops the indexes of the renamed escalation tables.
     */
    private void dropIndexes() {

        // Index names are fixed. On SQL Server DROP INDEX names the renamed table; elsewhere the
        // index name alone is enough. The first failing drop ends executeQuery, so the drops after
        // it, in HashMap order, are skipped.
        Map<String, String> indexTableMap = new HashMap<>();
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
        // Reads all rows of the backup table and maps the known columns into a new row of the
        // table named in the backup name; all rows go in one DataAccess.add. "AlertPolicyObject_x"
        // also contains "PolicyObject", which is why that branch excludes it. A failure is only
        // logged.
        String query = "SELECT * FROM " + backupTable;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            LOGGER.log(Level.INFO, "ALARM ESCALATION: Restoring data from :" + backupTable + " ResultSet : " + rs);

            DataObject data = DataAccess.constructDataObject();

            while (rs.next()) {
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
        // Runs the queries in order on one connection and statement; the first failure ends the
        // loop, so the remaining queries do not run.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement stmt = connection.createStatement()) {
            for (String query : queries) {
                stmt.executeUpdate(query);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ALARM ESCALATION : " + errorMessage, e);
        }
    }

    /**
     * Writes encrypt.user.password=false into the extended persistence configuration; installPatch
     * calls it only on RMM central servers below build 128581.
     */
    private void handleRMMCentralLoginEncryptionChanges() {
        try {
            HashMap<String, String> confNameVsValue = new HashMap<>();
            confNameVsValue.put("encrypt.user.password", "false");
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
        // Same mapping as migrateAssetDetailsToReportsTable, but from SDPODAssetMap under the
        // SDPOD TPI id. Each resource is closed in its own try, so one failed close does not skip
        // the others.
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateAssetDetailsToReportsTableForSDPOD() :: Going to migrate table entries");

            long tpiId = getTPIIDforSDPOD();

            if (tpiId != -1) {
                String queryforSDPOD = "select mo.MOID,mo.DISPLAYNAME,map.ASSETID from managedobject mo "
                        + "INNER JOIN SDPODAssetMap map on map.moid=mo.MOID";

                con = RelationalAPI.getInstance().getConnection();
                stmt = con.prepareStatement(queryforSDPOD);

                rs = stmt.executeQuery();

                DataObject dobj = DataAccess.constructDataObject();
                while (rs.next()) {
                    String moId = String.valueOf(rs.getLong("MOID"));
                    String name = rs.getString("DISPLAYNAME");
                    String ciId = String.valueOf(rs.getLong("ASSETID"));

                    Row dtRow = new Row(TPI_CISYNC_REPORT_TABLE);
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




    /**
     * Returns the ID of the first TPISettings row with PRODUCTNAME SDPOD, or -1 when none exists
     * or the lookup fails.
     */
    private long getTPIIDforSDPOD() {
        long tpiID = -1;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings", "*"));
            Criteria ProductNameCriteria = new Criteria(new Column("TPISettings", "PRODUCTNAME"), "SDPOD", QueryConstants.EQUAL);
            sq.setCriteria(ProductNameCriteria);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("TPISettings");
            if (row != null && row.get("ID") != null) {
                tpiID = (Long) row.get("ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.getTPIIDforSDPOD() :: Exception occurred while getting TPIID :: ", e);
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getTPIIDforSDPOD() :: getting tpiid for the SDP OD :: {0} ", new Object[]{tpiID});
        return tpiID;
    }

    /**
     * A suffix of "_1234" renames Alert to "Alert__1234", the name migrateAlertTable later selects
     * from. Failures only log.
     */
    private void renameAlertTable() {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String query = "";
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

    /**
     * Adds a SeqGenState row for Alert.ID whose CURRENTBATCHEND is the first StartID in
     * BatchStartId, or 0 when that table is empty. Failures go to the fault error log.
     */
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

    /**
     * Reads the renamed Alert table 1000 rows per fetch and inserts each row separately, so a
     * failing insert is logged and skipped. Messages over 4000 characters are cut to 3996 plus
     * "...", 3999 in all. A null EVENTTYPE becomes "-" and a null WHO "Unacknowledge". CYCLE_ID is
     * successful inserts so far plus one, and ELEMENTID copies POLLID only for event types
     * starting with "Interface". A null MMESSAGE throws outside the per-row try and ends the copy.
     */
    private void migrateAlertTable() {
        LOGGER.info("Starting Alert table migration...");
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        long probeId = getProbeId();
        try {
            con = RelationalAPI.getInstance().getConnection();
            ps = con.prepareStatement("select * from Alert_" + this.faultMigrationTimestamp);
            ps.setFetchSize(1000);
            rs = ps.executeQuery();

            int count = 0;
            while (rs.next()) {
                DataObject newAlertObj = DataAccess.constructDataObject();
                Row alertRow = new Row("Alert");
                String message = rs.getString("MMESSAGE");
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
                alertRow.set("CYCLE_ID", count + 1L);
                alertRow.set("CYCLE_STARTTIME", -1);
                alertRow.set("START_SEVERITY", -1);
                alertRow.set("ACKBY", -1);
                alertRow.set("ACKAT", -1);
                alertRow.set("ELEMENTID", eventType.startsWith("Interface") ? rs.getLong("POLLID") : -1L);
                alertRow.set("PROBEID", probeId);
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

    /**
     * On a probe, returns the PROBEID of the first ManagedObject of TYPE Region; other roles, no
     * row or an error give -1.
     */
    private long getProbeId() {
        long probeId = -1;
        if (NmsUtil.getServerRole() == 2) {
            try {
                Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "Region", QueryConstants.EQUAL);
                DataObject dataObject = DataAccess.get("ManagedObject", crit);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ManagedObject");
                    probeId = row.getLong("PROBEID");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.getProbeId() :: Exception while getting probeId", e);
            }
        }
        return probeId;
    }

    /**
     * Includes conf/database_params.conf only on PgSQL installs, plus both PostgreSQL templates
     * under conf/OpManager on every install. Each existing file gets one more ext_username line
     * per run.
     */
    private void updateExtUserInDBParamsConf() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateExtUserInDBParamsConf() :: Going to update database params backup conf files.");
            String serverHome = UpdateManagerUtil.getServerDir();
            List<String> filePathList = new ArrayList<>();
            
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

    /**
     * Copies the file unchanged and appends "ext_username=extuser" as the last line, without
     * checking for an existing entry.
     */
    private String readAndUpdateExtUserInDBPConfFile(File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr);) {
            String line = "";
            while((line = br.readLine()) != null) {
                content.append(line);
                content.append("\n");
            } 
            content.append("ext_username=extuser").append("\n");
        }
        return content.toString();
    }

    /**
     * For CATEGORY_ID 3, CONFIG_VALUE is split on "_" and three parts go to MOID, SUBCATEGORY and
     * CONFIG_VALUE; for example, "12_cpu_5" gives 12, cpu and 5. Values with another part count
     * are left alone. Other categories only decide whether the bulk update runs, copying
     * CONFIG_VALUE into a null MOID for categories 1, 4, 5, 6 and 7. A non-numeric value there
     * throws in Long.valueOf and ends the migration.
     */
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
                        if(splitConfigValue.length == 3){
                            UpdateQuery updateQuery = new UpdateQueryImpl("ALARM_SUPPRESSSION_CONFIG");
                            updateQuery.setUpdateColumn("CONFIG_VALUE", splitConfigValue[2]);
                            updateQuery.setUpdateColumn("SUBCATEGORY",splitConfigValue[1]);
                            updateQuery.setUpdateColumn("MOID",splitConfigValue[0]);
                            updateQuery.setCriteria(new Criteria(new Column("ALARM_SUPPRESSSION_CONFIG", "CONFIG_ID"), selectrow.getLong("CONFIG_ID"), QueryConstants.EQUAL));
                            DataAccess.update(updateQuery);
                        }
                    }else{
                        noParentIDs.add(Long.valueOf(configValue));
                    }
                }
                LOGGER.log(Level.INFO, "migrateSuppressionConfigValue :: Successfully migrated CONFIG_VALUES in ALARM_SUPPRESSSION_CONFIG for suppression type monitors.");
                
                if(!noParentIDs.isEmpty()) {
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

    /**
     * Writes a default snapconfig-props.xml with an empty template-snap-mapping, creating the
     * snap-config directory when missing. An existing file is overwritten.
     */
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
        if (!snapconfigPropsFile.getParentFile().exists()) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.doChangesForConfFW() :: snap-config directory does not exist. Hence creating the directory.");
            snapconfigPropsFile.getParentFile().mkdirs();
        }

        try (FileWriter fw = new FileWriter(snapconfigPropsFile)) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.doChangesForConfFW() :: Writing default content to snapconfig-props.xml file.");
            fw.write(snapConfigContent);
            fw.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.doChangesForConfFW() :: Exception occurred while updating the snapconfig-props.xml file. ", e);
        }
    }

    /**
     * Audits the customer_config_changes properties file and then deletes it. The delete runs even
     * when loading or auditing failed, so the contents are audited at most once.
     */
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
     
                boolean deleteStatus = customerConfigChangesPropsFile.delete();
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: Trying to delete customerConfigChangesPropsFile {0}. Delete status :: {1}", new Object[]{customerConfigChangesPropsFile.getAbsolutePath(), deleteStatus});
            } else {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: customerConfigChangesPropsFile {0} does not exists.", customerConfigChangesPropsFile.getAbsolutePath());
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.checkAndAuditCustomerConfigChangesInDB() :: Exception occurred ", e);
        }
    }



    /**
     * Sets MOID from CONFIG_VALUE for every CATEGORY_ID 2 row in one statement, replacing any MOID
     * already there. A non-numeric value makes the database reject the statement, and that is
     * logged.
     */
    private void migrateSuppressionInterfaceClm() {
        try {
            LOGGER.log(Level.INFO, "migrateSuppressionInterfaceClm :: Going to migrate MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface)");

            String updateQuery = "UPDATE ALARM_SUPPRESSSION_CONFIG " + "SET MOID = CAST(CONFIG_VALUE AS BIGINT) " + "WHERE CATEGORY_ID = 2";
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
                int rowsUpdated = stmt.executeUpdate(updateQuery);
                LOGGER.log(Level.INFO, "migrateSuppressionInterfaceClm :: Successfully migrated MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface). Rows updated: " + rowsUpdated);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "migrateSuppressionInterfaceClm :: Error occurred while migrating MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface) ", e);
        }
    }

    /**
     * Skipped when the isSmartUpgrade environment variable is "true" in any case. Otherwise it
     * deletes the UpgradeManager folders of the server and its AppManager directory. With no
     * criteria set, every EEUPGRADEDETAILS row then gets STATUS 500 and UPGRADESKIPENABLED false.
     */
    public void handleUMStatusUpdate()
    {
        try
        {
            String isSmartUpgrade = System.getenv("isSmartUpgrade");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.handleUMStatusUpdate() :: isSmartUpgrade [ {0} ]", isSmartUpgrade);
            if ("true".equalsIgnoreCase(isSmartUpgrade))
            {
                return;
            }
            String opmCleanupFolder = System.getProperty("server.dir") + File.separator + "UpgradeManager";
            String apmCleanupFolder = System.getProperty("server.dir") + File.separator + "AppManager" + File.separator + "UpgradeManager";
            OpmPostInvocationUtil.getInstance().deleteDirectory(opmCleanupFolder);
            OpmPostInvocationUtil.getInstance().deleteDirectory(apmCleanupFolder);
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUPGRADEDETAILS");
            updateQuery.setUpdateColumn("STATUS", 500);
            updateQuery.setUpdateColumn("UPGRADESKIPENABLED", false);
            DataAccess.update(updateQuery);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.handleUMStatusUpdate() :: Exception occurred while updating the upgrade manager status ", e);
        }
    }

    /**
     * Adds LOG360_PROTOCOL and LOG360_PORT rows to TPIProps for the TPI_LOG360 service, skipping
     * when either value is null. If the service is not found, the rows carry TPIID -1.
     */
    private void addLog360DetailsToProps(String protocol, String port){
        try{
            if(protocol==null || port==null){
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Log360 protocol or port is invalid. Hence not adding to TPIProps table.");
                return;
            }
            Long tpiId = getTPIID("TPI_LOG360");
            DataObject writeDO = DataAccess.constructDataObject();
            Row row = new Row("TPIProps");
            row.set("PROPERTY","LOG360_PROTOCOL");
            row.set("VALUE",protocol);
            row.set("TPIID",tpiId);
            writeDO.addRow(row);
            row = new Row("TPIProps");
            row.set("PROPERTY","LOG360_PORT");
            row.set("VALUE",port);
            row.set("TPIID",tpiId);
            writeDO.addRow(row);
            DataAccess.add(writeDO);
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Successfully added log360 props data for tpiID :: "+tpiId);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Exception occurred while adding log360 props data ",e);
        }
    }
    /**
     * Returns the ID of the first TPISettings row with the given PRODUCTNAME, or -1 when none
     * exists or the lookup fails.
     */
    public long getTPIID(String productName)
    {
        long tpiID = -1;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings","*"));
            Criteria ProductNameCriteria =
                    new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL);
            sq.setCriteria(ProductNameCriteria);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("TPISettings");
            if (row != null && row.get("ID")!=null) {
                tpiID  = (Long) row.get("ID");
            }
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor | getTPIID() :: tpiID - "+tpiID);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor | getTPIID() :: Exception occurred while getting tpiid ",e);
        }
        return tpiID;
    }

    /**
     * Finds the Region ManagedObject named by the probe's DMS id and publishes its DISPLAYNAME as
     * msp.probe.tray.display.name. An empty id, no row or an empty name leaves the property unset.
     */
    private void fetchAndSetMSPProbeDisplayName() {
        try {
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Going to fetch MSP probe display name and configure the property");
            String edition = System.getProperty("proType","");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Edition fetched from properties :: {0}", edition);
            // Only probe servers (role 2) of the MSP or RMM editions carry a probe display name
            if (NmsUtil.getServerRole() != 2 || (!"OPMMSP".equals(edition) && !"RMM".equals(edition))) {
                return;
            }
            String dmsId = OpmPostInvocationUtil.getProbeName();
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID obtained :: {0}", dmsId);
            if (dmsId != null && !dmsId.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedObject"));
                selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
                selectQuery.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), dmsId, QueryConstants.EQUAL).and(new Criteria(new Column("ManagedObject", "TYPE"), "Region", QueryConstants.EQUAL)));
                DataObject dObject = DataAccess.get(selectQuery);
                if (!dObject.isEmpty()) {
                    Row row = dObject.getRow("ManagedObject");
                    String displayName = (String) row.get("DISPLAYNAME");
                    if(displayName!=null && !displayName.isEmpty()) {
                        System.setProperty("msp.probe.tray.display.name", displayName);
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID :: {0} :: probeDisplayName set to :: {1}", new Object[]{dmsId, displayName});
                    }
                } else{
                    LOGGER.log(Level.WARNING, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: No ManagedObject row found for DMSID :: {0}", dmsId);
                }
            }
            else{
                LOGGER.log(Level.WARNING, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID is empty. Hence skipping");
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Exception occurred while fetching MSP probe display name",e);
        }
    }

    /**
     * Removes every line of conf/customer-config.xml that mentions FailOverDBCrashHandler,
     * rewriting the file only when at least one was found. Only the matching lines are dropped. A
     * missing file ends in the catch.
     */
    private void removeFOSDBCrashPropFromCustomerConfig() {
        File customerConfFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "customer-config.xml");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Going to parse [ {0} ] for removing unused props", customerConfFile.getAbsolutePath());
        StringBuilder content = new StringBuilder();
        boolean canWrite = false;
        try (FileReader fr = new FileReader(customerConfFile); BufferedReader br = new BufferedReader(fr)){
            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.contains("com.zoho.mickey.db.adapter.FailOverDBCrashHandler")) {
                    canWrite = true;
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Found the prop for FailOverDBCrashHandler. Hence removing the prop from customer-config.xml");
                    continue;
                }
                content.append(line);
                content.append("\n");
            }
            if (canWrite) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Going to write the updated content into {0}", customerConfFile.getAbsolutePath());
                writeIntoFile(customerConfFile, content.toString());
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Updated successfully.");
            }
            else{
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: No prop found for FailOverDBCrashHandler. Hence no update needed.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Exception occurred while reading the customer config file. ",e);
        }
    }
}
