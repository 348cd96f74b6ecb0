package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.tablemigration.MACDataMigrationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NFAPatchChangesForPostProcessor {
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
    
    /**
     * Each matching table is also queued through addToMacMigrationTable as it is read. Any failure
     * is printed and the tables gathered so far are returned.
     */
    private ArrayList prepareAggTableListForMac(final boolean isCurrentTable) {
        final ArrayList tableList = new ArrayList();
        final String[] lookupTbl = { "Conversation10Min", "ConversationHourly", "Conversation6Hour", "Conversation24Hour", "ConversationWeekly" };
        final SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table("NFA_MetaTable"));
        sq.addSelectColumn(new Column("NFA_MetaTable", "*"));
        Criteria criteria = new Criteria(new Column("NFA_MetaTable", "TABLE_NAME"), lookupTbl, 8);
        // isCurrentTable switches the comparator used against END_INDEX -1. This selects either
        // the current lookup tables or the others.
        criteria = criteria.and(new Criteria(new Column("NFA_MetaTable", "END_INDEX"), -1L, isCurrentTable ? 0 : 1));
        sq.setCriteria(criteria);
        try {
            final DataObject dObj = DataAccess.get(sq);
            final Iterator iter = dObj.getRows("NFA_MetaTable");
            Row row = null;
            while (iter.hasNext()) {
                row = (Row) iter.next();
                final String tabName = (String) row.get("LOOKUP_TABLENAME");
                tableList.add(tabName);
                addToMacMigrationTable(tabName);
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
        return tableList;
    }

    private void doNFAConvTableMigration(final ConcurrentLinkedQueue<ArrayList> alterQueryMapList, final boolean isWLCTables) throws Exception {
        if (alterQueryMapList.isEmpty()) {
            LOGGER.info("doNFAConvTableMigration() :::: AlterQueryMapList is empty, returning ");
            return;
        }
        final long startTime = System.currentTimeMillis();
        final int totalQueriesCnt = alterQueryMapList.size();
        final String tableType = isWLCTables ? "NetFlow WLC Conversation" : "NetFlow Conversation";
        if (isWLCTables) {
            LOGGER.info("doNFAConvTableMigration() :::: Starting " + tableType + " table migration. Total tables to be migrated = " + totalQueriesCnt);
        } else {
            LOGGER.info("doNFAConvTableMigration() :::: Starting MAC change in NFA Aggregate table migration queyList size = " + totalQueriesCnt);
        }
        final int tableMigrationExecutorSize = 1;
        // One worker drains the shared queue. A larger pool would mean more threads taking from
        // the same ConcurrentLinkedQueue.
        final ThreadPoolExecutor queryExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(tableMigrationExecutorSize);
        for (int i = 0; i < tableMigrationExecutorSize; i++) {
            queryExecutor.submit(new NFATableMigrationThread(alterQueryMapList, null, "Th" + (i + 1), !isWLCTables, isWLCTables));
        }
        // Poll until the worker threads have drained the queue, reporting progress
        while (queryExecutor.getActiveCount() != 0 || !alterQueryMapList.isEmpty()) {
            final int executedCount = totalQueriesCnt - alterQueryMapList.size();
            // With a single worker, no active thread while items remain means the worker has
            // exited early. Throwing here stops the loop from polling forever.
            if (queryExecutor.getActiveCount() == 0 && !alterQueryMapList.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Thread died with {0} items remaining in queue. Clearing queue to prevent hang.", alterQueryMapList.size());
                throw new Exception("Migration thread died unexpectedly with " + alterQueryMapList.size() + " items remaining in queue");
            }
            // totalQueriesCnt is never zero here because of the empty check above. For example, 3
            // of 12 tables done reports 25 percent.
            showProgress(tableType + " table migration is in progress.", executedCount + " of " + totalQueriesCnt + " tables migrated. Please wait...", executedCount * 100 / totalQueriesCnt);
            Thread.sleep(2000L);
        }
        LOGGER.info(tableType + " table migration completed. Total time taken = " + (System.currentTimeMillis() - startTime) + " ms");
        // Progress is set to a fixed 60 percent once migration ends, whatever the table count.
        showProgress("Post invocation in progress", "Applying DB Level Changes", 60);
    }
    
    public void addCentralPropertyForMac() throws Exception {
        addCentralProperty("NFACentral_Migration_Properties", "COL_CONV_DATATABLE_MIGRATION_STATUS", true);
    }
    
    private void addCentralProperty(final String tableName, final String parameter, final boolean isMAC) throws DataAccessException {
        // Runs only on a NetFlow DE central or when the server role is 1. Every other server
        // returns without writing.
        if (!isNetFlowDECentral() && NmsUtil.getServerRole() != 1) {
            LOGGER.info("addCentralProperty() :::: This is not Central server, So skipping the addition of Central migration property" + (isMAC ? " for MAC migration" : " for WLC migration"));
            return;
        }
        LOGGER.info("addCentralProperty() :::: Going to add migration property in Central server" + (isMAC ? " for MAC migration" : " for WLC migration"));
        // On a NetFlow DE central, probe IDs come from the collectors. Otherwise they come from
        // the regional probes in ManagedObject.
        final ArrayList<Long> probeIDList = isNetFlowDECentral() ? getNFAProbeIDListFromCollTable() : this.getProbeIDListForOPMCentral();
        DataObject dObj = DataAccess.constructDataObject();
        for (int i = 0; i < probeIDList.size(); ++i) {
            final Long probeId = probeIDList.get(i);
            final Row newRow = new Row(tableName);
            newRow.set("PROBE_ID", (Object) probeId);
            newRow.set("PARAMETER", (Object) parameter);
            // Every probe starts in the YETTOSTART state. With no probes an empty DataObject is
            // added.
            newRow.set("PARAMVALUE", (Object) String.valueOf(MACDataMigrationUtil.YETTOSTART));
            dObj.addRow(newRow);
        }
        dObj = DataAccess.add(dObj);
        LOGGER.info("addCentralProperty() :::: Added migration property in Central server " + (isMAC ? "for MAC migration" : "for WLC migration"));
    }
    
    private ArrayList<Long> getNFAProbeIDListFromCollTable() throws DataAccessException {
        final ArrayList<Long> probeIDList = new ArrayList<Long>();
        final String collProp = "Collector_Properties";
        final String collID = "COLLECTOR_ID";
        SelectQuery confSel = (SelectQuery) new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        final DataObject confDataObj = DataAccess.get(confSel);
        Iterator confIter = confDataObj.getRows(collProp);
        while (confIter.hasNext()) {
            final Row colPropRow = (Row) confIter.next();
            final long collectorId = (Long) colPropRow.get("COLLECTOR_ID");
            // COLLECTOR_ID -1 is left out of the probe list. IDs come back in ascending order.
            if (collectorId == -1L) {
                continue;
            }
            probeIDList.add(collectorId);
        }
        return probeIDList;
    }
    
    private ArrayList<Long> getProbeIDListForOPMCentral() throws DataAccessException {
        final ArrayList<Long> probeIDList = new ArrayList<Long>();
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("ManagedObject"));
        selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
        selectQuery.addSelectColumn(new Column("RegionalServerInfo", "*"));
        selectQuery.addJoin(new Join("ManagedObject", "RegionalServerInfo", new String[] { "NAME" }, new String[] { "NAME" }, 2));
        // Only ManagedObject rows of TYPE Region that join RegionalServerInfo on NAME are read. A
        // null PROBEID is added to the list as is.
        selectQuery.setCriteria(new Criteria(new Column("ManagedObject", "TYPE"), (Object) "Region", 0));
        selectQuery.addSortColumn(new SortColumn(new Column("ManagedObject", "DISPLAYNAME"), true));
        final DataObject confDataObj = DataAccess.get(selectQuery);
        final Iterator iterator = confDataObj.getRows("ManagedObject");
        while (iterator.hasNext()) {
            final Row moRow = (Row) iterator.next();
            final Long probeId = (Long) moRow.get("PROBEID");
            probeIDList.add(probeId);
        }
        return probeIDList;
    }
    
    /**
     * Drops the CStore triggers, functions and foreign config tables.
     * Skipped on MSSQL and on PgSql installations without CStore.
     * @throws Exception 
     */
    public void dropCStoreConfigTablesAndTriggers() throws Exception {
        if(isMssql()){
            LOGGER.log(Level.INFO,"This is a MSSQL installation, skipping dropCStoreConfigTablesAndTriggers().");
            return;
        }
        if (!isCStoreInstalled()) {
            LOGGER.log(Level.INFO,"This is a Pgsql installation without CStore, skipping dropCStoreConfigTablesAndTriggers().");
            return;
        }else {
            LOGGER.log(Level.INFO,"Going to drop CStore config tables & triggers");
        }
        List<String> updateQryList = new ArrayList<String>();
        for (String[] triggerVsTableName : getTriggerDetails()) {
            updateQryList.add(getDropTriggerForCStore(triggerVsTableName[0],triggerVsTableName[1]));
        }
        for (String functionName : getFunctionDetails()) {
            updateQryList.add(getDropFunctionForCStore(functionName));
        }
        for (String tableName : getCStoreConfigTableDetails()) {
            updateQryList.add(getDropQryForCStore(tableName));
        }
        executeUpdateQryList(updateQryList);
    }

    private List<String[]> getTriggerDetails() {
        List<String[]> triggerVsTableName = new ArrayList<String[]>();
        triggerVsTableName.add(new String[]{"copy_applicationnames","applicationnames"});
        triggerVsTableName.add(new String[]{"copy_appgroupinfo","appgroupinfo"});
        triggerVsTableName.add(new String[]{"copy_appgroupmap","appgroupmap"});
        triggerVsTableName.add(new String[]{"copy_dscpgroupinfo","dscpgroupinfo"});
        triggerVsTableName.add(new String[]{"copy_dscpgroupmap","dscpgroupmap"});
        triggerVsTableName.add(new String[]{"copy_protocolmap","protocolmap"});
        return triggerVsTableName;
    }

    private String[] getFunctionDetails() {
        return new String[]{"copy_applicationnames_cstore","copy_appgroupinfo_cstore","copy_appgroupmap_cstore","copy_dscpgroupinfo_cstore","copy_dscpgroupmap_cstore","copy_protocolmap_cstore"};
    }

    private String[] getCStoreConfigTableDetails() {
        return new String[]{"ApplicationNames_Cstore", "AppGroupInfo_Cstore", "AppGroupMap_Cstore", "DscpGroupInfo_Cstore", "DscpGroupMap_Cstore", "ProtocolMap_Cstore"};
    }

    private String getDropTriggerForCStore(String triggerName, String tableName){
        // RESTRICT makes the drop refuse if other objects depend on the trigger. IF EXISTS makes a
        // rerun harmless.
        return "DROP TRIGGER IF EXISTS "+triggerName+" ON "+tableName+" RESTRICT";
    }
    
    private String getDropFunctionForCStore(String functionName){
        return "DROP FUNCTION IF EXISTS " +functionName;
    }
    
    public String getDropQryForCStore(String tblName){
        return "DROP FOREIGN TABLE IF EXISTS "+tblName;
    }
    
    private void executeUpdateQryList(List<String> updateQryList) throws SQLException{
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            for (String updateQry : updateQryList) {
                LOGGER.log(Level.INFO, "Executing: {0}", updateQry);
                // Each statement runs on its own, so one failing drop is printed and the rest of
                // the list still runs. Only a failure to get the connection is rethrown.
                try{
                pstmt = conn.prepareStatement(updateQry);
                pstmt.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                } finally {
                    try {
                        if (pstmt != null) {
                            pstmt.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private Boolean isCStore = null;
    public Boolean isCStoreInstalled() {
        // A cached true or false is returned without touching the database. If the query fails,
        // isCStore stays null, null is returned, and the next call queries again.
        if(isCStore != null){
            return isCStore;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement("select extversion from pg_extension where extname = 'cstore_fdw'");
            rs = stmt.executeQuery();
            // Any row for cstore_fdw counts as installed, whatever its version.
            if (rs.next()) {
                isCStore = true;
            } else{
                isCStore = false;
            }
            LOGGER.log(Level.INFO,"isCStoreInstalled: {0}",isCStore);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isCStore;
    }
    
// METHODS FOR OPM PROBE REGISTRATION
    
    protected void handledOPMProbeRegistration(boolean isWindows) throws Exception {
        LOGGER.log(Level.INFO, "Going to populated data in OPM Tables to register "
                + "OPM Probe..!!" + isNetFlowDE());
        if (!isNetFlowDE()) {
            return;
        }
        SelectQuery preCheckQuery = (SelectQuery) new SelectQueryImpl(new Table("RegionalServerInfo"));
        preCheckQuery.addSelectColumn(new Column("RegionalServerInfo", "*"));
        DataObject preCheckDobj = DataAccess.get(preCheckQuery);
        // Any existing RegionalServerInfo row means registration already ran. Returning here keeps
        // a rerun from inserting duplicate probe rows.
        if (!preCheckDobj.isEmpty()) {
            LOGGER.log(Level.INFO, "RegionalServerInfo already has data. "
                    + "Probe registration was already completed. Skipping.");
            return;
        }

        try {
            final String collProp = "Collector_Properties";
            final String collServerInfo = "Collector_Server_Info";
            final String collID = "COLLECTOR_ID";
            SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            // Only external collectors are registered. COLLECTOR_ID -1 and STATE 2 are compared
            // against with comparator 1.
            confSel.setCriteria(new Criteria(new Column(collProp, "IS_INTERNAL_COLL"), Boolean.FALSE, 0)
                    .and(new Criteria(new Column(collProp, "COLLECTOR_ID"), Integer.valueOf(-1), 1))
                    .and(new Criteria(new Column(collProp, "STATE"), Integer.valueOf(2), 1)));
            if (isNetFlowDECentral()) {
                confSel.addSelectColumn(new Column(collServerInfo, "*"));
                confSel.addJoin(new Join(collProp, collServerInfo, new String[]{collID}, new String[]{collID}, 2));
            }
            final DataObject confDataObj = DataAccess.get(confSel);
            DataObject addDobj = DataAccess.constructDataObject();
            LOGGER.log(Level.FINER, "confDataObj  :" + confDataObj.toString());
            final Iterator confIter = confDataObj.getRows(collProp);
            String[] centralInfo=getCentralServerPort();
			List<String> updateQryList = new ArrayList<String>();
			while (confIter.hasNext()) {
                final Row confRow = (Row) confIter.next();
                String collectorName = (String) confRow.get("COLLECTOR_NAME");
                Long collectorID = (Long) confRow.get("COLLECTOR_ID");
                Long probestatus = (Long) confRow.get("STATE");
                // Local host address and name are the defaults. The central branch replaces them
                // with the collector's own values.
                String collectorIP = InetAddress.getLocalHost().getHostAddress();
                String dnsName = InetAddress.getLocalHost().getHostName();
                long natPort = 8061;
                String natProto = "https";
                // Probe IDs are spaced ten billion apart per collector, and the +1 makes the first
                // ID in each block non-zero. For example, collector 3 gives 30000000001. The long
                // overflows for collector IDs above about 922 million, and a null COLLECTOR_ID
                // fails on unboxing.
                long probeID = (collectorID * 10000000000L) + 1;
                if (isNetFlowDECentral()) {
                    // The server info row is looked up in the joined result by collector ID. It is
                    // only present when the join above was added.
                    Row collectorRow = confDataObj.getRow(collServerInfo, new Criteria(new Column(collServerInfo, "COLLECTOR_ID"),collectorID, 0));
                    collectorIP = (String) collectorRow.get("COLLECTOR_IP");
                    // COLLECTOR_IP may hold a host name. It is resolved to an address first, and
                    // the reverse lookup below gives the DNS name stored for the probe.
                    if(!isValidIPAddress(collectorIP)){
                        collectorIP=InetAddress.getByName(collectorIP).getHostAddress();
                    }
                    dnsName = InetAddress.getByName(collectorIP).getHostName();
                    natPort = (Long) collectorRow.get("WEB_PORT");
                    natProto = ((Boolean) collectorRow.get("IS_HTTP")) ? "http" : "https";
                    // FailOverDetails rows are written right away on their own connection, not
                    // through addDobj. They stay even if the later DataAccess.add fails, and their
                    // own insert errors are only printed.
                    addFailoverdetails(dnsName, natProto, natPort, "ACTIVE", "PRIMARY", probeID);
                } else {
                   String[] natInfo = getNATInfo();
                   // A null NAT entry keeps the default port 8061 or protocol https.
                   natPort = (natInfo[0] != null) ? Long.parseLong(natInfo[0]) : natPort;
                   natProto = (natInfo[1] != null) ? natInfo[1] : natProto;
                   // centralInfo[0] is parsed as the central port and centralInfo[1] is used as
                   // the central server name. A null or non-numeric port throws
                   // NumberFormatException.
                   addDobj.addRow(addCentralDetails(collectorName, centralInfo[1], Long.parseLong(centralInfo[0])));
                   // NOCServerDetails.xml is rebuilt on every pass, so with several collectors
                   // only the last one's details stay in the file.
                   populateProbeFiles(probeID, collectorName, dnsName, Long.parseLong(centralInfo[0]), centralInfo[1], natProto );
                } 
                LOGGER.log(Level.INFO, "CollectorName: " + collectorName +"probeID : "+ probeID + " NatPort : "+ natPort+ " natProto: "+ natProto);
                addDobj.addRow(addRegionalServerInfo(probeID, collectorIP, dnsName, natPort, natProto, isWindows,confRow));
                addDobj.addRow(addManagedObject(probeID, collectorID, confRow));
                addDobj.addRow(addEEPIKDetails(collectorName, (String) confRow.get("UNIQUE_ID")));
                addDobj.addRow(addCustomerInfo(collectorID, collectorName));
                addDobj.addRow(addCustomerToRegionalServerMap(collectorID, probeID));
            }
            // The add is skipped when no collector matched, so nothing is written in that case.
            if(!addDobj.isEmpty()) {
                LOGGER.log(Level.INFO, "Going to add data in OPM Tables to register "
                    + "OPM Probe..!! : DataObject :");
                 addDobj = DataAccess.add(addDobj);
            }
            executeUpdate(updateQryList);
        } catch (DataAccessException e) {
            // Only DataAccessException is swallowed here. Lookup, parse and file errors from the
            // loop reach the caller.
            e.printStackTrace();
        }
    }
    
    private void addFailoverdetails(String collectorName, String protocol, Long port, String status, String serverMode, long probeID) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // The dnsName from the caller arrives as collectorName and goes into HOSTNAME.
            // PPMSTATUS is always 0.
            pstmt = conn.prepareStatement("INSERT INTO FailOverDetails (HOSTNAME, PROTOCOL, PORTNUMBER, STATUS, SERVERMODE, ID, PPMSTATUS) "
                    + "VALUES (?, ?, ?, ?, ?, ?, 0 )");
            pstmt.setString(1, collectorName);
            pstmt.setString(2, protocol);
            pstmt.setLong(3, port);
            pstmt.setString(4, status);
            pstmt.setString(5, serverMode);
            pstmt.setLong(6, probeID);
            pstmt.executeUpdate();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void populateProbeFiles(long probeID, String probeName,String dnsName,  long centralServerPort, String centralServerName, String natProto) throws Exception {
        String confDir=PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator;
        String nocFile=confDir+ "NOCServerDetails.xml";
        String commFile = confDir + "CommunicationInfo.xml";  
        File f=new File(nocFile);
        // The file is created empty if missing. Its contents are replaced in full by the save
        // below.
        if(!f.exists()){
            LOGGER.info("noc server file doesnot exists, creating new file");
            f.createNewFile();
        }
        Document docum = XmlParseUtil.createNewDocument();
        Element elem = docum.createElement("NOCServerDetails");
        docum.appendChild(elem);
        Element childElem = docum.createElement("Details");
        childElem.setAttribute("NOCServerName", centralServerName);
        childElem.setAttribute("NOCServerPort", String.valueOf(centralServerPort));
        childElem.setAttribute("DMSID", probeName);
        elem.appendChild(childElem);
        
        Element subElement = docum.createElement("CustomerDetails");
        subElement.setAttribute("CustomerName", probeName);
        subElement.setAttribute("Organisation", "-");
        subElement.setAttribute("ContactPerson", "NOCAdmin");
        subElement.setAttribute("ContactEmail", "");
        subElement.setAttribute("startID",String.valueOf(probeID));
        elem.appendChild(subElement);
        XmlParseUtil.saveDocument(docum, f, "UTF-8", "NOCServerDetails.dtd");
        File file = new File(commFile);
        // CommunicationInfo.xml must already exist with a Communication element holding MainProps.
        // Only the first of each is used.
        Element root=XmlParseUtil.getXmlDocument(file, true);
        NodeList commNode = root.getElementsByTagName("Communication");
        Element comm = (Element) commNode.item(0);
        NodeList mainNode = comm.getElementsByTagName("MainProps");
        Node mainElement = mainNode.item(0);
        NamedNodeMap mainMap = mainElement.getAttributes();
        int size=mainMap.getLength();
        for( int i=0 ; i<size;i++)
        {
            Node prop = mainMap.item(i);
            String nodeName = prop.getNodeName();
            // Only the InitImpl attribute is changed. It picks the HTTP or HTTPS probe init class
            // from natProto, ignoring case.
            if(nodeName.equals("InitImpl"))
            {
               prop.setNodeValue(natProto.equalsIgnoreCase("http") ? "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit" : "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit");
            }
            
        }
        XmlParseUtil.saveDocument(root, file, "UTF-8", "CommunicationInfo.dtd");
      
    } 

}
