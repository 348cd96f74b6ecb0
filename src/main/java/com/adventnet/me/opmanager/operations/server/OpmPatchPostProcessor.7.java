package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPatchPostProcessor extends DefaultPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    /**
     * Sets mode 755, recursively when isRecursive is set. A missing path is logged and skipped.
     * The command is run without a shell, so a path with spaces stays one argument.
     */
    private void updateFolderPermission(File fileToUpdate, boolean isRecursive) {
        if (!fileToUpdate.exists()) {
            LOGGER.log(Level.SEVERE, "updateFolderPermission() :: Skipping folder permisison update for {0} as the folder does not exists.", fileToUpdate);
            return;
        }
        Process process = null;
        List<String> folderPermissionCMD = new ArrayList<>();
        folderPermissionCMD.add("chmod");
        if (isRecursive) {
            folderPermissionCMD.add("-R");
        }
        folderPermissionCMD.add("755");
        folderPermissionCMD.add(fileToUpdate.getAbsolutePath());
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(folderPermissionCMD);
            process = processBuilder.start();
            // waitFor returns after at most 60 seconds. The success log follows whatever chmod's
            // exit status was, and the finally block kills the process if it is still running.
            process.waitFor(60L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "updateFolderPermission() :: Folder permisison updated successfully for {0}", fileToUpdate);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "updateFolderPermission() :: Exception occurred while executing folder permission update process :: ", e);
            return;
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Runs chown and then chmod on the same path, each given up to 60 seconds. A missing directory
     * is logged and skipped.
     */
    private void changeDirOwnershipAndPermission(String dirPath, String owner, String group, String permission, boolean applyRecursively) {
        if (!new File(dirPath).exists()) {
            LOGGER.log(Level.SEVERE, "changeDirOwnershipAndPermission() :: Skipping folder ownership & permisison update for {0} as the directory does not exists.", dirPath);
            return;
        }
        Process process = null;
        try {
            List<String> chownCmd = new ArrayList<String>();
            chownCmd.add("chown");
            if (applyRecursively) {
                chownCmd.add("-R");
            }
            // chown takes owner and group joined as owner:group.
            chownCmd.add(owner + ":" + group);
            chownCmd.add(dirPath);
            List<String> chmodCmd = new ArrayList<String>();
            chmodCmd.add("chmod");
            if (applyRecursively) {
                chmodCmd.add("-R");
            }
            chmodCmd.add(permission);
            chmodCmd.add(dirPath);
            ProcessBuilder processBuilder = new ProcessBuilder(chownCmd);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Changing ownership -> Command to be executed :: {0}", String.join(" ", chownCmd));
            process = processBuilder.start();
            process.waitFor(60L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Folder ownership changed successfully for {0}", dirPath);
            processBuilder = new ProcessBuilder(chmodCmd);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Changing permission -> Command to be executed :: {0}", String.join(" ", chmodCmd));
            process = processBuilder.start();
            process.waitFor(60L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "changeDirOwnershipAndPermission() :: Folder permission updated successfully for {0}", dirPath);
        }
        catch (Exception ex) {
            // Failures are only logged; callers cannot tell whether ownership or permission was
            // applied.
            LOGGER.log(Level.SEVERE, "changeDirOwnershipAndPermission() :: Exception occurred while changing ownership & permission for the directory {0} : {1}", new Object[]{dirPath, ex});
            return;
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private void addPermissionInInitPgsql() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // an absent property gives false.
        boolean isPGMigrationApplicable = Boolean.getBoolean("pg.migration.applicable");
        LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: isPGMigrationApplicable :: {0}", isPGMigrationApplicable);
        if (!isPGMigrationApplicable) {
            LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: skipping addPermissionInInitPgsql as PG migration is not applicable");
            return;
        }
        // Both system properties must be true before initPgsql.bat is touched.
        boolean grantTmpPermission = Boolean.getBoolean("grant.tmp.folder.permission.in.initpgsql");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.installPatch() :: grant.tmp.folder.permission.in.initpgsql :: {0} ", grantTmpPermission);
        if (!grantTmpPermission) {
            LOGGER.log(Level.INFO, "addPermissionInInitPgsql() :: skipping addPermissionInInitPgsql as grantTmpPermission is false");
            return;
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Going to add permission for pgsql\\tmp folder in initPgsql script for initdb.exe execution");
        // The leading tab keeps the inserted line indented like the share-grant line it follows.
        String permission = "\t%CACL_CMD% \"%DB_HOME%\\tmp\" /T /C /grant:r \"%userdomain%\\%username%\":(OI)(CI)(RX) /Q";
        String oldInitPgsqlPath = PureUtils.rootDir + File.separator + "bin" + File.separator + "initPgsql.bat";
        String newInitPgsqlPath = PureUtils.rootDir + File.separator + "bin" + File.separator + "initPgsql_tmp_per_bkp.bat";
        File oldInitPgsqlFile = new File(oldInitPgsqlPath);
        File newInitPgsqlFile = new File(newInitPgsqlPath);
        if (oldInitPgsqlFile.exists()) {
            BufferedWriter bw;
            BufferedReader br;
            // The rename runs inside the log arguments, so it happens whatever the log level is.
            // The original must be moved to the backup name first, because initPgsql.bat is
            // rebuilt by reading that backup.
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Going to rename initPgsql.bat to initPgsql_tmp_per_bkp.bat :: isRenameSuccess :: {0}", oldInitPgsqlFile.renameTo(new File(newInitPgsqlPath)));
            br = null;
            bw = null;
            try {
                // This recreates an empty initPgsql.bat at the original path after the rename.
                oldInitPgsqlFile.createNewFile();
                if (oldInitPgsqlFile.exists()) {
                    br = new BufferedReader(new FileReader(newInitPgsqlFile));
                    bw = new BufferedWriter(new FileWriter(oldInitPgsqlFile));
                    String ln = null;
                    while ((ln = br.readLine()) != null) {
                        bw.write(ln);
                        // The match ignores case and surrounding whitespace. The tmp grant is
                        // written on the line after every matching share-grant line. If nothing
                        // matches, the file is copied unchanged.
                        if (ln.trim().equalsIgnoreCase("%CACL_CMD% \"%DB_HOME%\\share\" /T /C /grant:r \"%userdomain%\\%username%\":(OI)(CI)(RX) /Q")) {
                            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: going to write pgsql\\tmp permission after the line [ {0} ], added line :: [ {1} ]", new Object[]{ln.trim(), permission});
                            bw.newLine();
                            bw.write(permission);
                            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: pgsql\\tmp folder permission added successfully.");
                        }
                        // Every copied line gets a platform line separator, including the last
                        // one.
                        bw.newLine();
                    }
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Permission for pgsql\\tmp folder in initPgsql.bat is added successfully");
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred while adding tmp folder permission in initPgsql.bat");
            }
            finally {
                try {
                    // The writer is closed before the reader so the rebuilt file is flushed, even
                    // if closing the reader fails.
                    if (bw != null) {
                        bw.close();
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred closing the BufferedWriter ", e);
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.addPermissionInInitPgsql() :: Exception occurred closing the BufferedReader ", e);
                }
            }
        }
    }

    private void doEmptyFaultSettings() {
        try {
            // Deletes FaultSettings rows selected by PROPNAME "Empty". Failure is logged and not
            // rethrown.
            DataAccess.delete(new Criteria(new Column("FaultSettings", "PROPNAME"), new String[]{"Empty"}, 1));
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.doEmptyFaultSettings() :: Exception occurred while trying to empty the table ", e);
        }
    }

    private boolean checkIsMigratedProbe() throws Exception {
        String query = "SELECT StartID FROM BatchStartID";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {
            // True only when the first StartID is below 10000000001. For example, 10000000000
            // gives true and 10000000001 gives false. An empty BatchStartID table gives false.
            return rs.next() && rs.getLong(1) < 10000000001L;
        }
    }

    private void migrateDTSTablesIdRanges() throws Exception {
        try {
            // A local PgSQL install uses the postgres superuser connection, because PostgreSQL
            // requires superuser rights to disable its internal foreign-key triggers. Other
            // databases and remote PgSQL use the normal pool connection. The superuser connection
            // is null when no postgres credential row exists.
            try (Connection conn = !ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL() ? RelationalAPI.getInstance().getConnection() : this.getSuperUserConnection()) {
                // This check opens its own pool connection rather than using conn.
                boolean isDTSConfigured = this.checkForDTSConfigured();
                // The order matters. Unique constraints go first, then the remaining constraints
                // are disabled, and only then are ids shifted, so that parent and child rows
                // updated in separate statements are not checked against each other midway. Only
                // the disabled constraints are turned back on; the dropped unique constraints are
                // not recreated here.
                if (isDTSConfigured && this.checkForIDRangeMigrationRequired()) {
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: Going to Migrate DTS tables ID ranges");
                    this.removeUniqueConstraints(conn);
                    this.removeDTSTablesConstraints(conn);
                    this.updateDTSTablesIDChanges(conn);
                    this.addDTSTablesConstraints(conn);
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: DTS tables ID Migration successfully Completed");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The stack trace goes to standard error. The thrown exception carries only this
            // message, not the original cause.
            throw new Exception("OpmPatchPostProcessor.migrateDTSTablesIdRanges() :: Exception occurred while Migrating Downtime Scheduler Tables ID range");
        }
    }

    private boolean checkForIDRangeMigrationRequired() throws Exception {
        String migrationStatus = NmsUtil.getParameter("DTS_MIGRATION_DONE");
        // Migration runs when the parameter is absent or is "false" in any case. Any other value,
        // such as "true", skips it.
        if (migrationStatus == null || migrationStatus.equalsIgnoreCase("false")) {
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkForIDRangeMigrationRequired() :: DTS ID range migration is required");
            return true;
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.checkForIDRangeMigrationRequired() :: DTS ID range migration is Not required");
        return false;
    }

    private boolean checkForDTSConfigured() throws Exception {
        LOGGER.log(Level.INFO, "checkForDTSConfigured() :: Checking if DTS is configured");
        String query = "SELECT COUNT(*) FROM MaintenanceTask";
        try {
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query);
                 ResultSet rs = stmt.executeQuery()) {
                // An empty result set counts as not configured.
                boolean isConfigured = rs.next() && rs.getInt(1) > 0;
                LOGGER.log(Level.INFO, "checkForDTSConfigured() :: DTS configured status: {0}", isConfigured);
                return isConfigured;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "checkForDTSConfigured() :: Exception occurred while checking DTS configuration", e);
            throw e;
        }
    }

    private void removeUniqueConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Starting to remove unique constraints from MaintenanceTask,OPMSchedule tables");
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule"};
        String pgsqlUniqueQuery = "SELECT conname FROM pg_catalog.pg_constraint r WHERE r.conrelid = '$TableName'::regclass AND r.contype = 'u';";
        String mssqlUniqueQuery = "SELECT i.name AS IndexName FROM sys.indexes AS i INNER JOIN sys.tables AS t ON i.object_id = t.object_id WHERE t.name = '$TableName' AND i.is_unique = 1 AND i.is_primary_key = 0;";
        // Kingbase is treated like PgSQL. Any other database gets the SQL Server catalog query.
        String uniqueQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlUniqueQuery : pgsqlUniqueQuery;
        for (String tableName : tableList) {
            // $TableName is replaced textually; the names come only from the fixed tableList
            // above.
            String tableUniqueQuery = uniqueQuery.replace("$TableName", tableName);
            try (PreparedStatement stmt = conn.prepareStatement(tableUniqueQuery);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uniqueName = rs.getString(1);
                    // Null or empty constraint names are skipped rather than producing an invalid
                    // ALTER TABLE.
                    if (uniqueName == null || uniqueName.isEmpty()) continue;
                    String dropUniqueQuery = "ALTER TABLE $TableName DROP CONSTRAINT $UniqueName";
                    dropUniqueQuery = dropUniqueQuery.replace("$TableName", tableName).replace("$UniqueName", uniqueName);
                    try (PreparedStatement dropStmt = conn.prepareStatement(dropUniqueQuery)) {
                        dropStmt.executeUpdate();
                        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Dropped unique constraint {0} from table {1}", new Object[]{uniqueName, tableName});
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "removeUniqueConstraints() :: Completed removing unique constraints from MaintenanceTask, OPMSchedule tables");
    }

    private void removeDTSTablesConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Starting to disable constraints from DTS tables");
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule", "MaintenanceDevices", "CalendarSchedule", "TaskInput"};
        // On PgSQL, DISABLE TRIGGER ALL also switches off the foreign-key enforcement triggers on
        // these tables.
        String pgsqlConstraintsQuery = "ALTER TABLE $TableName DISABLE TRIGGER ALL;";
        // On SQL Server, NOCHECK affects only foreign-key and check constraints, not unique
        // indexes, which is why removeUniqueConstraints runs first.
        String mssqlConstraintsQuery = "ALTER TABLE $TableName NOCHECK CONSTRAINT ALL;";
        for (String tableName : tableList) {
            String constraintsQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlConstraintsQuery : pgsqlConstraintsQuery;
            constraintsQuery = constraintsQuery.replace("$TableName", tableName);
            try (PreparedStatement stmt = conn.prepareStatement(constraintsQuery)) {
                stmt.executeUpdate();
                LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Disabled constraints for table {0}", tableName);
            }
        }
        LOGGER.log(Level.INFO, "removeDTSTablesConstraints() :: Completed disabling constraints from DTS tables");
    }

    private void updateDTSTablesIDChanges(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Starting to update DTS tables ID ranges");
        // Each id is shifted by StartID - 1, so with StartID 1000 an id of 5 becomes 1004. Every
        // statement adds again, so a second run shifts the ids a second time. The only guard shown
        // is the DTS_MIGRATION_DONE check.
        String[] queries = new String[]{"Update MaintenanceTask set MS_INSTANCEID = MS_INSTANCEID + (select StartID from BatchStartID) - 1", "Update MaintenanceTask set MS_MANAGE_SCHEDULEID = MS_MANAGE_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update MaintenanceTask set MS_UNMANAGE_SCHEDULEID = MS_UNMANAGE_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update MaintenanceDevices set MD_INSTANCEID = MD_INSTANCEID + (select StartID from BatchStartID) - 1", "Update OPMSchedule set S_SCHEDULEID = S_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update CalendarSchedule set CS_SCHEDULEID = CS_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update TaskInput set TI_INSTANCEID = TI_INSTANCEID + (select StartID from BatchStartID) - 1", "Update TaskInput set TI_SCHEDULEID = TI_SCHEDULEID + (select StartID from BatchStartID) - 1", "Update ElementsOnMaintenance set TASKID = TASKID + (select StartID from BatchStartID) - 1", "Update DTSMailSettings set SCHEDULEID = SCHEDULEID + (select StartID from BatchStartID) - 1", "Update GroupToScheduleMap set DOWNTIMESCHEDULEID = DOWNTIMESCHEDULEID + (select StartID from BatchStartID) - 1"};
        try {
            for (String query : queries) {
                LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Going to execute the query : " + query);
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.executeUpdate();
                }
            }
            LOGGER.log(Level.INFO, "updateDTSTablesIDChanges() :: Successfully updated DTS tables ID ranges");
        }
        catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "updateDTSTablesIDChanges() :: Exception occurred while updating DTS tables ID ranges", e);
            throw new Exception("Exception occurred while updating DTS tables ID ranges", e);
        }
    }

    private void addDTSTablesConstraints(Connection conn) throws Exception {
        LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Starting to enable constraints to DTS tables");
        String pgsqlConstraintsQuery = "ALTER TABLE $TableName ENABLE TRIGGER ALL;";
        String mssqlConstraintsQuery = "ALTER TABLE $TableName CHECK CONSTRAINT ALL;";
        String[] tableList = new String[]{"MaintenanceTask", "OPMSchedule", "MaintenanceDevices", "CalendarSchedule", "TaskInput"};
        try {
            for (String tableName : tableList) {
                String constraintsQuery = !ITOMDBParamUtil.getInstance().isPgSQL() && !ITOMDBParamUtil.getInstance().isKingbase() ? mssqlConstraintsQuery : pgsqlConstraintsQuery;
                constraintsQuery = constraintsQuery.replace("$TableName", tableName);
                LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Going to execute the query : " + constraintsQuery);
                try (PreparedStatement stmt = conn.prepareStatement(constraintsQuery)) {
                    stmt.executeUpdate();
                }
                LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: added constraints for table {0}", tableName);
            }
            LOGGER.log(Level.INFO, "addDTSTablesFKConstraints() :: Successfully enabled constraints to DTS tables");
        }
        catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "addDTSTablesFKConstraints() :: Exception occurred while enabling constraints to DTS tables", e);
            throw new Exception("Exception occurred while enabling constraints to DTS tables", e);
        }
    }

    private Connection getSuperUserConnection() {
        Connection conn = null;
        try {
            String superUserPass = null;
            SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
            sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
            // Only the credentials row for the postgres user is read; if several rows match,
            // getRow takes the first.
            sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", 0));
            DataObject dObject = DataAccess.get(sq);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("DBCredentialsAudit");
                superUserPass = (String)row.get("PASSWORD");
            }
            if (superUserPass != null) {
                // The JDBC url comes from conf/database_params.conf under the server.dir system
                // property, and the login uses the postgres user.
                Properties dbParamsProps = PersistenceInitializer.getDBProps(new File(System.getProperty("server.dir")).getAbsolutePath() + File.separator + "conf" + File.separator + "database_params.conf");
                conn = DriverManager.getConnection(dbParamsProps.getProperty("url"), "postgres", superUserPass);
            }
        }
        catch (Exception e) {
            // Any failure here leaves conn null; the exception is only printed.
            e.printStackTrace();
        }
        return conn;
    }
}
