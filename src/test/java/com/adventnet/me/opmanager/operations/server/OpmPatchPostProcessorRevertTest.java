/*
 * Tests OpmPatchPostProcessor's preRevert and revertPatch on homes set up as after an install. It
 * checks return values, restored conf and FIPS files, database state and audit output.
 * installedHome records build 128800 as current and 128700 as previous. revert runs the needed
 * order: preRevert, then ConfFileChanges.updateChanges to put server.xml in its installed state,
 * then revertPatch. keepStreams sets the transaction timeout to 0, so a revert that changes it
 * shows 600000, and restore puts streams and switches back.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.tools.confchanges.ServerXmlSessionManagerChanges;
import com.adventnet.persistence.DataAccess;
import com.zoho.cp.TxMgr;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OPM post-processor's preRevert and revertPatch as the host calls them. */
class OpmPatchPostProcessorRevertTest {

    /**
     * The switches that installedHome, the tests or the processor set, cleared after every test.
     */
    static final String[] SWITCHES = {"isAllowDBChanges", "isStartDBServer", "is.qpm.pre.check.skip.enabled", "BaseBuildNumber",
        "ppmBuildNumber", "skipOpmPreProcessor", "JAVAHOME", "isCstoreExtensionFilesCopied"};
    /**
     * The unpatched server.xml, which assertConfAndAuditReverted expects back exactly.
     */
    static final String SERVER_XML = "<Server><Service><Engine><Host name=\"localhost\"><Context path=\"\" reloadable=\"true\"/></Host></Engine></Service></Server>\n";
    /**
     * Pairs the build with a constant 0 so that rows returns a one-entry map, such as {128700=0}.
     */
    static final String BUILD = "SELECT CURRENT_BUILD_VERSION, 0 FROM BuildDetails";

    private PrintStream out;
    private PrintStream err;

    @BeforeEach
    void keepStreams() {
        out = System.out;
        err = System.err; // preRevert sends both to its log
        ((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(0);
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
        for (String name : SWITCHES) {
            System.clearProperty(name);
        }
    }

    static Properties props(File home) {
        // Adds context BE to the shared props so that the patch backup under Patch/12.8.101/BE is
        // found.
        Properties props = ITOMHAPpmPostProcessorTest.props(home);
        props.setProperty("context", "BE");
        return props;
    }

    /** An installed home: previous build 128700 in the patch's backup, a revert SQL file and server.xml under the conf change. */
    static File installedHome() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        TestHome.write(home, "Patch/12.8.101/BE/conf/buildinfo.properties", "buildnumber=128700\n");
        TestHome.write(home, "conf/OpManager/conf-files.xml", "<conf-files><conf-file url=\"conf/server.xml\" processor=\""
                + ServerXmlSessionManagerChanges.class.getName() + "\"/></conf-files>\n");
        TestHome.write(home, "conf/server.xml", SERVER_XML);
        // The revert SQL for 128800 sets the build back to 128700. The DB-changes test expects
        // that value, and the other test expects 128800 unchanged.
        TestHome.write(home, "conf/OpManager/dbmigration/postgres/revert/128800.sql", "UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 128700");
        // Backs up the password the test database already uses. A revert with DB changes deletes
        // this backup.
        TestHome.write(home, "Patch/db_credentials_bkp.properties", "password=" + PostInvocationUtil.getInstance().getDBConnectionProps().getProperty("password") + "\n");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO BuildDetails VALUES (128800)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO RestApiConfig VALUES (1)");
        // The pre-check skip switch, plus the 128700 and 128800 range that revert writes to
        // skip_qpm_pre_check.properties.
        System.setProperty("is.qpm.pre.check.skip.enabled", "true");
        System.setProperty("BaseBuildNumber", "128700");
        System.setProperty("ppmBuildNumber", "128800");
        return home;
    }

    /** preRevert, then the conf change as the install left it, then revertPatch. */
    static void revert(File home) throws Exception {
        OpmPatchPostProcessor processor = new OpmPatchPostProcessor();
        // preRevert must return 1 before the conf change and revertPatch run.
        assertEquals(1, processor.preRevert(props(home)));
        // Applies the conf change so server.xml carries the Manager element that revertPatch has
        // to undo.
        new ConfFileChanges().updateChanges(128700, new Properties());
        assertTrue(Files.readString(home.toPath().resolve("conf/server.xml")).contains("<Manager"));
        processor.revertPatch(props(home));
    }

    static String read(File home, String path) throws Exception {
        return Files.readString(home.toPath().resolve(path));
    }

    @Test
    void preRevertReturnsTheParentsStatus() throws Exception {
        File home = TestHome.createWithDatabase();
        assertEquals(9, new OpmPatchPostProcessor().preRevert(props(home))); // no backup of the patch
        // preRevert has replaced System.out, so it differs from the saved stream; restore puts the
        // saved one back.
        assertNotSame(out, System.out);
        assertEquals("true", System.getProperty("skipOpmPreProcessor"));
        // A CStore library kept in the patch backup. With isCstoreExtensionFilesCopied true,
        // preRevert copies it to pgsql/lib.
        TestHome.write(home, "Patch/12.8.101/BE/lib/cstore/cstore.so", "kept");
        System.setProperty("isCstoreExtensionFilesCopied", "true");
        assertEquals(1, new OpmPatchPostProcessor().preRevert(props(home)));
        assertEquals("kept", read(home, "pgsql/lib/cstore.so")); // CStore files put back
    }

    @Test
    void preRevertReturnsOneWhenAStepThrows() throws Exception {
        File home = TestHome.create(); // no database_params.conf to load
        // With no database_params.conf, a step throws. preRevert still returns 1 and never sets
        // skipOpmPreProcessor.
        assertEquals(1, new OpmPatchPostProcessor().preRevert(props(home)));
        assertNull(System.getProperty("skipOpmPreProcessor"));
    }

    @Test
    void revertWithDBChangesRunsTheDBStepsAndRestoresTheFipsFiles() throws Exception {
        File home = installedHome();
        // Both DB switches on: the 128700 versions of the fips wrapper and cipher files replace
        // the current ones, and fips_new and the failure marker are deleted.
        System.setProperty("isAllowDBChanges", "true");
        System.setProperty("isStartDBServer", "true");
        TestHome.write(home, "conf/fips_128700_wrapper.conf", "wrapper=old\n");
        TestHome.write(home, "conf/itom_ciphers_128700.properties", "ciphers=old\n");
        TestHome.write(home, "conf/fips_wrapper.conf", "wrapper=new\n");
        TestHome.write(home, "lib/fips_new/a.jar", "x");
        TestHome.write(home, "Patch/fips-failed.txt", "x");
        revert(home);

        assertEquals("wrapper=old\n", read(home, "conf/fips_wrapper.conf"));
        assertEquals("ciphers=old\n", read(home, "conf/itom_ciphers.properties"));
        assertFalse(new File(home, "conf/fips_128700_wrapper.conf").exists());
        assertFalse(new File(home, "lib/fips_new").exists());
        assertFalse(new File(home, "Patch/fips-failed.txt").exists());
        assertFalse(new File(home, "Patch/db_credentials_bkp.properties").exists()); // credentials restored
        // 600000 shows that revert changed the timeout that keepStreams had set to 0.
        assertEquals(600000, ((TxMgr) DataAccess.getTransactionManager()).getTransactionTimeout());
        assertEquals("{128700=0}", ITOMHAPpmPostProcessorTest.rows(BUILD).toString());
        // The DB revert empties RestApiConfig.
        assertTrue(ITOMHAPpmPostProcessorTest.rows("SELECT ID, ID FROM RestApiConfig").isEmpty());
        assertConfAndAuditReverted(home);
    }

    @Test
    void revertWithoutDBChangesOnlyRevertsTheConfAndLeavesFipsAlone() throws Exception {
        File home = installedHome();
        TestHome.write(home, "conf/fips_wrapper.conf", "wrapper=new\n");
        TestHome.write(home, "lib/fips_new/a.jar", "x");
        revert(home);

        // Without the DB switches, the FIPS files, credentials backup, timeout, build and
        // RestApiConfig stay as they were. Only the conf and audit are reverted.
        assertEquals("wrapper=new\n", read(home, "conf/fips_wrapper.conf"));
        assertTrue(new File(home, "lib/fips_new/a.jar").exists());
        assertTrue(new File(home, "Patch/db_credentials_bkp.properties").exists());
        assertEquals(0, ((TxMgr) DataAccess.getTransactionManager()).getTransactionTimeout());
        assertEquals("{128800=0}", ITOMHAPpmPostProcessorTest.rows(BUILD).toString());
        assertEquals("{1=1}", ITOMHAPpmPostProcessorTest.rows("SELECT ID, ID FROM RestApiConfig").toString());
        assertConfAndAuditReverted(home);
    }

    static void assertConfAndAuditReverted(File home) throws Exception {
        assertEquals(SERVER_XML, read(home, "conf/server.xml"));
        // The range is followed by a comma and a space, so the check also expects the separator
        // written after 128700-128800.
        assertTrue(read(home, "conf/skip_qpm_pre_check.properties").contains("qpm.pre.check.skip.revert.versions=128700-128800, "));
        // The last line of the audit CSV must end in FAILURE.
        assertTrue(read(home, "Patch/12_9_Migration_Backup/ppm_auditlogs/ppmpatchentry.csv").endsWith("; FAILURE\n"));
    }
}
