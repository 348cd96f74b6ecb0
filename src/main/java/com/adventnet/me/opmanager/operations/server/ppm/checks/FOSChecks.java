/*
 * Validates a FOS failover setup before a service pack is applied, or during a health check.
 * invoke runs a fixed chain of checks: FOS enabled and initialized, node details and build
 * present, peer alive, peer share writable, no AppManager on the peer, file permissions, file
 * locks and disk space. Each failing check stores its error in preCheckErrorObject for
 * setExitInfo. The order matters because state is shared: fos, maxBuildNoDO, fosProps and
 * canAccessPeerSetup are set by earlier checks and read by later ones. The primary passes
 * permission lists to the standby through a properties file copied onto the peer share, while
 * robocopy or rsync dry runs supply file differences and folder sizes.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.manageengine.itom.healthchecker.standalone.SHCConstants;
import com.zoho.toolkit.os.file.FileLockDetector;
import com.zoho.toolkit.os.process.BaseProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Overrides the four PPMPreChecks hooks; only invoke does work, while preInvoke and preExit are
 * empty.
 */
public class FOSChecks extends PPMPreChecks{

    private static final Logger LOGGER = Logger.getLogger(FOSChecks.class.getName());
    /**
     * Error slot for the most recent failing check. A check method assigns it just before it
     * reports failure, and invoke passes it to setExitInfo, so a check must set it in the same
     * call that fails.
     */
    private PreCheckErrorObject preCheckErrorObject = null;
    /**
     * Result of FOS.isEnabled(). It stays false when that call throws, so the disabled path is
     * taken after the error is recorded.
     */
    private boolean isMickeyFosEnabled = false;
    /**
     * Created and initialized in isFOSInitialized; later checks call getFOSConfig,
     * getOtherAliveNode and getOtherNode on it. It is assigned before initialize runs, so it is
     * non-null even when initialization threw.
     */
    private FOS fos = null;
    /**
     * Loaded by isFOSNodeDetailsPresent and read by isFOSBuildMatches. It stays null if the query
     * throws, and isFOSBuildMatches then fails through its catch.
     */
    private DataObject maxBuildNoDO = null;
    /**
     * Contents of ITOM_FOS_CONF, loaded in isPeerSetupAccessible. The remote directory, share,
     * credential and user keys read by later checks all come from here, so those checks need that
     * method to have run first.
     */
    private Properties fosProps = null;
    /**
     * Cleared by isPeerSetupAccessible when the peer share cannot be written. In live health
     * checks, checkFileSyncRequiredDiskSpace reads it to fail before it runs any size command.
     */
    private boolean canAccessPeerSetup = true;

    @Override
    protected String getProgressMsg() {
        return "Validating Failover settings";
    }

    /**
     * Empty: all state this check needs is built inside invoke.
     */
    @Override
    protected void preInvoke() {
    }

    @Override
    protected void invoke() throws Exception {
        // A throw from FOS.isEnabled records an error but leaves isMickeyFosEnabled false, so the
        // early return below still applies if setExitInfo returns.
        try {
            isMickeyFosEnabled = FOS.isEnabled();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking FOS enabled.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2301")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            setExitInfo(preCheckErrorObject, true);
        }
        LOGGER.log(Level.INFO, "FOSChecks :: isMickeyFosEnabled :: " + isMickeyFosEnabled);
        // Set before the early return, so the property holds the result whether FOS is enabled or
        // not.
        System.setProperty("isMickeyFosEnabled", String.valueOf(isMickeyFosEnabled));
        if (!isMickeyFosEnabled) {
            LOGGER.log(Level.INFO, "Skipping FOS Failover Checks..");
            return;
        }
        System.setProperty("baseBuildNumber", String.valueOf(preCheckHandler.getCurrentBuildNumber()));
        // The checks below share state and must keep this order. fos comes from isFOSInitialized,
        // maxBuildNoDO from isFOSNodeDetailsPresent, and fosProps and canAccessPeerSetup from
        // isPeerSetupAccessible. Each failing check sets preCheckErrorObject itself, so the object
        // handed to setExitInfo belongs to the check that just failed.
        if (!isFOSInitialized()) {
            setExitInfo(preCheckErrorObject, true);
        }
        if (!isFOSNodeDetailsPresent()) {
            setExitInfo(preCheckErrorObject, true);
        }
        if (!isFOSBuildMatches()) {
            setExitInfo(preCheckErrorObject, true);
        }
        // Short-circuit: in a live health check isOtherNodeAlive is never called, and the check is
        // recorded as skipped. Otherwise a true result (peer alive, or lookup failed) is treated
        // as a failure.
        if (isLiveHealthCheck || isOtherNodeAlive()) {
            if (isLiveHealthCheck) {
                setHealthCheckSkip("FOSChecks.isOtherNodeAlive()");
            } else {
                setExitInfo(preCheckErrorObject, true);
            }
        }
        if (!isPeerSetupAccessible()) {
            setExitInfo(preCheckErrorObject, true);
        }
        // Polarity differs from the checks above: isAPMInstalledinPeer and
        // checkProcessLocksForDiffFiles return true on failure, while the others return true on
        // success.
        if (isAPMInstalledinPeer()) {
            setExitInfo(preCheckErrorObject, true);
        }
        if (!checkPermissionForSyncFiles()) {
            setExitInfo(preCheckErrorObject, true);
        }
        if (checkProcessLocksForDiffFiles()) {
            setExitInfo(preCheckErrorObject, true);
        }
        // Cleared after the lock check, the last caller of getFilesListFromInfXml in invoke. Any
        // later read of the property finds it empty and parses inf.xml instead.
        System.clearProperty("failover.upgrade.filesInPPM");

        if (!checkFileSyncRequiredDiskSpace()) {
            setExitInfo(preCheckErrorObject, true);
        }

    }

    /**
     * Builds a new FOS and initializes it. Any exception becomes the initialization error and a
     * false result, and the field keeps the uninitialized instance.
     */
    private boolean isFOSInitialized() {
        try {
            fos = new FOS();
            fos.initialize();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while FOS initialization.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2302")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }
        return true;
    }

    private boolean isFOSNodeDetailsPresent() {
        try {
            // A DataAccessException is only logged. The null-or-empty test below turns it into the
            // missing-details error, so a failed query and an empty result fail the same way.
            maxBuildNoDO = DBUtil.getMaxBuildNumberDO();
            LOGGER.log(Level.INFO, "FOSChecks : maxBuildNoDO ::{0}", maxBuildNoDO);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
        }
        if (maxBuildNoDO == null || maxBuildNoDO.isEmpty()) {
            preCheckErrorObject = preCheckErrorHandler.getError("2303")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }
        return true;
    }

    /**
     * Passes when the node-details DataObject has a row whose IP equals this node's configured
     * ipaddr. Otherwise it reports the IP and BUILD_NUMBER of the DataObject's first row. Any
     * exception goes to the catch and gives a separate error: a null maxBuildNoDO left by the
     * previous check, a missing BUILD_NUMBER, or a non-numeric one.
     */
    private boolean isFOSBuildMatches() {
        try {
            Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), QueryConstants.EQUAL);
            // Parsed before the row lookup, so a BUILD_NUMBER that is not a number fails the check
            // through the catch even when this node's row exists.
            Long latestBuildNumber = Long.parseLong(maxBuildNoDO.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
            LOGGER.log(Level.INFO, "FOSChecks : Latest build number in DB {0}", new Object[]{latestBuildNumber});
            if (maxBuildNoDO.getRow("FOSNodeDetails", cr) != null) {
                return true;
            }
            String ip = (String) maxBuildNoDO.getFirstValue("FOSNodeDetails", "IP");
            preCheckErrorObject = preCheckErrorHandler.getError("2304")
                    .setErrorParams(ip, latestBuildNumber)
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2305")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }
    }

    /**
     * Returns true when the check fails. That happens when a peer address is reported and
     * FOS.standAloneMasterHealthCheck() also returns true, or when the lookup itself throws. A
     * null or empty address means no other live node, and the check passes without calling the
     * health check.
     */
    private boolean isOtherNodeAlive() {
        String peerIP = null;
        try {
            peerIP = fos.getOtherAliveNode();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2306")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return true;
        }
        LOGGER.log(Level.INFO, "FOSChecks : Other Alive node : " + peerIP);
        if (peerIP != null && !"".equals(peerIP) && FOS.standAloneMasterHealthCheck()) {
            preCheckErrorObject = preCheckErrorHandler.getError("2307")
                    .setErrorParams(peerIP)
                    .setSolutionParams(peerIP, preCheckHandler.getHomeDir());
            // The health-check wording takes only the peer IP for both message and solution, while
            // the upgrade solution also carries the home directory.
            preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(peerIP).setHealthCheckSolutionParams(peerIP);
            return true;
        }
        return false;
    }

    /**
     * Loads fosProps even when there is no peer address, so later checks can read it either way. A
     * null address passes without a share test; otherwise the peer share must accept a new
     * directory.
     */
    private boolean isPeerSetupAccessible() {
        String peerIP = getPeerIP();
        fosProps = preCheckHandler.loadProperties(FileConstants.ITOM_FOS_CONF);
        LOGGER.log(Level.INFO, "FOSChecks : fosProps : " + fosProps);
        if (peerIP != null && !checkPeerAccessibility(peerIP)) {
            // The remote directory name falls back to OpManager when repl.remoteinstallationDir is
            // absent, which matches the default checkPeerAccessibility uses to build the share
            // path.
            preCheckErrorObject = preCheckErrorHandler.getError("2309")
                    .setErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP)
                    .setSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP, preCheckHandler.getHomeDir());
            preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP)
                    .setHealthCheckSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP);
            // Read later by checkFileSyncRequiredDiskSpace, which then stops a live health check's
            // disk space check before running any size command.
            canAccessPeerSetup = false;
            return false;
        }
        return true;
    }

    /**
     * Optionally logs in to the peer share with Windows net use, tests write access under the
     * peer's installation share through isOtherServerReachable, then logs out. Any exception is
     * logged and the result stays false.
     */
    private boolean checkPeerAccessibility(String peerIP) {
        boolean isReachable = false;
        try {
            // repl.usecredentials defaults to false. Boolean.valueOf accepts only the text true
            // (in any case), so every other value skips the login and logout.
            Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
            String netuseLogin = null;
            String netuseLogout = null;
            if (useCredentials) {
                String shareName = fosProps.getProperty("repl.sharename");
                String userName = fosProps.getProperty("repl.username");
                String password = fosProps.getProperty("repl.password");

                // With peer PEER, share S and user U, the login runs net use \\PEER\S /user:U
                // followed by the password. The logout runs net use \\PEER\S /d.
                netuseLogin = "net use \\\\" + peerIP + "\\" + shareName + " /user:" + userName + " " + password;
                netuseLogout = "net use \\\\" + peerIP + "\\" + shareName + " /d";
            }
            
            /* Login into the input Peer Server to check availaibility */
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogin);
            }

            /* Check the Server is available via installation dir path */
            String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
            // With peer PEER and no configured directory, the location is \\PEER\OpManager.
            // java.io.File resolves it as a UNC path on Windows.
            String location = "\\\\" + peerIP + "\\" + remoteInstallationDir;
            isReachable = isOtherServerReachable(location);

            /*Now the installation dir path check is done, Logout from the peer netshare*/
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogout);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking failover server reachability.. ", ex);
        }
        return isReachable;
    }

    /**
     * Checks for the other server is accessible by checking if a new directory can be made in the other server
     */
    private boolean isOtherServerReachable(String location) {
        boolean retVal = false;
        try {
            File sharePathLocation = new File(location);
            // Existence is only logged. The result rests solely on mkdir, which also returns false
            // when the share path is missing or read-only.
            boolean direxists = sharePathLocation.isDirectory();
            LOGGER.log(Level.INFO, "Share path Location {0} exists ? :: {1}", new Object[]{sharePathLocation, direxists});
            Long timeStamp = System.currentTimeMillis();
            // The current millisecond count keeps the name unique per run, since mkdir returns
            // false for a directory that already exists.
            String tempDirName = "TestFolder-" + timeStamp;
            String targetDir = sharePathLocation.getAbsolutePath() + File.separator + tempDirName;
            // Backslashes are doubled only in the logged text; targetDir itself is unchanged.
            LOGGER.log(Level.INFO, "Temp File Path to be created :: {0}", targetDir.replace("\\", "\\\\"));
            File testDir = new File(targetDir);
            retVal = testDir.mkdir();
            LOGGER.log(Level.INFO, "Is the Share has Write Access ? :: {0}", retVal);
            /**
             * delete the test Directory.
             */
            if (retVal && testDir.isDirectory()) {
                testDir.delete();
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.WARNING, "Caught exception while creating share access conf", ex);
        }
        return retVal;
    }

    /**
     * Works in two roles. On the primary, which is every case outside a live health check, it
     * diffs the local home against the peer share and checks READ access for the running user on
     * files the primary would copy. On the standby, which happens only in a live health check, it
     * waits for the details file from the primary. It then checks WRITE access for the primary's
     * user on files to be synced and DELETE access on files to be removed.
     */
    private boolean checkPermissionForSyncFiles() {
        // Boolean.getBoolean reads a JVM system property, not fosProps; only the value true skips
        // the check.
        if (Boolean.getBoolean("skip.failover.permission.check")) {
            LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: skip.failover.permission.check = true :: Skipping checkPermissionForSyncFiles check.");
            return true;
        }
        
        boolean isPermissionAvailable= true;
        try {
            boolean isPrimary = true;
            if (isLiveHealthCheck) {
                isPrimary=isCurrentNodeServing();
            }
            String home = new File(preCheckHandler.getHomeDir()).getAbsolutePath();
            ExePpmCommonUtil exePpmCommonUtil = ExePpmCommonUtil.getInstance();
            // Limits how many failing files are named in messages, 5 by default; every failure is
            // still counted.
            int fileCountLimit = Integer.parseInt(System.getProperty("failover.file.sync.permission.limit", "5"));

            if (isPrimary) {
                LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Going to check permission for sync files in Primary server.");
                String source = home;
                String target = "\\\\" + fos.getOtherNode() + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");

                List<String> primaryFiles = new ArrayList<String>();
                List<String> secondarySyncFiles = new ArrayList<String>();
                List<String> secondaryExtraFiles = new ArrayList<String>();

                // Fills the three lists in place from robocopy's dry-run output. primaryFiles
                // holds files the primary would copy, secondarySyncFiles holds files the standby
                // would receive, and secondaryExtraFiles holds standby items that would be
                // deleted.
                executeRobocopyDryRun(source, target, primaryFiles, secondarySyncFiles, secondaryExtraFiles);
                List<String> filesFromInfXml = getFilesListFromInfXml();
                secondarySyncFiles.addAll(filesFromInfXml);
                // Files named by the patch go into both standby lists, so the standby checks WRITE
                // and DELETE access on them. They are not added to primaryFiles, so no READ check
                // is made for them here.
                secondaryExtraFiles.addAll(filesFromInfXml);

                String currentUser = exePpmCommonUtil.getCurrentUser(preCheckHandler.isWindows());
                List<String> winUserGroups = exePpmCommonUtil.getWinUserGroups();
                // Does nothing outside a live health check. During one, it writes the details file
                // in the local home and copies it into target on the peer share, where the standby
                // branch below waits for it.
                createFileSyncDetailsForSecondary(secondarySyncFiles, secondaryExtraFiles, currentUser, target);

                long permissionLessFileCount = 0;
                StringBuilder permissionLessFiles = new StringBuilder();
                for (String file : primaryFiles) {
                    // Paths from robocopy are relative to the home, so they are joined back onto
                    // it. trim drops spacing left from the output line, and a null user with the
                    // caller's groups means the running user is checked.
                    if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), null, "READ", preCheckHandler.isWindows(), winUserGroups)) {
                        isPermissionAvailable=false;
                        permissionLessFileCount++;
                        // Worked example with the default limit 5 and 8 failing files: entries 1
                        // to 5 are listed, then "... and 3 other files" is appended.
                        if (permissionLessFileCount <= fileCountLimit) {
                            permissionLessFiles.append(permissionLessFileCount).append(". ").append(file).append("\n");
                        }
                    }
                }
                if (permissionLessFileCount > fileCountLimit) {
                    permissionLessFiles.append("... and ").append(permissionLessFileCount - fileCountLimit).append(" other files");
                }

                // The upgrade error and the health-check error carry the same user, permission and
                // capped list; only the upgrade error also gets the home directory.
                if (permissionLessFileCount > 0) {
                    LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Read permission is missing for the [{0}] user in files: {1}.",
                            new Object[]{currentUser, permissionLessFiles.toString()});
                    preCheckErrorObject = preCheckErrorHandler.getError("2312")
                            .setErrorParams(currentUser, "READ", permissionLessFiles.toString(), preCheckHandler.getHomeDir())
                            .setSolutionParams(currentUser, "READ", preCheckHandler.getHomeDir());
                    preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(currentUser, "READ", permissionLessFiles.toString())
                            .setHealthCheckSolutionParams(currentUser, "READ");
                    return isPermissionAvailable;
                } else {
                    LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Read permission is available for the [{0}] user in all needed files.", currentUser);
                    return isPermissionAvailable;
                }

            } else {
                if (isLiveHealthCheck) {
                    LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Going to check permission for sync files in Secondary server.");

                    // Same relative file name that createFileSyncDetailsForSecondary uses when it
                    // writes under the share's installation directory.
                    String fileSyncDetails = preCheckHandler.getHomeDir() + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
                    File fileSyncDetailsFile = new File(fileSyncDetails);
                    long waitTime = 0;
                    // Polls once a second. waitTime counts sleeps, so the loop gives up after 301
                    // of them, just over 300 seconds, and passes the check instead of failing it.
                    // A progress line is logged at 0, 30, 60 and so on.
                    while (!fileSyncDetailsFile.exists()) {
                        try {
                            if (waitTime > 300) {
                                LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: File sync details file is not available even after 300 seconds. Hence returning true.");
                                return true;
                            }
                            if (waitTime % 30 == 0) {
                                LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Waiting for {0} seconds for file sync details file.", waitTime);
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "FOSChecks.checkPermissionForSyncFiles() :: Error occurred while sleeping.", e);
                            }
                            waitTime++;
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "FOSChecks.checkPermissionForSyncFiles() :: Error occurred while waiting for file sync details file.", e);
                        }
                    }
                    Properties fileSyncProps = new Properties();
                    try (FileInputStream fis = new FileInputStream(fileSyncDetails)) {
                        fileSyncProps.load(fis);
                    }
                    // Read once, so a later check waits for the primary's fresh lists.
                    fileSyncDetailsFile.delete();
                    String syncFiles = fileSyncProps.getProperty("fos.permission.secondary.syncFiles", "");
                    String extraFiles = fileSyncProps.getProperty("fos.permission.secondary.extraFiles", "");
                    String primaryUser = fileSyncProps.getProperty("fos.permission.primary.user", "");
                    LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Secondary sync files: {0} :: Secondary extra files: {1} :: Primary user: {2}",
                            new Object[]{syncFiles, extraFiles, primaryUser});

                    // Any blank key fails the check. The primary writes an empty list as an empty
                    // string, so a primary with nothing to sync or nothing to delete also lands
                    // here.
                    if (syncFiles.isEmpty() || extraFiles.isEmpty() || primaryUser.isEmpty()) {
                        LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Sync files or Extra files or Primary user is empty in file sync details properties file. Hence returning false.");
                        preCheckErrorObject = preCheckErrorHandler.getError("2322").setErrorParams(ITOMFosUtil.getInstance().getCurrentServerIP()).setSolutionParams(preCheckHandler.getHomeDir());
                        return false;
                    }

                    // Splits on comma plus space, the separator that List.toString produces in
                    // getStringFromList on the primary.
                    List<String> secondarySyncFiles = new ArrayList<String>(Arrays.asList(syncFiles.split(", ")));
                    List<String> secondaryExtraFiles = new ArrayList<String>(Arrays.asList(extraFiles.split(", ")));

                    long writePermissionLessFileCount = 0;
                    StringBuilder writePermissionLessFiles = new StringBuilder();
                    for (String file : secondarySyncFiles) {
                        // Here the primary's user is checked against this node's own files, with
                        // no extra group list.
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), primaryUser, "WRITE", preCheckHandler.isWindows(), new ArrayList<>())) {
                            isPermissionAvailable=false;
                            writePermissionLessFileCount++;
                            if (writePermissionLessFileCount <= fileCountLimit) {
                                writePermissionLessFiles.append(writePermissionLessFileCount).append(". ").append(file).append("\n");
                            }
                        }
                    }
                    if (writePermissionLessFileCount > fileCountLimit) {
                        writePermissionLessFiles.append("... and ").append(writePermissionLessFileCount - fileCountLimit).append(" other files");
                    }

                    long delPermissionLessFileCount = 0;
                    StringBuilder delPermissionLessFiles = new StringBuilder();
                    for (String file : secondaryExtraFiles) {
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), primaryUser, "DELETE", preCheckHandler.isWindows(), new ArrayList<>())) {
                            isPermissionAvailable=false;
                            delPermissionLessFileCount++;
                            if (delPermissionLessFileCount <= fileCountLimit) {
                                delPermissionLessFiles.append(delPermissionLessFileCount).append(". ").append(file).append("\n");
                            }
                        }
                    }
                    if (delPermissionLessFileCount > fileCountLimit) {
                        delPermissionLessFiles.append("... and ").append(delPermissionLessFileCount - fileCountLimit).append(" other files");
                    }

                    // The three failure branches differ only in which lists they report. Each
                    // returns false because at least one counter is non-zero; the last branch
                    // returns true.
                    if (writePermissionLessFileCount > 0 && delPermissionLessFileCount > 0) {
                        LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Write permission is missing for the [{0}] user in files: {1}.",
                                new Object[]{primaryUser, writePermissionLessFiles.toString()});
                        LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Delete permission is missing for the [{0}] user in files: {1}.",
                                new Object[]{primaryUser, delPermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2312")
                                .setErrorParams(primaryUser, "WRITE", writePermissionLessFiles.toString(), "DELETE", delPermissionLessFiles.toString(),
                                        preCheckHandler.getHomeDir(), preCheckHandler.getHomeDir())
                                .setSolutionParams(primaryUser, "WRITE", "DELETE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(primaryUser, "WRITE", writePermissionLessFiles.toString(),
                                        "DELETE", delPermissionLessFiles.toString(), preCheckHandler.getHomeDir(), preCheckHandler.getHomeDir())
                                .setHealthCheckSolutionParams(primaryUser, "WRITE", "DELETE");
                        return isPermissionAvailable;
                    } else if(writePermissionLessFileCount > 0){
                        LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Write permission is missing for the [{0}] user in files: {1}.",
                                new Object[]{primaryUser, writePermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2312")
                                .setErrorParams(primaryUser, "WRITE", writePermissionLessFiles.toString(),
                                        preCheckHandler.getHomeDir())
                                .setSolutionParams(primaryUser, "WRITE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(primaryUser, "WRITE", writePermissionLessFiles.toString())
                                .setHealthCheckSolutionParams(primaryUser, "WRITE");
                        return isPermissionAvailable;
                    } else if(delPermissionLessFileCount > 0){
                        LOGGER.log(Level.WARNING, "FOSChecks.checkPermissionForSyncFiles() :: Delete permission is missing for the [{0}] user in files: {1}.",
                                new Object[]{primaryUser, delPermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2312")
                                .setErrorParams(primaryUser, "DELETE", delPermissionLessFiles.toString(),
                                        preCheckHandler.getHomeDir())
                                .setSolutionParams(primaryUser, "DELETE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(primaryUser, "DELETE", delPermissionLessFiles.toString())
                                .setHealthCheckSolutionParams(primaryUser, "DELETE");
                        return isPermissionAvailable;
                    }else {
                        LOGGER.log(Level.INFO, "FOSChecks.checkPermissionForSyncFiles() :: Write and Delete permissions are available for the [{0}] user in all needed files.", primaryUser);
                        return isPermissionAvailable;
                    }
                }
            }
        } catch (Exception e) {
            // An exception is only logged. The method then returns isPermissionAvailable as it
            // stood, which is still true if no file had failed yet, and no error object is set for
            // the exception.
            LOGGER.log(Level.SEVERE, "FOSChecks.checkPermissionForSyncFiles() :: Error occurred while checking permission for sync files.", e);
        }

        return isPermissionAvailable;
    }
    
    /**
     * True when FOSNodeDetails has a row for this node's ipaddr (read from the FOS conf
     * properties) whose STATUS is serving. A null or empty result, or an interrupt, gives false.
     * Other exceptions from getFOSDO are not caught here.
     */
    private boolean isCurrentNodeServing() {
        Criteria c1 = new Criteria(new Column("FOSNodeDetails", "IP"), ITOMFosUtil.getInstance().getFosConfProps().getProperty("ipaddr"), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("FOSNodeDetails", "STATUS"), "serving", QueryConstants.EQUAL);
        Criteria criteria = c1.and(c2);
        try {
            DataObject fosDO = ITOMFosDbUtil.getFOSDO(criteria);
            if (fosDO == null) {
                LOGGER.log(Level.SEVERE, "FOSChecks.isCurrentNodeServing() :: fosDO is null. Hence returning false.");
                return false;
            }
            LOGGER.log(Level.INFO, "FOSChecks.isCurrentNodeServing() :: fosDO :: {0}", fosDO);
            return !fosDO.isEmpty();
        }catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.isCurrentNodeServing() :: Error occurred while checking for current node is serving", e);
            return false;
        }
    }

    /**
     * Runs robocopy in list-only mirror mode from source to target and sorts each reported path,
     * made relative to its root, into the caller's lists. Nothing is returned: on any failure the
     * lists keep whatever was parsed so far, and the error is only logged.
     */
    private void executeRobocopyDryRun(String source, String target, List<String> primaryFiles, List<String> secondarySyncFiles, List<String> secondaryExtraFiles) {
        try {
            String folderExcludes = System.getProperty("fos.fileSync.folders.toExclude", "");
            String fileExcludes = System.getProperty("fos.fileSync.files.toExclude", "");

            // Exclusion entries become absolute paths under the source. For example, source C:\OpM
            // with "logs,conf/x.xml" gives C:\OpM\logs and C:\OpM\conf\x.xml on Windows.
            String sourcePath = new File(source).getAbsolutePath() + File.separator;
            List<String> foldersToExclde = getList(sourcePath, folderExcludes);
            List<String> filesToExclude = getList(sourcePath, fileExcludes);
            // jre.lock at the top of the source is always excluded, even when both exclusion
            // properties are empty.
            filesToExclude.add(new File(sourcePath + "jre.lock").getAbsolutePath());

            List<String> command = new ArrayList<>();
            command.add(FOSConstants.FileSyncDetails.ROBOCOPY_PATH);
            command.add(source);
            command.add(target);
            // /MIR with /L lists what a mirror would do without copying anything. New File, Newer
            // and Older mark source files it would copy, and *EXTRA marks target items it would
            // delete. /R:0 /W:0 avoid retry waits, /NS /NP drop sizes and percentages, and /FP
            // prints full paths, so each line is a tag and a path.
            command.add("/MIR");
            command.add("/L");
            command.add("/FP");
            command.add("/TEE");
            if (!foldersToExclde.isEmpty()) {
                command.add("/XD");
                command.addAll(foldersToExclde);
            }
            if (!filesToExclude.isEmpty()) {
                command.add("/XF");
                command.addAll(filesToExclude);
            }
            // /MT:32 runs the listing with 32 threads.
            command.add("/MT:32");
            command.add("/R:0");
            command.add("/W:0");
            command.add("/NS");
            command.add("/NP");

            LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: DryRun Robocopy command to execute = {0}", command);

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // With stderr merged, one reader drains both streams, and any error text is logged
            // with the listing.
            processBuilder.redirectErrorStream(true);  // Redirect stderr to stdout
            BufferedReader reader = null;
            Process process = null;
            try {
                process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;  // To store current line

                // Lines before the first tagged entry are skipped. After it every line is
                // examined, and lines that match no tag or root are ignored.
                boolean fileListingStarts = false;
                LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: DryRun Robocopy command output..");
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: {0}", line);
                    if (!fileListingStarts && (line.contains("New File") || line.contains("EXTRA File") || line.contains("EXTRA Dir") || line.contains("Older") || line.contains("Newer"))) {
                        fileListingStarts = true;
                    }

                    if (fileListingStarts) {
                        try {
                            String fileName = line.trim();

                            if (countMatched(fileName, source) + countMatched(fileName, target) > 1) {
                                // More than one source or destination path in the line means several entries share it.
                                // Hence, the line is split at each path and every existing path is added to the lists of its side.
                                fileName = fileName.replaceAll("New File", "").replaceAll("\\*EXTRA File", "").replaceAll("\\*EXTRA Dir", "").replaceAll("\\*EXTRA", "").replaceAll("Older", "").replaceAll("Newer", "").trim();
                                // The lookahead split keeps each root at the start of its piece.
                                // After the tags are removed, "C:\OpM\a.txt C:\OpM\b.txt" with
                                // source C:\OpM becomes "C:\OpM\a.txt " and "C:\OpM\b.txt".
                                // Backslashes are doubled so the regex does not read them as
                                // escapes.
                                String[] files = fileName.split("(?=" + source.replace("\\", "\\\\") + ")|(?=" + target.replace("\\", "\\\\") + ")");

                                for (String file : files) {
                                    file = file.trim();
                                    // Only pieces naming an existing file or directory are kept;
                                    // target paths are checked through the share.
                                    if (!(new File(file)).exists()) {
                                        continue;
                                    }
                                    if (file.startsWith(source)) {
                                        // substring skips the root and the separator after it, so
                                        // C:\OpM\conf\a.xml gives conf\a.xml. Unlike the single
                                        // New File case below, source paths here go into both the
                                        // primary and the sync list.
                                        file = file.substring(file.indexOf(source) + source.length() + 1).trim();
                                        primaryFiles.add(file);
                                        secondarySyncFiles.add(file);
                                    } else if (file.startsWith(target)) {
                                        file = file.substring(file.indexOf(target) + target.length() + 1).trim();
                                        secondaryExtraFiles.add(file);
                                    }
                                }

                            } else if (line.trim().startsWith("New File") && line.contains(source)) {
                                // If the line contains only the source path, it means that the file is a new file.
                                fileName = line.substring(line.indexOf(source) + source.length() + 1).trim();
                                primaryFiles.add(fileName);
                            } else if ((line.trim().startsWith("*EXTRA File") || line.trim().startsWith("*EXTRA Dir")) && line.contains(target)) {
                                // If the line contains only the destination path, it means that the file is an extra file.
                                fileName = line.substring(line.indexOf(target) + target.length() + 1).trim();
                                secondaryExtraFiles.add(fileName);
                            } else if ((line.trim().startsWith("Newer") || line.trim().startsWith("Older")) && line.contains(source)) {
                                // If the line contains only the source path, it means that the file is a newer or older file.
                                fileName = line.substring(line.indexOf(source) + source.length() + 1).trim();
                                primaryFiles.add(fileName);
                                secondarySyncFiles.add(fileName);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "FOSChecks.executeRobocopyDryRun() :: Error occurred while processing Robocopy output. Current output line: [{0}]. Exception: {1}", new Object[]{line, e});
                        }
                    }

                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRobocopyDryRun() :: Error occurred during process builder start.", e);
            } finally {
                // The reader is closed and the process destroyed even after a start or parse
                // failure. On the normal path the output has already been read to its end before
                // destroy runs.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRobocopyDryRun() :: Error occurred while closing buffered reader.", e);
                    }
                }
                if (process != null) {
                    try {
                            process.destroy();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRobocopyDryRun() :: Error occurred while destroying the process ", e);
                    }
                }
            }
            LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: List of Primary files :: {0}", primaryFiles);
            LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: List of Secondary Sync files :: {0}", secondarySyncFiles);
            LOGGER.log(Level.INFO, "FOSChecks.executeRobocopyDryRun() :: List of Secondary Extra files :: {0}", secondaryExtraFiles);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.executeRobocopyDryRun() :: Error occurred while executing Robocopy command.", e);
        }
    }
    
    /**
     * Splits a comma list, skips blank entries, converts "/" to the platform separator and
     * prefixes each entry with the source root. A null property throws, but callers here pass
     * properties read with an empty default, which gives an empty list.
     */
    private static List<String> getList(String prefix, String prop) throws Exception {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be split cannot be null.");
        }
        List<String> list = new ArrayList<String>();
        String[] parts = prop.split(",");
        String separator = "/";
        for (String entry : parts) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            entry = entry.replace(separator, File.separator);
            list.add((prefix + entry).trim());
        }
        return list;
    }
    
    /**
     * Counts non-overlapping occurrences by resuming the search after each match: "abab" with "ab"
     * gives 2, and "aaa" with "aa" gives 1. Null or empty inputs give 0. This also keeps an empty
     * substring from looping forever, because indexOf of "" never returns -1.
     */
    private int countMatched(String mainStr, String subStr) {
        if(mainStr == null || subStr == null || mainStr.isEmpty() || subStr.isEmpty()){
            return 0;
        }
        int count = 0;
        int index = 0;
        while ((index = mainStr.indexOf(subStr, index)) != -1) {
            count++;
            index += subStr.length();
        }
        return count;
    }

    /**
     * Returns the relative paths the service pack touches. A non-empty failover.upgrade.filesInPPM
     * property, in the ", " format of a list's toString, is used as is. Otherwise inf.xml is
     * parsed, and the UpdateData stored under the key in the context system property is read.
     */
    private List<String> getFilesListFromInfXml() {
        List<String> filesInPPM = new ArrayList<String>();
        try {
            String fosFilesInPPM = System.getProperty("failover.upgrade.filesInPPM", "");
            if (!fosFilesInPPM.isEmpty()) {
                filesInPPM.addAll(Arrays.asList(fosFilesInPPM.split(", ")));
            } else {
                // Health checks read inf.xml from the patch directory; upgrades read it from Patch
                // under the home directory.
                Path infXmlPath = isHealthCheck ? Paths.get(preCheckHandler.getPatchDir(), "inf.xml") : Paths.get(preCheckHandler.getHomeDir(), "Patch", "inf.xml");
                XmlParser xmlParser = new XmlParser(infXmlPath.toString());
                Object context = System.getProperty("context");
                // If there is no entry for the context, updateData is null. The exception that
                // follows is caught below, and an empty list is returned.
                UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
                Vector contextVector = updateData.getContextVector();
                for (int i = 0; i < contextVector.size(); i++) {
                    FileGroup fileGroup = (FileGroup) contextVector.get(i);
                    Vector jarNameVector = fileGroup.getJarNameVector();
                    filesInPPM.addAll(new ArrayList(jarNameVector));
                    // Plain file names and deleted files are taken only from groups that list no
                    // jars, so a group with jars contributes only its jar names.
                    if (jarNameVector.isEmpty()) {
                        Vector fileNameVector = fileGroup.getFileNameVector();
                        filesInPPM.addAll(new ArrayList(fileNameVector));
                        Set deletedFiles = fileGroup.getDeletedFiles();
                        filesInPPM.addAll(deletedFiles);
                    }
                }
                Set filesMarkedForDelete = updateData.getFilesMarkedForDelete();
                filesInPPM.addAll(filesMarkedForDelete);
                LOGGER.log(Level.INFO, "FOSChecks.getFilesListFromInfXml() :: List of files got from inf.xml :: {0}", filesInPPM);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.getFilesListFromInfXml() :: Error occurred while processing inf.xml files. Exception: {0}", e);
        }
        return filesInPPM;
    }

    /**
     * Writes the standby's sync list, extra list and the primary's user into the details
     * properties file in the local home. It then copies the file into secondaryDir on the peer
     * share, replacing any copy the standby has not yet read and deleted. This happens only in
     * live health checks. Failures are only logged, so the standby then waits out its limit and
     * passes.
     */
    private void createFileSyncDetailsForSecondary(List<String> secondarySyncFiles, List<String> secondaryExtraFiles, String primaryUser, String secondaryDir) {
        if(!isLiveHealthCheck){
            return;
        }
        String fileSyncDetailsFile = preCheckHandler.getHomeDir() + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
        // This local stream hides the FOS field of the same name inside the method.
        FileOutputStream fos = null;
        try {
            Properties fileSyncDetails = new Properties();
            fileSyncDetails.setProperty("fos.permission.secondary.syncFiles", getStringFromList(secondarySyncFiles));
            fileSyncDetails.setProperty("fos.permission.secondary.extraFiles", getStringFromList(secondaryExtraFiles));
            fileSyncDetails.setProperty("fos.permission.primary.user", primaryUser);

            fos = new FileOutputStream(fileSyncDetailsFile);
            fileSyncDetails.store(fos, "FOS File Sync Details for Secondary Server");

            String secondaryFile = secondaryDir + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
            Files.copy(Paths.get(fileSyncDetailsFile), Paths.get(secondaryFile), StandardCopyOption.REPLACE_EXISTING);

            LOGGER.log(Level.INFO, "FOSChecks.createFileSyncDetailsInSecondary() :: File Sync details file created and moved to secondary server at {0}.", secondaryFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.createFileSyncDetailsInSecondary() :: Error occurred while building permission details file for secondary server.", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "FOSChecks.createFileSyncDetailsInSecondary() :: Error occurred while closing file output stream.", e);
                }
            }
        }
    }

    /**
     * Strips the brackets from List.toString: [a.txt, lib\x.jar] becomes "a.txt, lib\x.jar", and
     * an empty list becomes an empty string. A null list throws inside the try and also yields an
     * empty string.
     */
    private String getStringFromList(List<String> list) {
        String listString = "";
        try {
            listString = list.toString();
            listString = listString.substring(1, listString.length() - 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.getStringFromList() :: Error occurred while converting list to comma separated string.", e);
        }
        return listString;
    }
    
    /**
     * Returns true, meaning failure, when AppManager is not installed locally but is found on the
     * peer. It counts as found when AppManager\conf\Plugin.properties exists under the peer's
     * installation share along with working\installed.lock or conf\install.txt. A local
     * AppManager, an unknown peer address or any exception gives false.
     */
    private boolean isAPMInstalledinPeer() {
        boolean isAPMInPeer = false;
        try {
            if (!preCheckHandler.isAppManagerInstalled()) {

                String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                String peerIP = getPeerIP();

                if (peerIP == null || "".equals(peerIP)) {
                    return isAPMInPeer;
                }

                String peerOpmFolderPath = "\\\\" + peerIP + "\\" + remoteInstallationDir;
                if (peerOpmFolderPath == null || peerOpmFolderPath.isEmpty()) {
                    return isAPMInPeer;
                }

                String FS = File.separator;
                String pluginDir = peerOpmFolderPath + FS + "AppManager";
                File PLUGIN_FILE_LOC = new File(pluginDir + FS + "conf" + FS + "Plugin.properties");
                File APM_INSTALL_LOCK_FILE = new File(pluginDir + FS + "working" + FS + "installed.lock");
                File APM_INSTALL_TXT_FILE = new File(pluginDir + FS + "conf" + FS + "install.txt");

                LOGGER.log(Level.INFO, "FOSChecks :: APM Plugin file location : {0}", PLUGIN_FILE_LOC);
                LOGGER.log(Level.INFO, "FOSChecks :: APM Install lock file location : {0}", APM_INSTALL_LOCK_FILE);
                LOGGER.log(Level.INFO, "FOSChecks :: APM Install txt file location : {0}", APM_INSTALL_TXT_FILE);

                if (PLUGIN_FILE_LOC.exists() && (APM_INSTALL_LOCK_FILE.exists() || APM_INSTALL_TXT_FILE.exists())) {
                    preCheckErrorObject = preCheckErrorHandler.getError("2311")
                            .setSolutionParams(preCheckHandler.getHomeDir());
                    isAPMInPeer = true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching APM Installation details.", e);
            isAPMInPeer = false;
        }

        return isAPMInPeer;
    }

    /**
     * Returns fos.getOtherNode(), or null when that throws. isPeerSetupAccessible and
     * isAPMInstalledinPeer treat null as no peer and pass.
     */
    private String getPeerIP() {
        String peerIP = null;
        try {
            peerIP = fos.getOtherNode();
            LOGGER.log(Level.INFO, "FOSChecks : Other node : " + peerIP);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
        }
        return peerIP;
    }

    /**
     * Returns true, meaning failure, when a file about to change is held open by another process.
     * It runs only on Windows. It is skipped by a system property, in server health checks that
     * are not upgrade health checks, and in upgrade health checks without base.java.pid.
     */
    private boolean checkProcessLocksForDiffFiles() {
        boolean isProcessLockDetected = false;
        try {
            if (!preCheckHandler.isWindows()) {
                LOGGER.log(Level.INFO, "FOSChecks.checkProcessLocksForDiffFiles() :: The process lock verification is skipped for Linux OS type");
                return isProcessLockDetected;
            }
            if (Boolean.getBoolean("skip.fos.process.locks.verification")) {
                LOGGER.log(Level.WARNING, "FOSChecks.checkProcessLocksForDiffFiles() :: The process lock verification has been skipped.");
                return isProcessLockDetected;
            }
            if ((SHCConstants.IS_SERVER_HEALTH_CHECK && !SHCConstants.IS_UPGRADE_SHC)
                    || (SHCConstants.IS_UPGRADE_SHC && (System.getProperty("base.java.pid") == null || System.getProperty("base.java.pid").isEmpty()))) {
                LOGGER.log(Level.INFO, "FOSChecks.checkProcessLocksForDiffFiles() :: Skipping verify process lock verification for diff files :: SHC [ {0} ] :: isUpgradeSHC [ {1} ]",
                        new Object[]{SHCConstants.IS_SERVER_HEALTH_CHECK, SHCConstants.IS_UPGRADE_SHC});
                return isProcessLockDetected;
            }
            if ((SHCConstants.IS_SERVER_HEALTH_CHECK && !SHCConstants.IS_UPGRADE_SHC)
                    || (SHCConstants.IS_UPGRADE_SHC && (System.getProperty("base.java.pid") == null || System.getProperty("base.java.pid").isEmpty()))) {
                LOGGER.log(Level.INFO, "HAChecks.checkProcessLocksForDiffFiles() :: Skipping verify process lock verification for diff files :: SHC [ {0} ] :: isUpgradeSHC [ {1} ]",
                        new Object[]{SHCConstants.IS_SERVER_HEALTH_CHECK, SHCConstants.IS_UPGRADE_SHC});
                return isProcessLockDetected;
            }

            List<String> updatedFiles = new ArrayList<>();

            // On a standby during an upgrade health check, the files reported by a dry run from
            // the peer share into this home are added to the list too.
            if (SHCConstants.IS_UPGRADE_SHC && !isCurrentNodeServing()) {
                String home = new File(preCheckHandler.getHomeDir()).getCanonicalPath();
                String sourceIp = getPeerIP();
                String source = "\\\\" + sourceIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                updatedFiles = ExePpmCommonUtil.getInstance().executeRobocopyDryRun(home, source, home, System.getProperty("fos.fileSync.folders.toExclude", ""), System.getProperty("fos.fileSync.files.toExclude", ""));
            }
            List<String> ppmUpdateFiles = getFilesListFromInfXml();
            updatedFiles.addAll(ppmUpdateFiles);
            LOGGER.log(Level.INFO, "FOSChecks.checkProcessLocksForDiffFiles() :: updatedFiles :: {0}", updatedFiles);
            // getProcessMessage also sets the error object; the check fails exactly when it
            // returns a non-empty message.
            isProcessLockDetected = !(getProcessMessage(updatedFiles).isEmpty());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.checkProcessLocksForDiffFiles() :: Error occurred while checking for the process locks ", e);
        }
        LOGGER.log(Level.INFO, "FOSChecks.checkProcessLocksForDiffFiles() :: isProcessLockDetected :: {0}", isProcessLockDetected);
        return isProcessLockDetected;
    }
    
    /**
     * This JVM's PID is always ignored. In upgrade health checks with base.java.pid set, that PID
     * is ignored too, and so are the bundled Postgres PIDs when isBundledPgsql is true. A
     * base.java.pid that is not a number throws into the catch, leaving only this JVM's PID.
     */
    private List<Integer> getProcessListToIgnore() {
        List<Integer> processListToIgnore = new ArrayList<>();
        try {
            processListToIgnore.add(Integer.valueOf(ExePpmCommonUtil.processManager().currentProcessID()));
            if (SHCConstants.IS_UPGRADE_SHC) {
                String javaPid = System.getProperty("base.java.pid");
                LOGGER.log(Level.INFO, "FOSChecks.getProcessListToIgnore() :: javaPid [ {0} ]", javaPid);
                if (javaPid != null && !javaPid.isEmpty()) {
                    processListToIgnore.add(Integer.parseInt(javaPid));
                    if (preCheckHandler.isBundledPgsql()) {
                        processListToIgnore.addAll(ExePpmCommonUtil.getInstance().getPostgresProcessPIDs(false, preCheckHandler.isWindows(), FileConstants.POSTGRES_PROCESS_IDENTIFIER_PATH));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.getProcessListToIgnore() :: Exception occurred while obtaining the pid list ", e);
        }
        LOGGER.log(Level.INFO, "FOSChecks.getProcessListToIgnore() :: processListToIgnore [ {0} ]", processListToIgnore);
        return processListToIgnore;
    }
    
    /**
     * Terminates each holder whose canonical executable path equals the product's own jre\bin\java
     * (java.exe on Windows); other holders keep running. Returns true if at least one was
     * terminated, so the caller queries the locks again. A failure for one process is logged and
     * the loop moves on.
     */
    private boolean doSmartUpgradeAction(Collection<BaseProcess> currentProcessList) {
        boolean toBeRetried = false;
        try {
            for (BaseProcess process : currentProcessList) {
                try {
                    String lockerFilePath = new File(process.processPath()).getCanonicalPath();
                    String productJavaPath = new File(preCheckHandler.getHomeDir() + File.separator + "jre" + File.separator + "bin" + File.separator + (preCheckHandler.isWindows() ? "java.exe" : "java")).getCanonicalPath();
                    LOGGER.log(Level.INFO, "FOSChecks.doSmartUpgradeAction() :: lockerFilePath [ {0} ] :: productJavaPath [ {1} ]", new Object[]{lockerFilePath, productJavaPath});
                    if (lockerFilePath.equals(productJavaPath)) {
                        final String processName = process.processName();
                        final int processId = process.pid();
                        LOGGER.log(Level.SEVERE, "FOSChecks.doSmartUpgradeAction() :: Going to terminate the process [ {0} ] with pid [ {1} ]", new Object[]{processName, processId});
                        ExePpmCommonUtil.processManager().terminate(processId);
                        LOGGER.log(Level.SEVERE, "FOSChecks.doSmartUpgradeAction() :: The process [ {0} ] with pid [ {1} ] has been terminated successfully", new Object[]{processName, processId});
                        toBeRetried = true;
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "FOSChecks.doSmartUpgradeAction() :: Exception occurred while trying to kill the holding process ", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.doSmartUpgradeAction() :: Exception occurred while performing the action ", e);
        }
        LOGGER.log(Level.INFO, "FOSChecks.doSmartUpgradeAction() :: toBeRetried [ {0} ]", toBeRetried);
        return toBeRetried;
    }
    
    /**
     * Shows a modal Swing dialog listing the holders of file, with Retry and Cancel.
     * showOptionDialog returns the chosen index, so Retry (0) equals YES_OPTION and gives true.
     * Cancel (1) or closing the dialog (CLOSED_OPTION, -1) gives false. No dialog appears for an
     * empty collection.
     */
    private boolean doUpgradeAction(Collection<BaseProcess> currentProcessList, File file) throws Exception {
        boolean toBeRetried = false;
        try {
            String processMessage = "";
            int count = 1;
            for (BaseProcess process : currentProcessList) {
                processMessage += count++ + ".  [ Process Name: " + process.processName() + " | Process id: " + process.pid() + " ]\n";
            }
            LOGGER.log(Level.INFO, "FOSChecks.doUpgradeAction() :: processMessage [ {0} ]", processMessage);
            if (!processMessage.isEmpty()) {
                String prefixMessage = "The service pack cannot be applied because the file [ " + file.getAbsolutePath() + " ] is being used by the following process(es):\n";
                String suffixMessage = "\nPlease stop or kill the above processes and click on the retry button to proceed with the upgrade.";
                processMessage = prefixMessage + processMessage + suffixMessage;
                String[] options = {"Retry", "Cancel"};
                toBeRetried = JOptionPane.showOptionDialog(null, processMessage, "Information", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]) == JOptionPane.YES_OPTION;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.doUpgradeAction() :: Exception occurred while performing the action ", e);
        }
        LOGGER.log(Level.INFO, "FOSChecks.doUpgradeAction() :: toBeRetried [ {0} ]", toBeRetried);
        return toBeRetried;
    }
    
    /**
     * Returns a new list without processes whose PID is in currentPidList; an empty input gives an
     * empty list. If anything throws, the unfiltered input is returned, so a failed filter reports
     * more holders, not fewer.
     */
    private Collection<BaseProcess> ignoreCurrentProcessIds(Collection<BaseProcess> processList, List<Integer> currentPidList) {
        Collection<BaseProcess> updatedList = new ArrayList<>();
        try {
            if (!processList.isEmpty()) {
                LOGGER.log(Level.INFO, "FOSChecks.ignoreCurrentProcessIds() :: processList [ {0} ] :: currentPidList [ {1} ]", new Object[]{processList, currentPidList});
                for (BaseProcess process : processList) {
                    if (!currentPidList.contains(process.pid())) {
                        updatedList.add(process);
                    }
                }
                LOGGER.log(Level.INFO, "FOSChecks.ignoreCurrentProcessIds() :: updatedList [ {0} ]", updatedList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSChecks.ignoreCurrentProcessIds() :: Exception occurred while ignoring the current process ids ", e);
            updatedList = processList;
        }
        return updatedList;
    }
    
    /**
     * Relative paths written with forward slashes. getProcessMessage compares them to the diff
     * file names by exact string equality, so only names written in that same form are skipped.
     */
    private List<String> getFilesToIgnore() {
        List<String> filesToIgnore = new ArrayList<>();
        filesToIgnore.add("bin/OpManagerTrayIcon.exe");
        filesToIgnore.add("bin/OpUtilsTrayIcon.exe");
        filesToIgnore.add("bin/NetworkConfigurationManagerTrayIcon.exe");
        filesToIgnore.add("bin/FirewallAnalyzerTrayIcon.exe");
        filesToIgnore.add("bin/NetFlowAnalyzerTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerCentralTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerProbeTrayIcon.exe");
        filesToIgnore.add("AppManager/bin/AppManagerTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerPlusCentralTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerPlusProbeTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerNexusCentralTrayIcon.exe");
        filesToIgnore.add("bin/OpManagerNexusProbeTrayIcon.exe");
        filesToIgnore.add("bin/NCMCentralTrayIcon.exe");
        filesToIgnore.add("bin/NCMProbeTrayIcon.exe");
        filesToIgnore.add("lib/AdventNetUpdateManagerInstaller.jar");
        LOGGER.log(Level.INFO, "FOSChecks.getFilesToIgnore() :: filesToIgnore [ {0} ]", filesToIgnore);
        return filesToIgnore;
    }
    
    /**
     * For each diff file under the home, asks the lock detector which processes hold it, leaving
     * out those from getProcessListToIgnore, and builds a numbered message. Outside upgrade health
     * checks it first tries to release the locks: smart upgrades terminate holders running the
     * product JVM, and other upgrades ask the user. The returned text is capped for display, the
     * full list is logged, and the error object is set when something is held or a lookup failed.
     */
    private String getProcessMessage(List diffFiles) {
        String processMessage = "";
        try {
            FileLockDetector lockDetector = ExePpmCommonUtil.fileLockDetector();
            List<Integer> currentPidList = getProcessListToIgnore();
            List<String> filesToIgnore = getFilesToIgnore();
            // fileCount numbers process entries and error lines across all files, not files. It
            // drives both the numbering and the display cap.
            int count, fileCount = 0;
            // Retry budget shared by all files. Each file whose lookups keep throwing until its
            // last attempt uses one unit; once the budget is zero, the next throwing lookup fails
            // at once.
            int completeRetryCount = Integer.parseInt(System.getProperty("file.access.complete.retry.limit", "5"));
            int maxFileRetryCount = Integer.parseInt(System.getProperty("file.access.individual.file.retry.limit", "10"));
            int fileCountLimitForDisplay = Integer.parseInt(System.getProperty("file.access.limit.to.display", "5"));
            // Sleep between retries of a single file: 7 seconds by default in upgrade health
            // checks, 5 otherwise.
            int fileRetryIntervalInSec = Integer.parseInt(SHCConstants.IS_UPGRADE_SHC ? System.getProperty("file.access.health.check.interval", "7") : System.getProperty("file.access.upgrade.interval", "5"));
            String summary = "";
            boolean isErrorOccurred = false;
            boolean isUserRetryFailed = false;
            for (Object fileName : diffFiles) {
                File file = new File(preCheckHandler.getHomeDir() + File.separator + fileName.toString());
                if (file.isDirectory()) {
                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: [ {0} ] is a directory, so skipping process check.", fileName);
                    continue;
                }
                if (filesToIgnore.contains(fileName.toString())) {
                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: [ {0} ] is present in ignore list, so skipping process check.", fileName);
                    continue;
                }
                if (!file.exists()) {
                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: [ {0} ] file doesn't exist, so skipping process check.", fileName);
                    continue;
                }
                String message = "";
                Collection<BaseProcess> processes = new HashSet<>();
                // The bound is inclusive, so a file gets up to maxFileRetryCount + 1 attempts, 11
                // by default. Every path that does not throw ends with break, so further attempts
                // follow only an exception other than IllegalStateException.
                for (count = 0; count <= maxFileRetryCount; ++count) {
                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: Checking process hold for file [ {0} ] :: attempt [ {1} ]", new Object[]{file.getAbsolutePath(), count});
                    try {
                        processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                        // Locks are released only while no earlier file hit a lookup error, and
                        // never in upgrade health checks, which only report.
                        if (!processes.isEmpty() && !isErrorOccurred && !SHCConstants.IS_UPGRADE_SHC) {
                            if (preCheckHandler.isSmartUpgrade()) {
                                boolean toBeRetried = doSmartUpgradeAction(processes);
                                if (toBeRetried) {
                                    processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: file [ {0} ] :: Processes [ {1} ]", new Object[]{file.getAbsolutePath(), processes});
                                }
                            } else if (!isUserRetryFailed) {
                                boolean toBeRetried = doUpgradeAction(processes, file);
                                if (toBeRetried) {
                                    processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                                    if (!processes.isEmpty()) {
                                        LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: Processes [ {0} ] are still holding the file [ {1} ], so setting isErrorOccurred flag to true.", new Object[]{processes, file.getAbsolutePath()});
                                        isUserRetryFailed = true;
                                    }
                                } else {
                                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: User clicked the cancel button, so setting isErrorOccurred flag to true.");
                                    isUserRetryFailed = true;
                                }
                            }
                        }
                        // Example: two holders of lib\x.jar after three earlier entries give lines
                        // numbered 4 and 5.
                        if (!processes.isEmpty()) {
                            for (BaseProcess process : processes) {
                                ++fileCount;
                                message += fileCount + ". " + fileName + " - [ Process Name: " + process.processName() + " | Process id: " + process.pid() + " ]\n";
                            }
                        }
                        break;
                    } catch (IllegalStateException iex) {
                        // An IllegalStateException is not retried: the file gets an error line and
                        // isErrorOccurred is set.
                        LOGGER.log(Level.SEVERE, "FOSChecks.getProcessMessage() :: IllegalStateException occurred while getting the list of processes ", iex);
                        isErrorOccurred = true;
                        ++fileCount;
                        message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                        break;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "FOSChecks.getProcessMessage() :: Exception occurred while getting the list of processes ", e);
                        if (completeRetryCount > 0) {
                            try {
                                // On the last attempt the file gets an error line and one unit of
                                // the shared budget is spent. Before that, the loop sleeps and
                                // tries again.
                                if (count == maxFileRetryCount) {
                                    isErrorOccurred = true;
                                    --completeRetryCount;
                                    ++fileCount;
                                    message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                                    break;
                                }
                                Thread.sleep(fileRetryIntervalInSec * 1000L);
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "FOSChecks.getProcessMessage() :: Exception occurred while executing thread sleep ", ex);
                            }
                        } else {
                            isErrorOccurred = true;
                            ++fileCount;
                            message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                            break;
                        }
                    }
                }
                if (!message.isEmpty()) {
                    LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: message :: [ {0} ]", message);
                    // A file's lines go to the display text only while the running count is within
                    // the cap, and all lines go to the logged summary. Example: with cap 5 and
                    // seven files each held by one process, five lines are shown and "... + 2
                    // other files." is appended.
                    if (fileCount <= fileCountLimitForDisplay) {
                        processMessage += message;
                    }
                    summary += message;
                }
            }
            LOGGER.log(Level.INFO, "######### FOS DIFF FILE ACCESS PRE-CHECK SUMMARY #########\n{0}", summary);
            LOGGER.log(Level.INFO, "#########################################################");
            // A lookup error takes precedence over held files when the error object is chosen;
            // only the held-files error also gets health-check parameters.
            if (isErrorOccurred) {
                preCheckErrorObject = preCheckErrorHandler.getError("1213")
                        .setSolutionParams(preCheckHandler.getHomeDir());
            } else if (!processMessage.isEmpty()) {
                if (fileCount > fileCountLimitForDisplay) {
                    processMessage += "... + " + (fileCount - fileCountLimitForDisplay) + " other files.\n";
                }
                preCheckErrorObject = preCheckErrorHandler.getError("1209")
                        .setErrorParams(processMessage)
                        .setSolutionParams(preCheckHandler.getHomeDir());
                preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(processMessage);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "FOSChecks.getProcessMessage() :: Exception occurred while checking file holding process ", ex);
        }
        LOGGER.log(Level.INFO, "FOSChecks.getProcessMessage() :: processMessage :: {0}", processMessage);
        return processMessage;
    }

    @Override
    protected void preExit() {
        // Nothing to do
    }

    /**
     * Estimates how much more data the peer's installation holds than this one, using robocopy on
     * Windows and rsync elsewhere. Free disk space must then cover the patch's disk.freespace
     * gigabytes plus that difference. A peer that is smaller passes at once, and a size that could
     * not be measured fails.
     */
    private boolean checkFileSyncRequiredDiskSpace() {
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Going validate the disk space required for file sync during upgrade.");
        if (Boolean.getBoolean("skip.upgrade.check.diskspace")) {
            LOGGER.log(Level.WARNING, "FOSChecks.checkFileSyncRequiredDiskSpace() :: skip.upgrade.check.diskspace is set true. Hence skipping.");
            return true;
        }
        // No new error object is set here, so invoke reports the one left by
        // isPeerSetupAccessible.
        if (isLiveHealthCheck && !canAccessPeerSetup) {
            LOGGER.log(Level.SEVERE, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Since peer setup is not accessible for health check skipping.");
            return false;
        }
        // isPrimary only picks the PRIMARY or STANDBY label in the error message.
        boolean isPrimary = true;
        if (isLiveHealthCheck) {
            isPrimary=isCurrentNodeServing();
        }
        String remoteHostName = ITOMFosUtil.getInstance().getPeerIP();
        String folderExcludes = System.getProperty("fos.fileSync.folders.toExclude", "");
        String fileExcludes = System.getProperty("fos.fileSync.files.toExclude", "");
        String remoteServerFolderPath = fosProps.getProperty("repl.remoteinstallationDir", "");
        // The remote user falls back to root when repl.username is absent; it is used only in the
        // rsync source.
        String userName = fosProps.getProperty("repl.username", "root");
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Remote host name :: {0}", remoteHostName);
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Remote sever dir :: {0}", remoteServerFolderPath);
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Remote user name :: {0}", userName);

        long currentServerSize = 0;
        long peerServerSize = 0;
        List<String> excludeFileList = new ArrayList<>();
        List<String> excludeFolderList = new ArrayList<>();
        // Each entry's separators are turned into the platform's. "".split(",") returns one empty
        // string, so an unset property still gives a list with one empty entry, and the size
        // commands receive it as an exclusion.
        for (String path : fileExcludes.split(",")) {
            excludeFileList.add(path.replace(preCheckHandler.isWindows() ? "/" : "\\", File.separator));
        }
        for (String path : folderExcludes.split(",")) {
            excludeFolderList.add(path.replace(preCheckHandler.isWindows() ? "/" : "\\", File.separator));
        }
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Exclude file list :: {0}", excludeFileList);
        LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Exclude folder list :: {0}", excludeFolderList);
        try {
            if (preCheckHandler.isWindows()) {
                currentServerSize = executeRoboCopy(preCheckHandler.getHomeDir(), excludeFileList, excludeFolderList);
                String src = "\\\\" + remoteHostName + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Installation directory path of peerServer :: {0}", src);
                peerServerSize = executeRoboCopy(src, excludeFileList, excludeFolderList);
            } else {
                // The local run passes an empty host and user, so executeRsync uses the plain
                // folder path instead of a user@host: source.
                currentServerSize = executeRsync(preCheckHandler.getHomeDir(), excludeFileList, excludeFolderList, "", "");
                peerServerSize = executeRsync(remoteServerFolderPath, excludeFileList, excludeFolderList, remoteHostName, userName);
            }
        } catch (Exception e) {
            // Sizes not assigned before an exception stay at their initial 0 rather than -1, so
            // they pass the -1 test below.
            LOGGER.log(Level.SEVERE, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Error occur while find server size ", e);
        }

        if (currentServerSize != -1 && peerServerSize != -1) {
            // Positive when the peer holds more bytes than this node. Equal sizes still go on to
            // the free-space test.
            long serverSizeDifference = peerServerSize - currentServerSize;
            LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Size difference between current and peer server is {0} GB", String.format("%.2f", (double) serverSizeDifference / (1024.0 * 1024 * 1024)));
            if (serverSizeDifference < 0) {
                LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Returning since server has enough space. Size difference :: {0}", String.format("%.2f", (double) serverSizeDifference / (1024.0 * 1024 * 1024)));
                return true;
            }

            //check if extra space available in disk of current server
            long freeDiskSpace = preCheckHandler.getDiskFreeSpace();
            // Example: disk.freespace 2.0 gives 2 × 1024³ = 2147483648 bytes. With the peer at 12
            // GiB and this node at 10 GiB the requirement is 4 GiB, so 3 GiB free fails and 5 GiB
            // passes.
            long minReqSpace = (long) (Double.parseDouble(preCheckHandler.getPatchProps().getProperty("disk.freespace", "2.0")) * 1024 * 1024 * 1024);
            minReqSpace += serverSizeDifference;
            LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Minimum required size for upgrade :: {0} GB", String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024)));
            LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Current server size :: {0} GB", String.format("%.2f", (double) currentServerSize / (1024.0 * 1024 * 1024)));
            LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Peer server size :: {0} GB", String.format("%.2f", (double) peerServerSize / (1024.0 * 1024 * 1024)));

            if (freeDiskSpace < minReqSpace) {
                LOGGER.log(Level.SEVERE, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Server does NOT have enough space for upgrade. Free space available {0} GB , minimum required space {1} GB", new Object[]{String.format("%.2f", (double) freeDiskSpace / (1024.0 * 1024 * 1024)), String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024))});
                preCheckErrorObject = preCheckErrorHandler.getError("2325")
                        .setErrorParams(isPrimary ? "PRIMARY" : "STANDBY", String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024)), String.format("%.2f", (double) freeDiskSpace / (1024.0 * 1024 * 1024)))
                        .setSolutionParams(String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024)), preCheckHandler.getHomeDir());
                preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(isPrimary ? "PRIMARY" : "STANDBY", String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024)), String.format("%.2f", (double) freeDiskSpace / (1024.0 * 1024 * 1024)))
                        .setHealthCheckSolutionParams(String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024)), preCheckHandler.getHomeDir());
                return false;
            } else {
                LOGGER.log(Level.INFO, "FOSChecks.checkFileSyncRequiredDiskSpace() :: Server free space check has been completed. Free space available :: {0} GB , minimum required space :: {1} GB", new Object[]{String.format("%.2f", (double) freeDiskSpace / (1024.0 * 1024 * 1024)), String.format("%.2f", (double) minReqSpace / (1024.0 * 1024 * 1024))});
                return true;
            }
        } else {
            // Either size equal to -1 means a measurement failed, and the check fails with a
            // separate error.
            preCheckErrorObject = preCheckErrorHandler.getError("2324")
                    .setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }
    }

    /**
     * Measures the bytes under folderPath with a list-only robocopy to a destination named NULL,
     * where /L writes nothing. It returns the total parsed from the summary, or -1. /E walks
     * subdirectories, /BYTES prints exact byte counts and /XJ skips junction points. /NFL, /NDL
     * and /NJH drop file lines, directory lines and the job header, which lets the colon count
     * below reach the summary rows.
     */
    private long executeRoboCopy(String folderPath, List<String> excludedFiles, List<String> excludedFolders) {
        LOGGER.log(Level.INFO, "FOSChecks.executeRoboCopy() :: Going to execute robocopy command to calculate folder size for path :: {0}", folderPath);
        List<String> command = new ArrayList<String>();
        command.add(FOSConstants.FileSyncDetails.ROBOCOPY_PATH);
        command.add(folderPath);
        command.add("NULL");
        command.add("/L");
        command.add("/E");
        command.add("/NFL");
        command.add("/NDL");
        command.add("/NJH");
        command.add("/BYTES");
        command.add("/XJ");
        command.add("/R:0");
        command.add("/W:0");

        if (excludedFiles != null && !excludedFiles.isEmpty()) {
            command.add("/XF");
            for (String file : excludedFiles) {
                command.add(file);
            }
        }
        if (excludedFolders != null && !excludedFolders.isEmpty()) {
            command.add("/XD");
            for (String folder : excludedFolders) {
                command.add(folder);
            }
        }

        LOGGER.log(Level.INFO, "FOSChecks.executeRoboCopy() :: Command to be executed :: {0}", command);

        // Attempt count from the upgrade.file.sync.diskspace.retry system property, 3 by default.
        // Zero or less skips the loop and returns -1.
        int attempts = Integer.getInteger("upgrade.file.sync.diskspace.retry", 3);
        for (int i = 0; i < attempts; i++) {
            LOGGER.log(Level.INFO, "FOSChecks.executeRoboCopy() :: Calculating server folder size, attempt: {0}", (i + 1));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            Process process = null;
            int exitCode = -1;
            long totalSize = -1;
            try {
                process = processBuilder.start();
                // Waits up to ten minutes, ignoring the boolean result. If the process is still
                // running afterwards, exitValue below throws, the catch leaves exitCode at -1, and
                // the attempt counts as failed even when a size was parsed.
                process.waitFor(10 * 60, TimeUnit.SECONDS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    int lineCount = 0;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, line);
                        // The third summary line holding ':' carries the byte totals
                        if (line.contains(":")) {
                            lineCount++;
                            if (lineCount == 3) {
                                // Example: a row such as "X :  1,048,576  0 ..." splits into X, :,
                                // 1,048,576 and so on. parts[2] is the first figure after the
                                // colon, parsed as 1048576 once the commas are removed.
                                String[] parts = line.trim().split("\\s+");
                                if (parts.length >= 3) {
                                    String totalSizeStr = parts[2].replace(",", "");
                                    totalSize = Long.parseLong(totalSizeStr);
                                } else {
                                    LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: Unexpected line format {0}", line);
                                }
                                break;
                            }
                        }
                    }
                }
                exitCode = process.exitValue();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: Error occurred in robocopy ", e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            LOGGER.log(Level.INFO, "FOSChecks.executeRoboCopy() :: Total file size: {0} bytes", totalSize);
            // robocopy exit codes of 8 or more signal failure, and -1 means the code was never
            // read. Either case retries after 10 seconds unless this is the last attempt. On the
            // last attempt, or if the sleep is interrupted, control falls through and a parsed
            // size is still returned.
            if (exitCode >= 8 || exitCode == -1) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: robocopy command failed with exit code: {0}", exitCode);
                if (i < attempts - 1) {
                    try {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: retrying robocopy again in 10 secs");
                        Thread.sleep(10000);
                        continue;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: Thread was interrupted while sleeping ", ex);
                    }
                }
            }
            // A run that exits normally but prints no parsable summary also gives -1, and is not
            // retried.
            if (totalSize == -1) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRoboCopy() :: Could not parse total file size from robocopy output");
                return -1;
            }
            return totalSize;

        }
        return -1;
    }

    /**
     * Measures the bytes under folderPath, locally or as user@host:path, with an archive-mode
     * rsync dry run into the current directory. The size is parsed from the last line of the
     * --stats output. The retry loop and the -1 result follow executeRoboCopy, except that any
     * non-zero exit counts as a failure.
     */
    private long executeRsync(String folderPath, List<String> excludedFiles, List<String> excludedFolders, String hostName, String userName) {
        LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Going to execute rsync command to calculate folder size for path :: {0}", folderPath);
        List<String> command = new ArrayList<String>();
        command.add("rsync");
        command.add("-a");
        command.add("--dry-run");
        command.add("--stats");

        if (excludedFiles != null && !excludedFiles.isEmpty()) {
            for (String file : excludedFiles) {
                command.add("--exclude=" + file);
            }
        }
        if (excludedFolders != null && !excludedFolders.isEmpty()) {
            for (String folder : excludedFolders) {
                command.add("--exclude=" + folder);
            }
        }
        // Example: user root, host H and folder /opt/app give root@H:/opt/app. The bare folder
        // path is used only when both user and host are empty.
        String remoteSource = String.format("%s@%s:%s", userName, hostName, folderPath);
        if (userName.isEmpty() && hostName.isEmpty()) {
            remoteSource = folderPath;
        }
        LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Source path cmd{0}", remoteSource);

        command.add(remoteSource);
        command.add(".");

        LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Command to be executed :: {0}", command);

        int attempts = Integer.getInteger("upgrade.file.sync.diskspace.retry", 3);
        for (int i = 0; i < attempts; i++) {
            LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Calculating server folder size, attempt: {0}", (i + 1));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            Process process = null;
            long totalSize = -1;
            int exitCode = -1;
            String byteLine = "";
            try {
                process = processBuilder.start();
                process.waitFor(10 * 60, TimeUnit.SECONDS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, line);
                        // Only the last output line is kept. With --stats that is the "total size
                        // is N  speedup is ..." line.
                        byteLine = line;
                    }
                }
                LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Parsed line containing size info {0}", byteLine);
                // Read before parsing, so the exit code is kept even if parsing then throws. If
                // the process outlived the ten-minute wait, this throws and exitCode stays -1.
                exitCode = process.exitValue();
                // Example: "total size is 1,234,567  speedup is 1.00" splits so parts[3] is
                // 1,234,567, parsed as 1234567. A shorter last line throws into the catch and
                // leaves the size at -1.
                String[] parts = byteLine.trim().split("\\s+");
                String totalSizeStr = parts[3].replace(",", "");
                totalSize = Long.parseLong(totalSizeStr);
                LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Total file size: {0} bytes", totalSize);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRsync() :: Error occurred in rsync", e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            LOGGER.log(Level.INFO, "FOSChecks.executeRsync() :: Total file size: {0} GB", String.format("%.2f", (double) totalSize / (1024.0 * 1024 * 1024)));
            // Any non-zero exit retries after 10 seconds unless this is the last attempt; on the
            // last attempt a parsed size is returned despite the failing exit.
            if (exitCode != 0) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRsync() :: Rsync command failed with exit code: {0}", exitCode);
                if (i < attempts - 1) {
                    try {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRsync() :: retrying robocopy again in 10 secs");
                        Thread.sleep(10000);
                        continue;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "FOSChecks.executeRsync() :: Thread was interrupted while sleeping ", ex);
                    }
                }
            }
            if (totalSize == -1) {
                LOGGER.log(Level.SEVERE, "FOSChecks.executeRsync() :: Could not parse total file size from rsync output. Byte line does not match the expected format :: {0}", byteLine);
                return -1;
            }
            return totalSize;

        }
        return -1;
    }
}
