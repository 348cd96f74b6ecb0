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

/**
 * Runs one-time upgrade steps for NetFlow editions. One shared instance holds lazily loaded,
 * cached facts about the install: working mode, internal collector and database flags.
 */
public class NFAPatchChangesForPostProcessor {
	
	private static NFAPatchChangesForPostProcessor nfaPatchChangesForPostProcessor = null;
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
	
	private int workingMode = -1;
	private Boolean hasInternalCollector = null;
	private Boolean isMSSqlDB = null;
	private Boolean isRemotePgsqlDB = null;
	

	/**
	 * The second null check inside the lock makes threads racing on the first call share one
	 * instance.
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
	 * Caches the answer only when the query succeeds. After a DataAccessException it returns false
	 * uncached, so the next call queries again.
	 */
	public boolean isInternalCollecor(){
		if(this.hasInternalCollector != null) { return this.hasInternalCollector; }
		try {
			String collProp = "Collector_Properties";
			String collID  = "COLLECTOR_ID";
			SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
			confSel.addSelectColumn(new Column(collProp,"*"));
			confSel.setCriteria(new Criteria(new Column(collProp,"IS_INTERNAL_COLL"),true,0));
			confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
			DataObject confDataObj = DataAccess.get(confSel);
			Iterator confIter = confDataObj.getRows(collProp);
			this.hasInternalCollector = confIter.hasNext();
			return this.hasInternalCollector;
		}catch(DataAccessException e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Read from the proType system property on every call. An unset property gives false.
	 */
	public boolean isNetFlow() {
		String edition=System.getProperty("proType");
		if("NETFLOW".equals(edition) || "NFADE".equals(edition)) {
			return true;
		}
		return false;
	}
	
	/**
	 * -1 means not loaded yet. A missing file, or a missing or non-numeric WORKING_MODE, leaves it
	 * at -1. The file is then reread on the next call, and the DE checks below all return false.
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
	public boolean isNetFlowDECollector() {
		return isNetFlow() && getWorkingMode() == 2;
	}
	public boolean isNetFlowDECentral() {
		return isNetFlow() && getWorkingMode() == 1;
	}
	/**
	 * Runs only on Windows and only while no trayIconStatus row exists. That row is written only
	 * after the shortcut command reports success, so a failed attempt repeats on a later run. The
	 * rebrand file keeps the new display name even if the commands fail.
	 */
	public void installTrayIcon() {
		FileOutputStream defaultRebrandOutput = null;
		try{
			String osName = System.getProperty("os.name");
			final DataObject obj = DataAccess.get("SYSTEM_PROPERTIES",new Criteria(new Column("SYSTEM_PROPERTIES", "PARAMETER"), "trayIconStatus", 0));
			if(osName.startsWith("Win") && obj.isEmpty()) {
				LOGGER.info("NetFlowTrayIcon.exe is not present in system_properties");
				final String productHome = PureUtils.rootDir + File.separator;					
				if(isNetFlow()) {
					File defaultRebrandFile = new File(productHome+"conf"+File.separator+"OpManager"+File.separator+"DefaultBrandProps.properties");
					Properties defaultBrandProps = new Properties();
					defaultBrandProps.load(new FileInputStream(defaultRebrandFile));
					int trayIconType = 6;//NetFlow TrayIcon
					defaultBrandProps.setProperty("trayDisplayName", "ManageEngine NetFlow Analyzer");
					defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
					defaultBrandProps.store(defaultRebrandOutput, null);
					ArrayList<String> commands = new ArrayList<String>();
					commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
					commands.add("-r");
					commands.add("1");
					runCommand(commands,productHome+"bin");
					deleteFile(productHome+"bin" + File.separator + "OpManagerTrayIcon.exe");
					commands = new ArrayList<String>();
					commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
					commands.add("-shortcut");
					commands.add("" + trayIconType);
					// This is false only when starting or waiting on the process throws. A process
					// killed on the 90 s timeout still counts as success, and the exit code is not
					// checked.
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
						LOGGER.info("Error installing tray icon");
						System.err.println("Error installing tray icon");
					}
				}					
			}
		}catch(Exception e) {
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
	 * Polls every 10 ms. After 90000 ms it destroys the process and keeps polling until it has
	 * exited.
	 */
	private boolean runCommand(final ArrayList<String> command, final String workingDir) {
		try {
			System.out.println("Running command " + command );
			LOGGER.info( "command :" + command );
			final ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(new File(workingDir));
			final Process p = pb.start();
			p.getErrorStream().close();
			final long now = System.currentTimeMillis();
			final long timeoutInMillis = 90000L;
			final long finish = now + timeoutInMillis;
			while ( isAlive( p ) )
			{
				Thread.sleep( 10 );
				if ( System.currentTimeMillis() > finish )
				{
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
	 * Process.exitValue throws IllegalThreadStateException while the process is still running.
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
	
	private void deleteFile(String file) {
		try {
			// File.delete reports failure by returning false, not by throwing. The log line below
			// is written either way.
			new File(file).delete();
			LOGGER.info("Deleted OpManagerTrayIcon.exe");
		} catch(Exception e) {
			System.err.println("Unable to delete file : "+file);
		}
	}
	
	/**
	 * Each step applies only to upgrades from a build older than the given number. An install
	 * below 128454 gets both steps.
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
	 * Inserts without checking for an existing IsSimulatorEnabled row.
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
	 * Acts only when the server role is 2. If either of the two table rows already exists, neither
	 * is added. The new rows go into the fetched DataObject and are written in one update.
	 */
	protected void addDPIAndSensorTablesToProbeBackupConfig() throws DataAccessException {
		if (NmsUtil.getServerRole() != 2) {
			LOGGER.info("This is not MSP Probe installation, skipping addDPIAndSensorTablesToProbeBackupConfig");
			return;
		}
		Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "NetFlow_Sensor", "NetFlow_DPI" }, 8);
		DataObject dObj = DataAccess.get("ProbeBackUpConfig", crit);
		if (dObj.size("ProbeBackUpConfig") > 0) {
			LOGGER.info("This is a MSP Probe installation, NetFlow_Sensor & NetFlow_DPI rows already exists, skipping addDPIAndSensorTablesToProbeBackupConfig");
			return;
		}

		String[] baseSyncingNames = { "NetFlow_Sensor", "NetFlow_DPI" };
		for (String tableName : baseSyncingNames) {
			Row confRow = new Row("ProbeBackUpConfig");
			confRow.set("TABLE_NAME", tableName);
			// New backup entries start with SENT_ID 0.
			confRow.set("SENT_ID", Long.valueOf(0L));
			dObj.addRow(confRow);
		}
		LOGGER.log(Level.INFO, "addDPIAndSensorTablesToProbeBackupConfig - going to add NetFlow_Sensor & NetFlow_DPI rows {0}", dObj);
		DataAccess.update(dObj);
	}

	protected void enableNFAModule() {
		try {
			UpdateQuery query = new UpdateQueryImpl("ITOMUserModules");
			query.setUpdateColumn("IS_ENABLED", true);
			query.setUpdateColumn("IS_VISIBLE", true);
			query.setCriteria(new Criteria(new Column("ITOMUserModules", "MODULE"), "NFA", 0));
			DataAccess.update(query);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred in enableNFAModule() :: {0}", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Updates only an existing NPS_PPM_BUILD row. If it is missing, nothing is inserted.
	 */
	protected void updateNPSBuildNo(String buildno) throws Exception {
		UpdateQueryImpl upQry = new UpdateQueryImpl("System_Properties");
		upQry.setUpdateColumn("PARAMVALUE", buildno);
		upQry.setCriteria(new Criteria(new Column("System_Properties", "PARAMETER"), "NPS_PPM_BUILD", 0));
		DataAccess.update(upQry);
		LOGGER.info("Updated NPS PPM Build no :: " + buildno);
	}

	/**
	 * Properties.store rewrites the whole file. Original comments and key order are not kept.
	 */
	protected void updateDefaultRebrandProductName() {
		if (!isNetFlow()) {
			return;
		}

		FileOutputStream fos = null;
		try {
			File defaultRebrandFile = new File(FileConstants.CONF_DIR+"DefaultBrandProps.properties");
			Properties defaultBrandProps = new Properties();
			defaultBrandProps.load(new FileInputStream(defaultRebrandFile));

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

	protected void addCloudUpdateSchedule() throws Exception {
		addCloudUpdateSchedule("cloudservices", "com.adventnet.netflow.stratus.StratusDataSyncScheduler", "Hours", "24");
	}
	
	/**
	 * All rows go into one DataObject and are written by a single update. SCHEDULE_ID and TASK_ID
	 * are read from the rows already added, so the linked rows carry the same values.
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
			periodic_Row.set("SCHEDULE_ID", schedule_Row.get("SCHEDULE_ID"));
			periodic_Row.set("TIME_PERIOD", schInterval);
			periodic_Row.set("UNIT_OF_TIME", schTimeUnit);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
			// The same instant is both the periodic START_DATE and the first Task_Input
			// SCHEDULE_TIME. With the defaults the task then repeats every 24 hours.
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
			// Rethrown after printing so the caller sees the failure.
			throw e;
		}
	}

	/**
	 * Acts only when the server role is 2, and adds the row only when none exists yet.
	 */
	protected void addNWInterfaceProbeBackupConfig() throws Exception {
		LOGGER.info("Going to add NetFlow_NetworkInterface row in table ProbeBackUpConfig");
		if (NmsUtil.getServerRole() != 2) {
			LOGGER.info("This is not Probe installation .. Hence returning..!!");
			return;
		}
		final Criteria crit = new Criteria(new Column("ProbeBackUpConfig", "TABLE_NAME"), new String[] { "NetFlow_NetworkInterface" },
				8);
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
	 * Acts only on a distributed collector. It resets SENT_ID on an existing
	 * NetFlow_NetworkInterface row and adds nothing if that row is absent.
	 */
	protected void populateCollBackupConfig() throws Exception {
		LOGGER.info("Going to add NetFlow_NetworkInterface row in table CollectorBackUpConfig");
		String collBackupConfTable = "CollectorBackUpConfig";
		if (!isNetFlowDECollector()) {
			return;
		}
		UpdateQuery upQry = new UpdateQueryImpl(collBackupConfTable);
		upQry.setUpdateColumn("SENT_ID", Long.valueOf(0L));
		upQry.setCriteria(new Criteria(new Column(collBackupConfTable, "TABLE_NAME"), "NetFlow_NetworkInterface", 0));
		LOGGER.log(Level.INFO, "Going to add NetFlow_NetworkInterface row {0}", upQry);
		DataAccess.update(upQry);
	}

	/**
	 * A null Criteria deletes every row of both tables before the XML reload. The
	 * DUMP_ASIP_AFTER_PPM flag is added before the XML is loaded, so a failed load leaves the flag
	 * set and the tables empty. All exceptions are printed and not thrown.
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

}
