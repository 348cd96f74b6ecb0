/*
 * Runs FOSChecks through PreCheckHandler and PreCheckErrorHandler on temporary homes, then asserts
 * the ordered error codes, the exit flag and the system properties the checks leave.
 * failoverHome() turns failover on by listing the FOS processor and fixing the current build at
 * 128800. Each test then adds FOSNodeDetails rows and fos confs to steer which checks fail. The
 * disk-space retry property is cut to one attempt before each test and cleared after it.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FOSChecks run through the pre-check framework as the host runs it. */
class FOSChecksTest {

    @BeforeEach
    void oneSizeAttempt() {
        System.setProperty("upgrade.file.sync.diskspace.retry", "1"); // no 10 s waits between rsync attempts
    }

    @AfterEach
    void clear() {
        System.clearProperty("upgrade.file.sync.diskspace.retry");
    }

    private static FOSChecks run(File home) {
        return run(home, false);
    }

    /**
     * initialize must precede execute. The handler gets the home and its Patch folder, and the
     * last flag selects health-check mode.
     */
    private static FOSChecks run(File home, boolean healthCheck) {
        FOSChecks checks = new FOSChecks();
        checks.initialize(new PreCheckHandler(home.getAbsolutePath(), home.getAbsolutePath() + "/Patch/", new Properties()),
                new PreCheckErrorHandler(), false, healthCheck);
        checks.execute();
        return checks;
    }

    /** A home at 128800 with failover on (the FOS processor listed) and its database. */
    private static File failoverHome() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/module_startstop-processors.xml",
                "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\" CLASSNAME=\"x\"/></processors>");
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        return home;
    }

    @Test
    void failoverOffIsSkipped() throws Exception {
        // A plain home without the FOS processor entry produces no errors and no exit, and
        // isMickeyFosEnabled is recorded as false.
        FOSChecks checks = run(TestHome.create());
        assertTrue(checks.getErrors().isEmpty());
        assertFalse(checks.isExit());
        assertEquals("false", System.getProperty("isMickeyFosEnabled"));
    }

    @Test
    void failoverOnWithoutNodeRowsOrConfStopsWithCatalogueMessages() throws Exception {
        File home = failoverHome();
        FOSChecks checks = run(home);
        assertTrue(checks.isExit());
        // Codes are kept in report order, so indexOf on the code list also finds the matching
        // error object.
        List<String> codes = checks.getErrors().stream().map(PreCheckErrorObject::getCode).collect(Collectors.toList());
        assertTrue(codes.contains("2303"), codes.toString());
        PreCheckErrorObject noRows = checks.getErrors().get(codes.indexOf("2303"));
        assertFalse(noRows.getErrorMessage().isBlank());
        // No {0} may be left in the solution, which shows the catalogue text had its arguments
        // filled in.
        assertFalse(noRows.getSolution().contains("{0}"), noRows.getSolution());
    }

    /** This node localhost holds no row at the highest build; the peer 127.0.0.1 is alive; on Linux its UNC share can't be written. */
    @Test
    void peerOnNewerBuildAliveAndUnreachable() throws Exception {
        File home = failoverHome();
        TestHome.write(home, "conf/fos.conf", "ipaddr=localhost\n");
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=localhost\nrepl.remoteinstallationDir=peer\n");
        // This node sits at 128800 and the peer, alive, at 128900, so the peer holds the highest
        // build.
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('localhost', 128800, 'alive')");
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('127.0.0.1', 128900, 'alive')");
        FOSChecks checks = run(home);
        List<String> codes = checks.getErrors().stream().map(PreCheckErrorObject::getCode).collect(Collectors.toList());
        assertEquals(List.of("2304", "2307", "2309", "2324"), codes);
        assertTrue(checks.getErrors().get(0).getErrorMessage().contains("127.0.0.1 - 128900"), checks.getErrors().get(0).getErrorMessage());
        assertTrue(checks.getErrors().get(2).getErrorMessage().contains("peer"));
        assertEquals("128800", System.getProperty("baseBuildNumber"));
    }

    /** Live health check on the standby node localhost: the primary's file sync details hold empty lists. */
    @Test
    void standbyWithEmptySyncDetailsReportsItsOwnError() throws Exception {
        File home = failoverHome();
        TestHome.write(home, "conf/fos.conf", "ipaddr=localhost\n");
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=localhost\nrepl.remoteinstallationDir=peer\n");
        TestHome.write(home, "conf/fos_filesync_details.properties",
                "fos.permission.secondary.syncFiles=\nfos.permission.secondary.extraFiles=\nfos.permission.primary.user=admin\n");
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('localhost', 128800, 'alive')");
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('127.0.0.1', 128800, 'serving')");
        // Health-check mode with the peer serving and the sync lists empty. Only the first two
        // codes are compared; any further ones are not asserted.
        FOSChecks checks = run(home, true);
        List<String> codes = checks.getErrors().stream().map(PreCheckErrorObject::getCode).collect(Collectors.toList());
        assertEquals(List.of("2309", "2322"), codes.subList(0, 2), codes.toString());
    }
}
