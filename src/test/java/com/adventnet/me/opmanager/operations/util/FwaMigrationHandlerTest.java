/*
 * Exercises FwaMigrationHandler against a database-backed home whose current build is 128800.
 * home() can write a patch backup naming the previous build under Patch/9.9.9/BE, the same version
 * and context that install() passes in its properties, and it seeds one FTP and one SFTP import.
 * installChanges then applies its build-gated changes. From 128100 the flags are set and the FTP
 * import altered, while with no backup nothing changes. The Kingbase test calls the report-file
 * swap directly on a home of its own.
 */
package com.adventnet.me.opmanager.operations.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The firewall-log module's install changes, gated by the build before the patch. */
class FwaMigrationHandlerTest {


    private static File home(String previousBuild) throws Exception {
        File home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/buildinfo.properties", "buildnumber=128800\n");
        // null writes no backup at all, and currentBuildLeavesThemAlone shows that nothing then
        // changes.
        if (previousBuild != null) {
            TestHome.write(home, "Patch/9.9.9/BE/conf/buildinfo.properties", "buildnumber=" + previousBuild + "\n");
        }
        // Both imports start with STATUS 1 and TIME_INTERVAL 60, so any change to either one shows
        // in the final query.
        RelationalAPI.getInstance().execute("INSERT INTO ImportedLogs (PROTOCOL, STATUS, TIME_INTERVAL) VALUES ('FTP', 1, 60), ('SFTP', 1, 60)");
        return home;
    }

    private static void install() throws Exception {
        Properties props = new Properties();
        // These match the Patch/9.9.9/BE folder that home() writes the backup into.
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
        // The patch ships the report file in two dialects. The stored block still holds the SQL
        // Server form and must come out holding the PostgreSQL SQL.
        TestHome.write(home, "Patch/9.9.9/BE/conf/FirewallAnalyzer/reportconfigurations.xml", reports.formatted("select TOP 5 host"));
        TestHome.write(home, "Patch/9.9.9/BE/conf/FirewallAnalyzer/reportconfigurations_postgres.xml", reports.formatted("select host limit 5"));
        // Both groups are still present after install, as the sorted group query below shows.
        RelationalAPI.getInstance().execute("INSERT INTO ReportBuildingBlockGroup VALUES ('Firewall'), ('User_Details')");
        RelationalAPI.getInstance().execute("INSERT INTO ReportBuildingBlock VALUES ('Top Hosts - Sent', 'select TOP 5 host', 'Firewall')");
        RelationalAPI.getInstance().execute("INSERT INTO ConfFile (URL) VALUES ('conf/FirewallAnalyzer/reportconfigurations.xml')");
        install();
        assertEquals(List.of("Top Hosts - Sent: select host limit 5"), TestHome.column("SELECT RBBNAME || ': ' || SQLSTRING FROM ReportBuildingBlock"));
        assertEquals(List.of("Firewall", "User_Details"), TestHome.column("SELECT RBBGNAME FROM ReportBuildingBlockGroup ORDER BY RBBGNAME"));
        // Only the named flags are required; other true flags may appear too.
        List<String> flags = TestHome.column("SELECT CONF_NAME FROM SystemConfigurations WHERE CONF_VALUE = 'true'");
        assertTrue(flags.containsAll(List.of("NIS2std", "StandardRptRepopulation", "StandardRptUpgrade", "JasperReportRemoval",
                "RuleMgmtConsReportCountUpdate", "DropSqlFunction", "isUpdateRiskyRulesColumns")), flags.toString());
        // The FTP row ends with STATUS 1023 and TIME_INTERVAL 0, while SFTP keeps 1 and 60.
        assertEquals(List.of("FTP 1023 0", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }

    // On Kingbase the patch's SQL Server report file is set aside under the mssql name, the
    // PostgreSQL one kept. The home has its own folder, as the database type is read once per home.
    @Test
    void kingbaseSetsTheSqlServerReportFileAside() throws Exception {
        File home = new File(TestHome.create(), "kingbase");
        TestHome.write(home, "conf/database_params.conf", "url=jdbc:kingbase8://localhost:54321/opm\n");
        // server.home points the handler at this folder, so the kingbase8 URL in its
        // database_params.conf selects the Kingbase handling. The property is not cleared
        // afterwards.
        System.setProperty("server.home", home.getPath());
        String reports = "<data><ReportBuildingBlock RBBNAME=\"Top Hosts - Sent\" SQLSTRING=\"%s\"/></data>";
        String path = "Patch/conf/FirewallAnalyzer/reportconfigurations";
        TestHome.write(home, path + ".xml", reports.formatted("select TOP 5 host"));
        TestHome.write(home, path + "_kingbase.xml", reports.formatted("select host limit 5"));
        TestHome.write(home, path + "_postgres.xml", reports.formatted("select host::FLOAT limit 5"));
        // Afterwards the old .xml is saved as _mssql.xml, the _kingbase content becomes the .xml,
        // and _postgres.xml is left untouched.
        new FwaMigrationHandler().handleForReportConfigXMLChanges(new File(home, "Patch").getPath());
        assertEquals(reports.formatted("select TOP 5 host"), Files.readString(new File(home, path + "_mssql.xml").toPath()));
        assertEquals(reports.formatted("select host::FLOAT limit 5"), Files.readString(new File(home, path + "_postgres.xml").toPath()));
        assertEquals(reports.formatted("select host limit 5"), Files.readString(new File(home, path + ".xml").toPath()));
    }

    @Test
    void currentBuildLeavesThemAlone() throws Exception {
        // The returned home is not needed; the call only sets up the files and the seeded rows.
        home(null);
        install();
        // No flags are written at all, and both imports keep their seeded values.
        assertEquals(List.of(), TestHome.column("SELECT CONF_NAME FROM SystemConfigurations"));
        assertEquals(List.of("FTP 1 60", "SFTP 1 60"),
                TestHome.column("SELECT PROTOCOL || ' ' || STATUS || ' ' || TIME_INTERVAL FROM ImportedLogs ORDER BY PROTOCOL"));
    }
}
