/*
 * Runs the database, file and configuration changes needed after an upgrade of the flow-analysis
 * module, through one shared, lazily created instance. Most steps first check the edition, the
 * server role, the distributed working mode or the database type, and cache those answers in
 * instance fields after the first successful lookup. The largest path moves a distributed
 * collector's config IDs into that collector's own ID range. startNFAIDMigration fills the static
 * min, max and add-value maps and shifts every listed child and base table.
 * handleDataTableMigration then reads those maps to queue data-table alters, which run on a worker
 * thread. Other paths add MAC and WLC columns to conversation tables, drop CStore objects,
 * register collectors as probes in the central tables, and seed system properties, schedules,
 * widgets and access scopes.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.netflow.stratus.StratusDataConfHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import org.apache.commons.io.FileUtils;
import com.adventnet.ds.query.DataSet;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opmeenfa.service.ProbeDetailHandler;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;
import com.adventnet.nfaee.idgenmigration.NFAEEDataMigrationUtil;
import org.apache.commons.lang3.StringUtils;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.dflows.NFAFlowSequenceNumber;
import com.adventnet.speedTest.util.SpeedTestUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.manageengine.itom.postgres.migrate.PGMigrateUtil;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.PGVersion;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.tablemigration.MACDataMigrationUtil;
import com.adventnet.netflow.tablemigration.WLCTableMigrationHandler;
import com.manageengine.opmanager.server.ADCredentialHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import java.net.InetAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import java.time.ZoneId;
/**
 * The edition, mode and database flags are cached per instance. The ID-range maps and the table
 * arrays below are static, so every instance shares them.
 */
public class NFAPatchChangesForPostProcessor {
	
	/**
	 * Filled on the first getInstance call and returned by every later call.
	 */
	private static NFAPatchChangesForPostProcessor nfaPatchChangesForPostProcessor = null;
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
	
	/**
	 * -1 means the mode has not been read yet. getWorkingMode keeps retrying the file read for as
	 * long as it stays -1.
	 */
	private int workingMode = -1;
	/**
	 * null means not looked up yet. Each of these Boolean caches holds a result once a lookup
	 * succeeds, so later calls skip the database.
	 */
	private Boolean hasInternalCollector = null;
	private Boolean isMSSqlDB = null;
	private Boolean isRemotePgsqlDB = null;
	

	/**
	 * Returns the shared instance. If the unlocked check finds none, it creates one under the
	 * class lock. The second null check inside the lock stops two threads that both passed the
	 * first check from each creating an instance.
	 */
	public static NFAPatchChangesForPostProcessor getInstance(){
		if(nfaPatchChangesForPostProcessor != null){
			return nfaPatchChangesForPostProcessor;
		}
		synchronized (NFAPatchChangesForPostProcessor.class) {
			if(nfaPatchChangesForPostProcessor == null){
				nfaPatchChangesForPostProcessor = new NFAPatchChangesForPostProcessor();
			}
		}
		return nfaPatchChangesForPostProcessor;
	}

	/**
	 * Reports whether Collector_Properties has a row with IS_INTERNAL_COLL true, and caches the
	 * answer.
	 */
	public boolean isInternalCollecor(){
		if(this.hasInternalCollector != null) { return this.hasInternalCollector; }
		try {
			String collProp = "Collector_Properties";
			String collID  = "COLLECTOR_ID";
			SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
			confSel.addSelectColumn(new Column(collProp,"*"));
			confSel.setCriteria(new Criteria(new Column(collProp,"IS_INTERNAL_COLL"),true,QueryConstants.EQUAL));
			confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
			DataObject confDataObj = DataAccess.get(confSel);
			Iterator confIter = confDataObj.getRows(collProp);
			// One matching row is enough. The sort by COLLECTOR_ID does not change the answer.
			this.hasInternalCollector = confIter.hasNext();
			return this.hasInternalCollector;
		}catch(DataAccessException e){
			// A DataAccessException returns false without caching it, so the next call queries
			// again.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * True only for the proType system property values NETFLOW and NFADE. Any other value,
	 * including an unset property, gives false.
	 */
	public boolean isNetFlow() {
		String edition=System.getProperty("proType");
		if("NETFLOW".equals(edition) || "NFADE".equals(edition)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads WORKING_MODE from conf/netflow/nfa.properties under the product root and caches it. A
	 * missing file, a missing key (parseInt of null) or a non-numeric value is caught and printed,
	 * and the field stays -1. In that case every distributed-mode check returns false, and the
	 * file is read again on the next call.
	 */
	private int getWorkingMode() {
		if(this.workingMode != -1) {
			return this.workingMode;
		}
		LOGGER.info("Getting working mode..!!");
		String opmPath =  PureUtils.rootDir + File.separator+"conf"+File.separator+"netflow"+File.separator+"nfa.properties";
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(opmPath);
			Properties p = new Properties();
			p.load(fis);
			this.workingMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try{
				if(fis != null) {
					fis.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		LOGGER.info("NFA workingMode = "+this.workingMode );
		return this.workingMode;
	}
	
	// Working mode 1 is the distributed central server, 2 is a distributed collector
	public boolean isNetFlowDE() {
		return ( isNetFlow() && (getWorkingMode() == 1 || getWorkingMode() == 2) );
	}
	/**
	 * && short-circuits, so the properties file is read only when the edition is a NetFlow one.
	 */
	public boolean isNetFlowDECollector() {
		return isNetFlow() && getWorkingMode() == 2;
	}
	public boolean isNetFlowDECentral() {
		return isNetFlow() && getWorkingMode() == 1;
	}
	/**
	 * Installs the Windows tray icon. It acts only when the OS name starts with Win,
	 * SYSTEM_PROPERTIES has no trayIconStatus row and isNetFlow is true. The status row is written
	 * only after the shortcut command succeeds, so a failed run is attempted again on the next
	 * post-processing pass.
	 */
	public void installTrayIcon() {
		FileOutputStream defaultRebrandOutput = null;
		try{
			String osName = System.getProperty("os.name");
			final DataObject obj = DataAccess.get("SYSTEM_PROPERTIES",new Criteria(new Column("SYSTEM_PROPERTIES", "PARAMETER"), "trayIconStatus", QueryConstants.EQUAL));
			if(osName.startsWith("Win") && obj.isEmpty()) {
				LOGGER.info("NetFlowTrayIcon.exe is not present in system_properties");
				final String productHome = PureUtils.rootDir + File.separator;					
				if(isNetFlow()) {
					// Loads the existing brand properties first, so the store below rewrites the
					// file with every old key plus the new trayDisplayName.
					File defaultRebrandFile = new File(productHome+"conf"+File.separator+"OpManager"+File.separator+"DefaultBrandProps.properties");
					Properties defaultBrandProps = new Properties();
					try (FileInputStream defaultRebrandInput = new FileInputStream(defaultRebrandFile)) {
						defaultBrandProps.load(defaultRebrandInput);
					}
					int trayIconType = 6;//NetFlow TrayIcon
					defaultBrandProps.setProperty("trayDisplayName", "ManageEngine NetFlow Analyzer");
					// The same file is opened for writing only after the try-with-resources above
					// has closed the reader. The outer finally closes this stream.
					defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
					defaultBrandProps.store(defaultRebrandOutput, null);
					ArrayList<String> commands = new ArrayList<String>();
					commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
					commands.add("-r");
					commands.add("1");
					// The first call passes -r 1 to trayIcon.bat in the bin directory. Its result
					// is not checked, and the old tray executable is deleted whatever it returned.
					runCommand(commands,productHome+"bin");
					deleteFile(productHome+"bin" + File.separator + "OpManagerTrayIcon.exe");
					commands = new ArrayList<String>();
					commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
					commands.add("-shortcut");
					commands.add("" + trayIconType);
					// runCommand returns true when the process could be started and waited on,
					// whatever its exit code. It returns false only when an exception occurs, such
					// as a missing batch file.
					boolean result = runCommand(commands,productHome+"bin");
					if(result) {
						Row row = new Row("SYSTEM_PROPERTIES");
						row.set("CATEGORY","Application");
						row.set("PARAMETER","trayIconStatus");
						row.set("PARAMVALUE","true");
						DataObject dobj = DataAccess.constructDataObject();
						dobj.addRow(row);
						DataAccess.add(dobj);
					} else {
						// Without the status row, the whole install is attempted again the next
						// time this runs.
						LOGGER.info("Error installing tray icon");
						System.err.println("Error installing tray icon");
					}
				}					
			}
		}catch(Exception e) {
			// Any failure, such as an unreadable brand file or a database error, is printed and
			// ends the method without writing the status row.
			e.printStackTrace();
		} finally {
			try{
				if(defaultRebrandOutput != null) {
					defaultRebrandOutput.close();
				}
			}	catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts the command in workingDir and waits for it by polling every 10 ms. The exit code is
	 * never read; only the start and the wait decide the result.
	 */
	private boolean runCommand(final ArrayList<String> command, final String workingDir) {
		try {
			System.out.println("Running command " + command );
			LOGGER.info( "command :" + command );
			final ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(new File(workingDir));
			final Process p = pb.start();
			// Only the error stream is closed; the standard output stream is left open.
			p.getErrorStream().close();
			final long now = System.currentTimeMillis();
			final long timeoutInMillis = 90000L;
			final long finish = now + timeoutInMillis;
			while ( isAlive( p ) )
			{
				Thread.sleep( 10 );
				if ( System.currentTimeMillis() > finish )
				{
					// After 90000 ms (90 s) the process is destroyed. The loop keeps polling until
					// isAlive turns false, and destroy is called again on each 10 ms pass past the
					// deadline.
					p.destroy();
				}
			}
			return true;
		}
		catch ( final Exception e )
		{
			e.printStackTrace(); 
			return false;
		}
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running. So the
	 * exception means alive, and a returned value means ended.
	 */
	private boolean isAlive( final Process p )
	{
		try
		{
			p.exitValue();
			return false;
		}
		catch( final IllegalThreadStateException e )
		{
			return true;
		}
	}
	
	/**
	 * File.delete reports failure through its return value rather than by throwing. The info line
	 * is therefore logged whether or not the file existed, and the catch only sees runtime errors.
	 */
	private void deleteFile(String file) {
		try {
			new File(file).delete();
			LOGGER.info("Deleted OpManagerTrayIcon.exe");
		} catch(Exception e) {
			System.err.println("Unable to delete file : "+file);
		}
	}
	
	/**
	 * Applies file removals keyed to the build being upgraded from. Builds below 128454 get
	 * deleteDirectories, and builds below 128511 lose conf/netflow/view.properties. A build of
	 * 128400 runs both steps; 128480 runs only the second. isWindows is not used here.
	 */
	public void  handleFileChanges(int buildNumber, boolean isWindows) throws Exception {   
        if(buildNumber < 128454 ) {
        	getInstance().deleteDirectories();
        }	
     	if(buildNumber < 128511) {
     		deleteNetFlowViewProperties();
     	}
       
	}
	
	/**
	 * Adds a System_Properties row IsSimulatorEnabled with value false in the Application
	 * category. Exceptions from the add reach the caller.
	 */
	public void addSysPropEntry() throws Exception{
		final DataObject dobj = DataAccess.constructDataObject();
		final Row autoSimulatorEnabled = new Row("System_Properties");
		autoSimulatorEnabled.set("CATEGORY", "Application");
		autoSimulatorEnabled.set("PARAMETER", "IsSimulatorEnabled");
		autoSimulatorEnabled.set("PARAMVALUE", "false");
		dobj.addRow(autoSimulatorEnabled);
		DataAccess.add(dobj);
	}

	/**
	 * On a probe (server role 2), adds ProbeBackUpConfig rows for NetFlow_Sensor and NetFlow_DPI
	 * with SENT_ID 0. If either name is already present, neither row is added.
	 */
	protected void addDPIAndSensorTablesToProbeBackupConfig() throws DataAccessException {
		if (NmsUtil.getServerRole() != 2) {
			LOGGER.info("This is not MSP Probe installation, skipping addDPIAndSensorTablesToProbeBackupConfig");
			return;
		}
		Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "NetFlow_Sensor", "NetFlow_DPI" }, QueryConstants.IN);
		DataObject dObj = DataAccess.get("ProbeBackUpConfig", crit);
		if (dObj.size("ProbeBackUpConfig") > 0) {
			LOGGER.info("This is a MSP Probe installation, NetFlow_Sensor & NetFlow_DPI rows already exists, skipping addDPIAndSensorTablesToProbeBackupConfig");
			return;
		}

		String[] baseSyncingNames = { "NetFlow_Sensor", "NetFlow_DPI" };
		for (String tableName : baseSyncingNames) {
			Row confRow = new Row("ProbeBackUpConfig");
			confRow.set("TABLE_NAME", tableName);
			confRow.set("SENT_ID", Long.valueOf(0L));
			dObj.addRow(confRow);
		}
		LOGGER.log(Level.INFO, "addDPIAndSensorTablesToProbeBackupConfig - going to add NetFlow_Sensor & NetFlow_DPI rows {0}", dObj);
		// The new rows are added to the DataObject returned by the query, which is empty at this
		// point, and then written with DataAccess.update.
		DataAccess.update(dObj);
	}

	/**
	 * Sets IS_ENABLED and IS_VISIBLE to true on every ITOMUserModules row whose MODULE is NFA, for
	 * all users at once. Errors are logged and swallowed.
	 */
	protected void enableNFAModule() {
		try {
			UpdateQuery query = new UpdateQueryImpl("ITOMUserModules");
			query.setUpdateColumn("IS_ENABLED", true);
			query.setUpdateColumn("IS_VISIBLE", true);
			query.setCriteria(new Criteria(new Column("ITOMUserModules", "MODULE"), "NFA", QueryConstants.EQUAL));
			DataAccess.update(query);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred in enableNFAModule() :: {0}", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the given text into PARAMVALUE of the NPS_PPM_BUILD system property. If that row does
	 * not exist, no row is changed and none is added.
	 */
	protected void updateNPSBuildNo(String buildno) throws Exception {
		UpdateQueryImpl upQry = new UpdateQueryImpl("System_Properties");
		upQry.setUpdateColumn("PARAMVALUE", buildno);
		upQry.setCriteria(new Criteria(new Column("System_Properties", "PARAMETER"), "NPS_PPM_BUILD", QueryConstants.EQUAL));
		DataAccess.update(upQry);
		LOGGER.info("Updated NPS PPM Build no :: " + buildno);
	}

	/**
	 * Rewrites productName in DefaultBrandProps.properties under FileConstants.CONF_DIR and keeps
	 * the other keys. Editions other than NetFlow return at once. Read and write errors are
	 * printed, not rethrown.
	 */
	protected void updateDefaultRebrandProductName() {
		if (!isNetFlow()) {
			return;
		}

		FileOutputStream fos = null;
		try {
			File defaultRebrandFile = new File(FileConstants.CONF_DIR+"DefaultBrandProps.properties");
			Properties defaultBrandProps = new Properties();
			try (FileInputStream defaultRebrandInput = new FileInputStream(defaultRebrandFile)) {
				defaultBrandProps.load(defaultRebrandInput);
			}

			defaultBrandProps.setProperty("productName", "NetFlow Analyzer");

			fos = new FileOutputStream(defaultRebrandFile);
			defaultBrandProps.store(fos, null);
		} catch (Exception ex) {	
			ex.printStackTrace();
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Schedules the cloudservices task every 24 hours, using the shared schedule builder below.
	 */
	protected void addCloudUpdateSchedule() throws Exception {
		addCloudUpdateSchedule("cloudservices", "com.adventnet.netflow.stratus.StratusDataSyncScheduler", "Hours", "24");
	}
	
	/**
	 * Builds five linked rows in one DataObject: a TaskEngine_Task for schClass, a Schedule named
	 * schName, a Periodic entry, a Scheduled_Task tying schedule to task, and a Task_Input. One
	 * DataAccess.update writes them all. Any exception is printed and rethrown so the caller sees
	 * it.
	 */
	private void addCloudUpdateSchedule(String schName, String schClass , String schTimeUnit, String schInterval) throws Exception {
		try {
			
			LOGGER.info("Adding Schdule "+schName);
			DataObject dataObj = DataAccess.constructDataObject();

			Row taskEngine_Task = new Row("TaskEngine_Task");
			taskEngine_Task.set("TASK_NAME",schName);
			taskEngine_Task.set("CLASS_NAME",schClass);
			dataObj.addRow(taskEngine_Task);
			
			Row schedule_Row = new Row("Schedule");
			schedule_Row.set("SCHEDULE_NAME", schName);
			dataObj.addRow(schedule_Row);
			
			Row periodic_Row = new Row("Periodic");
			// SCHEDULE_ID and TASK_ID are read back from the new, not yet stored Schedule and
			// TaskEngine_Task rows. That shared value is what links the dependent rows to them
			// inside the DataObject.
			periodic_Row.set("SCHEDULE_ID", schedule_Row.get("SCHEDULE_ID"));
			periodic_Row.set("TIME_PERIOD", schInterval);
			periodic_Row.set("UNIT_OF_TIME", schTimeUnit);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
			// The first run time comes from StratusDataConfHandler. It is used both as the
			// Periodic START_DATE and as the Task_Input SCHEDULE_TIME, so the first run and the
			// periodic cycle start at the same moment.
			long time = StratusDataConfHandler.getInstance().getNextRuntime();
			LOGGER.info(schName + "Schedular start time : " +  sdf.format(new Date(time)));
			periodic_Row.set("START_DATE",new Timestamp(time));
			dataObj.addRow(periodic_Row);
			
			Row schTask = new Row("Scheduled_Task");
			schTask.set("SCHEDULE_ID", schedule_Row.get("SCHEDULE_ID"));
			schTask.set("TASK_ID", taskEngine_Task.get("TASK_ID"));
			schTask.set("OFFSET_MS", 0);
			schTask.set("SCHEDULE_MODE", 3);
			dataObj.addRow(schTask);
			
			Row task_input = new Row("Task_Input");
			task_input.set("SCHEDULE_ID", schedule_Row.get("SCHEDULE_ID"));
			task_input.set("TASK_ID", taskEngine_Task.get("TASK_ID"));
			task_input.set("SCHEDULE_TIME", new Timestamp(time));
			dataObj.addRow(task_input);
			
			DataAccess.update(dataObj);
		}catch(Exception e) {
			e.printStackTrace();	
			throw e;
		}
	}

	/**
	 * On a probe (server role 2), adds a ProbeBackUpConfig row for NetFlow_NetworkInterface with
	 * SENT_ID 0, unless one is already there. Other roles log and return.
	 */
	protected void addNWInterfaceProbeBackupConfig() throws Exception {
		LOGGER.info("Going to add NetFlow_NetworkInterface row in table ProbeBackUpConfig");
		if (NmsUtil.getServerRole() != 2) {
			LOGGER.info("This is not Probe installation .. Hence returning..!!");
			return;
		}
		final Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "NetFlow_NetworkInterface" },
				QueryConstants.IN);
		final DataObject dObj = DataAccess.get("ProbeBackUpConfig", crit);
		if (dObj.size("ProbeBackUpConfig") > 0) {
			LOGGER.info("NetFlow_NetworkInterface rows already exists, returning..!!");
			return;
		}
		final Row confRow = new Row("ProbeBackUpConfig");
		confRow.set("TABLE_NAME", "NetFlow_NetworkInterface");
		confRow.set("SENT_ID", Long.valueOf(0L));
		dObj.addRow(confRow);
		LOGGER.log(Level.INFO, "Going to add NetFlow_NetworkInterface row {0}", dObj);
		DataAccess.update(dObj);
	}

	/**
	 * Runs only on a distributed collector. It resets SENT_ID to 0 on the CollectorBackUpConfig
	 * row for NetFlow_NetworkInterface. No row is inserted, so when that row is absent the update
	 * changes nothing.
	 */
	protected void populateCollBackupConfig() throws Exception {
		LOGGER.info("Going to add NetFlow_NetworkInterface row in table CollectorBackUpConfig");
		String collBackupConfTable = "CollectorBackUpConfig";
		if (!isNetFlowDECollector()) {
			return;
		}
		UpdateQuery upQry = new UpdateQueryImpl(collBackupConfTable);
		upQry.setUpdateColumn("SENT_ID", Long.valueOf(0L));
		upQry.setCriteria(new Criteria(new Column(collBackupConfTable, "TABLE_NAME"), "NetFlow_NetworkInterface", QueryConstants.EQUAL));
		LOGGER.log(Level.INFO, "Going to add NetFlow_NetworkInterface row {0}", upQry);
		DataAccess.update(upQry);
	}

	/**
	 * Replaces the AS data. It empties AutonomousSystems and AS_IPInfo, records
	 * DUMP_ASIP_AFTER_PPM=true, then loads rows from conf/netflow/NetFlowASNames.xml under the
	 * server.home property. These are separate calls, so a failure after the deletes leaves the
	 * tables empty. Every exception is printed and swallowed.
	 */
	public void updateAutonomousSystem() {
		try {
			DataAccess.delete("AutonomousSystems", (Criteria) null);
			DataAccess.delete("AS_IPInfo", (Criteria) null);

			DataObject dataObj = DataAccess.constructDataObject();
			Row row = new Row("System_Properties");
			row.set("CATEGORY", "Application");
			row.set("PARAMETER", "DUMP_ASIP_AFTER_PPM");
			row.set("PARAMVALUE", "true");
			dataObj.addRow(row);
			DataAccess.add(dataObj);

			new Xml2DoConverter();
			DataObject newDataObj = Xml2DoConverter
					.transform(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator
							+ "netflow" + File.separator + "NetFlowASNames.xml").getAbsolutePath());
			DataAccess.add(newDataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Adds eight NFAWidgetDataSource rows and twelve NFAWidget rows (IDs 10350 to 10361) of the
	 * Device widget type, in one add. The four Source, Destination and Network sources each back
	 * both an IN and an OUT widget. The four Locations sources back one widget each.
	 */
	public void addDeviceOptionToWidget() {
		try {
			// Falls back to type 1 when no NFAWidgetType row is named Device.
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
			// Fills DATASOURCE_ID on the new source rows before anything is stored, so the widget
			// rows below can copy those IDs.
			DataAccess.fillGeneratedValues(dataObj);
			Row nfaWidgetRow1 = new Row("NFAWidget");
			nfaWidgetRow1.set("WIDGET_ID", 10350);
			nfaWidgetRow1.set("WIDGET_NAME", "Top N Source IN");
			nfaWidgetRow1.set("WIDGETDESCRIPTION", "Top N Source IN");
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
			// Sources and widgets are stored together in a single add. Any failure is printed and
			// nothing is rethrown.
			DataAccess.add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules the DeviceVendorV2 task with the same class and the same 24-hour cycle as the
	 * cloudservices task.
	 */
	protected void addDeviceVendorUpdateSchedule() throws Exception {
		addCloudUpdateSchedule("DeviceVendorV2", "com.adventnet.netflow.stratus.StratusDataSyncScheduler", "Hours", "24");
	}

	/**
	 * On a distributed central server that has an internal collector, writes the current build
	 * number into BUILD_NUMBER of every Collector_Properties row flagged IS_INTERNAL_COLL.
	 */
	protected void updateBuildNumberInNFAEECentralForInternalCollector() throws Exception {
		if (isNetFlowDECentral() && isInternalCollecor()) {
			Long buildnumber = (long) PostInvocationUtil.getInstance().getCurrentBuildNumber();
			LOGGER.log(Level.INFO, "Going to update build number {0} for internal collector in NFA EE Central", buildnumber);
			UpdateQueryImpl upQry = new UpdateQueryImpl("Collector_Properties");
			upQry.setUpdateColumn("BUILD_NUMBER", buildnumber);
			upQry.setCriteria(new Criteria(new Column("Collector_Properties", "IS_INTERNAL_COLL"), Boolean.valueOf(true), QueryConstants.EQUAL));
			DataAccess.update(upQry);
			LOGGER.log(Level.INFO, "NFA EE Central - Internal Collector build number updated with value {0}", buildnumber);
		}
	}

	/**
	 * Removes the ISVWRUNNING and isVWShutdown system property rows. Missing rows are not an
	 * error.
	 */
	protected void deleteVWData() throws DataAccessException {
		LOGGER.info("Going to delete vectorwise data in system_properties table");
		DeleteQuery dq = new DeleteQueryImpl("SYSTEM_PROPERTIES");
		dq.setCriteria(new Criteria(new Column("SYSTEM_PROPERTIES", "PARAMETER"), new String[] { "ISVWRUNNING", "isVWShutdown" }, QueryConstants.IN));
		DataAccess.delete(dq);
	}

	/**
	 * Caches the database type from ITOMDBParamUtil on the first call. Later calls reuse the
	 * cached value.
	 */
	private boolean isMssql() {
		if (isMSSqlDB != null) {
			return isMSSqlDB;
		}

		isMSSqlDB = ITOMDBParamUtil.getInstance().isMSSQL();
		return isMSSqlDB;
	}

	/**
	 * Drops each table named in the first column of metaTableName, then drops the meta table
	 * itself. An empty or missing meta table returns without dropping anything. Every failure is
	 * printed and swallowed.
	 */
	protected void cleanWAASMetaTable(String metaTableName) {
		try{
			boolean isMssql = isMssql();
			// On MSSQL the select only runs if waas_metatable exists. On PostgreSQL,
			// getWAASQryResult makes the equivalent check.
			String qry = isMssql ? "IF  EXISTS (select * from sysobjects where name='waas_metatable' and xtype='U') select * from " + metaTableName : "SELECT * FROM "
					+ metaTableName;
			List<String[]> tableList = getWAASQryResult(qry);
			if (tableList == null || tableList.isEmpty()) {
				return;
			}
			List<String> updateQryList = new ArrayList<>();
			for (String[] tableName : tableList) {
				updateQryList.add(getDropTableQry(tableName[0], isMssql));
			}
			// The meta table is dropped last, after the tables it lists. If an earlier drop fails,
			// executeUpdate stops there and the meta table with its list of names remains.
			updateQryList.add(getDropTableQry(metaTableName, isMssql));
			executeUpdate(updateQryList);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs each statement in order on one connection and closes each statement after it runs. The
	 * first failure is printed and rethrown, so later statements do not run. A null or empty list
	 * returns without opening a connection.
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
					stmt.close();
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
	
	/**
	 * Builds a drop that does nothing when the table is absent. For a table Foo on PostgreSQL the
	 * result is drop table if exists Foo  CASCADE, which also drops objects that depend on Foo. On
	 * MSSQL the drop sits behind an IF EXISTS over sysobjects with xtype 'U'.
	 */
	private String  getDropTableQry(String lookupTableName, boolean isMssql) {
		if(isMssql) {
			return "IF  EXISTS (select * from sysobjects where name='"+lookupTableName+"' and xtype='U') drop table "+lookupTableName;
		}
		return "drop table if exists "+lookupTableName+"  CASCADE";
	}
	
	// On PostgreSQL an empty list is returned when waas_metatable does not exist.
	public List<String[]> getWAASQryResult(String  query) throws Exception {
		// Each row becomes a String array holding all its columns, in result order.
		List<String[]> list = new ArrayList<String[]>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			// The existence check looks in PostgreSQL's public schema for waas_metatable by name,
			// whatever query is passed in.
			if(!isMssql()) {
			  String existQuery = "SELECT EXISTS (SELECT 1 FROM pg_catalog.pg_tables WHERE schemaname = 'public' AND tablename = 'waas_metatable')";
			   stmt = conn.prepareStatement(existQuery);
			   rs = stmt.executeQuery();
			   // The EXISTS select returns one boolean row. If it is false the method returns the
			   // empty list, and the finally block closes the open result set and statement.
			   if (rs.next() && !rs.getBoolean(1)) {
				LOGGER.log(Level.INFO, "WAAS_Metatable does not exists: "+rs.getBoolean(1));
				return list;
			   }
			   // Closed here because the same variables are reused for the main query; the finally
			   // block only closes the last ones.
			   rs.close();
			   stmt.close();
			}
		  stmt = conn.prepareStatement(query);
		  LOGGER.log(Level.INFO, "Selecting : "+query);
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
			// Errors are logged at INFO and not rethrown. A failure therefore returns whatever
			// rows were read before it, possibly none.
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
	 * Works like getWAASQryResult without the existence check: every row becomes a String array of
	 * all its columns. Any error is printed and rethrown after the resources close.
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
	 * Removes leftover files and folders under the product root one at a time: two files in
	 * conf/netflow and three directories. Each removal has its own try, so a failure is logged as
	 * a warning and the next removal still runs. A missing item is not an error.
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
	 * Renames three stored OID values to their $-prefixed forms: IfDesc becomes $ifDesc, IfName
	 * becomes $ifName, and IfAlias becomes $ifAlias. Each update is separate. Rows already
	 * converted match none of the criteria, so a rerun changes nothing.
	 */
	protected void updateOIDFormatInSNMPScanStatusTable() throws Exception {
		LOGGER.info("Updating OID column values in SNMPScanStatus table - Started");

		UpdateQueryImpl updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifDesc");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfDesc", QueryConstants.EQUAL));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfDesc values - Completed");

		updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifName");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfName", QueryConstants.EQUAL));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfName values - Completed");

		updateQuery = new UpdateQueryImpl("SNMPScanStatus");
		updateQuery.setUpdateColumn("OID", "$ifAlias");
		updateQuery.setCriteria(new Criteria(new Column("SNMPScanStatus", "OID"), "IfAlias", QueryConstants.EQUAL));
		DataAccess.update(updateQuery);

		LOGGER.info("Updating IfAlias values - Completed");

		LOGGER.info("Updating OID column values in SNMPScanStatus table - Completed");
	}

    /**
     * Deletes the IDGen rows whose UNQ_ID is also a router ID, an AS map ID or an AS ID. IDGen
     * triggers are off while the deletes run. A missing super-user connection and SQL errors from
     * turning the triggers off or on are logged and rethrown. A failed delete for one table is
     * only logged.
     */
    public void idGenTableCleanUp() throws SQLException {

        LOGGER.info("============ IDGen Table Cleanup Started ====================");

        boolean isMssql = isMssql();

        LOGGER.log(Level.INFO, "DBType isMssql : {0}", isMssql);

        // Pairs of {table, ID column}. The delete below removes IDGen rows whose UNQ_ID appears in
        // that column.
        String[][] tableArray = {
            {"NetFlow_Router", "ROUTER_ID"},
            {"NetFlow_AS_Map", "AS_ID"},
            {"NetFlow_AS", "AS_ID"}
        };

        Connection conn = null;
        try {
            // MSSQL and a remote PostgreSQL use the pooled connection. A local PostgreSQL uses the
            // postgres super-user, because disabling all triggers there, including the foreign-key
            // ones, needs that right.
            if (isMssql || isRemotePgSQL()) {
                conn = RelationalAPI.getInstance().getConnection();
            } else {
                conn = getSuperUserConnection();
                if (conn == null) {
                    throw new SQLException("No postgres super-user connection for the IDGen cleanup");
                }
            }
            try {
                if (isMssql) {
                    disableForeignKeyConstraintsForMSSQL("IDGen", conn);
                } else {
                    // Switching off every IDGen trigger lets rows be deleted even where other rows
                    // still reference them.
                    String qry = "ALTER TABLE IDGen DISABLE TRIGGER ALL";
                    try (PreparedStatement ps = conn.prepareStatement(qry)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", qry);
                        ps.executeUpdate();
                    }
                }

                // Formatted once per table. For example, {NetFlow_AS_Map, AS_ID} gives DELETE FROM
                // IDGen WHERE UNQ_ID IN (SELECT AS_ID FROM NetFlow_AS_Map).
                String deleteQuery = "DELETE FROM IDGen WHERE UNQ_ID IN (SELECT %s FROM %s)";


                for (String[] table : tableArray) {
                    String tableSpecificQuery = String.format(deleteQuery, table[1], table[0]);

                    try (PreparedStatement ps = conn.prepareStatement(tableSpecificQuery)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", tableSpecificQuery);

                        int deletedRowCount = ps.executeUpdate();
                        LOGGER.log(Level.INFO, "Deleted Row Count: {0}", deletedRowCount);

                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "Error executing query: " + tableSpecificQuery, e);
                    }
                }
            } finally {
                // Runs even when a delete failed, so IDGen triggers or constraints are switched
                // back on before the connection closes.
                if (isMssql) {
                    enableForeignKeyConstraintsForMSSQL("IDGen", conn);
                } else {
                    String qry = "ALTER TABLE IDGen ENABLE TRIGGER ALL";
                    try (PreparedStatement ps = conn.prepareStatement(qry)) {
                        LOGGER.log(Level.INFO, "Executing: {0}", qry);
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            // Only errors from the connection or from disabling or enabling the triggers reach this
            // point. Per-table delete errors are handled inside the loop.
            LOGGER.log(Level.SEVERE, "Error during IDGen Table Cleanup", e);
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LOGGER.info("============ IDGen Table Cleanup Ended ====================");
    }
    /**
     * Keyed by range type: 1 for router IDs, 2 for interface, AP, sensor, AS and SSID IDs, 3 for
     * cloud network-interface IDs. updateStartEndValuesForDevices fills the maps, and the
     * migration steps that run after it in the same JVM read them. maxValueMap is replaced by a
     * fresh map each time; the other two maps are overwritten key by key.
     */
    private static HashMap<Long, Long> minValueMap = new HashMap<>();
    private static HashMap<Long, Long> maxValueMap = new HashMap<>();
    private static HashMap<Long, Long> calcValueMap = new HashMap<>();

    /**
     * On a distributed setup only, empties generated folders under the conf, temp and runtime-conf
     * directories, and deletes ConfData zip files in the conf directory. Matching folders are kept
     * and only lose their contents. Each outcome is logged and nothing is thrown.
     */
    public void cleanUpNFAEEConfigFiles() {
        if (!isNetFlowDE()) {
            return;
        }
        LOGGER.info("============ Config File Cleanup Started====================");
        String[] dirList = new String[]{NFAEEConstants.CONF_DIRECTORY, NFAEEConstants.TEMP_DIRECTORY, NFAEEConstants.RUN_TIME_CONF};

        // Pattern.matches requires the whole name to match. Collector12, CriticalData and
        // extracted match; Collector alone and Collector12_old do not. The file pattern matches
        // names like ConfData_1.zip.
        String dirRegex = "(Collector\\d+|CriticalData|extracted|unloadedfiles)";
        String fileRegex = "(ConfData_.*\\.zip)";

        for (String fileName : dirList) {
            File confFile = new File(fileName);
            if (confFile.exists() && confFile.isDirectory()) {
                // An empty array skips the loop. null, which listFiles returns when the directory
                // cannot be listed, takes the no-match log branch.
                File[] directories = confFile.listFiles(file -> file.isDirectory() && Pattern.matches(dirRegex, file.getName()));
                if (directories != null) {
                    for (File dir : directories) {
                        LOGGER.log(Level.INFO, "Cleaning contents of directory: " + dir.getName());
                        deleteContents(dir);
                        LOGGER.log(Level.INFO, "Contents of " + dir.getName() + " deleted.");
                    }
                } else {
                    LOGGER.log(Level.INFO, "No matching directories found in " + fileName);
                }

                // Zip files are looked for only in the conf directory, not in the temp or
                // runtime-conf ones.
                if (fileName.equals(NFAEEConstants.CONF_DIRECTORY)) {
                    File[] files = confFile.listFiles(file -> !file.isDirectory() && Pattern.matches(fileRegex, file.getName()));
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.delete()) {
                                LOGGER.log(Level.INFO, "Deleted file: " + file.getName());
                            } else {
                                LOGGER.log(Level.INFO, "Failed to delete file: " + file.getName());
                            }
                        }
                    } else {
                        LOGGER.log(Level.INFO, "No matching files found in " + fileName);
                    }
                }

            } else {
                LOGGER.log(Level.INFO, "confFile directory " + fileName + " does not exist or is not a directory.");
            }
        }

        LOGGER.info("============ Config File Cleanup Ended ====================");
    }

    /**
     * Deletes everything below dir, depth first, so each subfolder is emptied before its own
     * delete; dir itself stays. Failed deletes are skipped silently.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                    if (file.delete()) {
                        LOGGER.log(Level.INFO, "Deleted directory: " + file.getAbsolutePath());
                    }
                } else {
                    if (file.delete()) {
                        LOGGER.log(Level.INFO, "Deleted file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
    /**
     * Every table and column that holds a router ID, used for the router range shift.
     * NetFlow_Router is the base table the updates select from, and it comes last. Shifting it
     * earlier would make the IN (SELECT ROUTER_ID FROM NetFlow_Router) test in later updates see
     * the new IDs instead of the old ones.
     */
    private static final String[][] ROUTER_TABLE_ARRAY = {
        {"Router_Snmp_Map", "ROUTER_ID"},
        {"NetFlow_Interface", "ROUTER_ID"},
        {"NetFlow_AS", "ROUTER_ID"},
        {"GroupRouterMap", "ROUTER_ID"},
        {"Router_NBAR_Protocols", "ROUTER_ID"},
        {"Gmap_Locations", "ROUTER_ID"},
        {"NetworkMap", "SRC_ROUTER_ID"},
        {"NetworkMap", "DST_ROUTER_ID"},
        {"QosIdGen", "ROUTER_ID"},
        {"QosPolicyUpdateTime", "ROUTER_ID"},
        {"CredentialMapping", "ROUTER_ID"},
        {"InterfaceIPAddress", "ROUTER_ID"},
        {"NetFlow_APMAC", "ROUTER_ID"},
        {"OPMToNFAMapping", "ROUTERID"},
        {"LANIPAddress", "DEVICE_ID"},
        {"LANIPNetwork", "DEVICE_ID"},
        {"LANIPRange", "DEVICE_ID"},
        {"SNMP_MANAGEMENT_IP", "ROUTER_ID"},
        {"AutoCIDR", "ROUTER_ID"},
        {"RawMetaTable", "DEVICE_ID"},
        {"MEDIANET_MetaTable", "DEVICE_ID"},
        {"APPFLOW_MetaTable", "DEVICE_ID"},
        {"ArtFlow_MetaTable", "DEVICE_ID"},
        {"QoSFlow_MetaTable", "DEVICE_ID"},
        {"QoSDrop_MetaTable", "DEVICE_ID"},
        {"UrlFlow_MetaTable", "DEVICE_ID"},
        {"WLCFlow_MetaTable", "DEVICE_ID"},
        {"DF_MetaTable", "ROUTER_ID"},
        {"NFAWidgetInfo", "DEVICE_ID"},
        {"Snmp_Connection", "SNMP_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Router_Snmp_Map", "SNMP_ID"},
        {"Alert", "SOURCE"},
        {"NetFlow_Router", "ROUTER_ID"}
    };
    /**
     * Tables holding interface and AP IDs, shifted with the interface range. IDGen comes first.
     * The two base tables, NetFlow_APMAC and NetFlow_Interface, come last for the same reason as
     * in the router array.
     */
    private static final String[][] INTF_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"BussDeviceMap", "DEVICE_ID"},
        {"NetFlow_AS_Map", "INTERFACE_ID"},
        {"GrpInterfaceID", "INTERFACE_ID"},
        {"AlertProfileToDevice", "DEVICE_ID"},
        {"ScheduleToDeviceMap", "DEVICE_ID"},
        {"FlowFilter", "INTERFACE_ID"},
        {"BillDeviceMap", "DEVICE_ID"},
        {"BillMetaTable", "DEVICE_ID"},
        {"BillAlertMap", "DEVICE_ID"},
        {"NetworkMap", "LINK_INTERFACE_ID"},
        {"QosIdGen", "INTERFACE_ID"},
        {"ProfileToInterfaceMap", "INTERFACE_ID"},
        {"APGroupMap", "AP_ID"},
        {"Router_SnmpScan_Map", "INTERFACE_ID"},
        {"SSIDGroupAccessPointMap", "APMAC_ID"},
        {"AggregatedAlertDeviceMap", "DEVICE_ID"},
        {"NFA_FavoriteReportToDevice", "DEVICE_ID"},
        {"ACLAppliedInfo", "INTERFACE_ID"},
        {"InterfaceToModelMap", "INTERFACE_ID"},
        {"NFABehaviourAnomalyDeviceMap", "INTERFACE_ID"},
        {"NFA_SNMP_INTERFACE", "NFA_INTERFACE_ID"},
        {"NFASuppressAlarmRules", "DEVICE_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Alert", "SOURCE"},
        {"NetFlow_APMAC", "APMAC_ID"},
        {"NetFlow_Interface", "INTERFACE_ID"}
    };
    /**
     * Tables holding cloud network-interface IDs, for range type 3. The base table
     * NetFlow_NetworkInterface comes last.
     */
    private static final String[][] CLOUDINTF_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"NFA_FavoriteReportToDevice", "DEVICE_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_NetworkInterface", "INTERFACE_ID"}
    };
    /**
     * Tables holding sensor IDs, which share range type 2 with interfaces. The base table
     * NetFlow_Sensor comes last.
     */
    private static final String[][] NPS_SENSOR_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"NetFlow_Generator", "SENSOR_ID"},
        {"NFG_STATS", "SENSOR_ID"},
        {"NetFlow_DPI", "SENSOR_ID"},
        {"DPI_ENGINE_STATS", "SENSOR_ID"},
        {"NFG_SENSOR_MAP", "SENSOR_ID"},
        {"DPI_MetaTable", "AGENT_ID"},
        {"SPEED_TEST_SENSOR", "SENSOR_ID"},
        {"SpeedTest_MetaTable", "SENSOR_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"Alert", "SOURCE"},
        {"NetFlow_Sensor", "SENSOR_ID"}
    };
    /**
     * Tables holding SSID IDs; the base table NetFlow_SSID comes last.
     */
    private static final String[][] SSID_TABLE_ARRAY = {
        {"IDGen", "UNQ_ID"},
        {"SSIDGroupMap", "SSID_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_SSID", "SSID_ID"}
    };
    /**
     * Tables holding AS IDs; the base table NetFlow_AS_Map comes last.
     */
    private static final String[][] AS_TABLE_ARRAY = {
        {"NetFlow_AS", "AS_ID"},
        {"CollectorBackUpConfig", "sent_id"},
        {"NetFlow_AS_Map", "AS_ID"}
    };
    /**
     * Status parameters that addAndUpdateNFACentralTables seeds with YETTOSTART for each external
     * collector.
     */
    private static final String[] CS_PARAM_ARRAY = {"CENTRAL_ID_INCREMENT_MIGRATION_STATUS", "SYNC_ALL_CS_CONFIG_STATUS", "COL_DATATABLE_MIGRATION_STATUS"};

    /**
     * Opens a direct JDBC connection to PureServerUtils.url as postgres, using the password stored
     * in DBCredentialsAudit. Returns null when no such row exists, the password is null or the
     * connection fails. Failures are logged, not thrown, so callers must handle null.
     */
    @Deprecated
    private Connection getSuperUserConnection() {
        Connection conn = null;
        try {
            String superUserPass = null;
            SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
            sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
            sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
            DataObject dObject = DataAccess.get(sq);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("DBCredentialsAudit");
                superUserPass = (String) row.get("PASSWORD");
            }
            if (superUserPass != null) {
                conn = DriverManager.getConnection(PureServerUtils.url, "postgres", superUserPass);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting super user connection", e);
        }
        return conn;
    }

    /**
     * Returns {min, max} of columnName over rows where it is zero or more, so negative markers
     * such as -1 are ignored. With no such rows, SQL MIN and MAX come back null and the sentinels
     * Long.MAX_VALUE and Long.MIN_VALUE remain; callers turn those into 0. Errors are printed and
     * rethrown after the data set and connection close.
     */
    private long[] getMinMaxValueForTable(String tableName, String columnName) throws Exception {
        long[] minMaxValue = {Long.MAX_VALUE, Long.MIN_VALUE};
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column minColumn = new Column(tableName, columnName).minimum();
        minColumn.setColumnAlias("MinValue");
        sq.addSelectColumn(minColumn);

        Column maxColumn = new Column(tableName, columnName).maximum();
        maxColumn.setColumnAlias("MaxValue");
        sq.addSelectColumn(maxColumn);
        sq.setCriteria(new Criteria(new Column(tableName, columnName), 0L, QueryConstants.GREATER_EQUAL));
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                // getAsString is used as the null test, because a null aggregate has no long value
                // to read.
                if (ds.getAsString(1) != null) {
                    minMaxValue[0] = ds.getAsLong(1);
                }
                if (ds.getAsString(2) != null) {
                    minMaxValue[1] = ds.getAsLong(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return minMaxValue;
    }

    /**
     * Caches the remote-PostgreSQL flag after a successful lookup. An exception returns false
     * without caching it, so later calls retry the lookup.
     */
    private boolean isRemotePgSQL() {
        if (isRemotePgsqlDB != null) {
            return isRemotePgsqlDB;
        }
        try {
            isRemotePgsqlDB = ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL();
            LOGGER.log(Level.INFO, "NFAPatchChangesForPostProcessor.isRemotePgSQL() : isRemotePgSQL ::: {0}", isRemotePgsqlDB);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NFAPatchChangesForPostProcessor.isRemotePgSQL() : Exception occurred while executing DBParams.getInstance(true).isRemotePgSQL() ", ex);
            return false;
        }
        return isRemotePgsqlDB;
    }

    /**
     * Gives the first collector (lowest COLLECTOR_ID) its ID ranges, derived from COLLECTOR_ID
     * times 10^10, and saves them to Collector_Properties. For collector 3 the base is
     * 30000000000. That gives routers 30000050000 to 30004999999, IDGen 30005000000 to
     * 30499999999, and network interfaces 30500000000 to 30500099999. With no rows, 0 is returned
     * and -2 is logged as the collector.
     */
    private long updateAndGetBatchStartID() throws DataAccessException {

        long batch_StartID = 0;
        long collector_id = -2;
        String collProp = "Collector_Properties";
        String collID = "COLLECTOR_ID";

        SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        DataObject confDataObj = DataAccess.get(confSel);

        Iterator<Row> confIter = confDataObj.getRows(collProp);
        if (confIter.hasNext()) {
            Row colPropRow = confIter.next();
            collector_id = (Long) colPropRow.get(collID);

            batch_StartID = collector_id * 10000000000L;

            colPropRow.set("ROUTER_START_ID", (batch_StartID + 50000));
            colPropRow.set("ROUTER_END_ID", (batch_StartID + 5000000 - 1));
            colPropRow.set("IDGEN_START_ID", (batch_StartID + 5000000));
            colPropRow.set("IDGEN_END_ID", (batch_StartID + 500000000 - 1));
            colPropRow.set("NWI_IDGEN_START_ID", (batch_StartID + 500000000));
            colPropRow.set("NWI_IDGEN_END_ID", (batch_StartID + 500000000 + 99999));

            confDataObj.updateRow(colPropRow);
        }

        // Called even when no row was changed; in that case the DataObject carries no changes.
        DataAccess.update(confDataObj);
        LOGGER.log(Level.INFO, "Updated batchStartID {0} for Collector {1} in Collector_Properties table", new Object[]{batch_StartID, collector_id});
        return batch_StartID;
    }

    /**
     * Measures the ID ranges now in use, works out how far each range must move to start at this
     * collector's new range, and stores the results in NFAProbeIDRange and in the three static
     * maps. The steps that shift IDs read those maps, so this must run first.
     */
    private void updateStartEndValuesForDevices() throws Exception {
        long collectorBatchStartID = updateAndGetBatchStartID();
        LOGGER.info("Going to update start end values for devices");
        long[] routerMinMax = getMinMaxValueForTable("NetFlow_Router", "ROUTER_ID");
        LOGGER.info("Min max value for table NetFlow_Router : Min : " + routerMinMax[0] + ", Max : " + routerMinMax[1]);

        // Empty tables leave the sentinels in place. They become 0 here, so the stored range reads
        // 0 to 0.
        routerMinMax[0] = routerMinMax[0] == Long.MAX_VALUE ? 0L : routerMinMax[0];
        routerMinMax[1] = routerMinMax[1] == Long.MIN_VALUE ? 0L : routerMinMax[1];

        long[] intfMinMax = getMinMaxValueForTable("NetFlow_Interface", "INTERFACE_ID");
        LOGGER.info("Min max value for table NetFlow_Interface : Min : " + intfMinMax[0] + ", Max : " + intfMinMax[1]);
        long[] apMinMax = getMinMaxValueForTable("NetFlow_APMAC", "APMAC_ID");
        LOGGER.info("Min max value for table NetFlow_APMAC : Min : " + apMinMax[0] + ", Max : " + apMinMax[1]);
        long[] npsMinMax = getMinMaxValueForTable("NetFlow_Sensor", "SENSOR_ID");
        LOGGER.info("Min max value for table NetFlow_Sensor : Min : " + npsMinMax[0] + ", Max : " + npsMinMax[1]);
        long[] asMinMax = getMinMaxValueForTable("NetFlow_AS_Map", "AS_ID");
        LOGGER.info("Min max value for table NetFlow_AS_Map : Min : " + asMinMax[0] + ", Max : " + asMinMax[1]);
        long[] ssidMinMax = getMinMaxValueForTable("NetFlow_SSID", "SSID_ID");
        LOGGER.info("Min max value for table NetFlow_SSID : Min : " + ssidMinMax[0] + ", Max : " + ssidMinMax[1]);

        // Interface, AP, sensor, AS and SSID IDs share one range
        intfMinMax[0] = Collections.min(Arrays.asList(intfMinMax[0], apMinMax[0], npsMinMax[0], asMinMax[0], ssidMinMax[0]));
        // The five tables are combined into one span: the lowest minimum and the highest maximum.
        // With IDs 10 to 40, 5 to 8, and three empty tables, the span is 5 to 40, because an empty
        // table's sentinel never wins.
        intfMinMax[1] = Collections.max(Arrays.asList(intfMinMax[1], apMinMax[1], npsMinMax[1], asMinMax[1], ssidMinMax[1]));
        // The sentinels survive the min and max only when all five tables are empty; they are then
        // turned into 0.
        intfMinMax[0] = intfMinMax[0] == Long.MAX_VALUE ? 0L : intfMinMax[0];
        intfMinMax[1] = intfMinMax[1] == Long.MIN_VALUE ? 0L : intfMinMax[1];

        long[] cloudIntfMinMax = getMinMaxValueForTable("NetFlow_NetworkInterface", "INTERFACE_ID");
        LOGGER.info("Min max value for table NetFlow_NetworkInterface : Min : " + cloudIntfMinMax[0] + ", Max : " + cloudIntfMinMax[1]);
        cloudIntfMinMax[0] = cloudIntfMinMax[0] == Long.MAX_VALUE ? 0L : cloudIntfMinMax[0];
        cloudIntfMinMax[1] = cloudIntfMinMax[1] == Long.MIN_VALUE ? 0L : cloudIntfMinMax[1];

        // ProbeDetailHandler supplies the three target start values, for the router, interface and
        // cloud-interface ranges, based on this collector's base.
        long[] batchStartValues = ProbeDetailHandler.calculateRangeForProbe(collectorBatchStartID);

        // Add value = target start minus current minimum. The smallest ID lands exactly on the
        // target start and the rest keep their gaps. If the target is S and the smallest router ID
        // is 5, the value is S - 5, so ID 5 becomes S and ID 9 becomes S + 4.
        long routerCalcValue = batchStartValues[0] - routerMinMax[0];
        long intfCalcValue = batchStartValues[1] - intfMinMax[0];
        long cloudIntfCalcValue = batchStartValues[2] - cloudIntfMinMax[0];

        // Every existing NFAProbeIDRange row is removed first, so the table ends up holding only
        // the three rows for types 1, 2 and 3.
        DeleteQuery dq = new DeleteQueryImpl("NFAProbeIDRange");
        DataAccess.delete(dq);
        Row routerRow = new Row("NFAProbeIDRange");
        routerRow.set("TYPE", 1L);
        routerRow.set("START_ID", routerMinMax[0]);
        routerRow.set("END_ID", routerMinMax[1]);
        routerRow.set("CALCULATED_ADD_VALUE", routerCalcValue);

        Row intfRow = new Row("NFAProbeIDRange");
        intfRow.set("TYPE", 2L);
        intfRow.set("START_ID", intfMinMax[0]);
        intfRow.set("END_ID", intfMinMax[1]);
        intfRow.set("CALCULATED_ADD_VALUE", intfCalcValue);

        Row cloudIntfRow = new Row("NFAProbeIDRange");
        cloudIntfRow.set("TYPE", 3L);
        cloudIntfRow.set("START_ID", cloudIntfMinMax[0]);
        cloudIntfRow.set("END_ID", cloudIntfMinMax[1]);
        cloudIntfRow.set("CALCULATED_ADD_VALUE", cloudIntfCalcValue);

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(routerRow);
        dObj.addRow(intfRow);
        dObj.addRow(cloudIntfRow);
        DataAccess.add(dObj);

        // The static maps carry these values to handleFavoriteReportSpecialHandling,
        // startConfTablesNFAIDMigration and handleDataTableMigration, which look them up by type
        // key.
        minValueMap.put(1L, routerMinMax[0]);
        minValueMap.put(2L, intfMinMax[0]);
        minValueMap.put(3L, cloudIntfMinMax[0]);

        maxValueMap = new HashMap<>();
        maxValueMap.put(1L, routerMinMax[1]);
        maxValueMap.put(2L, intfMinMax[1]);
        maxValueMap.put(3L, cloudIntfMinMax[1]);

        calcValueMap.put(1L, routerCalcValue);
        calcValueMap.put(2L, intfCalcValue);
        calcValueMap.put(3L, cloudIntfCalcValue);

        LOGGER.info("Start end values for devices for collector");
        LOGGER.info("Minvalue map = " + Arrays.deepToString(minValueMap.entrySet().toArray()));
        LOGGER.info("Maxvalue map = " + Arrays.deepToString(maxValueMap.entrySet().toArray()));
        LOGGER.info("Calcvalue map = " + Arrays.deepToString(calcValueMap.entrySet().toArray()));
    }

    
    /**
     * Takes a comma-separated list of table names. For each table it turns off constraint checks
     * and then triggers. DPI_MetaTable is skipped, and a blank list returns at once. The first SQL
     * failure is logged and rethrown: later tables are left untouched and earlier ones are already
     * disabled.
     */
    private void disableForeignKeyConstraintsForMSSQL(String allTableList, Connection conn) throws SQLException {
        if(StringUtils.isBlank(allTableList)) {
            return;
        }
        String[] tables = allTableList.split(",");
        String tableName = "";
        for(int i=0; i < tables.length; i++) {
            tableName = tables[i];
            if ("DPI_MetaTable".equals(tableName)) {
                continue;
            }
            String constraintSQL = "ALTER TABLE "+ tableName +" NOCHECK CONSTRAINT ALL";
            String triggerSQL = "ALTER TABLE "+ tableName +" DISABLE TRIGGER ALL";
            try (
                PreparedStatement psConstraint = conn.prepareStatement(constraintSQL);
                PreparedStatement psTrigger = conn.prepareStatement(triggerSQL);) {
                LOGGER.log(Level.INFO, "Executing: {0}", constraintSQL);
                psConstraint.executeUpdate();
                LOGGER.log(Level.INFO, "Executing: {0}", triggerSQL);
                psTrigger.executeUpdate();
            }catch(SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while disabling constraints for MSSQL", e);
                throw e;
            }
        }
    }

    /**
     * Reverses the disable step: triggers are turned back on first, then CHECK CONSTRAINT ALL
     * runs, with the same DPI_MetaTable skip and the same stop on the first failure. Without WITH
     * CHECK, MSSQL re-enables the constraints without validating rows changed while they were off.
     */
    private void enableForeignKeyConstraintsForMSSQL(String allTableList, Connection conn) throws SQLException {
        if(StringUtils.isBlank(allTableList)) {
            return;
        }
        String[] tables = allTableList.split(",");
        String tableName = "";
        for(int i=0; i < tables.length; i++) {
            tableName = tables[i];
            if ("DPI_MetaTable".equals(tableName)) {
                continue;
            }
            String triggerSQL = "ALTER TABLE "+ tableName +" ENABLE TRIGGER ALL";
            String constraintSQL = "ALTER TABLE "+ tableName +" CHECK CONSTRAINT ALL";
            try(
                PreparedStatement psTrigger = conn.prepareStatement(triggerSQL);
                PreparedStatement psConstraint = conn.prepareStatement(constraintSQL);) {
                LOGGER.log(Level.INFO, "Executing: {0}", triggerSQL);
                psTrigger.executeUpdate();
                LOGGER.log(Level.INFO, "Executing: {0}", constraintSQL);
                psConstraint.executeUpdate();
            }catch(SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while enabling constraints for MSSQL", e);
                throw e;
            }
        }
    }

    /**
     * PostgreSQL form, for a single table. DISABLE TRIGGER ALL also covers the internal
     * foreign-key triggers. Exceptions reach the caller.
     */
    private void disableForeignKeyConstraintsForPostgreSQL(String tableName, Connection conn) throws SQLException {
        String qry = "ALTER TABLE "+ tableName +" DISABLE TRIGGER ALL";
        try(PreparedStatement ps = conn.prepareStatement(qry);
            ) {
            LOGGER.log(Level.INFO, "Executing: {0}", qry);
            ps.executeUpdate();
        }
    }

    /**
     * Turns all triggers back on. Rows changed while the triggers were off are not rechecked.
     */
    private void enableForeignKeyConstraintsForPostgreSQL(String tableName, Connection conn) throws SQLException {
        String qry = "ALTER TABLE "+ tableName +" ENABLE TRIGGER ALL";
        try(PreparedStatement ps = conn.prepareStatement(qry);
            ) {
            LOGGER.log(Level.INFO, "Executing: {0}", qry);
            ps.executeUpdate();
        }
    }

    /**
     * Shifts saved favorite reports that point at devices in the interface range. It collects
     * FAVORITE_IDs from NFA_FavoriteReportToDevice whose DEVICE_ID lies between the type-2 min and
     * max. It then adds the type-2 add value to each deviceID parameter of those reports: a value
     * of '12' with add value 1000 becomes '1012'.
     */
    private void handleFavoriteReportSpecialHandling() throws Exception 
    {
        LOGGER.info("Going to update NFA Favorite reports table");
        ArrayList reportIds = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFA_FavoriteReportToDevice"));
        sq.addSelectColumn(new Column("NFA_FavoriteReportToDevice", "*"));
        // minValueMap and maxValueMap must already hold key 2; unboxing a missing entry throws.
        Criteria crit = new Criteria(new Column("NFA_FavoriteReportToDevice", "DEVICE_ID"), minValueMap.get(2L).longValue(), QueryConstants.GREATER_EQUAL);
        sq.setCriteria(crit.and(new Criteria(new Column("NFA_FavoriteReportToDevice", "DEVICE_ID"), maxValueMap.get(2L).longValue(), QueryConstants.LESS_EQUAL)));
        DataObject dObj = DataAccess.get(sq);
        Iterator rows = dObj.getRows("NFA_FavoriteReportToDevice");
        while(rows.hasNext()) {
            Row row = (Row) rows.next();
            reportIds.add(((Long)row.get("FAVORITE_ID")).longValue());
        }
        sq = new SelectQueryImpl(new Table("NFA_FavoriteReportParams"));
        sq.addSelectColumn(new Column("NFA_FavoriteReportParams", "*"));
        sq.setCriteria(new Criteria(new Column("NFA_FavoriteReportParams", "PARAM_NAME"), "deviceID", QueryConstants.EQUAL));
        dObj = DataAccess.get(sq);
        rows = dObj.getRows("NFA_FavoriteReportParams");
        boolean doUpdate = false;
        while(rows.hasNext()) {
            doUpdate = true;
            Row row = (Row) rows.next();
            String id = (String) row.get("PARAM_VALUE");
            long reportID = (long) row.get("FAVORITE_ID");
            // deviceID parameters of reports that were not collected above are left unchanged.
            if(!reportIds.contains(reportID))
            {
                continue;
            }
            // PARAM_VALUE must hold a plain number. Text that Long.parseLong rejects throws, and
            // nothing from this method is saved.
            id = Long.toString(Long.parseLong(id) + (reportIds.contains(reportID)?calcValueMap.get(2L):calcValueMap.get(3L)));
            row.set("PARAM_VALUE", id);
            dObj.updateRow(row);
        }
        // doUpdate becomes true as soon as any deviceID parameter row exists, even if every such
        // row was skipped; the write then stores no changes.
        if(doUpdate) {
            DataAccess.update(dObj);
            LOGGER.info("NFA Favorite reports table updated");
        } else {
            LOGGER.info("No entries to update in NFA Favorite reports table");
        }
    }

    /**
     * On a distributed setup, copies the current rows of ten config tables, including IDGen, into
     * matching tables with the _Backup suffix, e.g. INSERT INTO NetFlow_Router_Backup SELECT *
     * FROM NetFlow_Router. The _Backup tables must already exist with the same column order. The
     * first failure stops the loop and is rethrown.
     */
    public void copyTablesIntoBackup() throws SQLException {
        
        if (!isNetFlowDE()) {
            return;
        }
        LOGGER.log(Level.INFO, "Going to take config table backup for NFADE");
        String[] tablesToBackup = new String[]{"NetFlow_Router",
                                            "NetFlow_Interface",
                                            "NetFlow_APMAC",
                                            "Snmp_Connection",
                                            "Router_Snmp_Map",
                                            "NetFlow_SSID",
                                            "NetFlow_NetworkInterface",
                                            "NetFlow_Sensor",
                                            "NetFlow_DPI",
                                            "IDGen"};
        
        String query = "INSERT INTO %s_Backup SELECT * FROM %s";
        

        
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String tableName : tablesToBackup) {
                String qry = String.format(query, tableName, tableName);
                try (PreparedStatement preparedStatement = conn.prepareStatement(qry);) {
                    LOGGER.log(Level.INFO, "Executing {0}", qry);
                    preparedStatement.executeUpdate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    
    /**
     * On a distributed setup, lets NFAEEDataMigrationUtil clean unused IDs from the map tables on
     * its own connection. It then backs up and deletes orphan IDGen rows with IDGen triggers
     * switched off.
     */
    public void cleanupOrphanIdsFromIDGenTable() throws SQLException {
        if (!isNetFlowDE()) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();) {
            // The first connection is closed when this block ends, before the trigger step opens
            // its own.
            NFAEEDataMigrationUtil.cleanUnusedIDsFromMapTables(conn, isMssql());
        }
        LOGGER.log(Level.INFO, "******************************************************************");
        LOGGER.log(Level.INFO, "Going to cleanup IDGen values with child tables before migration");
        NFAEEDataMigrationUtil.backupUnusedIDsFromIDGen();
        String deleteQryForIDGenOrphanRows = NFAEEDataMigrationUtil.getDeleteQuery_IDGenOrphanRows();
        disableTriggerAndExecuteQry("IDGen", deleteQryForIDGenOrphanRows);
    }

    /**
     * Disables triggers on tableName (and constraints too, on MSSQL), runs qry, then re-enables
     * them in a finally block, so they come back even when qry fails. SQL errors are logged and
     * rethrown.
     */
    public void disableTriggerAndExecuteQry(String tableName, String qry) throws SQLException {
        boolean isMssql = isMssql();
        Connection conn = null;
        try {
            // A local PostgreSQL uses the super-user connection, because switching all triggers
            // there needs it. MSSQL and a remote PostgreSQL use the pooled connection.
            if (!isMssql && !isRemotePgSQL()) {
                conn = getSuperUserConnection();
            } else {
                conn = RelationalAPI.getInstance().getConnection();
            }
            try {
                if(isMssql) {
                    disableForeignKeyConstraintsForMSSQL(tableName, conn);
                }else {
                    disableForeignKeyConstraintsForPostgreSQL(tableName, conn);
                }
                //Execute supplied query
                try (PreparedStatement ps = conn.prepareStatement(qry);) {
                    LOGGER.log(Level.INFO, "Executing: {0}", qry);
                    int deletedRowCount = ps.executeUpdate();
                    LOGGER.log(Level.INFO, "Deleted Row Count: {0}", deletedRowCount);
                }
            } finally {
                if (isMssql) {
                    enableForeignKeyConstraintsForMSSQL(tableName, conn);
                } else {
                    enableForeignKeyConstraintsForPostgreSQL(tableName, conn);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error during IDGen Table Cleanup", e);
            throw e;
        } finally {
            try {
                if(conn!=null) {
                    conn.close();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collector-only entry point of the ID migration. It computes the ranges and static maps
     * first. Then, on one pooled connection, it shifts alert entities, favorite reports, every
     * config table listed in the arrays, and finally IDGen. On MSSQL every listed table has
     * constraints and triggers off for the whole run; on PostgreSQL, triggers are switched per
     * table.
     */
    public void startNFAIDMigration() throws Exception
    {
        if (!isNetFlowDECollector())
        {
            return;
        }
        boolean isMssql = isMssql();
        LOGGER.info("============ NFADE IDGen Migration for Config Tables ====================");
        LOGGER.info("Going to update Conf tables. DBType isMssql = " + isMssql);
        // Must run before anything below reads minValueMap, maxValueMap or calcValueMap.
        updateStartEndValuesForDevices();
        Connection conn = null;
        Connection superUserConn = null;
        String allTableList = "";
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            // Left null on MSSQL and remote PostgreSQL; addConfTableUpdateQuery then switches
            // triggers on the pooled connection.
            if(!isMssql && !isRemotePgSQL()) {
                superUserConn = getSuperUserConnection();
            }
            if(isMssql) {
                allTableList = getAllTableListAsString();
                disableForeignKeyConstraintsForMSSQL(allTableList, conn);
            }
            // Only the type-2 values are passed, so alerts are shifted with the interface range
            // here.
            NFAEEDataMigrationUtil.handleAlertSpecialHandling(conn, isMssql, minValueMap.get(2L).longValue(), maxValueMap.get(2L).longValue(), calcValueMap.get(2L).longValue());
            handleFavoriteReportSpecialHandling();
            startConfTablesNFAIDMigration(conn, superUserConn, isMssql);
            NFAEEDataMigrationUtil.checkAndUpdateIDGenTableIDs(conn, isMssql);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Each cleanup step has its own try, so a failed re-enable does not stop the
            // connections from closing.
            try{
                if(isMssql) {
                    enableForeignKeyConstraintsForMSSQL(allTableList, conn);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            try{
                if(superUserConn != null)
                    superUserConn.close();
            }catch(Exception e) {
                e.printStackTrace();
            }
            try{
                if(conn != null)
                    conn.close();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        LOGGER.info("Conf tables update completed");
    }

    /**
     * Runs the table arrays for each range type. A type is skipped when its add value or its
     * maximum is 0, which covers empty tables and IDs already at their target start. Sensor, SSID
     * and AS tables use the type-2 add value, because their IDs were folded into the interface
     * range.
     */
    private void startConfTablesNFAIDMigration(Connection conn, Connection superUserConn, boolean isMssql) throws Exception
    {
        LOGGER.info("Going to update NFA config tables of collector ");
        
        // Appended to the AggregatedAlertDeviceMap update, so only rows with DEVICE_TYPE 10 or 13
        // are shifted.
        String aggregateAlertTableSpecialQuery =" and DEVICE_TYPE IN (10,13)";
        // Appended to the NetFlow_Sensor update, so sensor -1 keeps its ID.
        String netflowSensorTableSpecialQuery =" and SENSOR_ID NOT IN (-1)";
        
        long calcValue = calcValueMap.get(1L);
        long maxValue = maxValueMap.get(1L);
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] routerBaseTableList = { { "NetFlow_Router", "ROUTER_ID" } };
            for (String[] tableColumn : ROUTER_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, routerBaseTableList, isMssql, "");
            }
        }
                
        calcValue = calcValueMap.get(2L);
        maxValue = maxValueMap.get(2L);
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] intfBaseTableList = { { "NetFlow_APMAC", "APMAC_ID" }, { "NetFlow_Interface", "INTERFACE_ID" } };
            
            for (String[] tableColumn : INTF_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, intfBaseTableList, isMssql, (tableColumn[0].equalsIgnoreCase("AggregatedAlertDeviceMap")) ? aggregateAlertTableSpecialQuery : "");
            }
            
            String[][] npsBaseTableList = { { "NetFlow_Sensor", "SENSOR_ID" } };
            
            for (String[] tableColumn : NPS_SENSOR_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, npsBaseTableList, isMssql, (tableColumn[0].equalsIgnoreCase("NetFlow_Sensor")) ? netflowSensorTableSpecialQuery : "");
            }
            
            String[][] ssidBaseTableList = { { "NetFlow_SSID", "SSID_ID" } };
            
            for (String[] tableColumn : SSID_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, ssidBaseTableList, isMssql, "");
            }
            
            String[][] asBaseTableList = { { "NetFlow_AS_Map", "AS_ID" } };
            
            for (String[] tableColumn : AS_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, asBaseTableList, isMssql, "");
            }
        }
        
        calcValue = calcValueMap.get(3L);
        long minValue = minValueMap.get(3L);
        maxValue = maxValueMap.get(3L);
        if (calcValue != 0 && maxValue != 0)
        {
            String[][] cloudBaseTableList = { { "NetFlow_NetworkInterface", "INTERFACE_ID" } };
            
            for (String[] tableColumn : CLOUDINTF_TABLE_ARRAY)
            {
                addConfTableUpdateQuery(conn, superUserConn, tableColumn[0], tableColumn[1], calcValue, cloudBaseTableList, isMssql, "");
            }
        }
        LOGGER.info("NFA config tables updated");
    }

    
    
    /**
     * Shifts one column of one table by calcValue, once per base table. On PostgreSQL the updates
     * are wrapped in DISABLE and ENABLE TRIGGER ALL. Each update binds calcValue to its single
     * placeholder. SQL errors are printed and rethrown after triggers are switched back on.
     */
    private void addConfTableUpdateQuery(Connection connection, Connection superUserConn, String tableName, String columnName, long calcValue, String[][] baseTableList, boolean isMssql, String addlQuery) throws SQLException
    {
        String query;
        // DPI_MetaTable is skipped on MSSQL, and on PostgreSQL when no table named dpi_metatable
        // is found.
        if(tableName.equalsIgnoreCase("DPI_MetaTable") && ( isMssql || !NFAEEDataMigrationUtil.isTableExists(connection, "dpi_metatable") )) {
            LOGGER.info("Table = DPI_MetaTable , query = Returning as table not present");
            return;
        }
        try{
            if(!isMssql) {
                String disableTriggersQuery = "ALTER TABLE " + tableName + " DISABLE TRIGGER ALL";
                // The super-user connection is used when present, since switching all triggers on
                // a local PostgreSQL needs it; otherwise the pooled connection does the switching.
                try (PreparedStatement disableStmt = ((superUserConn != null) ? superUserConn.prepareStatement(disableTriggersQuery) : connection.prepareStatement(disableTriggersQuery))) {
                    LOGGER.log(Level.INFO, "Executing : {0} ", new Object[] { disableTriggersQuery });
                    disableStmt.executeUpdate();
                }
            }
            // With two base tables, as for interfaces, the table is updated twice: once for IDs
            // found in NetFlow_APMAC and once for IDs found in NetFlow_Interface.
            for(String[] baseTable : baseTableList) {
                // NFAWidgetInfo and Alert store these IDs as text, so they get the casting form of
                // the update.
                if(!(tableName.equalsIgnoreCase("NFAWidgetInfo") || tableName.equalsIgnoreCase("alert"))) {
                    query = getUpdateQuery(tableName, columnName, addlQuery, baseTable);
                }
                else {
                    query = getUpdateQueryWithCasting(tableName, columnName, addlQuery, baseTable, isMssql);
                }
                try (PreparedStatement preparedStatement = connection.prepareStatement(query);)
                {
                    preparedStatement.setLong(1, calcValue);
                    LOGGER.log(Level.INFO, "Executing : {0} with values {1} ", new Object[] { query, calcValue });
                    preparedStatement.executeUpdate();
                }
            }   
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(!isMssql) {
                String enableTriggersQuery = "ALTER TABLE " + tableName + " ENABLE TRIGGER ALL";
                try (PreparedStatement enableStmt = ((superUserConn != null) ? superUserConn.prepareStatement(enableTriggersQuery) : connection.prepareStatement(enableTriggersQuery))) {
                    LOGGER.log(Level.INFO, "Executing : {0} ", new Object[] { enableTriggersQuery });
                    enableStmt.executeUpdate();
                }       
            }   
        }
    }
    
    /**
     * Example for {GroupRouterMap, ROUTER_ID} with base {NetFlow_Router, ROUTER_ID}: UPDATE
     * GroupRouterMap SET ROUTER_ID = (ROUTER_ID + ?) WHERE ROUTER_ID IN (SELECT ROUTER_ID FROM
     * NetFlow_Router), followed by addlQuery. A non-empty addlQuery must start with ' and'.
     */
    private String getUpdateQuery(String tableName, String columnName,String addlQuery,String[] baseTable)
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = (").append(columnName)
            .append(" + ?) ")
            .append("WHERE ").append(columnName).append(" IN (SELECT ").append(baseTable[1]).append(" FROM ")
            .append(baseTable[0]).append(") ").append(addlQuery);
        return queryBuilder.toString();
    }
    
    /**
     * Version for text columns, which compares each value with the base IDs converted to text.
     */
    private String getUpdateQueryWithCasting(String tableName, String columnName,String addlQuery,String[] baseTable,boolean isMssql)
    {
        StringBuilder queryBuilder = new StringBuilder();
        if(isMssql) {
            // On MSSQL, a value containing any non-digit is written back unchanged. A digit-only
            // value is cast to BIGINT, shifted and cast back: '120' plus 1000 gives '1120'. Rows
            // are picked by comparing with the base IDs cast to VARCHAR(20).
            queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = ")
            .append("CASE WHEN ").append(columnName).append(" LIKE '%[^0-9]%' THEN ").append(columnName)
            .append(" ELSE CAST(CAST(").append(columnName).append(" AS BIGINT) + ?  AS VARCHAR(20)) END ")
            .append("WHERE ").append(columnName).append(" IN ( SELECT CAST(").append(baseTable[1]).append(" as VARCHAR(20)) FROM ").append(baseTable[0]).append(" ) ")
            .append(addlQuery);
        }
        else {
            // PostgreSQL compares the upper-cased text with each base ID cast to text. So only
            // values equal to an existing ID are cast with ::bigint, and the bigint sum is
            // assigned back to the column.
            queryBuilder.append("UPDATE ").append(tableName)
            .append(" SET ").append(columnName).append(" = ( (")
            .append(columnName).append("::bigint) + ? ) ")
            .append("WHERE UPPER(").append(columnName).append(") IN ( SELECT UPPER(").append(baseTable[1]).append("::text) FROM ")
            .append(baseTable[0]).append(" ) ").append(addlQuery);
        }
        
        return queryBuilder.toString();
    }

    /**
     * Adds two flags for handling after the product starts. NFADE_PROBE_NFA_ID_CHANGE is true on a
     * distributed collector; NFADE_CENTRAL_NFA_ID_CHANGE is true on a distributed central server.
     * Any other setup stores false for both.
     */
    public void addNFADEProperty() throws Exception {
        LOGGER.info("IDMigration ::: Going to add NFADE Property for post ppm handling");
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_PROBE_NFA_ID_CHANGE");
        row.set("PARAMVALUE", (isNetFlowDECollector()?"true":"false"));
        dobj.addRow(row);
        
        row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_CENTRAL_NFA_ID_CHANGE");
        row.set("PARAMVALUE", (isNetFlowDECentral()?"true":"false"));
        dobj.addRow(row);
        
        DataAccess.add(dobj);
        LOGGER.info("IDMigration ::: Added NFADE Property for post ppm handling");
    }
    
    /**
     * On a distributed central server, adds one NFACentral_Properties row per CS_PARAM_ARRAY
     * parameter for each external collector, with PARAMVALUE YETTOSTART. With two external
     * collectors that is six rows.
     */
    public void addAndUpdateNFACentralTables() throws DataAccessException
    {
        if (!isNetFlowDECentral())
        {
            return;
        }
        LOGGER.info("Going to add NFADE-Central Migration Tables");
        DataObject dObj = DataAccess.constructDataObject();
        String collProp = "Collector_Properties";
        String collID = "COLLECTOR_ID";
        SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        DataObject confDataObj = DataAccess.get(confSel);
        Iterator confIter = confDataObj.getRows(collProp);
        while (confIter.hasNext())
        {
            Row colPropRow = (Row) confIter.next();
            long collectorId = (long) colPropRow.get(collID);
            boolean isInternalColl = ((boolean) colPropRow.get("IS_INTERNAL_COLL"));
            // Collector -1 and the internal collector get no rows.
            if(collectorId == -1 || isInternalColl) {
                continue;
            }
            for (String parameter : CS_PARAM_ARRAY)
            {
                Row row = new Row("NFACentral_Properties");
                row.set("COLLECTOR_ID", collectorId);
                row.set("PARAMETER", parameter);
                row.set("PARAMVALUE", String.valueOf(NFAEEDataMigrationUtil.YETTOSTART));
                dObj.addRow(row);
            }
        }
        DataAccess.update(dObj);
        LOGGER.info("Added NFADE-Central Migration Tables");
    }
    
    /**
     * Raw meta tables whose lookup tables prepareRawTableList queues.
     */
    List<String> rawMetaTableList = Arrays.asList( new String[]{"RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable" });
    
    /**
     * Every raw meta table whose open entries get an END_INDEX stamp before the lists are built.
     */
    List<String> allRawMetaTableList = Arrays.asList( new String[]{"RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable", "MEDIANET_MetaTable", "APPFLOW_MetaTable", "ArtFlow_MetaTable", "QoSDrop_MetaTable", "UrlFlow_MetaTable" });
    

    /**
     * Aggregate meta tables, scanned twice: once for current lookup tables and once for finished
     * ones.
     */
    List<String> aggregateMetaTableList = Arrays.asList("NFA_MetaTable", "NBAR_MetaTable", "QOS_MetaTable", "MATCH_QOS_MetaTable", "TopStatsMetaTable", "AvcAppMetaTable", "WlcMetaTable", "WLCTopStatsMetaTable");
    /**
     * Meta tables whose lookup tables are all queued for the upgrade run, whatever their
     * END_INDEX.
     */
    List<String> specialAggregateMetaTable = Arrays.asList("DF_MetaTable");

    /**
     * This method will perform Data Migration for NFA Collectors
     *
     * @throws DataAccessException
     * @throws IOException
     * @throws SQLException
     */
    public void handleDataTableMigration() throws DataAccessException, IOException, SQLException {
        if (!isNetFlowDECollector()) {
            return;
        }
        LOGGER.log(Level.INFO, "========= NFA Collector Data Tables Migration Started ====================");
        LOGGER.log(Level.INFO, "handleDataTableMigration with isNetFlowDECollector {0}", isNetFlowDECollector());
        // Clears the tracking table, so entries from an earlier run cannot mix with this one.
        cleanupMigrationTrackingTable();
        // Closes the open raw tables first, so prepareRawTableList(false) below queues them
        // together with the finished ones, for after product start.
        updateEndIndexForRawMetaTables();
        //prior_prod_start
        prepareFileMetaTableList();
        //prior_prod_start
        prepareAggTableList(true);
        //prior_prod_start
        prepareDFMetaTableList();
        //after_prod_start
        prepareAggTableList(false);
        //after_prod_start
        prepareRawTableList(false);
        // The removal keeps the row with the lowest ID for each name, compared case-insensitively.
        checkAndRemoveDuplicateLookupTableNames();
        updateConvertDataTypeColumn(isMssql());
        LOGGER.log(Level.INFO, "========= NFA Collector MetaTables lookup completed ====================");
        LOGGER.log(Level.INFO, "Going to initialize NFAEEDataMigrationUtil with calcValueMap {0}", new Object[] { calcValueMap });
        // calcValueMap is only filled by updateStartEndValuesForDevices. startNFAIDMigration must
        // therefore have run earlier in this JVM for the shifts to be known here.
        NFAEEDataMigrationUtil probeMigIns = new NFAEEDataMigrationUtil(calcValueMap);
        //prior_prod_start
        ConcurrentLinkedQueue<HashMap> alterQueryMapList = probeMigIns.prepareAlterTableQryMapList(NFAEEDataMigrationUtil.EXECUTEDURINGPPM, isNetFlowDECollector(), -1, -1L, isMssql());
        probeMigIns = null;
        // Blocks until the worker thread has emptied the queue of upgrade-time alters.
        doNFADataTableMigration(alterQueryMapList);
    
        // DF_MetaTable ROUTER_ID and SpeedTest_MetaTable SENSOR_ID are in the shifted arrays. The
        // lookup tables are therefore renamed to the names derived from the already shifted IDs.
        renameLookupTables(isMssql(), "DF_MetaTable", "ROUTER_ID", "LOOKUP_TABLENAME");
        renameLookupTables(isMssql(), "SpeedTest_MetaTable", "SENSOR_ID", "LOOKUP_TABLENAME");
        // Records NFADE_COLLECTOR_ONEMIN_SCH_FILE_RENAME_NEEDED=true for handling after the
        // product starts.
        setOneMinFileAndSchRenameProps();
    }

    /**
     * This method to add 'RawMetaTable', 'QoSFlow_MetaTable', 'WLCFlow_MetaTable' lookup table names
     * to be migrated.
     *
     * @param isCurrentTable
     */
    private void prepareRawTableList(boolean isCurrentTable) {
        // Only LOOKUP_TABLENAME is selected, so each entry gets the meta table name as its
        // TABLE_NAME. true queues entries for the upgrade run; false queues them for after product
        // start.
        for (String metaTableName : rawMetaTableList) {
            List<List<String>> resultList = getResultList(getMetaTableSelectQry(metaTableName, "LOOKUP_TABLENAME", isCurrentTable));
            addToMigrationTable(metaTableName, resultList, -1, 0, isCurrentTable ? NFAEEDataMigrationUtil.EXECUTEDURINGPPM : NFAEEDataMigrationUtil.EXECUTEAFTERPRODUCTSTART);
        }
    }

    /**
     * This method to add all the aggregate meta table list to migration table.
     *
     * @param isCurrentTable
     */
    private void prepareAggTableList(boolean isCurrentTable) {
        for (String metaTableName : aggregateMetaTableList) {
            String selColumnNames = "TABLE_NAME, LOOKUP_TABLENAME";
            int tableNamePosition = 0;
            int lookupTableNamePosition = 1;
            // NBAR, QOS and MATCH_QOS meta tables are read for LOOKUP_TABLENAME alone, so their
            // entries get the meta table name as TABLE_NAME. The others read both columns.
            switch (metaTableName) {
                case "NBAR_MetaTable":
                case "QOS_MetaTable":
                case "MATCH_QOS_MetaTable":
                    selColumnNames = "LOOKUP_TABLENAME";
                    tableNamePosition = -1;
                    lookupTableNamePosition = 0;
                    break;
                default:
                    break;
            }
            List<List<String>> resultList = getResultList(getMetaTableSelectQry(metaTableName, selColumnNames, isCurrentTable));
            addToMigrationTable(metaTableName, resultList, tableNamePosition, lookupTableNamePosition, isCurrentTable ? NFAEEDataMigrationUtil.EXECUTEDURINGPPM : NFAEEDataMigrationUtil.EXECUTEAFTERPRODUCTSTART);
        }
    }

    /**
     * This method will add lookup table names from meta table to migration tracking table - NFAProbeIDMigrationTableList.
     *
     * @param metaTableName
     * @param resultList
     * @param tableNamePosition
     * @param lookupTableNamePosition
     * @param executionType
     */
    private void addToMigrationTable(String metaTableName, List<List<String>> resultList, int tableNamePosition, int lookupTableNamePosition, Integer executionType) {
        // Stores one NFAProbeIDMigrationTableList row per result row, all written by a single
        // update. A tableNamePosition of -1 means the meta table name is used as TABLE_NAME.
        // Errors are printed and swallowed, so a failed batch adds nothing and the caller
        // continues.
        try {
            DataObject dObj = DataAccess.constructDataObject();
            for (List<String> rowDet : resultList) {
                Row row = new Row("NFAProbeIDMigrationTableList");
                row.set("METATABLE_NAME", metaTableName);
                row.set("TABLE_NAME", tableNamePosition > -1 ? rowDet.get(tableNamePosition) : metaTableName);
                row.set("LOOKUP_TABLENAME", rowDet.get(lookupTableNamePosition));
                row.set("EXECUTION_TYPE", executionType);
                row.set("STATUS", NFAEEDataMigrationUtil.YETTOSTART);
                dObj.addRow(row);
            }
            DataAccess.update(dObj);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Returns select query based on the MetaTableName
     *
     * @param metaTableName
     * @param selColNames
     * @param isCurrentTable
     * @return
     */
    public String getMetaTableSelectQry(String metaTableName, String selColNames, boolean isCurrentTable) {
        // For ("NFA_MetaTable", "TABLE_NAME, LOOKUP_TABLENAME", true) the result is select
        // TABLE_NAME, LOOKUP_TABLENAME from NFA_MetaTable where END_INDEX = -1 order by
        // START_INDEX desc, which lists the newest tables first.
        String condition = isCurrentTable ? "END_INDEX = -1" : "END_INDEX != -1";
        return "select " + selColNames + " from " + metaTableName + " where " + condition + " order by START_INDEX desc";
    }

    /**
     * whereCrit is pasted into the select as is, after where.
     */
    public String getSelQryWithCriteria(String metaTableName, String selColNames, String whereCrit) {
        return "select " + selColNames + " from " + metaTableName + " where " + whereCrit;
    }

    /**
     * Select with no condition, for meta tables where every row is wanted.
     */
    public String getAllRowsSelectQry(String metaTableName, String selColNames) {
        return "select " + selColNames + " from " + metaTableName;
    }

    /**
     * This is to get SQL query to pick all FileMetaTables
     * irrespective of its naming like FileMetaTable1, FileMetaTable_host1_ not only FileMetaTable_host1, FileMetaTable_host2
     *
     * @return
     * @throws IOException
     */
    private String getFileMetaTableLookupQuery() throws IOException {
        // Lists tables by name prefix rather than reading a meta table. PostgreSQL stores unquoted
        // names in lower case, so the pattern there is lower case. MSSQL matches FileMetaTable% on
        // INFORMATION_SCHEMA.TABLES.
        if (!isMssql()) {
            return "select relname from pg_stat_user_tables where relname like 'filemetatable%' ";
        } else {
            return "select TABLE_NAME from INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME like 'FileMetaTable%' ";
        }
    }

    /**
     * This method to add all the filemeta table list to migration table.
     */
    private void prepareFileMetaTableList() {
        try {
            // Each table found becomes an upgrade-time entry, with FileMetaTable as its meta table
            // and as its TABLE_NAME. Errors are printed and no entries are added.
            int tableNamePosition = -1;
            int lookupTableNamePosition = 0;
            List<List<String>> resultList = getResultList(getFileMetaTableLookupQuery());
            addToMigrationTable("FileMetaTable", resultList, tableNamePosition, lookupTableNamePosition, NFAEEDataMigrationUtil.EXECUTEDURINGPPM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method to add all the DF* meta table list to migration table.
     */
    private void prepareDFMetaTableList() {
        // Every DF_MetaTable lookup table is queued for the upgrade run, current or finished.
        for (String metaTableName : specialAggregateMetaTable) {
            String selColumnNames = "LOOKUP_TABLENAME";
            int tableNamePosition = -1;
            int lookupTableNamePosition = 0;
            List<List<String>> resultList = getResultList(getAllRowsSelectQry(metaTableName, selColumnNames));
            addToMigrationTable(metaTableName, resultList, tableNamePosition, lookupTableNamePosition, NFAEEDataMigrationUtil.EXECUTEDURINGPPM);
        }
    }

    /**
     * This method to update END_INDEX of all raw tables
     */
    private void updateEndIndexForRawMetaTables() {
        LOGGER.log(Level.INFO, "Going to update END_INDEX for All RawMetaTable List");
        // One timestamp in milliseconds for all tables, so every raw table closed in this run gets
        // the same END_INDEX.
        long endIndex = System.currentTimeMillis();
        for (String tableName : allRawMetaTableList) {
            try {
                // Only rows still open (END_INDEX -1) get the timestamp. A table that fails is
                // printed and the next one still runs.
                String qry = "update " + tableName + " set END_INDEX = " + endIndex + " where END_INDEX = -1";
                executeUpdateQry(qry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOGGER.log(Level.INFO, "--------------------------------------");
    }

    /**
     * This method check duplicate lookup tablenames
     */
    private void checkAndRemoveDuplicateLookupTableNames() {
        try {
            LOGGER.log(Level.INFO, "Going to verify duplicate entries in {0}", new Object[] { "NFAProbeIDMigrationTableList" });
            // Groups case-insensitively, so Conv_1 and CONV_1 count as one name. Each returned row
            // holds the upper-cased name and its count.
            String selQry = "select UPPER(LOOKUP_TABLENAME), count(ID) from NFAProbeIDMigrationTableList group by UPPER(LOOKUP_TABLENAME) having count(ID) > 1";
            List<List<String>> resultList = getResultList(selQry);
            for (List<String> resLst : resultList) {
                LOGGER.log(Level.INFO, "Duplicate Entries: {0}", new Object[] { resLst });
            }
            // Removal runs only when a duplicate was found. A query error is printed, and the
            // duplicates stay.
            if (!resultList.isEmpty()) {
                LOGGER.log(Level.INFO, "Duplicate LOOKUP_TABLENAME found, Going to remove it");
                removeDuplicateLookupTableNames();
            }
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * This method to remove duplicate lookup table names
     *
     * @throws SQLException
     */
    private void removeDuplicateLookupTableNames() throws SQLException {
        // Keeps the lowest ID for each case-insensitive name and deletes the rest. With IDs 4 and
        // 9 for the same name, row 9 is removed.
        String delQry = "delete from NFAProbeIDMigrationTableList where ID not in (select min(ID) from NFAProbeIDMigrationTableList group by UPPER(LOOKUP_TABLENAME))";
        int tableCount = executeUpdateQry(delQry);
        LOGGER.log(Level.INFO, "{0} duplicate lookup_tablenames has been cleared", new Object[] { tableCount });
    }

    /**
     * This method is to update CONVERT_DATATYPE column for the table which has some columns like
     * SRC_IF, DST_IF, IF_ID, ROUTER_ID, RID, AP_MACID in integer type that needs to be converted to
     * bigint.
     *
     * @param isMSSQL
     * @throws SQLException
     */
    private void updateConvertDataTypeColumn(boolean isMSSQL) throws SQLException {
        String updateQry = null;
        // Flags tables that still have an ID-bearing column of integer type, so the migration
        // widens it. MSSQL compares names in lower case on both sides and looks for data type
        // 'int'. PostgreSQL catalog names are already lower case, and the type looked for is
        // 'integer'.
        if (isMSSQL) {
            updateQry = "update NFAProbeIDMigrationTableList set CONVERT_DATATYPE = '1' " + "where LOOKUP_TABLENAME in " + "(select distinct(LOOKUP_TABLENAME) from information_schema.columns" + " inner join NFAProbeIDMigrationTableList on lower(information_schema.columns.table_name) = lower(NFAProbeIDMigrationTableList.LOOKUP_TABLENAME)" + " where lower(column_name) in ('src_if', 'dst_if', 'if_id', 'interface_id', 'ip_group_id', 'router_id', 'rid', 'apmac_id', 'ap_macid', 'ssid_id') and data_type = 'int' ); ";
        } else {
            updateQry = "update NFAProbeIDMigrationTableList set CONVERT_DATATYPE = '1' " + "where LOOKUP_TABLENAME in " + "(select distinct(LOOKUP_TABLENAME) from information_schema.columns" + " inner join NFAProbeIDMigrationTableList on information_schema.columns.table_name = lower(NFAProbeIDMigrationTableList.LOOKUP_TABLENAME)" + " where column_name in ('src_if', 'dst_if', 'if_id', 'interface_id', 'ip_group_id', 'router_id', 'rid', 'apmac_id', 'ap_macid', 'ssid_id') and data_type = 'integer' ); ";
        }
        int tableCount = executeUpdateQry(updateQry);
        LOGGER.log(Level.INFO, "{0} Data tables found with integer data type, It will converted from int to bigint during migration", new Object[] { tableCount });
    }

    /**
     * Removes every tracking row and logs the count.
     */
    private void cleanupMigrationTrackingTable() throws SQLException {
        String delQry = "delete from NFAProbeIDMigrationTableList";
        int tableCount = executeUpdateQry(delQry);
        LOGGER.log(Level.INFO, "{0} Old entries from {1} has been cleared.", new Object[] { tableCount, "NFAProbeIDMigrationTableList" });
    }

    /**
     * Stored as a new Application system property.
     */
    private void setOneMinFileAndSchRenameProps() throws DataAccessException {
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFADE_COLLECTOR_ONEMIN_SCH_FILE_RENAME_NEEDED");
        row.set("PARAMVALUE", "true");
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /**
     * This method will create thread pool and execute the alter table quries.
     *
     * @param alterQueryMapList
     */
    public void doNFADataTableMigration(ConcurrentLinkedQueue<HashMap> alterQueryMapList) {
        // An empty queue returns without starting a pool. This also keeps the percent calculation
        // below from dividing by zero.
        if (alterQueryMapList.isEmpty()) {
            LOGGER.info("AlterQueryMapList is empty, returning ");
            return;
        }
        long startTime = System.currentTimeMillis();
        int totalQueriesCnt = alterQueryMapList.size();
        LOGGER.info("Starting NFA table migration queyList size = " + totalQueriesCnt);
        // A single worker thread. The loop below only waits and reports progress.
        int opmeeTableMigrationExecutorSize = 1;
        ThreadPoolExecutor queryExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(opmeeTableMigrationExecutorSize);
        for (int i = 0; i < opmeeTableMigrationExecutorSize; i++) {
            queryExecutor.submit((new NFATableMigrationThread(alterQueryMapList, null, "Th" + (i + 1))));
        }
        queryExecutor.shutdown();
        // Loops while the worker is busy or items remain. Right after submit the worker may not be
        // active yet, but the queue is not empty, so the loop keeps waiting.
        while (queryExecutor.getActiveCount() != 0 || !alterQueryMapList.isEmpty()) {
            try {
                int executedCount = totalQueriesCnt - alterQueryMapList.size();
                // Progress is the number of items taken from the queue over the total: 30 of 120
                // gives 25 percent. An item counts once it is polled, before its statements
                // finish.
                showProgress(
                        "NetFlow table migration is in progress.",
                        "" + executedCount + " of " + totalQueriesCnt + " tables migrated. Please wait...",
                        (executedCount * 100) / totalQueriesCnt
                );
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOGGER.info("NFA table migration completed. Total time taken = " + (System.currentTimeMillis() - startTime) + " ms");
        // Leaves the progress display at 60 percent for the steps that follow.
        showProgress("Post invocation in progress", "Applying DB Level Changes", 60);
    }

    /**
     * Worker that drains a shared queue until poll returns null. One form takes maps whose qryList
     * holds statements for one data table. The other takes two-element lists {table, statement}
     * for MAC or WLC conversation tables.
     */
    private class NFATableMigrationThread implements Runnable {
        private ConcurrentLinkedQueue<HashMap> alterQueryMapList = null;
        private ConcurrentLinkedQueue<ArrayList> alterQueryListQueue = null;
        private LinkedList whereCri = null;
        private String threadName = "th1";
        private boolean isMacMigration = false;
        private boolean isWLCMigration = false;

        public NFATableMigrationThread(ConcurrentLinkedQueue<HashMap> alterQueryMapList, LinkedList whereCri, String threadName) {
            this.alterQueryMapList = alterQueryMapList;
            this.whereCri = whereCri;
            this.threadName = threadName;
        }

        public NFATableMigrationThread(ConcurrentLinkedQueue<ArrayList> alterQueryMapList, LinkedList whereCri, String threadName, boolean isMacMigration, boolean isWLCMigration) {
            this.alterQueryListQueue = alterQueryMapList;
            this.whereCri = whereCri;
            this.threadName = threadName;
            this.isMacMigration = isMacMigration;
            this.isWLCMigration = isWLCMigration;
        }

        public void run() {
            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                // MAC and WLC work runs in its own loop and writes to its own tracking tables.
                if (isMacMigration || isWLCMigration) {
                    handleMacMigration(conn, pstmt, isMacMigration);
                    return;
                }
                while (true) {
                    // poll returns null once the queue is empty, which ends the worker.
                    HashMap alterQueryMap = alterQueryMapList.poll();
                    if (alterQueryMap == null) {
                        return;
                    }
                    List<String> alterQryList = (List) alterQueryMap.get("qryList");
                    String qry = null;
                    boolean isSuccess = true;
                    String errorMessage = null;
                    try {
                        if (!alterQryList.isEmpty()) {
                            if (alterQueryMap.containsKey("tableDebugMessage")) {
                                LOGGER.log(Level.INFO, "{0}", alterQueryMap.get("tableDebugMessage"));
                            }
                            // For each non-empty list, called with the map and the connection
                            // before the list's statements run.
                            NFAEEDataMigrationUtil.addIndexAndConstraintQry(alterQueryMap, conn);
                            // Statements run in list order. The first failure skips the rest of
                            // this table's list and the worker moves on to the next map.
                            for (int i = 0; i < alterQryList.size(); i++) {
                                qry = alterQryList.get(i);
                                LOGGER.log(Level.INFO, "{0} Executing: {1}", new Object[] { threadName, qry });
                                long stTime = System.currentTimeMillis();
                                pstmt = conn.prepareStatement(qry);
                                // Closed per statement, also when executeUpdate throws.
                                try {
                                    pstmt.executeUpdate();
                                } finally {
                                    pstmt.close();
                                }
                                LOGGER.log(Level.INFO, "{0} Executed for {1} in {2} ms", new Object[] {
                                        threadName,
                                        alterQueryMap.get("lookupTableName"),
                                        (System.currentTimeMillis() - stTime)
                                });
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Alter table query is empty for {0} - {1} of {2}", new Object[] {
                                    alterQueryMap.get("lookupTableName"),
                                    alterQueryMap.get("tableName"),
                                    alterQueryMap.get("metaTableName")
                            });
                        }
                    } catch (Exception e) {
                        isSuccess = false;
                        errorMessage = e.getMessage();
                        LOGGER.log(Level.INFO, "{0} Exception {1}, alterQryList {2}", new Object[] {
                                threadName,
                                errorMessage,
                                NFAEEDataMigrationUtil.getAlterQueryStringForErrorTracking(alterQryList, false)
                        });
                    } finally {
                        // Status is written only for maps flagged updateExecutionStatus. A failed
                        // status write is printed and does not stop the worker.
                        if (Boolean.TRUE.equals(alterQueryMap.get("updateExecutionStatus"))) {
                            try {
                                updateAlterTableStatus(conn, (Long) alterQueryMap.get("tableID"), isSuccess, errorMessage, alterQryList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        /**
         * Runs each {table, statement} pair once. Status goes to the MAC tracking table when
         * isMacMigration is true, and to the WLC one otherwise.
         */
        private void handleMacMigration(Connection conn, PreparedStatement pstmt, boolean isMacMigration) {
            try {
                while (true) {
                    ArrayList alterQueryList = alterQueryListQueue.poll();
                    if (alterQueryList == null) {
                        return;
                    }
                    String tableName = null;
                    String qry = null;
                    boolean isSuccess = true;
                    String errorMessage = null;
                    try {
                        if (alterQueryList != null && !alterQueryList.isEmpty()) {
                            // Index 0 holds the table name and index 1 the statement, as built by
                            // alterConversationTables.
                            tableName = (String) alterQueryList.get(0);
                            qry = (String) alterQueryList.get(1);
                            LOGGER.log(Level.INFO, "{0} Executing: {1}", new Object[] { threadName, qry });
                            long stTime = System.currentTimeMillis();
                            pstmt = conn.prepareStatement(qry);
                            try {
                                pstmt.executeUpdate();
                            } finally {
                                pstmt.close();
                            }
                            LOGGER.log(Level.INFO, "{0} Executed for {1} in {2} ms", new Object[] {
                                    threadName,
                                    tableName,
                                    (System.currentTimeMillis() - stTime)
                            });
                        }
                    } catch (Exception ex) {
                        isSuccess = false;
                        errorMessage = ex.getMessage();
                        LOGGER.log(Level.INFO, "{0} Exception {1}, query: {2}", new Object[] { threadName, errorMessage, qry });
                    } finally {
                        try {
                            if (isMacMigration) {
                                updateAlterConvTableStatus(tableName, isSuccess, errorMessage, qry);
                            } else {
                                updateWLCAlterTableStatus(tableName, isSuccess, errorMessage, qry);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * The boolean system property mode selects the installer progress display; otherwise the
     * update-manager progress is updated.
     */
    private void showProgress(String onGoingProcess, String currentStatus, int percent) {
        if (Boolean.getBoolean("mode")) {
            UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, onGoingProcess);
        } else {
            UpdateManagerUtil.updateProgress(percent, currentStatus, onGoingProcess);
        }
    }

    /**
     * Marks one tracking row, found by ID, as completed or failed. On failure the message is cut
     * to its first 597 characters: a 1000-character message keeps characters 0 to 596. The
     * statements are also stored as text for tracking.
     */
    private void updateAlterTableStatus(Connection conn, Long tableID, boolean isSuccess, String errorMessage, List<String> queryList) throws DataAccessException {
        UpdateQueryImpl upQry = new UpdateQueryImpl("NFAProbeIDMigrationTableList");
        upQry.setCriteria(new Criteria(new Column("NFAProbeIDMigrationTableList", "ID"), tableID, QueryConstants.EQUAL));
        if (isSuccess) {
            upQry.setUpdateColumn("STATUS", NFAEEDataMigrationUtil.COMPLETEDSUCCESSFULLY);
        } else {
            upQry.setUpdateColumn("STATUS", NFAEEDataMigrationUtil.ERROROCCURRED);
            upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597)));
            upQry.setUpdateColumn("ERROR_QUERY", NFAEEDataMigrationUtil.getAlterQueryStringForErrorTracking(queryList, true));
        }
        DataAccess.update(upQry);
    }

    /**
     * Returns every row as a list of column strings. Errors are printed, not thrown, so the result
     * holds whatever was read before the failure.
     */
    private List<List<String>> getResultList(String selQuery) {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet rs = null;
        List<List<String>> resultList = new ArrayList();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            LOGGER.log(Level.INFO, "Executing: {0}", selQuery);
            stmt = conn.prepareStatement(selQuery);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columnCount = rsMetaData.getColumnCount();
            while (rs.next()) {
                List<String> rowList = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowList.add(rs.getString(i));
                }
                resultList.add(rowList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * Runs one statement on its own connection and returns the affected row count. SQL errors are
     * printed and rethrown after the statement and connection close.
     */
    private int executeUpdateQry(String updateQry) throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int updatedCount = -1;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            LOGGER.log(Level.INFO, "Executing: {0}", updateQry);
            pstmt = conn.prepareStatement(updateQry);
            updatedCount = pstmt.executeUpdate();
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
        return updatedCount;
    }

    /**
     * For each row of metaTableName, works out the lookup table name that its ID now maps to and
     * renames the old table to it. Each rename runs on its own, so a failed one is printed and the
     * rest continue. The updated rows are saved at the end; any other error is printed and
     * swallowed.
     */
    private void renameLookupTables(boolean isMSSQL, String metaTableName, String idColName, String lookupColName) {
        try {
            LOGGER.log(Level.INFO, "Going to rename {0}" + " lookup tables for NFA Collector", metaTableName);
            DataObject dObj = DataAccess.get(metaTableName, (Criteria) null);
            Iterator<Row> iter = dObj.getRows(metaTableName);
            ArrayList<String> renameQryList = new ArrayList();
            while (iter.hasNext()) {
                Row row1 = iter.next();
                Long routerID = (Long) row1.get(idColName);
                String oldTableName = (String) row1.get(lookupColName);
                String newTableName = null;
                if ("DF_MetaTable".equalsIgnoreCase(metaTableName)) {
                    newTableName = NFAFlowSequenceNumber.getInstance().getTableName(routerID);
                } else if ("SpeedTest_MetaTable".equalsIgnoreCase(metaTableName)) {
                    newTableName = SpeedTestUtil.getInstance().getTableName(routerID);
                }
                // Compared case-insensitively, so names that differ only in letter case are not
                // renamed.
                if (oldTableName != null && oldTableName.equalsIgnoreCase(newTableName)) {
                    LOGGER.log(Level.INFO, "old table name {0} and new table name {1} is same," + " So skipping the rename operation. This table may be a Cloud Device table.", new Object[]{oldTableName, newTableName});
                    continue;
                }
                renameQryList.add(NFAEEDataMigrationUtil.getRenameQry(isMSSQL, oldTableName, newTableName));
                row1.set(lookupColName, newTableName);
                dObj.updateRow(row1);
            }
            for (String renameQry : renameQryList) {
                try {
                    executeUpdateQry(renameQry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LOGGER.log(Level.INFO, "Going to update {0}", dObj);
            DataAccess.update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the first column of every table array into one comma-separated string. The set removes
     * repeats such as NetworkMap and CollectorBackUpConfig, and its order is not fixed.
     */
    private String getAllTableListAsString() {
        Set<String> tableSet = new HashSet();
        String[][][] allTables = {ROUTER_TABLE_ARRAY, INTF_TABLE_ARRAY, CLOUDINTF_TABLE_ARRAY, NPS_SENSOR_TABLE_ARRAY, SSID_TABLE_ARRAY, AS_TABLE_ARRAY};
        for (String[][] tableArr : allTables) {
            for (String[] row : tableArr) {
                tableSet.add(row[0]);
            }
        }
        return String.join(",", tableSet);
    }

    /**
     * Removes conf/netflow/view.properties. A missing file is fine; other errors are only logged.
     */
    private void deleteNetFlowViewProperties() throws Exception {
        try {
            Files.deleteIfExists(Paths.get(PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "view.properties"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while deleting view.properties, " + e.getMessage());
        }
    }

    /**
     * Multiplies both business-alert time bounds of every AlertProfile by 60, so 9 becomes 540. A
     * null value throws when unboxed, and then nothing is saved. A second run multiplies again.
     */
    protected void convertRealTimeAlertBusinessHrToMin() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AlertProfile"));
        sq.addSelectColumn(new Column("AlertProfile", "*"));
        DataObject dObj = DataAccess.get(sq);
        Iterator it = dObj.getRows("AlertProfile");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("STARTING_TIME_BUSINESSALERT", (Long) r.get("STARTING_TIME_BUSINESSALERT") * 60);
            r.set("ENDING_TIME_BUSINESSALERT", (Long) r.get("ENDING_TIME_BUSINESSALERT") * 60);
            dObj.updateRow(r);
        }
        DataAccess.update(dObj);
    }

    /**
     * Sets COMMON_TIMEFORMAT in SystemSettings to yyyy-MM-dd HH:mm. isNetFlowDE implies isNetFlow,
     * so the first test decides.
     */
    public void setNFATimeFormat() throws Exception {
        if (isNetFlow() || isNetFlowDE()) {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("SystemSettings");
            updateQuery.setUpdateColumn("PROPVAL", "yyyy-MM-dd HH:mm");
            updateQuery.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), "COMMON_TIMEFORMAT", QueryConstants.EQUAL));
            DataAccess.update(updateQuery);
            LOGGER.info("NFA TIME Format settings updated");
        }
    }

    /**
     * Returns the TYPEID of the NFAWidgetType row named Device, or 1 when there is none.
     */
    public long getNFAWidgetTypeID() throws Exception {
        long typeID = 1;
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFAWidgetType"));
        Column col = new Column("NFAWidgetType", "TYPEID");
        Criteria cri = new Criteria(new Column("NFAWidgetType", "TYPENAME"), "Device", QueryConstants.EQUAL);

        sq.addSelectColumn(col);
        sq.setCriteria(cri);
        DataObject dObj = DataAccess.get(sq);

        Iterator iter = dObj.getRows("NFAWidgetType");
        if (iter.hasNext()) {
            Row row = (Row) iter.next();
            typeID = (long) row.get("TYPEID");
        }
        return typeID;
    }

    /**
     * Adds the device widgets only when widget 10350, the first ID that addDeviceOptionToWidget
     * creates, is missing.
     */
    public void dumpNFAMissedWidgetDetails() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NFAWidget"));
        Column col = new Column("NFAWidget", "WIDGET_ID");
        Criteria cri = new Criteria(new Column("NFAWidget", "WIDGET_ID"), 10350, QueryConstants.EQUAL);

        sq.addSelectColumn(col);
        sq.setCriteria(cri);
        DataObject dObj = DataAccess.get(sq);

        Iterator iter = dObj.getRows("NFAWidget");
        if (!iter.hasNext()) {
            addDeviceOptionToWidget();
        }
    }

    /**
     * Copies CStore library files into the bundled pgsql directory, but only when the PostgreSQL
     * version is unchanged and isCStoreDllSoFileReplaceApplicable agrees. The outcome is kept in
     * the isCstoreExtensionFilesCopied system property, so checkAndRevertCStoreExtensionFiles
     * knows whether to undo it.
     */
    public void checkAndCopyCStoreExtensionFiles() {
        LOGGER.log(Level.INFO, "Going to check and copy CStore extension files.");
        boolean isPgsqlSameVersion = isPgsqlSameVersion();
        LOGGER.log(Level.INFO, "isPgsqlSameVersion is {0}", isPgsqlSameVersion);
        if (!isPgsqlSameVersion) {
            LOGGER.log(Level.INFO, "Pgsql upgrade (Major/Minor) will take care of copying the CStore dll/so files" + ", So skipping the CStore dll/so file copy process");
            return;
        }
        boolean isCStoreDllSoFileReplaceApplicable = isCStoreDllSoFileReplaceApplicable();
        LOGGER.log(Level.INFO, "isCStoreDllSoFileReplaceApplicable is {0}", isCStoreDllSoFileReplaceApplicable);
        if (!isCStoreDllSoFileReplaceApplicable) {
            LOGGER.log(Level.INFO, "isCStoreDllSoFileReplaceApplicable is {0}" + ", So skipping the CStore dll/so file copy process", isCStoreDllSoFileReplaceApplicable);
            return;
        }
        boolean isCstoreExtensionFilesCopied = PGMigrateUtil.getInstance().copyCStoreFiles(PureUtils.rootDir, PureUtils.rootDir + File.separator + "pgsql");
        System.setProperty("isCstoreExtensionFilesCopied", String.valueOf(isCstoreExtensionFilesCopied));
        LOGGER.log(Level.INFO, "isCstoreExtensionFilesCopied {0}", Boolean.getBoolean("isCstoreExtensionFilesCopied"));
    }

    /**
     * True only when pg.migration.diff.type names the SAME diff type. An unset property gives
     * false, which the caller treats like a version change.
     */
    private boolean isPgsqlSameVersion() {
        String diffType = System.getProperty("pg.migration.diff.type");
        LOGGER.log(Level.INFO, "pg.migration.diff.type is {0}", diffType);
        if (diffType == null) {
            LOGGER.log(Level.INFO, "pg.migration.diff.type is null, Unable to find upgrade type");
            return false;
        }
        return diffType.equalsIgnoreCase(PGVersion.DiffType.SAME.toString());
    }

    /**
     * True for a CStore minor upgrade, or when the database is MSSQL (isPgsql false), or when it
     * is a PostgreSQL the product does not start itself (isPgsql true and isStartDBServer false).
     * A bundled local PostgreSQL without a minor CStore change gives false.
     */
    private boolean isCStoreDllSoFileReplaceApplicable() {
        if (isCStoreMinorUpgrade()) {
            return true;
        }
        boolean isMssqlDatabase = !Boolean.getBoolean("isPgsql");
        if (isMssqlDatabase) {
            LOGGER.log(Level.INFO, "This is a MSSQL database, So CStore dll/so files need to be replaced in the bundled pgsql directory");
            return true;
        }
        boolean isRemotePostgreSQLDatabase = (Boolean.getBoolean("isPgsql") && !Boolean.getBoolean("isStartDBServer"));
        if (isRemotePostgreSQLDatabase) {
            LOGGER.log(Level.INFO, "This is a Remote PostgreSQL database, So CStore dll/so files need to be replaced in the bundled pgsql directory");
            return true;
        }
        LOGGER.log(Level.INFO, "isMssqlDatabase: {0} & isRemotePostgreSQLDatabase : {1}" + ". So CStore dll/so files need not be replaced in the bundled pgsql directory", new Object[]{isMssqlDatabase, isRemotePostgreSQLDatabase});
        return false;
    }

    /**
     * Compares the CStore version this build expects with the installed one from
     * highperf.cstore.version. An unset property gives false.
     */
    private boolean isCStoreMinorUpgrade() {
        String installedCStoreVersion = System.getProperty("highperf.cstore.version");
        if (installedCStoreVersion == null) {
            LOGGER.log(Level.INFO, "highperf.cstore.version is null, Unable to find CStore upgrade type");
            return false;
        }
        String expectedCStoreVersion = CstoreUtil.getExpectedCStoreVersionForCurrentBuild();
        // The expected version is passed first and the installed one second.
        PGVersion.DiffType diffType = MigrationUtil.getVersionDiffTypeForUpgrade(new PGVersion(expectedCStoreVersion), new PGVersion(installedCStoreVersion));
        boolean isCStMinorUpgrade = diffType.toString().equalsIgnoreCase(PGVersion.DiffType.MINOR.toString());
        LOGGER.log(Level.INFO, "isCStoreMinorUpgrade() :: installedCStoreVersion {0}," + " expectedCStoreVersion {1}, diffType {2}, isCStoreMinorUpgrade {3}", new Object[]{installedCStoreVersion, expectedCStoreVersion, diffType, isCStMinorUpgrade});
        return isCStMinorUpgrade;
    }

    /**
     * Copies the files back from backupDirPath into the bundled pgsql directory, but only if the
     * earlier copy reported success. The result is only logged.
     */
    public void checkAndRevertCStoreExtensionFiles(Path backupDirPath) {
        LOGGER.log(Level.INFO, "Going to check and revert CStore extension files." + " isCstoreExtensionFilesCopied : {0}", Boolean.getBoolean("isCstoreExtensionFilesCopied"));
        if (!Boolean.getBoolean("isCstoreExtensionFilesCopied")) {
            LOGGER.log(Level.INFO, "isCstoreExtensionFilesCopied is false" + ", So skipping the CStore dll/so file revert process");
            return;
        }
        boolean isCstoreExtensionFilesReverted = PGMigrateUtil.getInstance().copyCStoreFiles(backupDirPath.toString(), PureUtils.rootDir + File.separator + "pgsql");
        LOGGER.log(Level.INFO, "isCstoreExtensionFilesReverted {0}", isCstoreExtensionFilesReverted);
    }

    /**
     * On a distributed setup, rewrites self-monitoring alert entities so they carry the collector
     * ID in the sixth part. A collector uses its own ID; the central server uses -1. Each alert is
     * updated on its own, so one failure is logged and the rest continue.
     */
    protected void updateCollectorSMAlertEntity() {
        if (isNetFlowDE()) {
            try {
                long collId = isNetFlowDECollector() ? getCurrentCollectorId() : -1;
                SelectQueryImpl sq = new SelectQueryImpl(new Table("Alert"));
                Criteria criteria = new Criteria(new Column("Alert", "CATEGORY"), "SelfMonitoring", QueryConstants.EQUAL);
                sq.addSelectColumn(new Column("Alert", "*"));
                sq.setCriteria(criteria);
                DataObject dataObj = DataAccess.get(sq);

                Iterator<Row> itr = dataObj.getRows("Alert");
                while (itr.hasNext()) {
                    Row row = itr.next();
                    try {
                        // Only entities made of a number, an underscore and one of the five listed
                        // names are changed. Entities already extended with more parts no longer
                        // match, so a rerun leaves them alone.
                        if (((String) row.get("ENTITY")).matches("\\d+_(SystemCpuUtilization|JavaCpuUtilization|PgsqlCpuUtilization|BCPLogFull|DiskSpaceMonitor)")) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("Alert");
                            updateQuery.setCriteria(new Criteria(new Column("Alert", "ID"), row.get("ID"), QueryConstants.EQUAL));
                            updateQuery.setUpdateColumn("ENTITY", getUpdatedDefaultSMEntity(String.valueOf(row.get("ENTITY")), collId));
                            DataAccess.update(updateQuery);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while updating the collector SM alert entity ", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while fetching the collector SM alert entity ", e);
            }
        } else {
            LOGGER.log(Level.INFO, "The current server is not a NetFlow. Hence skipping updateCollectorSMAlertEntity");
        }
    }

    /**
     * Takes COLLECTOR_ID from the first Collector_Properties row returned, with no sort. Returns
     * -1 when there is no row or the query fails.
     */
    private long getCurrentCollectorId() {
        long collectorId = -1;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Collector_Properties"));
            sq.addSelectColumn(new Column("Collector_Properties", "*"));
            DataObject dataObj = DataAccess.get(sq);

            Iterator<Row> itr = dataObj.getRows("Collector_Properties");
            if (itr.hasNext()) {
                Row row = itr.next();
                collectorId = Long.parseLong(String.valueOf(row.get("COLLECTOR_ID")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the current collector id ", e);
        }
        LOGGER.log(Level.INFO, "The current collector ID :: [ {0} ]", collectorId);
        return collectorId;
    }

    /**
     * Splits on underscores, pads with "0" up to six parts, and puts collID in the sixth.
     * 12_SystemCpuUtilization with collector 4 becomes 12_SystemCpuUtilization_0_0_0_4. A null
     * entity is returned unchanged.
     */
    private String getUpdatedDefaultSMEntity(String entity, long collID) {
        LOGGER.log(Level.INFO, "The collector SM alert entity to be updated [ {0} ] with collector id [ {1} ]", new Object[]{entity, collID});
        if (entity != null) {
            try {
                String parts[] = entity.split("_");
                List<String> partsList = new ArrayList<>(Arrays.asList(parts));
                while (partsList.size() < 6) {
                    partsList.add("0");
                }
                partsList.set(5, String.valueOf(collID));
                entity = String.join("_", partsList);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the collector SM alert entity ", e);
            }
        }
        LOGGER.log(Level.INFO, "The updated collector SM alert entity [ {0} ]", entity);
        return entity;
    }

    /**
     * Sets TIME_ZONE on every NFABehaviourAnomalyProfile row, since there is no criteria, to the
     * JVM default zone ID.
     */
    protected void updateTimeZoneInBehaviourAlerts() throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("NFABehaviourAnomalyProfile");
        String timeZone = TimeZone.getDefault().getID();

        updateQuery.setUpdateColumn("TIME_ZONE", timeZone);
        DataAccess.update(updateQuery);
    }

    /**
     * On a central server (role 1) outside the OPMMSP and RMM editions, deletes every IPGroups
     * row. Errors are printed and rethrown.
     */
    public void removeDefaultIPGroupsInOPMCentral() throws Exception{
        if(!"OPMMSP".equalsIgnoreCase(System.getProperty("proType")) && !"RMM".equalsIgnoreCase(System.getProperty("proType")) 
            && NmsUtil.getServerRole() == 1){
            try {
                DataAccess.delete("IPGroups", (Criteria)null);
                LOGGER.log(Level.INFO, "removeDefaultIPGroupsInOPMCentral() ::: Default IP Groups removed successfully.");
            } catch(Exception ex){
                ex.printStackTrace();
                throw ex;
            }
        } else {
            LOGGER.log(Level.INFO, "removeDefaultIPGroupsInOPMCentral() ::: Skipping removal of default IP Groups as the server role is not CENTRAL_SERVER or proType is OPMMSP/RMM.");
        }
    }


    /**
     * Same role and edition gate as above. Removes the GroupInfo rows named ALL DEVICES GROUP; the
     * table is taken from the criteria column.
     */
    public void removeAllDeviceGroupInOPMCentral() throws Exception {
        if("OPMMSP".equalsIgnoreCase(System.getProperty("proType")) || "RMM".equalsIgnoreCase(System.getProperty("proType")) || NmsUtil.getServerRole() != 1) {
            LOGGER.log(Level.INFO, "removeAllDeviceGroupInOPMCentral() ::: Skipping removal of 'ALL DEVICES GROUP' as the server role is not CENTRAL_SERVER or proType is OPMMSP/RMM.");
            return;
        }
        try {
            Criteria deleteCriteria = new Criteria(new Column("GroupInfo", "GROUP_NAME"), "ALL DEVICES GROUP", QueryConstants.EQUAL);
            DataAccess.delete(deleteCriteria);
            LOGGER.log(Level.INFO, "removeAllDeviceGroupInOPMCentral() ::: 'ALL DEVICES GROUP' removed successfully.");
        } catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * On a central server or a probe (roles 1 and 2), outside the OPMMSP and RMM editions, gives
     * each NFA-enabled user without an admin role a fresh NFA scope.
     */
    public void handleNFAScopeForOPMUser() throws Exception {
        if("OPMMSP".equalsIgnoreCase(System.getProperty("proType")) || "RMM".equalsIgnoreCase(System.getProperty("proType")) || (NmsUtil.getServerRole() != 1 && NmsUtil.getServerRole() != 2)) {
            LOGGER.log(Level.INFO, "handleNFAScopeForOPMUser() ::: Skipping NFA scope handling for OPM user as the server role is not CENTRAL_SERVER or PROBE or proType is OPMMSP/RMM");
            return;
        }
        try {
            LOGGER.log(Level.INFO, "handleNFAScopeForOPMUser() ::: Starting to handle NFA scope for OPM user");
            ArrayList<Long> nonAdminUsers = getNFAEnabledNonAdminUserList();
            if(nonAdminUsers.isEmpty()) {
                LOGGER.log(Level.INFO, "handleNFAScopeForOPMUser() ::: No non-admin users found for NFA scope handling.");
                return;
            } else {
                LOGGER.log(Level.INFO, "handleNFAScopeForOPMUser() ::: Non-admin users found: {0}", Arrays.deepToString(nonAdminUsers.toArray()));
                // The same one-element array of -1 is passed for all five ID arguments.
                Long[] centralUserCrit = new Long[]{-1L};
                for(Long userId : nonAdminUsers) {
                    // Existing NFA_Authorization rows for the user are removed first, so the add
                    // below leaves exactly one fresh config.
                    deleteNFAAuthConfig(userId); // Clearing out any existing entry for this user;
                    NFACredentialHandler.getInstance().addNFAAuthConfig(userId, false, centralUserCrit, centralUserCrit, centralUserCrit, centralUserCrit, centralUserCrit);
                }
            }
            LOGGER.log(Level.INFO, "handleNFAScopeForOPMUser() ::: NFA scope handling for OPM user completed successfully.");

        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "handleNFAScopeForOPMUser() ::: Exception occurred while handling NFA scope for OPM user", ex);
            throw ex;
        }
    }

    private void deleteNFAAuthConfig(Long userId) throws DataAccessException {
        Criteria crit = new Criteria(new Column("NFA_Authorization", "USER_ID"), userId, QueryConstants.EQUAL);
        DataAccess.delete(crit);
    }

    /**
     * Joins logins to their modules, accounts and roles, keeps users whose NFA module is enabled,
     * and leaves out any account holding an Administrator or superadmin role.
     */
    private ArrayList<Long> getNFAEnabledNonAdminUserList() throws Exception {
        ArrayList<Long> adminRoleIdList = getAdminRoleIDList();
        LOGGER.log(Level.INFO, "getNFAEnabledNonAdminUserList() ::: Admin Role ID List: {0}", Arrays.deepToString(adminRoleIdList.toArray()));
        ArrayList<Long> nfaEnabledNonAdminUserList = new ArrayList<>();
        // Get all Users from DB who have access to NFA module excluding users who has admin role; User who doesn't have admin role are treated as OPM users...
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("ITOMUserModules", "*"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        sq.addSelectColumn(new Column("AaaAccount", "*"));
        sq.addSelectColumn(new Column("AaaAuthorizedRole", "*"));
        sq.addJoin(new Join("AaaLogin", "ITOMUserModules",
            new Criteria(new Column("AaaLogin", "USER_ID"), new Column("ITOMUserModules", "USER_ID"), QueryConstants.EQUAL),
            Join.INNER_JOIN));
        sq.addJoin(new Join("AaaLogin", "AaaAccount",
            new Criteria(new Column("AaaLogin", "LOGIN_ID"), new Column("AaaAccount", "LOGIN_ID"), QueryConstants.EQUAL),
            Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole",
            new Criteria(new Column("AaaAccount", "ACCOUNT_ID"), new Column("AaaAuthorizedRole", "ACCOUNT_ID"), QueryConstants.EQUAL),
            Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("ITOMUserModules", "MODULE"), "NFA", QueryConstants.EQUAL)
            .and(new Criteria(new Column("ITOMUserModules", "IS_ENABLED"),true, QueryConstants.EQUAL));

        // On a probe (role 2), only users whose CENTRAL_USER property is true are considered.
        if(NmsUtil.getServerRole() == 2) {
            Join propJoin = new Join("ITOMUserModules", "AaaUserProperty",
                new Criteria(new Column("ITOMUserModules", "USER_ID"), new Column("AaaUserProperty", "USER_ID"), QueryConstants.EQUAL),
                Join.INNER_JOIN);
            sq.addJoin(propJoin);
            criteria = criteria.and(new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "CENTRAL_USER", QueryConstants.EQUAL))
                .and(new Criteria(new Column("AaaUserProperty", "PROP_VALUE"), "true", QueryConstants.EQUAL));

        }
        sq.setCriteria(criteria);
        DataObject dataObject = DataAccess.get(sq);
        LOGGER.log(Level.FINER, "getNFAEnabledNonAdminUserList() ::: DataObject: {0} ", dataObject);
        Iterator itr = dataObject.getRows("AaaLogin");
        while(itr.hasNext()) {
            Row loginRow = (Row) itr.next();
            // The account and its roles are looked up in the DataObject already fetched, not by
            // new queries.
            Row accRow = dataObject.getRow("AaaAccount", loginRow);
            Long userId = (Long) loginRow.get("USER_ID");
            Long accountId = (Long) accRow.get("ACCOUNT_ID");
            Iterator roleItr = dataObject.getRows("AaaAuthorizedRole", new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            boolean isAdmin = false;
            while(roleItr.hasNext()) {
                Row roleRow = (Row) roleItr.next();
                Long roleId = (Long) roleRow.get("ROLE_ID");
                if(adminRoleIdList.contains(roleId)) {
                    isAdmin = true;
                    break; // No need to check further roles if one admin role is found.
                }
            }
            if(!isAdmin) {
                nfaEnabledNonAdminUserList.add(userId);
            } else {
                LOGGER.log(Level.INFO, "getNFAEnabledNonAdminUserList() ::: Skipping NFA enabled admin user: User ID {0}, Account ID {1}", new Object[]{userId, accountId});
            }
        }
        return nfaEnabledNonAdminUserList;
    }

    /**
     * On a central server outside the OPMMSP and RMM editions, sets NFA scope for auto-login AD
     * domains mapped to NFA. Login type 1 gets one config with filter -1, unless its all-users
     * role is an admin role. Type 2 gets one config per group filter whose role is not admin.
     * Other types are skipped.
     */
    public void handleNFAScopeForAD() throws Exception {
        if("OPMMSP".equalsIgnoreCase(System.getProperty("proType")) || "RMM".equalsIgnoreCase(System.getProperty("proType")) || NmsUtil.getServerRole() != 1) {
            LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Skipping NFA scope handling for AD as the server role is not CENTRAL_SERVER or proType is OPMMSP/RMM");
            return;
        }
        try {
            LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Starting NFA scope handling for AD.");
            ArrayList<Long> adminRoleIdList = getAdminRoleIDList();
            LOGGER.log(Level.INFO, "Admin Role ID List: {0}", Arrays.deepToString(adminRoleIdList.toArray()));
            SelectQuery sq = new SelectQueryImpl(new Table("ADInfo"));
            sq.addSelectColumn(new Column("ADInfo", "*"));
            sq.addSelectColumn(new Column("ADModuleMapping", "*"));
            sq.addSelectColumn(new Column("ADGroupFilter", "*"));
            sq.addJoin(new Join("ADInfo", "ADModuleMapping", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.INNER_JOIN));
            // Left join, so domains without group filters still come back. Their FILTERID is then
            // null, and they are skipped below.
            sq.addJoin(new Join("ADModuleMapping", "ADGroupFilter", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
            Criteria autoLoginCriteria = new Criteria(Column.getColumn("ADInfo", "AUTOLOGIN"), true, QueryConstants.EQUAL);
            Criteria nfaCriteria = new Criteria(Column.getColumn("ADModuleMapping", "NFA"), true, QueryConstants.EQUAL);
            sq.setCriteria(autoLoginCriteria.and(nfaCriteria));
            DataObject dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows("ADInfo");
            while(itr.hasNext()) {
                Row adInfoRow = (Row) itr.next();
                Long adId = (Long) adInfoRow.get("AD_ID");
                Integer loginType = (Integer) adInfoRow.get("LOGINTYPE");
                if(loginType == 1) {
                    // ALL_USERS Login type, so add it to NFA Scope;
                    Long allUserPrivilege = (Long) adInfoRow.get("ALLUSERPRIVILEGE");
                    if(!adminRoleIdList.contains(allUserPrivilege)) {
                        LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Adding NFA Scope for AD_ID: {0} with ALL_USERS privilege: {1}", new Object[]{adId, allUserPrivilege});
                        addNFAADAuthConfig(adId, -1L);
                    } else {
                        LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Skipping NFA Scope handling for AD_ID: {0} with ALL_USERS privilege: {1} as it is an ADMIN.", new Object[]{adId, allUserPrivilege});
                        continue;
                    }
                } else if(loginType == 2) {
                    // GROUP Login type, so check for FILTER ID and add it to NFA Scope;
                    Iterator modRows = dObj.getRows("ADModuleMapping", adInfoRow);
                    while (modRows.hasNext()) {
                        Row modRow = (Row) modRows.next();
                        Long filterId = (Long) modRow.get("FILTERID");
                        if(filterId == null) {
                            LOGGER.log(Level.INFO, "Skipping NFA AD Scope handling for AD_ID: {0} as FILTERID is null.", adId);
                            continue; // Skip this row if filterId is null;
                        }
                        // The filter row is found in the fetched data by FILTERID. A missing row
                        // is skipped without a log entry.
                        Row groupFilterRow = dObj.getRow("ADGroupFilter", new Criteria(Column.getColumn("ADGroupFilter", "FILTERID"), filterId, QueryConstants.EQUAL));
                        if(groupFilterRow != null) {
                            Long groupUserPrivilege = (Long) groupFilterRow.get("GROUPUSERPRIVILEGE");
                            if(!adminRoleIdList.contains(groupUserPrivilege)) {
                                LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Adding NFA Scope for AD_ID: {0} with FILTERID: {1} and GROUPUSERPRIVILEGE: {2}", new Object[]{adId, filterId, groupUserPrivilege});
                                addNFAADAuthConfig(adId, filterId);
                            } else {
                                LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Skipping NFA Scope handling for AD_ID: {0} with FILTERID: {1} and GROUPUSERPRIVILEGE: {2} as it is an ADMIN.", new Object[]{adId, filterId, groupUserPrivilege});
                            }
                        }
                    }
                } else {
                    // Ignore other login types;
                    continue;
                }
            }
            LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: NFA scope handling for AD completed successfully.");
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while handling NFA scope for AD", ex);
            throw ex;
        }
    }
    /**
     * Collects the ROLE_IDs of roles named Administrator or superadmin, compared
     * case-insensitively.
     */
    private ArrayList<Long> getAdminRoleIDList() throws Exception {
        ArrayList<Long> adminRoleIdList = new ArrayList<>();

        SelectQuery roleQuery = new SelectQueryImpl(new Table("AaaRole"));
        roleQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        roleQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        DataObject roleDO = DataAccess.get(roleQuery);
        Iterator itr = roleDO.getRows("AaaRole");
        while(itr.hasNext()) {
            Row roleRow = (Row) itr.next();
            String roleName = (String) roleRow.get("NAME");
            if("Administrator".equalsIgnoreCase(roleName) || "superadmin".equalsIgnoreCase(roleName)) { // Only capturing Administrator Super Admin roles...
                Long roleId = (Long) roleRow.get("ROLE_ID");
                adminRoleIdList.add(roleId);
            }
        }
        return adminRoleIdList;
    }

    /**
     * Replaces the AD config for the domain and filter. The old entry with module argument 2 is
     * deleted, then five entries are added with the fourth argument 1 through 5, each with -1 as
     * the ID array.
     */
    private void addNFAADAuthConfig(Long domainID, long filterID) throws Exception {
        Long[] centralUserCrit = new Long[]{-1L};
        ADCredentialHandler.getInstance().deleteADAuthConfig(domainID, filterID, 2);
        ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 1, centralUserCrit);
        ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 2, centralUserCrit);
        ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 3, centralUserCrit);
        ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 4, centralUserCrit);
        ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 5, centralUserCrit);
    }

    /**
     * Adds NFA_UPGRADED_WITH_ASAM=true without checking for an existing row.
     */
    protected void addASAMMigratedEntry() throws Exception {
        DataObject dObj = DataAccess.constructDataObject();
        Row asamMigratedRow = new Row("System_Properties");
        asamMigratedRow.set("CATEGORY", "Application");
        asamMigratedRow.set("PARAMETER", "NFA_UPGRADED_WITH_ASAM");
        asamMigratedRow.set("PARAMVALUE", "true");
        dObj.addRow(asamMigratedRow);
        DataAccess.add(dObj);
        LOGGER.log(Level.INFO, "Added system property NFA_UPGRADED_WITH_ASAM=true");
    }

    /**
     * Outside the NetFlow editions, adds the flag only when no Application row with that name
     * exists, so repeated runs add at most one row.
     */
    protected void addASAMMigratedEntryInOPMInstallations() throws Exception {
        if(isNetFlow() || isNetFlowDE()) {
            LOGGER.log(Level.INFO, "Skipping addASAMMigratedEntryInOPMInstallations as it is NFA installation.");
            return;
        } else {
            SelectQuery sq = new SelectQueryImpl(new Table("System_Properties"));
            sq.addSelectColumn(new Column("System_Properties", "*"));
            Criteria criteria = new Criteria(new Column("System_Properties", "CATEGORY"), "Application", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("System_Properties", "PARAMETER"), "NFA_UPGRADED_WITH_ASAM", QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            if(dObj != null && !dObj.isEmpty()) {
                LOGGER.log(Level.INFO, "System property NFA_UPGRADED_WITH_ASAM already exists. So skipping the addition.");
                return;
            }
            addASAMMigratedEntry();
        }
    }

    /**
     * Sets COLLECTOR_THREAD to 12 on every NetFlow_Properties row.
     */
    protected void updateNetFlowCollectorThreadCount() throws Exception {
        UpdateQuery  query = new UpdateQueryImpl("NetFlow_Properties");
        query.setUpdateColumn("COLLECTOR_THREAD", 12L);
        DataAccess.update(query);
        LOGGER.log(Level.INFO, "Updated NetFlow_Properties COLLECTOR_THREAD count to 12");
    }

    /**
     * Adds RESOLVE_DHCP_SYSLOG_USER_IP=0 and rewrites USER_IP_RESOLVE_PRIORITY with DHCP_SYSLOG
     * second in the order. These are separate calls, so a failed update leaves the new row in
     * place.
     */
    protected void handleResolveDHCPSysLogUser() throws Exception {
        DataObject dObj = DataAccess.constructDataObject();
        Row sysPropResolveDHCPSysLogUser = new Row("System_Properties");
        sysPropResolveDHCPSysLogUser.set("CATEGORY", "Application");
        sysPropResolveDHCPSysLogUser.set("PARAMETER", "RESOLVE_DHCP_SYSLOG_USER_IP");
        sysPropResolveDHCPSysLogUser.set("PARAMVALUE", "0");
        dObj.addRow(sysPropResolveDHCPSysLogUser);
        DataAccess.add(dObj);
        LOGGER.log(Level.INFO, "handleResolveDHCPSysLogUser :: Added RESOLVE_DHCP_SYSLOG_USER_IP property");
        UpdateQueryImpl uq = new UpdateQueryImpl("System_Properties");
        uq.setUpdateColumn("PARAMVALUE","Manual,DHCP_SYSLOG,AD,DHCP_IMPORT_LOG");
        uq.setCriteria(new Criteria(new Column("System_Properties", "PARAMETER"), "USER_IP_RESOLVE_PRIORITY", QueryConstants.EQUAL));
        DataAccess.update(uq);
        LOGGER.log(Level.INFO, "handleResolveDHCPSysLogUser :: Updated USER_IP_RESOLVE_PRIORITY property");
    }

    /**
     * A central server (role 1, or a distributed central without an internal collector) only
     * records NFA_MAC_MIGRATION_CHANGE=false. Anywhere else, current conversation tables are
     * altered now and finished ones only get tracking rows. Open raw tables are then closed and
     * the flag is stored as true.
     */
    public void handleTableMigrationForMac() throws Exception {
        if (NmsUtil.getServerRole() == 1 || (isNetFlowDECentral() && !isInternalCollecor())) {
            LOGGER.info("handleConvTableMigrationForMac() :::: This is Central server, So skipping the MAC column addition in Conversation Aggregate tables");
            addNFAPropertyForMAC(false); //No I18N
        } else {
            ArrayList currentTblList = prepareAggTableListForMac(true);
            // The returned list is not used. The call is made for the tracking rows it adds for
            // finished tables.
            prepareAggTableListForMac(false);
            alterConversationTables(currentTblList, false);
            updateEndIndexForRawMetaTable();
            addNFAPropertyForMAC(true);
            LOGGER.log(Level.INFO,"--------------------------------------"); //No I18N
        }
    }

    /**
     * Stamps END_INDEX with the current time in milliseconds on every RawMetaTable row still at
     * -1. An error is printed and not rethrown.
     */
    private void updateEndIndexForRawMetaTable() {
        LOGGER.log(Level.INFO, "Going to update END_INDEX for All tables in RawMetaTable for MAC migration"); //NO I18N
        long endIndex = System.currentTimeMillis();
        try {
            String qry = "update RawMetaTable set END_INDEX = " + endIndex + " where END_INDEX = -1";
            executeUpdateQry(qry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds NFA_MAC_MIGRATION_CHANGE with the given flag as text, true or false.
     */
    private void addNFAPropertyForMAC(boolean isMACChange) throws Exception {
        LOGGER.info("addNFAPropertyForMAC() :::: Going to add NFA Property for post ppm handling");
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFA_MAC_MIGRATION_CHANGE");
        row.set("PARAMVALUE", String.valueOf(isMACChange)); //No I18N
        dobj.addRow(row);
        DataAccess.add(dobj);
        LOGGER.info("addNFAPropertyForMAC() :::: Added NFA Property for post ppm handling");
    }

    /**
     * Builds one {table, statement} pair per table and hands the queue to the worker. WLC
     * statements come from WLCTableMigrationHandler.
     */
    private void alterConversationTables(ArrayList tableList, boolean isWLCTables) throws Exception {
        ConcurrentLinkedQueue<ArrayList> alterQueryMapList = new ConcurrentLinkedQueue<>();
        boolean isMssql = isMssql();
        String query = null;
        for (int i = 0; i < tableList.size(); i++) {
            String tabName = (String) tableList.get(i);
            if (isWLCTables) {
                query = WLCTableMigrationHandler.getInstance().generateAlterQuery(isMssql, tabName);
            } else {
                if (isMssql) {
                    // MAC statements add SRC_MAC_ADDR and DST_MAC_ADDR varchar(45) columns whose
                    // default is the text 'NULL'. Both database forms skip absent tables and
                    // existing columns, so running twice adds nothing new.
                    query = "IF EXISTS (SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + tabName + "') BEGIN IF NOT EXISTS (SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tabName + "' AND COLUMN_NAME = 'SRC_MAC_ADDR') BEGIN ALTER TABLE " + tabName + " ADD SRC_MAC_ADDR varchar(45) DEFAULT ('NULL'), DST_MAC_ADDR varchar(45) DEFAULT ('NULL')END END";
                } else {
                    query = "ALTER TABLE IF EXISTS " + tabName + " ADD IF NOT EXISTS SRC_MAC_ADDR varchar(45) DEFAULT ('NULL'), ADD IF NOT EXISTS DST_MAC_ADDR varchar(45) DEFAULT ('NULL')";
                }
            }
            ArrayList<String> alterQryList = new ArrayList<>();
            alterQryList.add(tabName);
            alterQryList.add(query);
            alterQueryMapList.add(alterQryList);
        }
        doNFAConvTableMigration(alterQueryMapList, isWLCTables);
    }

    /**
     * Adds a YETTOSTART row for the table to NFAMACMigrationTableList. A failure is logged as a
     * warning and ignored.
     */
    private void addToMacMigrationTable(String tableName) {
        try {
            Row statusRow = new Row("NFAMACMigrationTableList");
            statusRow.set("TABLE_NAME", tableName);
            statusRow.set("STATUS", MACDataMigrationUtil.YETTOSTART);
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(statusRow);
            DataAccess.add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to add migration table: " + tableName, e);
        }
    }

    /**
     * Same as updateAlterTableStatus, but keyed by table name in the MAC tracking table. Success
     * stores ALTER_COMPLETED.
     */
    private void updateAlterConvTableStatus(String tableName, boolean isSuccess, String errorMessage, String alterQuery) throws DataAccessException {
        UpdateQueryImpl upQry = new UpdateQueryImpl("NFAMACMigrationTableList");
        upQry.setCriteria(new Criteria(new Column("NFAMACMigrationTableList", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
        if(isSuccess) {
            upQry.setUpdateColumn("STATUS", MACDataMigrationUtil.ALTER_COMPLETED);
        } else {
            upQry.setUpdateColumn("STATUS", MACDataMigrationUtil.ERROROCCURRED);
            upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597))); // Truncate to max 597 characters;
            upQry.setUpdateColumn("ERROR_QUERY", alterQuery);
        }
        DataAccess.update(upQry);
    }
    
    /**
     * Reads NFA_MetaTable for the five conversation aggregate tables, either current (END_INDEX
     * -1) or finished, and adds a tracking row for each lookup table. Errors are printed and the
     * list built so far is returned.
     */
    private ArrayList prepareAggTableListForMac(final boolean isCurrentTable) {
        final ArrayList tableList = new ArrayList();
        final String[] lookupTbl = { "Conversation10Min", "ConversationHourly", "Conversation6Hour", "Conversation24Hour", "ConversationWeekly" };
        final SelectQuery sq = new SelectQueryImpl(new Table("NFA_MetaTable"));
        sq.addSelectColumn(new Column("NFA_MetaTable", "*"));
        Criteria criteria = new Criteria(new Column("NFA_MetaTable", "TABLE_NAME"), lookupTbl, QueryConstants.IN);
        criteria = criteria.and(new Criteria(new Column("NFA_MetaTable", "END_INDEX"), -1L, isCurrentTable ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL));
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

    /**
     * Runs the pairs on one worker thread and waits, polling every two seconds and reporting
     * progress, until the queue is empty and the worker is idle.
     */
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
        final ThreadPoolExecutor queryExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(tableMigrationExecutorSize);
        for (int i = 0; i < tableMigrationExecutorSize; i++) {
            // The last two flags select the mode: a WLC run is not a MAC run, and a MAC run is not
            // a WLC run.
            queryExecutor.submit(new NFATableMigrationThread(alterQueryMapList, null, "Th" + (i + 1), !isWLCTables, isWLCTables));
        }
        // The submitted workers still run; the pool ends once they have.
        queryExecutor.shutdown();
        // Poll until the worker threads have drained the queue, reporting progress
        while (queryExecutor.getActiveCount() != 0 || !alterQueryMapList.isEmpty()) {
            final int executedCount = totalQueriesCnt - alterQueryMapList.size();
            // A pool that has ended while items remain means the worker has exited early; a worker
            // not yet started is not active either. Throwing here stops the loop from polling forever.
            if (queryExecutor.isTerminated() && !alterQueryMapList.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Thread died with {0} items remaining in queue. Clearing queue to prevent hang.", alterQueryMapList.size());
                throw new Exception("Migration thread died unexpectedly with " + alterQueryMapList.size() + " items remaining in queue");
            }
            showProgress(tableType + " table migration is in progress.", executedCount + " of " + totalQueriesCnt + " tables migrated. Please wait...", executedCount * 100 / totalQueriesCnt);
            Thread.sleep(2000L);
        }
        LOGGER.info(tableType + " table migration completed. Total time taken = " + (System.currentTimeMillis() - startTime) + " ms");
        showProgress("Post invocation in progress", "Applying DB Level Changes", 60);
    }
    
    public void addCentralPropertyForMac() throws Exception {
        addCentralProperty("NFACentral_Migration_Properties", "COL_CONV_DATATABLE_MIGRATION_STATUS", true);
    }
    
    /**
     * On a distributed central server or a role-1 server, adds one row per probe to tableName with
     * PARAMVALUE YETTOSTART. A distributed central server takes probe IDs from
     * Collector_Properties; any other central server takes them from region ManagedObjects.
     */
    private void addCentralProperty(final String tableName, final String parameter, final boolean isMAC) throws DataAccessException {
        // The method goes on if either test marks this as a central server.
        if (!isNetFlowDECentral() && NmsUtil.getServerRole() != 1) {
            LOGGER.info("addCentralProperty() :::: This is not Central server, So skipping the addition of Central migration property" + (isMAC ? " for MAC migration" : " for WLC migration"));
            return;
        }
        LOGGER.info("addCentralProperty() :::: Going to add migration property in Central server" + (isMAC ? " for MAC migration" : " for WLC migration"));
        final ArrayList<Long> probeIDList = isNetFlowDECentral() ? getNFAProbeIDListFromCollTable() : this.getProbeIDListForOPMCentral();
        DataObject dObj = DataAccess.constructDataObject();
        for (int i = 0; i < probeIDList.size(); ++i) {
            final Long probeId = probeIDList.get(i);
            final Row newRow = new Row(tableName);
            newRow.set("PROBE_ID", probeId);
            newRow.set("PARAMETER", parameter);
            newRow.set("PARAMVALUE", String.valueOf(MACDataMigrationUtil.YETTOSTART));
            dObj.addRow(newRow);
        }
        dObj = DataAccess.add(dObj);
        LOGGER.info("addCentralProperty() :::: Added migration property in Central server " + (isMAC ? "for MAC migration" : "for WLC migration"));
    }
    
    /**
     * Returns all collector IDs in ascending order except -1. The internal collector is included.
     */
    private ArrayList<Long> getNFAProbeIDListFromCollTable() throws DataAccessException {
        final ArrayList<Long> probeIDList = new ArrayList<Long>();
        final String collProp = "Collector_Properties";
        final String collID = "COLLECTOR_ID";
        SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
        confSel.addSelectColumn(new Column(collProp, "*"));
        confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
        final DataObject confDataObj = DataAccess.get(confSel);
        Iterator confIter = confDataObj.getRows(collProp);
        while (confIter.hasNext()) {
            final Row colPropRow = (Row) confIter.next();
            final long collectorId = (Long) colPropRow.get("COLLECTOR_ID");
            if (collectorId == -1L) {
                continue;
            }
            probeIDList.add(collectorId);
        }
        return probeIDList;
    }
    
    /**
     * Returns the PROBEID of each ManagedObject of type Region that has a RegionalServerInfo row
     * with the same NAME, ordered by DISPLAYNAME.
     */
    private ArrayList<Long> getProbeIDListForOPMCentral() throws DataAccessException {
        final ArrayList<Long> probeIDList = new ArrayList<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedObject"));
        selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
        selectQuery.addSelectColumn(new Column("RegionalServerInfo", "*"));
        selectQuery.addJoin(new Join("ManagedObject", "RegionalServerInfo", new String[] { "NAME" }, new String[] { "NAME" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("ManagedObject", "TYPE"), "Region", QueryConstants.EQUAL));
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
        // isCStoreInstalled returns null when its check failed; Boolean.TRUE.equals treats that as
        // not installed.
        if (!Boolean.TRUE.equals(isCStoreInstalled())) {
            LOGGER.log(Level.INFO,"This is a Pgsql installation without CStore, skipping dropCStoreConfigTablesAndTriggers().");
            return;
        }else {
            LOGGER.log(Level.INFO,"Going to drop CStore config tables & triggers");
        }
        // Triggers go first, then their functions, then the foreign tables. Each drop uses IF
        // EXISTS, so a rerun does nothing.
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

    /**
     * Pairs of {trigger, table} for the six copy triggers.
     */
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

    /**
     * For example: DROP TRIGGER IF EXISTS copy_protocolmap ON protocolmap RESTRICT.
     */
    private String getDropTriggerForCStore(String triggerName, String tableName){
        return "DROP TRIGGER IF EXISTS "+triggerName+" ON "+tableName+" RESTRICT";
    }
    
    /**
     * Drops the function by name alone, without an argument list.
     */
    private String getDropFunctionForCStore(String functionName){
        return "DROP FUNCTION IF EXISTS " +functionName;
    }
    
    public String getDropQryForCStore(String tblName){
        return "DROP FOREIGN TABLE IF EXISTS "+tblName;
    }
    
    /**
     * Runs each statement on one connection. A failure on one statement is printed and the next
     * still runs; only a failure to get the connection is rethrown.
     */
    private void executeUpdateQryList(List<String> updateQryList) throws SQLException{
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            for (String updateQry : updateQryList) {
                LOGGER.log(Level.INFO, "Executing: {0}", updateQry);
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
    
    /**
     * Cached CStore check. It stays null after a failed query, so the next call tries again.
     */
    private Boolean isCStore = null;
    public Boolean isCStoreInstalled() {
        if(isCStore != null){
            return isCStore;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // A row in pg_extension for cstore_fdw means the extension is installed; no row means
            // it is not.
            stmt = conn.prepareStatement("select extversion from pg_extension where extname = 'cstore_fdw'");
            rs = stmt.executeQuery();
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
        // On a distributed setup, registers external collectors as probes in the central tables,
        // once: any existing RegionalServerInfo row means this already ran. Each collector with an
        // ID other than -1 and a STATE other than 2 gets a region, managed object, key, customer
        // and customer-to-region map row, all stored in one add.
        LOGGER.log(Level.INFO, "Going to populated data in OPM Tables to register "
                + "OPM Probe..!!" + isNetFlowDE());
        if (!isNetFlowDE()) {
            return;
        }
        SelectQuery preCheckQuery = new SelectQueryImpl(new Table("RegionalServerInfo"));
        preCheckQuery.addSelectColumn(new Column("RegionalServerInfo", "*"));
        DataObject preCheckDobj = DataAccess.get(preCheckQuery);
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
            // Only external collectors are registered. COLLECTOR_ID -1 and STATE 2 are excluded.
            confSel.setCriteria(new Criteria(new Column(collProp, "IS_INTERNAL_COLL"), Boolean.FALSE, QueryConstants.EQUAL)
                    .and(new Criteria(new Column(collProp, "COLLECTOR_ID"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL))
                    .and(new Criteria(new Column(collProp, "STATE"), Integer.valueOf(2), QueryConstants.NOT_EQUAL)));
            if (isNetFlowDECentral()) {
                confSel.addSelectColumn(new Column(collServerInfo, "*"));
                confSel.addJoin(new Join(collProp, collServerInfo, new String[]{collID}, new String[]{collID}, Join.INNER_JOIN));
            }
            final DataObject confDataObj = DataAccess.get(confSel);
            DataObject addDobj = DataAccess.constructDataObject();
            LOGGER.log(Level.FINER, "confDataObj  :" + confDataObj.toString());
            final Iterator confIter = confDataObj.getRows(collProp);
            // Read once for all collectors, as {HTTPS port, server IP}. On a collector a
            // Reporting_Server_Info row is needed, because a null port text fails Long.parseLong
            // below.
            String[] centralInfo=getCentralServerPort();
			List<String> updateQryList = new ArrayList<String>();
			while (confIter.hasNext()) {
                final Row confRow = (Row) confIter.next();
                String collectorName = (String) confRow.get("COLLECTOR_NAME");
                Long collectorID = (Long) confRow.get("COLLECTOR_ID");
                Long probestatus = (Long) confRow.get("STATE");
                // Defaults for a collector: this host's address and name, port 8061, and https.
                String collectorIP = InetAddress.getLocalHost().getHostAddress();
                String dnsName = InetAddress.getLocalHost().getHostName();
                long natPort = 8061;
                String natProto = "https";
                // Probe ID = collector ID times 10^10 plus 1. Collector 3 gives 30000000001, one
                // above the collector's base.
                long probeID = (collectorID * 10000000000L) + 1;
                if (isNetFlowDECentral()) {
                    Row collectorRow = confDataObj.getRow(collServerInfo, new Criteria(new Column(collServerInfo, "COLLECTOR_ID"),collectorID, QueryConstants.EQUAL));
                    collectorIP = (String) collectorRow.get("COLLECTOR_IP");
                    // A value that is not four dotted digit groups is treated as a host name and
                    // resolved to an address first. The DNS name then comes from a reverse lookup
                    // of that address.
                    if(!isValidIPAddress(collectorIP)){
                        collectorIP=InetAddress.getByName(collectorIP).getHostAddress();
                    }
                    dnsName = InetAddress.getByName(collectorIP).getHostName();
                    natPort = (Long) collectorRow.get("WEB_PORT");
                    natProto = ((Boolean) collectorRow.get("IS_HTTP")) ? "http" : "https";
                    // Written on its own connection straight away, before the batched add below.
                    addFailoverdetails(dnsName, natProto, natPort, "ACTIVE", "PRIMARY", probeID);
                } else {
                   // NAT port and protocol come from server.xml when present; a null entry keeps
                   // the default.
                   String[] natInfo = getNATInfo();
                   natPort = (natInfo[0] != null) ? Long.parseLong(natInfo[0]) : natPort;
                   natProto = (natInfo[1] != null) ? natInfo[1] : natProto;
                   addDobj.addRow(addCentralDetails(collectorName, centralInfo[1], Long.parseLong(centralInfo[0])));
                   populateProbeFiles(probeID, collectorName, dnsName, Long.parseLong(centralInfo[0]), centralInfo[1], natProto );
                } 
                LOGGER.log(Level.INFO, "CollectorName: " + collectorName +"probeID : "+ probeID + " NatPort : "+ natPort+ " natProto: "+ natProto);
                addDobj.addRow(addRegionalServerInfo(probeID, collectorIP, dnsName, natPort, natProto, isWindows,confRow));
                addDobj.addRow(addManagedObject(probeID, collectorID, confRow));
                addDobj.addRow(addEEPIKDetails(collectorName, (String) confRow.get("UNIQUE_ID")));
                addDobj.addRow(addCustomerInfo(collectorID, collectorName));
                addDobj.addRow(addCustomerToRegionalServerMap(collectorID, probeID));
            }
            if(!addDobj.isEmpty()) {
                LOGGER.log(Level.INFO, "Going to add data in OPM Tables to register "
                    + "OPM Probe..!! : DataObject :");
                 addDobj = DataAccess.add(addDobj);
            }
            executeUpdate(updateQryList);
        } catch (DataAccessException e) {
            // Only DataAccessException is caught here. Other failures, such as name resolution or
            // file writing, reach the caller.
            e.printStackTrace();
        }
    }
    
    /**
     * Inserts one FailOverDetails row for the probe with plain JDBC. Errors are printed, not
     * thrown.
     */
    private void addFailoverdetails(String hostName, String protocol, Long port, String status, String serverMode, long probeID) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // PPMSTATUS is always 0.
            pstmt = conn.prepareStatement("INSERT INTO FailOverDetails (HOSTNAME, PROTOCOL, PORTNUMBER, STATUS, SERVERMODE, ID, PPMSTATUS) "
                    + "VALUES (?, ?, ?, ?, ?, ?, 0 )");
            pstmt.setString(1, hostName);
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

    /**
     * Writes the probe's connection files. NOCServerDetails.xml is rebuilt from scratch with the
     * central server name and port, the probe name, and probeID as startID. CommunicationInfo.xml
     * must already exist; its first Communication/MainProps element gets InitImpl set to the HTTP
     * or HTTPS probe class, according to natProto.
     */
    private void populateProbeFiles(long probeID, String probeName,String dnsName,  long centralServerPort, String centralServerName, String natProto) throws Exception {
        String confDir=PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator;
        String nocFile=confDir+ "NOCServerDetails.xml";
        String commFile = confDir + "CommunicationInfo.xml";  
        File f=new File(nocFile);
        // Created empty first so the save below has a file; any earlier content is replaced by the
        // new document.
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
            // Only the InitImpl attribute changes; the other MainProps attributes are written back
            // as read.
            if(nodeName.equals("InitImpl"))
            {
               prop.setNodeValue(natProto.equalsIgnoreCase("http") ? "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit" : "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit");
            }
            
        }
        XmlParseUtil.saveDocument(root, file, "UTF-8", "CommunicationInfo.dtd");
      
    } 


	
	/**
	 * Central server row for a collector's probe: https, the given name and port, blank standby
	 * settings, zero retry settings, and a region named after the collector.
	 */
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
		// Only the first Reporting_Server_Info row is read.
		if(!dobj.isEmpty()) {
			centralInfo[0] = String.valueOf((Long) dobj.getRow("Reporting_Server_Info").get("HTTPS_PORT"));
			centralInfo[1] = (String) dobj.getRow("Reporting_Server_Info").get("SERVER_IP");
		}
		return centralInfo;
	}
	
	/**
	 * Maps the customer (the collector ID) to its region (the probe ID).
	 */
	private Row addCustomerToRegionalServerMap(long collectorID, long probeID) {
		Row row = new Row("CustomerToRegionalServerMap");
		row.set("REGIONALSERVERID", probeID);
		row.set("CUSTOMERID", collectorID);
		return row;
	}
	
	/**
	 * One customer per collector, using the collector ID as CUSTOMERID and the collector's name.
	 */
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
	
	/**
	 * Region key row; the collector's UNIQUE_ID is stored as AUTHKEY.
	 */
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
		// STARTID is set twice; the second call leaves probeID as the stored value.
		row.set("STARTID", 300);
		row.set("STARTID", probeID);
		row.set("FRESHINST", "false");
		row.set("NATNAME", dnsName);
		row.set("NATPORT", natPort);
		row.set("NATPROTOCOL", natProto);
		return row;
	}
	
	/**
	 * ManagedObject row for the region. MOID and PROBEID are the probe ID, SITEID is the collector
	 * ID, and both status times are the current millisecond time as text.
	 */
	private Row addManagedObject(long probeID, long siteID, Row confRow) {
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
		row.set("MOID", probeID);
		row.set("PROBEID", probeID);
		row.set("SITEID", siteID);
		return row;
	}
	
	private static boolean isValidIPAddress(String ipAddress) {
		String regex = "^([0-9]{1,3}\\.){3}[0-9]{1,3}$";
		return ipAddress.matches(regex);
	}
	
	// Reads { port, scheme } from the Connector entries of conf/server.xml, preferring an https connector
	private String[] getNATInfo() throws Exception {
		String[] natInfo = new String[2];
		Document doc = XmlUtil.parseXML(PureUtils.rootDir + File.separator + "conf" + File.separator + "server.xml");
		NodeList connectorList = doc.getElementsByTagName("Connector");
		// Each connector overwrites the port, and the loop stops at the first https one. With 8080
		// (http) then 8443 (https) the result is {8443, https}. With no https connector it is the
		// last port and http; with no connectors both entries stay null.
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
	
	/**
	 * Adds PERCENTILE_INFORMATION=true to NFA_ReportSettings.
	 */
	public void updateNFAReportSetting() throws Exception {
		DataObject obj = DataAccess.constructDataObject();
		Row row = new Row("NFA_ReportSettings");
		row.set("PARAMETER", "PERCENTILE_INFORMATION");
		row.set("PARAMVALUE", "true");
		obj.addRow(row);
		DataAccess.add(obj);
	}
	
	/**
	 * On a probe (role 2), adds a ProbeBackUpConfig row for SNMP_MANAGEMENT_IP with SENT_ID 0,
	 * unless one already exists.
	 */
	public void addMIPTableToProbeBackupConfig() throws Exception {
        if (NmsUtil.getServerRole() != 2) {
            LOGGER.info("This is not MSP Probe installation, skipping addMIPTableToProbeBackupConfig");
            return;
        }
		Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "SNMP_MANAGEMENT_IP" }, QueryConstants.IN );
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
	
    /**
     * Mirrors handleTableMigrationForMac for WLC tables. Central servers only store
     * NFA_WLC_MIGRATION_CHANGE=false. Anywhere else, current WLC conversation and top-stats tables
     * are altered now and finished ones only get tracking rows. WLCFlow raw tables are then closed
     * and all of them tracked, and the flag is stored as true.
     */
    public void handleWLCTableMigration() throws Exception {
        // && binds tighter than ||, so this reads as: role 1, or a distributed central server
        // without an internal collector.
        if (NmsUtil.getServerRole() == 1 || isNetFlowDECentral() && !isInternalCollecor()) {
            LOGGER.info("handleWLCTableMigration() :::: This is Central server, So skipping the columns addition in WLC Conversation Aggregate tables");
            addNFAPropertyForWLC(false);
        }
        else{
			{
				
				String[] lookupTbl = {"WlcConversationIn10Min","WlcConversationInHourly","WlcConversationIn6Hour","WlcConversationIn24Hour","WlcConversationInWeekly","WlcConversationOut10Min",
										"WlcConversationOutHourly","WlcConversationOut6Hour","WlcConversationOut24Hour","WlcConversationOutWeekly"};
				ArrayList wlcTableList = prepareWLCAggTableList(true, "WlcMetaTable", lookupTbl);	// Conversation Aggregate Table
				
				// Finished tables are only tracked; the returned list is discarded.
				prepareWLCAggTableList(false, "WlcMetaTable", lookupTbl);
				
				String[] wlcTopLookupTbl = {"TopWlcConversationIn","TopWlcConversationOut"};
				ArrayList wlcTopTableList = prepareWLCAggTableList(true, "WLCTopStatsMetaTable", wlcTopLookupTbl);
				
				prepareWLCAggTableList(false, "WLCTopStatsMetaTable", wlcTopLookupTbl);
				
				wlcTableList.addAll(wlcTopTableList);							// WLC Top Stats Table
				
				alterConversationTables(wlcTableList, true);
				
				String[] rawTableList = {"WLCFlow_MetaTable"};
				updateEndIndexForRawMetaTables(rawTableList);
				// Runs after END_INDEX is stamped and tracks every WLCFlow_MetaTable lookup table,
				// closed or not.
				prepareWLCRawTableList();
				
				addNFAPropertyForWLC(true);
				LOGGER.log(Level.INFO, "--------------------------------------------------------------");                                   
			}
        }
   }
   
	/**
	 * Overload for a given list of raw meta tables. It stamps END_INDEX the same way as the
	 * no-argument form, and errors are printed per table.
	 */
	private void updateEndIndexForRawMetaTables(String[] rawMetaTableList) {
		LOGGER.log(Level.INFO,"Going to update END_INDEX for RawMetaTable List :" + Arrays.toString(rawMetaTableList));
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
   
	/**
	 * Returns the lookup tables of tableName rows whose TABLE_NAME is in lookupTbl, either current
	 * (END_INDEX -1) or finished, as isCurrentTable selects, and adds a tracking row for each.
	 * Unlike the MAC version, errors are rethrown.
	 */
	private ArrayList prepareWLCAggTableList(boolean isCurrentTable, String tableName, String[] lookupTbl) throws DataAccessException {
		
		ArrayList tableList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		Criteria criteria = new Criteria(new Column(tableName, "TABLE_NAME"), lookupTbl, QueryConstants.IN);	// WlcConversationIn10Min ,etc
		criteria = criteria.and(new Criteria(new Column(tableName, "END_INDEX"), Long.valueOf(-1), isCurrentTable ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL));
		sq.setCriteria(criteria);
		
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator iter = dObj.getRows(tableName);
			Row row = null;
			while(iter.hasNext()) {
				row = (Row) iter.next();
				String tabName = (String) row.get("LOOKUP_TABLENAME");
				tableList.add(tabName);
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
	 * Adds a YETTOSTART tracking row. Errors reach the caller.
	 */
	private void addToWLCMigrationTable(String tableName) throws DataAccessException {

		Row statusRow = new Row("NFAWLCMigrationTableList");
		statusRow.set("TABLE_NAME", tableName);
		statusRow.set("STATUS", WLCTableMigrationHandler.YETTOSTART);

		DataObject dobj = DataAccess.constructDataObject();
		dobj.addRow(statusRow);
		DataAccess.add(dobj);
	}

	/**
	 * Updates the WLC tracking row found by table name. On failure the message is cut to 597
	 * characters and the statement is stored.
	 */
	private void updateWLCAlterTableStatus(String tableName, boolean isSuccess, String errorMessage, String alterQuery) throws DataAccessException {

		UpdateQueryImpl upQry =  new UpdateQueryImpl("NFAWLCMigrationTableList");
		Criteria criteria = new Criteria(new Column("NFAWLCMigrationTableList", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
		upQry.setCriteria(criteria);

		if(isSuccess) {
			upQry.setUpdateColumn("STATUS", WLCTableMigrationHandler.COMPLETEDSUCCESSFULLY);
		}else {
			upQry.setUpdateColumn("STATUS", WLCTableMigrationHandler.ERROROCCURRED);
			upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597)));
			upQry.setUpdateColumn("ERROR_QUERY", alterQuery);
		}
		DataAccess.update(upQry);
	}

	/**
	 * Adds NFA_WLC_MIGRATION_CHANGE with the flag as text.
	 */
	private void addNFAPropertyForWLC(boolean isChange) throws Exception{

		LOGGER.info("addNFAPropertyForWLC() :::: Going to add NFA Property for post ppm handling");
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("System_Properties");

		row.set("CATEGORY", "Application");
		row.set("PARAMETER", "NFA_WLC_MIGRATION_CHANGE");
		row.set("PARAMVALUE", String.valueOf(isChange));

		dobj.addRow(row);
		DataAccess.add(dobj);
		LOGGER.info("addNFAPropertyForWLC() :::: Added NFA Property for post ppm handling");
	}

	/**
	 * Seeds WLC_DATATABLE_MIGRATION_STATUS for each probe through addCentralProperty.
	 */
	public void addCentralPropertyForWLC() throws Exception{
		addCentralProperty("NFACentral_WLCMigration_Properties", "WLC_DATATABLE_MIGRATION_STATUS", false);
	}
   
	/**
	 * Renumbers alert thresholds: -1 becomes -100 and -2 becomes -200. Neither new value matches
	 * the other step's criteria, so order does not matter, and a rerun finds nothing to change.
	 * Errors are printed.
	 */
	public void updateMultipleTemplateLDAlert() {
		try
		{
			UpdateQuery query = new UpdateQueryImpl("AlertThreshold");
			query.setUpdateColumn("THRESHOLD_ID", -100);
			query.setCriteria(new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -1l, QueryConstants.EQUAL));
			DataAccess.update(query);

			query = new UpdateQueryImpl("AlertThreshold");
			query.setUpdateColumn("THRESHOLD_ID", -200);
			query.setCriteria(new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -2L, QueryConstants.EQUAL));
			DataAccess.update(query);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
}
