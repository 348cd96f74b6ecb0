/*
 * Gathers the operating-system work the pre-checks and post-processors share, by reading file
 * attributes and running system commands. Permission checks split by platform. On Windows the
 * rights icacls lists are matched against the user and its groups; elsewhere the POSIX bits of one
 * path are compared for the owner, group or others class. Each side may grant a missing right once
 * and then check again. Command output comes through run, which drains the output before waiting,
 * and the copy helpers resolve paths under the home on each call and skip quietly when the source
 * is absent.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.toolkit.os.file.FileLockDetector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers shared by the pre-checks and post-processors: the current user and its permissions
 * on files, processes, and upgrade files of the home.
 */
public class ExePpmCommonUtil {

    private static final Logger LOGGER = Logger.getLogger(ExePpmCommonUtil.class.getName());
    private static final ExePpmCommonUtil INSTANCE = new ExePpmCommonUtil();
    /**
     * One shared instance; its constructor is package-private, so code outside this package
     * reaches it only through processManager.
     */
    private static final ProcessManager PROCESS_MANAGER = new ProcessManager();

    /** Progress file of the upgrade run, relative to the home. */
    public static final String PROGRESS_FILE = "UpgradeManager" + File.separator + "ppm_progress.properties";

    /** The free-edition licence file, in the patch's PreInstall/licenses and in the home. */
    static final String FREE_EDITION_LICENSE = "FreeEditionLicense.xml";

    /** Upgrade-tool files of the home (source, target), relative to the home. */
    private static final String[][] UPGRADE_FILES = {
        {"lib" + File.separator + "ITOMUpgradeManager.jar", "UpgradeManager" + File.separator + "dependents" + File.separator + "ITOMUpgradeManager.jar"},
    };

    private ExePpmCommonUtil() {
    }

    public static ExePpmCommonUtil getInstance() {
        return INSTANCE;
    }

    public static ProcessManager processManager() {
        return PROCESS_MANAGER;
    }

    public static FileLockDetector fileLockDetector() throws Exception {
        return new FileLockDetector();
    }

    private static String home() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    /** The user this process runs as: DOMAIN\\user on Windows, the login name elsewhere. */
    public String getCurrentUser(boolean isWindows) {
        if (isWindows) {
            // An unset variable appears as the text null in the result, since string concatenation
            // writes null that way.
            return System.getenv("USERDOMAIN") + "\\" + System.getenv("USERNAME");
        }
        return System.getProperty("user.name");
    }

    /** Windows groups of the current user; none on other systems. */
    public List<String> getWinUserGroups() throws Exception {
        List<String> groups = new ArrayList<>();
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            return groups;
        }
        // One CSV line per group; the first field is the group name.
        for (String line : run("whoami", "/groups", "/fo", "csv", "/nh")) {
            if (line.startsWith("\"")) {
                // Example: the line "BUILTIN\Users","Alias",... yields BUILTIN\Users, the text up
                // to the next quote. Lines not starting with a quote, such as blank ones, are
                // skipped.
                groups.add(line.substring(1, line.indexOf('"', 1)));
            }
        }
        return groups;
    }

    /** Runs a command and returns its output lines (stderr merged). */
    private static List<String> run(String... command) throws IOException, InterruptedException {
        // Merging stderr into the one stream read below keeps the command from stalling on an
        // unread error pipe, and it puts error text among the returned lines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        // Waits only once the output is drained. The exit code is not checked, so a failing
        // command returns whatever it printed.
        process.waitFor();
        return lines;
    }

    /**
     * Whether user (null: the current one) has READ, WRITE or DELETE permission on path. On
     * systems with POSIX permissions the owner, group and other bits of the file (for DELETE:
     * of its folder) decide; an owner bit the current user lacks on its own file is added.
     * A path that does not exist yet is judged by its nearest existing folder.
     */
    public boolean checkAndSetFilePermissions(String path, String user, String permission, boolean isWindows, List<String> userGroups) throws Exception {
        if (isWindows) {
            return checkAndSetWindowsPermission(path, user, permission, userGroups);
        }
        String userName = user != null ? user : System.getProperty("user.name");
        Path target = Path.of(path).toAbsolutePath();
        boolean exists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
        Path checked;
        boolean read = false;
        boolean write = false;
        switch (permission.toUpperCase()) {
            case "READ":
                if (!exists) {
                    return true;
                }
                checked = target;
                read = true;
                break;
            case "WRITE":
                // Creating a file needs write access on the folder that will hold it, so the check
                // walks up to the first folder that exists.
                checked = exists ? target : nearestExisting(target);
                write = true;
                break;
            case "DELETE":
                // Deleting needs write access on the containing folder, whether or not the target
                // exists.
                checked = nearestExisting(target.getParent() != null ? target.getParent() : target);
                write = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown permission " + permission);
        }
        // READ checks only read bits, and WRITE and DELETE only write bits; any folder checked
        // also needs its execute bit.
        boolean allowed = hasPermission(checked, userName, read, write);
        // The repair is tried only when the user asked about is the one this process runs as and
        // that user owns the checked path, since changing a mode needs ownership.
        if (!allowed && userName.equals(System.getProperty("user.name"))) {
            PosixFileAttributes attrs = Files.readAttributes(checked, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attrs.owner().getName().equals(userName)) {
                Set<PosixFilePermission> perms = attrs.permissions();
                // For DELETE this adds OWNER_WRITE on the folder. Execute is added for folders
                // because hasPermission demands it.
                perms.add(read ? PosixFilePermission.OWNER_READ : PosixFilePermission.OWNER_WRITE);
                if (Files.isDirectory(checked)) {
                    perms.add(PosixFilePermission.OWNER_EXECUTE);
                }
                Files.setPosixFilePermissions(checked, perms);
                LOGGER.log(Level.INFO, "ExePpmCommonUtil.checkAndSetFilePermissions() :: {0} permission set on {1}", new Object[]{permission, checked});
                allowed = hasPermission(checked, userName, read, write);
            }
        }
        LOGGER.log(Level.FINE, "ExePpmCommonUtil.checkAndSetFilePermissions() :: {0} {1} {2} :: {3}", new Object[]{userName, permission, path, allowed});
        return allowed;
    }

    /**
     * Windows: the access rules icacls lists for the path, for the user (null: the current one)
     * or one of its groups; a missing right is granted to the user once and checked again.
     */
    private boolean checkAndSetWindowsPermission(String path, String user, String permission, List<String> userGroups) throws Exception {
        String principal = user != null ? user : getCurrentUser(true);
        List<String> principals = new ArrayList<>();
        principals.add(principal.toLowerCase());
        if (userGroups != null) {
            userGroups.forEach(g -> principals.add(g.toLowerCase()));
        }
        String rights;
        switch (permission.toUpperCase()) {
            // icacls shows rights as letters in parentheses. M (modify) and F (full) cover the
            // narrower rights, so either one satisfies any of the three permissions.
            case "READ": rights = "(R)|(RX)|(M)|(F)"; break;
            case "WRITE": rights = "(W)|(M)|(F)"; break;
            case "DELETE": rights = "(D)|(M)|(F)"; break;
            default: throw new IllegalArgumentException("Unknown permission " + permission);
        }
        if (hasWindowsRight(path, principals, rights)) {
            return true;
        }
        // Example: "write" grants "<principal>:(W)" and "delete" grants "(D)". The grant goes to
        // the user alone, not to its groups, and its output is ignored.
        String grant = permission.substring(0, 1).toUpperCase();
        run("icacls", path, "/grant", principal + ":(" + grant + ")");
        return hasWindowsRight(path, principals, rights);
    }

    private static boolean hasWindowsRight(String path, List<String> principals, String rights) throws Exception {
        for (String line : run("icacls", path)) {
            // icacls prints the path only before the first entry; stripping it leaves
            // principal:(rights) on that line, as on the others.
            String entry = line.startsWith(path) ? line.substring(path.length()) : line;
            entry = entry.trim().toLowerCase();
            int colon = entry.indexOf(":(");
            if (colon < 0 || !principals.contains(entry.substring(0, colon))) {
                continue;
            }
            for (String right : rights.toLowerCase().split("\\|")) {
                // An entry carrying a deny flag is passed over even when it names a wanted right.
                if (entry.contains(right) && !entry.contains("(deny)")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Path nearestExisting(Path path) {
        Path p = path;
        while (p != null && !Files.exists(p)) {
            p = p.getParent();
        }
        return p != null ? p : path.getRoot();
    }

    private static boolean hasPermission(Path path, String userName, boolean read, boolean write) throws IOException {
        PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        Set<PosixFilePermission> perms = attrs.permissions();
        boolean dir = attrs.isDirectory();
        // The attributes are read before this test, so even for root a missing path throws instead
        // of giving true.
        if ("root".equals(userName)) {
            return true;
        }
        PosixFilePermission r, w, x;
        // Only one class applies, chosen as POSIX does: owner, then group, then others. An owner
        // lacking the owner bit is therefore refused even if the group or others bits would allow
        // it.
        if (attrs.owner().getName().equals(userName)) {
            r = PosixFilePermission.OWNER_READ;
            w = PosixFilePermission.OWNER_WRITE;
            x = PosixFilePermission.OWNER_EXECUTE;
        } else if (groupsOf(userName).contains(attrs.group().getName())) {
            r = PosixFilePermission.GROUP_READ;
            w = PosixFilePermission.GROUP_WRITE;
            x = PosixFilePermission.GROUP_EXECUTE;
        } else {
            r = PosixFilePermission.OTHERS_READ;
            w = PosixFilePermission.OTHERS_WRITE;
            x = PosixFilePermission.OTHERS_EXECUTE;
        }
        // Example: a folder with mode 750, owned by another user of the caller's group, has group
        // read and execute but not write, so READ passes and WRITE fails.
        return (!read || perms.contains(r)) && (!write || perms.contains(w)) && (!dir || perms.contains(x));
    }

    /** Group names of a user, from the id command. */
    private static List<String> groupsOf(String userName) throws IOException {
        List<String> groups = new ArrayList<>();
        Process process = new ProcessBuilder("id", "-Gn", userName).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so id cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        try {
            // A non-zero exit, as for an unknown user, leaves the list empty. On an interrupt the
            // flag is set again and the still-empty list is returned.
            if (process.waitFor() == 0) {
                for (String g : out.split("\\s+")) {
                    if (!g.isEmpty()) {
                        groups.add(g);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return groups;
    }

    /**
     * A robocopy /L dry run from source to target with the folder and file exclusions (comma
     * separated); the files it would copy, relative to home.
     */
    public List<String> executeRobocopyDryRun(String home, String source, String target, String folderExcludes, String fileExcludes) throws Exception {
        // /L only lists, /MIR compares the whole tree and /FP prints full paths. The other flags
        // drop retries, waits, sizes, progress, header and summary, leaving one line per file.
        List<String> command = new ArrayList<>(List.of("robocopy", source, target, "/MIR", "/L", "/FP", "/R:0", "/W:0", "/NS", "/NP", "/NJH", "/NJS"));
        addExcludes(command, "/XD", home, folderExcludes);
        addExcludes(command, "/XF", home, fileExcludes);
        LOGGER.log(Level.INFO, "ExePpmCommonUtil.executeRobocopyDryRun() :: {0}", command);
        List<String> files = new ArrayList<>();
        for (String line : run(command.toArray(new String[0]))) {
            String entry = line.trim();
            if ((entry.startsWith("New File") || entry.startsWith("Newer") || entry.startsWith("Older")) && entry.contains(source)) {
                // Only files to be added or replaced count, and the part after source becomes the
                // name. For example, "New File  C:\src\lib\a.jar" with source C:\src gives
                // lib\a.jar.
                String relative = entry.substring(entry.indexOf(source) + source.length()).trim();
                files.add(relative.startsWith("\\") ? relative.substring(1) : relative);
            }
        }
        LOGGER.log(Level.INFO, "ExePpmCommonUtil.executeRobocopyDryRun() :: files :: {0}", files);
        return files;
    }

    /** Comma-separated paths relative to home (or wildcard patterns) after the flag. */
    private static void addExcludes(List<String> command, String flag, String home, String excludes) {
        List<String> items = new ArrayList<>();
        // excludes must not be null. "logs, conf\*.tmp" gives the absolute <home>\logs and keeps
        // the pattern conf\*.tmp as it is; blank items drop out.
        for (String item : excludes.split(",")) {
            String name = item.trim();
            if (!name.isEmpty()) {
                items.add(name.contains("*") ? name : new File(home, name).getAbsolutePath());
            }
        }
        if (!items.isEmpty()) {
            command.add(flag);
            command.addAll(items);
        }
    }

    /**
     * Ids of the running processes whose executable lies under identifierPath (with
     * exactMatch: is that path).
     */
    public Collection<Integer> getPostgresProcessPIDs(boolean exactMatch, boolean isWindows, String identifierPath) throws Exception {
        List<Integer> pids = new ArrayList<>();
        // Canonical forms on both sides resolve links and dot segments, so the prefix and equality
        // tests compare like with like.
        String identifier = new File(identifierPath).getCanonicalPath();
        ProcessHandle.allProcesses().forEach(p -> p.info().command().ifPresent(cmd -> {
            try {
                String path = new File(cmd).getCanonicalPath();
                // Example: identifier <home>\pgsql without exactMatch matches
                // <home>\pgsql\bin\postgres.exe. With exactMatch the command must equal the
                // identifier, which must then name the executable itself.
                boolean match = exactMatch ? path.equals(identifier) : path.startsWith(identifier);
                // The executable's name must also start with postgres, case ignored, which leaves
                // other programs under the folder out.
                if (match && new File(path).getName().toLowerCase().startsWith("postgres")) {
                    pids.add((int) p.pid());
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "ExePpmCommonUtil.getPostgresProcessPIDs() :: " + cmd, e);
            }
        }));
        LOGGER.log(Level.INFO, "ExePpmCommonUtil.getPostgresProcessPIDs() :: {0}", pids);
        return pids;
    }

    /** Deletes the progress file an upgrade run leaves in the home. */
    public void checkAndDeleteProgressFile() {
        File progress = new File(home(), PROGRESS_FILE);
        if (progress.exists()) {
            // The log records whether delete succeeded; a failure is not raised.
            LOGGER.log(Level.INFO, "ExePpmCommonUtil.checkAndDeleteProgressFile() :: {0} deleted :: {1}", new Object[]{progress, progress.delete()});
        }
    }

    /**
     * Copies the free-edition licence the patch ships under &lt;backup folder&gt;/PreInstall/licenses
     * into the home, as the licence agreement is copied; nothing when the patch has none.
     */
    public void copyFreeEditionLicense() throws Exception {
        // The backup folder name is joined under the home, as is the licence's target.
        File source = new File(home(), UpdateManagerUtil.getBackUpDir() + File.separator + "PreInstall" + File.separator + "licenses" + File.separator + FREE_EDITION_LICENSE);
        copy(source, new File(home(), FREE_EDITION_LICENSE));
    }

    /** Copies the upgrade tool's files of the new version to where the next upgrade runs them from. */
    public void copyUpgradeFiles() throws Exception {
        for (String[] file : UPGRADE_FILES) {
            copy(new File(home(), file[0]), new File(home(), file[1]));
        }
    }

    private static void copy(File source, File target) throws IOException {
        if (!source.isFile()) {
            LOGGER.log(Level.INFO, "ExePpmCommonUtil.copy() :: {0} does not exist, nothing to copy", source);
            return;
        }
        Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "ExePpmCommonUtil.copy() :: {0} copied to {1}", new Object[]{source, target});
    }
}
