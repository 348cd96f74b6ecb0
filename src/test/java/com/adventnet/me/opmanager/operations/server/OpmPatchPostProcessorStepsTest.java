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

/** J14, J15, J17 and J18: steps of the OPM install as the host reaches them. */
class OpmPatchPostProcessorStepsTest {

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
        for (String name : OpmPatchPostProcessorRevertTest.SWITCHES) {
            System.clearProperty(name);
        }
    }

    static File home() throws Exception {
        File home = TestHome.createWithDatabase();
        for (String locale : "en cn jp tw it de sp fr kr ru da fi no nl pl br pt sv tr et".split(" ")) {
            new File(home, "ancillary/" + locale + "/html").mkdirs();
        }
        return home;
    }

    @Test
    void postInstallWritesItsMarkersOnlyWhenNotSkipped() throws Exception {
        File home = home();
        new OpmPatchPostProcessor().postInstall(OpmPatchPostProcessorRevertTest.props(home), 9);
        assertFalse(new File(home, "ppm-applied.txt").exists());
        assertFalse(new File(home, "conf/OpManager/TablePopulationChecker.properties").exists());

        TestHome.write(home, "conf/OpManager/TablePopulationChecker.properties", "deletePreviousDBEntries=false\nkept=1\n");
        new OpmPatchPostProcessor().postInstall(OpmPatchPostProcessorRevertTest.props(home), 0);
        assertTrue(new File(home, "ppm-applied.txt").exists());
        String checker = Files.readString(home.toPath().resolve("conf/OpManager/TablePopulationChecker.properties"));
        assertTrue(checker.contains("schedulePopulationChecker=true"));
        assertTrue(checker.contains("deletePreviousDBEntries=true"));
        assertTrue(checker.contains("kept=1"));
    }
}
