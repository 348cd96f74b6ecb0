package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every method here catches its own exceptions and only logs them, so a failing step never throws
 * to its caller.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    private void migrateSuppressionInterfaceClm() {
        try {
            LOGGER.log(Level.INFO, "migrateSuppressionInterfaceClm :: Going to migrate MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface)");

            // Rewrites MOID for every interface row (CATEGORY_ID 2) from CONFIG_VALUE, so running
            // it again gives the same result. A CONFIG_VALUE that cannot be cast to BIGINT makes
            // the statement fail, and that failure is only logged below.
            String updateQuery = "UPDATE ALARM_SUPPRESSSION_CONFIG " + "SET MOID = CAST(CONFIG_VALUE AS BIGINT) " + "WHERE CATEGORY_ID = 2";
            // Try-with-resources closes the statement and the connection even when the update
            // throws.
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
                int rowsUpdated = stmt.executeUpdate(updateQuery);
                LOGGER.log(Level.INFO, "migrateSuppressionInterfaceClm :: Successfully migrated MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface). Rows updated: " + rowsUpdated);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "migrateSuppressionInterfaceClm :: Error occurred while migrating MOID in ALARM_SUPPRESSSION_CONFIG for CATEGORY_ID = 2 (interface) ", e);
        }
    }

    public void handleUMStatusUpdate()
    {
        try
        {
            String isSmartUpgrade = System.getenv("isSmartUpgrade");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.handleUMStatusUpdate() :: isSmartUpgrade [ {0} ]", isSmartUpgrade);
            // A smart upgrade leaves both UpgradeManager folders and the upgrade status untouched.
            if ("true".equalsIgnoreCase(isSmartUpgrade))
            {
                return;
            }
            String opmCleanupFolder = System.getProperty("server.dir") + File.separator + "UpgradeManager";
            String apmCleanupFolder = System.getProperty("server.dir") + File.separator + "AppManager" + File.separator + "UpgradeManager";
            OpmPostInvocationUtil.getInstance().deleteDirectory(opmCleanupFolder);
            OpmPostInvocationUtil.getInstance().deleteDirectory(apmCleanupFolder);
            // The query has no criteria, so every EEUPGRADEDETAILS row gets this STATUS and has
            // skip disabled.
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUPGRADEDETAILS");
            updateQuery.setUpdateColumn("STATUS", 500);
            updateQuery.setUpdateColumn("UPGRADESKIPENABLED", false);
            DataAccess.update(updateQuery);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.handleUMStatusUpdate() :: Exception occurred while updating the upgrade manager status ", e);
        }
    }

    private void addLog360DetailsToProps(String protocol, String port){
        try{
            // Only null is rejected here. Empty strings are still written as values.
            if(protocol==null || port==null){
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Log360 protocol or port is invalid. Hence not adding to TPIProps table.");
                return;
            }
            // Both properties are added in a single DataAccess.add call with whatever ID this
            // returns, including -1.
            Long tpiId = getTPIID("TPI_LOG360");
            DataObject writeDO = DataAccess.constructDataObject();
            Row row = new Row("TPIProps");
            row.set("PROPERTY","LOG360_PROTOCOL");
            row.set("VALUE",protocol);
            row.set("TPIID",tpiId);
            writeDO.addRow(row);
            row = new Row("TPIProps");
            row.set("PROPERTY","LOG360_PORT");
            row.set("VALUE",port);
            row.set("TPIID",tpiId);
            writeDO.addRow(row);
            DataAccess.add(writeDO);
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Successfully added log360 props data for tpiID :: "+tpiId);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor | addLog360DetailsToProps() :: Exception occurred while adding log360 props data ",e);
        }
    }
    /**
     * Returns -1 when no TPISettings row matches, when its ID is null, or when any exception
     * occurs, including a ClassCastException from a non-Long ID. Only the row getRow returns is
     * read, even if several match.
     */
    public long getTPIID(String productName)
    {
        long tpiID = -1;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("TPISettings"));
            sq.addSelectColumn(new Column("TPISettings","*"));
            Criteria ProductNameCriteria =
                    new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, 0);
            sq.setCriteria(ProductNameCriteria);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("TPISettings");
            if (row != null && row.get("ID")!=null) {
                tpiID  = (Long) row.get("ID");
            }
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor | getTPIID() :: tpiID - "+tpiID);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor | getTPIID() :: Exception occurred while getting tpiid ",e);
        }
        return tpiID;
    }

    private void fetchAndSetMSPProbeDisplayName() {
        try {
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Going to fetch MSP probe display name and configure the property");
            // The empty default means a missing proType fails both edition checks below and the
            // method returns.
            String edition = System.getProperty("proType","");
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Edition fetched from properties :: {0}", edition);
            // Only probe servers (role 2) of the MSP or RMM editions carry a probe display name
            if (NmsUtil.getServerRole() != 2 || (!"OPMMSP".equals(edition) && !"RMM".equals(edition))) {
                return;
            }
            String dmsId = OpmPostInvocationUtil.getProbeName();
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID obtained :: {0}", dmsId);
            if (dmsId != null && !dmsId.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedObject"));
                selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
                // Matches on both the probe name and the "Region" type. If several rows match,
                // only the row getRow returns is used.
                selectQuery.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), dmsId, 0).and(new Criteria(new Column("ManagedObject", "TYPE"), "Region", 0)));
                DataObject dObject = DataAccess.get(selectQuery);
                if (!dObject.isEmpty()) {
                    Row row = dObject.getRow("ManagedObject");
                    String displayName = (String) row.get("DISPLAYNAME");
                    // The system property is set only for a non-empty display name, so an existing
                    // value is never cleared.
                    if(displayName!=null && !displayName.isEmpty()) {
                        System.setProperty("msp.probe.tray.display.name", displayName);
                        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID :: {0} :: probeDisplayName set to :: {1}", new Object[]{dmsId, displayName});
                    }
                } else{
                    LOGGER.log(Level.WARNING, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: No ManagedObject row found for DMSID :: {0}", dmsId);
                }
            }
            else{
                LOGGER.log(Level.WARNING, "OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: DMSID is empty. Hence skipping");
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.fetchAndSetMSPProbeDisplayName() :: Exception occurred while fetching MSP probe display name",e);
        }
    }

    private void removeFOSDBCrashPropFromCustomerConfig() {
        File customerConfFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "customer-config.xml");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Going to parse [ {0} ] for removing unused props", customerConfFile.getAbsolutePath());
        StringBuilder content = new StringBuilder();
        boolean canWrite = false;
        try (FileReader fr = new FileReader(customerConfFile); BufferedReader br = new BufferedReader(fr)){
            String line = "";
            while ((line = br.readLine()) != null) {
                // Every line containing the handler class name is dropped, not just the first.
                // Only that line goes, whatever element it sits in.
                if (line.contains("com.zoho.mickey.db.adapter.FailOverDBCrashHandler")) {
                    canWrite = true;
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Found the prop for FailOverDBCrashHandler. Hence removing the prop from customer-config.xml");
                    continue;
                }
                // readLine strips line terminators, so kept lines are rejoined with "\n". CRLF
                // files come back as LF, and the file always ends with a newline.
                content.append(line);
                content.append("\n");
            }
            // The file is rewritten only when at least one line was dropped, so an unchanged file
            // is never touched.
            if (canWrite) {
                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Going to write the updated content into {0}", customerConfFile.getAbsolutePath());
                writeIntoFile(customerConfFile, content.toString());
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Updated successfully.");
            }
            else{
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: No prop found for FailOverDBCrashHandler. Hence no update needed.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.removeFOSDBCrashPropFromCustomerConfig() :: Exception occurred while reading the customer config file. ",e);
        }
    }

}
