/*
 * Drives the patch post-processor against a temporary home and its test database, then checks the
 * files and rows each install step leaves behind. Tests build a home through home() and either
 * call postInstall directly or go through install(), which records the previous build in the patch
 * backup, optionally allows database changes, and runs preInstall before installPatch as the host
 * does. System streams and the switch properties are process-wide, so they are saved before each
 * test and restored or cleared after it.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Steps of the OPM install as the host reaches them. */
class OpmPatchPostProcessorStepsTest {

    /**
     * The streams as they stood before the test, kept so restore() can put them back whatever the
     * steps under test did to System.out and System.err.
     */
    private PrintStream out;
    private PrintStream err;

    @BeforeEach
    void keepStreams() {
        out = System.out;
        err = System.err;
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
        // Clears each switch the revert test lists, so a property set by one test does not change
        // what the next one sees.
        for (String name : OpmPatchPostProcessorRevertTest.SWITCHES) {
            System.clearProperty(name);
        }
    }

    /**
     * A database-backed home with the ancillary locale folders added, the starting point for every
     * install here.
     */
    static File home() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.addAncillaryLocales(home);
        return home;
    }

    @Test
    void postInstallWritesItsMarkersOnlyWhenNotSkipped() throws Exception {
        File home = home();
        // With 9 as the second argument postInstall does nothing visible: neither the applied
        // marker nor the checker file appears. The call with 0 below writes both.
        new OpmPatchPostProcessor().postInstall(OpmPatchPostProcessorRevertTest.props(home), 9);
        assertFalse(new File(home, "ppm-applied.txt").exists());
        assertFalse(new File(home, "conf/OpManager/TablePopulationChecker.properties").exists());

        // A checker file that already exists is edited rather than replaced:
        // schedulePopulationChecker=true is added, deletePreviousDBEntries goes from false to
        // true, and the unrelated key kept=1 survives.
        TestHome.write(home, "conf/OpManager/TablePopulationChecker.properties", "deletePreviousDBEntries=false\nkept=1\n");
        new OpmPatchPostProcessor().postInstall(OpmPatchPostProcessorRevertTest.props(home), 0);
        assertTrue(new File(home, "ppm-applied.txt").exists());
        String checker = Files.readString(home.toPath().resolve("conf/OpManager/TablePopulationChecker.properties"));
        assertTrue(checker.contains("schedulePopulationChecker=true"));
        assertTrue(checker.contains("deletePreviousDBEntries=true"));
        assertTrue(checker.contains("kept=1"));
    }

    /** A home whose patch backup names the previous build; the host runs preInstall, then installPatch. */
    static File install(int previous, boolean dbChanges, String... files) throws Exception {
        return install(home(), previous, dbChanges, files);
    }

    static File install(File home, int previous, boolean dbChanges, String... files) throws Exception {
        // This backup buildinfo carries the previous build that the build-gated steps are compared
        // against.
        TestHome.write(home, "Patch/12.8.101/BE/conf/buildinfo.properties", "buildnumber=" + previous + "\n");
        // files alternates path and content, so it must hold an even count; an odd count fails on
        // files[i + 1] with an index error.
        for (int i = 0; i < files.length; i += 2) {
            TestHome.write(home, files[i], files[i + 1]);
        }
        // A system property stays set for the rest of the JVM unless cleared, which is why
        // restore() clears the switches.
        if (dbChanges) {
            System.setProperty("isAllowDBChanges", "true");
        }
        OpmPatchPostProcessor processor = new OpmPatchPostProcessor();
        // preInstall runs before installPatch, the order the host uses.
        processor.preInstall(OpmPatchPostProcessorRevertTest.props(home));
        processor.installPatch(OpmPatchPostProcessorRevertTest.props(home));
        return home;
    }

    @Test
    void installTailEditsWrapperConfAndAddsTheExtUser() throws Exception {
        // The first two classpath entries are the jars the step removes; lib/a.jar must stay in
        // both wrapper confs.
        String wrapper = "wrapper.java.classpath.1=lib/log4j-1.2-api-2.17.2.jar\nwrapper.java.classpath.2=lib/concurrent.jar\nwrapper.java.classpath.3=lib/a.jar\n";
        File home = install(128400, false, "conf/wrapper.conf", wrapper, "conf/wrapper_linux.conf", wrapper,
                "conf/OpManager/POSTGRESQL/database_params.conf", "url=x\n");
        for (String conf : new String[] {"conf/wrapper.conf", "conf/wrapper_linux.conf"}) {
            String edited = Files.readString(home.toPath().resolve(conf));
            assertFalse(edited.contains("log4j-1.2-api-2.17.2.jar"), edited);
            assertFalse(edited.contains("concurrent.jar"), edited);
            assertTrue(edited.contains("lib/a.jar"), edited);
        }
        // The ext user line is appended after url=x in the per-database conf, and the top-level
        // database_params.conf ends with the same line.
        assertEquals("url=x\next_username=extuser\n", Files.readString(home.toPath().resolve("conf/OpManager/POSTGRESQL/database_params.conf")));
        assertTrue(Files.readString(home.toPath().resolve("conf/database_params.conf")).endsWith("ext_username=extuser\n"));
    }

    @Test
    void fipsMigrationFlagsAJarItCannotStage() throws Exception {
        // From 128720, with bcutil-fips.jar absent from tools/fips/lib, the migration still stages
        // the jars it has into lib/fips_new and leaves Patch/fips-failed.txt as its failure flag.
        File home = install(128720, false, "lib/fips/bc-fips.jar", "old", "conf/fips_wrapper.conf", "wrapper=x\n",
                "conf/itom_ciphers.properties", "ciphers=TLS_A\n", "tools/fips/lib/bc-fips.jar", "a", "tools/fips/lib/bcpkix-fips.jar", "b",
                "tools/fips/lib/bctls-fips.jar", "c"); // no bcutil-fips.jar
        assertTrue(new File(home, "lib/fips_new/bctls-fips.jar").exists());
        assertTrue(new File(home, "Patch/fips-failed.txt").exists());
    }

    static String npsBuildAfterInstallFrom(int previous) throws Exception {
        File home = home();
        // The row starts at 2106 and any gated step that runs overwrites it with 3000, so the
        // returned map shows whether a step ran.
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO System_Properties VALUES ('NPS', 'NPS_PPM_BUILD', '2106')");
        install(home, previous, true, "conf/OpManager/do/UIPages.xml", "<data><UIPages PAGE_ID=\"1\" PAGE_NAME=\"Home\"/></data>\n");
        return ITOMHAPpmPostProcessorTest.rows("SELECT PARAMETER, PARAMVALUE FROM System_Properties WHERE PARAMETER = 'NPS_PPM_BUILD'").toString();
    }

    @Test
    void buildGatedStepRunsOnlyBelowItsThreshold() throws Exception {
        // 128627 is below the 128628 gate, so the row becomes 3000. At 128628 no gate is below it,
        // so 2106 stays.
        assertEquals("{NPS_PPM_BUILD=3000}", npsBuildAfterInstallFrom(128627));
        assertEquals("{NPS_PPM_BUILD=2106}", npsBuildAfterInstallFrom(128628));
        // From 128540 the gates below 128552, 128611, 128626 and 128628 each set it; the last written wins.
        assertEquals("{NPS_PPM_BUILD=3000}", npsBuildAfterInstallFrom(128540));
    }

    @Test
    void flowModuleReloadsTheAutonomousSystemsFromItsXml() throws Exception {
        File home = home();
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO AutonomousSystems VALUES (1, 'old')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO AS_IPInfo VALUES (1, '192.0.2.0')");
        TestHome.write(home, "conf/netflow/NetFlowASNames.xml", "<data><AutonomousSystems AS_ID=\"2\" AS_NAME=\"two\"/>"
                + "<AutonomousSystems AS_ID=\"3\" AS_NAME=\"three\"/></data>\n");
        // The table is reloaded from NetFlowASNames.xml: the old AS 1 is replaced by AS 2 and 3,
        // AS_IPInfo is emptied, and DUMP_ASIP_AFTER_PPM=true is stored under the Application
        // category.
        NFAPatchChangesForPostProcessor.getInstance().updateAutonomousSystem();
        assertEquals("{2=two, 3=three}", ITOMHAPpmPostProcessorTest.rows("SELECT AS_ID, AS_NAME FROM AutonomousSystems").toString());
        assertTrue(ITOMHAPpmPostProcessorTest.rows("SELECT AS_ID, IP FROM AS_IPInfo").isEmpty());
        assertEquals("{DUMP_ASIP_AFTER_PPM=true}", ITOMHAPpmPostProcessorTest.rows(
                "SELECT PARAMETER, PARAMVALUE FROM System_Properties WHERE CATEGORY = 'Application'").toString());
    }
}
