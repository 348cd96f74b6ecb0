package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.FwaMigrationHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.cp.TxMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Patch post processor: extra product steps run around DefaultPostProcessor's install and revert,
 * and reverts are driven by buildNumber thresholds.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    private int buildNumber;
    private static String mode = null;
    private static boolean isWindows;
    private static java.util.Properties migrationProps;
    /**
     * FIPS files are reverted only when buildNumber is below this value, so 128720 qualifies and
     * 128721 does not.
     */
    private int fipsFileMigratedVersion = 128721;

    public void postInstall(java.util.Properties props, int returnVal) throws Exception
    {
    	OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.postInstall() :: Started.");
    	
        newlyCreatedTables();

        // When returnVal is 9, all product steps are skipped and only super.postInstall runs.
        if (returnVal != 9)
		{
        	OpmPostInvocationUtil.getInstance().restoreHAModuleEntry();
		
			String edition = System.getProperty("proType");
			boolean isOPMPLUS = (edition != null) && (edition.equals("OPMPLUS") || edition.equals("OPMPLUSEnterprise"));

            if (this.buildNumber < 128720) {
                OpmPostInvocationUtil.getInstance().updateBrandPropsForNexusUpgrade();
                if (isOPMPLUS) {
                    OpmPostInvocationUtil.getInstance().updateDefaultBrandPropsForNexus();
                    updateNexusReportHeaderLogo();

                    java.util.Properties startupPropsUpdate = new java.util.Properties();
                    startupPropsUpdate.setProperty("SUPPORT_MAIL_ID", "support-nexus@vendor.example");
                    OpmPostInvocationUtil.getInstance().updateStartupProperties(startupPropsUpdate);
                    // The wrapper conf update is run between wrapperChange("r") and
                    // wrapperChange("i"), and is skipped when either system property is true.
                    if (!Boolean.getBoolean("isMickeyFosEnabled") && !Boolean.getBoolean("isMickeyHAEnabled")) {             
                                            OpmPostInvocationUtil.getInstance().wrapperChange("r");
                                            OpmPostInvocationUtil.getInstance().updateWrapperConfForNexusUpgrade();
                                            OpmPostInvocationUtil.getInstance().wrapperChange("i");
                    }

                }
            }
            OpmPostInvocationUtil.getInstance().setTrayIconSysProp();
            OpmPostInvocationUtil.getInstance().reloadTrayIconIds();
	    OpmPostInvocationUtil.getInstance().checkAndRenameProbeTrayIcon();
            OpmPostInvocationUtil.getInstance().trayIcon("start");
            OpmPostInvocationUtil.getInstance().manageTrayIcons();                 
            if(buildNumber < 128566){
                ExePpmCommonUtil.getInstance().copyFreeEditionLicense();
            }

			File ppmApplied = new File(PureUtils.rootDir + "ppm-applied.txt");
			// createNewFile returns false without throwing when the marker already exists, so a
			// repeated install leaves it in place.
			ppmApplied.createNewFile();

			updateTablePopulationCheck();
			
			if(!isWindows) {
				OpmPostInvocationUtil.getInstance().changeFilePermission(PureUtils.rootDir + File.separator+"bin","JREMigration.sh");
			}
                        
            apmUpgradeSuggestion();
           
            checkAndDisableQPMPreCheckSkip(false);
		}
		// super.postInstall runs for every returnVal, after the product steps and before
		// copyUpgradeFiles.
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
     * Runs only for server role 2 with proType Enterprise or OPMPLUSEnterprise. It inserts the
     * EE_SM_POLL line directly above the WMI line unless that line is already there.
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

                            // A WMI line on the first line has no previous line, so nothing is
                            // inserted above it.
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

                                    prevLine = line;
                            }

                            // The file is rewritten even when nothing changed. Files.write uses
                            // UTF-8 and the platform line separator.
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

    private void doConfMigration(Properties props)
    {
        try
        {
            // The clone lets mode be forced to "false" without changing the caller's props. The
            // log below still prints the caller's original values.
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

    public void revertPatch(java.util.Properties props) throws Exception
    {
        OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.revertPatch() :: Started.");
        
        // The status is set to FAILURE before any revert step runs, so it holds even if a later
        // step throws.
        migrationProps.setProperty("Status", "FAILURE");
        
        PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");

        if(buildNumber < fipsFileMigratedVersion){
	        checkAndRevertFIPSFiles();
        }
        
        boolean migrate = Boolean.getBoolean("isAllowDBChanges");

        // DB reverts run only when isAllowDBChanges is true. Conf migration revert and the QPM
        // check below run in either case.
        if(migrate)
        {
        	
        	// A failed credential restore is logged, and the revert carries on.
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
			
            ((TxMgr) (Object) DataAccess.getTransactionManager()).setTransactionTimeout(600000);
            LOGGER.log(Level.INFO, "The transaction timeout is increased to 600000 seconds for both transaction global and current");
            // The DB migration is reverted before the tables are deleted, and both happen before
            // the FWA revert and super.revertPatch.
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

    public int preRevert(java.util.Properties props) {
        try {
            // Persistence configuration and DB params are loaded before anything else here, so the
            // later steps can use them.
            PersistenceInitializer.loadPersistenceConfigurations();
            PersistenceInitializer.loadDBParams();
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.preRevert() :: Started.");
            // From here on, printStackTrace output in this class goes to LOGGER at INFO.
            redirectOutErrLog();
            System.setProperty("JAVAHOME", "dummy");
            String context = props.getProperty("context", "BE");
            // context falls back to "BE" here. The backup path below reads context without a
            // default.
            this.buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, props.getProperty("patchversion"));
            System.setProperty("skipOpmPreProcessor", "true");
			
			Path backupDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), props.getProperty("context"));
			NFAPatchChangesForPostProcessor.getInstance().checkAndRevertCStoreExtensionFiles(backupDirPath);
            
            OpmPostInvocationUtil.writeToCSV("OpmPatchPostProcessor.super.preRevert() :: Started.");
            // Returns super's result on success. Any exception makes this method return 1.
            return super.preRevert(props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO,"Error while reverting");
        return 1;
    }

    private void redirectOutErrLog() {
        LoggingOutputStream los = new LoggingOutputStream(LOGGER, Level.INFO);
        // Auto-flush is on, so each println reaches the logger without waiting for a buffer.
        System.setOut(new PrintStream(los, true));
        LoggingOutputStream los1 = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setErr(new PrintStream(los1, true));
    }

    
    
    /**
     * Copies alarmsone.properties into the "alarmsone" TPI service. Each key is copied only when
     * present.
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
            // Any AO_STATUS other than a case-insensitive "TRUE" sets status 0.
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
     * A missing source is only logged, an existing destination is replaced, and errors are printed
     * rather than thrown.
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

    private void updateNexusReportHeaderLogo() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateNexusReportHeaderLogo() :: OPM Plus detected. Updating report header logos.");
            String imgDir = PureUtils.rootDir + FileConstants.FLUIDICV2_IMG_DIR;

            File opmplusLogoFile = new File(imgDir + "opmpluslogo.gif");
            // When the logo is missing, the existing report logos are left untouched.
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
     * Finds a table name in an error message and shows the matching module's support address.
     * Patterns are tried in order, and the first one that sets flag stops the rest. If none match,
     * tableName stays null and the generic text is used.
     */
    private void getExceptionModuleName(String message, java.util.Properties props) {
    	
		try
		{
			String tableName = null;
            String substring = "";
            int flag = 0;
            // Example: "... [ABC.DEF] ..." gives tableName "ABC". The prefilter is looser than the
            // inner pattern, which needs a space on each side. If the inner pattern finds nothing,
            // flag stays 0 and the next pattern is tried.
            if(Pattern.matches("^(.*\\[[a-zA-Z]*.[a-zA-Z]*\\].*)$",message)) {
                Pattern pattern = Pattern.compile(" \\[([a-zA-Z_0-9]+)\\.([a-zA-Z_0-9]+)\\] ");
                Matcher match = pattern.matcher(message);  
                // The loop keeps the last match when there are several.
                while (match.find()) {
                   tableName = match.group(1);
                   flag = 1;
                }
            }
            // Example: "Table with name Alerts not found" gives "Alerts". Without DOTALL, (.*)
            // stops at a newline, so multi-line messages fail this check.
            if((flag == 0) && (Pattern.matches("(.*)(Table with name )(.+?)(\\s)(.*)", message))) {
                Pattern pattern = Pattern.compile("((Table with name )(.+?)(\\s))");
                Matcher match = pattern.matcher(message);
               while (match.find()) {
                   tableName = match.group(3);
                   flag = 1;
                }
            }

			if((flag == 0) && (Pattern.matches("(ERROR: )(cannot drop constraint |constraint \")(.+?)((.|\\n)*)", message))) {
				// Example: "ERROR: cannot drop constraint foo_pk on table foo because ..." gives
				// group 7 "foo", which is then mapped to a DD table name. A constraint name with
				// no "_" does not match.
				Pattern pattern = Pattern.compile("(ERROR: )(cannot drop constraint |constraint \")(.+?)(_)(.*)(on table |\" of relation \")(.+?)( because|\" does)((.|\\n)*)");
				Matcher match = pattern.matcher(message);
				if (match.find()) {
                   tableName = match.group(7);
                   tableName = getTableNameFromDD(tableName);
                   flag = 1;
                }
			}
			
			// Example: "... </Alert> ..." gives "Alert".
			if((flag == 0) && (Pattern.matches("(.*)(</)(.+?)(>)(.*)", message))) {
                Pattern pat = Pattern.compile("(</)(.+?)(>)");
				Matcher mat = pat.matcher(message);
				if (mat.find()) {
					tableName = mat.group(2);
					flag = 1;
				}
			}
			if((flag == 0) && (Pattern.matches("(.*)(<)(.*)(\\s)(.*\\R)*", message))) {
                // Example: "<Alert name=..." gives "Alert", the text up to the first whitespace.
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
            
            // Modules missing from this map get the generic "support." text.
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

            // This local mode hides the static field. Only the exact value "true" shows a Swing
            // dialog, and any other value prints to the console.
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
}
