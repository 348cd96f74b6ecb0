/*
 * Runs the database and file migration steps of a patch install for the firewall log-analysis
 * module. Before install, copyLuceneJars backs up the search jars for old builds into a LuceneBkp
 * folder; oldBuildChanges later reads that folder from Patch/<patchversion>/<context>/LuceneBkp,
 * so the two meet only when patchDir is that folder. installChanges aligns the patch's report
 * configuration XML with the active database type, cleans temporary and library files, and then
 * inserts SystemConfigurations flag rows whose need depends on the previous build number.
 * postInstallChanges stages the backed-up jars for index migration, or deletes the backup, and
 * then records the regenerateSQL flag.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A singleton with no instance state: every method works only through its arguments,
 * PureUtils.rootDir and the persistence layer.
 */
public class FwaMigrationHandler {
    private static final Logger LOGGER = Logger.getLogger(FwaMigrationHandler.class.getName());
    private static FwaMigrationHandler handler = null;

    /**
     * Lazily creates the one shared instance; synchronized so that two threads calling at once
     * cannot each build one.
     */
    public static synchronized FwaMigrationHandler getInstance() {
        if (handler == null) {
            handler = new FwaMigrationHandler();
        }
        return handler;
    }

    /**
     * Works only for builds up to and including 128510, so buildNo 128510 copies and 128511 does
     * nothing. The backup folder is filled only when this call creates it, so a second run never
     * overwrites an earlier backup. mkdir creates just the last level, so patchDir must already
     * exist, or each later copy fails on its own and is printed.
     */
    public void copyLuceneJars(int buildNo, String patchDir ) {
        try {
            if (buildNo <= 128510) {
                String luceneBkpLoc = patchDir+File.separator+"LuceneBkp";
                File oldLuceneFile = new File(luceneBkpLoc);
                if(!oldLuceneFile.exists()) {
                    oldLuceneFile.mkdir();
                
                    // These are the same seven jar names that oldBuildChanges copies back out of
                    // the backup folder.
                    String src_loc = PureUtils.rootDir + File.separator + "lib";
                    copyFile(src_loc,luceneBkpLoc,"LogSearchAPI.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-analyzers-common.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-core.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-highlighter.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-misc.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-queryparser.jar");
                    copyFile(src_loc,luceneBkpLoc,"lucene-suggest.jar");
                    LOGGER.log(Level.INFO, "lucene jars copy done" );
                }
             }    
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each step called here, except the build-number lookup, catches its own exceptions, so one
     * failing step does not stop the following ones. The report XML swap runs first and works only
     * inside the patch folder, while dbSpecificFileHandling renames the installed copy under
     * rootDir/conf.
     */
    public void installChanges(Properties props) throws Exception {
        // If patchversion or context is absent, string concatenation puts the text "null" into the
        // path, and the XML step then finds no file and returns.
        String patchFolderPath = PureUtils.rootDir + File.separator + "Patch"+File.separator+props.getProperty("patchversion")+File.separator+props.getProperty("context");
        handleForReportConfigXMLChanges(patchFolderPath);
        dbSpecificFileHandling();
        deleteImportTmpFiles();
        // Runs through executeQuery, so a failure of the truncate is only printed.
        executeQuery("truncate table CountryCode");
        // The context defaults to "BE" when absent. Each later step compares this number with its
        // own threshold using a strict less-than, so a previous build equal to the threshold skips
        // that step.
        int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(props.getProperty("context", "BE"), props.getProperty("patchversion"));
        LOGGER.log(Level.INFO,"preBuildNo :::: "+preBuildNo);
        addPropForNewReport(preBuildNo);
        addPropForRiskTableChanges(preBuildNo);
        handleForFTPRemovalChanges(preBuildNo);
        addPropForVDOMDevices(preBuildNo);
        addDeviceGrpMembers(preBuildNo);
        updateWidgetParamsForLiveVPNWidget(preBuildNo);
        skipNewConfigFetcher(preBuildNo);
    }
    
    /**
     * Uses the same previous-build lookup as installChanges. oldBuildChanges catches its own
     * errors, so setFwaProperty runs after it on every call.
     */
    public void postInstallChanges(Properties props, boolean isWindows) {
    	int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(props.getProperty("context", "BE"), props.getProperty("patchversion"));
        oldBuildChanges(props, preBuildNo, isWindows);
        setFwaProperty();
    }

    public void revertChanges(Properties props) throws Exception {

    }

    
    /**
     * Resolves name inside both directories and overwrites an existing target. A missing source
     * file or target directory makes Files.copy throw; that is printed here, so the caller goes on
     * with the next file.
     */
    private void copyFile(String src, String dest,String name) {
        try {
            File src_file = new File(src, name );
            File dst_file = new File(dest, name);
            LOGGER.log(Level.INFO, "src_file :::"+ src_file+" dst_file ::: "+dst_file );
            Files.copy(src_file.toPath(), dst_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(Exception e ) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Inserts the regenerateSQL flag with value "true"; any failure of the insert is only printed.
     */
    private void setFwaProperty() {
        try {
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "regenerateSQL");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Applies only when the previous build is at or below 128510. A one-row read of Resources
     * tests whether any resource exists. If none does, the jar backup is not needed and is
     * deleted. If resources and PathInfo rows both exist and the oldJars folder is new, the
     * backed-up jars, the migration jar and a platform script are staged there, and a timestamp
     * row is written.
     */
    private void oldBuildChanges(Properties props,int preBuildNo, boolean isWindows) {
        try {
            if(preBuildNo <= 128510) {
                DataObject doo = DataAccess.get(getSelQuery("Resources","RESOURCEID"));
                LOGGER.log(Level.INFO, " Resource doo size " + doo.size("Resources"));
                String patch_loc  = PureUtils.rootDir + File.separator + "Patch"+File.separator+props.getProperty("patchversion")+File.separator+props.getProperty("context");
                String src_loc = patch_loc + File.separator+"LuceneBkp";
                File bkpFile = new File(src_loc);
                // An empty Resources table sends control to the else-if below, which only removes
                // the backup.
                if(!doo.isEmpty()) {
                    doo = DataAccess.get(getSelQuery("PathInfo","PATHID"));
                    LOGGER.log(Level.INFO,"Pathinfo doo size " + doo.size("PathInfo"));
                    if(!doo.isEmpty()) {
                        String oldJarPath = PureUtils.rootDir+File.separator+"server"+ File.separator+ "default"+File.separator+"indexes" +File.separator+"oldJars"; 
                        File oldJarLoc = new File(oldJarPath);
                        // The oldJars folder doubles as a done-marker: once it exists, later runs
                        // skip the whole staging block.
                        if(!oldJarLoc.exists()) {
                            oldJarLoc.mkdirs();
                            if(bkpFile.exists()) {
                                copyFile(src_loc,oldJarPath,"LogSearchAPI.jar");
                                copyFile(src_loc,oldJarPath,"lucene-analyzers-common.jar");
                                copyFile(src_loc,oldJarPath,"lucene-core.jar");
                                copyFile(src_loc,oldJarPath,"lucene-highlighter.jar");
                                copyFile(src_loc,oldJarPath,"lucene-misc.jar");
                                copyFile(src_loc,oldJarPath,"lucene-queryparser.jar");
                                copyFile(src_loc,oldJarPath,"lucene-suggest.jar");
                                LOGGER.log(Level.INFO,"lucene jars copy done");
                                String post_install_loc = patch_loc + File.separator+"PostInstall";
                                File mig = new File(post_install_loc+File.separator + "lib"+File.separator+"LuceneMigrationUtil.jar");
                                LOGGER.log(Level.INFO,"Lucene Mig Jar available ::: "+ mig.exists());
                                // If the migration jar is absent, this copy throws, and the outer
                                // catch skips the script copy and the timestamp row.
                                Files.copy(mig.toPath(),new File(oldJarLoc,"LuceneMigrationUtil.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
                                // isWindows chooses between the .bat and .sh copy of the data
                                // fetcher script; only one of the two is staged.
                                if(isWindows) {
                                	Files.copy(new File(post_install_loc+File.separator+"troubleshooting"+File.separator+"Lucene_DataFetcher.bat").toPath(),new File(oldJarLoc,"Lucene_DataFetcher.bat").toPath(), StandardCopyOption.REPLACE_EXISTING);
                                }
                                else {
                                	Files.copy(new File(post_install_loc+File.separator+"troubleshooting"+File.separator+"Lucene_DataFetcher.sh").toPath(),new File(oldJarLoc,"Lucene_DataFetcher.sh").toPath(), StandardCopyOption.REPLACE_EXISTING);
                                }
                                LOGGER.log(Level.INFO,"Files are moved :::");
                                // Stores the staging time in milliseconds as text under
                                // luceneUpgrade_Time.
                                Row row = new Row("SystemConfigurations");
                                row.set("CONF_NAME", "luceneUpgrade_Time");
                                row.set("CONF_VALUE", String.valueOf(System.currentTimeMillis()));
                                DataObject dobj = DataAccess.constructDataObject();
                                dobj.addRow(row);
                                DataAccess.add(dobj);

                            }
                        }
                    }
                }else if(bkpFile.exists()){
                    // Reached only when Resources has no rows and the backup folder exists.
                    PostInvocationUtil.getInstance().deleteDirectory(src_loc);
                    LOGGER.log(Level.INFO, "Lucene Bkp Folder deleted successfully:::");
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a query for all columns of the table, sorted ascending by the given column and
     * limited by Range(1, 1) to one row starting at the first. Callers use it only to test whether
     * the table is empty without loading every row.
     */
    private SelectQuery getSelQuery(String table,String column) {
        SelectQuery sql = new SelectQueryImpl(new Table(table));
        sql.addSelectColumn(new Column(table, "*"));
        sql.addSortColumn(new SortColumn(table, column, true));
        Range r = new Range(1, 1);
        sql.setRange(r);
        return sql;
    }
    /**
     * Deletes each file in server/tmp whose name starts with "upload_", ignoring the result of
     * each delete. Then it removes lib/FirewallService whether or not the tmp folder existed. If
     * tmp exists but is not a directory, list() returns null, the loop throws, and the catch also
     * skips the directory removal.
     */
    private void deleteImportTmpFiles(){
    	try {
            File tmpLoc = new File(PureUtils.rootDir + File.separator + "server" + File.separator + "tmp");
            if(tmpLoc.exists()){
                for(String file : tmpLoc.list()) {
                    if(file.startsWith("upload_")){
                        new File(tmpLoc + File.separator + file ).delete();
                    }
                }
            }
            PostInvocationUtil.getInstance().deleteDirectory(PureUtils.rootDir+File.separator+"lib"+File.separator+"FirewallService");
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Runs only for databases other than PgSQL. For a type "mssql", reportconfigurations_mssql.xml
     * becomes reportconfigurations.xml and the previous file is kept as
     * reportconfigurations_postgres.xml.
     */
    private void dbSpecificFileHandling() {
        try{
            if(!ITOMDBParamUtil.getInstance().isPgSQL()){
                String fa_path = PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator;
                renameFile("postgres", ITOMDBParamUtil.getInstance().getDBType(), fa_path+"reportconfigurations", ".xml");
            }
       }catch(Exception x){
           x.printStackTrace();
       }
    }

    /**
     * A failure is only printed, so callers cannot tell whether the statement ran.
     */
    private void executeQuery(String qry) {
        try{
            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened, because prop is set only after the stream
     * opens. If loading fails partway, it returns the Properties object with whatever was read.
     */
    private Properties getConfigurationProps(String confFile) {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(confFile));
            prop = new Properties();
            prop.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[]{confFile, e.getMessage()});
        } finally {
            // A failure to close the stream is ignored, so it never replaces the value being
            // returned.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return prop;
    }
    /**
     * Acts only when the _newExt variant exists; otherwise nothing changes. The current file is
     * first moved aside to the _oldExt name, deleting any earlier copy with that name, and then
     * the _newExt variant takes the base name. Rename results are only logged, never checked.
     */
    private static void renameFile(String oldExt, String newExt, String filePath, String fileExtension) throws Exception {
        File fileObj = new File(filePath + fileExtension);
        File renameExists = new File(filePath + "_" + oldExt + fileExtension);
        File modifiedFile = new File(filePath + "_" + newExt + fileExtension);
        LOGGER.log(Level.INFO," is modifiedFile exists :: {0}",modifiedFile.exists());
        if (modifiedFile.exists()) {
            if (fileObj.exists()) {
                if (renameExists.exists()) {
                    renameExists.delete();
                }
                boolean isrptConfRenamed = fileObj.renameTo(new File(filePath + "_" + oldExt + fileExtension));
                LOGGER.log(Level.INFO," isrptConfRenamed {0} ",isrptConfRenamed);
            }
            // The base file still exists here only if there was none to move or the move failed;
            // deleting it frees the name for the final rename.
            renameExists = new File(filePath + fileExtension);
            if (renameExists.exists()) {
                renameExists.delete();
            }
            boolean isFileRenamed = modifiedFile.renameTo(new File(filePath + fileExtension));
            LOGGER.log(Level.INFO," isFileRenamed {0}",isFileRenamed);
        }
    }

    private void addPropForNewReport(int preBuildNo){
        // Each flag has its own try block, so a failing add does not prevent the later ones.
        // Example: previous build 128300 gets NIS2std, signCryptUpgrade_Time (below 128552) and the
        // flags below 128333 and 128718, five of the seven; not those below 128151 and 128262.
        if(preBuildNo < 128552){
            // NIS2std and signCryptUpgrade_Time share one try block, so a failure adding the first
            // also skips the second.
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "NIS2std");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
                
                row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "signCryptUpgrade_Time");
                row.set("CONF_VALUE", String.valueOf(System.currentTimeMillis()));
                dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(preBuildNo < 128151){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "StandardRptRepopulation");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(preBuildNo < 128262) {
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "StandardRptUpgrade");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // JasperReportRemoval and the next flag use the same threshold but separate try blocks, so
        // each can fail alone.
        if(preBuildNo < 128333) {
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "JasperReportRemoval");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(preBuildNo < 128333) {
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "RuleMgmtConsReportCountUpdate");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // DropSqlFunction has the highest threshold of these flags, so it is added even for
        // previous builds from 128552 up to 128717.
        if(preBuildNo < 128718){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "DropSqlFunction");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
 
     /**
      * Adds isUpdateRiskyRulesColumns only for previous builds below 128333.
      */
     private void addPropForRiskTableChanges(int preBuildNo){
        if(preBuildNo < 128333){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "isUpdateRiskyRulesColumns");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }  
    /**
     * For previous builds below 128454, every ImportedLogs row whose PROTOCOL is "FTP" gets STATUS
     * 1023 and TIME_INTERVAL 0. Each pass of the loop writes the whole DataObject back. When no
     * row matches, the loop is skipped and the message is still logged.
     */
    private void handleForFTPRemovalChanges(int preBuildNo){
        if(preBuildNo < 128454){
            try{
                SelectQueryImpl sql = new SelectQueryImpl(new Table("ImportedLogs"));
                sql.addSelectColumn(new Column("ImportedLogs", "*") );
                Criteria crit = new Criteria(new Column("ImportedLogs","PROTOCOL"), "FTP", QueryConstants.EQUAL);
                sql.setCriteria(crit);
                DataObject dobj = DataAccess.get(sql);
                Iterator it = dobj.getRows("ImportedLogs");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("STATUS", 1023);
                    row.set("TIME_INTERVAL", 0);
                    dobj.updateRow(row);
                    DataAccess.update(dobj);
                }
                LOGGER.info("Import schedules --> Using FTP protocol has been disabled.");

            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same 128552 threshold as the NIS2std flag in addPropForNewReport.
     */
    private void addPropForVDOMDevices(int preBuildNo){
        if(preBuildNo < 128552){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "needToHandleVDOM");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds deviceGrpMemHandReq only for previous builds below 128568.
     */
    private void addDeviceGrpMembers(int preBuildNo){
        if(preBuildNo < 128568){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "deviceGrpMemHandReq");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks that the reportconfigurations.xml shipped in the patch folder matches the database
     * dialect, using the SQL of the "Top Hosts - Sent" building block as a sample. If the dialect
     * is wrong, it swaps in the reportconfigurations_<db>.xml sibling. If the database itself
     * already holds the wrong dialect, it reloads the report tables from the swapped file. Every
     * exception, including the ones thrown on purpose below, is logged and caught here, so
     * installChanges continues.
     */
    public void handleForReportConfigXMLChanges(String patchFolderPath) {
        try {
            File patchDir = new File(patchFolderPath);
            String dbName = null;
            String reverseDBString = null;
            LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> patchFolderPath :::: "+patchFolderPath);
            LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> dbType :::: "+ITOMDBParamUtil.getInstance().getDBType());
            // Only the patch copy is inspected here; the installed copy under rootDir/conf is
            // handled by dbSpecificFileHandling.
            String filePath = patchDir.getCanonicalPath() + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "reportconfigurations.xml";
            if (!new File(filePath).exists()) {
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> reportconfigurations.xml file is not available in the patch folder");
                return;
            }
            String url = "file:///" +filePath.replace("\\", "/");
            LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> url :::: "+url);
            DataObject dff = Xml2DoConverter.transform(new URL(url));
            LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> dff :::: "+dff);
            boolean dbMismatched = false;
            if (!dff.isEmpty()) {
                Row rbbRow = dff.getRow("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "Top Hosts - Sent", QueryConstants.EQUAL));
                String sqlString = rbbRow.get("SQLSTRING").toString();
                if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                    dbName = "mssql";
                    reverseDBString = "postgres";
                    // A "::FLOAT" cast in the sample means an MSSQL install received the postgres
                    // file.
                    if (sqlString.indexOf("::FLOAT") > -1) {
                        dbMismatched = true;
                    }
                }else if(ITOMDBParamUtil.getInstance().isKingbase()){
                    // For Kingbase the mismatch test looks for TOP syntax, so the displaced file
                    // is the mssql one and is saved under that name.
                    dbName = "kingbase";
                    reverseDBString = "mssql";
                    if (sqlString.indexOf("select TOP 5 ") > -1) {
                        dbMismatched = true;
                    }
                }
                else {
                    dbName = "postgres";
                    reverseDBString = "mssql";
                    if (sqlString.indexOf("select TOP 5 ") > -1) {
                        dbMismatched = true;
                    }
                }
            }
            LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> dbName :::: "+dbName);
            // Stays false when the parsed XML is empty or the sample already suits the database,
            // and then nothing is renamed.
            if (dbMismatched) {
                String fa_path = patchDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator;
                File properDBXMLFile = new File(fa_path + "reportconfigurations_" + dbName + ".xml");
                if (!properDBXMLFile.exists()) {
                    LOGGER.log(Level.SEVERE,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> dbMismatched :::: "+dbMismatched);
                    throw new Exception("Please check the database type in database_params.conf file. The file " + fa_path + "reportconfigurations_" + dbName + ".xml is not available");
                }
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> dbMismatched :::: "+dbMismatched);
                File existingXML = new File(fa_path + "reportconfigurations.xml");
                // The current file is moved aside first so that its name is free for the proper
                // file. If this rename fails, the exception stops the method before the second
                // rename, so both files keep their names.
                boolean fileChanged = existingXML.renameTo(new File(fa_path + "reportconfigurations_" + reverseDBString + ".xml"));
                if (!fileChanged) {
                    LOGGER.log(Level.SEVERE,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> fileChanged :::: "+fileChanged);
                    throw new Exception("Unable to rename the reportconfigurations.xml file");
                }
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> fileChanged :::: "+fileChanged);
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> reportconfigurations.xml file renamed to reportconfigurations_"+reverseDBString+".xml");

                // If this second rename fails, the base name is left empty and the proper file
                // stays under its own name.
                boolean properDBFileReplaced = properDBXMLFile.renameTo(new File(fa_path + "reportconfigurations.xml"));
                if (!properDBFileReplaced) {
                    LOGGER.log(Level.SEVERE,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> properDBFileReplaced :::: "+properDBFileReplaced);
                    throw new Exception("Unable to rename the reportconfigurations_" + dbName + ".xml file");
                }
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> properDBFileReplaced :::: "+properDBFileReplaced);
                LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> reportconfigurations_"+ dbName +".xml file renamed to reportconfigurations.xml");
                
                boolean needRepopulation = false;
                // The patch file had the wrong dialect, so the same sample row is read from the
                // database to see whether it was loaded from such a file.
                DataObject doo = DataAccess.get("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "Top Hosts - Sent", QueryConstants.EQUAL));
                if(!doo.isEmpty()){
                    String sqlString  = (String) doo.getFirstValue("ReportBuildingBlock", "SQLSTRING");
                    // Only MSSQL, PgSQL and Kingbase are tested here; for any other type
                    // needRepopulation stays false even after the files were swapped.
                    if((ITOMDBParamUtil.getInstance().isMSSQL() && sqlString.indexOf("::FLOAT") > -1) || ((ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) && sqlString.indexOf("select TOP 5 ") > -1)){
                        needRepopulation = true;
                    }
                }
                if(needRepopulation){
                    LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> Re-populating the RBB table with the new file");
                    // The * signs act as LIKE wildcards, and only the first matching file's FILEID
                    // is used.
                    doo = DataAccess.get("ConfFile", new Criteria(new Column("ConfFile", "URL"),"*FirewallAnalyzer/reportconfig*",QueryConstants.LIKE));
                    Object fileid = doo.getFirstValue("ConfFile", "FILEID");

                    // Clears the UVHValues rows tied to that configuration file before the new
                    // rows are added.
                    DataAccess.delete("UVHValues", new Criteria(new Column("UVHValues","FILEID"),fileid,QueryConstants.EQUAL));
                    
                    // The NOT_IN criteria deletes every ReportBuildingBlockGroup row except the
                    // four named groups, which are kept.
                    Criteria cd = new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"), new String[] {"User_Details","Schedule","UserSession","Bookmark"}, QueryConstants.NOT_IN);
                    DataAccess.delete(cd);

                    // Rebuilds the URL for the same path, which now names the file swapped in
                    // above, and adds all of its rows.
                    url = "file:///" + (patchDir.getCanonicalPath() + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "reportconfigurations.xml").replace("\\", "/");
                    dff = Xml2DoConverter.transform(new URL(url));
                    DataAccess.add(dff);
                    
                    LOGGER.log(Level.INFO,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> ReportBuildingBlock Repopulation completed");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"FwaMigrationHandler -> handleForReportConfigXMLChanges -> Exception :::: "+e);
            e.printStackTrace();
        }

    }

    /**
     * For previous builds below 128611, marks the live VPN widget as TIMEBASED. It then gives the
     * widget's first association a default "24Hour" time period and a device parameter of "all",
     * both added in one call. If the widget or its association is missing, nothing is added.
     */
    private void updateWidgetParamsForLiveVPNWidget(int preBuildNo){
        if(preBuildNo < 128611){
        	LOGGER.log(Level.INFO,"FwaMigrationHandler -> Inside updateWidgetParamsForLiveVPNWidget method");
            try{
                SelectQuery query = new SelectQueryImpl(new Table("Widget"));
                query.addSelectColumn(new Column("Widget", "*"));
                Criteria crit = new Criteria(new Column("Widget","WIDGETNAME"), "widget.name.firewalllivevpn", QueryConstants.EQUAL);
                query.setCriteria(crit);
                DataObject obj = DataAccess.get(query);
                Long widgetID = null;
                if(!obj.isEmpty()){
                    Row r = obj.getFirstRow("Widget");
                    // A null widgetID, meaning no widget row, skips the association lookup and the
                    // inserts.
                    widgetID = (Long) r.get("WIDGETID");
                    r.set("TIMEBASED",true);
                    obj.updateRow(r);
                    DataAccess.update(obj);
                }

                if(widgetID != null) {
                    SelectQuery query2 = new SelectQueryImpl(new Table("WidgetAssociation"));
                    query2.addSelectColumn(new Column("WidgetAssociation", "*"));
                    Criteria crit2 = new Criteria(new Column("WidgetAssociation","WIDGETID"), widgetID, QueryConstants.EQUAL);
                    query2.setCriteria(crit2);
                    DataObject obj2 = DataAccess.get(query2);
                    Long widgetAssocID = null;
                    if(!obj2.isEmpty()){
                        Row r2 = obj2.getFirstRow("WidgetAssociation");
                        widgetAssocID = (Long) r2.get("ASSOCIATIONID");
                    }

                    if(widgetAssocID != null) {
                        // Both rows are keyed by the association id, which goes into REPORTID and
                        // ID.
                        DataObject doo = DataAccess.constructDataObject();
                        Row row = new Row("ReportDefaultTimePeriod");
                        row.set("REPORTID", widgetAssocID);
                        row.set("TIMEPERIOD", "24Hour");
                        row.set("TIMEWINDOW", "");
                        doo.addRow(row);
                        Row addnlRow = new Row("AddnlReportParams");
                        addnlRow.set("ID", widgetAssocID);
                        addnlRow.set("KEYCOLUMN", "device");
                        addnlRow.set("VALUECOLUMN", "all");
                        doo.addRow(addnlRow);
                        DataAccess.add(doo);
                    }
                    LOGGER.log(Level.INFO,"FwaMigrationHandler -> updateWidgetParamsForLiveVPNWidget method completed successfully");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds skipNewConfigFetcher only for previous builds below 128656.
     */
    private void skipNewConfigFetcher(int preBuildNo){
        if(preBuildNo < 128656){
            try{
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME", "skipNewConfigFetcher");
                row.set("CONF_VALUE", "true");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
