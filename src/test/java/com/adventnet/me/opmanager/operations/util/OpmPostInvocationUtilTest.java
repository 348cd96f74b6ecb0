/*
 * Tests OpmPostInvocationUtil's public helpers on temporary homes: most go through the singleton
 * instance, and the audit-log ones are static. Each test writes the files or rows it needs, calls
 * a helper that takes no home argument, and reads back files or query results. The trayIconName
 * and ha.module.entry.removed properties are cleared after every test because they change later
 * behaviour. The audit helpers share static state, so setAuditDetails must run before writeToCSV
 * or lines are dropped.
 */
package com.adventnet.me.opmanager.operations.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The public helpers of OpmPostInvocationUtil on a real home (and database). */
class OpmPostInvocationUtilTest {

    /**
     * Path of the audit CSV relative to the home, where setAuditDetails creates it.
     */
    private static final String CSV = "Patch/12_9_Migration_Backup/ppm_auditlogs/itomproductupgrade.csv";
    /**
     * The helpers take no home argument, so they act on the home that TestHome has just set up.
     */
    private final OpmPostInvocationUtil util = OpmPostInvocationUtil.getInstance();

    @AfterEach
    void clearProperties() {
        // trayIconName enables tray exe removal; left set, it would make manageTrayIcons delete
        // files in a later test.
        System.clearProperty("trayIconName");
        System.clearProperty("ha.module.entry.removed");
    }


    private static String read(File home, String path) throws Exception {
        return Files.readString(new File(home, path).toPath());
    }

    // On Linux the start/stop commands are skipped, but manageTrayIcons still removes every known tray exe.
    @Test
    void trayIconsOnLinuxDeleteKnownExesOnlyWhenTrayIconNameIsSet() throws Exception {
        File home = TestHome.create();
        File own = TestHome.write(home, "bin/OpManagerTrayIcon.exe", "x");
        File other = TestHome.write(home, "bin/NCMProbeTrayIcon.exe", "x");
        File unknown = TestHome.write(home, "bin/Other.exe", "x");
        // With no trayIconName set, manageTrayIcons leaves every exe in place.
        util.manageTrayIcons();
        assertTrue(own.exists() && other.exists(), "no trayIconName: nothing removed");
        System.setProperty("trayIconName", "OpManagerTrayIcon.exe");
        // After trayIcon("stop") there is no running-icon list, so getRunningTrayIcons returns
        // null.
        util.trayIcon("stop");
        assertNull(util.getRunningTrayIcons());
        util.manageTrayIcons();
        // Both known tray exes go, this product's and the other one, while Other.exe is not a
        // known name and stays.
        assertTrue(!own.exists() && !other.exists() && unknown.exists());
    }

    // Text copy inside the home, directory copy, deletes by extension and recursively.
    @Test
    void copyAndDeleteInsideTheHome() throws Exception {
        File home = TestHome.create();
        TestHome.write(home, "src/a.txt", "one\ntwo\n");
        TestHome.write(home, "src/sub/b.sh", "echo\n");
        TestHome.write(home, "src/c.bat", "rem\n");
        String src = home + File.separator + "src";
        String dst = home + File.separator + "dst";
        // With overwrite true the copy succeeds and creates the missing new folder. With false, on
        // the next call, the existing target is kept and false is returned.
        assertTrue(util.copyFile(src + File.separator + "a.txt", home + File.separator + "new" + File.separator + "a.txt", true));
        assertEquals("one\ntwo\n", read(home, "new/a.txt"));
        assertFalse(util.copyFile(src + File.separator + "c.bat", home + File.separator + "new" + File.separator + "a.txt", false));
        util.copyDirectory(src, dst);
        assertEquals("echo\n", read(home, "dst/sub/b.sh"));
        // removeUnwatedFiles takes the extension with its dot and deleteFilesWithExtenstions
        // without it; c.bat lies directly in dst and a.txt is copied there too.
        util.removeUnwatedFiles(new File(dst), ".bat");
        assertFalse(new File(dst, "c.bat").exists());
        util.deleteFilesWithExtenstions(dst, "txt");
        assertFalse(new File(dst, "a.txt").exists());
        // deleteDirectory also removes the sub/b.sh left inside dst.
        util.deleteDirectory(dst);
        assertFalse(new File(dst).exists());
    }

    // A missing locale folder is skipped, the other locales still copied.
    @Test
    void ancillaryHtmlSkipsMissingLocales() throws Exception {
        File home = TestHome.create();
        TestHome.write(home, "ancillary/en/html/a.html", "en");
        TestHome.write(home, "ancillary/de/html/b.html", "de");
        // Only en and de exist, so every other locale folder is missing and skipped. Both html
        // folders merge into the home's html folder.
        util.copyAncillaryHtmlFiles();
        // Compared after strip(), so trailing whitespace does not matter.
        assertEquals("en", read(home, "html/a.html").strip());
        assertEquals("de", read(home, "html/b.html").strip());
    }

    // Fault path: paths outside the home are refused in both directions.
    @Test
    void copyFileRefusesPathsOutsideTheHome() throws Exception {
        File home = TestHome.create();
        File inside = TestHome.write(home, "conf/a.conf", "a=1\n");
        File outsideDir = Files.createTempDirectory("opiu").toFile();
        File outside = new File(outsideDir, "b.conf");
        Files.writeString(outside.toPath(), "b=2\n");
        // A source outside the home is refused: false is returned and no target is created. A
        // target outside the home is refused the same way, and the source is left unchanged.
        assertFalse(util.copyFile(outside.getPath(), home + File.separator + "conf" + File.separator + "b.conf", true));
        assertFalse(new File(home, "conf/b.conf").exists());
        assertFalse(util.copyFile(inside.getPath(), outsideDir + File.separator + "a.conf", true));
        assertFalse(new File(outsideDir, "a.conf").exists());
        assertEquals("a=1\n", read(home, "conf/a.conf"));
    }

    // setAuditDetails makes the CSV, writeToCSV appends to it, copyAuditLogs copies the folder.
    @Test
    void auditCsvIsCreatedAppendedAndCopied() throws Exception {
        File home = TestHome.create();
        OpmPostInvocationUtil.setAuditDetails(home.getPath());
        // setAuditDetails creates the CSV empty.
        assertEquals("", read(home, CSV));
        OpmPostInvocationUtil.writeToCSV("first");
        OpmPostInvocationUtil.writeToCSV("second");
        String[] lines = read(home, CSV).split("\n");
        assertEquals(2, lines.length);
        // Each appended line ends with "; " and the message. The text before that is not asserted.
        assertTrue(lines[0].endsWith("; first") && lines[1].endsWith("; second"));
        // Copies the folder that holds the CSV, so the copied file must match byte for byte.
        OpmPostInvocationUtil.copyAuditLogs(new File(home, CSV).getParent(), home + File.separator + "logs" + File.separator + "audit");
        assertEquals(read(home, CSV), read(home, "logs/audit/itomproductupgrade.csv"));
    }

    // Fault path: before setAuditDetails nothing is written and no file appears.
    @Test
    void writeToCsvBeforeSetAuditDetailsWritesNothing() throws Exception {
        File home = TestHome.create();
        OpmPostInvocationUtil.writeToCSV("lost");
        assertFalse(new File(home, CSV).exists());
        assertFalse(new File(home, "Patch").exists());
    }

    // Rebrand of wrapper conf, brand and startup properties; REST API tables; failover, probe, DO migration, HA module row.
    @Test
    void rebrandAndStateOnHomeAndDatabase() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/wrapper.conf", "wrapper.ntservice.name=OpManagerPlusCentral\n"
                + "wrapper.ntservice.displayname=ManageEngine OpManager Plus Central\nwrapper.java.command=java\n");
        TestHome.write(home, "conf/brandProps_opmplus.properties", "productName=OpManager Plus\n"
                + "supportEmail=productplus-support@vendor.example\nother=Plus\n");
        TestHome.write(home, "conf/startup.properties", "a=1\nb=2\n");
        // Called twice to show the rename is idempotent: the second call leaves the new names as
        // they are and adds nothing.
        util.updateWrapperConfForNexusUpgrade();
        util.updateWrapperConfForNexusUpgrade();
        assertEquals("wrapper.ntservice.name=OpManagerNexusCentral\nwrapper.ntservice.displayname=ManageEngine OpManager Nexus Central\n"
                + "wrapper.java.command=java\n", read(home, "conf/wrapper.conf"));
        // Only productName and supportEmail are rebranded; other=Plus keeps its value.
        util.updateBrandPropsForNexusUpgrade();
        assertEquals("productName=OpManager Nexus\nsupportEmail=productnexus-support@vendor.example\nother=Plus\n",
                read(home, "conf/brandProps_opmplus.properties"));
        Properties startup = new Properties();
        startup.setProperty("b", "3");
        // Merges into the stored file: b is overwritten with 3, and a, not passed in, keeps 1.
        util.updateStartupProperties(startup);
        Properties stored = OpmPostInvocationUtil.loadFile(new File(home, "conf/startup.properties"));
        assertEquals("1|3", stored.getProperty("a") + "|" + stored.getProperty("b"));
        RelationalAPI.getInstance().execute("INSERT INTO RestApiConfig VALUES (1), (2)");
        RelationalAPI.getInstance().execute("INSERT INTO ParamScopeInfo VALUES (3)");
        util.deleteTables();
        // Summing both counts gives 0 only if deleteTables emptied both tables.
        assertEquals(List.of("0"), TestHome.column("SELECT (SELECT COUNT(*) FROM RestApiConfig) + (SELECT COUNT(*) FROM ParamScopeInfo)"));
        RelationalAPI.getInstance().execute("INSERT INTO FailOverDetails (ID, HOSTNAME, PROTOCOL, STATUS, SERVERMODE, PORTNUMBER, PPMSTATUS)"
                + " VALUES (-1, 'node-a', 'https', 'active', 'Primary', '8060', 1)");
        // The row with SERVERMODE Primary comes back under "Primary Server", with HOSTNAME as
        // Host, the status capitalised to Active, and PPMSTATUS as text.
        Properties primary = (Properties) OpmPostInvocationUtil.getFailoverDetails(true).get("Primary Server");
        assertEquals("node-a", primary.getProperty("Host"));
        assertEquals("Active", primary.getProperty("Status"));
        assertEquals("1", primary.getProperty("PPMSTATUS"));
        TestHome.write(home, "conf/OpManager/NOCServerDetails.xml", "<Root><Details DMSID=\" probe-7 \"/></Root>");
        // The DMSID attribute is returned trimmed of its surrounding spaces.
        assertEquals("probe-7", OpmPostInvocationUtil.getProbeName());
        TestHome.write(home, "conf/OpManager/PPMDOMigration.xml", "<Files><File name=\"a.xml\"/><File name=\"b.xml\"/></Files>");
        TestHome.write(home, "conf/OpManager/conf-files.xml", "<Files><ConfFile url=\"conf/x/a.xml\"/><ConfFile url=\"conf/b.xml\"/></Files>");
        RelationalAPI.getInstance().execute("INSERT INTO ConfFile (URL) VALUES ('a.xml')");
        // Each file listed in PPMDOMigration.xml gets a doxml.properties entry: a.xml, which has a
        // ConfFile row, becomes true, and b.xml, which has none, becomes false.
        util.checkDOMigrationProperties();
        Properties doxml = OpmPostInvocationUtil.loadFile(new File(home, "conf/OpManager/doxml.properties"));
        assertEquals("true", doxml.getProperty("a.xml"));
        assertEquals("false", doxml.getProperty("b.xml"));
        // The backup holds the Module row's fields. Restoring inserts that row, deletes the
        // backup, and sets ha.module.entry.removed to false.
        File backup = TestHome.write(home, "Patch/HAModuleEntryBackup.properties",
                "MODULE_ID=42\nMODULEORDER=7\nMODULENAME=HA\nISPOPULATED=true\n");
        util.restoreHAModuleEntry(); // the backup file alone marks the entry as removed
        assertEquals(List.of("HA"), TestHome.column("SELECT MODULENAME FROM Module WHERE MODULE_ID = 42 AND MODULEORDER = 7 AND ISPOPULATED"));
        assertFalse(backup.exists());
        assertEquals("false", System.getProperty("ha.module.entry.removed"));
    }
}
