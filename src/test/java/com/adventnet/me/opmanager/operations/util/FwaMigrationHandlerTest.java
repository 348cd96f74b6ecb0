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


    private static File home(String previousBuild) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        if (previousBuild != null) {
            TestHome.write(home, "Patch/9.9.9/BE/conf/buildinfo.properties", "buildnumber=" + previousBuild + "\n");
        }
        RelationalAPI.getInstance().execute("INSERT INTO ImportedLogs (PROTOCOL, STATUS, TIME_INTERVAL) VALUES ('FTP', 1, 60), ('SFTP', 1, 60)");
        return home;
    }

    private static void install() throws Exception {
        Properties props = new Properties();
        props.setProperty("patchversion", "9.9.9");
        props.setProperty("context", "BE");
        new FwaMigrationHandler().installChanges(props);
    }

    // Also: the patch's report file in the SQL Server dialect is swapped for the PostgreSQL one and
    // the stored blocks reloaded from it; deleting the groups takes their blocks with them.
    @Test
    void oldBuildSetsFlagsAndDisablesFtpImports() throws Exception {
        File home = home("128100");
        String reports = "<data><ReportBuildingBlockGroup RBBGNAME=\"Firewall\"/>"
                + "<ReportBuildingBlock RBBNAME=\"Top Hosts - Sent\" SQLSTRING=\"%s\" RBBGNAME=\"Firewall\"/></data>";
        TestHome.write(home, "Patch/9.9.9/BE/conf/FirewallAnalyzer/reportconfigurations.xml", reports.formatted("select TOP 5 host"));
        TestHome.write(home, "Patch/9.9.9/BE/conf/FirewallAnalyzer/reportconfigurations_postgres.xml", reports.formatted("select host limit 5"));
        RelationalAPI.getInstance().execute("INSERT INTO ReportBuildingBlockGroup VALUES ('Firewall'), ('User_Details')");
        RelationalAPI.getInstance().execute("INSERT INTO ReportBuildingBlock VALUES ('Top Hosts - Sent', 'select TOP 5 host', 'Firewall')");
        RelationalAPI.getInstance().execute("INSERT INTO ConfFile (URL) VALUES ('conf/FirewallAnalyzer/reportconfigurations.xml')");
        install();
        assertEquals(List.of("Top Hosts - Sent: select host limit 5"), TestHome.column("SELECT RBBNAME || ': ' || SQLSTRING FROM ReportBuildingBlock"));
        assertEquals(List.of("Firewall", "User_Details"), TestHome.column("SELECT RBBGNAME FROM ReportBuildingBlockGroup ORDER BY RBBGNAME"));
        List<String> flags = TestHome.column("SELECT CONF_NAME FROM SystemConfigurations WHERE CONF_VALUE = 'true'");
        assertTrue(flags.containsAll(List.of("NIS2std", "StandardRptRepopulation", "StandardRptUpgrade", "JasperReportRemoval",
                "RuleMgmtConsReportCountUpdate", "DropSqlFunction", "isUpdateRiskyRulesColumns")), flags.toString());
        assertEquals(List.of("FTP 1023 0", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }

    @Test
    void currentBuildLeavesThemAlone() throws Exception {
        home(null);
        install();
        assertEquals(List.of(), TestHome.column("SELECT CONF_NAME FROM SystemConfigurations"));
        assertEquals(List.of("FTP 1 60", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }
}
