package com.adventnet.me.opmanager.operations.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** J16: the firewall-log module's install changes, gated by the build before the patch. */
class FwaMigrationHandlerTest {


    private static Properties install(String previousBuild) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        if (previousBuild != null) {
            TestHome.write(home, "Patch/9.9.9/BE/conf/buildinfo.properties", "buildnumber=" + previousBuild + "\n");
        }
        RelationalAPI.getInstance().execute("INSERT INTO ImportedLogs (PROTOCOL, STATUS, TIME_INTERVAL) VALUES ('FTP', 1, 60), ('SFTP', 1, 60)");
        Properties props = new Properties();
        props.setProperty("patchversion", "9.9.9");
        props.setProperty("context", "BE");
        new FwaMigrationHandler().installChanges(props);
        return props;
    }

    @Test
    void oldBuildSetsFlagsAndDisablesFtpImports() throws Exception {
        install("128100");
        List<String> flags = TestHome.column("SELECT CONF_NAME FROM SystemConfigurations WHERE CONF_VALUE = 'true'");
        assertTrue(flags.containsAll(List.of("NIS2std", "StandardRptRepopulation", "StandardRptUpgrade", "JasperReportRemoval",
                "RuleMgmtConsReportCountUpdate", "DropSqlFunction", "isUpdateRiskyRulesColumns")), flags.toString());
        assertEquals(List.of("FTP 1023 0", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }

    @Test
    void currentBuildLeavesThemAlone() throws Exception {
        install(null);
        assertEquals(List.of(), TestHome.column("SELECT CONF_NAME FROM SystemConfigurations"));
        assertEquals(List.of("FTP 1 60", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }
}
