/*
 * Tests OpmPatchPostProcessor's preInstall and its install path on database-backed homes. It
 * checks system properties, the server role, fault-table migration, carried-over settings and conf
 * edits. home(previousBuild) puts the current build, 128800, in conf and the build being upgraded
 * from in the patch's BE backup. preInstall reads that older build into the private buildNumber
 * field, which buildNumber reads back by reflection. Most install cases go through
 * OpmPatchPostProcessorStepsTest.install with extra files to write, and streams and switches are
 * saved and restored around each test because they are process-wide.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.tools.confchanges.ServerXmlSessionManagerChanges;
import com.adventnet.nms.util.NmsUtil;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OPM post-processor's preInstall and installPatch as the host calls them. */
class OpmPatchPostProcessorInstallTest {

    /**
     * Every system property that preInstall or install sets here, cleared after each test.
     */
    static final String[] SWITCHES = {"isAllowDBChanges", "JAVAHOME", "skipOpmPreProcessor", "subProductName", "META_DD_XML_CHANGES_DONE",
        "allowDBChangesForPGMigrate", "serverRoleForPGMigrate", "faultMigrationTimestampSuffix", "isCstoreExtensionFilesCopied"};

    /**
     * The streams in place before the test, put back in restore.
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
        for (String name : SWITCHES) {
            System.clearProperty(name);
        }
    }

    static File home(int previousBuild) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        // The previous build, under Patch/12.8.101/BE to match props' patchversion and context.
        // preInstall must keep this value, not the home's 128800.
        TestHome.write(home, "Patch/12.8.101/BE/conf/buildinfo.properties", "buildnumber=" + previousBuild + "\n");
        TestHome.addAncillaryLocales(home);
        return home;
    }

    static int buildNumber(OpmPatchPostProcessor processor) throws Exception {
        // buildNumber is private with no getter, so it is read by reflection. Renaming the field
        // makes getDeclaredField throw NoSuchFieldException.
        Field field = OpmPatchPostProcessor.class.getDeclaredField("buildNumber");
        field.setAccessible(true);
        return field.getInt(processor);
    }

    @Test
    void preInstallKeepsThePreviousBuildAndSetsTheSwitchesAndRole() throws Exception {
        File home = home(128500);
        // subproduct in product.conf becomes subProductName, and a serverRole naming the probe
        // initializer gives server role 2.
        TestHome.write(home, "conf/product.conf", "subproduct=NCM\n");
        TestHome.write(home, "conf/interfaces.conf", "serverRole=com.me.opmanager.extranet.remote.operations.probe.InitializeProbe\n");
        TestHome.write(home, "bin/run.bat", "x");
        OpmPatchPostProcessor processor = new OpmPatchPostProcessor();
        processor.preInstall(OpmPatchPostProcessorRevertTest.props(home));

        assertEquals(128500, buildNumber(processor));
        assertEquals("dummy", System.getProperty("JAVAHOME"));
        assertEquals("true", System.getProperty("skipOpmPreProcessor"));
        assertEquals("NCM", System.getProperty("subProductName"));
        assertEquals("true", System.getProperty("META_DD_XML_CHANGES_DONE")); // isAllowDBChanges unset
        assertEquals(2, NmsUtil.getServerRole());
        // run.bat is deleted on systems whose os.name does not contain windows and kept on
        // Windows. Comparing both sides lets the assertion hold on either system.
        assertEquals(!System.getProperty("os.name").toLowerCase().contains("windows"), !new File(home, "bin/run.bat").exists());

        // Any other serverRole value gives server role 0.
        TestHome.write(home, "conf/interfaces.conf", "serverRole=other\n");
        new OpmPatchPostProcessor().preInstall(OpmPatchPostProcessorRevertTest.props(home));
        assertEquals(0, NmsUtil.getServerRole());
    }

    @Test
    void installWithoutDBChangesOnlySetsTheServerStatus() throws Exception {
        File home = home(128500);
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO ServerStatus (STATUS) VALUES (1)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO BuildDetails (CURRENT_BUILD_VERSION) VALUES (128500)");
        // The false argument runs install without DB changes. Only ServerStatus moves to 7, and
        // BuildDetails keeps 128500.
        OpmPatchPostProcessorStepsTest.install(home, 128500, false);

        // Selecting STATUS twice lets rows return it as a one-entry map, {7=7}.
        assertEquals("{7=7}", ITOMHAPpmPostProcessorTest.rows("SELECT STATUS, STATUS FROM ServerStatus").toString());
        assertEquals("{128500=0}", ITOMHAPpmPostProcessorTest.rows(OpmPatchPostProcessorRevertTest.BUILD).toString());
        assertEquals("false", System.getProperty("allowDBChangesForPGMigrate"));
    }

    @Test
    void installWithDBChangesFromAnOldBuildRenamesTheFaultTablesRefillsTheNewOnesAndSetsTheBuild() throws Exception {
        File home = home(128530);
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO ServerStatus (STATUS) VALUES (1)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO BuildDetails (CURRENT_BUILD_VERSION) VALUES (128530)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO Alert (ID, ENTITY, SEVERITY, MMESSAGE) VALUES (5, 'router_cpu', 1, 'cpu high')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO DBPOLICY VALUES ('k', 'v')");
        TestHome.write(home, "Patch/PPMMigrationStatus.properties", "Status=STARTED\n");
        // true turns DB changes on. The path and content pair writes a one-page UIPages.xml into
        // the home before install.
        OpmPatchPostProcessorStepsTest.install(home, 128530, true, "conf/OpManager/do/UIPages.xml", "<data><UIPages PAGE_ID=\"1\" PAGE_NAME=\"home\"/></data>\n");

        // The old tables are renamed with a suffix that install picks and publishes as
        // faultMigrationTimestampSuffix, so the test reads it back rather than predicting it.
        String suffix = System.getProperty("faultMigrationTimestampSuffix");
        assertEquals("{router_cpu=1}", ITOMHAPpmPostProcessorTest.rows("SELECT ENTITY, SEVERITY FROM Alert_" + suffix).toString());
        assertEquals("{k=v}", ITOMHAPpmPostProcessorTest.rows("SELECT KEYSTRING, VALUESTRING FROM DBPOLICY_" + suffix).toString());
        // The new Alert is refilled from the old row. ENTITY and MMESSAGE are kept, and CYCLE_ID 1
        // and WHO Unacknowledge are filled in.
        assertEquals("{router_cpu=cpu high}", ITOMHAPpmPostProcessorTest.rows("SELECT ENTITY, MMESSAGE FROM Alert").toString());
        assertEquals("{1=Unacknowledge}", ITOMHAPpmPostProcessorTest.rows("SELECT CYCLE_ID, WHO FROM Alert").toString());
        assertEquals("{k=v}", ITOMHAPpmPostProcessorTest.rows("SELECT KEYSTRING, VALUESTRING FROM DBPOLICY").toString());
        // With DB changes the build becomes the home's 128800 and ServerStatus stays at 1, unlike
        // in the case without DB changes.
        assertEquals("{128800=0}", ITOMHAPpmPostProcessorTest.rows(OpmPatchPostProcessorRevertTest.BUILD).toString());
        assertEquals("{1=1}", ITOMHAPpmPostProcessorTest.rows("SELECT STATUS, STATUS FROM ServerStatus").toString());
    }

    @Test
    void installFromBelow128540WritesTheKeptFaultSettingsBackAndSetsTheHardwareAndRoutingRules() throws Exception {
        // From 128530, which is below 128540, install saves fault settings before the migration
        // SQL adds its defaults and writes them back afterwards.
        File home = home(128530);
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO SystemSettings VALUES ('ALARMMESSAGELENGTH', '300'), ('enableAlertPopup', 'false'), ('NCMAlarms', '2'), ('other', 'x')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO FaultSettings VALUES ('NFAAlarms', '3'), ('addHWDevicesToRule', 'false')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO HardwareProps VALUES ('ALERT_ON_HARDWARE_CHANGE', 'true'), ('SENSOR_FAILED_ALERT', 'true')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO AlarmProfile (RuleIdentifier, Manage) VALUES ('INVENTORY_METRICS', false), ('PRINTER', false), "
            + "('NEIGHBOUR_STATE_CHG', true), ('NEIGHBOUR_FLAP', true)");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO DiscoverySettings VALUES ('SUPPRESS_ROUTING_ALARMS', 'true')");
        // The new build's defaults, added by its database migration after the old rows are emptied.
        OpmPatchPostProcessorStepsTest.install(home, 128530, true, "conf/OpManager/dbmigration/postgres/update/128540.sql",
            "INSERT INTO FaultSettings VALUES ('ALARMMESSAGELENGTH', '100'), ('enableAlertPopup', 'true'), ('NFAAlarms', '1'), ('NCMAlarms', '1'), "
            + "('addHWDevicesToRule', 'false')", "conf/OpManager/do/UIPages.xml", "<data/>\n");

        // The old values win over the migration's: ALARMMESSAGELENGTH 300 replaces 100,
        // enableAlertPopup false replaces true, and NFAAlarms 3 replaces 1. NCMAlarms stays at the
        // migration's 1 even though SystemSettings had 2. addHWDevicesToRule becomes true although
        // both rows said false.
        assertEquals("{ALARMMESSAGELENGTH=300, NCMAlarms=1, NFAAlarms=3, addHWDevicesToRule=true, enableAlertPopup=false}",
            ITOMHAPpmPostProcessorTest.rows("SELECT PROPNAME, PROPVAL FROM FaultSettings").toString());
        // Only enableAlertPopup and other remain in SystemSettings; ALARMMESSAGELENGTH and
        // NCMAlarms are removed.
        assertEquals("{enableAlertPopup=false, other=x}", ITOMHAPpmPostProcessorTest.rows("SELECT PROPNAME, PROPVAL FROM SystemSettings").toString());
        // INVENTORY_METRICS becomes managed and PRINTER stays unmanaged, and both neighbour rules
        // are switched off.
        assertEquals("{INVENTORY_METRICS=t, NEIGHBOUR_FLAP=f, NEIGHBOUR_STATE_CHG=f, PRINTER=f}", ITOMHAPpmPostProcessorTest.rows("SELECT RuleIdentifier, Manage FROM AlarmProfile").toString());
    }

    /** The default rule after an install from the build: the home kept Manage false, severity 2, 3 polls; the new build ships true, 1, 1. */
    static String inventoryRuleAfterInstallFrom(int previousBuild) throws Exception {
        File home = home(previousBuild);
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO HardwareProps VALUES ('ALERT_ON_HARDWARE_CHANGE', 'true')");
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO AlarmProfile (RuleIdentifier, RuleType, Manage, TriggerSeverity, ConsecutiveTime) VALUES ('INVENTORY_METRICS', 3, false, 2, 3)");
        // 128800.sql deletes every RuleType 3 row and inserts the shipped rule, so a result of
        // false 2 3 can only come from install writing back the home's own values.
        OpmPatchPostProcessorStepsTest.install(home, previousBuild, true, "conf/OpManager/dbmigration/postgres/update/128800.sql", "DELETE FROM AlarmProfile "
            + "WHERE RuleType = 3; INSERT INTO AlarmProfile (RuleIdentifier, RuleType, Manage, TriggerSeverity, ConsecutiveTime) VALUES ('INVENTORY_METRICS', 3, true, 1, 1)",
            "conf/OpManager/do/UIPages.xml", "<data/>\n");
        // The concatenation gives one string per row, such as true 1 1.
        return TestHome.column("SELECT Manage || ' ' || TriggerSeverity || ' ' || ConsecutiveTime FROM AlarmProfile").toString();
    }

    @Test
    void keptDefaultRulesComeBackOnlyFrom128625UpTo128707AfterTheHardwareRule() throws Exception {
        // 128624 and 128707 give the shipped true 1 1, while 128625 gives the kept false 2 3. So
        // the range runs from 128625 inclusive up to 128707 exclusive.
        assertEquals("[true 1 1]", inventoryRuleAfterInstallFrom(128624));
        // Both the hardware rule (below 128707) and the kept rules apply; the kept ones, written last, win.
        assertEquals("[false 2 3]", inventoryRuleAfterInstallFrom(128625));
        assertEquals("[true 1 1]", inventoryRuleAfterInstallFrom(128707));
    }

    @Test
    void missingConfFilesAreSkippedAndTheInstallGoesOn() throws Exception {
        // conf-files.xml lists server.xml, but neither server.xml nor wrapper.conf exists, and
        // install must not create them.
        File home = home(128400);
        ITOMHAPpmPostProcessorTest.sql("INSERT INTO ServerStatus (STATUS) VALUES (1)");
        TestHome.write(home, "conf/OpManager/conf-files.xml", "<conf-files><conf-file url=\"conf/server.xml\" processor=\""
                + ServerXmlSessionManagerChanges.class.getName() + "\"/></conf-files>\n");
        // wrapper_linux.conf lists concurrent.jar first. Install drops that line and keeps entry 2
        // as it is, without renumbering it.
        OpmPatchPostProcessorStepsTest.install(home, 128400, false, "conf/wrapper_linux.conf", "wrapper.java.classpath.1=lib/concurrent.jar\nwrapper.java.classpath.2=lib/a.jar\n");

        assertFalse(new File(home, "conf/server.xml").exists());
        assertFalse(new File(home, "conf/wrapper.conf").exists());
        assertEquals("wrapper.java.classpath.2=lib/a.jar\n", Files.readString(home.toPath().resolve("conf/wrapper_linux.conf")));
        // Status 7 shows that install went on to its final status update after skipping the
        // missing files.
        assertEquals("{7=7}", ITOMHAPpmPostProcessorTest.rows("SELECT STATUS, STATUS FROM ServerStatus").toString());
    }
}
