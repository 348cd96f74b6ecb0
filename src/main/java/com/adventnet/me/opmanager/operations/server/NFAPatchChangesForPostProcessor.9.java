package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.netflow.tablemigration.WLCTableMigrationHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the rows and settings that post-processing after a patch adds for NFA, including the WLC
 * table migration entries and their status tracking.
 */
public class NFAPatchChangesForPostProcessor {
	
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
	
	List<String> rawMetaTableList = Arrays.asList("RawMetaTable","QoSFlow_MetaTable","WLCFlow_MetaTable");
	
	private Row addCentralDetails(String probeName, String centralServerName, long centralServerPort) {
		Row row = new Row("CentralDetails");
		row.set("NOCSERVERPROTOCOL", "https");
		row.set("NOCSERVERNAME", centralServerName);
		row.set("NOCSERVERPORT", centralServerPort);
		row.set("STANDBYNOCSERVERPROTOCOL", "https");
		row.set("STANDBYNOCSERVERNAME", "");
		row.set("STANDBYNOCSERVERPORT", 0);
		row.set("REESTABLISHINTERVAL", 0);
		row.set("SWITCHOVERINTERVAL", 0);
		row.set("RETRIES", 0);
		row.set("REGIONID", probeName);
		// Stores the ZoneId of this JVM, so the value depends on the host's default zone at run
		// time.
		row.set("CSTIMEZONE", ZoneId.systemDefault());
		return row;
	}
	
	// Returns { HTTPS port, server IP } of the reporting server, both null when no row exists
	private String[] getCentralServerPort() throws Exception {
		String[] centralInfo = new String[2];
		SelectQuery sq = new SelectQueryImpl(new Table("Reporting_Server_Info"));
		sq.addSelectColumn(new Column("Reporting_Server_Info", "*"));
		DataObject dobj = DataAccess.get(sq);
		LOGGER.log(Level.INFO, "getCentralServerPort dobj  :" + dobj.toString());
		if(!dobj.isEmpty()) {
			// Only the first Reporting_Server_Info row is read; a null HTTPS_PORT becomes the
			// string "null", not a null entry.
			centralInfo[0] = String.valueOf((Long) dobj.getRow("Reporting_Server_Info").get("HTTPS_PORT"));
			centralInfo[1] = (String) dobj.getRow("Reporting_Server_Info").get("SERVER_IP");
		}
		return centralInfo;
	}
	
	private Row addCustomerToRegionalServerMap(long collectorID, long probeID) {
		Row row = new Row("CustomerToRegionalServerMap");
		row.set("REGIONALSERVERID", probeID);
		row.set("CUSTOMERID", collectorID);
		return row;
	}
	
	private Row addCustomerInfo(long customerID, String collectorName) {
		Row row = new Row("CustomerInfo");
		row.set("CUSTOMERID", customerID);
		row.set("CUSTOMERNAME", collectorName);
		row.set("ORGANISATION", "");
		row.set("CONTACTPERSON", "NOCAdmin");
		row.set("CONTACTEMAIL", "user@example.com");
		row.set("PHONENUMBER", "");
		row.set("MOBILENUMBER", "");
		row.set("IS_ALLOCATION_ENABLED", false);
		row.set("IS_NOTIFICATION_ENABLED", false);
		return row;
	}
	
	private Row addEEPIKDetails(String probeName, String authKey) {
		Row row = new Row("EEPIKDetails");
		row.set("REGIONID", probeName);
		row.set("AUTHKEY", authKey);
		return row;
	}
	
	private Row addRegionalServerInfo(long probeID, String collectorIP, String dnsName, long natPort, String natProto,
			boolean isWindows, Row confRow) {
		Row row = new Row("RegionalServerInfo");
		row.set("NAME", confRow.get("COLLECTOR_NAME"));
		row.set("OWNERNAME", "NULL");
		row.set("IPADDRESS", collectorIP);
		row.set("TIMEDIFF", 0);
		row.set("TIMEZONE", ZoneId.systemDefault());
		row.set("OSNAME", isWindows ? "Windows" : "Linux");
		row.set("LASTUPDATETIME", (Long) confRow.get("LAST_COMMUNICATION_TIME"));
		row.set("DNSNAME", dnsName);
		row.set("READINTERVAL", 5);
		row.set("STARTID", 300);
		// This second set replaces the 300 above, so STARTID ends up holding probeID.
		row.set("STARTID", probeID);
		row.set("FRESHINST", "false");
		row.set("NATNAME", dnsName);
		row.set("NATPORT", natPort);
		row.set("NATPROTOCOL", natProto);
		return row;
	}
	
	private Row addManagedObject(long probeID, long siteID, Row confRow) {
		// One timestamp is taken so STATUSCHANGETIME and STATUSUPDATETIME are equal.
		String time = String.valueOf(System.currentTimeMillis());
		Row row = new Row("ManagedObject");
		row.set("NAME", confRow.get("COLLECTOR_NAME"));
		row.set("DISPLAYNAME", confRow.get("COLLECTOR_NAME"));
		row.set("PARENTKEY", "NULL");
		row.set("TYPE", "Region");
		row.set("MANAGED", "true");
		row.set("STATUS", 5);
		row.set("FAILURETHRESHOLD", 1);
		row.set("FAILURECOUNT", 0);
		row.set("POLLINTERVAL", 60);
		row.set("STATUSCHANGETIME", time);
		row.set("STATUSUPDATETIME", time);
		row.set("TESTER", "usertest");
		row.set("UCLASS", "com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
		row.set("CLASSNAME", "RegionalServerInfo");
		row.set("WEBNMS", "probeone");
		row.set("OWNERNAME", "NULL");
		row.set("STATUSPOLLENABLED", "false");
		row.set("ISCONTAINER", "false");
		row.set("ISGROUP", "false");
		row.set("STATE", 1);
		// MOID and PROBEID both take probeID.
		row.set("MOID", probeID);
		row.set("PROBEID", probeID);
		row.set("SITEID", siteID);
		return row;
	}
	
	/**
	 * Checks only the dotted shape, so each group may be 0 to 999; a null argument throws.
	 */
	private static boolean isValidIPAddress(String ipAddress) {
		String regex = "^([0-9]{1,3}\\.){3}[0-9]{1,3}$";
		return ipAddress.matches(regex);
	}
	
	// Reads { port, scheme } from the Connector entries of conf/server.xml, preferring an https connector
	private String[] getNATInfo() throws Exception {
		String[] natInfo = new String[2];
		Document doc = XmlUtil.parseXML(PureUtils.rootDir + File.separator + "conf" + File.separator + "server.xml");
		NodeList connectorList = doc.getElementsByTagName("Connector");
		// natInfo[0] is overwritten on every pass, so without an https connector it holds the port
		// of the last Connector; with no Connector both entries stay null.
		for(int i = 0; i < connectorList.getLength(); i++) {
			Element connector = (Element) connectorList.item(i);
			natInfo[0] = connector.getAttribute("port");
			String scheme = connector.getAttribute("scheme");
			if(!StringUtils.isEmpty(scheme) && "https".equalsIgnoreCase(scheme)) {
				natInfo[1] = scheme;
				break;
			}
			natInfo[1] = "http";
		}
		return natInfo;
	}
	
	public void updateNFAReportSetting() throws Exception {
		DataObject obj = DataAccess.constructDataObject();
		Row row = new Row("NFA_ReportSettings");
		row.set("PARAMETER", "PERCENTILE_INFORMATION");
		row.set("PARAMVALUE", "true");
		obj.addRow(row);
		DataAccess.add(obj);
	}
	
	public void addMIPTableToProbeBackupConfig() throws Exception {
        if (NmsUtil.getServerRole() != 2) {
            LOGGER.info("This is not MSP Probe installation, skipping addMIPTableToProbeBackupConfig");
            return;
        }
		// Exits early when the row already exists, so repeated runs insert at most one
		// SNMP_MANAGEMENT_IP row.
		Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "SNMP_MANAGEMENT_IP" }, 8 );
		DataObject dObj = DataAccess.get("ProbeBackUpConfig", crit);
		
		if(dObj.size("ProbeBackUpConfig") > 0){
			LOGGER.info("SNMP_MANAGEMENT_IP rows already exists");
			return;
		}
		
		Row confRow = new Row("ProbeBackUpConfig");
		confRow.set("TABLE_NAME", "SNMP_MANAGEMENT_IP");
		confRow.set("SENT_ID", 0l);
		dObj.addRow(confRow);
		LOGGER.log(Level.INFO, "addMIPTableToProbeBackupConfig - going to add SNMP_MANAGEMENT_IP rows {0}", dObj);
		
		DataAccess.update(dObj);
	}
	
    public void handleWLCTableMigration() throws Exception {
        // && binds tighter than ||, so role 1 skips on its own and other roles skip only as DE
        // central without an internal collector.
        if (NmsUtil.getServerRole() == 1 || isNetFlowDECentral() && !isInternalCollecor()) {
            LOGGER.info("handleWLCTableMigration() :::: This is Central server, So skipping the columns addition in WLC Conversation Aggregate tables");
            addNFAPropertyForWLC(false);
        }
        else{
			{
				
				String[] lookupTbl = {"WlcConversationIn10Min","WlcConversationInHourly","WlcConversationIn6Hour","WlcConversationIn24Hour","WlcConversationInWeekly","WlcConversationOut10Min",
										"WlcConversationOutHourly","WlcConversationOut6Hour","WlcConversationOut24Hour","WlcConversationOutWeekly"};
				// Only this call's result feeds the ALTER step; the matching call with
				// isCurrentTable false only queues migration rows.
				ArrayList wlcTableList = prepareWLCAggTableList(true, "WlcMetaTable", lookupTbl);	// Conversation Aggregate Table
				
				prepareWLCAggTableList(false, "WlcMetaTable", lookupTbl);
				
				String[] wlcTopLookupTbl = {"TopWlcConversationIn","TopWlcConversationOut"};
				ArrayList wlcTopTableList = prepareWLCAggTableList(true, "WLCTopStatsMetaTable", wlcTopLookupTbl);
				
				prepareWLCAggTableList(false, "WLCTopStatsMetaTable", wlcTopLookupTbl);
				
				wlcTableList.addAll(wlcTopTableList);							// WLC Top Stats Table
				
				alterConversationTables(wlcTableList, true);
				
				String[] rawTableList = {"WLCFlow_MetaTable"};
				// Runs after the aggregate lookups and before the raw lookup tables are queued; it
				// changes WLCFlow_MetaTable END_INDEX values, not the aggregate meta tables read
				// above.
				updateEndIndexForRawMetaTables(rawTableList);
				prepareWLCRawTableList();
				
				// Recorded last, so the property reads true only when the steps above did not
				// throw.
				addNFAPropertyForWLC(true);
				LOGGER.log(Level.INFO, "--------------------------------------------------------------");                                   
			}
        }
   }
   
	private void updateEndIndexForRawMetaTables(String[] rawMetaTableList) {
		LOGGER.log(Level.INFO,"Going to update END_INDEX for RawMetaTable List :" + Arrays.toString(rawMetaTableList));
		// Taken once so every table in the list gets the same END_INDEX.
		long endIndex = System.currentTimeMillis();
		for( String tableName : rawMetaTableList){
			try {
				String qry = "update "+tableName+" set END_INDEX = "+endIndex+" where END_INDEX = -1";
				executeUpdateQry(qry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LOGGER.log(Level.INFO,"Updated END_INDEX for RawMetaTable List :" + Arrays.toString(rawMetaTableList));
	}
   
	private ArrayList prepareWLCAggTableList(boolean isCurrentTable, String tableName, String[] lookupTbl) throws DataAccessException {
		
		ArrayList tableList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		Criteria criteria = new Criteria(new Column(tableName, "TABLE_NAME"), lookupTbl, 8);	// WlcConversationIn10Min ,etc
		criteria = criteria.and(new Criteria(new Column(tableName, "END_INDEX"), Long.valueOf(-1), isCurrentTable ? 0 : 1));
		sq.setCriteria(criteria);
		
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator iter = dObj.getRows(tableName);
			Row row = null;
			while(iter.hasNext()) {
				row = (Row) iter.next();
				String tabName = (String) row.get("LOOKUP_TABLENAME");
				tableList.add(tabName);
				// Each matching row queues its lookup table with status YETTOSTART as it is read.
				addToWLCMigrationTable(tabName);
			}
		}catch(Exception e) {
			throw e;
		}
		return tableList;
	}
	
	private void prepareWLCRawTableList() throws DataAccessException {

		SelectQuery sq = new SelectQueryImpl(new Table("WLCFlow_MetaTable"));
		sq.addSelectColumn(new Column("WLCFlow_MetaTable", "*"));
		
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator iter = dObj.getRows("WLCFlow_MetaTable");
			Row row = null;
			while(iter.hasNext()) {
				row = (Row) iter.next();
				String tabName = (String) row.get("LOOKUP_TABLENAME");
				addToWLCMigrationTable(tabName);
			}
			
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Inserts a new row on every call; nothing checks whether the table is already listed.
	 */
	private void addToWLCMigrationTable(String tableName) throws DataAccessException {

		Row statusRow = new Row("NFAWLCMigrationTableList");
		statusRow.set("TABLE_NAME", tableName);
		statusRow.set("STATUS", WLCTableMigrationHandler.YETTOSTART);

		DataObject dobj = DataAccess.constructDataObject();
		dobj.addRow(statusRow);
		DataAccess.add(dobj);
	}

	private void updateWLCAlterTableStatus(String tableName, boolean isSuccess, String errorMessage, String alterQuery) throws DataAccessException {

		UpdateQueryImpl upQry =  new UpdateQueryImpl("NFAWLCMigrationTableList");
		Criteria criteria = new Criteria(new Column("NFAWLCMigrationTableList", "TABLE_NAME"), tableName, 0);
		upQry.setCriteria(criteria);

		if(isSuccess) {
			upQry.setUpdateColumn("STATUS", WLCTableMigrationHandler.COMPLETEDSUCCESSFULLY);
		}else {
			upQry.setUpdateColumn("STATUS", WLCTableMigrationHandler.ERROROCCURRED);
			// Keeps at most 597 characters, e.g. a 1000-character message is stored as its first
			// 597; errorMessage must not be null on this path.
			upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597)));
			upQry.setUpdateColumn("ERROR_QUERY", alterQuery);
		}
		DataAccess.update(upQry);
	}

	private void addNFAPropertyForWLC(boolean isChange) throws Exception{

		LOGGER.info("addNFAPropertyForWLC() :::: Going to add NFA Property for post ppm handling");
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("System_Properties");

		row.set("CATEGORY", "Application");
		row.set("PARAMETER", "NFA_WLC_MIGRATION_CHANGE");
		// Stored as the text "true" or "false".
		row.set("PARAMVALUE", String.valueOf(isChange));

		dobj.addRow(row);
		// Uses add rather than update, so no existing property row is changed.
		DataAccess.add(dobj);
		LOGGER.info("addNFAPropertyForWLC() :::: Added NFA Property for post ppm handling");
	}

	public void addCentralPropertyForWLC() throws Exception{
		addCentralProperty("NFACentral_WLCMigration_Properties", "WLC_DATATABLE_MIGRATION_STATUS", false);
	}
   
	public void updateMultipleTemplateLDAlert() {
		try
		{
			UpdateQuery query = new UpdateQueryImpl("AlertThreshold");
			// -1 maps to -100 and -2 to -200; neither new value matches the later criteria, so the
			// two updates do not affect each other's rows and a rerun finds nothing to change.
			query.setUpdateColumn("THRESHOLD_ID", -100);
			query.setCriteria(new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -1l, 0));
			DataAccess.update(query);

			query = new UpdateQueryImpl("AlertThreshold");
			query.setUpdateColumn("THRESHOLD_ID", -200);
			query.setCriteria(new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -2L, 0));
			DataAccess.update(query);
		}
		catch (Exception e) 
		{
			// An error in the first update skips the second, and neither error reaches the caller.
			e.printStackTrace();
		}

	}
}
