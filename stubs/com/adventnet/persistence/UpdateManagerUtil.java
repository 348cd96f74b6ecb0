// Stand-in for the persistence framework's update-manager helpers (com.adventnet.persistence.UpdateManagerUtil), written from its callers.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Install context of the update manager: the server folder (system property server.dir, else
 * server.home), the backup folder of the running patch (Patch/&lt;patchversion&gt;/&lt;context&gt;,
 * relative to the server folder), the install status and OS helpers.
 */
public class UpdateManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    private static String backUpDir;

    /** The absolute server folder. */
    public static String getServerDir() {
        String dir = System.getProperty("server.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("server.home", System.getProperty("user.dir"));
        }
        return new File(dir).getAbsolutePath();
    }

    /**
     * The backup folder of the running patch, relative to the server folder: set by
     * initializeForInstall, else from the system properties patchversion and context (default BE);
     * "Patch" when no patch version is known.
     */
    public static synchronized String getBackUpDir() {
        if (backUpDir != null) {
            return backUpDir;
        }
        String version = System.getProperty("patchversion");
        return version == null ? "Patch" : backUpDir(version, System.getProperty("context", "BE"));
    }

    /** Takes the install context from the host's properties: home, patchversion, context (none: no backup folder of its own). */
    public static synchronized void initializeForInstall(Properties props) {
        String home = props.getProperty("home");
        if (home != null && System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", new File(home).getAbsolutePath());
        }
        String version = props.getProperty("patchversion");
        backUpDir = version == null ? null : backUpDir(version, props.getProperty("context", "BE"));
        LOGGER.log(Level.INFO, "UpdateManagerUtil.initializeForInstall() :: server dir {0} :: backup dir {1}", new Object[]{getServerDir(), getBackUpDir()});
    }

    private static String backUpDir(String version, String context) {
        return "Patch" + File.separator + version + File.separator + context;
    }

    /** Records the install status in the ServerStatus table. */
    public static void updateStatus(int status) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE ServerStatus SET STATUS=?")) {
            ps.setInt(1, status);
            int rows = ps.executeUpdate();
            LOGGER.log(Level.INFO, "UpdateManagerUtil.updateStatus() :: status {0} :: rows {1}", new Object[]{status, rows});
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("windows");
    }

    /** Runs a "net use" command line and waits up to 60 s; a non-zero exit throws. */
    public static void executeNetUseCommand(String commandLine) throws Exception {
        Process process = new ProcessBuilder(commandLine.trim().split("\\s+")).redirectErrorStream(true).start();
        process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception("net use did not finish in 60 s");
        }
        if (process.exitValue() != 0) {
            throw new Exception("net use ended with exit code " + process.exitValue());
        }
        LOGGER.log(Level.INFO, "UpdateManagerUtil.executeNetUseCommand() :: net use done");
    }
}
