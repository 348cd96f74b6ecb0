/*
 * Tests ITOMHAPpmPostProcessor's install and revert on homes with HA off and on, and provides
 * fixtures that other tests in this package reuse. haHome sets up an installed HA node, sql and
 * rows reach the test database through RelationalAPI, and props builds the install properties.
 * Which FOSParams rows install writes depends on the itom_fos.conf keys and on the baseBuildNumber
 * system property. Each case changes one of these and compares the whole table.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HA post-processor as the host calls it on a home with HA off or on. */
class ITOMHAPpmPostProcessorTest {

    /**
     * The system properties these tests set. They are package-visible so the IT clears the same
     * set through clearSwitches.
     */
    static final String[] SWITCHES = {"isMickeyHAEnabled", "isMickeyMultiNodeHAEnabled", "isPPM", "isPgsql", "baseBuildNumber"};
    /**
     * A two-column query, so rows maps each param name to its value.
     */
    static final String FOS_PARAMS = "SELECT PARAM_NAME, PARAM_VALUE FROM FOSParams";

    @AfterEach
    void clearSwitches() {
        for (String name : SWITCHES) {
            System.clearProperty(name);
        }
    }

    static Properties props(File home) {
        Properties props = new Properties();
        props.setProperty("home", home.getAbsolutePath());
        props.setProperty("patchversion", "12.8.101");
        return props;
    }

    /** A home with HA on, its itom_fos.conf and one FOSParams row, as an installed node has. */
    static File haHome(String fosConf) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/itom_fos.conf", fosConf);
        // The audit log that install copies to logs/ppm_auditlogs.
        TestHome.write(home, "Patch/12_9_Migration_Backup/ppm_auditlogs/itomproductupgrade.csv", "start\n");
        sql("INSERT INTO FOSParams VALUES (1, 'PORT', '8080')");
        // HA is switched on by system property, and clearSwitches removes it after each test.
        System.setProperty("isMickeyHAEnabled", "true");
        return home;
    }

    static void sql(String statement) throws Exception {
        // Each statement gets its own connection, and try-with-resources closes both even when
        // execute throws.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute(statement);
        }
    }

    /** The rows of a two-column table as name to value. */
    static Map<String, String> rows(String query) throws Exception {
        // A TreeMap sorted by name. A repeated name keeps the last row read, and toString always
        // gives the same order, for example {7=7}, which tests compare as strings.
        Map<String, String> rows = new TreeMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    void installWithHaOffCleansUpAndCopiesTheAuditLogs() throws Exception {
        // No database here. With HA off, install deletes the progress file and the tray backups,
        // leaves bin/run.sh present from the run.sh_bkp written below, and copies the audit log.
        File home = TestHome.create();
        System.setProperty("isPPM", "true");
        TestHome.write(home, "UpgradeManager/ppm_progress.properties", "progress=99\n");
        TestHome.write(home, "Patch/TrayIconsBkp/tray.exe", "x");
        TestHome.write(home, "Patch/trayIconState.properties", "state=on\n");
        TestHome.write(home, "bin/run.sh_bkp", "#!/bin/sh\n");
        TestHome.write(home, "Patch/12_9_Migration_Backup/ppm_auditlogs/itomproductupgrade.csv", "start\n");
        assertEquals(1, new ITOMHAPpmPostProcessor().install(props(home)));
        assertFalse(new File(home, "UpgradeManager/ppm_progress.properties").exists());
        assertFalse(new File(home, "Patch/TrayIconsBkp/tray.exe").exists());
        assertFalse(new File(home, "Patch/trayIconState.properties").exists());
        assertTrue(new File(home, "bin/run.sh").exists());
        assertTrue(new File(home, "logs/ppm_auditlogs/itomproductupgrade.csv").exists());
    }

    @Test
    void installWithHaOnFlagsTheOtherNodes() throws Exception {
        File home = haHome("ipaddr=127.0.0.1\nfos.primary.server=127.0.0.1\nfos.secondary.server=127.0.0.1\n"
                + "publicIP.enabled=true\npublicIP.netmask=255.255.0.0\n");
        System.setProperty("baseBuildNumber", "128500");
        assertEquals(1, new ITOMHAPpmPostProcessor().install(props(home)));
        assertEquals(Map.of("PORT", "8080", "SUBNET_MASK", "255.255.0.0", "SYNC_TRAYICON_IN_SECONDARY", "true",
                "CONF_UPDATE_IN_PRIMARY", "true", "CONF_UPDATE_IN_SECONDARY", "true"), rows(FOS_PARAMS));
        assertTrue(new File(home, "logs/ppm_auditlogs/itomproductupgrade.csv").exists());
    }

    @Test
    void installWithoutPrimaryServerSkipsTheTrayFlags() throws Exception {
        // With no fos.primary.server, no SYNC_TRAYICON row is written, but both CONF_UPDATE rows
        // still are.
        File home = haHome("ipaddr=127.0.0.1\nfos.secondary.server=127.0.0.1\n");
        System.setProperty("baseBuildNumber", "128800");
        assertEquals(1, new ITOMHAPpmPostProcessor().install(props(home)));
        assertEquals(Map.of("PORT", "8080", "CONF_UPDATE_IN_PRIMARY", "true", "CONF_UPDATE_IN_SECONDARY", "true"),
                rows(FOS_PARAMS));
    }

    @Test
    void installWithoutBaseBuildNumberSkipsOnlyTheBuildGatedFlags() throws Exception {
        File home = haHome("ipaddr=127.0.0.1\nfos.primary.server=127.0.0.1\nfos.secondary.server=127.0.0.1\npublicIP.enabled=true\n");
        // publicIP.enabled is on, but with no baseBuildNumber and no netmask no SUBNET_MASK row
        // appears. The tray and conf flags stay.
        assertEquals(1, new ITOMHAPpmPostProcessor().install(props(home)));
        assertEquals(Map.of("PORT", "8080", "SYNC_TRAYICON_IN_SECONDARY", "true", "CONF_UPDATE_IN_PRIMARY", "true",
                "CONF_UPDATE_IN_SECONDARY", "true"), rows(FOS_PARAMS));
        assertTrue(new File(home, "logs/ppm_auditlogs/itomproductupgrade.csv").exists());
    }

    @Test
    void revertRunsTheParentOnlyWithHaOn() throws Exception {
        File home = TestHome.create();
        // With no processors file, revert returns 1 without running the parent. An HA entry makes
        // the parent run, and it returns 9 until itom_fos.conf exists.
        assertEquals(1, new ITOMHAPpmPostProcessor().revert(props(home)));
        TestHome.write(home, "conf/module_startstop-processors.xml",
                "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"x\"/></processors>");
        // HA on: the parent's revert needs the node's failover conf, and its result is returned.
        assertEquals(9, new ITOMHAPpmPostProcessor().revert(props(home)));
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=127.0.0.1\nfos.primary.server=127.0.0.1\n");
        assertEquals(1, new ITOMHAPpmPostProcessor().revert(props(home)));
    }
}
