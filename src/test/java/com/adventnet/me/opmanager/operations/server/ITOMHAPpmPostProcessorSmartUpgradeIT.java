/*
 * Runs ITOMHAPpmPostProcessor's install on an HA home that also lists DR primary and secondary
 * servers, using the fixtures of ITOMHAPpmPostProcessorTest. The smart-upgrade path depends on the
 * environment variable isSmartUpgrade, which a Java test cannot set for its own process. The first
 * assertion therefore fails at once when the build has not supplied it. The test checks which
 * FOSParams rows install adds and which HADRNODEPROPERTIES keys it removes.
 */
package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.operations.server.ITOMHAPpmPostProcessorTest.FOS_PARAMS;
import static com.adventnet.me.opmanager.operations.server.ITOMHAPpmPostProcessorTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HA post-processor on a multi-node smart upgrade; the build runs it with the environment variable isSmartUpgrade=true. */
class ITOMHAPpmPostProcessorSmartUpgradeIT {

    @AfterEach
    void clearSwitches() {
        // Reuses the shared clearSwitches, which only clears system properties, so a fresh
        // instance resets the same switches.
        new ITOMHAPpmPostProcessorTest().clearSwitches();
    }

    @Test
    void multiNodeSmartUpgradeFlagsDrNodesAndCleansMigrationEntries() throws Exception {
        assertEquals("true", System.getenv("isSmartUpgrade"));
        File home = ITOMHAPpmPostProcessorTest.haHome("ipaddr=127.0.0.1\nfos.primary.server=127.0.0.1\n"
                + "fos.secondary.server=127.0.0.1\nfos.dr.primary.server=localhost\nfos.dr.secondary.server=localhost\n");
        // Two migration keys plus NODE_ROLE. After install only NODE_ROLE may remain.
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO HADRNODEPROPERTIES VALUES ('IS_MIGRATION_NEEDED', 'true'), "
                + "('MIGRATION_PROPERTIES', 'x'), ('NODE_ROLE', 'primary')");
        System.setProperty("isMickeyMultiNodeHAEnabled", "true");
        System.setProperty("isPgsql", "true");
        System.setProperty("baseBuildNumber", "128800");
        assertEquals(1, new ITOMHAPpmPostProcessor().install(ITOMHAPpmPostProcessorTest.props(home)));
        // A tray flag for the secondary and both DR nodes, and a conf-update flag for all four
        // nodes. PORT is the haHome row, left unchanged.
        assertEquals(Map.of("PORT", "8080", "SYNC_TRAYICON_IN_SECONDARY", "true", "SYNC_TRAYICON_IN_DR_PRIMARY", "true",
                "SYNC_TRAYICON_IN_DR_SECONDARY", "true", "CONF_UPDATE_IN_PRIMARY", "true", "CONF_UPDATE_IN_SECONDARY", "true",
                "CONF_UPDATE_IN_DR_PRIMARY", "true", "CONF_UPDATE_IN_DR_SECONDARY", "true"), rows(FOS_PARAMS));
        assertEquals(Map.of("NODE_ROLE", "primary"), rows("SELECT KEY, VALUE FROM HADRNODEPROPERTIES"));
    }
}
