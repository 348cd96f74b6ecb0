/*
 * Gives pre-checks one place to ask about the installation they run against. The three constructor
 * values are fixed for the handler's life. Every other answer is worked out afresh on each call
 * from the file system, system properties, environment or database settings. The build number
 * comes from PostInvocationUtil.readBuildNumber, and loadProperties returns an empty set rather
 * than throwing.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a running pre-check knows about its installation: the home and patch folders, the
 * installed build number, the OS, and the patch's own properties.
 */
public class PreCheckHandler {

    private static final Logger LOGGER = Logger.getLogger(PreCheckHandler.class.getName());

    private final String homeDir;
    private final String patchDir;
    private final Properties patchProps;

    public PreCheckHandler(String homeDir, String patchDir, Properties patchProps) {
        this.homeDir = homeDir;
        // Callers append names straight to the patch folder, so it ends with a separator.
        this.patchDir = patchDir == null || patchDir.endsWith(File.separator) ? patchDir : patchDir + File.separator;
        // A null set becomes an empty one, so getPatchProps callers can look keys up without a
        // null check.
        this.patchProps = patchProps != null ? patchProps : new Properties();
    }

    public String getHomeDir() {
        return homeDir;
    }

    /** The unpacked patch folder, ending with a separator. */
    public String getPatchDir() {
        return patchDir;
    }

    public Properties getPatchProps() {
        return patchProps;
    }

    /** The build installed in the home, the one being upgraded from. */
    public int getCurrentBuildNumber() {
        // Gives 0 when the build info is missing or unreadable, so a caller comparing builds must
        // read 0 as unknown.
        return PostInvocationUtil.readBuildNumber(new File(homeDir));
    }

    public boolean isWindows() {
        // An unset os.name falls back to an empty string and so gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The application-monitoring plug-in lives in the AppManager folder of the home. */
    public boolean isAppManagerInstalled() {
        return new File(homeDir, "AppManager").isDirectory();
    }

    /** Smart (in-place) upgrade: set through the environment variable isSmartUpgrade. */
    public boolean isSmartUpgrade() {
        // Unset, or any value other than true in any letter case, gives false.
        return Boolean.parseBoolean(System.getenv("isSmartUpgrade"));
    }

    /** PostgreSQL in use and shipped with the home (its pgsql folder). */
    public boolean isBundledPgsql() {
        return ITOMDBParamUtil.getInstance().isPgSQL() && new File(homeDir, "pgsql").isDirectory();
    }

    /** Usable bytes on the disk of the home. */
    public Long getDiskFreeSpace() {
        // Never null despite the boxed type; getUsableSpace gives 0 for a path that names no
        // reachable location.
        return new File(homeDir).getUsableSpace();
    }

    /** The properties of a file; empty when it is missing or unreadable. */
    public Properties loadProperties(String path) {
        Properties props = new Properties();
        File file = new File(path);
        if (!file.isFile()) {
            LOGGER.log(Level.INFO, "PreCheckHandler.loadProperties() :: {0} does not exist", path);
            return props;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            // A read error is logged, and whatever keys were loaded before it are returned.
            LOGGER.log(Level.SEVERE, "PreCheckHandler.loadProperties() :: cannot read " + path, e);
        }
        return props;
    }
}
