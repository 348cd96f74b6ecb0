/*
 * Runs FosPpmPreProcessor and FosPpmPostProcessor through install and revert on temporary homes.
 * It checks their return values, the system properties they set, the files they write and the
 * database rows they change. The pre-processor keys on the isMickeyFosEnabled system property. The
 * post-processor's revert keys on an FOS entry in module_startstop-processors.xml. failoverHome
 * builds the primary-node setup that the post-install reads. System properties and the install
 * context are process-wide, so clear runs after every test to keep one test's switches from
 * steering the next.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.UpdateManagerUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The failover pre- and post-processor as the host calls them; the peer is 127.0.0.1 in the home's conf and FOSNodeDetails. */
class FosPpmProcessorsTest {

    /**
     * A processors file that names only the FOS processor. A successful post-install replaces it
     * with an HA entry, so the tests write it again before every further install.
     */
    private static final String FOS_XML = "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\" CLASSNAME=\"x\"/></processors>";

    @AfterEach
    void clear() {
        // Every system property that these tests or the processors set. Leaving one behind would
        // change which branch the next test takes.
        for (String name : new String[]{"isMickeyFosEnabled", "fos.isppm", "skipOpmPreProcessor", "baseBuildNumber", "isPPM", "proType"}) {
            System.clearProperty(name);
        }
        // Reinitialises the install context with empty properties, so the next test starts with
        // nothing left from this one.
        UpdateManagerUtil.initializeForInstall(new Properties()); // no install context left behind
    }

    /**
     * The properties the host passes to install and revert. Patch version 12.8.101 and context BE
     * pick the patch paths, such as Patch/12.8.101 and patch/12.8.101/pushChanges.txt.
     */
    private static Properties props(File home) {
        Properties props = new Properties();
        props.setProperty("home", home.getPath());
        props.setProperty("patchversion", "12.8.101");
        props.setProperty("context", "BE");
        props.setProperty("mode", "false");
        return props;
    }

    /** A failover home: this node localhost (primary), the peer 127.0.0.1, both at build 128800; the home now at 128900. */
    private static File failoverHome(boolean peerRow) throws Exception {
        // Uses createWithDatabase rather than create because the post-install reads and updates
        // the ServerStatus, FOSParams and FOSNodeDetails tables.
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/module_startstop-processors.xml", FOS_XML);
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=localhost\nfos.primary.server=localhost\nfos.secondary.server=127.0.0.1\nrepl.remoteinstallationDir=peer\n");
        // The home's build, 128900, is what localhost's FOSNodeDetails row shows after install,
        // while the peer row keeps 128800.
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128900\n");
        TestHome.write(home, "Patch/inf.xml", "<Patch version=\"12.8.101\"><Context name=\"BE\"><FileGroup><File name=\"conf/a.conf\"/></FileGroup></Context></Patch>");
        // ServerStatus starts at 1, and a successful install must leave it at 7.
        RelationalAPI.getInstance().execute("INSERT INTO ServerStatus (STATUS) VALUES (1)");
        // An existing FOSParams row with ID 1, so the later ORDER BY ID check shows that new
        // params are appended after it.
        RelationalAPI.getInstance().execute("INSERT INTO FOSParams VALUES (1, 'OLD', 'x')");
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('localhost', 128800, 'serving')");
        if (peerRow) {
            RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('127.0.0.1', 128800, 'alive')");
        }
        System.setProperty("isMickeyFosEnabled", "true");
        System.setProperty("baseBuildNumber", "128800");
        return home;
    }


    @Test
    void preProcessorSetsFlagsOnlyWithFailoverAndPassesTheParentsStatus() throws Exception {
        // A home without a database. The pre-processor's flags depend only on isMickeyFosEnabled,
        // not on any table.
        File home = TestHome.create();
        new File(home, "conf/itom_fos.conf").mkdirs(); // unreadable: the parent answers 9
        // With failover off it returns 1 even though the conf is a directory, and it sets neither
        // flag. Compare the 9 it passes on once failover is on.
        assertEquals(1, new FosPpmPreProcessor().install(props(home)));
        assertNull(System.getProperty("fos.isppm"));
        assertNull(System.getProperty("skipOpmPreProcessor"));
        System.setProperty("isMickeyFosEnabled", "true");
        // With failover on, both flags are set even though the parent then answers 9, and that 9
        // is returned.
        assertEquals(9, new FosPpmPreProcessor().install(props(home)));
        assertEquals("true", System.getProperty("fos.isppm"));
        assertEquals("true", System.getProperty("skipOpmPreProcessor"));
        // Revert passes the parent's result through the same way. Deleting the directory removes
        // the conf entirely, and revert then returns 1.
        assertEquals(9, new FosPpmPreProcessor().revert(props(home)));
        Files.delete(new File(home, "conf/itom_fos.conf").toPath());
        assertEquals(1, new FosPpmPreProcessor().revert(props(home)));
    }

    @Test
    void postInstallMirrorsToThePeerAndSwitchesToHa() throws Exception {
        File home = failoverHome(true);
        // VersionHandler is found from this persistence configuration here; the next test passes
        // it as the versionHandler property instead.
        TestHome.write(home, "conf/persistence-configurations.xml",
                "<c><configuration name=\"VersionHandler\" value=\"com.adventnet.mfw.VersionHandler\"/></c>");
        // With the peer row present, install writes pushChanges.txt for the peer and stamps this
        // node with the home's build. It also sets ServerStatus to 7, swaps the FOS processor for
        // HA and appends three FOSParams rows.
        assertEquals(1, new FosPpmPostProcessor().install(props(home)));
        Properties mirror = new Properties();
        mirror.load(Files.newBufferedReader(home.toPath().resolve("patch/12.8.101/pushChanges.txt")));
        assertEquals("127.0.0.1", mirror.getProperty("peerIP"));
        assertEquals("peer", mirror.getProperty("remoteInstallationDir"));
        assertEquals("jre.lock,", mirror.getProperty("toExcludeFiles"));
        assertFalse(new File(home, "sync_patch_dir").exists());
        assertEquals(List.of("localhost 128900", "127.0.0.1 128800"), TestHome.column("SELECT IP || ' ' || BUILD_NUMBER FROM FOSNodeDetails ORDER BY IP DESC"));
        assertEquals(List.of("7"), TestHome.column("SELECT STATUS FROM ServerStatus"));
        String processors = Files.readString(home.toPath().resolve("conf/module_startstop-processors.xml"));
        assertTrue(processors.contains("PROCESSOR_NAME=\"HA\"") && processors.contains("com.zoho.mickey.ha.HAImpl"), processors);
        assertFalse(Files.readString(home.toPath().resolve("conf/customer-config.xml")).contains("fos.conf.file"));
        // The order by ID shows the three new params added after OLD, in exactly this sequence.
        assertEquals(List.of("OLD", "MODULE_STARTSTOP_PROCESSSORS_UPDATE_IN_SECONDARY", "CONF_UPDATE_IN_PRIMARY", "CONF_UPDATE_IN_SECONDARY"),
                TestHome.column("SELECT PARAM_NAME FROM FOSParams ORDER BY ID"));

        // Puts the FOS entry back and drops the persistence configuration. With no VersionHandler
        // to find, install returns 9.
        TestHome.write(home, "conf/module_startstop-processors.xml", FOS_XML);
        Files.delete(home.toPath().resolve("conf/persistence-configurations.xml"));
        assertEquals(9, new FosPpmPostProcessor().install(props(home))); // no VersionHandler
    }

    @Test
    void postInstallWithoutPeerOrItomFosConf() throws Exception {
        // No peer row, so install must skip the mirror: no patch directory appears. It still
        // stamps this node with build 128900.
        File home = failoverHome(false);
        Properties props = props(home);
        props.setProperty("versionHandler", "com.adventnet.mfw.VersionHandler");
        assertEquals(1, new FosPpmPostProcessor().install(props));
        assertFalse(new File(home, "patch").exists());
        assertEquals(List.of("localhost 128900"), TestHome.column("SELECT IP || ' ' || BUILD_NUMBER FROM FOSNodeDetails"));

        // Without the pre-check's baseBuildNumber: the tray flag, the audit log copy and install's result stay.
        TestHome.write(home, "conf/module_startstop-processors.xml", FOS_XML);
        // The audit log that install copies to logs/ppm_auditlogs even on this path.
        TestHome.write(home, "Patch/12_9_Migration_Backup/ppm_auditlogs/itomproductupgrade.csv", "start\n");
        System.clearProperty("baseBuildNumber");
        // With isPPM and proType OPMPLUS set and no baseBuildNumber, install must still return 1
        // and add SYNC_TRAYICON_IN_SECONDARY.
        System.setProperty("isPPM", "true");
        System.setProperty("proType", "OPMPLUS");
        assertEquals(1, new FosPpmPostProcessor().install(props));
        assertTrue(TestHome.column("SELECT PARAM_NAME FROM FOSParams").contains("SYNC_TRAYICON_IN_SECONDARY"));
        assertTrue(new File(home, "logs/ppm_auditlogs/itomproductupgrade.csv").exists());

        TestHome.write(home, "conf/module_startstop-processors.xml", FOS_XML);
        // Without itom_fos.conf, install returns 9 and leaves the FOS entry in place, so no
        // processor switch happens when the conf cannot be read.
        Files.delete(home.toPath().resolve("conf/itom_fos.conf"));
        assertEquals(9, new FosPpmPostProcessor().install(props));
        assertTrue(Files.readString(home.toPath().resolve("conf/module_startstop-processors.xml")).contains("\"FOS\""));
    }

    @Test
    void postRevertRunsTheParentOnlyWithFailover() throws Exception {
        File home = TestHome.create();
        // Revert keys on the processors file. With no FOS entry it returns 1 without calling the
        // parent. With one, the parent runs and returns 9 until itom_fos.conf exists, and 1 after
        // that.
        assertEquals(1, new FosPpmPostProcessor().revert(props(home))); // failover off: the parent, which needs the conf, is not run
        TestHome.write(home, "conf/module_startstop-processors.xml", FOS_XML);
        assertEquals(9, new FosPpmPostProcessor().revert(props(home)));
        TestHome.write(home, "conf/itom_fos.conf", "ipaddr=localhost\nfos.primary.server=localhost\nfos.secondary.server=127.0.0.1\n");
        assertEquals(1, new FosPpmPostProcessor().revert(props(home)));
    }
}
