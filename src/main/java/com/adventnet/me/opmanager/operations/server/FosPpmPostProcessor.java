/*
 * Applies a service pack (PPM) to a failover (FOS) installation and mirrors the result to the peer
 * node. install checks the isMickeyFosEnabled system property, stops the tray icon, and adjusts
 * exclusions, the certificate and the persistence config. It then runs superInstall, which
 * initializes persistence, mirrors the patch directory and then the whole server home to the
 * peer's share (on Windows, through robocopy), records the build number and stops the DB. Only
 * when that returns 1 does install switch the start/stop processor from FOS to HA and insert flags
 * into the FOSParams table for the nodes to act on. Copy failures flow from pushChanges through
 * onInputContent and processLine into a path-to-code map, which becomes a properties file copied
 * to the peer.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.FOSPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.me.opmanager.migration.UpgradeBackupHandler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.migration.HAMigrationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends the persistence framework's FOS post processor; getErrorMsg, getFilesToModify and
 * isFilesToBeBackedUp only delegate, while install runs its own superInstall instead of calling
 * super.install.
 */
public class FosPpmPostProcessor extends FOSPostProcessor {

    private final static Logger LOGGER = Logger.getLogger(FosPpmPostProcessor.class.getName());

    @Override
    public String getErrorMsg() {
        return super.getErrorMsg();
    }

    @Override
    public Object[] getFilesToModify() {
        return super.getFilesToModify();
    }

    /**
     * Returns 1 without touching the tray icon or audit logs when the FOS property is off;
     * otherwise it returns superInstall's result (1 on success, 9 on failure), and the HA switch,
     * FOSParams flags and wrapper work run only for 1.
     */
    public int install(Properties props) {
        LOGGER.log(Level.INFO, "Entering FosPpmPostProcessor.install()");
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.install() :: Started.");
        LOGGER.log(Level.INFO, "FosPpmPostProcessor :: isMickeyFosEnabled : {0}", System.getProperty("isMickeyFosEnabled")); // No I18n
        int returnVal = 0;
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // unset or any other value skips all FOS handling.
        if (!(Boolean.getBoolean("isMickeyFosEnabled"))) {
            LOGGER.info("FosPpmPostProcessor :: FOS is not enabled in current setup. Hence skipping the fos ppm POST handling");
            OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.install() :: Mickey FOS is not enabled in current setup.");
            return 1;
        } else {
            // Boolean.valueOf gives false for a null or non-"true" mode, so the progress bar is
            // touched only when mode is "true".
            boolean sp2Installation = Boolean.valueOf(props.getProperty("mode")); // No I18n
            if (sp2Installation) {
                UpdateManagerUtil.updateInstallUIProgress(99, "", "Replicating files to failover setup..");
            }
            OpmPostInvocationUtil.getInstance().trayIcon("stop");
            // Must run before superInstall, because it appends the tray icon to the toExcludeFiles
            // property that superInstall reads when building the exclusion list.
            skipTrayIconSyncForPPM(props);
            regenerateSelfSignedCertificate();
            // This entry is removed again by removeFosEntryInCustomerConfig, but only after a
            // successful install and HA replacement.
            addFosEntryInCustomerConfig();
            OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.super.install() :: Started.");
            returnVal = superInstall(props);
            OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.super.install() :: Completed.");
            LOGGER.log(Level.INFO, "FosPpmPostProcessor :: super.install returnVal :: {0}", returnVal); // No I18n
            if (1 == returnVal) {
                // The && short-circuits, so the customer-config entry is removed only if the FOS
                // processor was replaced. The flag is addressed to the other node: a primary sets
                // the SECONDARY flag, and a secondary sets the PRIMARY one.
                if (replaceFOSWithHA() && removeFosEntryInCustomerConfig()) {
                    addToFosParams(isPrimary() ? "MODULE_STARTSTOP_PROCESSSORS_UPDATE_IN_SECONDARY" : "MODULE_STARTSTOP_PROCESSSORS_UPDATE_IN_PRIMARY", String.valueOf(true)); // No I18n
                }
                if (isVirtualIPEnabled()) {
                    String subNetMask = loadFOSProperties().getProperty("publicIP.netmask", "255.255.255.0");
                    addToFosParams("SUBNET_MASK", subNetMask);
                }
                addToFosParams("CONF_UPDATE_IN_PRIMARY", String.valueOf(true));
                addToFosParams("CONF_UPDATE_IN_SECONDARY", String.valueOf(true));
                // Like isMickeyFosEnabled, isPPM counts as set only when the system property is
                // "true".
                if (Boolean.getBoolean("isPPM")) {
                    handleTrayIconSync();
                }
                // OPMPLUS editions upgraded from builds before 128720 need the wrapper reinstalled
                String edition = System.getProperty("proType");
                // An unset or non-numeric baseBuildNumber counts as a newer build; the wrapper is then kept.
                if (edition != null && ((edition.equals("OPMPLUSEnterprise") || edition.equals("OPMPLUS")) && Integer.getInteger("baseBuildNumber", Integer.MAX_VALUE) < 128720)) {
                    // The wrapper is removed, its conf is updated, and it is installed again; the
                    // service-name flags then ask both nodes to apply the same change.
                    OpmPostInvocationUtil.getInstance().wrapperChange("r");
                    OpmPostInvocationUtil.getInstance().updateWrapperConfForNexusUpgrade();
                    OpmPostInvocationUtil.getInstance().wrapperChange("i");
                    addToFosParams("SERVICE_NAME_UPDATE_IN_PRIMARY", String.valueOf(true));
                    addToFosParams("SERVICE_NAME_UPDATE_IN_SECONDARY", String.valueOf(true));
                }
            }
        }
        // Reached on both success and failure of superInstall, so the tray icon stopped above is
        // restarted either way.
        OpmPostInvocationUtil.getInstance().trayIcon("start");
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.install() :: Completed.");
        // Copies from home/Patch/12_9_Migration_Backup/ppm_auditlogs to home/logs/ppm_auditlogs.
        // Both paths are built from the "home" property, so a missing one yields paths beginning
        // with "null".
        OpmPostInvocationUtil.copyAuditLogs(props.getProperty("home") + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs", props.getProperty("home") + File.separator + "logs" + File.separator + "ppm_auditlogs");
        return returnVal;
    }

    /**
     * Flags the peer node to sync its tray icon; any failure is logged and swallowed, so install
     * carries on.
     */
    private void handleTrayIconSync() {
        try {
            // The value is used only for logging, so a missing or non-numeric one is logged as it is.
            String baseBuildNumber = System.getProperty("baseBuildNumber");
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.handleTrayIconSync :: baseBuildNumber : {0}", baseBuildNumber);
            addToFosParams(isPrimary() ? "SYNC_TRAYICON_IN_SECONDARY" : "SYNC_TRAYICON_IN_PRIMARY", String.valueOf(true));
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.handleTrayIconSync :: added sync tray icon props");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.handleTrayIconSync :: Skipping as its OPM Probe or MSP Probe", e);
            return;
        }
    }

    private void regenerateSelfSignedCertificate() {
        // Over plain HTTP there is no certificate to refresh, so the method returns at once.
        if (!NmsUtil.isHttpsEnabled()) {
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.regenerateSelfSignedCertificate() :: Skipping this as https is not enabled.");
            return;
        }
        try {
            Boolean selfSigned = CertificateUtil.getInstance().isSelfSigned();
            LOGGER.log(Level.INFO,"FosPpmPostProcessor.regenerateSelfSignedCertificate() :: isHTTPS :: selfSigned :: {0}", selfSigned);
            // Only a self-signed certificate is regenerated. A null from isSelfSigned fails on
            // unboxing and lands in the catch below, like any other error, which is logged and not
            // propagated.
            if (selfSigned) {
                OPMCertificateManager.getInstance().generateSelfSignedCerts();
                LOGGER.log(Level.INFO, "FosPpmPostProcessor.regenerateSelfSignedCertificate() :: self signed certificate generated successfully.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.regenerateSelfSignedCertificate() :: Error occurred ", e);
        }
    }

    /**
     * Inserts a parameter into the FOSParams table.
     *
     * @param paramName
     * @param paramValue
     */
    private void addToFosParams(String paramName, String paramValue) {
        LOGGER.log(Level.INFO, "addToFosParams() :: paramName  [{0}] paramValue [{1}]", new Object[]{paramName, paramValue});
        // The new ID is computed inside the insert as the current MAX(ID)+1, and the values are
        // positional: ID, then name, then value.
        String insertQuery = "INSERT INTO FOSParams VALUES ((SELECT MAX(ID)+1 from FOSParams), ?,?)"; // No I18N
        // Each call opens and closes its own connection and statement through try-with-resources.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement insertPS = con.prepareStatement(insertQuery);) {

            insertPS.setString(1, paramName);
            insertPS.setString(2, paramValue);
            insertPS.execute();
            LOGGER.log(Level.INFO, "addToFosParams() :: ParamName : [{0}] , ParamValue : [{1}] added successfully.", new Object[]{paramName, paramValue});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "addToFosParams() :: Error occurred while adding the param [" + paramName + "] with value [" + paramValue + "]", e);
        }
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return super.isFilesToBeBackedUp();
    }

    @Override
    public int revert(Properties props) {
        LOGGER.log(Level.INFO, "Entering FosPpmPostProcessor.revert()");
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.revert() :: Started.");
        try {
            if (!FOS.isEnabled()) {
                OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.revert() :: Mickey FOS is not enabled in current setup.");
                LOGGER.log(Level.INFO, "FosPpmPostProcessor :: isMickeyFosEnabled : {0}", System.getProperty("isMickeyFosEnabled")); // No I18n
                return 1;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.revert() :: Exception in checking if failover is enabled : revert", e);
            return 9;
        }
        OpmPostInvocationUtil.getInstance().trayIcon("stop");
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.super.revert() :: Started.");
        int returnVal = super.revert(props);
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.super.revert() :: Completed.");
        OpmPostInvocationUtil.getInstance().trayIcon("start");
        OpmPostInvocationUtil.writeToCSV("FosPpmPostProcessor.revert() :: Completed.");
        returnVal = UpgradeBackupHandler.upgradeRevertListener(returnVal, FosPpmPostProcessor.class.getName());
        return returnVal;
    }

    /**
     * Re-reads ITOM_FOS_CONF on every call and returns empty properties when the file is missing
     * or unreadable, so callers see defaults rather than an exception.
     */
    private Properties loadFOSProperties() {
        Properties props = new Properties();
        File propsFile = new File(FileConstants.ITOM_FOS_CONF);
        if (propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile);) {
                props.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.loadFOSProperties() :: Error occurred while reading the itom_fos.conf file", e);
            }
        }
        return props;
    }

    private boolean isPrimary() {
        Properties itomFosConfProps = loadFOSProperties();
        // fos.primary.server must be present, because equalsIgnoreCase is called on it. This node
        // is primary when that value matches its own ipaddr, ignoring case.
        boolean isPrimary = (itomFosConfProps.getProperty("fos.primary.server").equalsIgnoreCase(itomFosConfProps.getProperty("ipaddr")));
        LOGGER.log(Level.INFO, "FosPpmPostProcessor.isPrimary() :: isPrimary :: {0}", isPrimary);
        return isPrimary;
    }

    /**
     * Adds the fos.conf.file entry pointing to conf/itom_fos.conf to the extended persistence configuration.
     */
    private void addFosEntryInCustomerConfig() {
        try {
            HashMap<String, String> confNameVsValue = new HashMap<>();
            confNameVsValue.put("fos.conf.file", "conf/itom_fos.conf");
            // Errors are logged only; superInstall looks up fos.conf.file and falls back to
            // conf/fos.conf when the configuration has no value.
            ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.addFosEntryInCustomerConfig() :: Saved FOS entry in extended persistence config.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.addFosEntryInCustomerConfig() :: Exception occurred while adding custom config entry. ", e);
        }
    }

    /**
     * Replaces the FOS module start/stop processor with HA in module_startstop-processors.xml.
     */
    private boolean replaceFOSWithHA() {
        // Only the first ModuleStartStopProcessor with PROCESSOR_NAME "FOS" is rewritten, to "HA"
        // with class com.zoho.mickey.ha.HAImpl, and the file is saved at once. The method returns
        // false when no such element exists, parsing yields null, or any step throws.
        try {
            File configFile = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
            Document doc = XmlUtil.parseXML(configFile);
            if (doc != null) {
                NodeList nodeList = doc.getElementsByTagName("ModuleStartStopProcessor");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element configElement = (Element) nodeList.item(i);
                    String attributeValue = configElement.getAttribute("PROCESSOR_NAME"); // No I18N
                    if ("FOS".equals(attributeValue)) {
                        configElement.setAttribute("PROCESSOR_NAME", "HA");
                        configElement.setAttribute("CLASSNAME", "com.zoho.mickey.ha.HAImpl");
                        XmlUtil.saveDocument(doc, configFile);
                        LOGGER.log(Level.INFO, "Replacement of FOS with HA in module_startstop-processors.xml done successfully");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.replaceFOSWithHA() :: Error occurred while replacing FOS with HA in module_startstop-processors.xml", e);
        }
        return false;
    }

    /**
     * Removes configuration elements named fos.conf.file and saves the file. It returns true even
     * when no such element was found, and false only when parsing yields null or an error is
     * thrown.
     */
    private boolean removeFosEntryInCustomerConfig() {
        try {
            File configFile = new File(FileConstants.CUSTOMER_CONFIG_XML);
            Document doc = XmlUtil.parseXML(configFile);
            if (doc == null) {
                return false;
            }
            NodeList nodeList = doc.getElementsByTagName("configuration");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element configElement = (Element) nodeList.item(i);
                String name = configElement.getAttribute("name");
                if ("fos.conf.file".equals(name)) { // No I18N
                    configElement.getParentNode().removeChild(configElement);
                }
            }
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.removeFosEntryInCustomerConfig() : fos.conf.file entry removed from customer-config.xml");
            XmlUtil.saveDocument(doc, configFile);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.removeFosEntryInCustomerConfig() :: Error occurred while removing fos.conf.file entry in customer-config.xml", e);
            return false;
        }
    }

    /**
     * Returns 1 when FOS is disabled or all steps succeed, and 9 when any step throws. The finally
     * block always stops the DB, and a failure there also yields 9, even after success.
     */
    private int superInstall(Properties props) {
        String version = props.getProperty("patchversion"); // No I18N
        LOGGER.log(Level.INFO, "Entering FOS post processor. Patch version {0}", props.getProperty("patchversion")); // No I18N
        int returnVal = 0;
        Properties filesNotCopiedProp = new Properties();
        try {
            if (FOS.isEnabled()) {
                LOGGER.log(Level.INFO, "Initializing mickey");
                com.adventnet.persistence.UpdateManagerUtil.initializeForInstall(props);
                LOGGER.log(Level.INFO, "Initializing mickey Completed");
                LOGGER.log(Level.INFO, "FOS enabled. Initializing fos for post processor");
                FOS fos = new FOS();
                fos.initialize();
                // With no peer, no mirroring is done, but the version handler check and the build
                // number update below still run.
                String peerIP = fos.getOtherNode();
                if (peerIP != null) {
                    Path fosConfPath;
                    // The configured fos.conf.file path is resolved against the server dir;
                    // without it, conf/fos.conf is used. install writes conf/itom_fos.conf as that
                    // value beforehand.
                    if (PersistenceInitializer.getConfigurationValue("fos.conf.file") != null) {
                        fosConfPath = Paths.get(com.adventnet.persistence.UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("fos.conf.file"));
                    } else {
                        fosConfPath = Paths.get(com.adventnet.persistence.UpdateManagerUtil.getServerDir(), "conf", "fos.conf");
                    }
                    LOGGER.log(Level.INFO, "Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConfPath.toFile());
                    // Loads the PPM file list that isExistInPPM checks next, so it must come
                    // first.
                    HAMigrationUtil.loadPPMFileList(props);
                    // If the PPM ships a new ReplicateFiles.bat, copy the one from tools/fos/bin into bin
                    if (HAMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")) {
                        LOGGER.log(Level.INFO, "Replication bat file modified. Hence replace it to with old replication bat");
                        Path homeDirPath = Paths.get(com.adventnet.persistence.UpdateManagerUtil.getServerDir());
                        Path sourcePath = Paths.get(homeDirPath.toString(), "tools", "fos", "bin", "ReplicateFiles.bat");
                        Path destPath = Paths.get(homeDirPath.toString(), "bin", "ReplicateFiles.bat");
                        FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                        LOGGER.log(Level.INFO, "Replication bat file modified successfully");
                    }
                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                    boolean replUseCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                    // The first mirror covers only the patch subdirectory, with no exclusions.
                    // filesNotCopiedProp is shared with the second mirror, so a later failure
                    // overwrites the keys set here.
                    pushChanges(peerIP, remoteInstallationDir, "patch", null, null, filesNotCopiedProp);
                    String toExclude = props.getProperty("toExclude", "");
                    String toExcludeFiles = props.getProperty("toExcludeFiles", "");
                    // jre.lock is always excluded. Example: an empty toExcludeFiles becomes
                    // "jre.lock,", so the tray icon below is appended without a second comma,
                    // giving "jre.lock,OpManagerPlusProbeTrayIcon-P.exe"; "a.txt" instead becomes
                    // "jre.lock,a.txt,OpManagerPlusProbeTrayIcon-P.exe".
                    toExcludeFiles = "jre.lock," + toExcludeFiles;
                    // baseBuildNumber must be a numeric system property here. Otherwise parseInt
                    // throws and the catch below returns 9.
                    int baseBuildNumber = Integer.parseInt(System.getProperty("baseBuildNumber"));
                    if (baseBuildNumber < 129000) {
                        String probeName = OpmPostInvocationUtil.getInstance().getProbeName();
                        if (probeName != null && !probeName.isEmpty()) {
                            toExcludeFiles += toExcludeFiles.endsWith(",") ? "OpManagerPlusProbeTrayIcon-" + probeName + ".exe" : ",OpManagerPlusProbeTrayIcon-" + probeName + ".exe";
                        }
                    }
                    // Written after the patch directory has been mirrored, under
                    // patch/<patchversion>/pushChanges.txt, recording the peer, remote dir and
                    // both exclusion strings used for the full mirror.
                    Path touchFilePath = Paths.get(com.adventnet.persistence.UpdateManagerUtil.getServerDir(), "patch", version, "pushChanges.txt");
                    File touchFile = touchFilePath.toFile();
                    Properties mirrorProps = new Properties();
                    mirrorProps.put("peerIP", peerIP);
                    mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
                    mirrorProps.put("toExclude", toExclude);
                    mirrorProps.put("toExcludeFiles", toExcludeFiles);
                    FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");

                    LOGGER.log(Level.INFO, "creating sync_patch_dir touch file");
                    // The sync_patch_dir marker exists only for the full mirror and the
                    // failure-file copy. An exception between its creation and its deletion skips
                    // the delete and leaves it in place.
                    File syncPatch = Paths.get(com.adventnet.persistence.UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
                    syncPatch.createNewFile();

                    String serverHome = com.adventnet.persistence.UpdateManagerUtil.getServerDir();
                    // Forward slashes become backslashes, so the home prefix passed with each
                    // exclusion string to FOSUtil.getList is in Windows form and ends in a
                    // backslash.
                    serverHome = serverHome.replace("/", "\\"); // No I18N
                    pushChanges(peerIP, remoteInstallationDir, "", FOSUtil.getList(serverHome + "\\", toExclude), FOSUtil.getList(serverHome + "\\", toExcludeFiles), filesNotCopiedProp);
                    // The target is the peer's share as \\peer\remoteDir. masterIp is this node's
                    // ipaddr from the fos conf, or empty when absent.
                    createAndMoveFileToSecondary("\\\\" + peerIP + "\\" + remoteInstallationDir, filesNotCopiedProp, fosProps.getProperty("ipaddr", ""), toExclude, toExcludeFiles);

                    LOGGER.log(Level.INFO, "deleting sync_patch_dir touch file");
                    syncPatch.delete();
                } else {
                    LOGGER.log(Level.INFO, "No other node is present in the system. Hence pushing changes to remote node is skipped");
                }
                // A versionHandler from the PPM properties wins over the VersionHandler
                // configuration value; with neither, the exception below makes superInstall return
                // 9.
                String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                if (versionHandlerClass == null) {
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                }
                updateBuildNumber(fos.getFOSConfig().ipaddr(), versionHandlerClass);
                // Runs only after the build number was written for this node's ipaddr.
                com.adventnet.persistence.UpdateManagerUtil.updateStatus(7);
            } else {
                LOGGER.log(Level.INFO, "FOS is not enabled. Hence skipping FOSPostProcessor");
            }
            returnVal = 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in FOSPostProcessor", e);
            returnVal = 9;
        } finally {
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        LOGGER.log(Level.INFO, "Returing from FOSPostProcessor");
        return returnVal;
    }

    private void updateBuildNumber(String ipaddr, String versionHandler) throws Exception {
        LOGGER.log(Level.INFO,"Entering updateBuildNumber.. Version Handler class : {0}",versionHandler);
        // The class must have an accessible no-argument constructor and implement VersionHandler;
        // otherwise reflection or the cast throws, and the error propagates to superInstall.
        VersionHandler handler =  (VersionHandler) Class.forName(versionHandler).newInstance();
        DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
    }

    /**
     * Off Windows, nothing is copied and only exit value 0 is logged. On Windows robocopy mirrors
     * source/dirName onto the peer share with 32 threads and no retries or waits. Exit values 0 to
     * 7 are only logged; 8 to 16 record the failed files into filesNotCopiedProp and throw only
     * for a mandatory file; 17 and above throw.
     */
    private void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles, Properties filesNotCopiedProp) throws Exception {
        int exitValue = 0;
        boolean isWindows = com.adventnet.persistence.UpdateManagerUtil.isWindows();
        String source = new File(com.adventnet.persistence.UpdateManagerUtil.getServerDir()).getAbsolutePath();
        String target = "\\\\" + peerIP + "\\" + remoteInstallationDir;
        Map<String, String> fileNotCopied = new HashMap<>();
        if (isWindows) {
            List<String> commandList = new ArrayList<>();
            commandList.add(FOSConstants.FileSyncDetails.ROBOCOPY_PATH);
            // With dirName "" the whole server home is mirrored and both paths end in a separator.
            commandList.add(source + File.separator + dirName);
            commandList.add(target + File.separator + dirName);
            commandList.add("/MIR");
            commandList.add("/tee");
            // Exclusions are added only when the lists are non-null and non-empty, which is the
            // case in the patch-only call that passes null.
            if (toExclude != null && toExclude.size() > 0) {
                commandList.add("/XD");
                commandList.addAll(toExclude);
            }
            if (toExcludeFiles != null && toExcludeFiles.size() > 0) {
                commandList.add("/XF");
                commandList.addAll(toExcludeFiles);
            }
            commandList.add("/MT:32");
            commandList.add("/R:0"); // No I18N
            commandList.add("/W:0"); // No I18N
            LOGGER.log(Level.INFO, "command to be executed to sync files {0}", commandList);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            // Merging stderr into stdout lets error lines be parsed together with normal output,
            // and one loop drains both.
            processBuilder.redirectErrorStream(true);
            Process process;
            BufferedReader reader = null;

            try {
                process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // All output is consumed before waitFor, so robocopy cannot stall on a full output
                // pipe while this thread waits for it.
                while ((line = reader.readLine()) != null) {
                    onInputContent(line, fileNotCopied);
                }
                process.waitFor();
                exitValue = process.exitValue();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while executing the command", e);
                throw e;
            } finally {
            	if(reader != null) {
            		try {
            		reader.close();
            		} catch (Exception e) {
            			LOGGER.log(Level.SEVERE, "Exception occurred while closing the reader", e);
            		}
            	}
            }
            // Only this range gathers per-file details; below 8 the map is ignored and
            // filesNotCopiedProp stays untouched.
            if(exitValue > 7 && exitValue < 17) {
            	int fileCount = 0;
                StringBuilder accessDeniedFiles = new StringBuilder();
                StringBuilder fileInUseFiles = new StringBuilder();
                String sourceCanonicalPath = new File(source).getCanonicalPath();
                String sourcePatchDirectory = sourceCanonicalPath + File.separator + "Patch"; // No I18N
                String destinationPatchDirectory = target + File.separator + "Patch"; // No I18N
                List<String> mandatoryFileList = getMandatoryFileList(sourceCanonicalPath, target);
                for (Iterator<String> iterator = fileNotCopied.keySet().iterator(); iterator.hasNext(); ) {
                    String filePath = iterator.next().trim();
                    LOGGER.log(Level.INFO, "File not copied :: filePath [ {0} ]", filePath);
                    // Entries under Patch on either side are dropped, except specs.xml at its
                    // root. Example: C:\home\Patch\a.zip is removed, but C:\home\Patch\specs.xml
                    // is kept. The prefix test is case-sensitive; the specs.xml test is not.
                    if ((filePath.startsWith(sourcePatchDirectory) || filePath.startsWith(destinationPatchDirectory)) && !(filePath.equalsIgnoreCase(sourcePatchDirectory + File.separator + "specs.xml") || filePath.equalsIgnoreCase(destinationPatchDirectory + File.separator + "specs.xml"))) {
                        LOGGER.log(Level.WARNING, "Removing file [ {0} ] from re-sync list as it is part of Patch directory", filePath);
                        // iterator.remove deletes the entry from the map itself, so
                        // getRelativePathStringFromList below never sees Patch entries.
                        iterator.remove();
                        continue;
                    }
                    // Matching is an exact string compare against both the canonical source form
                    // and the remote share form of each mandatory file.
                    if (mandatoryFileList.contains(filePath)) {
                        LOGGER.log(Level.SEVERE, "The mandatory file [ {0} ] to be copied is failed to sync. Hence reverting the changes", filePath);
                        throw new Exception("The mandatory file to be copied is failed to sync. Hence reverting the changes");
                    }
                    // Every remaining entry is counted, including codes other than 5 and 32, such
                    // as -1 or 1000. The count can therefore exceed the two lists below combined.
                    fileCount+=1;
                    String errorCode = fileNotCopied.get(filePath);
                    // Codes are compared as strings, as stored by processLine and onInputContent;
                    // only "5" and "32" get their own comma-separated lists.
                    if("5".equals(errorCode)) {
                    	accessDeniedFiles.append(accessDeniedFiles.length() == 0 ? filePath : (", "+ filePath));
                    } else if("32".equals(errorCode)) {
                    	fileInUseFiles.append(fileInUseFiles.length() == 0 ? filePath : (", "+ filePath));
                    }
                }

                // These keys are set only in this exit range. Otherwise filesNotCopiedProp stays
                // empty, and createAndMoveFileToSecondary returns without writing anything.
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied", getRelativePathStringFromList(fileNotCopied.keySet(), sourceCanonicalPath, target));
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied.accessdenied", accessDeniedFiles.toString());
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied.fileinuse", fileInUseFiles.toString());
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopiedCount", String.valueOf(fileCount));
                filesNotCopiedProp.setProperty("fos.filesync.exitValue", String.valueOf(exitValue));
                LOGGER.log(Level.INFO, "File Mirroring failed with ExitValue: [{0}] :: Files not copied count: {1} :: Files not copied: {2}", new Object[]{exitValue, fileCount, fileNotCopied});
            } else if(exitValue >= 17) {
    			throw new Exception("Error in executing script. ErrorCode :[ "+exitValue+" ]");
    		}
        }
        LOGGER.log(Level.INFO, "Mirroring completed. ExitValue :[ {0} ]", exitValue);
    }

    private String getCurrentUser() {
        String user = null;
        try {
            // Builds DOMAIN\USER from the environment; an unset variable becomes "null" in the
            // string.
            user = System.getenv("USERDOMAIN") + "\\" + System.getenv("USERNAME"); // No I18n
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the current user", e);
        }
        return user;
    }

    /**
     * Writes the failure details into the local server dir, copies them under the same name to the
     * peer share (replacing any existing file), and then deletes the local copy. Does nothing when
     * no failure keys were recorded.
     */
    private void createAndMoveFileToSecondary(String target, Properties filesNotCopiedProp, String masterIp, String toExclude, String toExcludeFiles) {
        if (filesNotCopiedProp.isEmpty()) {
            return;
        }
        String failurePropFile = com.adventnet.persistence.UpdateManagerUtil.getServerDir() + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE;
        filesNotCopiedProp.setProperty("fos.filesync.syncedTime", String.valueOf(System.currentTimeMillis()));
        // The file is meant for the secondary, so it is marked as not primary and carries this
        // node's user and IP as the master.
        filesNotCopiedProp.setProperty("fos.filesync.isPrimary", "false");
        filesNotCopiedProp.setProperty("fos.permission.primary.user", getCurrentUser());
        filesNotCopiedProp.setProperty("fos.filesync.reSyncStatus", String.valueOf(1));
        filesNotCopiedProp.setProperty("fos.filesync.master.ip", masterIp);
        // Exclusion lists are stored with forward slashes, e.g. bin\Tray.exe becomes bin/Tray.exe.
        filesNotCopiedProp.setProperty("fos.filesync.exclude.files", toExcludeFiles.replace("\\", "/")); // No I18N
        filesNotCopiedProp.setProperty("fos.filesync.exclude.folders", toExclude.replace("\\", "/")); // No I18N
        try (FileOutputStream fos = new FileOutputStream(failurePropFile)) {
            filesNotCopiedProp.store(fos, "Secondary server :: Details of files that were not synced during the FileSync process..");
            String secondaryFile = target + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE;
            // Properties.store flushes its writer, so the copy sees the full content even though
            // the output stream is still open.
            Files.copy(Paths.get(failurePropFile), Paths.get(secondaryFile), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "Failure prop file created and moved to Secondary server successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while creating the Failure prop file for Secondary server.", e);
        }
        try {
            File failurePropFileObj = new File(failurePropFile);
            // When the immediate delete fails, deletion is deferred until the JVM exits.
            if (!failurePropFileObj.delete()) {
                failurePropFileObj.deleteOnExit();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while deleting the resync details file from primary server.", e);
        }
    }

    private boolean isVirtualIPEnabled() {
        Properties itomFosConfProps = loadFOSProperties();
        // Missing or unreadable config counts as false, so no SUBNET_MASK flag is added.
        boolean isVirtualIPEnabled = Boolean.parseBoolean(itomFosConfProps.getProperty("publicIP.enabled", "false"));
        LOGGER.log(Level.INFO, "FosPpmPostProcessor.isVirtualIPEnabled() :: isVirtualIPEnabled :: {0}", isVirtualIPEnabled);
        return isVirtualIPEnabled;
    }

    /**
     * Groups the unsynced paths by their parent directory, relative to the source or destination root,
     * as "dir=[file1,file2], ...".
     *
     * @param fileList
     * @param source
     * @param destination
     * @return
     */
    private String getRelativePathStringFromList(Set<String> fileList, String source, String destination) throws Exception {

        Map<String, List<String>> dirToFiles = new LinkedHashMap<>();

        // Example with source C:\home: an existing file C:\home\conf\a.xml gives "conf=[a.xml]";
        // an existing directory C:\home\lib gives "lib=[]"; a root-level file gives the key "".
        // Keys keep first-seen order through the LinkedHashMap.
        for (String pathStr : fileList) {
            File file = new File(pathStr.trim());
            File homeDirPath=new File(source);
            // A path under the remote share, such as \\peer\share\bin\x.dll, is relativized
            // against the share, giving bin\x.dll with the parent key "bin".
            if(pathStr.trim().startsWith(destination)){
                homeDirPath=new File(destination);
            }
            Path relPath;
            // Paths on the remote side are relativized against the destination root, all others against the source root
            relPath = homeDirPath.toPath().relativize(file.toPath());

            String normalizedRelPath = relPath.toString().replace(File.separatorChar, '/');
            boolean isDirectory;
            Path parentPath = relPath.getParent();
            try {
                // When attributes can't be read, for example for a path that no longer exists, the
                // entry is treated as a directory under its parent key. So C:\home\logs\gone.log
                // yields "logs=[]".
                isDirectory = Files.readAttributes(file.toPath(), BasicFileAttributes.class).isDirectory();
            } catch (Exception e) {
                isDirectory = true;
                normalizedRelPath = (parentPath==null ? "" : parentPath.toString().replace(File.separatorChar, '/'));
            }
            if (isDirectory){
                // computeIfAbsent keeps any list already present, so a directory key never erases
                // files recorded earlier under the same key.
                dirToFiles.computeIfAbsent(normalizedRelPath, k -> new ArrayList<>());
                continue;
            }

            String parent = (parentPath==null ? "" : parentPath.toString().replace(File.separatorChar, '/')); // No I18N
            dirToFiles.computeIfAbsent(parent, k -> new ArrayList<>())
                    .add(file.getName().replace(",", "\\,"));// commas in file names are escaped since the list is comma delimited
        }
        // Build FILE_LIST string
        String syncFailureList = dirToFiles.entrySet().stream()
                .map(e -> e.getKey() + "=[" + String.join(",", e.getValue()) + "]") // No I18N
                .collect(Collectors.joining(", "));
        LOGGER.log(Level.INFO, "FosPpmPostProcessor.getRelativePathStringFromList() :: syncFailureList :: {0}", syncFailureList);
        return syncFailureList;
    }

	/**
	 * Each entry of MANDATORY_FILES_TO_BE_MIRRORED appears twice, once under the canonical source
	 * and once under the remote share, to match paths reported from either side.
	 */
	private List<String> getMandatoryFileList(String source, String destination) throws Exception {
		LOGGER.log(Level.INFO, "FosPpmPostProcessor.getMandatoryFileList() :: source :: {0} :: destination :: {1}", new Object[]{ source,destination });
		List<String> mandatoryFileList = new ArrayList<>();
        for(String file : FOSConstants.FileSyncDetails.MANDATORY_FILES_TO_BE_MIRRORED) {
        	mandatoryFileList.add(source + File.separator + file);
        	mandatoryFileList.add(destination + File.separator + file);
        }
        LOGGER.log(Level.INFO, "FosPpmPostProcessor.getMandatoryFileList() :: mandatoryFileList :: {0}", mandatoryFileList);
        return mandatoryFileList;
	}

	/**
	 * Parses one robocopy output line into the path-to-code map. Lines without "ERROR", or with
	 * "ERROR:", are skipped. Invalid-parameter lines store code 1000. Lines whose third word is
	 * ERROR go straight to processLine. Otherwise ERROR must be followed by a numeric word and
	 * then a parenthesized word, and two placeholders are prepended so the code sits at index 3,
	 * as processLine expects.
	 */
	private void onInputContent(String line, Map<String, String> fileNotCopied) throws Exception{
		LOGGER.log(Level.INFO, "FosPpmPostProcessor.onInputContent() :: {0}", line);
		List<String> lineList;
		String dirName;
		if(line == null || !line.contains("ERROR") || line.contains("ERROR:")) {
			return;
		}

		LOGGER.log(Level.INFO, "FosPpmPostProcessor.onInputContent() :: Processing the line : {0}", line);
		lineList = Arrays.asList(line.split(" "));
		// Invalid parameter lines carry the path from the seventh word on
		if(line.contains("Invalid Parameter")) {
			if(lineList.size()<7) {
				return;
			}
			// Example: with seven or more words, words from index 6 onward are joined with spaces
			// and stripped of quotes to form the key.
			lineList = lineList.subList(6,lineList.size());
			dirName = String.join(" ",lineList);
			dirName=dirName.trim().replace("\"", "");
			// putIfAbsent keeps the first code seen for a path, so later lines for the same path
			// don't replace it.
			fileNotCopied.putIfAbsent(dirName.trim(), "1000");
			return;
		}

		if(lineList.size()>2 && lineList.get(2).equals("ERROR")) {
			processLine(lineList, fileNotCopied);
			return;
		}
		try {
			int errorIndex = lineList.indexOf("ERROR");
			if( lineList.get(errorIndex+1).matches("\\d+") &&
					lineList.get(errorIndex+2).trim().startsWith("(") &&
					lineList.get(errorIndex+2).trim().endsWith(")")
					) {
				// Example: "text ERROR 32 (x) Copying File C:\h\a.txt" has ERROR at index 1. The
				// sublist from ERROR, padded, becomes [dummyDate, dummyTime, ERROR, 32, (x),
				// Copying, File, C:\h\a.txt], putting 32 at index 3.
				List<String> subList = new ArrayList<>(lineList.subList(errorIndex, lineList.size()));
				subList.add(0,"dummyDate");
				subList.add(1,"dummyTime");
				processLine(subList, fileNotCopied);
			}
		} catch (IndexOutOfBoundsException indexOutOfBoundsException) {
			LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.onInputContent() :: IndexOutOfBoundsException occurred while processing the line : {0}", line);
			LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.onInputContent() :: Exception :: ", indexOutOfBoundsException);
		}

	}

	/**
	 * Index 3 holds the error code, and a non-numeric value is stored as -1. The path starts at
	 * the first word containing ":\" or a double backslash and takes every later word, with empty
	 * words from repeated spaces rejoined so that runs of spaces survive.
	 */
	private void processLine(List<String> lineList, Map<String, String> fileNotCopied) throws Exception {
		int errorCode;
		boolean dirNameFound = false;
		boolean multipleFilePathFound = false;
		try {
			errorCode = Integer.parseInt(lineList.get(3));

		} catch (NumberFormatException numberFormatException) {
			LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.processLine() :: NumberFormatException occurred while parsing the error code from the line : {0}", lineList);
			LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.processLine() :: Exception :: ", numberFormatException);
			errorCode = -1;
		}
		StringBuilder dirName = new StringBuilder();
		for(String word : lineList) {
			if(!word.contains(":\\") && !word.contains("\\\\")){ // No I18N
				if(dirNameFound){
					dirName.append(word).append(" ");
				}
				continue;
			}
			if(dirNameFound){
				multipleFilePathFound=true;
			}
			dirNameFound=true;
			dirName.append(word).append(" ");
		}
		// An empty builder means no word looked like a path, so nothing is recorded.
		if(dirName.length()<2) {
			return;
		}
		if(multipleFilePathFound) {
			// Used only when a second path-like word was seen. The first path is cut at the first
			// run of three or more spaces before a non-space, or at the end. Example: "C:\h\a.txt
			// \\peer\s\a.txt " gives C:\h\a.txt.
			Pattern pattern = Pattern.compile("(\\\\\\\\.*?|[a-zA-Z]:\\\\.*?)(?: {3,}\\S|$)");  //No I18N
			Matcher matcher = pattern.matcher(dirName);
			if (matcher.find()) {
				dirName=new StringBuilder(matcher.group(1).trim());
			}
		}
		// With a single path, any words after it stay in the key, trimmed only at the ends.
		fileNotCopied.putIfAbsent(dirName.toString().trim(), String.valueOf(errorCode));
	}

    /**
     * Adds bin\<trayIconName> to the toExcludeFiles PPM property, so the full mirror skips it.
     * Example: an empty value becomes "bin\Tray.exe", and "a" becomes "a,bin\Tray.exe". Nothing
     * changes when the system property is unset or empty or the file is absent, and errors are
     * logged only.
     */
    private void skipTrayIconSyncForPPM(Properties props) {
        try {
            String trayIconName = System.getProperty("trayIconName"); // No I18N
            LOGGER.log(Level.INFO, "FosPpmPostProcessor.skipTrayIconSyncForPPM() :: Tray icon name configured in system properties as [ {0} ]", trayIconName);
            if (trayIconName != null && !trayIconName.isEmpty()) {
                File trayIconFile = new File(FileConstants.BIN_DIR + trayIconName);
                if (trayIconFile.exists()) {
                    String toExclude = props.getProperty("toExcludeFiles", "");
                    String relTrayIconPath = "bin\\" + trayIconName;
                    toExclude = toExclude.isEmpty() ? relTrayIconPath : toExclude + "," + relTrayIconPath;
                    props.put("toExcludeFiles", toExclude);
                    LOGGER.log(Level.INFO, "FosPpmPostProcessor.skipTrayIconSyncForPPM() :: Updated toExcludeFiles system property value to [ {0} ]", props);
                } else {
                    LOGGER.log(Level.WARNING, "FosPpmPostProcessor.skipTrayIconSyncForPPM() :: Tray icon file [ {0} ] does not exist", trayIconFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FosPpmPostProcessor.skipTrayIconSyncForPPM() :: Exception occurred while skipping tray icon sync for PPM ", e);
        }
    }

}
