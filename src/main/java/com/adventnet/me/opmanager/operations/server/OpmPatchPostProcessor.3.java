package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIStartupHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.Log360Dao;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netutils.fw.OpUtilsPostProcessor;
import com.adventnet.nms.poll.DataCollectionThreadManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DefaultPostProcessor;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPatchPostProcessor extends DefaultPostProcessor
{
	private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());
	private int buildNumber;

	private static boolean isWindows;

	/**
	 * Threshold for the DTS id-range migration, used like the literal thresholds below.
	 */
	private int dtsMigrationVersion = 128581;


	/**
	 * Runs the one-time upgrade steps. Each block compares buildNumber with a threshold and runs
	 * only when buildNumber is lower, so an install far behind runs every later block. Blocks run
	 * in the order written, not by threshold: 128453 runs before 128183, and 129000 before 128661.
	 * A new step goes where its order relative to the others is right.
	 */
	private void installPostPostProcessChanges(boolean allowDBChanes) throws Exception
	{
		NFAPatchChangesForPostProcessor nfaPatchChanges = NFAPatchChangesForPostProcessor.getInstance();
		LOGGER.log(Level.SEVERE, "Build number in installPostPostProcessChanges : "
				+ this.buildNumber);
		// The tray icon installs and the UI page changes have no build guard and run on every
		// call.
		nfaPatchChanges.installTrayIcon();

		OpUtilsPostProcessor.getInstance().installOpUtilsTrayIcon();
		NCMPatchPostProcess.getInstance().installTrayIcon();

		handleUIPagesChanges();


		if (this.buildNumber < 128151)
		{
			nfaPatchChanges.addSysPropEntry();
		}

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
			// The literal comes first so that an unset proType gives false rather than an
			// exception.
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

			// The NPS build number is set again at 2101, 2102, 2103, 2104, 2105, 2106 and 3000
			// further down, in that order. On an old install the last applicable call wins, so a
			// later value must be written after these.
			nfaPatchChanges.updateNPSBuildNo("2009");
		}
		if (this.buildNumber < 128453)
		{
			LOGGER.log(Level.SEVERE, "Reopen Days Migration Case");
			String productType = System.getProperty("proType");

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

		// Role 2 only, and skipped for a probe that checkIsMigratedProbe reports as already
		// migrated.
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
		if (this.buildNumber < 128330)
		{
			// Failures here are printed and swallowed, so the blocks after this one still run.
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

		// Turns off automatic thread management globally and for every protocol.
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
		// Runs on every call, whatever the build number.
		nfaPatchChanges.updateBuildNumberInNFAEECentralForInternalCollector();
		if(this.buildNumber < 128400)
		{
			nfaPatchChanges.addDeviceVendorUpdateSchedule();
			// The file is removed only when present. The result of delete is not checked.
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
			// For builds below 128703 this also runs again in the 128707 block.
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

		// A bounded range: only builds 128522 to 128536 get this, not older ones.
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

		if (this.buildNumber < 128565)
		{
			// Skipped only when the NCMEE installation is valid and the server role is 1. In every
			// other case both syncs run. The vulnerability sync runs regardless.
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
			// The exception is logged and swallowed, so later blocks still run.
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
		if ((this.buildNumber < 128612) && NmsUtil.getServerRole() == 2)
			{
				NCMPatchPostProcess.getInstance().updateNCMEEStartupData();
			}
		// Runs on every call for role 2, not gated by build.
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
		if (this.buildNumber < 128707) {
			OpUtilsPostProcessor.getInstance().upgradeNmap();
			OpUtilsPostProcessor.getInstance().deleteEmptySupernetTreeGroups();
			// A Log360 migration failure is logged and swallowed. The MIP backup config step after
			// the catch still runs.
			try
			{
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Migration of Log360 TPI settings started.");
				Properties log360ADSDetails = Log360Dao.getInstance().getLog360Details();
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | Retrieved Log360 ADS Details from database: {0} ", log360ADSDetails);
				
				// Both values stay "" if the file is missing, unreadable or fails to load. They
				// become "NA" when the file loads but the key is absent.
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
				// Existing TPI_LOG360 settings are updated in place. Otherwise, new settings are
				// built from the database details. When both are null, nothing is written.
				TPISettings tpiSettings = TPIDao.getInstance().getTPISerivce("TPI_LOG360");
				if(tpiSettings != null){
					if(elaPort != null && elaProtocol != null){
						// The forwarder port is stored in the OPM host URL field and the protocol
						// in the app instance id field. The new-settings branch below does the
						// same.
						tpiSettings.setOpmHostURL(elaPort);
						tpiSettings.setAppinstanceid(elaProtocol);
					}else
		{
					LOGGER.log(Level.INFO, "OpmPatchPostProcessor | migrateLog360Details() | ELA Forwarder Port or Protocol is null. Hence, not updating in existing TPI settings.");			
					}
		 
					TPIDao.getInstance().updateTPIService(tpiSettings);
				}else if (log360ADSDetails != null){
					tpiSettings = new TPISettings("TPI_LOG360");
					// A missing host key gives an empty server URL.
					tpiSettings.setServerURL(log360ADSDetails.getOrDefault("host", "").toString());
					tpiSettings.setUserName(null);
					tpiSettings.setPassword(null);
					tpiSettings.setApikey(null);
					tpiSettings.setOpmHostURL(elaPort);
					tpiSettings.setAsset_permission(null);
					tpiSettings.setUser_permission(null);
					tpiSettings.setIncident_permission(null);
					tpiSettings.setAppinstanceid(elaProtocol);
					// New settings start with status 1 and consent given. User name, password, API
					// key and permissions are left null.
					tpiSettings.setStatus(1);
					tpiSettings.setConsentStatus(true);
					tpiSettings.setLastUpdatedTime(null);
					TPIDao.getInstance().addTPIService(tpiSettings);
				}
				// Runs after either branch whenever database details exist, even if no TPI
				// settings were added.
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
		// The next block uses the same 128720 threshold, so both run for the same builds.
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
	 * Deletes the chat external keys per product code in the PPM store. Not every code gets every
	 * key: fwa has no chatFree, msp has only chatEval and chatReg, and ebs has only chatReg.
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


}
