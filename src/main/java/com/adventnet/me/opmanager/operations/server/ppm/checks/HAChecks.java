/*
 * Runs the failover stage of the upgrade pre-checks, and in the upgrade health check it also
 * stages the upgrade-manager restart files. invoke reads the HA flags and the failover config,
 * then calls a fixed chain of checks: node initialisation, build match, peer liveness, peer
 * access, plugin presence on peers, file permissions, earlier sync failures, file locks and disk
 * space. Each failing check writes its error into the shared preCheckErrorObject before invoke
 * passes it to setExitInfo. Fields such as fos, fosProps, otherNodes and canAccessPeerSetup are
 * filled by earlier checks and read by later ones, so the call order in invoke matters. Peer work
 * goes through robocopy or rsync, ssh, UNC shares and an HTTP call to the peer's failover servlet.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMTrustManager;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.Unzipper;
import com.manageengine.itom.healthchecker.standalone.SHCConstants;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.IPHandler;
import com.zoho.toolkit.os.file.FileLockDetector;
import com.zoho.toolkit.os.process.BaseProcess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most private checks catch their own exceptions and turn them into an error code. A failure
 * therefore shows up as a boolean result plus a new preCheckErrorObject, not as an exception
 * thrown out of invoke. The upgrade-manager staging methods at the end only log their errors and
 * never fail the step.
 */
public class HAChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(HAChecks.class.getName());
    /**
     * Holds the error of the most recent failing check. Every check overwrites it, so invoke
     * passes it to setExitInfo right after the check that set it, before the next check can
     * replace it.
     */
    private PreCheckErrorObject preCheckErrorObject = null;
    /**
     * Set once in invoke from the HA helper and also published as a system property. When it is
     * false, invoke returns before any failover check runs.
     */
    private boolean isMickeyHAEnabled = false;
    /**
     * True when the module start-stop processors file registers a processor named HADR. It makes
     * node lookups use the HADRNodes table instead of the single peer known to fos, and it selects
     * the multi-node error codes.
     */
    private boolean isMickeyMultiNodeHAEnabled = false;
    /**
     * Created in isFOSInitialized. Later checks call getOtherNode and getOtherAliveNode on it, so
     * they depend on that call having run first.
     */
    private HAImpl fos = null;
    /**
     * Filled by isFOSNodeDetailsPresent. A null or empty value fails that check.
     */
    private DataObject maxBuildNoDO = null;
    /**
     * Failover configuration loaded in invoke. It supplies the share folder name
     * (repl.remoteinstallationDir, with a default when unset), the net use and ssh credentials,
     * this node's ipaddr, and the poll connector port and protocol used for the peer HTTP request.
     */
    private Properties fosProps = null;
    /**
     * Cache for getOtherActivatedNodes. Null means the table has not been queried yet; after the
     * first query it holds the list, even an empty one, and is not refreshed during this run.
     */
    private List<String> otherNodes = null;
    /**
     * Written by isPeerSetupAccessible and read by checkFileSyncRequiredDiskSpace, which fails at
     * once in a live health check when the peer could not be reached. It stays true if the
     * accessibility check never ran.
     */
    private boolean canAccessPeerSetup = true;

    @Override
    protected String getProgressMsg() {
        return "Validating Failover settings";
    }

    @Override
    protected void preInvoke() {

    }

    /**
     * Runs the checks in a fixed order, because later checks rely on state left by earlier ones:
     * fos comes from isFOSInitialized, and canAccessPeerSetup from isPeerSetupAccessible. Each
     * failing check leaves its error in preCheckErrorObject, which is then handed to setExitInfo
     * with the true flag.
     */
    @Override
    protected void invoke() throws Exception {

        try{
            // If any of these three calls throws, error 2301 is reported and any flag not yet
            // assigned keeps its false default. The peer checks further down read share names,
            // credentials and this node's IP from fosProps.
            isMickeyHAEnabled = HAHelper.isHAEnabled();
            isMickeyMultiNodeHAEnabled = isMickeyMultiNodeFosEnabled();
            fosProps = preCheckHandler.loadProperties(FileConstants.ITOM_FOS_CONF);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while checking HA enabled.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2301").setSolutionParams(preCheckHandler.getHomeDir());
            setExitInfo(preCheckErrorObject, true);
        }
        LOGGER.log(Level.INFO, "HAChecks :: isMickeyHAEnabled :: " + isMickeyHAEnabled);
        // Published as JVM system properties, so other upgrade code in the same process can read
        // the HA mode without detecting it again.
        System.setProperty("isMickeyHAEnabled", String.valueOf(isMickeyHAEnabled));
        System.setProperty("isMickeyMultiNodeHAEnabled", String.valueOf(isMickeyMultiNodeHAEnabled));
        // Runs before the HA-enabled test. In the upgrade health check, the upgrade-manager
        // restart files are therefore staged even on installations without failover.
        checkAndHandleUMRestartChanges();
        if (!isMickeyHAEnabled) {
            LOGGER.log(Level.INFO, "Skipping HA Failover Checks..");
            return;
        }
        // Records the pre-upgrade build number from the handler as a system property for other
        // code in the same JVM.
        System.setProperty("baseBuildNumber", String.valueOf(preCheckHandler.getCurrentBuildNumber()));
        if(!isFOSInitialized()){
            setExitInfo(preCheckErrorObject, true);
        }

        // For this check and isAPMInstalledinPeer below, a true result is the failing case. The
        // other checks in this chain fail on false.
        if (isUpgradeInitiatedFromDR()) {
            setExitInfo(preCheckErrorObject, true);
        }

        if(!isFOSNodeDetailsPresent()){
            setExitInfo(preCheckErrorObject, true);
        }

        if(!isFOSBuildMatches()){
            setExitInfo(preCheckErrorObject, true);
        }

        // In a live health check the liveness probe is not called at all, because the ||
        // short-circuits, and the step is marked as skipped instead. Otherwise any node reported
        // alive, or any liveness lookup that failed, fails the check with the error set by
        // isOtherNodeAlive.
        if(isLiveHealthCheck || isOtherNodeAlive()){   /*Failover Primary server is running */
            if (isLiveHealthCheck) {
                setHealthCheckSkip("HAChecks.isOtherNodeAlive()");
            } else {
                setExitInfo(preCheckErrorObject,true);
            }
        }

        if(!isPeerSetupAccessible()){
            setExitInfo(preCheckErrorObject, true);
        }

        if(isAPMInstalledinPeer()){
            setExitInfo(preCheckErrorObject, true);
        }

        if (!checkPermissionForSyncFiles()) {
            setExitInfo(preCheckErrorObject, true);
        }

        if (!isPreviousFileSyncFailureHandled()) {
            setExitInfo(preCheckErrorObject,true);
        }

        // The sense is inverted here: checkProcessLocksForDiffFiles returns true when a holding
        // process or a lookup error was found.
        if (checkProcessLocksForDiffFiles()) {
            setExitInfo(preCheckErrorObject, true);
        }

        // Cleared once the permission and lock checks have run, since those are the readers of
        // this property through getFilesListFromInfXml. The value therefore does not outlive this
        // step.
        System.clearProperty("failover.upgrade.filesInPPM");
        if (!checkFileSyncRequiredDiskSpace()) {
            setExitInfo(preCheckErrorObject, true);
        }

    }

    /**
     * Builds the failover handle and keeps it in fos. If initialize throws, error 2302 is recorded
     * and fos keeps the uninitialised object. The peer lookups that follow in invoke depend on
     * this handle.
     */
    private boolean isFOSInitialized(){
        try {
            fos = new HAImpl();
            fos.initialize();
            return true;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while FOS initialization.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2302").setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }

    }

    /**
     * Passes when the failover tables yield a non-empty max-build DataObject. A
     * DataAccessException is only logged and leaves maxBuildNoDO null, which then fails with 2303
     * just like an empty result.
     */
    private boolean isFOSNodeDetailsPresent(){
        try {
            maxBuildNoDO = DBUtil.getMaxBuildNumberDO();
            LOGGER.log(Level.INFO, "HAChecks : maxBuildNoDO ::{0}", maxBuildNoDO);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
        }
        if(maxBuildNoDO == null || maxBuildNoDO.isEmpty()){
            preCheckErrorObject = preCheckErrorHandler.getError("2303").setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }
        return true;
    }

    /**
     * Collects a build number per node IP and fails when any of them differs from this
     * installation's build. Example: with current build 1200, node A at 1200 and node B at 1100,
     * failureMap becomes {B=1100} and error 2304 carries the line "1. B - 1100". Any exception
     * during the queries gives error 2305 and false.
     */
    private boolean isFOSBuildMatches(){
        try{
            Map<String, Long> fosNodeBuildNumbers = new HashMap<>();
            // Fetch all nodes from FOSNodeDetails
            SelectQuery sq = new SelectQueryImpl(new Table("FOSNodeDetails"));
            sq.addSelectColumn(new Column("FOSNodeDetails", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator iterator = obj.getRows("FOSNodeDetails");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                fosNodeBuildNumbers.put((String) row.get("IP"), (Long) row.get("BUILD_NUMBER"));
            }
            // In multi-node mode, the build stored for each HADR node overwrites the
            // FOSNodeDetails value for the same IP, because both sources go into one map keyed by
            // IP.
            if(isMickeyMultiNodeHAEnabled){
                //Fetch the nodes from HADRNodes and HADRNodeDetails
                SelectQueryImpl sql = new SelectQueryImpl(new Table("HADRNodes"));
                Criteria criteria = new Criteria(new Column("HADRNodes", "NODE_ID"), new Column("HADRNodeDetails", "NODE_ID"), QueryConstants.EQUAL);
                sql.addJoin(new Join("HADRNodes", "HADRNodeDetails", criteria, Join.INNER_JOIN));
                sql.addSelectColumn(new Column("HADRNodes", "*"));
                sql.addSelectColumn(new Column("HADRNodeDetails", "*"));
                DataObject dataObject = DataAccess.get(sql);
                LOGGER.log(Level.INFO, "HAChecks : DR service details :: [ {0} ]", dataObject);
                Iterator itr = dataObject.getRows("HADRNodes");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    Criteria cr = new Criteria(new Column("HADRNodes", "NODE_ID"), row.get("NODE_ID"), QueryConstants.EQUAL);
                    Iterator hrNodeItr = dataObject.getRows("HADRNodeDetails", cr);
                    // Only the first matching detail row is used. A node without a detail row is
                    // left out of the comparison and keeps its FOSNodeDetails value, if it had
                    // one.
                    if(hrNodeItr.hasNext()){
                        Row haDRNodeRow = (Row)hrNodeItr.next();
                        fosNodeBuildNumbers.put((String) row.get("IP"), (Long) haDRNodeRow.get("BUILD_NUMBER"));
                    }
                }
            }
            long currentBuildNumber = preCheckHandler.getCurrentBuildNumber();
            LOGGER.log(Level.INFO, "HAChecks :: Current Build Number :: [ {0} ]", currentBuildNumber);
            LOGGER.log(Level.INFO, "HAChecks :: fosNodeBuildNumbers :: [ {0} ]", fosNodeBuildNumbers);

            Map<String, Long> failureMap = new HashMap<>();
            for (Map.Entry<String, Long> entry : fosNodeBuildNumbers.entrySet()) {
                String ip = entry.getKey();
                Long buildNumber = entry.getValue();
                LOGGER.log(Level.INFO, "HAChecks : FOSNodeDetails IP :: [ {0} ] :: Build Number :: [ {1} ]", new Object[]{ip, buildNumber});
                // buildNumber is a Long and currentBuildNumber a long, so this compares values
                // after unboxing rather than comparing object identity.
                if(buildNumber != currentBuildNumber){
                    failureMap.put(ip, buildNumber);
                }
            }

            if(failureMap.isEmpty()){
                return true;
            }else {
                StringBuilder sb = new StringBuilder();
                int count = 1;
                // Each mismatching node becomes a numbered line counting from 1, in HashMap
                // iteration order, so the order of nodes in the message is not fixed.
                for(Map.Entry<String, Long> entry : failureMap.entrySet()){
                    sb.append(count++).append(". ").append(entry.getKey()).append(" - ").append(entry.getValue()).append("\n");
                }
                preCheckErrorObject = preCheckErrorHandler.getError("2304").setErrorParams(preCheckHandler.getCurrentBuildNumber(), sb.toString()).setSolutionParams(preCheckHandler.getHomeDir());
                return false;
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2305").setSolutionParams(preCheckHandler.getHomeDir());
        }
        return false;
    }

    /**
     * Returns true when some other node looks alive, or when liveness could not be determined. In
     * both cases the error to report is left in preCheckErrorObject. Multi-node mode polls the
     * stored health status of every activated node. Two-node mode asks fos for the other alive
     * node and then consults standAloneMasterHealthCheck.
     */
    private boolean isOtherNodeAlive(){
        String peerIP = null;
        boolean isAnyNodeAlive = false;
        if(isMickeyMultiNodeHAEnabled){
            List<String> aliveNodes = new ArrayList<>();
            try {
                List<String> otherActivatedNodes = getOtherActivatedNodes();
                LOGGER.log(Level.INFO, "HAChecks.isOtherNodesAlive() :: otherActivatedNodes :: [ {0} ]", otherActivatedNodes);
                for (String node : otherActivatedNodes) {
                    List<String> healthStatus = ITOMFosDbUtil.getHealthStatus(node);
                    LOGGER.log(Level.INFO, "HAChecks.isOtherNodesAlive() :: healthStatus :: [ {0} ]", healthStatus);
                    // Only the first status entry counts, compared case-insensitively with alive
                    // or serving. An empty status list counts as not alive.
                    if (!healthStatus.isEmpty() && (healthStatus.get(0).equalsIgnoreCase("alive") || healthStatus.get(0).equalsIgnoreCase("serving"))) {
                        LOGGER.log(Level.INFO, "HAChecks.isOtherNodesAlive() :: Node [ {0} ] is alive", node);
                        aliveNodes.add(node);
                    }
                }
            }catch (Exception e) {
                LOGGER.log(Level.INFO, "HAChecks.isOtherNodesAlive() :: Exception occurred while fetching activated nodes from DB.", e);
                preCheckErrorObject = preCheckErrorHandler.getError("2306").setSolutionParams(preCheckHandler.getHomeDir());
                // A failed lookup is treated like a live node, so the check fails with 2306 rather
                // than passing on an unknown state.
                isAnyNodeAlive = true;
            }
            // Also reached after an exception. Nodes already found alive before the failure make
            // 2316, which lists them, replace the 2306 error.
            if(!aliveNodes.isEmpty()){
                LOGGER.log(Level.SEVERE, "HAChecks.isOtherNodesAlive() :: Other nodes are alive :: {0}", aliveNodes);
                preCheckErrorObject = preCheckErrorHandler.getError("2316").setErrorParams(aliveNodes.toString()).setSolutionParams(aliveNodes.toString(), preCheckHandler.getHomeDir());
                isAnyNodeAlive = true;
            }
        }else {
            try {
                peerIP = fos.getOtherAliveNode();
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
                preCheckErrorObject = preCheckErrorHandler.getError("2306").setSolutionParams(preCheckHandler.getHomeDir());
                isAnyNodeAlive = true;
            }
            LOGGER.log(Level.INFO, "HAChecks : Other Alive node : " + peerIP);
            // A null or empty answer means no other node is alive. Otherwise error 2307 naming
            // that IP is raised only when standAloneMasterHealthCheck returns true.
            if(peerIP != null && ! "".equals(peerIP)) {
                boolean isMickeyNotServing = HAImpl.standAloneMasterHealthCheck();
                if(isMickeyNotServing){
                    preCheckErrorObject = preCheckErrorHandler.getError("2307").setErrorParams(peerIP).setSolutionParams(peerIP, preCheckHandler.getHomeDir());
                    preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(peerIP).setHealthCheckSolutionParams(peerIP);
                    isAnyNodeAlive = true;
                }
            }
        }
        LOGGER.log(Level.INFO, "HAChecks.isOtherNodeAlive() :: isAnyNodeAlive : {0}", isAnyNodeAlive);
        return isAnyNodeAlive;
    }

    /**
     * Checks that each peer's installation can be reached. On Windows it tries to create a test
     * folder on the peer's share; elsewhere it tries a non-interactive ssh login. Multi-node mode
     * checks every activated node and reports them together (2317 on Windows, 2326 elsewhere).
     * Two-node mode checks fos.getOtherNode and uses 2309 or 2310. The result is also stored in
     * canAccessPeerSetup.
     */
    private boolean isPeerSetupAccessible(){
        boolean isPeerSetupAccessible = true;
        if(isMickeyMultiNodeHAEnabled){
            List<String> unAccessibleNodes = new ArrayList<>();
            for(String node: getOtherActivatedNodes()){
                boolean isAccessible = preCheckHandler.isWindows() ?  checkPeerAccessibility(node) : checkPeerSSHAccessibility(node);
                if(!isAccessible) {
                    LOGGER.log(Level.INFO, "HAChecks.isPeerNodesAccessible() :: Peer node [ {0} ] is not accessible",node );
                    unAccessibleNodes.add(node);
                }
            }
            if(!unAccessibleNodes.isEmpty()){
                LOGGER.log(Level.INFO, "HAChecks.isPeerNodesAccessible() :: Peer nodes are not accessible :: [ {0} ]", unAccessibleNodes);
                if (preCheckHandler.isWindows()) {
                    // The error text names the share folder from repl.remoteinstallationDir (or
                    // the code's default when unset) and the list of unreachable nodes. The
                    // health-check variant carries the same values.
                    preCheckErrorObject = preCheckErrorHandler.getError("2317").setErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), unAccessibleNodes.toString()).setSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), unAccessibleNodes.toString() , preCheckHandler.getHomeDir());
                    preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), unAccessibleNodes.toString()).setHealthCheckSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), unAccessibleNodes.toString(), preCheckHandler.getHomeDir());
                }else {
                    preCheckErrorObject = preCheckErrorHandler.getError("2326").setErrorParams(unAccessibleNodes.toString() ).setSolutionParams(unAccessibleNodes.toString() , preCheckHandler.getHomeDir());
                    preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(unAccessibleNodes.toString()).setHealthCheckSolutionParams(unAccessibleNodes.toString(), preCheckHandler.getHomeDir());
                }
                isPeerSetupAccessible = false;
            }
        }else {
            String peerIP = null;
            try {
                // If fos cannot name the other node, error 2308 is set and peerIP stays null, so
                // the reachability test below is skipped. A null peerIP without an exception
                // counts as accessible.
                peerIP = fos.getOtherNode();
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
                preCheckErrorObject = preCheckErrorHandler.getError("2308").setSolutionParams(preCheckHandler.getHomeDir());
                isPeerSetupAccessible = false;
            }
            if(preCheckHandler.isWindows()) {
                if(peerIP != null) {
                    if (!checkPeerAccessibility(peerIP)) {
                        preCheckErrorObject = preCheckErrorHandler.getError("2309").setErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP).setSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP, preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP).setHealthCheckSolutionParams(fosProps.getProperty("repl.remoteinstallationDir", "OpManager"), peerIP);
                        isPeerSetupAccessible = false;
                    }
                }
            }else {
                if(peerIP != null) {
                    if(!checkPeerSSHAccessibility(peerIP)){
                        preCheckErrorObject = preCheckErrorHandler.getError("2310").setErrorParams(peerIP).setSolutionParams(peerIP, preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(peerIP).setHealthCheckSolutionParams(peerIP);
                        isPeerSetupAccessible = false;
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "HAChecks.isPeerSetupAccessible() :: isPeerSetupAccessible : {0}", isPeerSetupAccessible);
        canAccessPeerSetup = isPeerSetupAccessible;
        return isPeerSetupAccessible;
    }
    /**
     * Tests write access to the peer's installation share. When repl.usecredentials is true, it
     * first maps the share with net use, using repl.sharename, repl.username and repl.password,
     * and removes the mapping with /d after the test. Any exception is logged and gives false.
     */
    private boolean checkPeerAccessibility(String peerIP){
        boolean isReachable = false;
        try{
            Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
            String netuseLogin = null;
            String netuseLogout = null;
            if (useCredentials) {
                String shareName = fosProps.getProperty("repl.sharename");
                String userName = fosProps.getProperty("repl.username");
                String password = fosProps.getProperty("repl.password");
                // Example: peer P, share name S and user U build net use \\P\S /user:U followed by
                // the password. The logout command reuses the same \\P\S root with /d.
                netuseLogin = "net use \\\\" + peerIP + "\\" + shareName + " /user:" + userName + " " + password;
                netuseLogout = "net use \\\\" + peerIP + "\\" + shareName + " /d";
            }
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogin);
            }
            String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
            // The write test targets the folder named by remoteinstallationDir on the peer, which
            // may differ from the share used by net use above.
            String location = "\\\\" + peerIP + "\\" + remoteInstallationDir;
            isReachable = isOtherServerReachable(location);
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogout);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking failover server reachability.. ", ex);
        }
        return isReachable;
    }

    /**
     * Proves write access by creating TestFolder-<current millis> inside the location and deleting
     * it again. mkdir's result is the answer, so a missing share, a read-only share or an existing
     * folder with the same name all give false. The directory-exists result is only logged.
     */
    private boolean isOtherServerReachable(String location) {
        boolean retVal = false;
        try {
            File sharePathLocation = new File(location);
            boolean direxists = sharePathLocation.isDirectory();
            LOGGER.log(Level.INFO, "Share path Location {0} exists ? :: {1}", new Object[]{sharePathLocation, direxists});
            Long timeStamp = System.currentTimeMillis();
            String tempDirName = "TestFolder-" + timeStamp;
            String targetDir = sharePathLocation.getAbsolutePath() + File.separator + tempDirName;
            LOGGER.log(Level.INFO, "Temp File Path to be created :: {0}", targetDir.replace("\\", "\\\\"));
            File testDir = new File(targetDir);
            retVal = testDir.mkdir();
            LOGGER.log(Level.INFO, "Is the Share has Write Access ? :: {0}", retVal);
            if(retVal){
                if(testDir.isDirectory()){
                    testDir.delete();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while creating share access conf", ex);
        }
        return retVal;
    }

    /**
     * Runs only when the plugin is not installed locally. It fails with 2311 when any peer share
     * shows the plugin folder with conf Plugin.properties plus either working installed.lock or
     * conf install.txt. Errors while probing are logged and reported as not found.
     */
    private boolean isAPMInstalledinPeer(){
        boolean isAPMInPeer = false;
        try {
            if(!preCheckHandler.isAppManagerInstalled()) {
                String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                List<String> peerNodes = new ArrayList<>();
                if (isMickeyMultiNodeHAEnabled){
                    peerNodes = getOtherActivatedNodes();
                } else {
                    String peerIP = getPeerIP();
                    if (peerIP != null && !peerIP.isEmpty()) {
                        peerNodes.add(peerIP);
                    }
                }
                for (String peerIP : peerNodes) {
                    // Skips blank IPs that may come from the node table; the two-node path above
                    // already filters them out.
                    if (peerIP == null || "".equals(peerIP)) {
                        continue;
                    }
                    String peerOpmFolderPath = "\\\\" + peerIP + "\\" + remoteInstallationDir;
                    if (peerOpmFolderPath != null && !peerOpmFolderPath.isEmpty()) {
                        String FS = File.separator;
                        String pluginDir = peerOpmFolderPath + FS + "AppManager";
                        File PLUGIN_FILE_LOC = new File(pluginDir + FS + "conf" + FS + "Plugin.properties");
                        File APM_INSTALL_LOCK_FILE = new File(pluginDir + FS + "working" + FS + "installed.lock");
                        File APM_INSTALL_TXT_FILE = new File(pluginDir + FS + "conf" + FS + "install.txt");
                        LOGGER.log(Level.INFO, "HAChecks :: APM Plugin file location : {0}", PLUGIN_FILE_LOC.exists());
                        LOGGER.log(Level.INFO, "HAChecks :: APM Install lock file location : {0}", APM_INSTALL_LOCK_FILE.exists());
                        LOGGER.log(Level.INFO, "HAChecks :: APM Install txt file location : {0}", APM_INSTALL_TXT_FILE.exists());
                        if (PLUGIN_FILE_LOC.exists() && (APM_INSTALL_LOCK_FILE.exists() || APM_INSTALL_TXT_FILE.exists())) {
                            preCheckErrorObject = preCheckErrorHandler.getError("2311").setSolutionParams(preCheckHandler.getHomeDir());
                            isAPMInPeer = true;
                        }
                    }
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching APM Installation details.",e);
            isAPMInPeer = false;
        }
        return isAPMInPeer;
    }

    /**
     * Returns true only when the peer answers a ping and ssh -o BatchMode=yes user@peer exit
     * finishes with status 0. BatchMode makes ssh fail instead of prompting for a password, so
     * success means a non-interactive login works for repl.username, which defaults to root.
     */
    private boolean checkPeerSSHAccessibility(String peerIP){
        Process process = null;
        if(!IPHandler.ping(peerIP)){
            return false;
        }

        String username = fosProps.getProperty("repl.username", "root");
        // The user name is validated before it becomes part of the user@host argument. An invalid
        // name counts as not accessible.
        if(!isUserNameValid(username)){
            LOGGER.log(Level.INFO, "HAChecks.testSSHConnection() :: Invalid user name found , hence returning false");
            return false;
        }
        List<String> cmds = new ArrayList<>();
        cmds.add("ssh");
        cmds.add("-o");
        cmds.add("BatchMode=yes");
        cmds.add(username + "@" +peerIP);
        cmds.add("exit");
        LOGGER.log(Level.INFO, "command :: " + cmds);
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmds);
            process = processBuilder.start();
            process.waitFor();
            int result = process.exitValue();
            if (result == 0) {
                LOGGER.log(Level.INFO, "HAChecks.testSSHConnection() :: SSH connection successful");
                return true;
            }
            LOGGER.log(Level.INFO, "HAChecks.testSSHConnection() :: SSH connection Failed");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "HAChecks.testSSHConnection() :: Caught exception while checking SSH connection to Peer server", e);
        }
        return false;
    }

    /**
     * root is accepted without further tests. Any other name is rejected when it matches the
     * special-character pattern below.
     */
    private boolean isUserNameValid(String username){
        if(!"root".equals(username)){
            String regex = ".*[!@#$%^&*()+=\\\\[\\\\]{}|;:'\",<>?/].*";
            return !username.matches(regex);
        }
        return true;
    }

    /**
     * Scans every ModuleStartStopProcessor element of the module start-stop processors XML and
     * returns true as soon as one has PROCESSOR_NAME HADR, in any letter case. A missing or
     * unparsable file is logged and gives false, so two-node mode is assumed.
     */
    private boolean isMickeyMultiNodeFosEnabled() {
        try {
            File fosProcessorFile = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
            Document doc = XmlUtil.parseXML(fosProcessorFile);
            if(doc != null) {
                NodeList nList = doc.getDocumentElement().getElementsByTagName("ModuleStartStopProcessor");
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element processor = (Element) node;
                        if ("HADR".equalsIgnoreCase(processor.getAttribute("PROCESSOR_NAME"))) {
                            LOGGER.log(Level.INFO, "HAChecks.isMickeyMultiNodeFosEnabled() :: true");
                            return true;
                        }
                    }
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.INFO, "HAChecks.isMickeyMultiNodeFosEnabled() :: Exception occurred.", e);
            e.printStackTrace();
        }
        return false;
    }

    /*
    Verifies that the needed permissions are available on the files to be synced during the upgrade:
    read permission on the primary server, write and delete permission on the secondary server.
    The robocopy listing mode is used to identify the files.
    */
    private boolean checkPermissionForSyncFiles(){
        // The checks below use robocopy and Windows file permissions, so other platforms pass
        // without any check.
        if(!preCheckHandler.isWindows()){
            return true;
        }

        // Boolean.getBoolean reads a JVM system property. Starting with
        // -Dskip.failover.permission.check=true bypasses the check.
        if(Boolean.getBoolean("skip.failover.permission.check")){
            LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: skip.failover.permission.check = true :: Skipping checkPermissionForSyncFiles check.");
            return true;
        }

        // Base builds at or above 128678 use verifyFilePermissionsForAllNodes, which asks the peer
        // over HTTP. Older bases keep the file-exchange flow below.
        if(preCheckHandler.getCurrentBuildNumber() >= 128678){
            return verifyFilePermissionsForAllNodes();
        }

        boolean isPermissionAvailable = true;
        try {
            // Outside the upgrade health check, this server is taken as the one pushing files.
            // Inside it, only the node marked serving takes the primary branch; others wait for
            // the details file.
            boolean isPrimary = true;

            if(SHCConstants.IS_UPGRADE_SHC) {
                isPrimary = isCurrentNodeServing();
            }

            String home = new File(preCheckHandler.getHomeDir()).getAbsolutePath();
            ExePpmCommonUtil exePpmCommonUtil = ExePpmCommonUtil.getInstance();
            // Caps how many failing files are listed in a message, with the rest summarised.
            // Example: with the default 5 and 7 unreadable files, entries 1 to 5 are listed,
            // followed by "... and 2 other files".
            int fileCountLimit = Integer.parseInt(System.getProperty("failover.file.sync.permission.limit", "5"));

            if(isPrimary){
                LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Going to check permission for sync files in Primary server.");
                // Get the lists of files from the robocopy dry run with the same folder and file exclusion list as real file sync
                String source = home;
                String targetIp = fos.getOtherNode();
                String target = "\\\\" + targetIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir","OpManager");
                List<String> primaryFiles = new ArrayList<>();
                List<String> secondarySyncFiles = new ArrayList<>();
                List<String> secondaryExtraFiles = new ArrayList<>();
                // Fills the three lists from a list-only robocopy mirror between this home and the
                // peer's share. The target IP is also written into the details file, so the
                // secondary can tell the file is meant for it.
                executeRobocopyDryRun(source, target, primaryFiles, secondarySyncFiles, secondaryExtraFiles);

                //files from inf.xml are also included in the secondarySyncFiles and secondaryExtraFiles lists
                List<String> filesFromInfXml = getFilesListFromInfXml();
                secondarySyncFiles.addAll(filesFromInfXml);
                secondaryExtraFiles.addAll(filesFromInfXml);

                // Write the above details to the file sync details properties file
                String currentUser = exePpmCommonUtil.getCurrentUser(preCheckHandler.isWindows());
                // These two writes take effect only in the upgrade health check; both methods
                // return at once otherwise.
                createFileSyncDetailsForSecondary(secondarySyncFiles, secondaryExtraFiles, currentUser, target, targetIp);
                createFileSyncDetailsForDRService(filesFromInfXml);

                List<String> winUserGroups = exePpmCommonUtil.getWinUserGroups();
                long permissionLessFileCount = 0 ;
                StringBuilder permissionLessFiles = new StringBuilder();
                for(String file : primaryFiles) {
                    // Each path is resolved under home and checked for READ with a null user and
                    // this user's Windows groups. A failure clears isPermissionAvailable, but the
                    // loop continues so the count covers every file.
                    if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), null, "READ", preCheckHandler.isWindows(), winUserGroups)) {
                        isPermissionAvailable = false;
                        permissionLessFileCount++;
                        if(permissionLessFileCount <= fileCountLimit) {
                            permissionLessFiles.append(permissionLessFileCount).append(". ").append(file).append("\n");
                        }
                    }
                }
                if(permissionLessFileCount > fileCountLimit) {
                    permissionLessFiles.append("... and ").append(permissionLessFileCount - fileCountLimit).append(" other files");
                }

                if(permissionLessFileCount > 0) {
                    LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Read permission is missing for the [{0}] user in files: {1}.", new Object[]{currentUser, permissionLessFiles.toString()});
                    preCheckErrorObject = preCheckErrorHandler.getError("2312").setErrorParams(currentUser, "READ", permissionLessFiles.toString(), preCheckHandler.getHomeDir()).setSolutionParams(currentUser, "READ", preCheckHandler.getHomeDir());
                    preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(currentUser, "READ", permissionLessFiles.toString(), preCheckHandler.getHomeDir()).setHealthCheckSolutionParams(currentUser, "READ");
                }
                else {
                    LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Read permission is available for the [{0}] user in all needed files.", currentUser);
                }
            }
            else if(SHCConstants.IS_UPGRADE_SHC) {

                // Secondary side of the exchange. It waits for the details file that the primary's
                // branch copied into this installation, then checks WRITE on the files to be
                // synced and DELETE on the extra files, for the user named in that file.
                LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Going to check permission for sync files in Secondary server.");
                String fileSyncDetails = preCheckHandler.getHomeDir() + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
                File fileSyncDetailsFile = new File(fileSyncDetails);
                long waitTime = 0;
                // Polls once per second. With the default 300, the loop gives up when waitTime
                // reaches 301, roughly five minutes, and fails with 2322. Progress is logged every
                // 30 ticks.
                int maxWaitTime = Integer.parseInt(System.getProperty("failover.file.sync.max.wait.time", "300"));

                while(!fileSyncDetailsFile.exists()){
                    try{
                        if(waitTime > maxWaitTime){
                            LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: File sync details file is not available even after {0} seconds. Hence returning true.", maxWaitTime);
                            preCheckErrorObject = preCheckErrorHandler.getError("2322").setErrorParams(ITOMFosUtil.getInstance().getCurrentServerIP()).setSolutionParams(preCheckHandler.getHomeDir());
                            return false;
                        }
                        if(waitTime % 30 == 0) {
                            LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Waiting for {0} seconds for file sync details file.", waitTime);
                        }
                        try{
                            Thread.sleep(1000);
                        }catch (Exception e){
                            LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Error occurred while sleeping.", e);
                        }
                        waitTime++;
                    }catch (Exception e){
                        LOGGER.log(Level.SEVERE, "HAChecks.checkPermissionForSyncFiles() :: Error occurred while waiting for file sync details file.", e);
                    }
                }
                // Read the properties file
                Properties fileSyncProps = new Properties();
                try (FileInputStream fis = new FileInputStream(fileSyncDetails)) {
                    fileSyncProps.load(fis);
                } // Will ensure fis is closed automatically

                // When the file names another server's IP, this node checks nothing and
                // isPermissionAvailable stays true.
                String targetIP = fileSyncProps.getProperty("fos.secondary.ip", "");
                String currentIP = ITOMFosUtil.getInstance().getCurrentServerIP();
                LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Target IP [ {0} ] :: Current IP [ {1} ]", new Object[]{targetIP, currentIP});

                // Permissions are verified only when the details file is meant for this server
                if(targetIP.equals(currentIP)){
                    String syncFiles = fileSyncProps.getProperty("fos.permission.secondary.syncFiles", "");
                    String extraFiles = fileSyncProps.getProperty("fos.permission.secondary.extraFiles", "");
                    String userToVerify = fileSyncProps.getProperty("fos.permission.primary.user", "");
                    //If standby is running condition then update the userToVerify with the current user as running as DR
                    if(ITOMFosUtil.getInstance().isRunningAsDR()) {
                        userToVerify = exePpmCommonUtil.getCurrentUser(preCheckHandler.isWindows());
                    }
                    LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Secondary sync files: {0} :: Secondary extra files: {1} :: userToVerify: {2}", new Object[]{syncFiles, extraFiles, userToVerify});
                    // An empty value for any key is handled like a missing file: error 2322 and
                    // false.
                    if(syncFiles.isEmpty() || extraFiles.isEmpty() || userToVerify.isEmpty()){
                        LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Sync files or Extra files or Primary user is empty in file sync details properties file. Hence returning false.");
                        preCheckErrorObject = preCheckErrorHandler.getError("2322").setErrorParams(ITOMFosUtil.getInstance().getCurrentServerIP()).setSolutionParams(preCheckHandler.getHomeDir());
                        return false;
                    }
                    // Splits on comma-space, the separator getStringFromList produced when the
                    // primary wrote these values.
                    List<String> secondarySyncFiles = new ArrayList<>(Arrays.asList(syncFiles.split(", ")));
                    List<String> secondaryExtraFiles = new ArrayList<>(Arrays.asList(extraFiles.split(", ")));

                    // Check for write permission for secondary sync files for userToVerify
                    long writePermissionLessFileCount = 0 ;
                    StringBuilder writePermissionLessFiles = new StringBuilder();
                    for (String file : secondarySyncFiles) {
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), userToVerify, "WRITE", preCheckHandler.isWindows(), new ArrayList<>())) {
                            isPermissionAvailable = false;
                            writePermissionLessFileCount++;
                            if(writePermissionLessFileCount <= fileCountLimit) {
                                writePermissionLessFiles.append(writePermissionLessFileCount).append(". ").append(file).append("\n");
                            }
                        }
                    }
                    if(writePermissionLessFileCount > fileCountLimit) {
                        writePermissionLessFiles.append("... and ").append(writePermissionLessFileCount - fileCountLimit).append(" other files");
                    }

                    // Check for delete permission for secondary extra files for userToVerify
                    long delPermissionLessFileCount = 0 ;
                    StringBuilder delPermissionLessFiles = new StringBuilder();
                    for(String file : secondaryExtraFiles) {
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(home + File.separator + file.trim(), userToVerify, "DELETE", preCheckHandler.isWindows(), new ArrayList<>())) {
                            isPermissionAvailable = false;
                            delPermissionLessFileCount++;
                            if(delPermissionLessFileCount <= fileCountLimit) {
                                delPermissionLessFiles.append(delPermissionLessFileCount).append(". ").append(file).append("\n");
                            }
                        }
                    }

                    if (delPermissionLessFileCount > fileCountLimit) {
                        delPermissionLessFiles.append("... and ").append(delPermissionLessFileCount - fileCountLimit).append(" other files");
                    }

                    // The error code depends on what is missing. Both WRITE and DELETE failures
                    // give 2313 with two file lists; only one kind gives 2312 naming WRITE or
                    // DELETE.
                    if(writePermissionLessFileCount > 0 && delPermissionLessFileCount > 0) {
                        LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Write permission is missing for the [{0}] user in files: {1}.", new Object[]{userToVerify, writePermissionLessFiles.toString()});
                        LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Delete permission is missing for the [{0}] user in files: {1}.", new Object[]{userToVerify, delPermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2313").setErrorParams(userToVerify, "WRITE", writePermissionLessFiles.toString(), "DELETE", delPermissionLessFiles.toString(), preCheckHandler.getHomeDir(), preCheckHandler.getHomeDir()).setSolutionParams(userToVerify, "WRITE", "DELETE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(userToVerify, "WRITE", writePermissionLessFiles.toString(), "DELETE", delPermissionLessFiles.toString(), preCheckHandler.getHomeDir(), preCheckHandler.getHomeDir()).setHealthCheckSolutionParams(userToVerify, "WRITE", "DELETE");
                    }
                    else if(writePermissionLessFileCount > 0) {
                        LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Write permission is missing for the [{0}] user in files: {1}.", new Object[]{userToVerify, writePermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2312").setErrorParams(userToVerify, "WRITE", writePermissionLessFiles.toString(), preCheckHandler.getHomeDir()).setSolutionParams(userToVerify, "WRITE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(userToVerify, "WRITE", writePermissionLessFiles.toString(), preCheckHandler.getHomeDir()).setHealthCheckSolutionParams(userToVerify, "WRITE");
                    }
                    else if(delPermissionLessFileCount > 0) {
                        LOGGER.log(Level.WARNING, "HAChecks.checkPermissionForSyncFiles() :: Delete permission is missing for the [{0}] user in files: {1}.", new Object[]{userToVerify, delPermissionLessFiles.toString()});
                        preCheckErrorObject = preCheckErrorHandler.getError("2312").setErrorParams(userToVerify, "DELETE", delPermissionLessFiles.toString(), preCheckHandler.getHomeDir()).setSolutionParams(userToVerify, "DELETE", preCheckHandler.getHomeDir());
                        preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(userToVerify, "DELETE", delPermissionLessFiles.toString(), preCheckHandler.getHomeDir()).setHealthCheckSolutionParams(userToVerify, "DELETE");
                    }
                    else {
                        LOGGER.log(Level.INFO, "HAChecks.checkPermissionForSyncFiles() :: Write and Delete permission is available for the [{0}] user in all needed files.", userToVerify);
                    }
                }
            }

        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.checkPermissionForSyncFiles() :: Error occurred while checking permission for sync files.", e);
        }
        return isPermissionAvailable;
    }

    //the files from the upgrade package are added to both the sync and the extra files list of each DR service
    private void createFileSyncDetailsForDRService(List<String> modifiedList) {
        // Runs only in the upgrade health check with multi-node HA. For each DR service it repeats
        // the primary's dry run against that service's share, adds the service-pack files, and
        // ships a details file to it. The dry run's primary file list is discarded here.
        if(SHCConstants.IS_UPGRADE_SHC && isMickeyMultiNodeHAEnabled) {
            String source = new File(preCheckHandler.getHomeDir()).getAbsolutePath();
            List<String> drServices = ITOMFosUtil.getInstance().getDRServiceIPList();
            for(String targetIp : drServices){
                LOGGER.log(Level.INFO, "HAChecks.createFileSyncDetailsForDRService() :: Target IP for DR service: {0}", targetIp);
                String target = "\\\\" + targetIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                List<String> secondarySyncFiles = new ArrayList<>();
                List<String> secondaryExtraFiles = new ArrayList<>();
                executeRobocopyDryRun(source, target, new ArrayList<>(), secondarySyncFiles, secondaryExtraFiles);
                secondarySyncFiles.addAll(modifiedList);
                secondaryExtraFiles.addAll(modifiedList);
                // Write the above details to the file sync details properties file of the DR service
                String currentUser = ExePpmCommonUtil.getInstance().getCurrentUser(preCheckHandler.isWindows());
                createFileSyncDetailsForSecondary(secondarySyncFiles, secondaryExtraFiles, currentUser, target, targetIp);
            }
        }
    }

    /**
     * True when FOSNodeDetails has a row whose IP equals ipaddr from the failover config and whose
     * STATUS is serving. A null or empty result and an InterruptedException all give false, so
     * that node is handled as non-primary by the callers.
     */
    private boolean isCurrentNodeServing(){
        Criteria c1 = new Criteria(new Column("FOSNodeDetails", "IP"),
                ITOMFosUtil.getInstance().getFosConfProps().getProperty("ipaddr"), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("FOSNodeDetails","STATUS"),"serving",QueryConstants.EQUAL);
        Criteria criteria = c1.and(c2);
        try{
            DataObject fosDO = ITOMFosDbUtil.getFOSDO(criteria);
            if(fosDO == null){
                LOGGER.log(Level.SEVERE, "HAChecks.isCurrentNodeServing() :: fosDO is null. Hence returning false.");
                return false;
            }
            LOGGER.log(Level.INFO, "HAChecks.isCurrentNodeServing() :: fosDO :: {0}", fosDO);
            if(fosDO.isEmpty()){
                return false;
            }
            return true;
        }catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "HAChecks.isCurrentNodeServing() :: Error occurred while checking for current node is serving",e);
        }
        return false;
    }

    /**
     * Classifies what a mirror from source to target would change, without copying. Source files
     * that are newer or older go to primaryFiles (to be read here) and to secondarySyncFiles (to
     * be overwritten on the target). Target-only files and folders go to secondaryExtraFiles (to
     * be deleted there). Entries are paths relative to the root they were found under. Errors are
     * logged and leave the lists as filled so far.
     */
    private void executeRobocopyDryRun(String source, String target, List<String> primaryFiles, List<String> secondarySyncFiles, List<String> secondaryExtraFiles){

        try {
            String folderExcludes = System.getProperty("ha.fileSync.folders.toExclude", "");
            String fileExcludes = System.getProperty("ha.fileSync.files.toExclude", "");
            String sourcePath = new File(source).getAbsolutePath() + File.separator;
            List<String> filesWithPattern = new ArrayList<>(0);
            // Exclusions without a wildcard are made absolute under the source. Wildcard entries
            // are kept as given and passed to robocopy as name patterns.
            fileExcludes = categorizeFiles(fileExcludes, filesWithPattern);
            List<String> excludeFileList = getList(sourcePath, fileExcludes);    /* Absolute paths of the files to exclude */
            excludeFileList.addAll(filesWithPattern);
            // jre.lock at the source root is excluded in addition to the configured files.
            excludeFileList.add(new File(sourcePath + "jre.lock").getAbsolutePath());
            List<String> foldersWithPattern = new ArrayList<>(0);
            folderExcludes = categorizeFiles(folderExcludes, foldersWithPattern);
            List<String> excludeFolderList = getList(sourcePath, folderExcludes);    /* Absolute paths of the folders to exclude */
            excludeFolderList.addAll(foldersWithPattern);
            // Execute Robocopy command to get the list of files that are different in the source and target directories
            List<String> command = new ArrayList<>();
            command.add(FOSConstants.FileSyncDetails.ROBOCOPY_PATH);
            command.add(source);
            command.add(target);
            // Robocopy switches: /MIR mirror including deletions, /L list only, /FP full paths so
            // each line can be mapped back to a root, /TEE echo to console, /XD and /XF
            // exclusions, /MT:32 threads, /R:0 and /W:0 no retries, /NS and /NP drop sizes and
            // progress so a line holds only the tag and the path.
            command.add("/MIR");
            command.add("/L");
            command.add("/FP");

            command.add("/TEE");
            if(!excludeFolderList.isEmpty()) {
                command.add("/XD");
                command.addAll(excludeFolderList);
            }
            if(!excludeFileList.isEmpty()) {
                command.add("/XF");
                command.addAll(excludeFileList);
            }
            command.add("/MT:32");
            command.add("/R:0");
            command.add("/W:0");
            command.add("/NS");
            command.add("/NP");

            LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: DryRun Robocopy command to execute = {0}", command);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            BufferedReader reader = null;
            Process process = null;
            try {
                process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                boolean fileListingStarts = false;
                LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: DryRun Robocopy command output..");
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: {0}", line);
                    // File entries are parsed only once the first file listing line is seen
                    if (!fileListingStarts && (line.contains("New File") || line.contains("EXTRA File") || line.contains("EXTRA Dir") || line.contains("Older") || line.contains("Newer"))) {
                        fileListingStarts = true;
                    }
                    // The robocopy header also prints the source and destination paths. Starting
                    // at the first tagged line keeps those header paths out of the lists.
                    if(fileListingStarts) {
                        try {
                            String fileName = line.trim();
                            // More than one occurrence of the source or target root means several
                            // entries share one line, and they are split apart below. Example:
                            // with source C:\app, the line New File C:\app\a.txt C:\app\b.txt
                            // counts 2 in total.
                            if (countMatched(fileName, source) + countMatched(fileName, target) > 1) {
                                fileName = fileName.replaceAll("New File", "").replaceAll("\\*EXTRA File", "").replaceAll("\\*EXTRA Dir", "").replaceAll("\\*EXTRA", "").replaceAll("Older", "").replaceAll("Newer", "").trim();
                                // The lookahead split cuts just before each occurrence of the
                                // source or target root, keeping the root on every piece. Pieces
                                // that do not exist as paths are dropped.
                                String[] files = fileName.split("(?=" + source.replace("\\", "\\\\") + ")|(?=" + target.replace("\\", "\\\\") + ")");
                                for (String file : files) {
                                    file = file.trim();
                                    if (new File(file).exists()) {
                                        if (file.startsWith(source)) {
                                            // Adding the root length plus one skips the separator
                                            // after the root. Example: source C:\app and piece
                                            // C:\app\conf\x.xml give conf\x.xml.
                                            file = file.substring(file.indexOf(source) + source.length() + 1).trim();
                                            primaryFiles.add(file);
                                            secondarySyncFiles.add(file);
                                        } else if (file.startsWith(target)) {
                                            file = file.substring(file.indexOf(target) + target.length() + 1).trim();
                                            secondaryExtraFiles.add(file);
                                        }
                                    }
                                }
                            } else if (line.trim().startsWith("New File") && line.contains(source)) {
                                fileName = line.substring(line.indexOf(source) + source.length() + 1).trim();
                                primaryFiles.add(fileName);
                            } else if ((line.trim().startsWith("*EXTRA File") || line.trim().startsWith("*EXTRA Dir")) && line.contains(target)) {
                                fileName = line.substring(line.indexOf(target) + target.length() + 1).trim();
                                secondaryExtraFiles.add(fileName);
                            } else if ((line.trim().startsWith("Newer") || line.trim().startsWith("Older")) && line.contains(source)) {
                                fileName = line.substring(line.indexOf(source) + source.length() + 1).trim();
                                primaryFiles.add(fileName);
                                secondarySyncFiles.add(fileName);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "HAChecks.executeRobocopyDryRun() :: Error occurred while processing Robocopy output. Current output line: [0]. Exception: {1}", new Object[]{line, e});
                        }
                    }
                }
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "HAChecks.executeRobocopyDryRun() :: Error occurred during process builder start.", e);
            }finally {
                if(reader != null){
                    try{
                        reader.close();
                    }catch (Exception e){
                        LOGGER.log(Level.SEVERE, "HAChecks.executeRobocopyDryRun() :: Error occurred while closing buffered reader.", e);
                    }
                }
                if(process != null){
                    try{
                        process.destroy();
                    }catch (Exception e){
                        LOGGER.log(Level.SEVERE, "HAChecks.executeRobocopyDryRun() :: Error occurred while destroying the process ", e);
                    }
                }
            }
            LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: List of Primary files :: {0}", primaryFiles);
            LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: List of Secondary Sync files :: {0}", secondarySyncFiles);
            LOGGER.log(Level.INFO, "HAChecks.executeRobocopyDryRun() :: List of Secondary Extra files :: {0}", secondaryExtraFiles);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.executeRobocopyDryRun() :: Error occurred while executing Robocopy command.", e);
        }
    }

    /**
     * Turns a comma-separated list of forward-slash relative paths into paths under prefix, using
     * the platform separator. Example: prefix C:\app\ with logs/a,conf/b.xml on Windows gives
     * C:\app\logs\a and C:\app\conf\b.xml. Blank entries are skipped, and null throws
     * IllegalArgumentException.
     */
    private static List<String> getList(String prefix, String prop) throws Exception {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be split cannot be null.");
        }
        List<String> list = new ArrayList();
        String[] parts = prop.split(",");
        String separator = "/"; 
        // Process each entry
        for (String entry : parts) {
            if (!entry.trim().isEmpty()) {
                entry = entry.replace(separator, File.separator);
                list.add((prefix + entry).trim());
            }
        }
        return list;
    }

    /**
     * Moves entries containing * into filesWithPattern and returns the remaining entries joined
     * again with commas. Example: a.txt,*.log,b adds *.log to filesWithPattern and returns
     * a.txt,b.
     */
    private String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) throws Exception {
        String[] excludedFiles = toExcludeFiles.split(",");
        List<String> excludedFilesWithoutPattern = new ArrayList<>();
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
            } else {
                excludedFilesWithoutPattern.add(file);
            }
        }
        return joinListAsString(excludedFilesWithoutPattern, ",");
    }

    /**
     * Puts the separator only between items, so one item gives that item alone and an empty list
     * gives an empty string.
     */
    private String joinListAsString(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i < list.size() - 1) {
                    sb.append(separator);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.joinListAsString() :: Error occurred while joining list ", e);
        }
        return sb.toString();
    }

    /**
     * Counts non-overlapping occurrences, because after each hit the search resumes past the
     * match. Example: aaaa with aa gives 2. Null or empty inputs give 0.
     */
    private int countMatched(String mainStr, String subStr) {
        if (mainStr == null || subStr == null|| mainStr.isEmpty()||subStr.isEmpty()) {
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
     * Returns the relative paths the service pack will touch. A value in the system property
     * failover.upgrade.filesInPPM, split on comma-space, takes priority. Otherwise the patch's
     * inf.xml is parsed for the context named by the context system property. Failures are logged
     * and return what was collected so far, possibly an empty list.
     */
    private List<String> getFilesListFromInfXml(){
        List<String> filesInPPM = new ArrayList<>();
        try{
            String fosFilesInPPM = System.getProperty("failover.upgrade.filesInPPM", "");
            if(!fosFilesInPPM.isEmpty()){
                filesInPPM.addAll(Arrays.asList(fosFilesInPPM.split(", ")));
                return filesInPPM;
            }
            // A health check reads inf.xml from the patch directory given by the handler; the
            // upgrade itself reads it from Patch under home.
            Path infXmlPath = isHealthCheck ? Paths.get(preCheckHandler.getPatchDir(), "inf.xml") : Paths.get(preCheckHandler.getHomeDir(), "Patch", "inf.xml");

            XmlParser xmlParser = new XmlParser(infXmlPath.toString());
            Object context = System.getProperty("context");
            // If the context has no entry, updateData is null, the exception path is taken, and an
            // empty list is returned.
            UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
            Vector contextVector = updateData.getContextVector();

            // Iterate through each FileGroup in the context
            for (int i = 0; i < contextVector.size(); i++) {
                FileGroup fileGroup = (FileGroup) contextVector.get(i);
                Vector jarNameVector = fileGroup.getJarNameVector();
                filesInPPM.addAll(new ArrayList(jarNameVector));

                // If jarNameVector is empty then it is a non-jar file group
                if (jarNameVector.isEmpty()) {
                    Vector fileNameVector = fileGroup.getFileNameVector();
                    filesInPPM.addAll(new ArrayList(fileNameVector));
                    Set deletedFiles = fileGroup.getDeletedFiles();
                    filesInPPM.addAll(deletedFiles);
                }
            }
            //Adding files marked for delete list
            Set filesMarkedForDelete = updateData.getFilesMarkedForDelete();
            filesInPPM.addAll(filesMarkedForDelete);

            LOGGER.log(Level.INFO, "HAChecks.getFilesListFromInfXml() :: List of files got from inf.xml :: {0}", filesInPPM);

        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.getFilesListFromInfXml() :: Error occurred while processing inf.xml files. Exception: {0}", e);
        }
        return filesInPPM;
    }

    /*
    Creates the file sync details file and copies it to the secondary server.
    It holds the files to be synced (verified for write permission), the extra files in secondary to be deleted
    (verified for delete permission), the primary user and the secondary server IP.
    */
    private void createFileSyncDetailsForSecondary(List<String> secondarySyncFiles, List<String> secondaryExtraFiles, String primaryUser, String secondaryDir, String targetIP) {

        // Outside the upgrade health check nothing is written, so the secondary branch of
        // checkPermissionForSyncFiles only has a file to wait for during that health check.
        if (!SHCConstants.IS_UPGRADE_SHC) {
            LOGGER.log(Level.INFO, "HAChecks.createFileSyncDetailsForSecondary() :: Sync details file creation is not required as the current execution is not upgrade health check");
            return;
        }

        String fileSyncDetailsFile = preCheckHandler.getHomeDir() + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
        File fileSyncDetailsFileObj = new File(fileSyncDetailsFile);

        try {
            Properties fileSyncDetails = new Properties();
            fileSyncDetails.setProperty("fos.permission.secondary.syncFiles", getStringFromList(secondarySyncFiles));
            fileSyncDetails.setProperty("fos.permission.secondary.extraFiles", getStringFromList(secondaryExtraFiles));
            fileSyncDetails.setProperty("fos.permission.primary.user", primaryUser);
            fileSyncDetails.setProperty("fos.secondary.ip", targetIP);

            // Written under this home first, then copied over the share into secondaryDir under
            // the same relative name. That is the name the secondary branch of
            // checkPermissionForSyncFiles polls for under its own home.
            try (FileOutputStream fos = new FileOutputStream(fileSyncDetailsFile)) {
                fileSyncDetails.store(fos, "FOS File Sync Details for Secondary Server");
            }

            String secondaryFile = secondaryDir + File.separator + FOSConstants.FileSyncDetails.DETAILS_PROP_FILE;
            Files.copy(Paths.get(fileSyncDetailsFile), Paths.get(secondaryFile), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "HAChecks.createFileSyncDetailsInSecondary() :: File Sync details file created and moved to secondary server at {0}.", secondaryFile);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.createFileSyncDetailsInSecondary() :: Error occurred while building permission details file for secondary server.", e);
        } finally {
            // The local copy is removed even when the copy failed. If delete fails, deleteOnExit
            // defers removal to JVM exit. This lets createFileSyncDetailsForDRService reuse the
            // same local name for each DR service.
            if (fileSyncDetailsFileObj.exists()) {
                try {
                    if (!fileSyncDetailsFileObj.delete()) {
                        fileSyncDetailsFileObj.deleteOnExit();
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "HAChecks.createFileSyncDetailsInSecondary() :: Error occurred while deleting file sync details file.", e);
                }
            }
        }
    }

    /**
     * Strips the brackets from List.toString. Example: [a, b] becomes "a, b", and an empty list
     * becomes an empty string. Readers split on comma-space to recover the items.
     */
    private String getStringFromList(List<String> list) {
        String str = "";
        try {
            str = list.toString();
            str = str.substring(1, str.length() - 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.getStringFromList() :: Error occurred while converting list to comma separated string.", e);
        }
        return str;
    }

    /**
     * Reads the failure details file a previous upgrade's file sync may have left. No file means
     * the check passes. A reSyncStatus of 0, which is also the value when the key is absent,
     * passes and deletes the file. A value of 1 fails with 2314, and any other value fails with
     * 2315, which names the file to deal with.
     */
    private boolean isPreviousFileSyncFailureHandled() {
        try {
            File fileSyncDetailsFile = new File(preCheckHandler.getHomeDir() + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE);
            if (!fileSyncDetailsFile.exists()) {
                return true;
            }

            Properties fileSyncDetails = new Properties();
            try (FileInputStream fis = new FileInputStream(fileSyncDetailsFile)) {
                fileSyncDetails.load(fis);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.isPreviousFileSyncFailureHandled() :: Error occurred while loading file sync details properties file.", e);
                return false;
            }

            int resyncStatus = Integer.parseInt(fileSyncDetails.getProperty("fos.filesync.reSyncStatus", "0"));
            if (resyncStatus == 0) {
                LOGGER.log(Level.INFO, "HAChecks.isPreviousFileSyncFailureHandled() :: Previous FileSync failure is handled properly. Going to delete the file sync details file. isDeleted: {0}.", fileSyncDetailsFile.delete());
                return true;
            }
            else if(resyncStatus == 1) {
                LOGGER.log(Level.WARNING,"HAChecks.isPreviousFileSyncFailureHandled() :: Files Resync for previous upgrade FileSync failure is not handled properly.");
                preCheckErrorObject = preCheckErrorHandler.getError("2314");
                return false;
            }
            else{
                LOGGER.log(Level.WARNING, "HAChecks.isPreviousFileSyncFailureHandled() :: Previous FileSync failure is not handled properly.");
                preCheckErrorObject = preCheckErrorHandler.getError("2315").setSolutionParams(FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE , preCheckHandler.getHomeDir());
                preCheckErrorObject = preCheckErrorObject.setHealthCheckSolutionParams(FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE , preCheckHandler.getHomeDir());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.isPreviousFileSyncFailureHandled() :: Error occurred while checking for previous FileSync failure handled properly.", e);
        }
        return false;
    }

    /**
     * Returns null when fos cannot name the other node; callers treat null or empty as no peer.
     */
    private String getPeerIP(){
        String peerIP = null;
        try{
            peerIP = fos.getOtherNode();
            LOGGER.log(Level.INFO, "HAChecks : Other node : " + peerIP);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "HAChecks :: Error occurred while fetching getOtherAliveNode.", e);
        }
        return peerIP;
    }

    @Override
    protected void preExit() {
    }

    /**
     * Reads HADRNodes rows whose DC is DC1 or DC2, keeps the IPs other than this node's ipaddr,
     * and caches them in otherNodes. A database error is logged and caches an empty list, so later
     * callers in this run also see no nodes.
     */
    private List<String> getOtherActivatedNodes(){
        String currentIP = fosProps.getProperty("ipaddr");
        if (otherNodes != null) {
            return otherNodes;
        }
        List<String> nodeList = new ArrayList<>();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("HADRNodes","HADRNodes"));
            Column allColumns =  Column.getColumn("HADRNodes", "*");
            selectQuery.addSelectColumn(allColumns);
            Column dc = Column.getColumn("HADRNodes", "DC");
            Criteria criteria = new Criteria(dc, new String[]{"DC1", "DC2"}, QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("HADRNodes");
            while (iterator.hasNext()){
                Row row = iterator.next();
                String ipAddress= (String)row.get("IP");
                if(!ipAddress.equals(currentIP)){
                    nodeList.add(ipAddress);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "HAChecks.getOtherActivatedNodes() :: Exception occurred while fetching activated nodes from DB.", e);
        }
        otherNodes = nodeList;
        LOGGER.log(Level.INFO, "HAChecks.getOtherActivatedNodes() :: otherNodes : {0}", otherNodes);
        return otherNodes;
    }

    /**
     * Applies only in multi-node mode, outside server health checks and smart upgrades. When this
     * node runs as a DR service and FOSNodeDetails lists any nodes, the upgrade is refused with
     * 2318, whose solution names those node IPs. A database error is logged and treated as not
     * started from DR.
     */
    private boolean isUpgradeInitiatedFromDR(){
        boolean isUpgradeInitiatedFromDR = false;
        if(!isMickeyMultiNodeHAEnabled || SHCConstants.IS_SERVER_HEALTH_CHECK || preCheckHandler.isSmartUpgrade()){
            LOGGER.log(Level.INFO, "HAChecks.isUpgradeInitiatedFromDR() :: Not a Mickey Multi Node HA enabled or Smart Upgrade or Server Health Check. Hence returning false.");
            return isUpgradeInitiatedFromDR;
        }

        List<String> dcServiceList = new ArrayList<>();
        try {
            boolean isDRService = ITOMFosUtil.getInstance().isRunningAsDR();
            if(isDRService) {
                SelectQuery sq = new SelectQueryImpl(new Table("FOSNodeDetails"));
                sq.addSelectColumn(new Column("FOSNodeDetails", "*"));
                DataObject obj = DataAccess.get(sq);
                Iterator<?> iterator = obj.getRows("FOSNodeDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    dcServiceList.add((String) row.get("IP"));
                }
                if(!dcServiceList.isEmpty()){
                    isUpgradeInitiatedFromDR = true;
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.isUpgradeInitiatedFromDR() :: Error occurred while checking if the upgrade is from DR service ", e);
        }

        if(isUpgradeInitiatedFromDR){
            LOGGER.log(Level.INFO, "HAChecks.isUpgradeInitiatedFromDR() :: Upgrade is from DR service. DC Service List: {0}", dcServiceList);
            preCheckErrorObject = preCheckErrorHandler.getError("2318").setSolutionParams(dcServiceList, preCheckHandler.getHomeDir());
        }
        LOGGER.log(Level.INFO, "HAChecks.isUpgradeInitiatedFromDR() :: isUpgradeInitiatedFromDR: {0}", isUpgradeInitiatedFromDR);
        return isUpgradeInitiatedFromDR;
    }

    /**
     * Returns true when another process holds a file the upgrade will replace. It applies only on
     * Windows and can be skipped with -Dskip.ha.process.locks.verification=true. In the upgrade
     * health check on a node that is not serving, files robocopy would pull from the master's
     * share are checked too; service-pack files are always checked. Any exception counts as a lock
     * and sets error 1213.
     */
    private boolean checkProcessLocksForDiffFiles() {
        boolean isProcessLockDetected = false;

        try {
            if (!preCheckHandler.isWindows()) {
                LOGGER.log(Level.INFO, "HAChecks.checkProcessLocksForDiffFiles() :: The process lock verification is skipped for Linux OS type");
                return isProcessLockDetected;
            }
            if (Boolean.getBoolean("skip.ha.process.locks.verification")) {
                LOGGER.log(Level.WARNING, "HAChecks.checkProcessLocksForDiffFiles() :: The process lock verification has been skipped.");
                return isProcessLockDetected;
            }

            // Skipped in a server health check that is not the upgrade one. It is also skipped in
            // the upgrade health check when base.java.pid is unset, because getProcessListToIgnore
            // needs that PID to leave the base server's own locks out of the report.
            if((SHCConstants.IS_SERVER_HEALTH_CHECK && !SHCConstants.IS_UPGRADE_SHC) || (SHCConstants.IS_UPGRADE_SHC && (System.getProperty("base.java.pid") == null || System.getProperty("base.java.pid").isEmpty()))){
                LOGGER.log(Level.INFO, "HAChecks.checkProcessLocksForDiffFiles() :: Skipping verify process lock verification for diff files :: SHC [ {0} ] :: isUpgradeSHC [ {1} ]", new Object[]{SHCConstants.IS_SERVER_HEALTH_CHECK, SHCConstants.IS_UPGRADE_SHC});
                return isProcessLockDetected;
            }

            List<String> updatedFiles = new ArrayList<>();
            if(SHCConstants.IS_UPGRADE_SHC && !isCurrentNodeServing()){
                String home = new File(preCheckHandler.getHomeDir()).getCanonicalPath();
                String sourceIp = ITOMFosUtil.getInstance().getMasterServerIP();
                String source = "\\\\" + sourceIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                // Here home is the destination and the master's share the source, so the result
                // lists the local files that a sync would overwrite.
                updatedFiles = ExePpmCommonUtil.getInstance().executeRobocopyDryRun(home, source, home, System.getProperty("ha.fileSync.folders.toExclude", ""), System.getProperty("ha.fileSync.files.toExclude", ""));
            }
            List<String> ppmUpdateFiles = getFilesListFromInfXml();
            updatedFiles.addAll(ppmUpdateFiles);
            LOGGER.log(Level.INFO, "HAChecks.checkProcessLocksForDiffFiles() :: updatedFiles :: {0}", updatedFiles);

            // Any non-empty message from getProcessMessage means a holder or a lookup error was
            // found; that method also sets the matching error object.
            isProcessLockDetected = !getProcessMessage(updatedFiles).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.checkProcessLocksForDiffFiles() :: Error occurred while checking for the process locks ", e);
            preCheckErrorObject = preCheckErrorHandler.getError("1213").setSolutionParams(preCheckHandler.getHomeDir());
            isProcessLockDetected = true;
        }
        LOGGER.log(Level.INFO, "HAChecks.checkProcessLocksForDiffFiles() :: isProcessLockDetected :: {0}", isProcessLockDetected);
        return isProcessLockDetected;
    }

    /**
     * Collects the PIDs whose locks are not counted. This process is always included. In the
     * upgrade health check, the base server's Java PID from base.java.pid is added and, with a
     * bundled PostgreSQL, its processes too. A non-numeric PID or a lookup failure is logged and
     * keeps whatever was added before.
     */
    private List<Integer> getProcessListToIgnore() {
        List<Integer> processListToIgnore = new ArrayList<>();

        try {
            processListToIgnore.add(ExePpmCommonUtil.processManager().currentProcessID());
            if (SHCConstants.IS_UPGRADE_SHC) {
                String javaPid = System.getProperty("base.java.pid");
                LOGGER.log(Level.INFO, "HAChecks.getProcessListToIgnore() :: javaPid [ {0} ]", javaPid);
                if (javaPid != null && !javaPid.isEmpty()) {
                    processListToIgnore.add(Integer.parseInt(javaPid));
                    if (preCheckHandler.isBundledPgsql()) {
                        processListToIgnore.addAll(ExePpmCommonUtil.getInstance().getPostgresProcessPIDs(false, preCheckHandler.isWindows(), FileConstants.POSTGRES_PROCESS_IDENTIFIER_PATH));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.getProcessListToIgnore() :: Exception occurred while obtaining the pid list ", e);
        }
        LOGGER.log(Level.INFO, "HAChecks.getProcessListToIgnore() :: processListToIgnore [ {0} ]", processListToIgnore);
        return processListToIgnore;
    }

    /**
     * Used in smart upgrade mode instead of asking the user. Any holder whose executable is this
     * installation's jre/bin/java (java.exe on Windows) is terminated. Returns true if at least
     * one process was terminated, so the caller reads the holders again; other holders keep
     * running and stay in the report.
     */
    private boolean doSmartUpgradeAction(Collection<BaseProcess> currentProcessList) {
        boolean toBeRetried = false;
        try {
            for (BaseProcess process : currentProcessList) {
                try {
                    String lockerFilePath = new File(process.processPath()).getCanonicalPath();
                    // Canonical paths on both sides make symbolic links and relative segments
                    // compare equal.
                    String productJavaPath = new File(preCheckHandler.getHomeDir() + File.separator + "jre" + File.separator + "bin" + File.separator + (preCheckHandler.isWindows() ? "java.exe" : "java")).getCanonicalPath();
                    LOGGER.log(Level.INFO, "HAChecks.doSmartUpgradeAction() :: lockerFilePath [ {0} ] :: productJavaPath [ {1} ]", new Object[]{lockerFilePath, productJavaPath});
                    if (lockerFilePath.equals(productJavaPath)) {
                        String processName = process.processName();
                        int processId = process.pid();
                        LOGGER.log(Level.SEVERE, "HAChecks.doSmartUpgradeAction() :: Going to terminate the process [ {0} ] with pid [ {1} ]", new Object[]{processName, processId});
                        ExePpmCommonUtil.processManager().terminate(processId);
                        LOGGER.log(Level.SEVERE, "HAChecks.doSmartUpgradeAction() :: The process [ {0} ] with pid [ {1} ] has been terminated successfully", new Object[]{processName, processId});
                        toBeRetried = true;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "HAChecks.doSmartUpgradeAction() :: Exception occurred while trying to kill the holding process ", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.doSmartUpgradeAction() :: Exception occurred while performing the action ", e);
        }
        LOGGER.log(Level.INFO, "HAChecks.doSmartUpgradeAction() :: toBeRetried [ {0} ]", toBeRetried);
        return toBeRetried;
    }

    /**
     * Shows a modal Swing dialog naming the file and its holders, with Retry and Cancel. Retry is
     * the first option, which JOptionPane returns as YES_OPTION, so only Retry gives true. Closing
     * the dialog returns CLOSED_OPTION and counts as Cancel. An empty process list shows no dialog
     * and returns false.
     */
    private boolean doUpgradeAction(Collection<BaseProcess> currentProcessList, File file) throws Exception{
        boolean toBeRetried = false;
        try {
            String processMessage = "";
            int count = 1;
            for (BaseProcess process : currentProcessList) {
                processMessage += count++ + ".  [ " + "Process Name: " + process.processName() + " | Process id: " + process.pid() + " ]\n";
            }
            LOGGER.log(Level.INFO, "HAChecks.doUpgradeAction() :: processMessage [ {0} ]", processMessage);
            if (!processMessage.isEmpty()) {
                String prefixMessage = "The service pack cannot be applied because the file [ " + file.getAbsolutePath() + " ] is being used by the following process(es):\n";
                String suffixMessage = "\nPlease stop or kill the above processes and click on the retry button to proceed with the upgrade.";
                processMessage = prefixMessage + processMessage + suffixMessage;

                String[] options = {"Retry", "Cancel"};
                int result = JOptionPane.showOptionDialog(null, processMessage, "Information", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                toBeRetried = result == JOptionPane.YES_OPTION;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.doUpgradeAction() :: Exception occurred while performing the action ", e);
        }
        LOGGER.log(Level.INFO, "HAChecks.doUpgradeAction() :: toBeRetried [ {0} ]", toBeRetried);
        return toBeRetried;
    }

    /**
     * Returns a new collection without the processes whose PID is in currentPidList. On an
     * exception it falls back to the unfiltered input, so locks are still reported rather than
     * lost.
     */
    private Collection<BaseProcess> ignoreCurrentProcessIds(Collection<BaseProcess> processList, List<Integer> currentPidList) {
        Collection<BaseProcess> updatedList = new ArrayList<>();

        try{
            if(!processList.isEmpty()) {
                LOGGER.log(Level.INFO, "HAChecks.ignoreCurrentProcessIds() :: processList [ {0} ] :: currentPidList [ {1} ]", new Object[]{processList, currentPidList});
                for (BaseProcess process : processList) {
                    if (!currentPidList.contains(process.pid())) {
                        updatedList.add(process);
                    }
                }
                LOGGER.log(Level.INFO, "HAChecks.ignoreCurrentProcessIds() :: updatedList [ {0} ]", updatedList);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "HAChecks.ignoreCurrentProcessIds() :: Exception occurred while ignoring the current process ids ", e);
            updatedList = processList;
        }
        return updatedList;
    }

    /**
     * Relative paths with forward slashes whose locks are never reported. getProcessMessage
     * compares them by exact string equality with the diff entries.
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
        LOGGER.log(Level.INFO, "HAChecks.getFilesToIgnore() :: filesToIgnore [ {0} ]", filesToIgnore);
        return filesToIgnore;
    }

    /**
     * Builds the lock report for diffFiles, which are relative to home. Directories, ignored files
     * and missing files are skipped. Each file gets up to maxFileRetryCount + 1 lock queries, 11
     * by default. Outside the upgrade health check, a held file triggers action: termination in
     * smart upgrade, otherwise the Retry/Cancel dialog. Lookup failures set error 1213, and
     * holders found set 1209 with the listed report.
     */
    private String getProcessMessage(List diffFiles) {
        String processMessage = "";

        try {
            FileLockDetector lockDetector = ExePpmCommonUtil.fileLockDetector();
            List<Integer> currentPidList = getProcessListToIgnore();
            List<String> filesToIgnore = getFilesToIgnore();

            int fileCount = 0;
            // completeRetryCount is a budget shared by all files. Each file that uses up its
            // retries on exceptions spends one; once it reaches 0, later exceptions fail at once
            // without sleeping. The sleep between retries defaults to 7 s in the upgrade health
            // check and 5 s otherwise.
            int completeRetryCount = Integer.parseInt(System.getProperty("file.access.complete.retry.limit", "5"));
            int maxFileRetryCount = Integer.parseInt(System.getProperty("file.access.individual.file.retry.limit", "10"));
            int fileCountLimitForDisplay = Integer.parseInt(System.getProperty("file.access.limit.to.display", "5"));
            int fileRetryIntervalInSec = Integer.parseInt(SHCConstants.IS_UPGRADE_SHC ? System.getProperty("file.access.health.check.interval", "7") : System.getProperty("file.access.upgrade.interval", "5"));
            String summary = "";
            boolean isErrorOccurred = false;
            boolean isUserRetryFailed = false;

            for (Object fileName : diffFiles) {
                File file = new File(preCheckHandler.getHomeDir() + File.separator + fileName.toString());
                if (file.isDirectory()) {
                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: [ {0} ] is a directory, so skipping process check.", fileName);
                    continue;
                } else if (filesToIgnore.contains(fileName.toString())) {
                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: [ {0} ] is present in ignore list, so skipping process check.", fileName);
                    continue;
                } else if (!file.exists()) {
                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: [ {0} ] file doesn't exist, so skipping process check.", fileName);
                    continue;
                }
                String message = "";
                Collection<BaseProcess> processes = new HashSet<>();
                int count = 0;
                while (count <= maxFileRetryCount) {
                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: Checking process hold for file [ {0} ] :: attempt [ {1} ]", new Object[]{file.getAbsolutePath(), count});
                    try {
                        processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                        // Interactive handling is skipped once any lookup error has occurred, and
                        // always in the upgrade health check, which only reports.
                        if (!processes.isEmpty() && !isErrorOccurred && !SHCConstants.IS_UPGRADE_SHC) {
                            if (preCheckHandler.isSmartUpgrade()) {
                                boolean toBeRetried = doSmartUpgradeAction(processes);
                                if (toBeRetried) {
                                    processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: file [ {0} ] :: Processes [ {1} ]", new Object[]{file.getAbsolutePath(), processes});
                                }
                            } else if (!isUserRetryFailed) {
                                boolean toBeRetried = doUpgradeAction(processes, file);
                                if (toBeRetried) {
                                    processes = ignoreCurrentProcessIds(lockDetector.getProcessesThatLocks(file.toPath()), currentPidList);
                                    if (!processes.isEmpty()) {
                                        LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: Processes [ {0} ] are still holding the file [ {1} ], so setting isErrorOccurred flag to true.", new Object[]{processes, file.getAbsolutePath()});
                                        isUserRetryFailed = true;
                                    }
                                } else {
                                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: User clicked the cancel button, so setting isErrorOccurred flag to true.");
                                    isUserRetryFailed = true;
                                }
                            }
                        }
                        // fileCount counts holder entries, not files: a file held by three
                        // processes adds three numbered lines.
                        if (!processes.isEmpty()) {
                            for (BaseProcess process : processes) {
                                fileCount++;
                                message += fileCount + ". " + fileName + " - [ " + "Process Name: " + process.processName() + " | Process id: " + process.pid() + " ]\n";
                            }
                        }
                        // A successful lookup ends the retry loop for this file, whether or not
                        // holders were found.
                        break;
                    } catch (IllegalStateException iex) {
                        LOGGER.log(Level.SEVERE, "HAChecks.getProcessMessage() :: IllegalStateException occurred while getting the list of processes ", iex);
                        isErrorOccurred = true;
                        fileCount++;
                        message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                        break;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "HAChecks.getProcessMessage() :: Exception occurred while getting the list of processes ", e);
                        if (completeRetryCount > 0) {
                            try {
                                // On the last allowed attempt, the file is reported as an error
                                // and the shared budget shrinks by one. Earlier attempts sleep and
                                // try again.
                                if (count == maxFileRetryCount) {
                                    isErrorOccurred = true;
                                    completeRetryCount--;
                                    fileCount++;
                                    message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                                    break;
                                } else {
                                    Thread.sleep(fileRetryIntervalInSec * 1000L);
                                }
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "HAChecks.getProcessMessage() :: Exception occurred while executing thread sleep ", ex);
                            }
                        } else {
                            isErrorOccurred = true;
                            fileCount++;
                            message = fileCount + ". " + fileName + " - An Error has occurred while trying to fetch the list of processes.\n";
                            break;
                        }
                    }
                    count++;
                }
                if (!message.isEmpty()) {
                    LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: message :: [ {0} ]", message);
                    // A file's whole message is shown only while the running count stays within
                    // the display limit; all of it still goes into the logged summary. Example
                    // with limit 5: file A with 2 holders (count 2) is shown, file B with 4
                    // holders (count 6) is not, and the report ends with "... + 1 other files."
                    if (fileCount <= fileCountLimitForDisplay) {
                        processMessage += message;
                    }
                    summary += message;
                }
            }
            LOGGER.log(Level.INFO, "######### HA DIFF FILE ACCESS PRE-CHECK SUMMARY #########\n{0}", summary);
            LOGGER.log(Level.INFO, "########################################################");
            // A lookup error takes precedence: 1213 replaces any list of holders.
            if (isErrorOccurred) {
                preCheckErrorObject = preCheckErrorHandler.getError("1213").setSolutionParams(preCheckHandler.getHomeDir());
            } else if (!processMessage.isEmpty()) {
                if (fileCount > fileCountLimitForDisplay) {
                    processMessage += "... + " + (fileCount - fileCountLimitForDisplay) + " other files.\n";
                }
                preCheckErrorObject = preCheckErrorHandler.getError("1209").setErrorParams(processMessage).setSolutionParams(preCheckHandler.getHomeDir());
                preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(processMessage);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "HAChecks.getProcessMessage() :: Exception occurred while checking file holding process ", ex);
        }
        LOGGER.log(Level.INFO, "HAChecks.getProcessMessage() :: processMessage :: {0}", processMessage);
        return processMessage;
    }

    /**
     * Permission check for newer bases. The serving primary checks READ locally and asks the
     * peer's failover servlet to check WRITE and DELETE. A DR service checks WRITE and DELETE
     * locally and asks the master for READ. The peer learns what to check from a details file
     * copied to its share, whose uniqueId goes with the request. buildPermissionError combines all
     * missing files into one error.
     */
    private boolean verifyFilePermissionsForAllNodes(){
        List<String> readPermissionLessFiles = new ArrayList<>();
        List<String> writePermissionLessFiles = new ArrayList<>();
        List<String> deletePermissionLessFiles = new ArrayList<>();
        boolean isPermissionAvailable;
        try {
            // Outside the upgrade health check this node is taken as primary; inside it, only the
            // serving node is. A node that is neither primary nor a DR service checks nothing and
            // passes.
            boolean isDCPrimary = !SHCConstants.IS_UPGRADE_SHC || isCurrentNodeServing();
            boolean isDRService = SHCConstants.IS_UPGRADE_SHC && ITOMFosUtil.getInstance().isRunningAsDR();
            LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: isDCPrimary [ {0} ], isDRService [ {1} ]", new Object[]{isDCPrimary, isDRService});

            String home = new File(preCheckHandler.getHomeDir()).getCanonicalPath();
            ExePpmCommonUtil exePpmCommonUtil = ExePpmCommonUtil.getInstance();
            String user = exePpmCommonUtil.getCurrentUser(preCheckHandler.isWindows());
            List<String> winUserGroups = exePpmCommonUtil.getWinUserGroups();
            int fileCountLimit = Integer.parseInt(System.getProperty("failover.file.sync.permission.limit", "5"));

            if (isDCPrimary) {
                LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: Going to check permission for sync files in DC Primary server");
                String source = home;
                String targetIp = fos.getOtherNode();
                String target = "\\\\" + targetIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                // Tells the error message which server each permission applies to: READ on this
                // server, WRITE and DELETE on the peer.
                Map<String, String> permissionVsServerMap = new HashMap<>();
                permissionVsServerMap.put("READ", ITOMFosUtil.getInstance().getCurrentServerIP());
                permissionVsServerMap.put("WRITE", targetIp);
                permissionVsServerMap.put("DELETE", targetIp);

                List<String> primaryFiles = exePpmCommonUtil.executeRobocopyDryRun(home, source, target, System.getProperty("ha.fileSync.folders.toExclude", ""), System.getProperty("ha.fileSync.files.toExclude", ""));
                List<String> ppmUpdateFiles = getFilesListFromInfXml();
                primaryFiles.addAll(ppmUpdateFiles);

                for (String file : primaryFiles) {
                    String filePath = home + File.separator + file.trim();
                    // Listed files that are missing locally are logged and not counted as
                    // permission failures.
                    if (new File(filePath).exists()) {
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(filePath, user, "READ", preCheckHandler.isWindows(), winUserGroups)) {
                            readPermissionLessFiles.add(filePath);
                        }
                    } else {
                        LOGGER.log(Level.WARNING, "HAChecks.verifyFilePermissionsForAllNodes() :: The file to be verified for permission does not exist {0}", filePath);
                    }
                }

                // The remote half runs only in the upgrade health check. During the upgrade
                // itself, only READ on this server is verified.
                if (SHCConstants.IS_UPGRADE_SHC) {
                    String sourcePath = "\\\\" + ITOMFosUtil.getInstance().getCurrentServerIP() + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                    // syncDiffDetails is called outside the try below. A failure to write or copy
                    // the details file therefore reaches the outer catch and reports 2322 instead
                    // of 2323.
                    Map<String, String> diffDetailsMap = syncDiffDetails(targetIp, user, sourcePath, "", getStringFromList(ppmUpdateFiles));
                    try {
                        String[] params = new String[]{"operation=checkFilePermissionsForUpgrade", "uniqueId=" + diffDetailsMap.getOrDefault("uniqueId", "")};
                        Map<String, String> result = checkPeerPermission(targetIp, fosProps.getProperty("http.poll.connectorport"), params, "https".equalsIgnoreCase(fosProps.getProperty("http.poll.protocol", "http")));
                        // checkPeerPermission returns an empty map for any HTTP status other than
                        // 200. Such a map has no status key, so it counts as failure here.
                        if (result.getOrDefault("status", "failure").equals("failure")) {
                            throw new Exception("Failed to check write/delete permissions from secondary server.");
                        }
                        String writeVal = result.get("writePermissionLessFiles");
                        if (writeVal != null && !writeVal.isEmpty()) {
                            // The peer returns comma-separated paths. Each is kept as received and
                            // reformatted later by formatList.
                            writePermissionLessFiles.addAll(Arrays.asList(writeVal.split(",")));
                        }
                        String deleteVal = result.get("deletePermissionLessFiles");
                        if (deleteVal != null && !deleteVal.isEmpty()) {
                            deletePermissionLessFiles.addAll(Arrays.asList(deleteVal.split(",")));
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "HAChecks.verifyFilePermissionsForAllNodes() :: Error occurred while checking write/delete permissions from Secondary server ", e);
                        preCheckErrorObject = preCheckErrorHandler.getError("2323").setErrorParams(targetIp).setSolutionParams(targetIp, preCheckHandler.getHomeDir());
                        return false;
                    } finally {
                        // The details file copied to the peer is removed after the request,
                        // whether the request succeeded or not.
                        try {
                            String targetFile = diffDetailsMap.get("targetFile");
                            Path filePath = Paths.get(targetFile);
                            if (Files.exists(filePath)) {
                                Files.delete(filePath);
                                LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: The target diff file has been deleted successfully :: {0}", filePath);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "HAChecks.verifyFilePermissionsForAllNodes() :: Error occurred while cleaning up the target diff details file ", e);
                        }
                    }
                }

                Map<String, List<String>> permissionLessFilesMap = new HashMap<>();
                permissionLessFilesMap.put("READ", readPermissionLessFiles);
                permissionLessFilesMap.put("WRITE", writePermissionLessFiles);
                permissionLessFilesMap.put("DELETE", deletePermissionLessFiles);
                buildPermissionError(permissionLessFilesMap, permissionVsServerMap, user, fileCountLimit);
            }
            else if (isDRService) {
                // DR branch. The master's share is the source and this home the destination, so
                // the listed files are those a sync would write or delete here.
                String sourceIp = ITOMFosUtil.getInstance().getMasterServerIP();
                String source = "\\\\" + sourceIp + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                String target = home;
                Map<String, String> permissionVsServerMap = new HashMap<>();
                permissionVsServerMap.put("READ", sourceIp);
                permissionVsServerMap.put("WRITE", ITOMFosUtil.getInstance().getCurrentServerIP());
                permissionVsServerMap.put("DELETE", ITOMFosUtil.getInstance().getCurrentServerIP());

                List<String> standbyFiles = exePpmCommonUtil.executeRobocopyDryRun(home, source, target, System.getProperty("ha.fileSync.folders.toExclude", ""), System.getProperty("ha.fileSync.files.toExclude", ""));
                List<String> ppmUpdateFiles = getFilesListFromInfXml();
                standbyFiles.addAll(ppmUpdateFiles);

                for (String file : standbyFiles) {
                    String filePath = home + File.separator + file.trim();
                    if (new File(filePath).exists()) {
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(filePath, user, "WRITE", preCheckHandler.isWindows(), winUserGroups)) {
                            writePermissionLessFiles.add(filePath);
                        }
                        if (!exePpmCommonUtil.checkAndSetFilePermissions(filePath, user, "DELETE", preCheckHandler.isWindows(), winUserGroups)) {
                            deletePermissionLessFiles.add(filePath);
                        }
                    } else {
                        LOGGER.log(Level.WARNING, "HAChecks.verifyFilePermissionsForAllNodes() :: The file to be verified for permission does not exist {0}", filePath);
                    }
                }

                String targetPath = "\\\\" + ITOMFosUtil.getInstance().getCurrentServerIP() + "\\" + fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
                // This node's share goes in as the destination, and the source is left empty,
                // which mirrors the primary branch above.
                Map<String, String> diffDetailsMap = syncDiffDetails(sourceIp, user, "", targetPath, getStringFromList(ppmUpdateFiles));
                try {
                    String[] params = new String[]{"operation=checkFilePermissionsForUpgrade", "uniqueId=" + diffDetailsMap.getOrDefault("uniqueId", "")};
                    Map<String, String> response = checkPeerPermission(sourceIp, fosProps.getProperty("http.poll.connectorport"), params, "https".equalsIgnoreCase(fosProps.getProperty("http.poll.protocol", "http")));
                    if (response.getOrDefault("status", "failure").equals("failure")) {
                        throw new Exception("Failed to check read permissions from Primary server.");
                    }
                    String readVal = response.get("readPermissionLessFiles");
                    if (readVal != null && !readVal.isEmpty()) {
                        readPermissionLessFiles.addAll(Arrays.asList(readVal.split(",")));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "HAChecks.verifyFilePermissionsForAllNodes() :: Error occurred while checking read permissions from Primary server ", e);
                    preCheckErrorObject = preCheckErrorHandler.getError("2323").setErrorParams(sourceIp).setSolutionParams(sourceIp, preCheckHandler.getHomeDir());
                    return false;
                } finally {
                    try {
                        String targetFile = diffDetailsMap.get("targetFile");
                        Path filePath = Paths.get(targetFile);
                        if (Files.exists(filePath)) {
                            Files.delete(filePath);
                            LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: The target diff file has been deleted successfully :: {0}", filePath);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "HAChecks.verifyFilePermissionsForAllNodes() :: Error occurred while cleaning up the target diff details file ", e);
                    }
                }

                Map<String, List<String>> permissionLessFilesMap = new HashMap<>();
                permissionLessFilesMap.put("READ", readPermissionLessFiles);
                permissionLessFilesMap.put("WRITE", writePermissionLessFiles);
                permissionLessFilesMap.put("DELETE", deletePermissionLessFiles);
                buildPermissionError(permissionLessFilesMap, permissionVsServerMap, user, fileCountLimit);
            }
            LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: readPermissionLessFiles [ {0} ]", readPermissionLessFiles);
            LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: writePermissionLessFiles [ {0} ]", writePermissionLessFiles);
            LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: deletePermissionLessFiles [ {0} ]", deletePermissionLessFiles);
            // Passes only when all three lists are empty, whichever branch filled them.
            isPermissionAvailable = readPermissionLessFiles.isEmpty() && writePermissionLessFiles.isEmpty() && deletePermissionLessFiles.isEmpty();
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.verifyFilePermissionsForAllNodes() :: Error occurred while verifying file permissions for all nodes ", e);
            preCheckErrorObject = preCheckErrorHandler.getError("2322").setErrorParams(ITOMFosUtil.getInstance().getCurrentServerIP()).setSolutionParams(preCheckHandler.getHomeDir());
            isPermissionAvailable = false;
        }
        LOGGER.log(Level.INFO, "HAChecks.verifyFilePermissionsForAllNodes() :: isPermissionAvailable: {0}", isPermissionAvailable);
        return isPermissionAvailable;
    }

    /**
     * Writes the exclusion lists, the user to verify, the robocopy source and destination, and the
     * service-pack file list into UpgradeManager/FileSyncDetails_<uuid>.properties. It copies that
     * file to the same path under targetIP's share and deletes the local copy. It returns
     * targetFile, for the caller to delete later, and uniqueId, for the request. Any write or copy
     * error is rethrown.
     */
    private Map<String, String> syncDiffDetails(String targetIP, String targetUser, String source, String destination, String ppmUpdateFiles) throws Exception {
        LOGGER.log(Level.INFO, "HAChecks.syncDiffDetails() :: targetIP [ {0} ] targetUser [ {1} ] source [ {2} ] destination [ {3} ], ppmUpdateFiles [ {4} ]", new Object[]{targetIP, targetUser, source, destination, ppmUpdateFiles});
        Map<String, String> diffDetailsMap = new HashMap<>();
        // A random UUID gives each run its own file name on the peer, so repeated checks do not
        // overwrite each other's details.
        String uniqueId = UUID.randomUUID().toString();
        String fileSyncDetailsFile = preCheckHandler.getHomeDir() + File.separator + "UpgradeManager" + File.separator + "FileSyncDetails_" + uniqueId + ".properties";
        File fileSyncDetailsFileObj = new File(fileSyncDetailsFile);
        try{
            Properties fileSyncDetails = new Properties();
            fileSyncDetails.setProperty("fos.filesync.exclude.folders", System.getProperty("ha.fileSync.folders.toExclude", ""));
            fileSyncDetails.setProperty("fos.filesync.exclude.files", System.getProperty("ha.fileSync.files.toExclude", ""));
            fileSyncDetails.setProperty("fos.filesync.target.user", targetUser);
            fileSyncDetails.setProperty("fos.robocopy.source", source);
            fileSyncDetails.setProperty("fos.robocopy.destination", destination);
            fileSyncDetails.setProperty("fos.ppm.update.file.list", ppmUpdateFiles);

            try (FileOutputStream fos = new FileOutputStream(fileSyncDetailsFile)) {
                fileSyncDetails.store(fos, "FOS File Sync Details");
            }

            String target = "\\\\" + targetIP + "\\" + fosProps.getProperty("repl.remoteinstallationDir","OpManager");
            String targetFile = target + File.separator + "UpgradeManager" + File.separator + "FileSyncDetails_" + uniqueId + ".properties";
            Files.copy(Paths.get(fileSyncDetailsFile), Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "HAChecks.syncDiffDetails() :: File Sync details file created and moved to target server at [ {0} ]", targetFile);
            diffDetailsMap.put("targetFile", targetFile);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "HAChecks.syncDiffDetails() :: Error occurred while building permission details file for secondary server ", e);
            throw e;
        }finally {
            if (fileSyncDetailsFileObj.exists()) {
                try {
                    if (!fileSyncDetailsFileObj.delete()) {
                        fileSyncDetailsFileObj.deleteOnExit();
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "HAChecks.syncDiffDetails() :: Error occurred while deleting file sync details touch file ", e);
                }
            }
        }
        diffDetailsMap.put("uniqueId", uniqueId);
        LOGGER.log(Level.INFO, "HAChecks.syncDiffDetails() :: diffDetailsMap [ {0} ]", diffDetailsMap);
        return diffDetailsMap;
    }

    /**
     * POSTs the form body from getParams. Only for HTTP 200 is the response body parsed as a
     * properties file into the returned map; any other status returns an empty map. Exceptions are
     * logged and rethrown, and an opened connection is disconnected in finally.
     */
    private Map<String, String> checkPeerPermission(String host, String port, String[] params, boolean https) throws Exception {
        Map<String, String> responseMap = new HashMap<>();
        HttpURLConnection conn = null;
        LOGGER.log(Level.INFO, "HAChecks.checkPeerPermission() :: host [ {0} ] port [ {1} ] params [ {2} ] https [ {3} ]", new Object[]{host, port, params, https});
        try {
            conn = prepareConnection(host, port, params, https);
            String body = getParams(params);

            if (!body.isEmpty()) {
                try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()))) {
                    bw.write(body);
                }
            }

            int code = conn.getResponseCode();
            if (code == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                }

                LOGGER.log(Level.INFO, "HAChecks.checkPeerPermission() :: response [ {0} ]", sb);
                Properties props = new Properties();
                props.load(new StringReader(sb.toString()));

                for (String key : props.stringPropertyNames()) {
                    responseMap.put(key, props.getProperty(key));
                }
            }
            LOGGER.log(Level.INFO, "HAChecks.checkPeerPermission() :: responseMap [ {0} ]", responseMap);
            return responseMap;
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "HAChecks.checkPeerPermission() :: Error occurred while checking peer permission ", ex);
            throw ex;
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Targets the peer's FailOverHelperServlet. The operation parameter goes into the query string
     * and the other parameters into the POST body. Example: params
     * operation=checkFilePermissionsForUpgrade and uniqueId=x give a URL ending in
     * FailOverHelperServlet?operation=checkFilePermissionsForUpgrade, with uniqueId=x left for the
     * body.
     */
    private HttpURLConnection prepareConnection(String host, String port, String[] params, boolean https) throws Exception{
        String operation = null;
        for (String param : params) {
            if (param.startsWith("operation=")) {
                operation = param;
                break;
            }
        }

        String base = (https ? "https://" : "http://") + host + ":" + port + "/servlet/com.adventnet.me.opmanager.servlet.FailOverHelperServlet";
        if (operation != null) {
            base += "?" + operation;
        }
        URL url = new URL(base);

        HttpURLConnection conn;
        if (https) {
            // For HTTPS, truststore system properties are set and trustCertificateFromURL is
            // called for the peer's base address before the connection opens with an SSLContext
            // using OPMTrustManager.
            setSystemPropForTruststore();
            OPMCertificateManager certManager = OPMCertificateManager.getInstance();
            certManager.trustCertificateFromURL("https://" + host + ":" + port, true);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{OPMTrustManager.getInstance()}, null);

            conn = (HttpsURLConnection) url.openConnection();
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setRequestMethod("POST");
        // Timeouts are configured in seconds and converted to milliseconds; the default 300 gives
        // 300000 ms for both connect and read.
        conn.setConnectTimeout(Integer.parseInt(System.getProperty("ha.peer.permission.check.connect.timeout", "300")) * 1000);
        conn.setReadTimeout(Integer.parseInt(System.getProperty("ha.peer.permission.check.read.timeout", "300")) * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Builds the form body: foAuth first, then every key=value parameter except operation, joined
     * with & and without a trailing &. Example: operation=checkFilePermissionsForUpgrade and
     * uniqueId=x give foAuth=<key>&uniqueId=x. Parameters without = are dropped.
     */
    private String getParams(String[] params) throws Exception{
        StringBuilder sb = new StringBuilder("foAuth=" + getFoAuthKey() + "&");
        for (String param : params) {
            if (param.startsWith("operation=")) {
                continue;
            }
            String[] keyValue = param.split("=", 2);
            if (keyValue.length >= 2) {
                sb.append(keyValue[0]).append('=').append(keyValue[1]).append('&');
            }
        }
        if (sb.charAt(sb.length() - 1) == '&') {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Looks up the auth key of the plugin named FOS through the PluginIntegration to PluginAuthKey
     * join and decrypts it. With no row, or on any error, the initial value is returned.
     */
    private String getFoAuthKey(){
        String value = "";
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("PluginIntegration"));
            sq.addSelectColumn(new Column("PluginIntegration", "*"));
            sq.addSelectColumn(new Column("PluginAuthKey", "*"));
            sq.addJoin(new Join("PluginIntegration", "PluginAuthKey", new String[]{"PLUGIN_ID"}, new String[]{"PLUGIN_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("PluginIntegration","PLUGIN_NAME"),"FOS", QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty()){
                Row row = dObj.getFirstRow("PluginAuthKey");
                value = ITOMSecurityUtil.getInstance().decrypt("FOS",(String)row.get("AUTH_KEY"));
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "HAChecks.getFoAuthKey() :: Error occurred while fetching foAuth key ", e);
        }
        return value;
    }

    /**
     * Chooses the error by how many permission kinds have failures: three give 2319, two give
     * 2320, one gives 2321, and none sets no error. Parameters go in READ, WRITE, DELETE order,
     * each as a group of kind, user, server from serverMap and the formatted file list. Example:
     * write and delete failures only give 2320 with the WRITE group followed by the DELETE group.
     */
    private void buildPermissionError(Map<String, List<String>> permissionFiles, Map<String, String> serverMap, String user, int fileCountLimit) {
        LOGGER.log(Level.INFO, "HAChecks.buildPermissionError() :: permissionFiles [ {0} ] serverMap [ {1} ] user [ {2} ] fileCountLimit [ {3} ]", new Object[]{permissionFiles, serverMap, user, fileCountLimit});
        List<String> read = permissionFiles.getOrDefault("READ", new ArrayList<>());
        List<String> write = permissionFiles.getOrDefault("WRITE", new ArrayList<>());
        List<String> delete = permissionFiles.getOrDefault("DELETE", new ArrayList<>());

        String readFiles = formatList(read, fileCountLimit);
        String writeFiles = formatList(write, fileCountLimit);
        String deleteFiles = formatList(delete, fileCountLimit);

        int missingCount = 0;

        if (!read.isEmpty()) missingCount++;
        if (!write.isEmpty()) missingCount++;
        if (!delete.isEmpty()) missingCount++;

        String homeDirectory = preCheckHandler.getHomeDir();

        switch (missingCount) {
            case 3:
                preCheckErrorObject = preCheckErrorHandler.getError("2319").setErrorParams("READ", user, serverMap.get("READ"), readFiles, "WRITE", user, serverMap.get("WRITE"), writeFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles).setSolutionParams(homeDirectory);
                preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams("READ", user, serverMap.get("READ"), readFiles, "WRITE", user, serverMap.get("WRITE"), writeFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles).setHealthCheckSolutionParams(homeDirectory);
                break;
            case 2:
                preCheckErrorObject = preCheckErrorHandler.getError("2320");
                if (!read.isEmpty() && !write.isEmpty()) {
                    preCheckErrorObject.setErrorParams("READ", user, serverMap.get("READ"), readFiles, "WRITE", user, serverMap.get("WRITE"), writeFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("READ", user, serverMap.get("READ"), readFiles, "WRITE", user, serverMap.get("WRITE"), writeFiles);
                } else if (!read.isEmpty() && !delete.isEmpty()) {
                    preCheckErrorObject.setErrorParams("READ", user, serverMap.get("READ"), readFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("READ", user, serverMap.get("READ"), readFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles);
                } else {
                    preCheckErrorObject.setErrorParams("WRITE", user, serverMap.get("WRITE"), writeFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("WRITE", user, serverMap.get("WRITE"), writeFiles, "DELETE", user, serverMap.get("DELETE"), deleteFiles);
                }
                preCheckErrorObject.setSolutionParams(homeDirectory);
                preCheckErrorObject.setHealthCheckSolutionParams(homeDirectory);
                break;
            case 1:
                preCheckErrorObject = preCheckErrorHandler.getError("2321");
                if (!read.isEmpty()) {
                    preCheckErrorObject.setErrorParams("READ", user, serverMap.get("READ"), readFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("READ", user, serverMap.get("READ"), readFiles);
                } else if (!write.isEmpty()) {
                    preCheckErrorObject.setErrorParams("WRITE", user, serverMap.get("WRITE"), writeFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("WRITE", user, serverMap.get("WRITE"), writeFiles);
                } else {
                    preCheckErrorObject.setErrorParams("DELETE", user, serverMap.get("DELETE"), deleteFiles);
                    preCheckErrorObject.setHealthCheckErrorParams("DELETE", user, serverMap.get("DELETE"), deleteFiles);
                }
                preCheckErrorObject.setSolutionParams(homeDirectory);
                preCheckErrorObject.setHealthCheckSolutionParams(homeDirectory);
                break;
            default:
                LOGGER.log(Level.INFO, "HAChecks.buildPermissionError() :: No permission issues found. Hence the error object has not been constructed.");
                break;
        }
    }

    /**
     * Numbers up to limit entries, turning / into \ and collapsing doubled backslashes, then adds
     * a count of the rest. Example: limit 2 with bin/a.jar, lib/b.jar and c.txt gives "1.
     * bin\a.jar", "2. lib\b.jar" and "... and 1 other files". Null or empty gives an empty string,
     * and the trailing newline is trimmed.
     */
    private String formatList(List<String> list, int limit) {
        if (list == null || list.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int minCount = Math.min(limit, list.size());

        for (int i = 0; i < minCount; i++) {
            sb.append(i + 1).append(". ").append(list.get(i).replace("/", "\\").replace("\\\\", "\\")).append("\n");
        }

        if (list.size() > limit) {
            sb.append("... and ").append(list.size() - limit).append(" other files");
        }

        return sb.toString().trim();
    }

    /**
     * Copies the truststore and keystore paths from the system properties file into JVM properties
     * and decrypts the two store passwords from the certificate store file. Each stored password
     * has the form ciphertext_key, split on _ into the text (first part) and the key (second
     * part). The password file is read only when the system properties file exists; load errors
     * are logged and leave those values unset.
     */
    private void setSystemPropForTruststore() {
        File systemPropFile = new File(FileConstants.SYSTEM_PROPERTIES);
        File passwordPropFile = new File(FileConstants.ITOM_CERTIFICATE_STORE_PROPS);
        Properties systemProp = new Properties();
        Properties passwordProperties = new Properties();
        if (systemPropFile.exists()) {
            try {
                systemProp.load(new FileInputStream(systemPropFile));
                passwordProperties.load(new FileInputStream(passwordPropFile));
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.setSystemPropForTruststore() :: Exception occurred while configuring the properties for truststore ",e);
            }
        }
        List<String> passwordStoreList = Arrays.asList("javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword");
        for (String passwordStore : passwordStoreList) {
            String valueStr = passwordProperties.getProperty(passwordStore);
            if (valueStr != null) {
                String[] value = valueStr.split("_");
                String decryptionKey = value[1];
                String cipherText = value[0];
                String plainKey = ITOMSecurityUtil.getInstance().decryptWithKey(decryptionKey, cipherText);
                if(plainKey != null) {
                    System.setProperty(passwordStore, plainKey);
                }
            }
        }
        if (systemProp.containsKey("javax.net.ssl.trustStore")) {
            System.setProperty("javax.net.ssl.trustStore", systemProp.getProperty("javax.net.ssl.trustStore"));
            System.setProperty("javax.net.ssl.keyStore", systemProp.getProperty("javax.net.ssl.keyStore"));
        }
    }


    /**
     * Estimates the extra disk space this node needs for the file sync as the peer's installation
     * size minus its own, then adds that to the patch's disk.freespace minimum in GB (default
     * 2.0). Example: peer 12 GiB and this node 10 GiB give a difference of 2 GiB and a minimum of
     * 4 GiB, so 3 GiB free fails with 2325. A size that cannot be measured fails with 2324.
     */
    private boolean checkFileSyncRequiredDiskSpace(){

        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Going validate the disk space required for file sync during upgrade.");
        if(Boolean.getBoolean("skip.upgrade.check.diskspace")){
            LOGGER.log(Level.WARNING, "HAChecks.checkFileSyncRequiredDiskSpace() :: skip.upgrade.check.diskspace is set true. Hence skipping.");
            return true;
        }

        // In a live health check an unreachable peer cannot be measured, so the check fails at
        // once without setting a new error object.
        if(isLiveHealthCheck && !canAccessPeerSetup){
            LOGGER.log(Level.SEVERE, "HAChecks.checkFileSyncRequiredDiskSpace() :: Since peer setup is not accessible for health check skipping.");
            return false;
        }

        boolean isPrimary = true;
        // Only a live health check asks the database; otherwise this node is taken as primary and
        // compared with its peer. A non-primary multi-node member compares itself with the master
        // instead of the peer.
        if(isLiveHealthCheck){
            isPrimary = isCurrentNodeServing();
        }
        String remoteHostName = ITOMFosUtil.getInstance().getPeerIP();
        if(isMickeyMultiNodeHAEnabled && !isPrimary){
            remoteHostName = ITOMFosUtil.getInstance().getMasterServerIP();
        }
        String folderExcludes = System.getProperty("ha.fileSync.folders.toExclude", "");
        String fileExcludes = System.getProperty("ha.fileSync.files.toExclude", "");
        String remoteServerFolderPath = fosProps.getProperty("repl.remoteinstallationDir", ""); // Installation directory on the peer server
        String userName = fosProps.getProperty("repl.username", "root");
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Remote host name :: {0}", remoteHostName);
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Remote sever dir :: {0}", remoteServerFolderPath);
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Remote user name :: {0}", userName);

        long currentServerSize = 0;
        long peerServerSize = 0;
        List<String> excludeFileList = new ArrayList<>();
        List<String> excludeFolderList = new ArrayList<>();
        // Exclusions are converted to this platform's separator: on Windows / becomes \, and
        // elsewhere \ becomes /.
        for(String path : fileExcludes.split(",")){
            excludeFileList.add(path.replace(preCheckHandler.isWindows() ? "/" : "\\" , File.separator));
        }
        for(String path : folderExcludes.split(",")){
            excludeFolderList.add(path.replace(preCheckHandler.isWindows() ? "/" : "\\" , File.separator));
        }
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Exclude file list :: {0}", excludeFileList);
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Exclude folder list :: {0}", excludeFolderList);
        try{
            if(preCheckHandler.isWindows()){
                currentServerSize = executeRoboCopy(preCheckHandler.getHomeDir(), excludeFileList, excludeFolderList);
                // On Windows the peer is measured through its UNC share. rsync instead logs in as
                // repl.username and reads the repl.remoteinstallationDir path on the peer.
                String src = "\\\\" + remoteHostName + "\\" + fosProps.getProperty("repl.remoteinstallationDir","OpManager");
                LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Installation directory path of peerServer :: {0}", src);
                peerServerSize = executeRoboCopy(src, excludeFileList, excludeFolderList);
            } else {
                currentServerSize = executeRsync(preCheckHandler.getHomeDir(), excludeFileList, excludeFolderList, "", "");
                peerServerSize = executeRsync(remoteServerFolderPath, excludeFileList, excludeFolderList, remoteHostName, userName );
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "HAChecks.checkFileSyncRequiredDiskSpace() :: Error occur while find server size ",e);
        }

        // -1 is what both measuring helpers return when the size could not be determined.
        if (currentServerSize == -1 || peerServerSize == -1) {
            preCheckErrorObject = preCheckErrorHandler.getError("2324").setSolutionParams(preCheckHandler.getHomeDir());
            return false;
        }

        long serverSizeDifference = peerServerSize - currentServerSize;
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Size difference between current and peer server is {0} GB", String.format("%.2f", serverSizeDifference / (1024.0 * 1024.0 * 1024.0)));

        // A negative difference means this node already holds more data than the peer, so no extra
        // space is added and the check passes.
        if(serverSizeDifference < 0){
            LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Returning since server has enough space. Size difference :: {0}", String.format("%.2f", serverSizeDifference / (1024.0 * 1024.0 * 1024.0)));
            return true;
        }
        long freeDiskSpace = preCheckHandler.getDiskFreeSpace();
        long minReqSpace = (long)(Double.parseDouble(preCheckHandler.getPatchProps().getProperty("disk.freespace", "2.0")) * 1024* 1024* 1024);
        minReqSpace += serverSizeDifference;
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Minimum required size for upgrade :: {0} GB", String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0)));
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Current server size :: {0} GB", String.format("%.2f", currentServerSize / (1024.0 * 1024.0 * 1024.0)));
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Peer server size :: {0} GB", String.format("%.2f", peerServerSize / (1024.0 * 1024.0 * 1024.0)));
        if (freeDiskSpace < minReqSpace) {
            LOGGER.log(Level.SEVERE, "HAChecks.checkFileSyncRequiredDiskSpace() :: Server does NOT have enough space for upgrade. Free space available {0} GB , minimum required space {1} GB", new Object[]{String.format("%.2f", freeDiskSpace / (1024.0 * 1024.0 * 1024.0)), String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0))});
            preCheckErrorObject = preCheckErrorHandler.getError("2325").setErrorParams(isPrimary ? "PRIMARY" : getCurrentServerMode(), String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0)), String.format("%.2f", freeDiskSpace / (1024.0 * 1024.0 * 1024.0))).setSolutionParams(String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0)), preCheckHandler.getHomeDir());
            preCheckErrorObject = preCheckErrorObject.setHealthCheckErrorParams(isPrimary ? "PRIMARY" : getCurrentServerMode(), String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0)), String.format("%.2f", freeDiskSpace / (1024.0 * 1024.0 * 1024.0))).setHealthCheckSolutionParams(String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0)), preCheckHandler.getHomeDir());
            return false;
        }
        LOGGER.log(Level.INFO, "HAChecks.checkFileSyncRequiredDiskSpace() :: Server free space check has been completed. Free space available :: {0} GB , minimum required space :: {1} GB", new Object[]{String.format("%.2f", freeDiskSpace / (1024.0 * 1024.0 * 1024.0)), String.format("%.2f", minReqSpace / (1024.0 * 1024.0 * 1024.0))});
        return true;
    }

    /**
     * Measures the bytes under folderPath with a list-only copy to a dummy NULL destination. /E
     * includes subfolders; /NFL, /NDL and /NJH drop file, folder and header lines; /BYTES prints
     * exact byte counts; /XJ skips junctions. The size comes from the third output line containing
     * a colon, which the code takes as the Bytes row of the summary.
     */
    private long executeRoboCopy(String folderPath, List<String> excludedFiles, List<String> excludedFolders) {
        LOGGER.log(Level.INFO, "HAChecks.executeRoboCopy() :: Going to execute Robocopy command to calculate folder size for folder path :: {0}" ,folderPath);
        List<String> command = new ArrayList<>();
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
        if(excludedFiles != null && !excludedFiles.isEmpty()) {
            command.add("/XF");
            for (String file : excludedFiles) {
                command.add(file);
            }
        }
        if(excludedFolders != null && !excludedFolders.isEmpty()) {
            command.add("/XD");
            for (String folder : excludedFolders) {
                command.add(folder);
            }
        }
        LOGGER.log(Level.INFO, "HAChecks.executeRoboCopy() :: Command to be executed :: {0}" ,command);
        // Retries (upgrade.file.sync.diskspace.retry, default 3, 10 s apart) happen only while
        // robocopy exits with 8 or more or its exit code is unknown. On the final attempt a parsed
        // size is returned even if the exit code failed. A successful exit without a parsed size
        // returns -1 at once without retrying.
        int attempts = Integer.getInteger("upgrade.file.sync.diskspace.retry",3);
        long totalSize = -1;
        for(int i=0;i<attempts;i++) {
            LOGGER.log(Level.INFO, "HAChecks.executeRoboCopy() :: Calculating server folder size. Attempt: {0}", i + 1);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            int exitCode = -1;
            totalSize = -1;
            Process process = null;
            try {
                process = processBuilder.start();
                // Wait for 10 minutes (600 seconds)
                process.waitFor(600, TimeUnit.SECONDS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    int lineCount = 0;

                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, line);
                        // Only lines with a colon advance the counter. Example: "Bytes :  52428800
                        // 52428800  0  0  0  0" splits into Bytes, :, 52428800, ..., so parts[2]
                        // gives 52428800 after commas are removed.
                        if (line.contains(":") && ++lineCount == 3) {
                            String[] parts = line.trim().split("\\s+");
                            if (parts.length >= 3) {
                                totalSize = Long.parseLong(parts[2].replace(",", ""));
                            } else {
                                LOGGER.log(Level.SEVERE, "HAChecks.executeRoboCopy() :: Unexpected line format {0}" , line);
                            }
                            break;
                        }
                    }
                }
                // If robocopy is still running after the 10-minute wait, exitValue throws
                // IllegalThreadStateException, exitCode stays -1, and finally destroys the
                // process.
                exitCode = process.exitValue();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRoboCopy() :: Error occurred in robocopy", e);
            } finally {
                if(process != null) {
                    process.destroy();
                }
            }
            LOGGER.log(Level.INFO, "HAChecks.executeRoboCopy() :: Total file size: {0} bytes", totalSize);
            if (exitCode >= 8 || exitCode == -1) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRoboCopy() :: robocopy command failed with exit code: {0}" , exitCode);
                if (i < attempts - 1) {
                    try {
                        LOGGER.log(Level.SEVERE,"HAChecks.executeRoboCopy() :: retrying robocopy again in 10 secs");
                        Thread.sleep(10000);
                        continue;
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "HAChecks.executeRoboCopy() :: Thread was interrupted while sleeping ", ex);
                    }
                }
            }
            if (totalSize == -1) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRoboCopy() :: Could not parse total file size from robocopy output");
                return -1;
            }
            break;

        }
        return totalSize;
    }

    /**
     * Measures folder size with rsync -a --dry-run --stats into the current directory. It runs
     * locally when both hostName and userName are empty, otherwise it reads user@host:path through
     * rsync's remote shell. Retries follow executeRoboCopy, except that any non-zero exit code
     * counts as failure.
     */
    private long executeRsync(String folderPath, List<String> excludedFiles, List<String> excludedFolders, String hostName, String userName) {
        LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Going to execute Rsync command to calculate folder size for folder path :: {0}" ,folderPath);
        List<String> command = new ArrayList<>();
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
        String remoteSource = String.format("%s@%s:%s", userName, hostName, folderPath);
        if(userName.isEmpty() && hostName.isEmpty()) {
            remoteSource = folderPath;
        }
        LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Source path cmd{0}" ,remoteSource);
        command.add(remoteSource);
        command.add(".");

        LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Command to be executed :: {0}" ,command);
        int attempts = Integer.getInteger("upgrade.file.sync.diskspace.retry",3);
        long totalSize = -1;
        for (int i = 0; i < attempts; i++) {
            LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Calculating server folder size, attempt: {0}" , i + 1);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            Process process = null;
            int exitCode = -1;
            totalSize = -1;
            String byteLine = "";
            try {
                process = processBuilder.start();
                // Wait for 10 minutes (600 seconds)
                process.waitFor(600, TimeUnit.SECONDS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, line);
                        // Only the last output line is kept; with --stats it is the total size
                        // line.
                        byteLine = line;
                    }
                }
                LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Parsed line containing size info {0}" , byteLine);
                exitCode = process.exitValue();
                String[] parts = byteLine.trim().split("\\s+");
                // Example: "total size is 1,048,576  speedup is 1.00" splits into total, size, is,
                // 1,048,576 ..., so parts[3] gives 1048576 after commas are removed. A shorter
                // last line throws, is caught, and leaves the size at -1.
                String totalSizeStr = parts[3].replace(",", "");
                totalSize = Long.parseLong(totalSizeStr);
                LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Total file size: {0} bytes" ,totalSize);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRsync() :: Error occurred in rsync", e);
            }
            finally {
                if(process != null) {
                    process.destroy();
                }
            }
            LOGGER.log(Level.INFO, "HAChecks.executeRsync() :: Total file size: {0} GB", String.format("%.2f", totalSize / (1024.0 * 1024.0 * 1024.0)));
            if (exitCode != 0) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRsync() :: Rsync command failed with exit code: {0}" , exitCode);
                if (i < attempts - 1) {
                    try {
                        LOGGER.log(Level.SEVERE,"HAChecks.executeRsync() :: retrying robocopy again in 10 secs");
                        Thread.sleep(10000);
                        continue;
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "HAChecks.executeRsync() :: Thread was interrupted while sleeping ", ex);
                    }
                }
            }
            if (totalSize == -1) {
                LOGGER.log(Level.SEVERE, "HAChecks.executeRsync() :: Could not parse total file size from rsync output. Byte line does not match the expected format :: {0}" , byteLine);
                return -1;
            }
            break;
        }
        return totalSize;
    }

    /**
     * Used in the disk-space error when this node is not primary. It gives STANDBY in two-node
     * mode, otherwise the multi-node role recorded for this server's IP.
     */
    private String getCurrentServerMode(){
        String currentServerMode = "STANDBY";
        if(isMickeyMultiNodeHAEnabled){
            currentServerMode = ITOMFosUtil.getInstance().getMultiNodeServerRole(ITOMFosUtil.getInstance().getCurrentServerIP());
        }
        return currentServerMode;
    }

    /**
     * Runs only in the upgrade health check, and the order matters. Extraction fills Patch/tmp,
     * which copyScript and updateITOMUMJar read. copyScript must place the scripts in bin before
     * handleFICheckSumChanges computes their checksums. Each step logs and swallows its own
     * errors, so a failed step does not stop the next one.
     */
    private void checkAndHandleUMRestartChanges() {

        if(SHCConstants.IS_UPGRADE_SHC){
            extractDependentFilesFromSP();
            copyScript();
            copyUpdHtml();
            updateITOMUMJar();
            copyJRE();

            //UM restart specific changes
            handleFileChangesForUMRestart();
            handleFICheckSumChanges();
        }
    }

    /**
     * Opens the service-pack archive named by PPM_NAME in UpgradeManager/ppm.properties. It
     * extracts the platform's three upgrade-manager scripts into Patch/tmp/bin, and every .class
     * under tmppatchclasses/umrestartnewui/ into the same relative path under Patch/tmp. Missing
     * entries are skipped. UpgradeManagerService_new is renamed without _new, which is the name
     * copyScript looks for.
     */
    private void extractDependentFilesFromSP(){

        String serverHome = preCheckHandler.getHomeDir();
        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: Going to extract dependent files for UM jar update." );
        File propFile = new File(serverHome+File.separator+"UpgradeManager"+File.separator+"ppm.properties");

        String ppmPath = serverHome+ File.separator + "UpgradeManager"+ File.separator + getPPMNameFromFile(propFile);
        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: PPM Path : {0}" , ppmPath);

        List<String> filesToExtract = new ArrayList<>();
        if (preCheckHandler.isWindows()) {
            filesToExtract.add("bin" + File.separator + "UpdateManagerWrapper.bat");
            filesToExtract.add("bin" + File.separator + "UpdMgr_new.bat");
            filesToExtract.add("bin" + File.separator + "UpgradeManagerService_new.bat");
        } else {
            filesToExtract.add("bin" + File.separator + "UpdateManagerWrapper.sh");
            filesToExtract.add("bin" + File.separator + "UpdateManager.sh");
            filesToExtract.add("bin" + File.separator + "UpgradeManagerService_new.sh");
        }

        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: Files to extract :: {0}", filesToExtract);

        File patchFile = new File(ppmPath);
        try (ZipFile patch = new ZipFile(patchFile)) {

            //extract scripts
            String patchTmpDir = Paths.get(serverHome, "Patch", "tmp").normalize().toString();
            for (String fileToExtract : filesToExtract) {
                try {
                    // Zip entry names use /, so the platform path is converted before the lookup.
                    String zipEntryPath = fileToExtract.replace(File.separatorChar, '/');
                    LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: Extracting file: {0}", patchTmpDir + File.separator + fileToExtract);
                    if (patch.getEntry(zipEntryPath) == null) {
                        LOGGER.log(Level.SEVERE, "HAChecks.extractDependentFilesFromSP() :: Entry not found in PPM: {0}. Skipping.", zipEntryPath);
                        continue;
                    }
                    Unzipper.extractPatches(patch.getInputStream(patch.getEntry(zipEntryPath)), patchTmpDir + File.separator + fileToExtract);
                    if (fileToExtract.contains("UpgradeManagerService_new")) {
                        String newFilePath = patchTmpDir + File.separator + fileToExtract.replace("UpgradeManagerService_new", "UpgradeManagerService");
                        Files.move(Paths.get(patchTmpDir + File.separator + fileToExtract), Paths.get(newFilePath), StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: Renamed file {0} to {1}", new Object[]{fileToExtract, newFilePath});
                    }
                    LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: file extracted successfully: {0}", fileToExtract);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "HAChecks.extractDependentFilesFromSP() :: Exception occurred while extracting file: " + fileToExtract, e);
                }
            }

            //extract modified um classes
            String umRestartPrefix = "tmppatchclasses/umrestartnewui/";
            Enumeration<? extends ZipEntry> entries = patch.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();

                if (entryName.startsWith(umRestartPrefix) && entryName.endsWith(".class")) {
                    try {
                        String localPath = entryName.replace('/', File.separatorChar);
                        String destPath = patchTmpDir + File.separator + localPath;

                        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: Extracting UM class file: {0}", destPath);
                        Unzipper.extractPatches(patch.getInputStream(zipEntry), destPath);
                        LOGGER.log(Level.INFO, "HAChecks.extractDependentFilesFromSP() :: UM class file extracted successfully: {0}", entryName);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "HAChecks.extractDependentFilesFromSP() :: Exception occurred while extracting UM class file: " + entryName, e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.extractDependentFilesFromSP() :: Exception occurred while processing patch installation state: ", e);
        }
    }

    /**
     * Returns the trimmed PPM_NAME, or an empty string when the key or the file is missing.
     */
    private String getPPMNameFromFile(File f) {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(f)) {
            prop.load(fis);
            String ppmName = prop.getProperty("PPM_NAME");
            return ppmName != null ? ppmName.trim() : "";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.getPPMNameFromFile() :: Error occurred while reading PPM name from file: " + f.getAbsolutePath(), e);
            return "";
        }
    }

    /**
     * Copies the extracted scripts from Patch/tmp/bin into bin, replacing existing files and
     * dropping _new from the name, so UpdMgr_new.bat becomes UpdMgr.bat. Missing sources are
     * skipped. On non-Windows systems, the copies are made executable for all users because
     * ownerOnly is false.
     */
    private void copyScript() {

        String serverHome = preCheckHandler.getHomeDir();
        List<String> scriptsToCopy = new ArrayList<>();
        if (preCheckHandler.isWindows()) {
            scriptsToCopy.add("UpdateManagerWrapper.bat");
            scriptsToCopy.add("UpdMgr_new.bat");
            scriptsToCopy.add("UpgradeManagerService.bat");
        } else {
            scriptsToCopy.add("UpdateManagerWrapper.sh");
            scriptsToCopy.add("UpdateManager.sh");
            scriptsToCopy.add("UpgradeManagerService.sh");
        }

        LOGGER.log(Level.INFO, "HAChecks.copyScript() :: Going to copy scripts to bin directory :: {0}",scriptsToCopy);
        String binDir = serverHome + File.separator + "bin";

        for (String scriptToCopy : scriptsToCopy) {
            File srcFile = new File(serverHome + File.separator + "Patch" + File.separator + "tmp" + File.separator + "bin" + File.separator + scriptToCopy);
            File dest = new File(binDir + File.separator + (scriptToCopy.contains("_new.") ? scriptToCopy.replace("_new", "") : scriptToCopy));

            if (!srcFile.exists()) {
                LOGGER.log(Level.INFO, "HAChecks.copyScript() :: Source wrapper not found at {0}", srcFile.getAbsolutePath());
                continue;
            }

            try {
                Files.createDirectories(new File(binDir).toPath());
                Files.copy(srcFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (!preCheckHandler.isWindows()) {
                    dest.setExecutable(true, false);
                }
                LOGGER.log(Level.INFO, "HAChecks.copyScript() :: Copied file {0} to bin", scriptToCopy);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.copyScript() :: Error while copying wrapper script.", e);
            }
        }
    }

    /**
     * Patches the upgrade-manager jar with the extracted standalone classes. For base builds below
     * 128607, the lib jar is copied to Patch/tmp/umjartemp and only the copy is patched, leaving
     * lib untouched. Newer bases patch the jar under UpgradeManager/dependents in place. The jar
     * is rewritten to a .new sibling and moved over the working jar only after writing succeeds.
     */
    private void updateITOMUMJar() {
        String serverHome = preCheckHandler.getHomeDir();
        int baseBuildNumber = preCheckHandler.getCurrentBuildNumber();
        LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: baseBuildNumber: {0}", baseBuildNumber);
        boolean useTempForUpdate = false;

        if (baseBuildNumber < 128607) {
            useTempForUpdate = true;
        }

        String umJar;
        if (useTempForUpdate) {
            umJar = serverHome + File.separator + "lib" + File.separator + "ITOMUpgradeManager.jar";
        } else {
            umJar = serverHome + File.separator + "UpgradeManager" + File.separator + "dependents" + File.separator + "ITOMUpgradeManager.jar";
        }
        if (!new File(umJar).exists()) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: Jar not found at {0}", umJar);
            return;
        }

        String umClassesDir = serverHome + File.separator + "Patch" + File.separator + "tmp" + File.separator + "tmppatchclasses" + File.separator + "umrestartnewui";
        String classPackagePath = "com" + File.separator + "manageengine" + File.separator + "itom" + File.separator + "upgrade" + File.separator + "standalone";

        File classDir = new File(umClassesDir + File.separator + classPackagePath);
        if (!classDir.exists() || !classDir.isDirectory()) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: Class directory not found at {0}", classDir.getAbsolutePath());
            return;
        }

        Map<String, byte[]> classFilesToReplace = new HashMap<>();
        File[] classFiles = classDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".class");
            }
        });
        LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Class files found for replacement: {0}", classFiles);

        if (classFiles == null || classFiles.length == 0) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: No class files found in {0}", classDir.getAbsolutePath());
            return;
        }

        for (File classFile : classFiles) {
            try {
                // Jar entry names use / on every platform, so the name is built from the fixed
                // package path rather than from the file path.
                String jarEntryName = "com/manageengine/itom/upgrade/standalone/" + classFile.getName();
                byte[] bytes = Files.readAllBytes(classFile.toPath());
                if (bytes != null && bytes.length > 0) {
                    classFilesToReplace.put(jarEntryName, bytes);
                    LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Loaded class file for replacement: {0} ({1} bytes)", new Object[]{jarEntryName, bytes.length});
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: Error reading class file: " + classFile.getName(), e);
            }
        }

        if (classFilesToReplace.isEmpty()) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: No valid class bytes found. Aborting jar update.");
            return;
        }

        try {
            Path umJarPath = Paths.get(umJar);
            Path workingJarPath;

            if (useTempForUpdate) {
                Path tempDir = Paths.get(serverHome, "Patch", "tmp", "umjartemp");
                Files.createDirectories(tempDir);
                workingJarPath = tempDir.resolve("ITOMUpgradeManager.jar");
                Files.copy(umJarPath, workingJarPath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Copied jar from lib to temp location: {0}", workingJarPath);
            } else {
                workingJarPath = umJarPath;
            }

            Path tempJar = workingJarPath.resolveSibling(workingJarPath.getFileName().toString() + ".new");
            LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Going to write updated content to {0}.", tempJar);
            Files.deleteIfExists(tempJar);
            Set<String> replacedEntries = new HashSet<>();

            // JarInputStream takes the manifest out of the entry stream, so it is handed to the
            // JarOutputStream constructor to keep it. A jar without a manifest is written without
            // one.
            try (JarInputStream jis = new JarInputStream(Files.newInputStream(workingJarPath)); JarOutputStream jos = jis.getManifest() == null ? new JarOutputStream(new FileOutputStream(tempJar.toFile())) : new JarOutputStream(new FileOutputStream(tempJar.toFile()), jis.getManifest())) {

                JarEntry entry;
                while ((entry = jis.getNextJarEntry()) != null) {
                    String name = entry.getName();
                    if (classFilesToReplace.containsKey(name)) {
                        // Replaced and copied entries get fresh JarEntry objects, so the output
                        // computes sizes and checksums for the data actually written; copied
                        // entries keep only the original timestamp.
                        JarEntry newEntry = new JarEntry(name);
                        jos.putNextEntry(newEntry);
                        jos.write(classFilesToReplace.get(name));
                        jos.closeEntry();
                        replacedEntries.add(name);
                        LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Replaced entry: {0}", name);
                    } else {
                        JarEntry copy = new JarEntry(name);
                        copy.setTime(entry.getTime());
                        jos.putNextEntry(copy);
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = jis.read(buffer)) != -1) {
                            jos.write(buffer, 0, read);
                        }
                        jos.closeEntry();
                    }
                }
                // Classes with no matching entry in the old jar are appended, so the result
                // contains every extracted class.
                for (Map.Entry<String, byte[]> classEntry : classFilesToReplace.entrySet()) {
                    if (!replacedEntries.contains(classEntry.getKey())) {
                        JarEntry newEntry = new JarEntry(classEntry.getKey());
                        jos.putNextEntry(newEntry);
                        jos.write(classEntry.getValue());
                        jos.closeEntry();
                        LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Added missing entry: {0}", classEntry.getKey());
                    }
                }
            } catch (Exception e) {
                // On failure the working jar is left as it was. Only the .new file may remain, and
                // the next run deletes it before writing.
                LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: Error while updating UM jar.", e);
                return;
            }
            LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Total entries replaced: {0}, entries: {1}", new Object[]{replacedEntries.size(), replacedEntries});
            Files.move(tempJar, workingJarPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "HAChecks.updateITOMUMJar() :: Updated jar written to {0}", umJarPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateITOMUMJar() :: Error while updating UM jar.", e);
        }
    }

    /**
     * Replaces UpgradeManager/jre with a fresh full copy of the installation's jre. Any earlier
     * copy is deleted first, so files removed from jre do not survive in the copy. Errors are only
     * logged.
     */
    private void copyJRE(){
        LOGGER.log(Level.INFO, "HAChecks.handleJREForRetryAndRevert() :: Checking Java version for JRE backup.");
        try {
            File jreDir = new File(preCheckHandler.getHomeDir() + File.separator + "jre");
            File jreUMDir = new File(preCheckHandler.getHomeDir() + File.separator + "UpgradeManager" + File.separator + "jre");
            if(jreUMDir.exists()){
                LOGGER.log(Level.INFO, "HAChecks.handleJREForRetryAndRevert() :: Removing existing JRE UM directory.");
                FileUtils.deleteDirectory(jreUMDir);
            }
            LOGGER.log(Level.INFO, "HAChecks.handleJREForRetryAndRevert() :: Copying JRE to location: {0}", jreUMDir.getAbsolutePath());
            FileUtils.copyDirectory(jreDir, jreUMDir);
            LOGGER.log(Level.INFO, "HAChecks.handleJREForRetryAndRevert() :: JRE copy completed successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.handleJREForRetryAndRevert() :: Error while backing up JRE.", e);
        }
    }

    /**
     * Creates the empty marker file Patch/UMRestartChanges_Applied.txt. createNewFile returns
     * false and changes nothing when the file already exists.
     */
    private void handleFileChangesForUMRestart(){
        try{
            LOGGER.log(Level.INFO, "HAChecks.handleFileChangesForUMRestart() :: Handling file changes for UM restart.");
            File flagFile = new File(preCheckHandler.getHomeDir() + File.separator+ "Patch" +File.separator + "UMRestartChanges_Applied.txt");
            if(flagFile.createNewFile()){
                LOGGER.log(Level.INFO, "HAChecks.handleFileChangesForUMRestart() :: Created flag file at {0}", flagFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.handleFileChangesForUMRestart() :: Error while handling file changes for UM restart.", e);
        }
    }

    /**
     * Copies updPage.html from the patch's apiclient/fluidicv2 folder into UpgradeManager,
     * replacing any existing copy. getPatchDir is joined without a separator, so its value must
     * end with one for the source path to resolve.
     */
    private void copyUpdHtml(){
        try {
            String updPageSource = preCheckHandler.getPatchDir() + "apiclient" + File.separator + "fluidicv2" + File.separator + "updPage.html";
            String updPageDest = preCheckHandler.getHomeDir() + File.separator + "UpgradeManager" + File.separator + "updPage.html";
            if (new File(updPageSource).exists()) {
                LOGGER.log(Level.INFO, "HAChecks.copyUpdHtml() :: Copying updPage.html to {0}", updPageDest);
                Files.copy(Paths.get(updPageSource), Paths.get(updPageDest), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.WARNING, "HAChecks.copyUpdHtml() :: Source updPage.html not found at {0}", updPageSource);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.copyUpdHtml() :: Error while copying updPage.html :: ", e);
        }
    }

    /**
     * Keeps the file-integrity whitelist in step with the scripts copyScript replaced. It
     * refreshes the stored checksums of the service and upgrade-manager scripts, then registers
     * the wrapper script as a new whitelisted file. If that registration throws, the wrapper's
     * existing checksum is updated instead.
     */
    private void handleFICheckSumChanges() {
        try {
            boolean isWindows = preCheckHandler.isWindows();
            int baseBuildNumber = preCheckHandler.getCurrentBuildNumber();
            LOGGER.log(Level.INFO, "HAChecks.handleFICheckSumChanges() :: Handling FI checksum changes :: isWindows :: {0} baseBuildNumber :: {1}", new Object[]{isWindows, baseBuildNumber});

            updateExistingChecksum(isWindows ? "UpgradeManagerService.bat" : "UpgradeManagerService.sh");
            updateExistingChecksum(isWindows ? "UpdMgr.bat" : "UpdateManager.sh");
            try{
                WhitelistHandler.getInstance().addNewWhitelistedFile("bin" , isWindows ? "UpdateManagerWrapper.bat" : "UpdateManagerWrapper.sh", "Whitelisted");
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "HAChecks.handleFICheckSumChanges() :: Error while adding new whitelisted file for UpdateManagerWrapper script ", e);
                WhitelistHandler.getInstance().updateWhitelistedFileChecksum("/bin", isWindows ? "UpdateManagerWrapper.bat" : "UpdateManagerWrapper.sh");
                LOGGER.log(Level.INFO, "HAChecks.handleFICheckSumChanges() :: Updated checksum for existing whitelisted file for UpdateManagerWrapper script");
            }
            LOGGER.log(Level.INFO, "HAChecks.handleFICheckSumChanges() :: FI checksum changes handled successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.handleFICheckSumChanges() :: Error while handling FI checksum changes ", e);
        }
    }

    /**
     * Recomputes the checksum of bin/fileName and writes it into every WhitelistedFiles row with
     * that FILENAME and FILEPATH /bin. It does nothing for a null or empty name or a missing file,
     * and errors are logged.
     */
    private void updateExistingChecksum(String fileName) {
        try {
            LOGGER.log(Level.INFO, "HAChecks.updateExistingChecksum() :: Updating existing checksum for file :: {0}", fileName);
            if(fileName == null || fileName.isEmpty()) {
                return;
            }
            File file = new File(preCheckHandler.getHomeDir() + File.separator + "bin" + File.separator + fileName);
            if(file.exists()) {
                LOGGER.log(Level.INFO, "HAChecks.updateExistingChecksum() :: File {0} exists. Proceeding to update checksum.", file.getAbsolutePath());
                String checksum = WhitelistScanUtil.getInstance().getFileChecksum("bin" + File.separator + fileName);
                UpdateQuery fileUpdQuery = new UpdateQueryImpl("WhitelistedFiles");
                Criteria fileUpdCond = new Criteria(new Column("WhitelistedFiles", "FILENAME"), fileName, QueryConstants.EQUAL).and(new Criteria(new Column("WhitelistedFiles", "FILEPATH"), "/bin", QueryConstants.EQUAL));
                fileUpdQuery.setCriteria(fileUpdCond);
                fileUpdQuery.setUpdateColumn("CHECKSUM", checksum);
                DataAccess.update(fileUpdQuery);
                LOGGER.log(Level.INFO, "HAChecks.updateExistingChecksum() :: Checksum for file {0} updated successfully", fileName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAChecks.updateExistingChecksum() :: Error while updating existing checksum for upgrade scripts ", e);
        }
    }
}
