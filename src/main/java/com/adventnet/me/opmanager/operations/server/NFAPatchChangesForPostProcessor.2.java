package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class NFAPatchChangesForPostProcessor {

	private static final Logger	LOGGER		= Logger.getLogger("com.adventnet.NFAPostProcessor");
	private Boolean				isMSSqlDB	= null;
	

	/**
	 * Adds eight NFAWidgetDataSource rows and twelve NFAWidget rows that point at them. Every
	 * widget gets the same TYPEID.
	 */
	public void addDeviceOptionToWidget() {
		try {
			long typeID = getNFAWidgetTypeID();
			DataObject dataObj = DataAccess.constructDataObject();
			Row row1 = new Row("NFAWidgetDataSource");
			row1.set("DATASOURCENAME", "Top N Source");
			row1.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopSourceReports");
			row1.set("DESCRIPTION", "Top N Source");
			dataObj.addRow(row1);
			Row row2 = new Row("NFAWidgetDataSource");
			row2.set("DATASOURCENAME", "Top N Destination");
			row2.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopDestinationReports");
			row2.set("DESCRIPTION", "Top N Destination");
			dataObj.addRow(row2);
			Row row3 = new Row("NFAWidgetDataSource");
			row3.set("DATASOURCENAME", "Top N Source Network");
			row3.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopSourceNetworkReports");
			row3.set("DESCRIPTION", "Top N Source Network");
			dataObj.addRow(row3);
			Row row4 = new Row("NFAWidgetDataSource");
			row4.set("DATASOURCENAME", "Top N Destination Network");
			row4.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopDestinationNetworkReports");
			row4.set("DESCRIPTION", "Top N Destination Network");
			dataObj.addRow(row4);
			Row row5 = new Row("NFAWidgetDataSource");
			row5.set("DATASOURCENAME", "Top N Source Locations IN");
			row5.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopSourceReports");
			row5.set("DESCRIPTION", "Top N Source Locations IN");
			dataObj.addRow(row5);
			Row row6 = new Row("NFAWidgetDataSource");
			row6.set("DATASOURCENAME", "Top N Source Locations OUT");
			row6.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopSourceReports");
			row6.set("DESCRIPTION", "Top N Source Locations OUT");
			dataObj.addRow(row6);
			Row row7 = new Row("NFAWidgetDataSource");
			row7.set("DATASOURCENAME", "Top N Destination Locations IN");
			row7.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopDestinationReports");
			row7.set("DESCRIPTION", "Top N Destination Locations IN");
			dataObj.addRow(row7);
			Row row8 = new Row("NFAWidgetDataSource");
			row8.set("DATASOURCENAME", "Top N Destination Locations OUT");
			row8.set("CLASSNAME", "com.adventnet.netflow.dashboard.TopDestinationReports");
			row8.set("DESCRIPTION", "Top N Destination Locations OUT");
			dataObj.addRow(row8);
			// Generated keys have to be filled in here, before any widget row is built. The widget
			// rows below read DATASOURCE_ID from row1 to row8, and without this call those reads
			// return null and the Long unboxing throws.
			DataAccess.fillGeneratedValues(dataObj);
			Row nfaWidgetRow1 = new Row("NFAWidget");
			nfaWidgetRow1.set("WIDGET_ID", 10350);
			nfaWidgetRow1.set("WIDGET_NAME", "Top N Source IN");
			nfaWidgetRow1.set("WIDGETDESCRIPTION", "Top N Source IN");
			// The plain source, destination and network sources each back two widgets, an IN one
			// and an OUT one. Each Locations source backs exactly one widget. So the 8 data
			// sources yield 12 widgets with fixed IDs 10350 to 10361.
			nfaWidgetRow1.set("DATASOURCE_ID", ((Long)row1.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow1.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow1);
			Row nfaWidgetRow2 = new Row("NFAWidget");
			nfaWidgetRow2.set("WIDGET_ID", 10351);
			nfaWidgetRow2.set("WIDGET_NAME", "Top N Source OUT");
			nfaWidgetRow2.set("WIDGETDESCRIPTION", "Top N Source OUT");
			nfaWidgetRow2.set("DATASOURCE_ID", ((Long)row1.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow2.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow2);
			Row nfaWidgetRow3 = new Row("NFAWidget");
			nfaWidgetRow3.set("WIDGET_ID", 10352);
			nfaWidgetRow3.set("WIDGET_NAME", "Top N Destination IN");
			nfaWidgetRow3.set("WIDGETDESCRIPTION", "Top N Destination IN");
			nfaWidgetRow3.set("DATASOURCE_ID", ((Long)row2.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow3.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow3);
			Row nfaWidgetRow4 = new Row("NFAWidget");
			nfaWidgetRow4.set("WIDGET_ID", 10353);
			nfaWidgetRow4.set("WIDGET_NAME", "Top N Destination OUT");
			nfaWidgetRow4.set("WIDGETDESCRIPTION", "Top N Destination OUT");
			nfaWidgetRow4.set("DATASOURCE_ID", ((Long)row2.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow4.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow4);
			Row nfaWidgetRow5 = new Row("NFAWidget");
			nfaWidgetRow5.set("WIDGET_ID", 10354);
			nfaWidgetRow5.set("WIDGET_NAME", "Top N Source Network IN");
			nfaWidgetRow5.set("WIDGETDESCRIPTION", "Top N Source Network IN");
			nfaWidgetRow5.set("DATASOURCE_ID", ((Long)row3.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow5.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow5);
			Row nfaWidgetRow6 = new Row("NFAWidget");
			nfaWidgetRow6.set("WIDGET_ID", 10355);
			nfaWidgetRow6.set("WIDGET_NAME", "Top N Source Network OUT");
			nfaWidgetRow6.set("WIDGETDESCRIPTION", "Top N Source Network OUT");
			nfaWidgetRow6.set("DATASOURCE_ID", ((Long)row3.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow6.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow6);
			Row nfaWidgetRow7 = new Row("NFAWidget");
			nfaWidgetRow7.set("WIDGET_ID", 10356);
			nfaWidgetRow7.set("WIDGET_NAME", "Top N Destination Network IN");
			nfaWidgetRow7.set("WIDGETDESCRIPTION", "Top N Destination Network IN");
			nfaWidgetRow7.set("DATASOURCE_ID", ((Long)row4.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow7.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow7);
			Row nfaWidgetRow8 = new Row("NFAWidget");
			nfaWidgetRow8.set("WIDGET_ID", 10357);
			nfaWidgetRow8.set("WIDGET_NAME", "Top N Destination Network OUT");
			nfaWidgetRow8.set("WIDGETDESCRIPTION", "Top N Destination Network OUT");
			nfaWidgetRow8.set("DATASOURCE_ID", ((Long)row4.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow8.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow8);
			Row nfaWidgetRow9 = new Row("NFAWidget");
			nfaWidgetRow9.set("WIDGET_ID", 10358);
			nfaWidgetRow9.set("WIDGET_NAME", "Top N Source Locations IN");
			nfaWidgetRow9.set("WIDGETDESCRIPTION", "Top N Source Locations IN");
			nfaWidgetRow9.set("DATASOURCE_ID", ((Long)row5.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow9.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow9);
			Row nfaWidgetRow10 = new Row("NFAWidget");
			nfaWidgetRow10.set("WIDGET_ID", 10359);
			nfaWidgetRow10.set("WIDGET_NAME", "Top N Source Locations OUT");
			nfaWidgetRow10.set("WIDGETDESCRIPTION", "Top N Source Locations OUT");
			nfaWidgetRow10.set("DATASOURCE_ID", ((Long)row6.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow10.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow10);
			Row nfaWidgetRow11 = new Row("NFAWidget");
			nfaWidgetRow11.set("WIDGET_ID", 10360);
			nfaWidgetRow11.set("WIDGET_NAME", "Top N Destination Locations IN");
			nfaWidgetRow11.set("WIDGETDESCRIPTION", "Top N Destination Locations IN");
			nfaWidgetRow11.set("DATASOURCE_ID", ((Long)row7.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow11.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow11);
			Row nfaWidgetRow12 = new Row("NFAWidget");
			nfaWidgetRow12.set("WIDGET_ID", 10361);
			nfaWidgetRow12.set("WIDGET_NAME", "Top N Destination Locations OUT");
			nfaWidgetRow12.set("WIDGETDESCRIPTION", "Top N Destination Locations OUT");
			nfaWidgetRow12.set("DATASOURCE_ID", ((Long)row8.get("DATASOURCE_ID")).longValue());
			nfaWidgetRow12.set("TYPEID", typeID);
			dataObj.addRow(nfaWidgetRow12);
			// Data sources and widgets are written in this one call. If it or any earlier step
			// throws, the trace is printed and the exception is swallowed, so the caller cannot
			// tell that nothing was added.
			DataAccess.add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void addDeviceVendorUpdateSchedule() throws Exception {
		// Registers the DeviceVendorV2 cloud update to run every 24 hours through the named
		// scheduler class.
		addCloudUpdateSchedule("DeviceVendorV2", "com.adventnet.netflow.stratus.StratusDataSyncScheduler", "Hours", "24");
	}

	protected void updateBuildNumberInNFAEECentralForInternalCollector() throws Exception {
		// Both checks must pass. Otherwise the method does nothing.
		if (isNetFlowDECentral() && isInternalCollecor()) {
			Long buildnumber = (long) PostInvocationUtil.getInstance().getCurrentBuildNumber();
			LOGGER.log(Level.INFO, "Going to update build number {0} for internal collector in NFA EE Central", buildnumber);
			UpdateQueryImpl upQry = new UpdateQueryImpl("Collector_Properties");
			upQry.setUpdateColumn("BUILD_NUMBER", buildnumber);
			// Only rows flagged as internal collectors get the new build number.
			upQry.setCriteria(new Criteria(new Column("Collector_Properties", "IS_INTERNAL_COLL"), Boolean.valueOf(true), 0));
			DataAccess.update(upQry);
			LOGGER.log(Level.INFO, "NFA EE Central - Internal Collector build number updated with value {0}", buildnumber);
		}
	}

	protected void deleteVWData() throws DataAccessException {
		LOGGER.info("Going to delete vectorwise data in system_properties table");
		DeleteQuery dq = new DeleteQueryImpl("SYSTEM_PROPERTIES");
		// Both parameter names are matched exactly as written, including the different casing of
		// their first letters.
		dq.setCriteria(new Criteria(new Column("SYSTEM_PROPERTIES", "PARAMETER"), new String[] { "ISVWRUNNING", "isVWShutdown" }, 8));
		DataAccess.delete(dq);
	}

	/**
	 * The first answer is kept in isMSSqlDB, and null means it has not been looked up yet. Later
	 * calls never ask ITOMDBParamUtil again.
	 */
	private boolean isMssql() {
		if (isMSSqlDB != null) {
			return isMSSqlDB;
		}

		isMSSqlDB = ITOMDBParamUtil.getInstance().isMSSQL();
		return isMSSqlDB;
	}

	protected void cleanWAASMetaTable(String metaTableName) {
		try{
			boolean isMssql = isMssql();
			// On MSSQL the select runs only when waas_metatable exists as a user table. On other
			// databases it is a plain select, and getWAASQryResult does the existence check.
			String qry = isMssql ? "IF  EXISTS (select * from sysobjects where name='waas_metatable' and xtype='U') select * from " + metaTableName : "SELECT * FROM "
					+ metaTableName;
			List<String[]> tableList = getWAASQryResult(qry);
			// A null or empty result drops nothing, and the meta table itself is kept too.
			if (tableList == null || tableList.isEmpty()) {
				return;
			}
			List<String> updateQryList = new ArrayList<>();
			for (String[] tableName : tableList) {
				// The first column of each meta table row is taken as the name of a table to drop.
				updateQryList.add(getDropTableQry(tableName[0], isMssql));
			}
			// The meta table is dropped last, after every table it lists.
			updateQryList.add(getDropTableQry(metaTableName, isMssql));
			executeUpdate(updateQryList);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the statements in list order on one connection. The first failure stops the rest and is
	 * rethrown. A null or empty list returns before a connection is taken.
	 */
	public void executeUpdate(List<String> qryList) throws Exception {
		if (qryList == null || qryList.isEmpty()) {
			return;
		}
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				for (String qry : qryList) {
					LOGGER.log(Level.INFO, "Executing : {0}", qry);
					stmt = conn.prepareStatement(qry);
					stmt.executeUpdate();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
	}
	
	private String  getDropTableQry(String lookupTableName, boolean isMssql) {
		if(isMssql) {
			// The sysobjects check with xtype 'U' limits the drop to an existing user table, so a
			// missing table is not an error.
			return "IF  EXISTS (select * from sysobjects where name='"+lookupTableName+"' and xtype='U') drop table "+lookupTableName;
		}
		// IF EXISTS tolerates a missing table, and CASCADE also drops objects that depend on it.
		return "drop table if exists "+lookupTableName+"  CASCADE";
	}
	
	// On PostgreSQL an empty list is returned when waas_metatable does not exist.
	public List<String[]> getWAASQryResult(String  query) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			// This existence check runs on every non-MSSQL database. It looks for waas_metatable
			// in the public schema of pg_catalog, so it answers for that table whatever query was
			// passed in.
			if(!isMssql()) {
			  String existQuery = "SELECT EXISTS (SELECT 1 FROM pg_catalog.pg_tables WHERE schemaname = 'public' AND tablename = 'waas_metatable')";
			   stmt = conn.prepareStatement(existQuery);
			   rs = stmt.executeQuery();
			   if (rs.next() && !rs.getBoolean(1)) {
				LOGGER.log(Level.INFO, "WAAS_Metatable does not exists: "+rs.getBoolean(1));
				return list;
			   }
			   // Closes the first result set and statement before the variables are reused. The
			   // finally block then closes only the second query's objects.
			   rs.close();
			   stmt.close();
			}
		  stmt = conn.prepareStatement(query);
		  LOGGER.log(Level.INFO, "Selecting : "+query);
		  rs = stmt.executeQuery();
		  // Every column is read as a string into one array per row, shifting the 1-based JDBC
		  // index. For example, 3 columns fill arr[0..2].
		  int columnCount = rs.getMetaData().getColumnCount();
		  while (rs.next()) {
			String[] arr =  new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arr[i-1] = rs.getString(i);
			}
			list.add(arr);
		  }
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error occured "+e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return list;
	}
	  	
	/**
	 * Same row shape as getWAASQryResult, but with no existence check, and any failure is rethrown
	 * after the trace is printed.
	 */
	public List<String[]> getListArrResult(String query) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
		  conn = RelationalAPI.getInstance().getConnection();
		  LOGGER.log(Level.INFO, "Selecting : {0}", query);
		  stmt = conn.prepareStatement(query);
		  rs = stmt.executeQuery();
		  int columnCount = rs.getMetaData().getColumnCount();
		  while (rs.next()) {
			String[] arr =  new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arr[i-1] = rs.getString(i);
			}
			list.add(arr);
		  }
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Each deletion has its own try, so one failure is logged as a warning and the remaining files
	 * and directories are still removed. Files that do not exist are not an error.
	 */
	protected void deleteDirectories() throws Exception{
		try{
			Files.deleteIfExists(Paths.get(PureUtils.rootDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"WAASApplication.xml"));
		} catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception occurred while deleting WAASApplication.xml, "+e.getMessage());
		}
		try{
			Files.deleteIfExists(Paths.get(PureUtils.rootDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"waas.properties"));
		} catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception occurred while deleting waas.properties, "+e.getMessage());
		}
		try{
			FileUtils.deleteDirectory(new File(PureUtils.rootDir+File.separator+"Actian"));
		} catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception occurred while deleting Actian directory, "+e.getMessage());
		}
		try{
			FileUtils.deleteDirectory(new File(PureUtils.rootDir+File.separator+"HighPerformanceReportingEngine"));
		} catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception occurred while deleting HighPerformanceReportingEngine directory, "+e.getMessage());
		}
		try{
			FileUtils.deleteDirectory(new File(PureUtils.rootDir+File.separator+"HighPerfReportingEngine"));
		} catch (Exception e){
			LOGGER.log(Level.WARNING, "Exception occurred while deleting HighPerfReportingEngine directory, "+e.getMessage());
		}
	}

	/**
	 * Rewrites three exact OID values to their $-prefixed forms. No new value equals any matched
	 * value, so a row changed by one update is not matched by a later one, and the order of the
	 * three updates does not matter.
	 */
	protected void updateOIDFormatInSNMPScanStatusTable() throws Exception {
		LOGGER.info("Updating OID column values in SNMPScanStatus table - Started");

		UpdateQueryImpl updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifDesc");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfDesc", 0));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfDesc values - Completed");

		updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifName");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfName", 0));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfName values - Completed");

		updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifAlias");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfAlias", 0));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfAlias values - Completed");

		LOGGER.info("Updating OID column values in SNMPScanStatus table - Completed");
	}
}
