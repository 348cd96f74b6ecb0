package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

/**
 * Patch post-processor that adds product-specific configuration, database and file migrations
 * around the parent's install steps. Most steps are limited by the build number being upgraded
 * from.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    private int buildNumber;
    private static String mode                       = null;
    /**
     * Computed once when the class loads, from the os.name system property.
     */
    private static boolean isWindows                 = System.getProperty("os.name")
                                                                .trim()
                                                                .toLowerCase(Locale.ENGLISH)
                                                                .indexOf("windows") >= 0;
    private static Properties migrationProps         = new Properties();
    private static String patchDir                   = null;
    private int fipsFileMigratedVersion              = 128721;
    private int dtsMigrationVersion                  = 128581;
    private int alertTableMigrationVersion           = 128595;
    private String faultMigrationTimestamp           = "";
    private int defRulesMigration                    = 128707;
    private static final String TPI_CISYNC_REPORT_TABLE = "TPICISYNCREPORT";
    private static final String SDP_PRODUCT_NAME = "SDPRESTAPI";
    private static final String SDP_MSP_PRODUCT_NAME = "SDPMSPRESTAPI";
    private static int escalationTablesMigration      = 128580;
    private static int suppressionColumnMigration     = 128656;
    private static int suppressionIntfClmMigration    = 128689;
    /**
     * Fault tables whose data is restored from timestamp-suffixed copies when upgrading from below
     * escalationTablesMigration.
     */
    private static List<String> faultTablesToMigrate = Arrays.asList(
            "POLICYUSERPROPS",
            "PolicyObject",
            "DBPOLICY",
            "PolicyActionCondition",
            "PolicyScheduleTime",
            "AlertPolicyObject");


    @Override
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        // Boolean.getBoolean reads a JVM system property, so unless isAllowDBChanges is set to
        // "true", the flag META_DD_XML_CHANGES_DONE is raised before the parent runs its meta data
        // dictionary step.
        if (!Boolean.getBoolean("isAllowDBChanges")) {
            LOGGER.log(Level.INFO, "Going to set the system property META_DD_XML_CHANGES_DONE to true.");
            System.setProperty("META_DD_XML_CHANGES_DONE", "true");
        }
        return super.initMickeyAndApplyMedataDDChanges();
    }

    @Override
    public int preInstall(Properties p) throws Exception {
        LOGGER.log(Level.INFO, "Entering Into :: OpmPatchPostProcessor :: preInstall");
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.preInstall() :: Started");
        loadPPMMigrationProperties();
        doUmaskChangesforPGMigration(p);
        SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
        String postStartTime = sf.format(new Date());
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: PreInstall started at : "+postStartTime);
        // This is set after the file is loaded, so it replaces any start time kept from an earlier
        // run.
        migrationProps.setProperty("PostProcessStartedAt",postStartTime);
        mode = p.getProperty("mode");
        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("skipOpmPreProcessor", "true");
        String subProductName   = UpdateManager.getSubProductName("conf");
        if(subProductName != null){
        	System.setProperty("subProductName", subProductName);
        }
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor Properties ::::"+p);
        String patchVersion   = p.getProperty("patchversion");
        String context        = p.getProperty("context", "BE");        
        // buildNumber is set only here, and installPatch relies on it for every version check. If
        // preInstall has not run, it stays 0 and every "buildNumber < N" step runs.
        buildNumber           = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor buildNumber ::::"+buildNumber);
        try
        {
        	// A failure in this migration is printed and does not stop preInstall.
        	new ProcessorBasedMigration().updateChanges(null,null,null,null);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));
        initializeServerRole();
        NFAPatchChangesForPostProcessor.getInstance().checkAndCopyCStoreExtensionFiles();
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.preInstall() :: Started");
        return super.preInstall(p);
    }

    /**
     * This reads Patch/PPMMigrationStatus.properties into the shared migrationProps. If the file
     * is missing or unreadable, the error is printed and the existing values stay. The stream is
     * always closed.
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
     * The role comes from the serverRole entry. InitializeProbe gives 2 and InitializeCentral
     * gives 1. A missing or unknown value gives 0, standalone.
     */
    private void initializeServerRole(){
        Properties p = NmsUtil.loadInterfacesList();
        String serverRoleImpl   = p.getProperty("serverRole");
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
    @Override
    public void installPatch(Properties p) throws Exception {
    	OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Started");
       // Customer config changes in the database are audited only when upgrading from below
       // 128689.
       if(buildNumber < 128689) {
			checkAndAuditCustomerConfigChangesInDB();
       }    	
       PPMAuditUtil.getInstance().addPPMAudit("confChanges - Going to start");
       String edition = System.getProperty("proType", "");
       LOGGER.log(Level.INFO,"Edition name :   "+edition);
       // This flag picks the branch. When it is true the full database migration runs. When it is
       // false the only database step is updateStatus(7).
       boolean allowDBChanes = PostInvocationUtil.getInstance().allowDBChanges(1,
               buildNumber, new Properties());
        setPatchDir(p);
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Conf File changes started.");
        copyConfFileXML();
        doConfMigration(p);
        PPMAuditUtil.getInstance().addPPMAudit("confChanges - Completed successfully");
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.installPatch() :: Conf File changes completed.");
        LOGGER.log(Level.INFO,"allowDBChanes : "+allowDBChanes);
            // These properties pass the database decision and server role on to the PostgreSQL
            // migration.
            System.setProperty("allowDBChangesForPGMigrate",String.valueOf(allowDBChanes));
            //System Property to identify whether server is standalone//central//probe
            System.setProperty("serverRoleForPGMigrate", String.valueOf(NmsUtil.getServerRole()));
            addPermissionInInitPgsql();
            if (allowDBChanes) {
            // The suffix is "_" followed by the current epoch millis, for example
            // "_1700000000000". It is published as a system property so that every step renaming
            // or restoring fault tables uses the same value.
            faultMigrationTimestamp = "_" + System.currentTimeMillis();
            System.setProperty("faultMigrationTimestampSuffix", faultMigrationTimestamp);
            LOGGER.log(Level.INFO, "Fault related tables will be migrated with the timestamp suffix : " + faultMigrationTimestamp);
            if (buildNumber < alertTableMigrationVersion) {
                renameAlertTable();
            }
            if (buildNumber < escalationTablesMigration) {
                renameEscalationTables();
                LOGGER.log(Level.INFO, "ALARM ESCALATION : Renamed escalation related database schema tables successfully.");
            }
            OpmPostInvocationUtil.getInstance().deleteTables();
            FwaMigrationHandler.getInstance().installChanges(p);

            // Existing fault settings are read before doEmptyFaultSettings and before the parent's
            // schema changes. They are written back after those steps, for builds below 128540.
            Map<String, String> existingFaultSettings = getExistingFaultSettingsValues();
            if (buildNumber < 128540) {
                doEmptyFaultSettings();
            }

            // Alarm rule updates are gathered while the old data is still readable. They run only
            // after super.installPatch and the follow-up migrations have finished.
            List<UpdateQuery> defAlarmRulesUpdateQueries = new ArrayList<>();
            if (buildNumber < 128625) {
                defAlarmRulesUpdateQueries = getUpdateQueriesForDefRules();
            }

            HashMap<String, HashMap<String, String>> defRulesConfig = null;
            // Builds from 128625 up to, but not including, defRulesMigration keep a config
            // snapshot, restored at the end. Older builds use the update query list instead.
            if (buildNumber >= 128625 && buildNumber < defRulesMigration) {
                defRulesConfig = fetchDefRulesConfig();
            }

            if (buildNumber < defRulesMigration) {
                try {
                    // This starts true and can only turn false. Both branches that could change it
                    // first check that it is still true, so row order does not matter. If
                    // SENSOR_FAILED_ALERT is false or IS_SUPPRESSED is true, addHWDevicesToRule is
                    // not enabled. If neither row exists, it is enabled.
                    boolean toEnableAddHWDevicesToRule = true;
                    SelectQuery sq = new SelectQueryImpl(new Table("HardwareProps"));
                    sq.addSelectColumn(new Column("HardwareProps", "*"));
                    sq.setCriteria(new Criteria(new Column("HardwareProps", "PROPNAME"), new String[]{"ALERT_ON_HARDWARE_CHANGE", "SENSOR_FAILED_ALERT", "IS_SUPPRESSED"}, 8));
                    DataObject dObj = DataAccess.get(sq);
                    Iterator it = dObj.getRows("HardwareProps");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        String propVal = (String) row.get("PROPVAL");
                        if ("ALERT_ON_HARDWARE_CHANGE".equals((String) row.get("PROPNAME"))) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                            // The stored text becomes the Manage flag of the INVENTORY_METRICS
                            // rule. A null or non "true" value gives false.
                            updateQuery.setUpdateColumn("Manage", Boolean.parseBoolean(propVal));
                            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "INVENTORY_METRICS", 0));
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
                        updateQuery.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "addHWDevicesToRule", 0));
                        defAlarmRulesUpdateQueries.add(updateQuery);
                    }

                } catch (Exception e) {
                    // A failure here is only logged. Updates already queued are still applied
                    // later.
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while fetching ALERT_ON_HARDWARE_CHANGE property from HardwareProps table: ", e);
                }
            }

            PPMAuditUtil.getInstance().addPPMAudit("MickeyLite dataDictionary changes - Going to start");
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Going to start");
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: Started.");
            try {
                // If the parent install fails, a FAILED marker is written and the message goes to
                // getExceptionModuleName. The exception is then rethrown, so no later step runs
                // and the patch is not marked SUCCESS.
                super.installPatch(p);
            } catch (Exception ex) {
                OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: FAILED.");
                String message = ex.getMessage();
                getExceptionModuleName(message, p);
                throw ex;
            }
            doDataBaseMigration();
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Completed successfully");
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.installPatch() :: Completed.");
            if (buildNumber < escalationTablesMigration) {
                // Each table in faultTablesToMigrate is restored from its copy named with this
                // run's timestamp suffix.
                for (String tableName : faultTablesToMigrate) {
                    bulkRestoreEscalationTable(tableName + "_" + faultMigrationTimestamp);
                }
                LOGGER.log(Level.INFO, "ALARM ESCALATION : Data migrated to mickeyTable successfully !!");
            }
            if (buildNumber < alertTableMigrationVersion) {
                String productType = System.getProperty("proType", "");
                if(productType.equals("NCMEE")){
                    updateGenStateForNCMEE();
                }
                migrateAlertTable();
            }
            FwaMigrationHandler.getInstance().postInstallChanges(p, isWindows);
            installPostPostProcessChanges(allowDBChanes);
            if (buildNumber < 128540) {
                updateFaultSettingsForExistingValues(existingFaultSettings);
                // Role 1 is the one logged as OpManager Central.
                if (NmsUtil.getServerRole() == 1) {
                    updateEventTableRetentionPeriod();
                }
            }
            if (buildNumber < 128581) {
                updateMSPLiteLicenseAllocation();
                resetLicenseSkipStatus();
                String proName = System.getProperty("proType");
                if ("RMM".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1) {
                    handleRMMCentralLoginEncryptionChanges();
                }
            }

            // This runs only when the JVM property updateAlarmWhenAcknowledged is "true".
            // Otherwise the stored setting is left as it is.
            if (buildNumber < escalationTablesMigration && Boolean.parseBoolean(System.getProperty("updateAlarmWhenAcknowledged","false"))) {
                try {
                    UpdateQuery faultSettings = new UpdateQueryImpl("FaultSettings");
                    faultSettings.setUpdateColumn("PROPVAL", "true");
                    faultSettings.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "updateAlarmWhenAcknowledged", 0));
                    DataAccess.update(faultSettings);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while updating updateAlarmWhenAcknowledged property in FaultSettings table", e);
                }
            }

            if(buildNumber < 128707) {
                Properties sysPropValues = loadSystemProps(PureUtils.rootDir+File.separator+"conf"+File.separator+"system_properties.conf");
                // The value comes from conf/system_properties.conf, not from a JVM property. A
                // missing key counts as false.
                if (Boolean.parseBoolean(sysPropValues.getProperty("notifyManualClearAlarms", "false"))) {
                    try {
                        UpdateQuery faultSettings = new UpdateQueryImpl("FaultSettings");
                        faultSettings.setUpdateColumn("PROPVAL", "true");
                        faultSettings.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), "notifyManualClearAlarms", 0));
                        DataAccess.update(faultSettings);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while updating notifyManualClearAlarms property in FaultSettings table", e);
                    }
                }
            }

            if(buildNumber < suppressionColumnMigration) {
                migrateSuppressionConfigValues();
            }

            if(buildNumber < suppressionIntfClmMigration) {
                migrateSuppressionInterfaceClm();
            }

            if (buildNumber >= 128344) {
                handleUMStatusUpdate();
            }
            if (defAlarmRulesUpdateQueries != null) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Going to update Default Alarm Rules with the existing data.");
                // Each update runs on its own. If one fails it is logged with its criteria, and
                // the rest still run.
                for (UpdateQuery uq : defAlarmRulesUpdateQueries) {
                    try {
                        DataAccess.update(uq);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.installPatch() :: Exception while updating Default Alarm Rules with the existing data: " + uq.getCriteria(), e);
                    }
                }
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Default Alarm Rules updated successfully with the existing data.");
            }
            if (defRulesConfig != null) {
                restoreDefRulesConfig(defRulesConfig);
            }
            OpmPostInvocationUtil.getInstance().checkDOMigrationProperties();
            SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
            String preEndTime = sf.format(new Date());
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: Install Completed at : "+preEndTime);
            // The start time, completion time and SUCCESS status are all kept in the same
            // properties loaded in preInstall.
            migrationProps.setProperty("PostProcessCompletedAt",preEndTime);
            migrationProps.setProperty("Status","SUCCESS");
            updateCurrentBuildDetails(p);
            checkDBPrepopulatelist();
        } else {
            updateStatus(7);
        }
        PPMAuditUtil.getInstance().updatePatchEntry("SUCCESS");
        OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
        // On Windows, leftover .properties files are removed from APMPlugin. On other systems .iss
        // files are removed.
        String extenstionToRemove = System.getProperty("os.name").toLowerCase().contains("windows") ? ".properties" : ".iss";
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: Going to delete unwanted installer properties files from : "+ FileConstants.CONF_DIR + "APMPlugin |  Extension: "+extenstionToRemove);
        OpmPostInvocationUtil.getInstance().removeUnwatedFiles(new File( FileConstants.CONF_DIR + "APMPlugin"),extenstionToRemove);
        fetchAndSetMSPProbeDisplayName();
        // On Windows the systemd config file is deleted when it exists.
        if (isWindows) {
            File systemdConfFile = new File(PureUtils.rootDir + File.separator + "bin" + File.separator + "opmanager_systemd.conf");
            if (systemdConfFile.exists()) {
                systemdConfFile.delete();
            }
        }
		updateLicenseAgreement(p);
        NFAPatchChangesForPostProcessor.getInstance().handleFileChanges(buildNumber,isWindows);
        executeTrapChanges();
        executeWLChanges();
        updateOpmFOSPPMStatus();
        if(buildNumber < 128179) {
            updateHeapSizeInWrapperConf();
		}
        if(buildNumber < 128455) {
            deleteItomSelfSignedfile();
        }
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
		if(buildNumber < fipsFileMigratedVersion){
            validateAndMigrateFIPSFiles();
        }
        if(buildNumber < 128524){
           updateBackupDatabaseParamsConf();
		}
        if (buildNumber < 128511) {
            String context = p.getProperty("context", "BE");
            // This applies only to OPMMSP or RMM editions installed with the PROBE context.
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
        if(buildNumber < 129000){
            removeFOSDBCrashPropFromCustomerConfig();
        }
        deleteProbeInstallers(edition);
        updateExtUserInDBParamsConf();
        try{
            // An audit failure is logged so that it cannot abort an install that has otherwise
            // finished.
            checkAndAuditUpgradeBlock();
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.installPatch() :: Exception while auditing UpgradePreCheckBlocked.properties using checkAndAuditUpgradeBlock ", ex);
        }

        // Credentials are rotated only on PostgreSQL and only when isStartDBServer is "true". The
        // current credentials are backed up first. After rotation the updated database_params.conf
        // is copied into the Patch migration backup folder. Any failure is logged and does not
        // stop the install.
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

}
