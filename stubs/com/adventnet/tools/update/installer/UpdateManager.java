// Stand-in for the update manager host (installs or reverts a patch on a server home), written from the plug-ins' needs.
package com.adventnet.tools.update.installer;

import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreChecks;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PreCheckErrorHandler;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PreCheckHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.FOSPostProcessor;
import com.adventnet.persistence.FOSPreProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.cp.TxMgr;
import com.zoho.mickey.ha.migration.HAPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The update manager host. {@code main(home, patchFolder, install|revert, [context])} installs or
 * reverts the unpacked patch folder on the server home, for one context of its inf.xml (default
 * BE; see XmlParser for the format).
 * <p>
 * A run first makes the plug-ins' audit file (OpmPostInvocationUtil.setAuditDetails).
 * Install: inf.xml is copied to &lt;home&gt;/Patch/inf.xml; the pre-checks run (PPMPreChecks),
 * then the pre-processors (FOSPreProcessor.install), the files are copied from the patch folder
 * into the home (replaced and deleted files kept under Patch/&lt;version&gt;/&lt;context&gt;), the
 * conf changes are applied (AbstractConfChanges.updateChanges), then the post-processors run
 * (DefaultPostProcessor: preInstall, its transaction timeout applied, installPatch, postInstall(props, status); FOS and HA
 * post-processors: install). Revert runs post-processors, conf changes, files and pre-processors
 * in reverse (no pre-checks) and then removes the backup folder. Each step prints its result; the
 * first failure stops the run, and main exits with 1 (0 when all went well, 2 on bad arguments).
 */
public class UpdateManager {

    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());

    private final File home;
    private final File patchDir;
    private final String context;
    private final String version;
    private final UpdateData data;
    private final File backupDir;
    private final Properties props = new Properties();

    private UpdateManager(File home, File patchDir, String context) throws Exception {
        this.home = home.getAbsoluteFile();
        this.patchDir = patchDir.getAbsoluteFile();
        this.context = context;
        XmlParser.XmlData xml = new XmlParser(new File(this.patchDir, "inf.xml").getPath()).getXmlData();
        this.version = xml.getPatchVersion();
        this.data = xml.getContextTable().get(context);
        if (data == null) {
            throw new IllegalArgumentException("inf.xml has no context " + context + " (has " + xml.getContextTable().keySet() + ")");
        }
        this.backupDir = new File(this.home, "Patch" + File.separator + version + File.separator + context);
    }

    public static void main(String[] args) {
        if (args.length < 3 || args.length > 4 || !(args[2].equals("install") || args[2].equals("revert"))) {
            System.err.println("usage: UpdateManager <server home> <patch folder> install|revert [context, default BE]");
            System.exit(2);
        }
        boolean ok;
        try {
            ok = run(args[0], args[1], args[2], args.length == 4 ? args[3] : "BE");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpdateManager :: " + args[2] + " failed", e);
            ConsoleOut.println(args[2] + " FAILED: " + e);
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    /** Installs or reverts; true when every step succeeded. */
    public static boolean run(String home, String patchFolder, String action, String context) throws Exception {
        ConsoleOut.open();
        File homeDir = new File(home).getAbsoluteFile();
        if (!homeDir.isDirectory()) {
            throw new IllegalArgumentException("No server home " + homeDir);
        }
        // Before any plug-in or path class loads: they derive their paths from these.
        System.setProperty("server.home", homeDir.getPath());
        System.setProperty("server.dir", homeDir.getPath());
        OpmPostInvocationUtil.setAuditDetails(homeDir.getPath()); // the plug-ins' audit trail
        UpdateManager manager = new UpdateManager(homeDir, new File(patchFolder), context);
        manager.setUp();
        ConsoleOut.println(action + " of patch " + manager.version + " (context " + context + ") on " + homeDir);
        boolean ok = "install".equals(action) ? manager.install() : manager.revert();
        ConsoleOut.println(action + (ok ? " COMPLETED" : " FAILED"));
        return ok;
    }

    private void setUp() throws IOException {
        props.setProperty("home", home.getPath());
        props.setProperty("patchversion", version);
        props.setProperty("context", context);
        props.setProperty("mode", "false");
        System.setProperty("patchversion", version);
        System.setProperty("context", context);
        System.setProperty("isPPM", "true");
        if (System.getProperty("isPgsql") == null) {
            System.setProperty("isPgsql", String.valueOf(databaseUrl().startsWith("jdbc:postgresql:")));
        }
        UpdateManagerUtil.initializeForInstall(props);
    }

    private String databaseUrl() throws IOException {
        File dbParams = new File(home, "conf" + File.separator + "database_params.conf");
        Properties db = new Properties();
        if (dbParams.isFile()) {
            try (InputStream in = new FileInputStream(dbParams)) {
                db.load(in);
            }
        }
        return db.getProperty("url", "").trim();
    }

    // ---- install ----

    private boolean install() {
        return step("copy inf.xml to Patch", () -> {
                    copy(new File(patchDir, "inf.xml"), new File(home, "Patch" + File.separator + "inf.xml"));
                    return true;
                })
                && all(data.getPreChecks(), name -> step("pre-check " + name, () -> preCheck(name)))
                && all(data.getPreProcessors(), name -> step("pre-processor " + name + " install", () -> ((FOSPreProcessor) load(name, FOSPreProcessor.class)).install(props) == 1))
                && step("copy files", this::copyFiles)
                && all(List.copyOf(data.getConfChanges().keySet()), file -> step("conf change " + file, () -> confChange(file, true)))
                && all(data.getPostProcessors(), name -> step("post-processor " + name + " install", () -> postInstall(name)));
    }

    private boolean preCheck(String className) throws Exception {
        PPMPreChecks check = (PPMPreChecks) load(className, PPMPreChecks.class);
        check.initialize(new PreCheckHandler(home.getPath(), patchDir.getPath(), patchProps()), new PreCheckErrorHandler(), false, false);
        boolean ok = check.execute();
        check.getErrors().forEach(error -> ConsoleOut.println("    " + error));
        return ok;
    }

    /** The patch folder's patch.properties (if any) with the host's properties. */
    private Properties patchProps() throws IOException {
        Properties patchProps = new Properties();
        File file = new File(patchDir, "patch.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                patchProps.load(in);
            }
        }
        patchProps.putAll(props);
        return patchProps;
    }

    private boolean copyFiles() throws IOException {
        for (String rel : filesToInstall()) {
            File source = new File(patchDir, rel);
            if (!source.isFile()) {
                throw new IOException("The patch lacks " + rel);
            }
            backUp(rel);
            copy(source, new File(home, rel));
            ConsoleOut.println("    installed " + rel);
        }
        for (String rel : filesToDelete()) {
            File target = new File(home, rel);
            if (target.exists()) {
                backUp(rel);
                Files.delete(target.toPath());
                ConsoleOut.println("    deleted " + rel);
            }
        }
        return true;
    }

    private boolean confChange(String file, boolean install) throws Exception {
        String className = data.getConfChanges().get(file);
        AbstractConfChanges changes = (AbstractConfChanges) load(className, AbstractConfChanges.class);
        ConfNode node = new ConfNode(file, className);
        if (install) {
            boolean changed = changes.updateChanges(node, new File(home, "conf"), home, backupDir);
            ConsoleOut.println("    changed: " + changed + ", node updated: " + changes.isNodeUpdated());
        } else {
            changes.revertChanges(node, new File(home, "conf"), home, backupDir);
        }
        return true;
    }

    private boolean postInstall(String className) throws Exception {
        Object processor = load(className, Object.class);
        if (processor instanceof DefaultPostProcessor) {
            DefaultPostProcessor post = (DefaultPostProcessor) processor;
            int status = post.preInstall(props);
            ConsoleOut.println("    preInstall: " + status);
            if (status == 1) {
                try {
                    ((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(post.getTransactionTimeoutInSeconds());
                    post.installPatch(props);
                    ConsoleOut.println("    installPatch: done");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpdateManager :: installPatch of " + className + " failed", e);
                    ConsoleOut.println("    installPatch: FAILED " + e);
                    status = 9;
                }
            }
            post.postInstall(props, status);
            ConsoleOut.println("    postInstall(" + status + "): done");
            return status == 1;
        }
        if (processor instanceof FOSPostProcessor) {
            FOSPostProcessor post = (FOSPostProcessor) processor;
            if (post.isFilesToBeBackedUp()) {
                for (Object file : post.getFilesToModify()) {
                    backUp(relative(new File(file.toString())));
                }
            }
            int status = post.install(props);
            if (status != 1 && post.getErrorMsg() != null) {
                ConsoleOut.println("    " + post.getErrorMsg());
            }
            return status == 1;
        }
        if (processor instanceof HAPostProcessor) {
            return ((HAPostProcessor) processor).install(props) == 1;
        }
        throw new IllegalArgumentException(className + " is no known post-processor type");
    }

    // ---- revert ----

    private boolean revert() {
        if (!backupDir.isDirectory()) {
            ConsoleOut.println("revert: patch " + version + " (context " + context + ") is not installed here: no " + backupDir);
            return false;
        }
        List<String> confFiles = new ArrayList<>(data.getConfChanges().keySet());
        Collections.reverse(confFiles);
        boolean ok = all(reversed(data.getPostProcessors()), name -> step("post-processor " + name + " revert", () -> postRevert(name)))
                && all(confFiles, file -> step("conf change " + file + " revert", () -> confChange(file, false)))
                && step("restore files", this::restoreFiles)
                && all(reversed(data.getPreProcessors()), name -> step("pre-processor " + name + " revert", () -> ((FOSPreProcessor) load(name, FOSPreProcessor.class)).revert(props) == 1));
        return ok && step("remove backup " + relative(backupDir), () -> {
            deleteTree(backupDir.toPath());
            return true;
        });
    }

    private boolean postRevert(String className) throws Exception {
        Object processor = load(className, Object.class);
        if (processor instanceof DefaultPostProcessor) {
            DefaultPostProcessor post = (DefaultPostProcessor) processor;
            int status = post.preRevert(props);
            ConsoleOut.println("    preRevert: " + status);
            if (status != 1) {
                return false;
            }
            post.revertPatch(props);
            ConsoleOut.println("    revertPatch: done");
            return true;
        }
        if (processor instanceof FOSPostProcessor) {
            FOSPostProcessor post = (FOSPostProcessor) processor;
            int status = post.revert(props);
            for (Object file : post.getFilesToModify()) {
                restore(relative(new File(file.toString())), false);
            }
            return status == 1;
        }
        if (processor instanceof HAPostProcessor) {
            return ((HAPostProcessor) processor).revert(props) == 1;
        }
        throw new IllegalArgumentException(className + " is no known post-processor type");
    }

    private boolean restoreFiles() throws IOException {
        for (String rel : filesToInstall()) {
            restore(rel, true);
        }
        for (String rel : filesToDelete()) {
            restore(rel, false);
        }
        return true;
    }

    /** Puts the kept copy back; without one, a file the patch added is deleted when deleteIfNew. */
    private void restore(String rel, boolean deleteIfNew) throws IOException {
        File kept = new File(backupDir, rel);
        File target = new File(home, rel);
        if (kept.isFile()) {
            copy(kept, target);
            ConsoleOut.println("    restored " + rel);
        } else if (deleteIfNew && target.exists()) {
            Files.delete(target.toPath());
            ConsoleOut.println("    removed " + rel);
        }
    }

    // ---- helpers ----

    private Set<String> filesToInstall() {
        Set<String> files = new LinkedHashSet<>();
        for (FileGroup group : data.getContextVector()) {
            files.addAll(group.getJarNameVector());
            files.addAll(group.getFileNameVector());
        }
        return files;
    }

    private Set<String> filesToDelete() {
        Set<String> files = new LinkedHashSet<>();
        for (FileGroup group : data.getContextVector()) {
            files.addAll(group.getDeletedFiles());
        }
        files.addAll(data.getFilesMarkedForDelete());
        return files;
    }

    /** Keeps the home's file under the backup folder; a copy kept by an earlier run stays. */
    private void backUp(String rel) throws IOException {
        File current = new File(home, rel);
        File kept = new File(backupDir, rel);
        if (current.isFile() && !kept.exists()) {
            copy(current, kept);
        }
    }

    private String relative(File file) {
        return home.toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    private static void copy(File source, File target) throws IOException {
        Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static Object load(String className, Class<?> expected) throws Exception {
        Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
        if (!expected.isInstance(instance)) {
            throw new IllegalArgumentException(className + " is not a " + expected.getSimpleName());
        }
        return instance;
    }

    private interface Step {
        boolean run() throws Exception;
    }

    private interface Each {
        boolean run(String name);
    }

    /** Runs the step, printing its name and result; an exception counts as failure. */
    private static boolean step(String name, Step step) {
        ConsoleOut.println("==> " + name);
        boolean ok;
        try {
            ok = step.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpdateManager :: step " + name + " failed", e);
            ConsoleOut.println("    " + e);
            ok = false;
        }
        ConsoleOut.println("<== " + name + ": " + (ok ? "OK" : "FAILED"));
        return ok;
    }

    /** Runs each in order and stops at the first failure. */
    private static boolean all(List<String> names, Each each) {
        for (String name : names) {
            if (!each.run(name)) {
                return false;
            }
        }
        return true;
    }

    /** The sub-product of the installation: the subproduct key of &lt;confDir&gt;/product.conf, the folder taken relative to the home; null when absent. */
    public static String getSubProductName(String confDir) throws IOException {
        String homePath = System.getProperty("server.home", System.getProperty("user.dir"));
        File dir = new File(confDir).isAbsolute() ? new File(confDir) : new File(homePath, confDir);
        File file = new File(dir, "product.conf");
        if (!file.exists()) {
            return null;
        }
        Properties product = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            product.load(in);
        }
        String name = product.getProperty("subproduct");
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }
}
