/*
 * Carries out the housekeeping that follows an upgrade of the server install. It copies, moves and
 * deletes files and folders, spreads localized HTML, empties the REST API tables, manages Windows
 * tray icon executables, rewrites brand and wrapper settings, reads failover rows, appends to an
 * audit CSV and puts back a removed HA module row. One lazily built instance holds the map from
 * tray executable name to id. That map is rebuilt from the trayIconName and custom-probe system
 * properties, so setTrayIconSysProp or setCustomProbeName must run before loadTrayIconIds for a
 * probe-specific name to be known. Tray operations build trayIcon.bat argument lists from that map
 * and run them through runCommand, which stops waiting after 90 seconds. Most methods log or print
 * their errors instead of throwing, so callers see failure only as a false or null return or in
 * the log.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.security.linuxpermission.LinuxPermissionChecks;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpmPostInvocationUtil {

    private static final Logger  LOGGER       = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    /**
     * Set by getInstance on its first call; building it also sets isWindows and fills trayIconIds,
     * so instance methods can rely on both.
     */
    private static OpmPostInvocationUtil handle = null;
    /**
     * Written only by the constructor, from os.name; every tray icon method checks it and returns
     * early on other platforms.
     */
    private static boolean isWindows;
    public static List<String> createdTables = new ArrayList<>();
    /**
     * Column values of the HA Module row, shared by every caller; loadHAModuleBackupFromFile
     * merges a saved file into it and restoreHAModuleEntry clears it only after a successful
     * insert.
     */
    public static Properties haModuleEntryBackup = new Properties();
    URLClassLoader jfl = null;
    /**
     * One html folder per language code under the ancillary directory; copyAncillaryHtmlFiles
     * compares each entry with a path it builds the same way, so the two must keep the same form.
     */
    String[] anci_dir = { FileConstants.ANCILLARY_DIR + "en" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "cn" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "jp" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "tw" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "it" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "de" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "sp" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "fr" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "kr" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "ru" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "da" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "fi" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "no" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "nl" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "pl" + File.separator + "html",            
            FileConstants.ANCILLARY_DIR+ "br" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "pt" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "sv" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "tr" + File.separator + "html",
            FileConstants.ANCILLARY_DIR+ "et" + File.separator + "html"};

    /**
     * Tray executable name to the numeric id that trayIcon.bat takes as its argument; several
     * names can share an id, because a custom probe name reuses the id of its standard probe
     * executable.
     */
    private static Map<String, Integer> trayIconIds = null;

    private OpmPostInvocationUtil() {
        // The test is a case-insensitive substring match on os.name, so any value containing
        // "windows" in any case, in any position, counts as Windows.
        isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
        // The map is filled here, so any code reached through getInstance finds trayIconIds
        // non-null; getTrayIcons still reloads it if it is ever null.
        loadTrayIconIds();
    }

    /**
     * Runs the service batch script from the bin folder with a dash put before the operation, e.g.
     * "install" becomes "-install". The result is runCommand's, which is true whenever the process
     * started and ended, whatever its exit code.
     */
    public boolean wrapperChange(final String operation) {
        final List<String> command = new ArrayList<>();
        command.add(FileConstants.BIN_DIR + "OpManagerService.bat");
        command.add("-"+operation);
        return runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
    }

    /**
     * Builds a fresh map on each call, so custom probe names added to or removed from the system
     * properties since the last call are reflected, and names no longer set are dropped.
     */
    private void loadTrayIconIds() {
        trayIconIds = new HashMap<>();
        trayIconIds.put("OpManagerTrayIcon.exe", 1);
        trayIconIds.put("OpManagerCentralTrayIcon.exe", 2);
        trayIconIds.put("OpManagerProbeTrayIcon.exe", 3);
        // A custom probe executable takes the same id 3 as the standard probe icon, so
        // trayIcon.bat treats it as that icon type; callers tell the two apart by comparing
        // against this property and then add the probe name as an extra argument.
        if (System.getProperty("opmCustomProbeTrayIconName") != null) {
            trayIconIds.put(System.getProperty("opmCustomProbeTrayIconName"), 3);
        }
        trayIconIds.put("FirewallAnalyzerTrayIcon.exe", 4);
        trayIconIds.put("NetworkConfigurationManagerTrayIcon.exe", 5);
        trayIconIds.put("NetFlowAnalyzerTrayIcon.exe", 6);
        trayIconIds.put("OpUtilsTrayIcon.exe", 7);
        trayIconIds.put("NCMCentralTrayIcon.exe", 8);
        trayIconIds.put("NCMProbeTrayIcon.exe", 9);

        // Builds numbered below 128720 register one pair of central and probe names for ids 10 and
        // 11, and later builds the other pair; only one pair is in the map at a time.
        // setTrayIconSysProp uses the same threshold, so the name it picks is found here.
        if (PostInvocationUtil.getInstance().getCurrentBuildNumber() < 128720) {
            trayIconIds.put("OpManagerPlusCentralTrayIcon.exe", 10);
            trayIconIds.put("OpManagerPlusProbeTrayIcon.exe", 11);
        } else {
            trayIconIds.put("OpManagerNexusCentralTrayIcon.exe", 10);
            trayIconIds.put("OpManagerNexusProbeTrayIcon.exe", 11);
        }
        // A custom probe name from this property takes id 11, the same id as the probe entry just
        // added, and replaces any earlier mapping of that name.
        if (System.getProperty("opmNexusCustomProbeTrayIconName") != null) {
            trayIconIds.put(System.getProperty("opmNexusCustomProbeTrayIconName"), 11);
        }
        LOGGER.log(Level.INFO,"loadTrayIconIds() :: " + trayIconIds);
    }

    /**
     * Call this after changing trayIconName or either custom probe property, so that lookups by
     * the new name find an id.
     */
    public void reloadTrayIconIds() {
        LOGGER.log(Level.INFO, "reloading TrayIconIds() ");
        loadTrayIconIds();
    }

    /**
     * Lazily creates the single shared instance on first use; later calls return that same object.
     */
    public static OpmPostInvocationUtil getInstance() {
        if (handle == null) {
            handle = new OpmPostInvocationUtil();
        }
        return handle;
    }
    /**
     * Same as the three-argument form with override true, so existing destination files are
     * replaced.
     */
    public void copyDirectory(String srcDir, String dstDir) {
        copyDirectory(srcDir, dstDir, true);
    }
    /**
     * Same as the three-argument form with override true.
     */
    public void copyImageDirectory(String srcImg,String dstImg){
    	copyImageDirectory(srcImg, dstImg, true);
    }
    /**
     * Recursively copies a tree byte for byte through copyBinaryFile, which writes over any
     * existing destination file; the override flag only travels into the recursive calls. mkdir
     * creates one folder level, so the parent of dstImg must already exist for anything to be
     * copied.
     */
    public void copyImageDirectory(String srcImg,String dstImg,boolean override){
    	System.out.println("CopyImageDirectory::::::::");
    	File destFile = new File(dstImg);
    	File srcFile = new File(srcImg);
    	if (!destFile.exists()) {
    		destFile.mkdir();
        }
    	try{
    		String srcRootDir = srcImg+File.separator;
            String destRootDir = dstImg+File.separator;
            // list() returns null when srcImg is missing or is not a folder; in that case only the
            // message is printed and nothing is copied.
            String[] listOfFiles = srcFile.list();
            if(listOfFiles==null){
            	System.out.println("list of files is null ::::::::");
            }else{
            	System.out.println("list of files is not null:::::::::");
                for (int j = 0; j < listOfFiles.length; j++) {
                	File f = new File(srcRootDir + listOfFiles[j]);
                	// Sub-folders recurse with the same override flag; entries that are neither
                	// folder nor regular file are skipped.
                	if (f.isDirectory()) {
                        copyImageDirectory(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                    } 
                	else if( f.isFile() ){
                        copyBinaryFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j]);
                    }
                }
            	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Recursively copies a tree line by line through copyFile, so each file passes the
     * install-root check and obeys the override flag; mkdirs creates any missing parents of
     * dstDir. A missing source makes list() return null, and the resulting NullPointerException
     * lands in the catch, which prints it and copies nothing.
     */
    public void copyDirectory(String srcDir, String dstDir, boolean override) {
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);

        if (!destFile.exists()) {
            destFile.mkdirs();
        }

        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            String[] listOfFiles = srcFile.list();

            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);

                if (f.isDirectory()) {
                    // Recursion keeps the same override flag for the whole tree, so one call
                    // either keeps or replaces every existing file beneath dstDir.
                    copyDirectory(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                } else if( f.isFile() ){
                    copyFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void copyFile(String src, String des) {
        copyFile(src, des, true);
    }

    /**
     * Copies a text file one line at a time and returns true only when all lines were read and
     * written. println writes the platform line separator, so Windows and Unix endings both come
     * out in the local form, and a last line without a newline gains one.
     */
    public boolean copyFile(final String src, final String des, final boolean override) {
        boolean isFileCopied = false;

        // A null path on either side returns false before any file object is built.
        if (src == null || des == null) {
            return isFileCopied;
        }

        final File source = new File(src);
        final File dest = new File(des);



        try {
            // Canonical paths settle "..", "." and links; backslashes are then turned into forward
            // slashes, so the prefix test below compares like forms on Windows as well.
            String sourcePathForValidation = source.getCanonicalPath().replaceAll("\\\\", "/");
            String destinationPathForValidation = dest.getCanonicalPath().replaceAll("\\\\", "/");
            String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll("\\\\", "/");
            // Both source and destination must lie under the install root, or nothing is copied;
            // e.g. with root /opt/app, a source of /opt/app/../etc/x canonicalizes to /etc/x and
            // is refused.
            if (!sourcePathForValidation.startsWith(rootDir)) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: source directory" +
                        " validation failed. Source Dir Path - {0}",sourcePathForValidation);
                return isFileCopied;
            }
            if (!destinationPathForValidation.startsWith(rootDir)) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: destination directory" +
                        " validation failed. Destination dir path - {0}",destinationPathForValidation);
                return isFileCopied;
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: Operation failed with an "
                    + "exception at source/destination directory validation. "
                    + "Source Path - {0} : Destination dir path - {1}. The Error - {2}",
                    new Object[]{src,des,ex.getMessage()});
            return isFileCopied;
        }

        // des must contain File.separator, because the parent path is cut at its last separator;
        // with none, lastIndexOf gives -1 and substring(0, -1) throws.
        if (!dest.exists()) {
            // If Destination doesn't exists then create
            final File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
            destDir.mkdirs();
        }

        // This check follows the folder creation, so with override false and an existing
        // destination the method returns false and the file is left unchanged.
        if (((override == false) && (dest.exists()))) {
            // if not override then return(no copy).
            return isFileCopied;
        }

        // The source must be an existing regular file that this process can both read and write; a
        // read-only source is skipped and the method returns false.
        if (((source.exists()) && (source.isFile()))
                    && (source.canRead() && source.canRead() && source.canWrite())) {
            BufferedReader bufferedreader = null;
            PrintWriter printwriter = null;

            try {
                bufferedreader = new BufferedReader(new FileReader(source));
                printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));

                // Reads until readLine returns null; an empty source therefore yields an empty
                // destination and still returns true.
                for (String line; (line = bufferedreader.readLine()) != null; ) {
                    printwriter.println(line);
                }

                isFileCopied = true;
            }
            catch (Exception e) {
                // On a read or write error the result stays false and the destination may hold
                // only part of the lines written before the failure.
                System.err.println("Unable to copy the file from " + src + " to  " + des + ". The Error is " + e.getMessage());
            }
            finally {
                if (bufferedreader != null) {
                    try {
                        bufferedreader.close();
                    }
                    catch (Exception e) {
                    }
                }

                if (printwriter != null) {
                    // The flush sends buffered lines to disk before closing; PrintWriter hides
                    // write errors, so a failed write here does not change the result.
                    printwriter.flush();
                    printwriter.close();
                }
            }
        }
        return isFileCopied;
    }

    /**
     * Copies only the top-level regular files of srcDir whose names are not in filesToEliminate,
     * always replacing existing files; sub-folders are not descended. Names match exactly, e.g.
     * "a.txt" in the vector skips srcDir/a.txt but not A.TXT.
     */
    public void copyEliminateFiles(String srcDir, String destDir, Vector filesToEliminate) {
        File destFile = new File(destDir);
        File srcFile = new File(srcDir);

        if (!destFile.exists()) {
            // The destination folder is made before the source is checked, so it exists even when
            // srcDir is missing; mkdir creates only the last level.
            destFile.mkdir();
        }

        if (!srcFile.exists()) {
            return;
        }

        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = destDir + File.separator;
            String[] listOfFiles = srcFile.list();

            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);
                String fileName = listOfFiles[j];

                if (!filesToEliminate.contains(fileName)) {
                    if( f.isFile() ){
                        // Each copy goes through copyFile with override true, so it also gets the
                        // install-root check and the text line-by-line copy.
                        copyFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], true);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Copies a file byte for byte through FileChannel.transferFrom; FileOutputStream truncates or
     * creates the destination, so existing content is replaced. The destination's parent folder
     * must already exist, or the IOException is printed and false is returned.
     */
    public boolean copyBinaryFile(String src, String des) {
        boolean isCopied = false;
        File source = new File(src);
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        // Same rule as copyFile: the source must be an existing regular file that can be read and
        // written, else false with no copy.
        if (!(source.exists()) || (source.isFile() == false) || (source.canRead() == false || (source.canRead() == false) || (source.canWrite() == false))) {
            return isCopied;
        }

        try {
            srcChannel = new FileInputStream(src).getChannel();
            dstChannel = new FileOutputStream(des).getChannel();
            // Copies from position 0 up to the source size measured at this moment.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

            isCopied = true;
        }
        catch (final IOException ie) {
            System.err.println("Error while copying files " + ie.getMessage());
        }
        finally {
            // Each channel is closed in its own try, so a failure to close the source does not
            // stop the destination from closing.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                }
                catch (final IOException ie) {
                }
            }

            if (dstChannel != null) {
                try {
                    dstChannel.close();
                }
                catch (final IOException ie) {
                }
            }
        }

        return isCopied;
    }

    /**
     * Recursive byte-for-byte copy of a tree; mkdirs creates missing parents, and every file goes
     * to copyBinaryFile, which replaces any existing file whatever override says.
     */
    public void copyDirectoryInBinaryMode(String srcDir, String dstDir, boolean override) {

        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);

        if (!destFile.exists()) {
            destFile.mkdirs();
        }

        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            String[] listOfFiles = srcFile.list();

            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);

                if (f.isDirectory()) {
                    copyDirectoryInBinaryMode(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j], override);
                } else if (f.isFile()) {
                    // The message is printed before the copy and whatever its result, so it also
                    // appears for files that copyBinaryFile refuses.
                    System.out.println("File " + srcRootDir + listOfFiles[j] + " is successfully copied..");
                    copyBinaryFile(srcRootDir + listOfFiles[j], destRootDir + listOfFiles[j]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: each sub-folder is emptied by recursion before its own delete, because
     * File.delete fails on a non-empty folder. Every delete result is ignored, so a locked file
     * leaves it and its parent folders in place with no error.
     */
    public void deleteDirectory(String path) throws Exception {
        File delDirec = new File(path);
        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();
            if (listOfFiles != null) {
                for (int length = listOfFiles.length, i = 0; i < length; i++) {
                    String innerFilePath = path + File.separator + listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    if (innerFile.isDirectory()) {
                        deleteDirectory(innerFilePath);
                    }
                    // Runs for files and for folders just emptied by the recursion above.
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }

    /**
     * Deletes top-level regular files whose lowercased name ends with "." plus ext; ext is given
     * without the dot and is not lowercased, so "log" removes A.LOG while "LOG" removes nothing.
     * Sub-folders are not searched.
     */
    public void deleteFilesWithExtenstions(final String dir, final String ext) {
        final File dirObj = new File(dir);

        if (dirObj.exists()) {
            final String[] listOfFiles = dirObj.list();

            for (int i = 0, length = listOfFiles.length; i < length; i++) {
                final String innerFilePath = dir + File.separator + listOfFiles[i];
                final File innerFile = new File(innerFilePath);

                if (innerFile.isFile() && innerFile.getName().toLowerCase().endsWith("." + ext)) {
                    innerFile.delete();
                }
            }
        }
    }

    /**
     * Removes the file, or a folder only if it is empty; the result of delete is not checked.
     */
    public void deleteFile(final String filePath) {
        final File file = new File(filePath);
        if (file.exists()) {
            LOGGER.log(Level.INFO, "About to remove :: [ {0} ]",file);
            file.delete();
            LOGGER.log(Level.INFO, "Successfully removed :: [ {0} ]",file);
        }
    }

    /**
     * Empties the REST API metadata tables. On PostgreSQL each table is truncated with CASCADE,
     * vacuumed and reindexed through plain JDBC; on other databases its rows are removed by
     * DataAccess.delete with no criteria. A second pass counts each table's rows and deletes again
     * while rows remain, for at most three rounds per table.
     */
    public void deleteTables() {

        String[] restApiTables = new String[]{"RestApiProperty","ParamScopeInfo","RestApiPermission","RestApiOperation",
                "RestApiProductContext","ApiModuleToProduct","RestApiModuleMapping","RestApiConfig"};
        Connection conn = null;
        PreparedStatement stmt = null;
        final ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            boolean isPostgresDB = false;
            final Properties dbProps = PostInvocationUtil.getInstance().getDBConnectionProps();
            LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: dbProps.get(dbName) [ {0} ]",dbProps.get("dbName"));
            // The database type comes from the dbName connection property; when it is missing, the
            // generic DataAccess path is used.
            if (dbProps.get("dbName") != null && ITOMDBParamUtil.getInstance().isPgSQL((String) dbProps.get("dbName"))) {
                isPostgresDB = true;
                for (final String tableName : restApiTables) {
                    // Each table has its own try, so a failed truncate, vacuum or reindex on one
                    // table is logged and the next table is still processed.
                    try {
                        LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: Going to cascade truncate table {0} ",tableName);
                        // Table names are joined into the SQL text, which is possible only because
                        // they come from the fixed array above and not from input.
                        stmt = conn.prepareStatement("TRUNCATE TABLE " + tableName + " CASCADE");
                        stmt.execute();
                        stmt.close();
                        LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: Going to vacuum table {0} ",tableName);
                        stmt = conn.prepareStatement("VACUUM " + tableName);
                        stmt.execute();
                        stmt.close();
                        LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: Going to reindex table {0} ",tableName);
                        stmt = conn.prepareStatement("REINDEX TABLE " + tableName);
                        stmt.execute();
                        stmt.close();
                    } catch (final Exception ex) {
                        LOGGER.log(Level.WARNING , "OpmPostInvocationUtil.deleteTables() :: Error while truncating table {0}",tableName);
                        LOGGER.log(Level.SEVERE , "OpmPostInvocationUtil.deleteTables() :: Exception stacktrace : ",ex);
                    }
                }
            } else {
                for (final String tableName : restApiTables) {
                    LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: Going to delete table {0} entries",tableName);
                    // No per-table try on this path, so an exception from one delete skips the
                    // rest and the verification pass, ending in the outer catch.
                    DataAccess.delete(tableName, (Criteria) null);
                }
            }

            for (final String tableName : restApiTables) {
                try {
                    int rowCount = 0;
                    int retry = 0;
                    // The loop stops when a count is not positive or after three rounds; e.g.
                    // counts of 5, 2 and 2 lead to three deletes, and the rows left by the third
                    // delete are not counted again.
                    while (retry < 3 && rowCount != -1) {
                        retry++;
                        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
                        // Selecting every column of the table through DataAccess loads the rows so
                        // that size can count them for this table name.
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        rowCount = DataAccess.get(sq).size(tableName);
                        LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: tableName :: {0} rowCount :: {1}",new Object[]{tableName,rowCount});
                        if (rowCount > 0) {
                            LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: After delete still having records in [ {0} ] going to delete for {1} time as table still contains {2} records",new Object[]{tableName,retry,rowCount});
                            DataAccess.delete(tableName, (Criteria) null);
                            // On PostgreSQL the re-delete is followed by a vacuum, as in the first
                            // pass.
                            if(isPostgresDB){
                                LOGGER.log(Level.INFO , "OpmPostInvocationUtil.deleteTables() :: Going to vacuum table {0} ",tableName);
                                stmt = conn.prepareStatement("VACUUM " + tableName);
                                stmt.execute();
                            }
                        } else break;
                    }
                } catch (final Exception ex) {
                    LOGGER.log(Level.WARNING ,"OpmPostInvocationUtil.deleteTables() :: Skipped deletion of entries for table {0} ", tableName);
                    LOGGER.log(Level.SEVERE ,"OpmPostInvocationUtil.deleteTables() :: Exception stacktrace() : ",ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.deleteTables() :: "
                    + "Exception while getting connection ",ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.deleteTables() :: "
                        + "Exception occurred while closing Resultset ",e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.deleteTables() :: "
                        + "Exception occurred while closing Statement ",e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.deleteTables() :: "
                        + "Exception occurred while closing Connection ",e);
            }
        }
    }


    public void copyAncillaryHtmlFiles() {
        Properties conProps = new Properties();
        // LOCALE_COUNTRY picks the language folder, lowercased so "DE" and "de" give the same
        // folder.
        String country = System.getProperty("LOCALE_COUNTRY");
        if (country != null) {
            country = country.toLowerCase();
        }
        System.out.println("LOCALE_COUNTRY >>>> " + country);
        String folderName = "en";
        // Null, "us" and "in" map to the "en" folder; any other value is used as the folder name
        // as is, e.g. "jp" gives the jp html folder.
        if (country != null && !country.equals("us") && !country.equals("in")) {
            folderName = country;
        }
        String anciPath = FileConstants.ANCILLARY_DIR + folderName + File.separator + "html";
        String rootDir = PureUtils.rootDir;
        // Only the jp locale also copies its images folder over the common web images, byte for
        // byte.
        if ("jp".equals(country)) {
            String sourceDirPath = FileConstants.ANCILLARY_DIR + "jp" + File.separator + "images";
            String destDirPath = rootDir + File.separator + "webclient" + File.separator + "common" + File.separator + "images";
            copyImageDirectory(sourceDirPath, destDirPath);
         }
        // Every other language folder is copied into HTML_DIR first and the chosen one last, so
        // its files replace same-named files from the others. A country with no folder in
        // anci_dir, e.g. "xx", matches no entry: all twenty folders are copied, and the last call
        // finds no folder and copies nothing.
        for (int i = 0; i < anci_dir.length; i++) {
            if (!anci_dir[i].equals(anciPath)) {
                copyFilesToHtmlFolder(anci_dir[i]);
            }
        }
        copyFilesToHtmlFolder(anciPath);
        // mail.html and updatehelp.html come only from the chosen folder; copyFile returns false
        // without copying when either is missing.
        String sourcefile = anciPath + File.separator +"mail.html";
        String destfile=FileConstants.CONF_DIR+"mail.html";
        copyFile(sourcefile, destfile);
        String sourceHelpHtml = anciPath + File.separator +"updatehelp.html";
        String destHelpHtml = rootDir + File.separator + "help" + File.separator +"updatehelp.html";   
        copyFile(sourceHelpHtml, destHelpHtml);
    }

    /**
     * Copies each entry of srcFolder flat into HTML_DIR under its own name. Entries go through
     * copyFile, so sub-folders are skipped (not regular files) and existing files are replaced.
     * A missing folder copies nothing.
     */
    private void copyFilesToHtmlFolder(final String srcFolder) {
        final File[] files = new File(srcFolder).listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            final File f = files[i];
            copyFile(f.getAbsolutePath(), FileConstants.HTML_DIR + f.getName());
        }
    }

    /**
     * Removes scripts meant for the other platform: .sh files on Windows, .bat files elsewhere, in
     * dirName and all of its sub-folders. Any exception is printed and ends the sweep.
     */
    public void removeUnWatedFiles(File dirName) {
        try {
            String extension = getUnwantedFileExtension();
            removeUnwatedFiles(dirName, extension);
        } catch (Exception ruwf) {
            ruwf.printStackTrace();
        }
    }

    /**
     * Walks the tree recursively and deletes only files; folders are kept even when emptied. The
     * suffix match is case-sensitive, so run.SH survives a ".sh" sweep. A missing or unreadable
     * folder gives a null list and returns quietly.
     */
    public void removeUnwatedFiles(File binDir, String extension) throws IOException {
    	String[] list = binDir.list();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File scriptFile = new File(binDir + File.separator + list[i]);
            if (scriptFile.isDirectory()) {
                removeUnwatedFiles(scriptFile, extension);
            } else {
                if (list[i].endsWith(extension)) {
                    scriptFile.delete();
                }
            }
        }
    }

    /**
     * Matches "windows" anywhere in the lowercased os.name, the same rule as the constructor's
     * isWindows test.
     */
    private String getUnwantedFileExtension() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if (os.contains("windows")) {
            return ".sh";
        }
        return ".bat";
    }

    /**
     * Runs the command in server.dir with stderr merged into stdout and logs each output line
     * before waiting, so the child cannot block on a full output pipe. A non-zero exit raises an
     * IOException that the catch below prints, so callers never receive it; the process is
     * destroyed in every case.
     */
    private void executeCmd(List cmdList) throws IOException {
        LOGGER.log(Level.INFO, "Executing :: " + cmdList);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(System.getProperty("server.dir")));
        Process p = processBuilder.start();
        BufferedReader br = null;
        InputStreamReader isr = null;
        InputStream is = null;
        try {
            BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String outLine = null;
            while ((outLine = brr.readLine()) != null) {
                LOGGER.log(Level.INFO,outLine);
            }
            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                LOGGER.log(Level.INFO,line);
            }
            p.waitFor();
            if (p.exitValue() != 0) {
                LOGGER.log(Level.INFO,"Problem while executing .{0}" ,cmdList);
                throw new IOException("Problem while executing ." + cmdList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.destroy();
        }
    }

    /**
     * Loads the map if it is null and returns its live key set, so later reloads replace what a
     * caller holds only when it asks again.
     */
    private Set<String> getTrayIcons() {
        if (trayIconIds == null) {
            loadTrayIconIds();
        }
        return trayIconIds.keySet();
    }

    /**
     * Returns the tray executables running from this install's bin folder: null when not on
     * Windows or when the helper script is missing, an empty list when none run. A script run by
     * cscript prints lines of the form name##PATH_SEP##fullpath, and a name is kept only when its
     * bin path equals the reported path, ignoring case.
     */
    public List<String> getRunningTrayIcons() {
        if (!isWindows) {
            return null;
        }
        List<String> runningTrayIcons = new ArrayList<>();
        Map<String, String> trayIconPaths = new HashMap<>();
        List<String> output = new ArrayList<>();
        try {
            String targetFile = FileConstants.CONF_APPLICATION_DIR + "scripts" + File.separator + "TrayIcons.vbs";
            String sourceFile = System.getProperty("ppmPatchDir") + "PreInstall" + File.separator + "conf"+ File.separator+"OpManager"
                    + File.separator + "application" + File.separator + "scripts"+ File.separator+"TrayIcons.vbs";
            // Asks PostInvocationUtil to copy the script from the patch PreInstall folder with
            // override false; whatever that does, the existence check that follows decides whether
            // the method goes on.
            PostInvocationUtil.getInstance().copyFile(sourceFile, targetFile, false);
            if(!new File(targetFile).exists()){
                LOGGER.severe("Trayicon script file does not exist. Unable to fetch running tray icon exe(s)");
                return null;
            }
            
            String separator = "##PATH_SEP##";
            List<String> command = new ArrayList<>();
            command.add(FileConstants.WIN_SYS_ROOT + "cscript.exe");
            command.add("//nologo");
            // The script path is wrapped in double quotes for the cscript command line, where an
            // install path containing spaces would otherwise be split.
            String scriptFile = "\""+NmsUtil.AIM_ROOT +File.separator + "conf" + File.separator+"OpManager"
                    +File.separator+ "application" + File.separator + "scripts" + File.separator + "TrayIcons.vbs"+"\"";
            command.add(scriptFile);
            // When either custom probe property is set, "OPM" and the quoted probe name are passed
            // to the script as extra arguments.
            if (System.getProperty("opmCustomProbeTrayIconName") != null || System.getProperty("opmNexusCustomProbeTrayIconName") != null) {
                    command.add("OPM");
                    command.add("\""+getProbeName()+"\"");
            }
            LOGGER.info("getRunningTrayIcons() :command :" + command);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            processBuilder.directory(new File(System.getProperty("server.dir")));
            Process p = processBuilder.start();
            BufferedReader input = null;
            InputStreamReader isr = null;
            InputStream is = null;
            try {
                BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = brr.readLine()) != null) {
                    output.add(line);
                    // Only lines holding the separator are parsed; the rest are kept in output for
                    // the log. When one name is reported twice, only the later path is kept.
                    if (line.contains(separator)) {
                        // A line that has the separator but nothing after it gives a one-element
                        // array, and the index throws, which ends the read through the inner
                        // catch.
                        String[] trayIconDetails = line.split(separator);
                        trayIconPaths.put(trayIconDetails[0], trayIconDetails[1]);
                    }
                }

                is = p.getErrorStream();
                isr = new InputStreamReader(is);
                input = new BufferedReader(isr);
                while ((line = input.readLine()) != null) {
                    LOGGER.severe("getRunningTrayIcons() : Error :" + line);
                }
                input.close();
                brr.close();
                // Both streams are fully read before waitFor, so the script cannot stall on a full
                // pipe; a non-zero exit is only logged and the lines already parsed are still
                // used.
                p.waitFor();
                if (p.exitValue() != 0) {
                    LOGGER.severe("getRunningTrayIcons() Problem while executing");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "getRunningTrayIcons() Error occurred", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getRunningTrayIcons() Error occurred", e);
        }
        LOGGER.info("getRunningTrayIcons() :script output :" + output);
        LOGGER.info("getRunningTrayIcons() :all running trayIcons :" + trayIconPaths);
        if (!trayIconPaths.isEmpty()) {
            Set<Map.Entry<String, String>> trayIcons = trayIconPaths.entrySet();
            for (Map.Entry<String, String> trayIcon : trayIcons) {
                File currTrayIconPath = new File(FileConstants.BIN_DIR + trayIcon.getKey());
                File runningTrayIconPath = new File(trayIcon.getValue());
                try {
                    // Canonical paths compared without case, as Windows treats paths, so a process
                    // of the same name running from another folder is not counted as this
                    // install's icon.
                    if (currTrayIconPath.getCanonicalPath().equalsIgnoreCase(runningTrayIconPath.getCanonicalPath())) {
                        runningTrayIcons.add(trayIcon.getKey());
                    }
                } catch (IOException e) {
                    LOGGER.severe("getRunningTrayIcons() Error occurred :: "+ e);
                }
            }
        }
        LOGGER.info("getRunningTrayIcons() : runningTrayIcons from current directory :" + runningTrayIcons);
        return runningTrayIcons;
    }

    /**
     * The name of the tray executable allowed to run, read from the trayIconName system property;
     * it may be null.
     */
    private String getTrayIconExeName(){
        return System.getProperty("trayIconName");
    }

    /**
     * Does nothing off Windows. "stop" stops every icon running from this bin folder; "start"
     * launches only the icon named by trayIconName, and only when its executable is in bin and has
     * an id in the map. Other values do nothing, and a null operation throws at operation.equals.
     */
    public void trayIcon(final String operation) {
        LOGGER.log(Level.INFO, "trayIcon() operation :: " + operation);
        if(!isWindows){
            return;
        }
        if ("stop".equals(operation)) {
            List<String> runningTrayIcons = getRunningTrayIcons();
            if (runningTrayIcons != null && !runningTrayIcons.isEmpty()) {
                for (String trayExeName : runningTrayIcons) {
                    stopTrayIcon(trayExeName);                    
                }
            }
        } else if (operation.equals("start")) {
            String trayIconExeName = getTrayIconExeName();
            // The existence check builds the path even for a null name; the null check in the next
            // condition keeps a null name from starting anything.
            boolean trayIconExists = new File(FileConstants.BIN_DIR + trayIconExeName).exists();
            LOGGER.log(Level.INFO, "TrayIcon to start :: " + trayIconExeName + ". exe file exists :: " + trayIconExists);

            if(trayIconExeName != null && trayIconExists && trayIconIds.containsKey(trayIconExeName)){
                LOGGER.log(Level.INFO, "trayIcon Id : " + trayIconIds.get(trayIconExeName));
                final List<String> command = new ArrayList<>();
                command.add(FileConstants.BIN_DIR + "trayIcon.bat");
                command.add("-start");

                // A custom probe icon receives the probe name after its id, e.g. "-start 3"
                // followed by the probe name; others receive only "-start" and the id.
                if (trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) || trayIconExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName"))) {
                    LOGGER.log(Level.INFO, "Multi-instance probe : Starting " + trayIconExeName);
                    command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
                    command.add(getProbeName());
                    runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
                } else {
                    command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
                    runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
                }
            }
        }
    }

    /**
     * Asks trayIcon.bat to stop the icon, then calls killProcess on the executable name. taskkill
     * ends every process of that image name, including one started from another folder.
     */
    private void stopTrayIcon(String trayExeName){
        if(!isWindows){
            return;
        }
        boolean trayIconExists = new File(FileConstants.BIN_DIR + trayExeName).exists();
        if(!trayIconExists){
            LOGGER.log(Level.INFO, "Skipping stopTrayIcon() as " + trayExeName + " file does not exists.");
            return;
        }
        final List<String> command = new ArrayList<>();
        command.add(FileConstants.BIN_DIR + "trayIcon.bat");
        command.add("-stop");
        if(trayExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) || trayExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName"))){
            LOGGER.log(Level.INFO, "Multi-instance probe : Stopping : " + trayExeName);
            // The custom probe case adds the probe name after the id so the batch script can tell
            // this probe's icon apart from another probe's icon sharing the same id.
            command.add(String.valueOf(trayIconIds.get(trayExeName)));
            command.add(getProbeName());
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
        } else {
            LOGGER.log(Level.INFO, "Stopping "+ trayExeName);
            command.add(String.valueOf(trayIconIds.get(trayExeName)));
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
        }
        //stop again using cmd
        LOGGER.log(Level.INFO, "Stopping "+ trayExeName +" again via cmd");
        killProcess(trayExeName);
    }

    /**
     * Stops, removes (-r), installs (-i) and then starts the allowed tray icon, in that order;
     * each step waits up to 90 seconds through runCommand. Nothing happens off Windows, when
     * trayIconName is unset or when its executable is missing from bin.
     */
    private void reinstallTrayIcon(){
        if(!isWindows){
            return;
        }
        LOGGER.log(Level.INFO, "Entering reinstallTrayIcon() ");
        String trayIconExeName = getTrayIconExeName();
        LOGGER.log(Level.INFO, "reinstallTrayIcon() : allowed trayIconExeName :" + trayIconExeName);
        if(trayIconExeName == null){
            LOGGER.log(Level.INFO, "Skipping reinstallTrayIcon() : trayIconExeName is null.");
            return;
        }
        boolean trayIconExists = new File(FileConstants.BIN_DIR + trayIconExeName).exists();
        if(!trayIconExists){
            LOGGER.log(Level.INFO, "Skipping reinstallTrayIcon() as " + trayIconExeName + " file does not exists.");
            return;
        }
        // The icon is stopped before removal so the removal and the later install act on an
        // executable that is not in use.
        stopTrayIcon(trayIconExeName);        
        LOGGER.log(Level.INFO, "Stopped " + trayIconExeName);
        if (trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) || trayIconExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName"))) {
            LOGGER.log(Level.INFO, "Multi-instance probe : removing : " + trayIconExeName);
            List<String> command = new ArrayList<>();
            command.add(FileConstants.BIN_DIR + "trayIcon.bat");
            command.add("-r");
            command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
            command.add(getProbeName());
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
            LOGGER.log(Level.INFO, "Removed " + trayIconExeName);
            LOGGER.log(Level.INFO, "Multi-instance probe : installing : " + trayIconExeName);
            command = new ArrayList<>();
            command.add(FileConstants.BIN_DIR + "trayIcon.bat");
            command.add("-i");
            command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
            command.add(getProbeName());
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
            LOGGER.log(Level.INFO, "Installed " + trayIconExeName);
        } else {
            List<String> command = new ArrayList<>();
            command.add(FileConstants.BIN_DIR + "trayIcon.bat");
            command.add("-r");
            command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
            LOGGER.log(Level.INFO, "Removed " + trayIconExeName);

            command = new ArrayList<>();
            command.add(FileConstants.BIN_DIR + "trayIcon.bat");
            command.add("-i");
            command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
            LOGGER.log(Level.INFO, "Installed " + trayIconExeName);
        }
        // trayIcon("start") looks up trayIconName again, so it starts the same executable only
        // while that property is unchanged.
        trayIcon("start");
        LOGGER.log(Level.INFO, "Started " + trayIconExeName);
    }

    /**
     * Deletes from bin every known tray executable except the one named by trayIconName, and when
     * at least one was deleted, reinstalls the allowed icon unless it is already running from this
     * folder. Off Windows the allowed name gets no exemption, so every known executable in bin is
     * deleted, and reinstallTrayIcon then returns at once.
     */
    public void manageTrayIcons(){
        try {
            Set<String> trayIcons = getTrayIcons();
            List<String> extraTrayIcons = new ArrayList<>();
            String trayIconExeName = getTrayIconExeName();
            LOGGER.log(Level.INFO, "manageTrayIcons : allowed trayIconExeName :" + trayIconExeName);
            if (trayIconExeName == null) {
                LOGGER.log(Level.INFO, "Skipping manageTrayIcons : trayIconExeName is null.");
                return;
            }
            if(trayIcons != null && !trayIcons.isEmpty()){
                for (String trayIcon : trayIcons) {
                    // Names are compared without case, so a differently cased allowed name is
                    // still kept.
                    if (isWindows && trayIconExeName.equalsIgnoreCase(trayIcon)) {
                        LOGGER.log(Level.INFO, "manageTrayIcons : Ignoring allowedTrayIcon [" + trayIcon + "]");
                    } else if(new File(FileConstants.BIN_DIR + trayIcon).exists()){
                        extraTrayIcons.add(trayIcon);
                    }
                }
            }

            boolean removed = false;
            LOGGER.log(Level.INFO, "manageTrayIcons : extraTrayIcons :" + extraTrayIcons);
            if (extraTrayIcons.size() > 0) {
                for (String extraTrayIcon : extraTrayIcons) {
                    try {
                        // File.delete reports failure by returning false instead of throwing, and
                        // that value is not read, so removed turns true after any attempt.
                        new File(FileConstants.BIN_DIR + extraTrayIcon).delete();
                        LOGGER.log(Level.INFO, "manageTrayIcons :  " + extraTrayIcon + " deleted successfully.");
                        removed = true;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "manageTrayIcons : Failed to delete : " + extraTrayIcon, e);
                    }
                }
            }

            if (removed) {
                List<String> runningTrayIcons = getRunningTrayIcons();
                LOGGER.log(Level.INFO, "manageTrayIcons : runningTrayIcons : {0} ", runningTrayIcons);
                // A null or empty running list also leads to a reinstall, since the allowed icon
                // cannot be confirmed as running.
                if (runningTrayIcons == null || runningTrayIcons.isEmpty() || !runningTrayIcons.contains(trayIconExeName)) {
                    reinstallTrayIcon();
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "manageTrayIcons : Error occurred : ", e);
        }
    }

    /**
     * Forcibly ends every process with the given image name on Windows and does nothing elsewhere.
     * The name gains ".exe" when it lacks it, e.g. "Foo" becomes "Foo.exe" while "Foo.exe" stays
     * as is; failures are printed and not thrown.
     */
    public void killProcess(String processName) {
        try {
            if(isWindows){
                String[] taskKill = new String[]{
                        FileConstants.WIN_SYS_ROOT+"taskkill", "/F",
                        "/IM", ""
                };
                if (processName.endsWith(".exe")) {
                    taskKill[3] = processName;
                } else {
                    taskKill[3] = processName + ".exe";
                }
                List<String> killList = Arrays.asList(taskKill);
                executeCmd(killList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs "sc qc" for the service and returns its standard output as text, with every line ending
     * in "\n"; it does not wait for the exit code or read the error stream, so an unknown service
     * can give an empty string or sc's own message.
     */
    public String getServiceDetails(String serviceName) throws Exception {
        String[] script = {"sc","qc",serviceName};
        Process proc = Runtime.getRuntime().exec(script);
        Scanner sc = new Scanner(proc.getInputStream());
        String data = "";
        while(sc.hasNext()){
            String line = sc.nextLine();
            data = data + line + "\n";
        }
        sc.close();
        return data;
    }

    /**
     * Returns the text after " : " on the first line containing "PATH", e.g. "BINARY_PATH_NAME   :
     * X" gives "X"; an empty string when no line matches. A matching line with no " : " makes the
     * index throw ArrayIndexOutOfBoundsException.
     */
    public String getServiceInstalledPath(String data) {
        String[] lines = data.split("\n");
        for (String line : lines) {
            if (line.contains("PATH")) {
                String[] path = line.split(" : ");
                return path[1];
            }
        }
        return "";
    }

    /**
     * Records in doxml.properties, for each element named in PPMDOMigration.xml, whether it is
     * populated. "true" needs both a ConfFile row whose URL ends with the name and a
     * conf-files.xml entry whose url ends in that name. Names already "true" are not checked
     * again, so a flag only moves from false to true. The properties file is written in full, even
     * when it did not exist before.
     */
    public void checkDOMigrationProperties() {
        Document doc ;
        try {
            String serverDir = System.getProperty("server.dir");
            String targetFile = serverDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+"doxml.properties";
            Properties props = new Properties();
            if(new File(targetFile).exists()){
                try (FileReader reader = new FileReader(targetFile)) {
                    props.load(reader);
                }
            }
            else{
                LOGGER.log(Level.INFO,"Target File does Not exists!!");
            }
            String filename = serverDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+"PPMDOMigration.xml";
            doc = XmlUtil.getSafeDocumentBuilder().parse(filename);
            // Only the direct element children of each top-level node are examined, i.e. the
            // entries one level under the root element.
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                NodeList subchild = children.item(i).getChildNodes();
                for (int j = 0; j < subchild.getLength(); j++) {
                    Node ele = subchild.item(j);
                    if(ele.getNodeType() == Node.ELEMENT_NODE){
                        Element attrs = (Element) ele;
                        String childName = attrs.getAttribute("name");
                        // A name missing from the properties defaults to "false" and so is
                        // checked.
                        if(!(props.getProperty(childName, "false").equals("true"))){
                            if (isXMLPopulated("ConfFile", "URL", childName)&&isElementExists(childName)){
                                props.put(childName, "true");
                                LOGGER.log(Level.INFO,childName+" Populated!!");
                            }
                            else{
                                props.put(childName, "false");
                                LOGGER.log(Level.INFO,childName+" Not Populated!!");
                            }
                        }
                    }
                }
            }
            // Writing happens after every entry is checked; a parse or database error before this
            // point leaves the file unchanged.
            try (FileWriter writer = new FileWriter(targetFile)) {
                props.store(writer,"To represent the files are populated or not");
            }
        } catch (Exception e) {
            String errorMessage = "Problem occurred on DOMigration check!!";
            LOGGER.log(Level.INFO,"Error Message ::: "+errorMessage);
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO,"Completing DOMigration Properties check.");
    }
    
    /**
     * True when any entry one level under the root of conf-files.xml has a url whose part after
     * the last "/" equals value, or whose whole url equals it when there is no "/", e.g.
     * "conf/a/b.xml" yields "b.xml".
     */
    protected boolean isElementExists(String value) throws Exception {
        String serverDir = System.getProperty("server.dir");
        String filename = serverDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+"conf-files.xml";
        Document doc = XmlUtil.getSafeDocumentBuilder().parse(filename);
        NodeList children = doc.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            NodeList subchild = children.item(i).getChildNodes();
            for (int j = 0; j < subchild.getLength(); j++) {
                Node ele = subchild.item(j);
                if(ele.getNodeType() == Node.ELEMENT_NODE){
                    Element attrs = (Element) ele;
                    int index = attrs.getAttribute("url").lastIndexOf("/");
                    if(attrs.getAttribute("url").substring(((index == -1)?0:(index+1))).equals(value))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the table has at least one row whose column ends with value, using the ENDS_WITH
     * criterion; any error while querying is printed and gives false, so a missing table reads as
     * not populated.
     */
    protected boolean isXMLPopulated(String tableName, String columnName, String value)
            throws Exception {
        boolean returnVal = false;
        try {
            Table table = Table.getTable(tableName);
            SelectQuery sq = new SelectQueryImpl(table);
            Criteria crit = new Criteria(new Column(tableName, columnName),
                    value, QueryConstants.ENDS_WITH);
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column(tableName, "*"));
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()){
                returnVal = true;
            }
        } catch (Exception ex){
            returnVal = false;
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor error while checking the values populated in DB or not ::::" + tableName);
            ex.printStackTrace();
        }
        return returnVal;
    }

    /**
     * Starts the command in workingDir, throws away stdout and closes stderr at once, then polls
     * every 10 ms until the process has ended. After 90 seconds destroy is called on every poll
     * until it exits. Returns true once the process has ended, whatever its exit code, and false
     * only when starting or sleeping throws.
     */
    private boolean runCommand(final List<String> command, final String workingDir) {
        try {
            final ProcessBuilder pBuilder = new ProcessBuilder(command);
            pBuilder.directory(new File(workingDir));
            // Discarding stdout keeps the child from blocking on a full pipe, since nothing here
            // reads its output.
            pBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            final Process p = pBuilder.start();
            p.getErrorStream().close();
            final long now = System.currentTimeMillis();
            final long timeoutInMillis = 90000L;
            final long finish = now + timeoutInMillis;
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so a throw
     * means alive and a returned value means finished.
     */
    public static boolean isAlive(final Process p) {
        try {
            p.exitValue();
            return false;
        } catch (final IllegalThreadStateException e) {
            return true;
        }
    }


     /**
     * Changes Permission for the execution file.
     * @param rootDirectory
     * @param fileName
     */
    public void changeFilePermission(final String rootDirectory, final String fileName) {
        Process process = null;
        // Mode 700 when the Linux permission properties file exists, otherwise 755, applied
        // recursively to the joined path.
        String command =  LinuxPermissionChecks.isLinuxPropsFileExists()?"chmod -R 700 ":"chmod -R 755 ";
        LOGGER.log(Level.INFO , "OpmPostInvocationUtil.changeFilePermission :: permission to be executed is : "+ command);
        final String execFileName = rootDirectory + File.separator + fileName;
        command += execFileName;
        try {
            // Runtime.exec splits this single string on whitespace, so rootDirectory and fileName
            // must not contain spaces or the path becomes several arguments.
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            // A non-zero chmod exit is only printed; the method returns normally either way.
            if (process.exitValue() != 0) {
                System.err.println("File permission not changed for the file " + execFileName);
            }
        }
        catch (Exception e) {
            System.err.println("Exception in changing permission for file : " + execFileName);
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns the loaded properties, or an empty set when the file is missing or unreadable, so
     * callers cannot tell a missing file from an empty one.
     */
    public static Properties loadFile(File propsFile){ 
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            fis = new FileInputStream(propsFile);
            props.load(fis);
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }
    
    /**
     * Replaces the whole file with the given properties and comment; errors are printed and not
     * thrown, so the caller cannot tell whether the write happened.
     */
    public static void storeFile(File propsFile, Properties props, String commentStr) { 
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(propsFile);
            props.store(fout, commentStr);
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fout != null) {
                    fout.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
   }

    /**
     * On Windows probe setups, renames the standard probe tray executable in bin to the
     * probe-specific name, replacing any file already there. After a successful rename it writes a
     * whitelist touch file naming the new executable. Existence is judged for the trayIconName
     * value read before the custom name is set, either in bin or in the TrayIconsBkp backup
     * folder.
     */
    public void checkAndRenameProbeTrayIcon() {
        try {
            if (!isWindows) {
                return;
            }
            // The probe case holds for isOPM with context 2 or 6, isOPMPLUS with context 2, or
            // isRMM with context 1; every other setup returns here.
            boolean isProbeContext = (FrameworkUtil.isOPM && ((FrameworkUtil.getProductContext() == 2) || (FrameworkUtil.getProductContext() == 6))) || (FrameworkUtil.isOPMPLUS && (FrameworkUtil.getProductContext() == 2)) || (FrameworkUtil.isRMM && (FrameworkUtil.getProductContext() == 1));
            if(!isProbeContext){
                LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Skipping tray icon rename for non probe context from OPM/OPMPlus/MSP/RMM.");
                return;
            }
            LOGGER.log(Level.INFO, "Entering checkAndRenameProbeTrayIcon() ");
            String trayIconExeName = getTrayIconExeName();
            String probeName = getProbeName();
            boolean trayIconExists = new File(FileConstants.BIN_DIR + trayIconExeName).exists();
            LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: trayIconExeName :: {0} trayIconExists :: {1} probeName :: {2}", new Object[]{trayIconExeName, trayIconExists, probeName});
            try{ 
                // A tray icon present in the backup folder also counts as existing
                if(new File(FileConstants.PATCH_DIR+"TrayIconsBkp"+File.separator+trayIconExeName).exists()) {
                    trayIconExists = true;
                }
                // getProbeName returns "" rather than null, so isEmpty is enough here. A non-empty
                // name sets the custom probe properties, reloads the id map and re-reads
                // trayIconExeName, e.g. probe "P1" gives the standard probe base name followed by
                // "-P1.exe".
                if (!probeName.isEmpty()) {
                    setCustomProbeName();
                    reloadTrayIconIds();
                    trayIconExeName = getTrayIconExeName();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "checkAndRenameProbeTrayIcon() :: Exception while setting custom probe name ", e);
            }
            // The id check uses the reloaded map, which holds the custom name under the same id as
            // its standard probe executable.
            if (trayIconExeName != null && trayIconExists && trayIconIds.containsKey(trayIconExeName)) {
                if (trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) || trayIconExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName"))) {
                    // The file to rename is the standard probe executable that matches the custom
                    // property set, one for each of the two custom properties.
                    File trayIconModified = trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) ? new File(FileConstants.BIN_DIR + "OpManagerProbeTrayIcon.exe") : new File(FileConstants.BIN_DIR + "OpManagerNexusProbeTrayIcon.exe");
                    if (trayIconModified.exists()) {
                        LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Going to rename probetrayicon ");
                        // delete also returns false when no file of the target name exists yet,
                        // which leads into the stop and kill path for the matching proType values.
                        boolean delete = new File(FileConstants.BIN_DIR + trayIconExeName).delete();
                        if (!delete) {
                            LOGGER.log(Level.SEVERE, "checkAndRenameProbeTrayIcon() :: Failed to delete existing tray icon exe : ", trayIconExeName);
                            // A null proType makes equalsIgnoreCase throw, and the outer catch
                            // then logs and ends the method without renaming.
                            if(System.getProperty("proType").equalsIgnoreCase("OPMMSP") || System.getProperty("proType").equalsIgnoreCase("RMM")){
                                // Will reach this point only if a file operation has failed to delete the file
                                // Stop trayIcon and retry file delete
                                LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Attempting to stop MSP probe tray icon : ", trayIconExeName);
                                stopTrayIcon(trayIconExeName);
                                delete = new File(FileConstants.BIN_DIR + trayIconExeName).delete();
                                LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Delete result after stopping trayIcon  : ", delete);
                                if(!delete) {
                                    LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Going to check and terminate tray icon process : ", trayIconExeName);
                                    killProcess(trayIconExeName);
                                    delete = new File(FileConstants.BIN_DIR + trayIconExeName).delete();
                                    LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Delete result after killing trayIcon : ", delete);
                                }
                            }
                        }
                        // On Windows renameTo fails when the target still exists, which is why the
                        // delete, stop and kill attempts come first.
                        boolean result = trayIconModified.renameTo(new File(FileConstants.BIN_DIR + trayIconExeName));
                        LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Rename result : " + result);
                        // The touch file lets a later step refresh the allowed list with the new
                        // executable name; it is written only after a successful rename.
                        if (result && (trayIconExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName")) || trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")))) {
                            Properties trayIconWhiteListProps = new Properties();
                            trayIconWhiteListProps.setProperty("trayIconName", trayIconExeName);
                            File whiteListTouchFile = new File(FileConstants.CONF_ACTUALDIR + "whiteListTouchFile.properties");
                            storeFile(whiteListTouchFile, trayIconWhiteListProps, "#This is a touch file to trigger the whitelist update for probe tray icon update");
                            LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Touch file created for whitelist update.");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "checkAndRenameProbeTrayIcon() :: Exception occurred ", ex);
        }
    }
    
    /**
     * Reads FailOverDetails into Properties whose values are nested Properties, keyed "Primary
     * Server" or "Secondary Server" from ServerMode matched without case. Rows with any other mode
     * are dropped, and a later row of the same mode replaces an earlier one. Any error is logged
     * and the entries gathered so far are returned.
     */
    public static Properties getFailoverDetails(boolean retrievePPMStatus)
    {
    	Connection conn = null;
    	Properties p = new Properties();
    	PreparedStatement stmt = null;
        ResultSet rs = null;
    	String query = "Select * from FailOverDetails";
    	
    	// Product id 1 or 6 with context 2 or 6 restricts the rows to the ID of the Region managed
    	// object; every other setup asks for ID -1.
    	if((FrameworkUtil.getProductId() == 1 || FrameworkUtil.getProductId() == 6) && (FrameworkUtil.getProductContext() == 2 || FrameworkUtil.getProductContext() == 6)) {
            query += " where ID = (Select MOID from ManagedObject where TYPE = 'Region')";
        } else{
            query += " where ID = -1";
        }
        
    	try
    	{
    		conn = RelationalAPI.getInstance().getConnection();
    		stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while(rs.next())
            {
               
                Properties temp = new Properties();
                // Properties rejects null values, so a null ServerMode, HostName, Protocol or
                // PortNumber throws here; the catch logs it and the rows read before it are kept.
                temp.setProperty("Servertype", rs.getString("ServerMode"));
                temp.setProperty("Host", rs.getString("HostName"));
                temp.setProperty("Protocol", rs.getString("Protocol"));
                temp.setProperty("Port", rs.getString("PortNumber"));
                
                String status = rs.getString("Status");
                // Status is kept as "Active" or "Standby" when it matches without case; null or
                // any other value becomes "Down".
                if(status != null && status.equalsIgnoreCase("ACTIVE"))
                {
                	temp.setProperty("Status", "Active");
                }
                else if(status != null && status.equalsIgnoreCase("STANDBY"))
                {
                	temp.setProperty("Status", "Standby");
                }
                else
                {
                	temp.setProperty("Status", "Down");
                }
                temp.setProperty("Id", ""+rs.getLong("ID"));
                if(retrievePPMStatus)
                {
                	// PPMSTATUS is read only when asked for, so a missing column fails only those
                	// calls.
                	temp.setProperty("PPMSTATUS", rs.getString("PPMSTATUS"));
                }
                String serverMode = rs.getString("ServerMode");
                if(serverMode != null && serverMode.equalsIgnoreCase("Primary"))
                {
                	p.put("Primary Server", temp);
                }
                else if(serverMode != null && serverMode.equalsIgnoreCase("Standby"))
                
                {
                	p.put("Secondary Server", temp);
                }
            }
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getFailoverDetails() :: "
                    + "Exception occurred while retrieving FailOverDetails ",e);
    	}finally {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getFailoverDetails() :: "
                    + "Exception occurred while closing Resultset ",ex);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getFailoverDetails() :: "
                    + "Exception occurred while closing Statement ",ex);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getFailoverDetails() :: "
                    + "Exception occurred while closing Connection ",ex);
        }
        }
    	return p;
    }

    /**
     * Returns the known tray executable names, all of them or, with isFileExist, only those
     * present in bin; null only when the map is empty.
     */
    public List<String> getTrayIconList(boolean isFileExist) {
        Set<String> trayIconSet = getTrayIcons();
        if (trayIconSet != null && !trayIconSet.isEmpty()) {
            List<String> trayIconList = new ArrayList<>();
            if (isFileExist) {
                for (String trayExeName : trayIconSet) {
                    if (new File(FileConstants.BIN_DIR + trayExeName).exists()) {
                        trayIconList.add(trayExeName);
                    }
                }    
            } else {
                trayIconList.addAll(trayIconSet);
            }
            return trayIconList;
        }
        return null;
    }

    /**
     * The same stop request as stopTrayIcon, without the taskkill that follows it, so a process
     * that ignores the batch stop keeps running.
     */
    public void stopTrayIconProcess(String trayExeName){
        if(!isWindows){
            return;
        }
        File trayIconFile = new File(FileConstants.BIN_DIR + trayExeName);
        if(!trayIconFile.exists()){
            LOGGER.log(Level.INFO, "Skipping stopTrayIcon() as " + trayExeName + " file does not exists.");
            return;
        }
        final List<String> command = new ArrayList<>();
        command.add(FileConstants.BIN_DIR + "trayIcon.bat");
        command.add("-stop");
        if(trayExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName")) || trayExeName.equalsIgnoreCase(System.getProperty("opmNexusCustomProbeTrayIconName"))){
            LOGGER.log(Level.INFO, "Multi-instance probe : Stopping : " + trayExeName);
            command.add(String.valueOf(trayIconIds.get(trayExeName)));
            command.add(getProbeName());
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
        } else {
            LOGGER.log(Level.INFO, "Stopping "+ trayExeName);
            command.add(String.valueOf(trayIconIds.get(trayExeName)));
            runCommand(command, (PureUtils.rootDir + File.separator + "bin"));
        }
    }

    /**
     * Returns the probe name, never null. For proType OPMMSP or RMM, a non-empty display name
     * system property wins; otherwise the trimmed DMSID of the last Details element in the server
     * details XML is used; otherwise "". The XML is read even when the property wins.
     */
    public static String getProbeName() {
        String probeName = null;
        try {
            File file = new File(FileConstants.NOCSERVERDETAILS_XML);
            Element root = XmlParseUtil.getXmlDocument(file);
            if (root != null) {
                NodeList list = root.getElementsByTagName("Details");
                int len = list.getLength();
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elt = (Element) node;
                        // Each Details element overwrites the previous value, so the last one
                        // counts, and a missing DMSID attribute gives "".
                        probeName = elt.getAttribute("DMSID").trim();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getProbeName() :: "
                    + "Exception occurred while getting ProbeName from NOCServerDetails.xml ",e);
        }

        try {
            String mspProbeDisplayName = System.getProperty("msp.probe.tray.display.name");
            if ((System.getProperty("proType","").equalsIgnoreCase("OPMMSP") || System.getProperty("proType","").equalsIgnoreCase("RMM")) && (mspProbeDisplayName != null && !mspProbeDisplayName.isEmpty())) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.getProbeName() :: "
                        + "Returning probe display name from system property : {0} ",mspProbeDisplayName);
                return mspProbeDisplayName;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.getProbeName() :: "
                    + "Exception occurred while getting MSP probe display name ",e);
        }

        return probeName != null ? probeName : "";
    }

    /**
     * Deletes every file in the tree but keeps all folders; a file that cannot be deleted is
     * marked to be deleted when the JVM exits. Missing folders and errors are only logged.
     */
    private void deleteFiles(File dir) {
        try {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.deleteFiles() :: "
                    + "Cleaning up the directory [ {0} ]",dir.getAbsolutePath());
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteFiles(file);
                        } else {
                            if (!file.delete()) {
                                LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.deleteFiles() :: "
                                        + "The file [ {0} ] has been failed to delete. Hence marking for delete on exit",file.getAbsolutePath());
                                file.deleteOnExit();
                            }
                        }
                    }
                }
            }
            else{
                LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.deleteFiles() :: "
                        + "The directory to be cleaned up does not exists");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.deleteFiles() :: "
                    + "Exception occurred while deleting the files ",e);
        }
    }

    public static void setAuditDetails(String homeDir){
        File file = new File(homeDir + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs");
        if (!file.exists()) {
            try {
                // mkdirs runs while the log arguments are built, so the folder is created whatever
                // the log level; removing this log call would also remove the creation.
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.setAuditDetails() ::"
                        + " Trying to create directory: {0} status: {1}",new Object[]{file.getAbsolutePath(), file.mkdirs()});
            } catch (Exception exception){
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.setAuditDetails() :: "
                        + "Exception while creating directory ",exception);
            }
        }
        File auditFilePath = new File(homeDir + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs" + File.separator + "itomproductupgrade.csv");
        if (!auditFilePath.exists()) {
            try {
                // createNewFile likewise runs while the log arguments are built, and it creates
                // the CSV only when no file exists.
                LOGGER.log(Level.INFO,"OpmPostInvocationUtil.setAuditDetails() :: Trying to create csv file: {0}  status: {1} "
                        ,new Object[]{auditFilePath.getAbsolutePath(), auditFilePath.createNewFile()});
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.setAuditDetails() :: "
                        + "Exception while creating file for ppm audit",exception);
            }
        }
    }

    /**
     * Uses Commons IO to copy the whole folder tree, creating destPath if needed and replacing
     * same-named files; failures are logged and not thrown.
     */
    public static void copyAuditLogs(String srcPath,String destPath){
        try{
            LOGGER.log(Level.INFO,"OpmPostInvocationUtil.copyAuditLogs() :: Going to copy audit log file.");
            File srcDir = new File(srcPath);
            File destDir = new File(destPath);
            FileUtils.copyDirectory(srcDir,destDir);
            LOGGER.log(Level.INFO,"OpmPostInvocationUtil.copyAuditLogs() :: copied successfully.");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while trying to copy the upgrade audit file ",e);
        }
    }

    /**
     * Appends one line, the timestamp, "; ", then the message, to the audit CSV, but only when the
     * file already exists, so setAuditDetails must run first. The message is written unescaped, so
     * a semicolon or newline inside it adds fields or lines.
     */
    public static void writeToCSV(String auditMessage) {
        try {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.writeToCSV() :: Going to write audit message : {0}", auditMessage);
            File auditFile = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs" + File.separator + "itomproductupgrade.csv");
            if (auditFile.exists()) {
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedWriter(new FileWriter(auditFile, true));
                    bufferedWriter.write(new Timestamp(System.currentTimeMillis()) + "; " + auditMessage + "\n");
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.writeToCSV() :: Exception occured while trying to  writing in csv ", exception);
                } finally {
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                    } catch (Exception exception) {
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.writeToCSV() :: Exception occured while trying to  writing in csv ", exception);
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.writeToCSV() :: CSV File does not exists : {0}", auditFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.writeToCSV() :: Exception occured while trying to write in csv ", e);
        }
    }

    /**
     * For each of three starter scripts, moves bin/name_bkp back to bin/name only when bin/name is
     * absent, so a script already in place is never replaced. With canRevertJRE true it then
     * copies Patch/jre_bkp into jre_new, merging into any existing jre_new.
     */
    public void renameUpdatedChanges(boolean canRevertJRE) {
        List<String> starterScripts = new ArrayList<>();
        starterScripts.add("OpManagerService.bat");
        starterScripts.add("run.sh");
        starterScripts.add("na_service");
        for (String fileName : starterScripts) {
            File originalFile = new File(FileConstants.BIN_DIR + File.separator + fileName + "_bkp");
            File renamedFile = new File(FileConstants.BIN_DIR + File.separator + fileName);
            // An existing script wins over its backup, so running this again does not undo a later
            // change to the script.
            if (renamedFile.exists()) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Starter script already exists at {0}", renamedFile.getAbsolutePath());
            } else {
                try {
                    if (originalFile.exists()) {
                        Files.move(originalFile.toPath(), renamedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Renamed starter script {0} to {1}", new Object[]{renamedFile.getName(), fileName});
                    } else {
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Backup starter script does not exists at {0}", originalFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.renameUpdatedChanges() :: Error while renaming starter script. ", e);
                }
            }
        }
        if (canRevertJRE) {
            File jreBkpDir = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "jre_bkp");
            File jreNewDir = new File(PureUtils.rootDir + File.separator + "jre_new");
            if (jreBkpDir.exists()) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Going to copy jre_bkp to jre_new.");
                try {
                    FileUtils.copyDirectory(jreBkpDir, jreNewDir);
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Copied jre_bkp to jre_new.");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.renameUpdatedChanges() :: Error while copying jre_bkp to jre_new. ", e);
                }
            } else {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: jre_bkp directory does not exists at {0}", jreBkpDir.getAbsolutePath());
            }
        } else {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.renameUpdatedChanges() :: Skipping JRE revert as canRevertJRE is false.");
        }
    }


    /**
     * Moves a single file.
     */
    private boolean moveFile(File sourceFile, File destDir) {
        // The home check uses canonical paths, so ".." segments and links are resolved before the
        // prefix test, as in copyFile.
        try {
            String canonicalHome = new File(PureUtils.rootDir).getCanonicalPath();
            String canonicalSource = sourceFile.getCanonicalPath();
            String canonicalDest = destDir.getCanonicalPath();
            if (!canonicalSource.startsWith(canonicalHome) || !canonicalDest.startsWith(canonicalHome)) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFileWithRetries() :: "
                        + "Source or Destination path validation failed. Source :: {0} Destination :: {1}",new Object[]{canonicalSource,canonicalDest});
                return false;
            }
            if (!sourceFile.exists()) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFile() :: Source file does not exist: {0}", sourceFile.getAbsolutePath());
                return false;
            }
            // A missing destination folder is created with all parents; if that fails the move is
            // not tried.
            if (!destDir.exists()) {
                boolean dirCreated = destDir.mkdirs();
                if (!dirCreated) {
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFile() :: Failed to create destination folder: {0}", destDir.getAbsolutePath());
                    return false;
                }
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.moveFile() :: Destination folder created: {0}", destDir.getAbsolutePath());
            }
            // The file keeps its own name inside destDir and replaces any file already there of
            // that name.
            File destFile = new File(destDir, sourceFile.getName());
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.moveFile() :: Successfully moved file from {0} to {1}", new Object[]{sourceFile.getAbsolutePath(), destFile.getAbsolutePath()});
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFile() :: Failed to move file from {0} to {1}", new Object[]{sourceFile.getAbsolutePath(), destDir.getAbsolutePath()});
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFile() :: Exception: ", e);
            return false;
        }
    }

    /**
     * Retry wrapper around moveFile().
     */
    public boolean moveFileWithRetries(File sourceFile, File destDir,
                                       int attemptsLeft, long sleepMillis) {
        // The prefix check here uses server.home, while moveFile checks against PureUtils.rootDir,
        // so both must hold for the move to happen; a null server.home makes new File throw, and
        // the catch returns false.
        String homeDirPath = System.getProperty("server.home");
        try {
            String canonicalHome = new File(homeDirPath).getCanonicalPath();
            String canonicalSource = sourceFile.getCanonicalPath();
            String canonicalDest = destDir.getCanonicalPath();
            if (!canonicalSource.startsWith(canonicalHome) || !canonicalDest.startsWith(canonicalHome)) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFileWithRetries() :: "
                        + "Source or Destination path validation failed. Source :: {0} Destination :: {1}",new Object[]{canonicalSource,canonicalDest});
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFileWithRetries() ::"
                    + " Failed to validate paths for traversal check",e);
            return false;
        }
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.moveFileWithRetries() ::"
                + " Attempting to move {0} -> {1}, attemptsLeft={2}", new Object[]{sourceFile.getAbsolutePath(), destDir.getAbsolutePath(), attemptsLeft});
        // Calls moveFile once per attempt; a false result leads to the retry branch below.
        boolean moved = moveFile(sourceFile, destDir);
        if (moved) {
            return true;
        }
        // Counts down by recursion: attemptsLeft 5 with sleepMillis 10000 gives up to five moves
        // and four pauses, about 40 seconds of waiting; 1 or less gives a single try.
        if (attemptsLeft > 1) {
            try {
                // An interrupt during the pause stops all further retries and returns false.
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFileWithRetries() :: "
                        + "Interrupted during retry sleep for {0}",sourceFile.getAbsolutePath());
                return false;
            }
            return moveFileWithRetries(sourceFile, destDir, attemptsLeft - 1, sleepMillis);
        }
        LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveFileWithRetries() ::"
                + " All attempts exhausted. Failed to move {0} -> {1}", new Object[]{sourceFile.getAbsolutePath(), destDir.getAbsolutePath()});
        return false;
    }

    /**
     * Copy a file with retries.
     * @param sourceFile the file to copy
     * @param destFile  the destination file
     * @param attemptsLeft  the number of attempts left
     * @param sleepMillis the time to sleep between attempts
     * @return true if the copy was successful, false otherwise
     */
    public boolean copyFileWithRetries(File sourceFile, File destFile,
                                       int attemptsLeft, long sleepMillis) {
        // Same server.home check as moveFileWithRetries; a failed check or a null server.home
        // returns false without copying.
        String homeDirPath = System.getProperty("server.home");
        try {
            String canonicalHome = new File(homeDirPath).getCanonicalPath();
            String canonicalSource = sourceFile.getCanonicalPath();
            String canonicalDest = destFile.getCanonicalPath();
            if (!canonicalSource.startsWith(canonicalHome) || !canonicalDest.startsWith(canonicalHome)) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.copyFileWithRetries() :: Source or Destination path validation failed. Source :: {0} Destination :: {1}",new Object[]{canonicalSource,canonicalDest});
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.copyFileWithRetries() ::"
                    + " Failed to validate paths for traversal check",e);
            return false;
        }
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFileWithRetries() ::"
                + " Attempting to copy {0} -> {1}, attemptsLeft={2}", new Object[]{sourceFile.getAbsolutePath(), destFile.getAbsolutePath(), attemptsLeft});
        try {
            // Creates any missing parent folders of the destination before each copy, and
            // REPLACE_EXISTING replaces an existing destination file.
            Files.createDirectories(destFile.toPath().getParent());
            Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Retries by recursion with one less attempt after sleeping, so attemptsLeft 3 means
            // at most three copies and two pauses.
            if (attemptsLeft > 1) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.copyFileWithRetries() ::"
                            + " Interrupted during retry sleep for {0}",sourceFile.getAbsolutePath());
                    return false;
                }
                return copyFileWithRetries(sourceFile, destFile, attemptsLeft - 1, sleepMillis);
            }
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.copyFileWithRetries() ::"
                    + " All attempts exhausted. Failed to move {0} -> {1}", new Object[]{sourceFile.getAbsolutePath(), destFile.getAbsolutePath()});
            return false;
        }
    }

    /**
     * On Windows, puts back the tray executables listed in Patch/trayIconState.properties, mapped
     * name to "true" or other, moving each from TrayIconsBkp into bin. It then starts the icon
     * named by trayIconName when its saved value is "true". The backup folder and the state file
     * are deleted afterwards, even when a move failed.
     */
    public void restoreTrayIcon() {
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going to restore trayIcon to its oldstate (before backup) ");
        if (!isWindows) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Returning , since operating system is not windows");
            return;
        }
        String destPath = FileConstants.PATCH_DIR + "trayIconState.properties";
        File trayIconStateFile = new File(destPath);
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: TrayIconState.properties {0}", destPath);
        if (!trayIconStateFile.exists()) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Returning , since trayIconState.properties is does not exists");
            return;
        }
        Properties trayIconStateprops = new Properties();
        try (FileInputStream fis = new FileInputStream(trayIconStateFile)) {
            trayIconStateprops.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Error in loading trayIconState.properties :: ", e);
            return;
        }
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Initial state of trayIcon :: {0}", trayIconStateprops);
        // An empty state file means there is nothing to restore; it and the backup folder are then
        // left in place.
        if (trayIconStateprops.isEmpty()) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Returning since trayIconState list is empty :: {0}", trayIconStateprops);
            return;
        }
        for (Map.Entry<Object, Object> entry : trayIconStateprops.entrySet()) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going to move trayIcon :: {0}", entry.getKey());
            moveTrayIcons((String) entry.getKey());
        }
        boolean isTrayIconSysPropTemporarilySet = false;
        // Without trayIconName the start step below could not match any entry, so a name is set
        // for this run and the id map is reloaded to include it.
        if (System.getProperty("trayIconName") == null) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going to set trayIconName temporarily since it is not available");
            setTrayIconSysProp();
            loadTrayIconIds();
            isTrayIconSysPropTemporarilySet = true;
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: trayIconName system property is set : {0}", isTrayIconSysPropTemporarilySet);
        }
        for (Map.Entry<Object, Object> entry : trayIconStateprops.entrySet()) {
            // Only the entry equal to trayIconName can trigger a start, and only when its saved
            // value is exactly "true".
            if (entry.getKey().equals(System.getProperty("trayIconName"))) {
                if (entry.getValue().equals("true")) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going start trayIcon : {0}", entry.getKey());
                    trayIcon("start");
                }
            }
        }

        // Only properties this method set itself are cleared; a trayIconName present before the
        // call is left alone.
        if (isTrayIconSysPropTemporarilySet) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going to clear temporarily set trayicon system properties.");
            System.clearProperty("trayIconName");
            if (System.getProperty("opmCustomProbeTrayIconName") != null) {
                System.clearProperty("opmCustomProbeTrayIconName");
            }
            if (System.getProperty("opmNexusCustomProbeTrayIconName") != null) {
                System.clearProperty("opmNexusCustomProbeTrayIconName");
            }
        }
        try {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Going delete trayIcon backup directory : {0}", FileConstants.PATCH_DIR + "TrayIconsBkp");
            deleteDirectory(FileConstants.PATCH_DIR + "TrayIconsBkp");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreTrayIconOperation() :: Error occurred while deleting TrayIconsBkp folder :", e);
        }
        deleteFile(destPath);
    }

    /**
     * Moves one tray executable from the Patch/TrayIconsBkp folder under server.home into bin with
     * retries. Paths are built from server.home but checked against PureUtils.rootDir, so both
     * must point inside the same install.
     */
    private void moveTrayIcons(String trayExeName) {
        try {
            // Source folder: Patch/TrayIconsBkp
            File backupFile = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "TrayIconsBkp" + File.separator + trayExeName);
            // Destination folder: bin
            File binDir = new File(System.getProperty("server.home") + File.separator + "bin");
            String canonicalHome = new File(PureUtils.rootDir).getCanonicalPath();
            String canonicalBinDir = binDir.getCanonicalPath();
            String canonicalBackupFile = backupFile.getCanonicalPath();
            if (!canonicalBinDir.startsWith(canonicalHome) || !canonicalBackupFile.startsWith(canonicalHome)) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.moveTrayIcons() :: Source or destination is outside product home directory. Source : {0} Destination : {1}", new Object[]{canonicalBinDir, canonicalBackupFile});
                return;
            }

            // Retry count and delay come from system properties, 5 tries and 10000 ms by default;
            // a non-numeric value throws NumberFormatException, which the catch logs, and no move
            // is made.
            int trayIconMoveRetry = Integer.parseInt(System.getProperty("upgrade.trayicon.move.retry", "5"));
            long trayIconMoveDelay = Long.parseLong(System.getProperty("upgrade.trayicon.move.delay.millis", "10000"));

            // Retry-enabled move
            boolean restored = moveFileWithRetries(backupFile, binDir, trayIconMoveRetry, trayIconMoveDelay);
            if (restored) {
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreTrayIcons() :: Successfully restored TrayIcon : {0} to {1}",new Object[]{trayExeName, binDir.getAbsolutePath()});
            } else {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreTrayIcons() :: Failed to restore TrayIcon : {0} from backup at {1}", new Object[]{trayExeName, backupFile.getAbsolutePath()});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreTrayIcons() :: Exception while restoring tray icon {0}", trayExeName);
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreTrayIcons() :: Exception :: ", e);
        }
    }


    /**
     * Picks the tray executable name from the product flags and context and stores it in
     * trayIconName; when no flag matches, nothing is set. For probe contexts a probe-specific
     * executable found in bin wins and is also saved in the matching custom probe property, e.g.
     * probe "P1" with the base name plus "-P1.exe" present.
     */
    public void setTrayIconSysProp() {
        String trayIconName = null;
        // The flags are tested in this order and the first true one decides, so a setup with
        // several flags set follows the earliest branch.
        if (FrameworkUtil.isOPM) {
            if ((FrameworkUtil.getProductContext() == 1) || (FrameworkUtil.getProductContext() == 5)) {
                trayIconName = "OpManagerCentralTrayIcon.exe";
            } else if ((FrameworkUtil.getProductContext() == 2) || (FrameworkUtil.getProductContext() == 6)) {
                String probeName = getProbeName();
                if (new File(FileConstants.BIN_DIR + "OpManagerProbeTrayIcon-" + probeName + ".exe").exists()) {
                    trayIconName = "OpManagerProbeTrayIcon-" + probeName + ".exe";
                    System.setProperty("opmCustomProbeTrayIconName", trayIconName);
                } else {
                    trayIconName = "OpManagerProbeTrayIcon.exe";
                }
            } else {
                trayIconName = "OpManagerTrayIcon.exe";
            }
        } else if (FrameworkUtil.isOPMPLUS) {
            // The build number threshold matches loadTrayIconIds, so the central or probe name
            // chosen here is one the reloaded map contains.
            String productName = PostInvocationUtil.getInstance().getCurrentBuildNumber() < 128720 ? "Plus" : "Nexus";
            if(FrameworkUtil.getProductContext() == 1) {
                trayIconName = "OpManager"+productName+"CentralTrayIcon.exe";
            } else if (FrameworkUtil.getProductContext() == 2) {
                String probeName = getProbeName();
                if (new File(FileConstants.BIN_DIR + "OpManager"+productName+"ProbeTrayIcon-" + probeName + ".exe").exists()) {
                    trayIconName = "OpManager"+productName+"ProbeTrayIcon-" + probeName + ".exe";
                    System.setProperty("opmNexusCustomProbeTrayIconName", trayIconName);
                } else {
                    trayIconName = "OpManager"+productName+"ProbeTrayIcon.exe";
                }
            } else {
                trayIconName = "OpManagerTrayIcon.exe";
            }

        } else if (FrameworkUtil.isRMM && (FrameworkUtil.getProductContext() == 1)) {
            String probeName = getProbeName();
            if (new File(FileConstants.BIN_DIR + "OpManagerProbeTrayIcon-" + probeName + ".exe").exists()) {
                trayIconName = "OpManagerProbeTrayIcon-" + probeName + ".exe";
                System.setProperty("opmCustomProbeTrayIconName", trayIconName);
            } else {
                trayIconName = "OpManagerProbeTrayIcon.exe";
            }
        } else if (FrameworkUtil.isFWA || FrameworkUtil.isFWADistributed) {
            trayIconName = "FirewallAnalyzerTrayIcon.exe";
        } else if (FrameworkUtil.isNCM) {
            if (FrameworkUtil.getProductContext() == 1) {
                trayIconName = "NCMCentralTrayIcon.exe";
            } else if (FrameworkUtil.getProductContext() == 2) {
                trayIconName = "NCMProbeTrayIcon.exe";
            } else {
                trayIconName = "NetworkConfigurationManagerTrayIcon.exe";
            }
        } else if (FrameworkUtil.isNetFlow) {
            trayIconName = "NetFlowAnalyzerTrayIcon.exe";
        } else if (FrameworkUtil.isOpUtils) {
            trayIconName = "OpUtilsTrayIcon.exe";
        }
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.setTrayIconSysProp() :: trayIconName :: {0}", trayIconName);
        if (trayIconName != null) {
            System.setProperty("trayIconName", trayIconName);
        }
    }

    /**
     * Sets the custom probe and trayIconName properties to the standard probe base name plus "-",
     * the probe name and ".exe". isOPM and isRMM use one base name; isOPMPLUS always uses the
     * newer base name whatever the build, unlike setTrayIconSysProp. An empty probe name or any
     * other product leaves the properties unchanged.
     */
    private void setCustomProbeName() {
        try {
            String probeName = getProbeName();
            LOGGER.log(Level.INFO, "setCustomProbeName() :: Going to set custom probe name probeName :: {0}", probeName);
            if (probeName.isEmpty()) {
                LOGGER.log(Level.INFO, "setCustomProbeName(): Probe name empty. returning false");
                return;
            }
            if (FrameworkUtil.isOPM || FrameworkUtil.isRMM) {
                LOGGER.log(Level.INFO, "setCustomProbeName(): Returning since setup is OPM Probe");
                System.setProperty("opmCustomProbeTrayIconName", "OpManagerProbeTrayIcon-" + probeName + ".exe");
                System.setProperty("trayIconName", "OpManagerProbeTrayIcon-" + probeName + ".exe");
                return;
            }

            if (FrameworkUtil.isOPMPLUS) {
                LOGGER.log(Level.INFO, "setCustomProbeName(): Returning since setup is OPMPlus Probe");
                System.setProperty("opmNexusCustomProbeTrayIconName", "OpManagerNexusProbeTrayIcon-" + probeName + ".exe");
                System.setProperty("trayIconName", "OpManagerNexusProbeTrayIcon-" + probeName + ".exe");
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "setCustomProbeName() :: Exception while setting custom probe name ", e);
        }
    }

    /**
     * Empties the TrayIconsBkp folder of files, leaving its folders, and deletes the tray state
     * file, marking either for deletion at JVM exit when deletion fails.
     */
    public void cleanUpTrayIconBackup() {
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.cleanUpTrayIconBackup() :: Cleaning up trayIcon backup directory and its properties file if exists.");
        try {
            File backupDir = new File(FileConstants.PATCH_DIR + "TrayIconsBkp");
            File trayIconProps = new File(FileConstants.PATCH_DIR + "trayIconState.properties");
            deleteFiles(backupDir);
            if (trayIconProps.exists()) {
                if (trayIconProps.delete()) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.cleanUpTrayIconBackup() :: Deleted trayIconState.properties file successfully.");
                } else {
                    LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.cleanUpTrayIconBackup() :: Failed to delete trayIconState.properties file. Hence marking for delete on exit.");
                    trayIconProps.deleteOnExit();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.cleanUpTrayIconBackup() :: Exception occurred while cleaning up tray icon backup ", e);
        }
    }


    /**
     * Only for isOPMPLUS setups: rewrites the default brand properties file, replacing every
     * "Plus" in lines that start with productName= or trayDisplayName=. Other lines are kept. A
     * second run finds nothing to replace and rewrites the same content.
     */
    public void updateDefaultBrandPropsForNexus() {
        try {
            if (!FrameworkUtil.isOPMPLUS) {
                return;
            }
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateDefaultBrandPropsForNexus() :: Updating default brand properties for Nexus setup.");
            File brandPropsFile = new File(FileConstants.DEFAULTBRANDPROP_PROPERTIES);
            if (brandPropsFile.exists()) {
                StringBuilder buffer = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new FileReader(brandPropsFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("productName=")) {
                            line = line.replace("Plus", "Nexus");
                            buffer.append(line);
                        } else if (line.startsWith("trayDisplayName=")) {
                            line = line.replace("Plus", "Nexus");
                            buffer.append(line);
                        } else {
                            buffer.append(line);
                        }
                        // Lines are joined with the platform separator, so the file's line endings
                        // become the local form and a final newline is added.
                        buffer.append(System.lineSeparator());
                    }
                }
                // The file is written only after the whole read succeeded, so a read error leaves
                // it untouched.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(brandPropsFile))) {
                    writer.write(buffer.toString());
                }
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateDefaultBrandPropsForNexus() :: " +
                        "Successfully updated default brand properties for Nexus.");
            } else{
                LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.updateDefaultBrandPropsForNexus() :: DefaultBrandProps.properties not found.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateDefaultBrandPropsForNexus() :: Exception occurred while updating default brand properties for Nexus ", e);
        }
    }

    /**
     * Rewrites brandProps_opmplus.properties, changing only two lines that must match exactly: the
     * product name line has "Plus" replaced, the support email line has lowercase "plus" replaced.
     * A line with extra spaces or another value is left as is.
     */
    public void updateBrandPropsForNexusUpgrade() {
        try{
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateBrandPropsForNexusUpgrade() :: Updating brandProps_opmplus.properties for Nexus upgrade.");
            String brandPropsPath = FileConstants.CONF_DIR + "brandProps_opmplus.properties";
            File brandPropsFile = new File(brandPropsPath);
            if(!brandPropsFile.exists()){
                LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.updateBrandPropsForNexusUpgrade() :: brandProps_opmplus.properties not found.");
                return;
            }
            StringBuilder buffer = new StringBuilder();
            try(BufferedReader reader = new BufferedReader(new FileReader(brandPropsFile))){
                String line = null;
                while((line = reader.readLine())!= null){
                    if (line.equals("productName=OpManager Plus")) {
                        line = line.replace("Plus", "Nexus");
                        buffer.append(line);
                    } else if (line.equals("supportEmail=productplus-support@vendor.example")) {
                        line = line.replace("plus", "nexus");
                        buffer.append(line);
                    } else {
                        buffer.append(line);
                    }
                    buffer.append(System.lineSeparator());
                }
            }
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(brandPropsFile))){
                writer.write(buffer.toString());
            }
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateBrandPropsForNexusUpgrade() :: Successfully updated brandProps_opmplus.properties for Nexus.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateBrandPropsForNexusUpgrade() :: Exception occurred while updating brandProps_opmplus.properties for Nexus upgrade ", e);
        }
    }

    /**
     * Rewrites the wrapper configuration so the service names, display names and descriptions use
     * the newer brand word. Prefix matches keep any suffix after the matched text, the two
     * bare-name lines must match exactly, and description lines holding "Plus" anywhere have each
     * occurrence replaced.
     */
    public void updateWrapperConfForNexusUpgrade(){
        try {
            File wrapperConfFile = new File(FileConstants.WRAPPER_CONF_FILE);
            if(!wrapperConfFile.exists()){
                LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: {0} not found.", FileConstants.WRAPPER_CONF_FILE_NAME);
                return;
            }
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Updating {0} for Nexus upgrade.", FileConstants.WRAPPER_CONF_FILE_NAME);
            StringBuilder buffer = new StringBuilder();
            try(BufferedReader reader = new BufferedReader(new FileReader(wrapperConfFile))){
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("wrapper.ntservice.name=OpManagerPlusProbe")) {
                        buffer.append(line.replace("OpManagerPlusProbe", "OpManagerNexusProbe"));
                    } else if (line.startsWith("wrapper.ntservice.displayname=ManageEngine OpManager Plus Probe")) {
                        buffer.append(line.replace("ManageEngine OpManager Plus Probe", "ManageEngine OpManager Nexus Probe"));
                    } else if (line.startsWith("wrapper.ntservice.name=OpManagerPlusCentral")) {
                        buffer.append(line.replace("OpManagerPlusCentral", "OpManagerNexusCentral"));
                    } else if (line.startsWith("wrapper.ntservice.displayname=ManageEngine OpManager Plus Central")) {
                        buffer.append(line.replace("ManageEngine OpManager Plus Central", "ManageEngine OpManager Nexus Central"));
                    } else if (line.equals("wrapper.ntservice.name=OpManager")) {
                        buffer.append("wrapper.ntservice.name=OpManagerNexus");
                    } else if (line.equals("wrapper.ntservice.displayname=ManageEngine OpManager")) {
                        buffer.append("wrapper.ntservice.displayname=ManageEngine OpManager Nexus");
                    } else if (line.startsWith("wrapper.ntservice.description") && line.contains("Plus")) {
                        buffer.append(line.replace("Plus", "Nexus"));
                    } else {
                        buffer.append(line);
                    }
                    buffer.append(System.lineSeparator());
                }
            }
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(wrapperConfFile))){
                writer.write(buffer.toString());
            }
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Successfully updated {0} for Nexus.", FileConstants.WRAPPER_CONF_FILE_NAME);
            // The success marker is made only when isMickeyFosEnabled or isMickeyHAEnabled is a
            // true system property; createNewFile leaves an existing marker unchanged.
            if (Boolean.getBoolean("isMickeyFosEnabled") || Boolean.getBoolean("isMickeyHAEnabled")) {
                File markerToCreate = new File(FileConstants.WRAPPER_UPDATE_SUCCESS_LCK);
                try {
                    if (markerToCreate.createNewFile()) {
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Created marker file to indicate successful wrapper conf update for Nexus upgrade : {0}", FileConstants.WRAPPER_UPDATE_SUCCESS_LCK);
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Failed to create marker file to indicate successful wrapper conf update for Nexus upgrade : {0}", FileConstants.WRAPPER_UPDATE_SUCCESS_LCK);
                    LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Exception while creating marker file for successful wrapper conf update for Nexus upgrade : ", e);
                }
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Exception occurred while updating wrapper conf for Nexus upgrade ", e);
            // Any failure in reading or writing the configuration leaves a failure marker instead,
            // whatever the two Boolean system properties say.
            try {
                File markerToCreate = new File(FileConstants.WRAPPER_UPDATE_FAILURE_LCK);
                if (markerToCreate.createNewFile()) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Created marker file to indicate failure in wrapper conf update for Nexus upgrade : {0}", FileConstants.WRAPPER_UPDATE_FAILURE_LCK);
                }
            } catch (IOException ioException) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Failed to create marker file to indicate failure in wrapper conf update for Nexus upgrade : {0}", FileConstants.WRAPPER_UPDATE_FAILURE_LCK);
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updateWrapperConfForNexusUpgrade() :: Exception while creating marker file for failure in wrapper conf update for Nexus upgrade : ", ioException);
            }
        }
    }

    /**
     * Overlays the given values onto the startup properties file and writes it back. Nothing is
     * written when the file loads empty, which includes a missing or unreadable file, so this
     * never creates the file from the new keys alone.
     */
    public void updateStartupProperties(Properties startupProps) {
        try {
            File startupPropsFile = new File(FileConstants.STARTUP_PROPERTIES);
            Properties startupProperties = loadFile(startupPropsFile);
            if (!startupProperties.isEmpty()) {
                Logger.getLogger(OpmPostInvocationUtil.class.getName()).log(Level.INFO, "OpmPostInvocationUtil.updatedStartupProperties() :: "
                        + "Updating startup properties with values :: {0}", startupProps);
                for (String key : startupProps.stringPropertyNames()) {
                    String value = startupProps.getProperty(key);
                    // Keys are added or replaced one by one, and keys not in startupProps keep
                    // their stored values.
                    if (value != null) {
                        startupProperties.setProperty(key, value);
                    }
                }
                storeFile(startupPropsFile, startupProperties, "");
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.updatedStartupProperties() :: Successfully updated startup properties file with new values.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.updatedStartupProperties() :: "
                    + "Exception occurred while updating startup properties ", e);
        }
    }

    /**
     * Inserts the HA row back into Module from the backup, but only when ha.module.entry.removed
     * is "true", which loading an existing backup file sets. On success the flag is set to
     * "false", the in-memory backup is cleared and the backup file is deleted. On any failure,
     * such as a duplicate row or a database error, all three are kept so a later call can retry.
     */
    public void restoreHAModuleEntry() {
        // Loading must come first, because finding a backup file is what sets
        // ha.module.entry.removed to true for the check below.
        loadHAModuleBackupFromFile();
        if (!Boolean.getBoolean("ha.module.entry.removed")) {
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreHAModuleEntry() :: HA module entry was not removed, so no need to restore.");
            return;
        }
        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreHAModuleEntry() :: Proceeding to restore HA module entry in Module table. Backed up values: {0}", haModuleEntryBackup);
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        String insertQuery = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            insertQuery = "INSERT INTO Module (MODULE_ID, MODULEORDER, MODULENAME, VERSION_NO, ISPOPULATED) VALUES (?, ?, ?, ?, ?)";
            preparedStatement = conn.prepareStatement(insertQuery);
            // MODULE_ID and MODULEORDER must be present and numeric; a missing or malformed value
            // throws here and the backup is kept for a later call.
            preparedStatement.setLong(1, Long.parseLong(haModuleEntryBackup.getProperty("MODULE_ID")));
            preparedStatement.setInt(2, Integer.parseInt(haModuleEntryBackup.getProperty("MODULEORDER")));
            preparedStatement.setString(3, haModuleEntryBackup.getProperty("MODULENAME"));
            // VERSION_NO may be null
            String versionNo = haModuleEntryBackup.getProperty("VERSION_NO");
            if (versionNo != null) {
                preparedStatement.setString(4, versionNo);
            } else {
                // A missing VERSION_NO becomes SQL NULL typed as CHAR rather than the text "null".
                preparedStatement.setNull(4, java.sql.Types.CHAR);
            }
            // ISPOPULATED may be null
            String isPopulatedStr = haModuleEntryBackup.getProperty("ISPOPULATED");
            if (isPopulatedStr != null) {
                // Boolean.parseBoolean gives true only for "true" in any case; every other stored
                // text inserts false.
                preparedStatement.setBoolean(5, Boolean.parseBoolean(isPopulatedStr));
            } else {
                preparedStatement.setNull(5, java.sql.Types.BOOLEAN);
            }
            int insertedRows = preparedStatement.executeUpdate();
            LOGGER.log(Level.INFO, "OpmPostInvocationUtil.restoreHAModuleEntry() :: HA module entry successfully restored in Module table. Rows inserted: {0}. Values: {1}", new Object[]{insertedRows, haModuleEntryBackup});
            // Reset the flag and clear the backup properties as restoration was successful.
            System.setProperty("ha.module.entry.removed", "false");
            haModuleEntryBackup.clear();
            deleteHAModuleBackupFile();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreHAModuleEntry() :: "
                    + "Exception occurred while restoring HA module entry. Manual intervention may be required to re-add the HA module entry to the Module table. "
                    + "Backup values: " + haModuleEntryBackup, e);
        }
        finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreHAModuleEntry() :: "
                        + "Exception while closing PreparedStatement ", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.restoreHAModuleEntry() :: "
                        + "Exception while closing Connection ", e);
            }
        }
    }

    /**
     * Merges the saved HA Module row into haModuleEntryBackup and sets ha.module.entry.removed to
     * true when the file exists; existing keys are overwritten and others kept. A missing file
     * changes nothing, and a read error is only logged.
     */
    private void loadHAModuleBackupFromFile() {
        try {
            File backupFile = new File(PureUtils.rootDir + "Patch" + File.separator + "HAModuleEntryBackup.properties");
            if (backupFile.exists()) {
                try (FileInputStream fis = new FileInputStream(backupFile)) {
                    haModuleEntryBackup.load(fis);
                }
                System.setProperty("ha.module.entry.removed", "true");
                LOGGER.log(Level.INFO, "OpmPostInvocationUtil.loadHAModuleBackupFromFile() :: Backup loaded from {0}. Values: {1}", new Object[]{backupFile.getAbsolutePath(), haModuleEntryBackup});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPostInvocationUtil.loadHAModuleBackupFromFile() :: "
                    + "Exception while trying to load backup file.", e);
        }
    }

    /**
     * Deletes the saved HA Module row file after a successful restore; a failed delete marks the
     * file for deletion when the JVM exits, so a later load in this same run can still find it.
     */
    private void deleteHAModuleBackupFile() {
        try {
            File backupFile = new File(PureUtils.rootDir + "Patch" + File.separator + "HAModuleEntryBackup.properties");
            if (backupFile.exists()) {
                boolean deleted = backupFile.delete();
                if (deleted) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.deleteHAModuleBackupFile() :: Backup file deleted successfully.");
                } else {
                    LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.deleteHAModuleBackupFile() :: Failed to delete backup file. Going to delete on exit. Backup file path: {0}", backupFile.getAbsolutePath());
                    backupFile.deleteOnExit();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "OpmPostInvocationUtil.deleteHAModuleBackupFile() :: Failed to delete backup file.", e);
        }
    }
}
