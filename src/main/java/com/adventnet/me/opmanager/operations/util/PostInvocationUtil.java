/*
 * Backs the post-install steps with reads of the home and two file operations, resolving the home
 * on each call from server.home or the working directory. Every build number goes through
 * readBuildNumber, which turns any failure into 0. getPreviousBuildNumber puts a lookup in the
 * patch backup in front of it and falls back to the live home. copyFile and deleteDirectory throw
 * IOException on failure and leave any work already done in place.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Helpers of the post-install steps: the build numbers of the home, the decision whether the
 * database may be changed, its connection settings, and file copy/delete.
 * <p>
 * The build of a home is the buildnumber key of {@value #BUILD_INFO_FILE}. A patch that ships
 * a new build replaces that file, and the host keeps the replaced copy under
 * Patch/&lt;patchversion&gt;/&lt;context&gt;/, which gives the build before the patch.
 */
public class PostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(PostInvocationUtil.class.getName());
    public static final String BUILD_INFO_FILE = "conf" + File.separator + "buildinfo.properties";
    public static final String BUILD_NUMBER_KEY = "buildnumber";

    private static final PostInvocationUtil INSTANCE = new PostInvocationUtil();

    private PostInvocationUtil() {
    }

    public static PostInvocationUtil getInstance() {
        return INSTANCE;
    }

    private static File home() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    /** The build number recorded under a home (or a backup folder laid out like one); 0 when none. */
    public static int readBuildNumber(File root) {
        File file = new File(root, BUILD_INFO_FILE);
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "PostInvocationUtil :: no build info at {0}", file);
            return 0;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            // A missing key gives the default 0. A blank or non-numeric value throws
            // NumberFormatException, which is caught below, so it also gives 0.
            return Integer.parseInt(props.getProperty(BUILD_NUMBER_KEY, "0").trim());
        } catch (IOException | NumberFormatException e) {
            LOGGER.log(Level.SEVERE, "PostInvocationUtil :: cannot read the build number of " + file, e);
            return 0;
        }
    }

    /** The build the home holds now. */
    public int getCurrentBuildNumber() {
        return readBuildNumber(home());
    }

    /** The build before the patch: from the copy kept in the patch's backup, else the current one. */
    public Integer getPreviousBuildNumber(String context, String patchVersion) {
        if (patchVersion != null && context != null) {
            // Example: context ctx and patch version V look for
            // <home>/Patch/V/ctx/conf/buildinfo.properties.
            File backup = home().toPath().resolve("Patch").resolve(patchVersion).resolve(context).toFile();
            if (new File(backup, BUILD_INFO_FILE).isFile()) {
                return readBuildNumber(backup);
            }
        }
        // Reached when either argument is null or no backup copy exists; then the previous and
        // current builds are the same number.
        return getCurrentBuildNumber();
    }

    /**
     * Whether the upgrade may change the database: the isAllowDBChanges property of props,
     * else the system property of that name.
     */
    public boolean allowDBChanges(int mode, int buildNumber, Properties props) {
        String value = props != null ? props.getProperty("isAllowDBChanges") : null;
        // A value in props, even one other than true, wins over the system property. A null or any
        // non-true value gives false.
        boolean allow = Boolean.parseBoolean(value != null ? value : System.getProperty("isAllowDBChanges"));
        LOGGER.log(Level.INFO, "PostInvocationUtil.allowDBChanges() :: mode {0} :: build {1} :: {2}", new Object[]{mode, buildNumber, allow});
        return allow;
    }

    /** url, username, password, drivername of conf/database_params.conf, and dbName (the DB type). */
    public Properties getDBConnectionProps() throws IOException {
        DBParamsParser parser = DBParamsParser.getInstance(new File(home(), "conf" + File.separator + "database_params.conf"));
        Properties props = new Properties();
        putIfSet(props, "url", parser.getURL());
        putIfSet(props, "username", parser.getUserName());
        putIfSet(props, "password", parser.getPassword());
        putIfSet(props, "drivername", parser.getDriverName());
        // This key comes from a separate configuration parser, not from the DBParamsParser read
        // above.
        putIfSet(props, "dbName", ITOMDBParamUtil.getInstanceWithConfigurationParser().getDBType());
        return props;
    }

    private static void putIfSet(Properties props, String key, String value) {
        // Null or empty values are left out, so callers see a missing key rather than an empty
        // string.
        if (value != null && !value.isEmpty()) {
            props.setProperty(key, value);
        }
    }

    /** Copies a file, making the target's folders; an existing target is kept unless overwrite. */
    public void copyFile(String source, String target, boolean overwrite) throws IOException {
        Path src = Path.of(source);
        Path dest = Path.of(target);
        // With overwrite false, an existing target returns before the source is looked at, so a
        // missing source goes unreported in that case.
        if (Files.exists(dest) && !overwrite) {
            LOGGER.log(Level.INFO, "PostInvocationUtil.copyFile() :: {0} exists, kept", dest);
            return;
        }
        if (dest.getParent() != null) {
            Files.createDirectories(dest.getParent());
        }
        // REPLACE_EXISTING serves the overwrite case; without it Files.copy throws when the target
        // exists.
        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "PostInvocationUtil.copyFile() :: {0} -> {1}", new Object[]{src, dest});
    }

    /** Deletes a folder and all it holds; a missing folder is left alone. */
    public void deleteDirectory(String directory) throws IOException {
        Path dir = Path.of(directory);
        if (!Files.exists(dir)) {
            LOGGER.log(Level.INFO, "PostInvocationUtil.deleteDirectory() :: {0} does not exist", dir);
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts each file and subfolder before the folder holding it, because a
            // folder must be empty to be deleted. The first failing delete stops the loop and
            // leaves the rest.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
        LOGGER.log(Level.INFO, "PostInvocationUtil.deleteDirectory() :: {0} deleted", dir);
    }
}
