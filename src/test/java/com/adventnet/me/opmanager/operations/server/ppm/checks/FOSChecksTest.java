package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** J7: FOSChecks run through the pre-check framework as the host runs it. */
class FOSChecksTest {

    private static FOSChecks run(File home) {
        FOSChecks checks = new FOSChecks();
        checks.initialize(new PreCheckHandler(home.getAbsolutePath(), home.getAbsolutePath() + "/Patch/", new Properties()),
                new PreCheckErrorHandler(), false, false);
        checks.execute();
        return checks;
    }

    @Test
    void failoverOffIsSkipped() throws Exception {
        FOSChecks checks = run(TestHome.create());
        assertTrue(checks.getErrors().isEmpty());
        assertFalse(checks.isExit());
        assertEquals("false", System.getProperty("isMickeyFosEnabled"));
    }

    @Test
    void failoverOnWithoutNodeRowsOrConfStopsWithCatalogueMessages() throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/module_startstop-processors.xml",
                "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\" CLASSNAME=\"x\"/></processors>");
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        FOSChecks checks = run(home);
        assertTrue(checks.isExit());
        List<String> codes = checks.getErrors().stream().map(PreCheckErrorObject::getCode).collect(Collectors.toList());
        assertTrue(codes.contains("2303"), codes.toString());
        PreCheckErrorObject noRows = checks.getErrors().get(codes.indexOf("2303"));
        assertFalse(noRows.getErrorMessage().isBlank());
        assertFalse(noRows.getSolution().contains("{0}"), noRows.getSolution());
    }
}
