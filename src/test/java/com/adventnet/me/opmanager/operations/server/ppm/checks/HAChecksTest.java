/*
 * Runs HAChecks through the pre-check framework and checks the error codes, exit flag and system
 * properties it sets. haHome() enables HA by listing the HA processor, writes an itom_fos.conf
 * naming this node as primary, and inserts a FOSNodeDetails row for each node so the build and
 * status checks have data. run() and codes() are shared helpers. The upgrade health-check test
 * instead drives the UM restart changes through the static SHCConstants.IS_UPGRADE_SHC flag, which
 * it resets in a finally block so other tests never see it set.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import com.manageengine.itom.healthchecker.standalone.SHCConstants;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HAChecks through the pre-check framework; this node localhost, the peer 127.0.0.1 (no SSH login, so 2310). */
class HAChecksTest {

    @BeforeEach
    void oneSizeAttempt() {
        // One disk-space attempt only, so the size step fails fast when the peer is out of reach.
        System.setProperty("upgrade.file.sync.diskspace.retry", "1"); // no 10 s waits between rsync attempts
    }

    @AfterEach
    void clear() {
        // Clears the retry setting and the properties HAChecks writes, so a value left by one test
        // cannot satisfy another test's assertion.
        for (String name : new String[]{"upgrade.file.sync.diskspace.retry", "isMickeyHAEnabled", "isMickeyMultiNodeHAEnabled", "baseBuildNumber"}) {
            System.clearProperty(name);
        }
    }

    static HAChecks run(File home) {
        HAChecks checks = new HAChecks();
        checks.initialize(new PreCheckHandler(home.getAbsolutePath(), home.getAbsolutePath() + "/Patch/", new Properties()),
                new PreCheckErrorHandler(), false, false);
        checks.execute();
        return checks;
    }

    /**
     * Typed on PPMPreChecks so it serves any check class; codes come back in the order they were
     * reported.
     */
    static List<String> codes(PPMPreChecks checks) {
        return checks.getErrors().stream().map(PreCheckErrorObject::getCode).collect(Collectors.toList());
    }

    /** An HA home at build 128800: this node (STATUS ownStatus) and the peer (peerBuild, peerStatus) in FOSNodeDetails. */
    private static File haHome(String ownStatus, long peerBuild, String peerStatus) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/module_startstop-processors.xml",
                "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"x\"/></processors>");
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=localhost\nfos.primary.server=localhost\nrepl.remoteinstallationDir=peer\n");
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        // Status and build are concatenated straight into the SQL text, so a status must not
        // contain a quote.
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('localhost', 128800, '" + ownStatus + "')");
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('127.0.0.1', " + peerBuild + ", '" + peerStatus + "')");
        return home;
    }

    @Test
    void haOffIsSkipped() throws Exception {
        HAChecks checks = run(TestHome.create());
        assertTrue(checks.getErrors().isEmpty());
        assertFalse(checks.isExit());
        assertEquals("false", System.getProperty("isMickeyHAEnabled"));
    }

    @Test
    void haOnRunsEachCheckInOrder() throws Exception {
        // Both nodes are at 128800 with the peer down, so only the SSH and size codes appear. Exit
        // is set, and both properties are recorded.
        HAChecks checks = run(haHome("serving", 128800, "down"));
        assertEquals(List.of("2310", "2324"), codes(checks)); // peer not reachable over SSH, sizes unknown
        assertTrue(checks.isExit());
        assertEquals("true", System.getProperty("isMickeyHAEnabled"));
        assertEquals("128800", System.getProperty("baseBuildNumber"));
        assertTrue(checks.getErrors().get(0).getErrorMessage().contains("127.0.0.1"));
    }

    @Test
    void buildMismatchAndAlivePeerAreReported() throws Exception {
        HAChecks checks = run(haHome("alive", 128700, "alive"));
        List<String> codes = codes(checks);
        assertEquals(List.of("2304", "2307"), codes.subList(0, 2), codes.toString());
        assertTrue(checks.getErrors().get(0).getErrorMessage().contains("127.0.0.1 - 128700"), checks.getErrors().get(0).getErrorMessage());
    }

    @Test
    void previousFileSyncFailure() throws Exception {
        // Each case pairs a reSyncStatus with its expected code: 1 gives 2314 and 2 gives 2315,
        // and the failure file stays. 0 adds no code and the file is deleted.
        for (String[] c : new String[][]{{"1", "2314"}, {"2", "2315"}, {"0", null}}) {
            File home = haHome("serving", 128800, "down");
            File failure = TestHome.write(home, "conf/fos_filesync_failure_details.properties", "fos.filesync.reSyncStatus=" + c[0] + "\n");
            List<String> codes = codes(run(home));
            // Any extra code sits between the SSH code and the size code.
            assertEquals(c[1] == null ? List.of("2310", "2324") : List.of("2310", c[1], "2324"), codes); // status 0: handled, file deleted
            assertEquals(c[1] != null, failure.exists(), c[0]);
        }
    }

    /**
     * namesAndContents alternates entry name and text. Content is written with the platform
     * default charset.
     */
    private static void zip(File file, String... namesAndContents) throws Exception {
        file.getParentFile().mkdirs();
        // Closing the stream writes the zip's central directory; without try-with-resources the
        // archive could not be read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
    }

    /** The upgrade health check takes the UM scripts and classes out of the PPM named in ppm.properties; missing items are skipped. */
    @Test
    void upgradeHealthCheckAppliesUMRestartChanges() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        TestHome.write(home, "UpgradeManager/ppm.properties", "PPM_NAME=sp.ppm\n");
        String cls = "com/manageengine/itom/upgrade/standalone/UMRestart.class";
        // The PPM holds the wrapper script, the service script under its _new name, and the new
        // UMRestart class under tmppatchclasses/umrestartnewui. UpdateManager.sh is absent on
        // purpose, to exercise the skip.
        zip(new File(home, "UpgradeManager/sp.ppm"), "bin/UpdateManagerWrapper.sh", "wrapper", "bin/UpgradeManagerService_new.sh", "service",
                "tmppatchclasses/umrestartnewui/" + cls, "new");
        File jar = new File(home, "UpgradeManager/dependents/ITOMUpgradeManager.jar");
        // The existing jar carries a manifest, the old class and an unrelated entry, so the
        // asserts below can show that only the class is replaced.
        zip(jar, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: UMRestart\n\n", cls, "old", "kept.txt", "kept");
        // A java file under jre/bin, which ends up copied into UpgradeManager/jre.
        TestHome.write(home, "jre/bin/java", "java");
        // A static flag is global for the JVM, hence the finally that resets it even when the
        // assertion fails.
        SHCConstants.IS_UPGRADE_SHC = true;
        try {
            assertTrue(run(home).getErrors().isEmpty());
        } finally {
            SHCConstants.IS_UPGRADE_SHC = false;
        }
        assertEquals("wrapper", Files.readString(new File(home, "bin/UpdateManagerWrapper.sh").toPath()));
        assertTrue(new File(home, "bin/UpdateManagerWrapper.sh").canExecute());
        // The service script lands without its _new suffix.
        assertEquals("service", Files.readString(new File(home, "bin/UpgradeManagerService.sh").toPath()));
        assertFalse(new File(home, "bin/UpdateManager.sh").exists()); // not in the PPM: skipped
        try (JarFile updated = new JarFile(jar)) {
            // The class now holds the PPM's content, while kept.txt and the Main-Class attribute
            // survive the rewrite.
            assertEquals("new", new String(updated.getInputStream(updated.getEntry(cls)).readAllBytes()));
            assertEquals("kept", new String(updated.getInputStream(updated.getEntry("kept.txt")).readAllBytes()));
            assertEquals("UMRestart", updated.getManifest().getMainAttributes().getValue("Main-Class"));
        }
        assertTrue(new File(home, "UpgradeManager/jre/bin/java").isFile());
        // Marker file that the UM restart changes were applied.
        assertTrue(new File(home, "Patch/UMRestartChanges_Applied.txt").isFile());
    }
}
