package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.tablemigration.MACDataMigrationUtil;
import com.adventnet.netflow.tablemigration.WLCTableMigrationHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.ADCredentialHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch post-processing steps for NFA. Each public or protected method is one step and decides by
 * itself whether it applies to this install.
 */
public class NFAPatchChangesForPostProcessor {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");

    public void removeAllDeviceGroupInOPMCentral() throws Exception {
        // Runs only on server role 1, and never when proType is OPMMSP or RMM, compared
        // case-insensitively.
        if("OPMMSP".equalsIgnoreCase(System.getProperty("proType")) || "RMM".equalsIgnoreCase(System.getProperty("proType")) || NmsUtil.getServerRole() != 1) {
            LOGGER.log(Level.INFO, "removeAllDeviceGroupInOPMCentral() ::: Skipping removal of 'ALL DEVICES GROUP' as the server role is not CENTRAL_SERVER or proType is OPMMSP/RMM.");
            return;
        }
        try {
            Criteria deleteCriteria = new Criteria(new Column("GroupInfo", "GROUP_NAME"), "ALL DEVICES GROUP", QueryConstants.EQUAL);
            // Every GroupInfo row whose GROUP_NAME is exactly "ALL DEVICES GROUP" is deleted. The
            // exception is rethrown so the caller sees the failure.
            DataAccess.delete(deleteCriteria);
            LOGGER.log(Level.INFO, "removeAllDeviceGroupInOPMCentral() ::: 'ALL DEVICES GROUP' removed successfully.");
        } catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public void handleNFAScopeForOPMUser() throws Exception {
        // Unlike the other scope steps, this one also runs on server role 2.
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
                // The same one-element array holding -1 is passed for all five scope arguments.
                Long[] centralUserCrit = new Long[]{-1L};
                for(Long userId : nonAdminUsers) {
                    // Deleting before adding leaves one NFA_Authorization configuration per user,
                    // even when this step runs more than once.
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
     * Returns user IDs whose NFA module is enabled and who hold no role from getAdminRoleIDList.
     * The list is empty when no user qualifies.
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
            2));
        sq.addJoin(new Join("AaaLogin", "AaaAccount",
            new Criteria(new Column("AaaLogin", "LOGIN_ID"), new Column("AaaAccount", "LOGIN_ID"), QueryConstants.EQUAL),
            2));
        sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole",
            new Criteria(new Column("AaaAccount", "ACCOUNT_ID"), new Column("AaaAuthorizedRole", "ACCOUNT_ID"), QueryConstants.EQUAL),
            2));
        Criteria criteria = new Criteria(new Column("ITOMUserModules", "MODULE"), "NFA", QueryConstants.EQUAL)
            .and(new Criteria(new Column("ITOMUserModules", "IS_ENABLED"),true, QueryConstants.EQUAL));

        // On server role 2, only users whose AaaUserProperty has CENTRAL_USER set to the string
        // "true" are kept.
        if(NmsUtil.getServerRole() == 2) {
            Join propJoin = new Join("ITOMUserModules", "AaaUserProperty",
                new Criteria(new Column("ITOMUserModules", "USER_ID"), new Column("AaaUserProperty", "USER_ID"), QueryConstants.EQUAL),
                2);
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
            Row accRow = dataObject.getRow("AaaAccount", (Row) loginRow);
            Long userId = (Long) loginRow.get("USER_ID");
            Long accountId = (Long) accRow.get("ACCOUNT_ID");
            // The roles come from the DataObject already fetched, so no extra query runs per
            // login.
            Iterator roleItr = dataObject.getRows("AaaAuthorizedRole", new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            boolean isAdmin = false;
            while(roleItr.hasNext()) {
                Row roleRow = (Row) roleItr.next();
                Long roleId = (Long) roleRow.get("ROLE_ID");
                // A user holding any admin role is excluded, even if they also hold other roles.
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
     * Grants NFA scope to auto-login AD domains with NFA mapped. Domains whose privilege role is
     * an admin role are left unchanged.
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
            sq.addJoin(new Join("ADInfo", "ADModuleMapping", new String[]{"AD_ID"}, new String[]{"AD_ID"}, 2));
            sq.addJoin(new Join("ADModuleMapping", "ADGroupFilter", new String[]{"AD_ID"}, new String[]{"AD_ID"}, 1));
            Criteria autoLoginCriteria = new Criteria(Column.getColumn("ADInfo", "AUTOLOGIN"), true, QueryConstants.EQUAL);
            Criteria nfaCriteria = new Criteria(Column.getColumn("ADModuleMapping", "NFA"), true, QueryConstants.EQUAL);
            sq.setCriteria(autoLoginCriteria.and(nfaCriteria));
            DataObject dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows("ADInfo");
            while(itr.hasNext()) {
                Row adInfoRow = (Row) itr.next();
                Long adId = (Long) adInfoRow.get("AD_ID");
                Integer loginType = (Integer) adInfoRow.get("LOGINTYPE");
                // Only login types 1 and 2 are handled. All other types are ignored.
                if(loginType == 1) {
                    // ALL_USERS Login type, so add it to NFA Scope;
                    Long allUserPrivilege = (Long) adInfoRow.get("ALLUSERPRIVILEGE");
                    if(!adminRoleIdList.contains(allUserPrivilege)) {
                        LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Adding NFA Scope for AD_ID: {0} with ALL_USERS privilege: {1}", new Object[]{adId, allUserPrivilege});
                        // Login type 1 is stored with filter -1, and no group filter is consulted.
                        addNFAADAuthConfig(adId, -1L);
                    } else {
                        LOGGER.log(Level.INFO, "handleNFAScopeForAD() ::: Skipping NFA Scope handling for AD_ID: {0} with ALL_USERS privilege: {1} as it is an ADMIN.", new Object[]{adId, allUserPrivilege});
                        continue;
                    }
                } else if(loginType == 2) {
                    // GROUP Login type, so check for FILTER ID and add it to NFA Scope;
                    Iterator modRows = dObj.getRows("ADModuleMapping", (Row) adInfoRow);
                    // Each ADModuleMapping row of this AD is handled on its own. Rows without a
                    // FILTERID are skipped.
                    while (modRows.hasNext()) {
                        Row modRow = (Row) modRows.next();
                        Long filterId = (Long) modRow.get("FILTERID");
                        if(filterId == null) {
                            LOGGER.log(Level.INFO, "Skipping NFA AD Scope handling for AD_ID: {0} as FILTERID is null.", adId);
                            continue; // Skip this row if filterId is null;
                        }
                        // This lookup searches every ADGroupFilter row fetched for all domains,
                        // not only rows joined to this AD_ID. A FILTERID with no matching row is
                        // skipped without a log entry.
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
     * Role names are matched case-insensitively. If no role matches, the list is empty and no user
     * is treated as admin.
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
     * Existing entries for this domain and filter are deleted first. Five entries, numbered 1 to
     * 5, are then added, each with the same -1 array. Repeat runs therefore do not duplicate them.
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
     * Adds the row without checking for an existing one. addASAMMigratedEntryInOPMInstallations
     * performs that check before calling it.
     */
    protected void addASAMMigratedEntry() throws Exception {
        DataObject dObj = DataAccess.constructDataObject();
        Row ndrAvailable = new Row("System_Properties");
        ndrAvailable.set("CATEGORY", "Application");
        ndrAvailable.set("PARAMETER", "NFA_UPGRADED_WITH_ASAM");
        ndrAvailable.set("PARAMVALUE", "true");
        dObj.addRow(ndrAvailable);
        DataAccess.add(dObj);
        LOGGER.log(Level.INFO, "Added system property NFA_UPGRADED_WITH_ASAM=true");
    }

    protected void addASAMMigratedEntryInOPMInstallations() throws Exception {
        // NFA installations, NetFlow or NetFlowDE, never get this entry.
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
            // The existence check makes this step safe to repeat. A second run finds the row and
            // stops.
            if(dObj != null && !dObj.isEmpty()) {
                LOGGER.log(Level.INFO, "System property NFA_UPGRADED_WITH_ASAM already exists. So skipping the addition.");
                return;
            }
            addASAMMigratedEntry();
        }
    }

    protected void updateNetFlowCollectorThreadCount() throws Exception {
        UpdateQuery  query = new UpdateQueryImpl("NetFlow_Properties");
        // No criteria is set, so every NetFlow_Properties row gets COLLECTOR_THREAD set to 12.
        query.setUpdateColumn("COLLECTOR_THREAD", 12L);
        DataAccess.update(query);
        LOGGER.log(Level.INFO, "Updated NetFlow_Properties COLLECTOR_THREAD count to 12");
    }

    protected void handleResolveDHCPSysLogUser() throws Exception {
        DataObject dObj = DataAccess.constructDataObject();
        Row sysPropResolveDHCPSysLogUser = new Row("System_Properties");
        sysPropResolveDHCPSysLogUser.set("CATEGORY", "Application");
        sysPropResolveDHCPSysLogUser.set("PARAMETER", "RESOLVE_DHCP_SYSLOG_USER_IP");
        sysPropResolveDHCPSysLogUser.set("PARAMVALUE", "0");
        dObj.addRow(sysPropResolveDHCPSysLogUser);
        // The add runs before the update. If the add throws, for example on a rerun where the row
        // already exists, USER_IP_RESOLVE_PRIORITY is not updated.
        DataAccess.add(dObj);
        LOGGER.log(Level.INFO, "handleResolveDHCPSysLogUser :: Added RESOLVE_DHCP_SYSLOG_USER_IP property");
        UpdateQueryImpl uq = new UpdateQueryImpl("System_Properties");
        uq.setUpdateColumn("PARAMVALUE","Manual,DHCP_SYSLOG,AD,DHCP_IMPORT_LOG");
        // Matches on PARAMETER only, so every row with this name is overwritten, whatever its
        // CATEGORY.
        uq.setCriteria(new Criteria(new Column("System_Properties", "PARAMETER"), "USER_IP_RESOLVE_PRIORITY", QueryConstants.EQUAL));
        DataAccess.update(uq);
        LOGGER.log(Level.INFO, "handleResolveDHCPSysLogUser :: Updated USER_IP_RESOLVE_PRIORITY property");
    }

    public void handleTableMigrationForMac() throws Exception {
        // Role 1, or a DE central install without an internal collector, only records the property
        // as false. Every other install alters the tables and then records true.
        if (NmsUtil.getServerRole() == 1 || (isNetFlowDECentral() && !isInternalCollecor())) {
            LOGGER.info("handleConvTableMigrationForMac() :::: This is Central server, So skipping the MAC column addition in Conversation Aggregate tables");
            addNFAPropertyForMAC(false); //No I18N
        } else {
            // Order matters here. The property is written last, so an exception from the alter
            // step leaves it unwritten. A failure inside updateEndIndexForRawMetaTable is
            // swallowed and does not block it.
            ArrayList currentTblList = prepareAggTableListForMac(true);
            prepareAggTableListForMac(false);
            alterConversationTables(currentTblList, false);
            updateEndIndexForRawMetaTable();
            addNFAPropertyForMAC(true);
            LOGGER.log(Level.INFO,"--------------------------------------"); //No I18N
        }
    }

    private void updateEndIndexForRawMetaTable() {
        LOGGER.log(Level.INFO, "Going to update END_INDEX for All tables in RawMetaTable for MAC migration"); //NO I18N
        long endIndex = System.currentTimeMillis();
        try {
            // Every RawMetaTable row still at END_INDEX -1 gets the current time in milliseconds.
            // Rows with any other END_INDEX are left as they are.
            String qry = "update RawMetaTable set END_INDEX = " + endIndex + " where END_INDEX = -1";
            executeUpdateQry(qry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNFAPropertyForMAC(boolean isMACChange) throws Exception {
        LOGGER.info("addNFAPropertyForMAC() :::: Going to add NFA Property for post ppm handling");
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("System_Properties");
        row.set("CATEGORY", "Application");
        row.set("PARAMETER", "NFA_MAC_MIGRATION_CHANGE");
        // Stored as the string "true" or "false".
        row.set("PARAMVALUE", String.valueOf(isMACChange)); //No I18N
        dobj.addRow(row);
        DataAccess.add(dobj);
        LOGGER.info("addNFAPropertyForMAC() :::: Added NFA Property for post ppm handling");
    }

    private void alterConversationTables(ArrayList tableList, boolean isWLCTables) throws Exception {
        // Each queue element is a two-item list: the table name at index 0 and its alter query at
        // index 1.
        ConcurrentLinkedQueue<ArrayList> alterQueryMapList = new ConcurrentLinkedQueue<>();
        boolean isMssql = isMssql();
        String query = null;
        for (int i = 0; i < tableList.size(); i++) {
            String tabName = (String) tableList.get(i);
            if (isWLCTables) {
                query = WLCTableMigrationHandler.getInstance().generateAlterQuery(isMssql, tabName);
            } else {
                if (isMssql) {
                    // Both MSSQL checks guard the whole batch: the table must exist, and only
                    // SRC_MAC_ADDR is tested before both MAC columns are added. A rerun on an
                    // already altered table is then a no-op. The default is the literal string
                    // 'NULL', not SQL NULL.
                    query = "IF EXISTS (SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + tabName + "') BEGIN IF NOT EXISTS (SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tabName + "' AND COLUMN_NAME = 'SRC_MAC_ADDR') BEGIN ALTER TABLE " + tabName + " ADD SRC_MAC_ADDR varchar(45) DEFAULT ('NULL'), DST_MAC_ADDR varchar(45) DEFAULT ('NULL')END END";
                } else {
                    // IF EXISTS and ADD IF NOT EXISTS make this statement safe to run again on
                    // tables that are missing or already altered.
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
     * A failed insert is only logged, so the caller continues with the remaining tables.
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
     * Marks the table as alter-completed, or as errored together with the failing query and a
     * truncated trace.
     */
    private void updateAlterConvTableStatus(String tableName, boolean isSuccess, String errorMessage, String alterQuery) throws DataAccessException {
        UpdateQueryImpl upQry = new UpdateQueryImpl("NFAMACMigrationTableList");
        upQry.setCriteria(new Criteria(new Column("NFAMACMigrationTableList", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
        if(isSuccess) {
            upQry.setUpdateColumn("STATUS", MACDataMigrationUtil.ALTER_COMPLETED);
        } else {
            upQry.setUpdateColumn("STATUS", MACDataMigrationUtil.ERROROCCURRED);
            // Only the first 597 characters are kept. For example, a 1000-character message stores
            // characters 0 to 596. errorMessage must not be null when isSuccess is false.
            upQry.setUpdateColumn("ERROR_TRACE", errorMessage.substring(0, Math.min(errorMessage.length(), 597))); // Truncate to max 597 characters;
            upQry.setUpdateColumn("ERROR_QUERY", alterQuery);
        }
        DataAccess.update(upQry);
    }
}
