/*
 * Drives UpdateManager.run end to end on a home backed by a database, installing and then
 * reverting a patch whose BE context names FosPpmPreProcessor before its file group and
 * OpmPatchPostProcessor after it. The run helper captures what the host prints, so each step's
 * "<== ... : OK" status line can be checked, and the overall boolean is appended at the end.
 * Install and revert share the same home and patch directory, so revert must run second. The test
 * also checks side effects that install leaves behind: an audit CSV entry from the post-processor
 * and a transaction timeout of 7200 on the transaction manager.
 */
package com.adventnet.tools.update.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DataAccess;
import com.zoho.cp.TxMgr;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host stand-in installs and reverts a patch with the pre- and post-processor, as main would. */
class UpdateManagerTest {

    /**
     * These fully qualified names go into inf.xml, and the assertions look for them verbatim in
     * the printed status lines.
     */
    private static final String PRE = "com.adventnet.me.opmanager.operations.server.FosPpmPreProcessor";
    private static final String POST = "com.adventnet.me.opmanager.operations.server.OpmPatchPostProcessor";

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; it serves as the
     * patch root handed to run.
     */
    @TempDir
    Path patch;

    /** Runs the host as main does, without its exit; returns what it printed, with the result last. */
    private static String run(File home, Path patch, String action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err; // a plug-in redirects both to its log
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read back.
        System.setOut(new PrintStream(printed, true));
        boolean ok;
        // The finally block puts back both saved streams even if run throws, so later output goes
        // to the console again.
        try {
            // "BE" selects the Context element of inf.xml whose name attribute is BE.
            ok = UpdateManager.run(home.getPath(), patch.toString(), action, "BE");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The captured text is echoed to the real stdout so it still shows in the test log.
        out.print(printed);
        // Appending "result " plus the outcome makes it the last thing in the text, which is why
        // the tests check it with endsWith.
        return printed + "result " + ok;
    }

    @Test
    void installsAndRevertsWithThePlugIns() throws Exception {
        File home = TestHome.createWithDatabase();
        // The build number 128800 matches the CURRENT_BUILD_VERSION row inserted into BuildDetails
        // below.
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        TestHome.write(home, "conf/a.conf", "old=1\n");
        TestHome.addAncillaryLocales(home); // the install fills html/ from each
        RelationalAPI.getInstance().execute("INSERT INTO ServerStatus (STATUS) VALUES (1)");
        RelationalAPI.getInstance().execute("INSERT INTO BuildDetails (CURRENT_BUILD_VERSION) VALUES (128800)");
        // The FileGroup lists conf/a.conf, so install copies the patch's "new=1" over the home's
        // "old=1", and revert must bring "old=1" back.
        Files.writeString(patch.resolve("inf.xml"), "<Patch version=\"12.8.101\"><Context name=\"BE\">"
                + "<PreProcessor class=\"" + PRE + "\"/><FileGroup><File name=\"conf/a.conf\"/></FileGroup>"
                + "<PostProcessor class=\"" + POST + "\"/></Context></Patch>");
        TestHome.write(patch.toFile(), "conf/a.conf", "new=1\n");

        String install = run(home, patch, "install");
        assertEquals("new=1\n", Files.readString(home.toPath().resolve("conf/a.conf")));
        assertTrue(install.contains("<== pre-processor " + PRE + " install: OK"), install);
        assertTrue(install.contains("<== copy files: OK"), install);
        // The post-processor line is matched only up to "install: ", so its status is not
        // asserted, unlike the pre-processor and copy steps.
        assertTrue(install.contains("<== post-processor " + POST + " install: "), install);
        assertTrue(install.endsWith("result true"), install);
        String audit = Files.readString(home.toPath().resolve("Patch/12_9_Migration_Backup/ppm_auditlogs/itomproductupgrade.csv"));
        assertTrue(audit.contains("; OpmPatchPostProcessor.preInstall() :: Started\n"), audit);
        // The transaction manager is cast to TxMgr to read the timeout it holds after install.
        assertEquals(7200, ((TxMgr) DataAccess.getTransactionManager()).getTransactionTimeout());

        // Revert reuses the home and patch directory exactly as install left them.
        String revert = run(home, patch, "revert");
        assertEquals("old=1\n", Files.readString(home.toPath().resolve("conf/a.conf")));
        assertTrue(revert.contains("<== restore files: OK"), revert);
        assertTrue(revert.endsWith("result true"), revert);
    }
}
