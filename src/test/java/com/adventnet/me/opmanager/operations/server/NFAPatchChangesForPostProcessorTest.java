/*
 * Runs NFAPatchChangesForPostProcessor's ID migration by itself on a seeded database. It checks
 * that a favorite report's device link and its deviceID parameter move together to the interface's
 * new ID. The seed ties collector 3, router 1, interface 100 and favorite report 7 together, and
 * clearEdition removes proType afterwards.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The flow module's steps of the OPM install (OpmPatchPostProcessor's installPostPostProcessChanges), each run on its own. */
class NFAPatchChangesForPostProcessorTest {

    @AfterEach
    void clearEdition() {
        System.clearProperty("proType");
    }

    @Test
    void idMigrationShiftsTheFavoriteReportsDeviceParamWithItsInterface() throws Exception {
        File home = TestHome.createWithDatabase();
        // The flow conf and edition this migration runs with, both written before it starts.
        TestHome.write(home, "conf/netflow/nfa.properties", "WORKING_MODE=2\n");
        System.setProperty("proType", "NFADE");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO Collector_Properties (COLLECTOR_ID) VALUES (3)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO NetFlow_Router VALUES (1)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO NetFlow_Interface VALUES (100, 1)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO NFA_FavoriteReportToDevice VALUES (7, 100)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO NFA_FavoriteReportParams VALUES (7, 'deviceID', '100')");
        // Both tables must hold the same new value, so the migration has to rewrite the text
        // parameter along with the numeric DEVICE_ID column.
        new NFAPatchChangesForPostProcessor().startNFAIDMigration();
        // Collector 3's interfaces start at 30,005,000,000.
        assertEquals(List.of("30005000000"), TestHome.column("SELECT DEVICE_ID FROM NFA_FavoriteReportToDevice"));
        assertEquals(List.of("30005000000"), TestHome.column("SELECT PARAM_VALUE FROM NFA_FavoriteReportParams"));
    }
}
