package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.itom.fips.ITOMFIPSHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Post-patch steps that migrate FIPS jars and wrapper entries, revert them, and update database
 * URL files, startup properties and settings rows.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());
    
    /**
     * Names the per-build FIPS backups and selects which JDBC URL edits apply.
     */
    private int buildNumber;
    
    private void validateAndMigrateFIPSFiles() {
        if (!(new File(FileConstants.FIPS_LIB_JAR_FOLDER).exists())) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: FIPS not enabled in the installation. Hence skipping.");
            return;
        }
        try {
            // Backups are named by build number so checkAndRevertFIPSFiles can find them. Without
            // REPLACE_EXISTING, an existing backup makes this copy throw, which skips all later
            // steps and writes the fips-failed flag.
            Files.copy(Paths.get(FileConstants.CONF_ACTUALDIR + "fips_wrapper.conf"), Paths.get(FileConstants.CONF_ACTUALDIR + "fips_" + this.buildNumber + "_wrapper.conf"));
            updateFIPSWrapperConf();
            Files.copy(Paths.get(FileConstants.ITOM_CIPHER_PROPS), Paths.get(FileConstants.CONF_ACTUALDIR + "itom_ciphers_" + this.buildNumber + ".properties"));
            ITOMFIPSHandler.updateItomCiphersForFIPSMode();
            // Jars are staged in fips_new rather than written over the active FIPS folder.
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
                // land directly in fips_new. A false copy status is only logged and the loop goes
                // on.
                copyStatus = OpmPostInvocationUtil.getInstance().copyBinaryFile(Paths.get(FileConstants.FIPS_TOOLS_FOLDER + File.separator + fipsCopyFile).toString(), Paths.get(fipsPatchPath + File.separator + fipsCopyFile.substring(fipsCopyFile.indexOf(File.separator) + 1)).toString());
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: copyStatus :: {0} for file {1}", new Object[]{copyStatus, fipsCopyFile});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.validateAndMigrateFIPSFiles() :: Exception while trying to migrate FIPS jars. ", ex);
            try {
                // Marks a failed FIPS migration. createFile throws if the flag already exists, and
                // that is only logged.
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
    
    private void updateFIPSWrapperConf() throws Exception {
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: Going to update fips_wrapper.conf.");
        String serverHome = UpdateManagerUtil.getServerDir();
        File fipsWrapperConfFile = Paths.get(serverHome, "conf", "fips_wrapper.conf").toFile();
        if(fipsWrapperConfFile.exists()) {
            try(InputStream wrapperStream = new FileInputStream(fipsWrapperConfFile);) {
                // The whole file is read and edited before writing, so reading and writing never
                // overlap on the same file.
                String presentContent = readAndUpdateFIPSWrapperFile(fipsWrapperConfFile);
                writeIntoFile(fipsWrapperConfFile, presentContent);
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: FIPS classpath arguments updated successfully.");
        } else {
            // A missing wrapper file is logged and skipped without throwing. The caller still goes
            // on to the cipher step.
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateFIPSWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.", new Object[]{fipsWrapperConfFile.getName(), fipsWrapperConfFile.getAbsolutePath()});
        }
    }
    
    private String readAndUpdateFIPSWrapperFile(final File f) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);) {
            String line = "";
            while ((line = br.readLine()) != null) {
                // Matches compare trimmed text, but replacements are written without the original
                // leading whitespace.
                if (line.trim().equals("wrapper.java.classpath.2010=../lib/fips/bc-fips-1.0.2.3.jar")) {
                    line = "wrapper.java.classpath.2010=../lib/fips/bc-fips.jar";
                } else if (line.trim().equals("wrapper.java.classpath.2011=../lib/fips/bctls-fips-1.0.14.jar")) {
                    line = "wrapper.java.classpath.2011=../lib/fips/bctls-fips.jar";
                } else if (line.trim().equals("wrapper.java.classpath.2012=../lib/fips/bcpkix-fips-1.0.7.jar")) {
                    line = "wrapper.java.classpath.2012=../lib/fips/bcpkix-fips.jar";
                }
                // Runs after the rename above, so the versioned 2012 bcpkix entry ends as
                // bcutil-fips.jar. bcpkix-fips.jar then moves to the 2013 entry appended below.
                if (line.trim().equals("wrapper.java.classpath.2012=../lib/fips/bcpkix-fips.jar")) {
                    line = "wrapper.java.classpath.2012=../lib/fips/bcutil-fips.jar";
                }
                content.append(line);
                content.append("\n");
            }
            // Appended after the loop on every call, so the 2013 entry is always the last line of
            // the rewritten file.
            line = "wrapper.java.classpath.2013=../lib/fips/bcpkix-fips.jar";
            content.append(line);
            content.append("\n");
        }
        return content.toString();
    }
    
    private void checkAndRevertFIPSFiles () {
        // The wrapper backup is the only sign that migration ran. Without it nothing is reverted,
        // and the cipher backup is restored only if it also exists.
        final File fipsWrapperBackupFile = new File(FileConstants.CONF_ACTUALDIR + "fips_" + this.buildNumber + "_wrapper.conf");
        final File itomCipherBackupFile = new File(FileConstants.CONF_ACTUALDIR + "itom_ciphers_" + this.buildNumber +".properties");
        if (!fipsWrapperBackupFile.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "checkAndRevertFIPSFiles() :: FIPS enabled in the installation. Proceeding to revert FIPS files.");
        try {
            // REPLACE_EXISTING lets the backup overwrite the file edited during migration.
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
                            // A file that cannot be deleted now is queued for removal when the JVM
                            // exits.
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
    
    private boolean isLog360configured() {
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor isLog360configured started");
        boolean isLog360configured = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
            sq.addSelectColumn(new Column("ADSProductDetails", "*"));
            Criteria tagNameCriteria = new Criteria(new Column("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), "ManageEngine EventLog Analyzer", 0);
            sq.setCriteria(tagNameCriteria);
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                isLog360configured = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any query failure is printed and reported as not configured.
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor isLog360configured: " + isLog360configured);
        return isLog360configured;
    }

    private void addMETrackUsageForLog360() {
        LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor addMETrackUsageForLog360 started");
        if (isLog360configured()) {
            DataObject featureDO = new WritableDataObject();
            try {
                List popDC = new ArrayList();
                SelectQuery sq = new SelectQueryImpl(new Table("METrackFeatureUsage"));
                sq.addSelectColumn(new Column("METrackFeatureUsage", "*"));
                Criteria featureNameCriteria = new Criteria(new Column("METrackFeatureUsage", "FeatureName"), "LOG360_FEATURE", 0);
                sq.setCriteria(featureNameCriteria);
                DataObject dObj = DataAccess.get(sq);
                // Inserts only when no LOG360_FEATURE row exists, so repeated runs add no
                // duplicate. StartDate is the time of this run.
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
    
    private void deleteItomSelfSignedfile() {
        String[] itomSelfSignedFilePath = {PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned.pfx",
                PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned.bcfks",
                PureUtils.rootDir+ "conf" + File.separator +"ITOMSelfSigned_old.pfx",
                };
        try {
            for (int i =0;i<itomSelfSignedFilePath.length;i++) {
                File path =new File (itomSelfSignedFilePath[i]);
                // The delete result is not checked, and one exception stops the remaining
                // deletions.
                if(path.exists()) {
                    path.delete();
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting Selfsignedfile");
        }
    }

    private void updateBackupDatabaseParamsConf() {
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: Going to update database params backup conf files.");
            String serverHome = UpdateManagerUtil.getServerDir();
            List<String> filePathList = new ArrayList<String>();
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "POSTGRESQL"+File.separator+"database_params.conf");
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "POSTGRESQL"+File.separator+"database_params_dbconfig.conf.bkp");
            filePathList.add(serverHome + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "MicrosoftSQL"+File.separator+"database_params.conf");
            // One try wraps the whole loop, so an exception on one file skips the files after it.
            for (String filePath:filePathList) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateBackupDatabaseParamsConf() :: Going to update {0}.", filePath);
                File pgBackupDBPConfFile = Paths.get(filePath).toFile();
                if (pgBackupDBPConfFile.exists()) {
                    // The file is read fully into memory before it is overwritten with the edited
                    // text.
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
            // The MSSQL file is recognised by its path suffix. The POSTGRESQL files only get the
            // exact mssql= rewrite below.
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
                    // Builds 128510 to 128523 only get connectRetryCount=0 added, and only when
                    // the trimmed line does not already end with it.
                    if (this.buildNumber >= 128510 && this.buildNumber < 128524) {
                        if (!line.trim().endsWith(";connectRetryCount=0")){
                            line = line + (line.endsWith(";") ? "" : ";") + "connectRetryCount=0";
                        }
                    }
                }
                // Exact match only, applied to all three files regardless of build number. Any
                // other host, port or parameter order is left as is.
                if (line.trim().equals("mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB") || line.trim().equals("mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB;encrypt=false")) {
                    line = "mssql=jdbc:sqlserver://localhost:1433;databaseName=OpManagerDB;encrypt=false;connectRetryCount=0";
                }
                content.append(line);
                content.append("\n");
            }
        }
        return content.toString();
    }

    private void disableOldFos() throws Exception {
        boolean skipOldFOSChk = false;
        try {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.disableOldFos() :: isAllowDBChanges : {0}", Boolean.getBoolean("isAllowDBChanges"));
            // Boolean.getBoolean reads a JVM system property, so this runs only below build 128401
            // with -DisAllowDBChanges=true.
            if ((this.buildNumber < 128401) && (Boolean.getBoolean("isAllowDBChanges"))) {
                // More than one failover entry sets skipOldFOSCheck to true, otherwise false.
                skipOldFOSChk = OpmPostInvocationUtil.getFailoverDetails(false).size() > 1; // skip only if more than one FO server is present
                LOGGER.log(Level.INFO, MessageFormat.format("OpmPatchPostProcessor.disableOldFos() ::  can we skip [{0}], does the old fos configured ? {1}", skipOldFOSChk, skipOldFOSChk));
                final ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
                String key = itomSecUtil.getModuleSpecificEARKey("OLDFOS_KEY");
                final DataObject dataObj = DataAccess.constructDataObject();
                final Row row = new Row("SystemSettings");
                row.set("PROPNAME", "skipOldFOSCheck");
                // The flag is stored encrypted with the OLDFOS_KEY module key, so readers must
                // decrypt it with the same key.
                row.set("PROPVAL", itomSecUtil.encryptWithKey(key, (skipOldFOSChk ? "true" : "false")));
                dataObj.addRow(row);
                DataAccess.add(dataObj);
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.disableOldFos() :: :: SystemSettings->skipOldFOSCheck property saved successfully as false");
            }
        } catch (final Exception ex) {
            // Failures are printed and swallowed, so no exception leaves this method.
            ex.printStackTrace();
        }
    }
    
    private void addTempDirCleanupProp() {
        try {
            File startupPropsFile = new File(UpdateManagerUtil.getServerDir()+File.separator+"conf"+File.separator+"OpManager"+File.separator+"Startup.properties");
            // When Startup.properties is missing, nothing is created.
            if(startupPropsFile.exists()){
                Properties startupProps = new Properties();
                try(FileInputStream fis = new FileInputStream(startupPropsFile)){
                    startupProps.load(fis);
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addTempDirCleanupProp() :: Exception occurred while loading the startup properties file. ", e);
                    // Returning here keeps a file that failed to load from being overwritten with
                    // only the new property.
                    return;
                }
                startupProps.setProperty("CLEANUP_DEFAULT_TEMP_DIR", "true");
                try(FileOutputStream fos = new FileOutputStream(startupPropsFile)){
                    // store rewrites the whole file, so comments and key order from the original
                    // are not kept.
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
}
