package com.adventnet.me.opmanager.operations.server;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.fault.util.FaultSettingsHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves alarm settings kept in SystemSettings and other settings tables into FaultSettings and
 * AlarmProfile. Apart from getUpdateQueriesForDefRules, each helper catches and logs its own
 * failures and returns whatever it has.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

    /**
     * Reads the four listed SystemSettings names and the default severity names from FaultSettings
     * into one name-to-value map.
     */
    private Map<String, String> getExistingFaultSettingsValues()
    {
        Map<String, String> valuesMap = new HashMap<String, String>();
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SystemSettings"));
            selectQuery.addSelectColumn(new Column("SystemSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), new String[] {"ALARMMESSAGELENGTH", "enableAlertPopup", "syncAlarmsFromAPM", "alarmAutoRefresh"}, 8));

            DataObject dObject = DataAccess.get(selectQuery);
            if(!dObject.isEmpty())
            {
                String name;
                String existingValue;
                Iterator itr= dObject.getRows("SystemSettings");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    name=row.getString("PROPNAME");
                    existingValue=row.getString("PROPVAL");
                    valuesMap.put(name, existingValue);
                }
            }
            // FaultSettings rows are put after the SystemSettings ones, so on a shared name the
            // FaultSettings value wins.
            selectQuery = new SelectQueryImpl(new Table("FaultSettings"));
            selectQuery.addSelectColumn(new Column("FaultSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"), FaultSettingsHandler.DEFAULTSEVERITIES, 8));
            
            DataObject dObject2 = DataAccess.get(selectQuery);
            if(!dObject2.isEmpty())
            {
                String name;
                String existingValue;
                Iterator itr= dObject2.getRows("FaultSettings");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    name=row.getString("PROPNAME");
                    existingValue=row.getString("PROPVAL");
                    valuesMap.put(name, existingValue);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure returns whatever was collected so far, which may be an empty map.
            LOGGER.log(Level.SEVERE,"FaultSettings :: Error occurred while getting SystemSettings values", e);
        }
        return valuesMap;
    }

    /**
     * Copies each value onto the FaultSettings row with the same PROPNAME. A name with no matching
     * row changes nothing.
     */
    private void updateFaultSettingsForExistingValues(Map<String, String> existingValues) {
        try
        {
            for(String propertyName: existingValues.keySet())
            {
                UpdateQuery defAlarmUpdate = new UpdateQueryImpl("FaultSettings");
                defAlarmUpdate.setUpdateColumn("PROPVAL", existingValues.get(propertyName));
                defAlarmUpdate.setCriteria(new Criteria(new Column("FaultSettings", "PROPNAME"),propertyName,0));
                DataAccess.update(defAlarmUpdate);
                LOGGER.log(Level.INFO,"FaultSettings :: Updated values as "+propertyName+"="+existingValues.get(propertyName));
            }
            
            // This delete follows all the updates in the same try, so if any update fails the
            // SystemSettings rows stay in place. With an empty map no update runs, but the delete
            // still does.
            DataAccess.delete(new Criteria(new Column("SystemSettings", "PROPNAME"), new String[]{"NFAAlarms", "NCMAlarms", "OpUtilsAlarms", "FWAAlarms", "ALARMMESSAGELENGTH", "alarmAutoRefresh"}, 0));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "FaultSettings :: Error occurred during migration from System Settings to FaultSettings", e);
        }
    }

    /**
     * Builds AlarmProfile updates without running them. A setting with no row gets no query, so
     * its rule keeps its current values.
     */
    private List<UpdateQuery> getUpdateQueriesForDefRules() throws IOException {
        List<UpdateQuery> defAlarmRuleUpdateQueries = new ArrayList<UpdateQuery>();

        HashMap<String, HashMap<String,String>> defaultAlarmRuleParams = new HashMap<String, HashMap<String,String>>();

        HashMap<String,String> systemSettings = new HashMap<>();
        systemSettings.put("raiseBandwidthExceedAlarm","IF_BW_EXCEED");
        systemSettings.put("printerAlarm","PRINTER");
        systemSettings.put("upsAlarm","UPS_BATTERY");
        systemSettings.put("AlertWhenDeviceDeleted","DEV_DISCOVERY");
        defaultAlarmRuleParams.put("systemSettings", systemSettings);

        HashMap<String,String> groupSettings = new HashMap<>();
        groupSettings.put("GROUP_ALARMS","GROUP");
        defaultAlarmRuleParams.put("GroupSettings", groupSettings);

        HashMap<String,String> wlcSettings = new HashMap<>();
        wlcSettings.put("RAISE_AP_DISCOVERY_ALERT","NEW_AP");
        wlcSettings.put("RAISE_AP_DECOMMISSION_ALERT","AP_REMOVED");
        defaultAlarmRuleParams.put("WLCSettings", wlcSettings);

        HashMap<String,String> diagnosticSettings = new HashMap<>();
        diagnosticSettings.put("PNSWatchDog_EnableAlerting","DATAPOLL_THREAD");
        diagnosticSettings.put("WMIThreadsRefresh_EnableAlerting","WMI_SCHED");
        diagnosticSettings.put("WMIThreadsRefresh_EnableDeviceSpecificAlerting","WMI_THREAD_BLOCKS");
        defaultAlarmRuleParams.put("DiagnosticSettings", diagnosticSettings);

        HashMap<String,String> discoverySettings = new HashMap<>();
        discoverySettings.put("NOTIFY_ROUTE_REMOVED","ROUTE_CHANGES");
        discoverySettings.put("SUPPRESS_ROUTING_ALARMS", "NEIGHBOUR_STATE_CHG");
        defaultAlarmRuleParams.put("DiscoverySettings", discoverySettings);

        for(String tableName: defaultAlarmRuleParams.keySet())
        {
            // Each table has its own try, so a failure on one table still lets the others build
            // their queries.
            try
            {
                // DiagnosticSettings stores its names in mixed-case columns, while the other
                // tables use upper-case ones.
                String propNameCol = "DiagnosticSettings".equals(tableName) ? "PropName" : "PROPNAME";
                String propValCol = "DiagnosticSettings".equals(tableName) ? "PropVal" : "PROPVAL";

                SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
                selectQuery.addSelectColumn(new Column(tableName, "*"));
                selectQuery.setCriteria(new Criteria(new Column(tableName, propNameCol), defaultAlarmRuleParams.get(tableName).keySet().toArray(), 8));

                DataObject dobj = DataAccess.get(selectQuery);

                Iterator it = dobj.getRows(tableName);
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    String propName = (String) row.get(propNameCol);
                    String propVal = (String) row.get(propValCol);
                    String ruleIdentifier = defaultAlarmRuleParams.get(tableName).get(propName);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                    // parseBoolean gives true only for "true" in any case, so null or any other
                    // text unmanages the rule.
                    updateQuery.setUpdateColumn("Manage",Boolean.parseBoolean(propVal));
                    updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), ruleIdentifier, 0));
                    defAlarmRuleUpdateQueries.add(updateQuery);
                    
                    // The routing suppression setting also drives NEIGHBOUR_FLAP, with the same
                    // value.
                    if( "NEIGHBOUR_STATE_CHG".equals(ruleIdentifier) )
                    {
                        updateQuery = new UpdateQueryImpl("AlarmProfile");
                        updateQuery.setUpdateColumn("Manage", Boolean.parseBoolean(propVal));
                        updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "NEIGHBOUR_FLAP", 0));
                        defAlarmRuleUpdateQueries.add(updateQuery);
                    }
                }
                LOGGER.log(Level.INFO, "Default alarm rule update queries successfully constructed for table: "+tableName);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Error while adding UpdateQueries for Table : "+tableName, e);
            }
        }

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DiagnosticSettings"));
            selectQuery.addSelectColumn(new Column("DiagnosticSettings", "*"));
            selectQuery.setCriteria(new Criteria(new Column("DiagnosticSettings", "PropName"), new String[]{"isWatchDogEnabled", "notificationTypeForCredentialFailures", "notificationSeverityForCredentialFailures", "alertMonitorFailures", "alertAfterNMonitorFailures", "alertSeverityForMonitorFailures"}, 8));
            DataObject dobj = DataAccess.get(selectQuery);

            HashMap<String, String> dcmRuleProps = new HashMap<>();
            Iterator it = dobj.getRows("DiagnosticSettings");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String propName = (String) row.get("PropName");
                String propVal = (String) row.get("PropVal");
                dcmRuleProps.put(propName, propVal);
            }
            // If none of the six names has a row, both DCM rules keep their current settings.
            if(dcmRuleProps.isEmpty())
            {
                LOGGER.log(Level.INFO, "No DCM rule properties found in DiagnosticSettings table.");
            }
            else
            {
                // An absent isWatchDogEnabled parses as false, which turns off both CRED_TEST and
                // POLL_FAILURE.
                boolean isWatchDogEnabled = Boolean.parseBoolean(dcmRuleProps.get("isWatchDogEnabled"));

                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                // An absent notification type counts as 1. CRED_TEST is managed only when the
                // watchdog is on and the type is 1, 4 or 5, and its severity defaults to 3. A
                // non-numeric value throws and is caught below, so neither DCM query is added.
                int val = dcmRuleProps.get("notificationTypeForCredentialFailures") != null ? Integer.parseInt(dcmRuleProps.get("notificationTypeForCredentialFailures")) : 1;
                updateQuery.setUpdateColumn("Manage", isWatchDogEnabled && ( val == 1 || val == 4 || val == 5 ));

                updateQuery.setUpdateColumn("TriggerSeverity", (dcmRuleProps.get("notificationSeverityForCredentialFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("notificationSeverityForCredentialFailures")) : 3);
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "CRED_TEST", 0));
                defAlarmRuleUpdateQueries.add(updateQuery);

                updateQuery = new UpdateQueryImpl("AlarmProfile");
                // POLL_FAILURE needs both the watchdog and alertMonitorFailures to be on. The
                // failure count and the severity each default to 3.
                updateQuery.setUpdateColumn("Manage", isWatchDogEnabled && (dcmRuleProps.get("alertMonitorFailures")!=null && Boolean.parseBoolean(dcmRuleProps.get("alertMonitorFailures"))));
                updateQuery.setUpdateColumn("ConsecutiveTime", (dcmRuleProps.get("alertAfterNMonitorFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("alertAfterNMonitorFailures")) : 3);
                updateQuery.setUpdateColumn("TriggerSeverity", (dcmRuleProps.get("alertSeverityForMonitorFailures")!=null) ? Integer.parseInt(dcmRuleProps.get("alertSeverityForMonitorFailures")) : 3);
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "POLL_FAILURE", 0));
                defAlarmRuleUpdateQueries.add(updateQuery);

                LOGGER.log(Level.INFO, "Default alarm rule update queries successfully constructed for DCM rules in DiagnosticSettings table.");
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error while constructing Queries for DCM rules",e);
        }
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("SMConfiguration"));
            sq.addSelectColumn(new Column("SMConfiguration", "*"));
            sq.addSelectColumn(new Column("SMConfigurationParams", "*"));
            sq.addJoin(new Join("SMConfiguration","SMConfigurationParams",new String[]{"ID"},new String[]{"SMCONFIGURATION_ID"},1));
            sq.setCriteria(new Criteria(new Column("SMConfigurationParams", "PARAMNAME"), "apmRestartCount", 0));
            DataObject smObj = DataAccess.get(sq);
            // Only the first joined row feeds APM_COMM. Only DataAccessException is caught here,
            // so a failed cast or number parse leaves the method.
            if (!smObj.isEmpty())
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                updateQuery.setUpdateColumn("Manage",(Boolean) smObj.getFirstValue("SMConfiguration", "ENABLED"));
                updateQuery.setUpdateColumn("ConsecutiveTime", Integer.parseInt(smObj.getFirstValue("SMConfigurationParams","PARAMVALUE").toString()));
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), "APM_COMM", 0));
                defAlarmRuleUpdateQueries.add(updateQuery);
            }
        }
        catch(DataAccessException e)
        {
            LOGGER.log(Level.SEVERE,"Error while constructing Queries for APM Communication rules",e);
        }

        HashMap<String, String> serverParams = new HashMap<>();
        serverParams.put("STACK_NUM_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("STACK_ROLE_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("STACK_STATE_CHG","SWITCHSTACK_SUPPRESS_ALARM");
        serverParams.put("SD_SITE_DECOM", "DISABLE_SDWAN_DECOMMISSIONING_ALERTS");
        serverParams.put("SD_TUNNEL_DECOM", "DISABLE_SDWAN_DECOMMISSIONING_ALERTS");
        NmsUtil.readServerParams();

        for(String ruleIdentifier : serverParams.keySet()) {

            String param = serverParams.get(ruleIdentifier);
            // A parameter value of "true" in any case suppresses the rule, so Manage is its
            // negation. An unset parameter leaves the rule managed.
            boolean propVal = !"true".equalsIgnoreCase(NmsUtil.getParameter(param));
            // STACK_ROLE_CHG also depends on STACKROLE_SUPPRESS_ALARM. That value counts as
            // suppressing when it is unset or empty, and it is compared case-sensitively. Example:
            // with SWITCHSTACK_SUPPRESS_ALARM unset, STACKROLE_SUPPRESS_ALARM "false" gives Manage
            // true, and an unset STACKROLE_SUPPRESS_ALARM gives false.
            if("STACK_ROLE_CHG".equals(ruleIdentifier)) {
                boolean stackRoleSuppressAlarm = true;
                String stackRoleSA = NmsUtil.getParameter("STACKROLE_SUPPRESS_ALARM");
                if(stackRoleSA != null && !stackRoleSA.isEmpty()){
                    stackRoleSuppressAlarm = "true".equals(stackRoleSA);
                }
                propVal = propVal && !stackRoleSuppressAlarm;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
            updateQuery.setUpdateColumn("Manage",propVal);
            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,0));
            defAlarmRuleUpdateQueries.add(updateQuery);
        }

       serverParams = new HashMap<>();
       serverParams.put("MERAKI_NET_DECOM", "DECOMMISSIONED_MERAKI_NETWORK_ALERT");
       serverParams.put("MERAKI_DEV_DECOM", "DECOMMISSIONED_MERAKI_DEVICE_ALERT");

	   for(String ruleIdentifier : serverParams.keySet()) {
			String param = serverParams.get(ruleIdentifier);
			// Unlike the switch-stack group, these rules are managed only when the parameter is
			// "true" in any case, so an unset parameter means unmanaged.
			boolean propVal = "true".equalsIgnoreCase(NmsUtil.getParameter(param));
			UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
			updateQuery.setUpdateColumn("Manage", propVal);
			updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,0));
			defAlarmRuleUpdateQueries.add(updateQuery);
		}
        // A threshold of 1 leaves VPN_TUNNEL_STATUS untouched. Any other number turns the rule on
        // and becomes its TriggerSeverity, so 2 gives Manage true with severity 2.
        if(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD") != null && Integer.parseInt(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD"))!= 1) {
            UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
            updateQuery.setUpdateColumn("Manage",true);
            updateQuery.setUpdateColumn("TriggerSeverity",Integer.parseInt(NmsUtil.getParameter("TUNNEL_STATUS_THRESHOLD")));
            updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),"VPN_TUNNEL_STATUS",0));
            defAlarmRuleUpdateQueries.add(updateQuery);
        }

        HashMap<String, String> systemProps = new HashMap<>();
        systemProps.put("BGP_PEER_CHG", "disableBGPPeerStateAlert"); 
        Properties sysPropValues = loadSystemProps(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");     

        for(String ruleIdentifier : systemProps.keySet()) {			
			String propName = systemProps.get(ruleIdentifier);
			// A missing file or a missing key reads as "false", which keeps BGP_PEER_CHG managed.
			boolean propVal = Boolean.parseBoolean(sysPropValues.getProperty(propName,"false"));
			UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
			updateQuery.setUpdateColumn("Manage", !propVal);
			updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"),ruleIdentifier,0));
			defAlarmRuleUpdateQueries.add(updateQuery);
		}

        return defAlarmRuleUpdateQueries;
	}

    /**
     * Snapshots and then deletes the AlarmProfile rows of RuleType 3, keeping Manage,
     * TriggerSeverity and ConsecutiveTime as strings per RuleIdentifier. The map is empty if the
     * read fails.
     */
    private HashMap<String, HashMap<String, String>> fetchDefRulesConfig() {

        HashMap<String, HashMap<String, String>> defRuleConfigs = new HashMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AlarmProfile"));
            sq.addSelectColumn(new Column("AlarmProfile", "*"));
            sq.setCriteria(new Criteria(new Column("AlarmProfile", "RuleType"), Integer.valueOf(3), 0));
            sq.addSortColumn(new SortColumn("AlarmProfile", "ProfileId", true));

            DataObject alarmProfileDO = DataAccess.get(sq);
            for (Iterator it = alarmProfileDO.getRows("AlarmProfile"); it.hasNext(); ) {
                Row row = (Row) it.next();
                String ruleIdentifier = (String)row.get("RuleIdentifier");
                // Rows arrive sorted by ascending ProfileId, so the lowest ProfileId wins when a
                // RuleIdentifier repeats.
                if (!defRuleConfigs.containsKey(ruleIdentifier)) {
                    // String.valueOf turns a null column into "null", which restoreDefRulesConfig
                    // cannot parse back as an int.
                    String manage = String.valueOf(row.get("Manage"));
                    String triggerSeverity = String.valueOf(row.get("TriggerSeverity"));
                    String consecutiveTime = String.valueOf(row.get("ConsecutiveTime"));
                    HashMap<String, String> ruleParams = new HashMap<>();
                    ruleParams.put("Manage", manage);
                    ruleParams.put("TriggerSeverity", triggerSeverity);
                    ruleParams.put("ConsecutiveTime", consecutiveTime);
                    defRuleConfigs.put(ruleIdentifier, ruleParams);
                }
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.fetchDefRulesConfig() :: Successfully fetched default alarm rules configuration : " + defRuleConfigs);
            // The delete runs only after the snapshot loop and inside the same try, so a failed
            // read never deletes rows. A failed delete still returns the snapshot already taken.
            DataAccess.delete(new Criteria(new Column("AlarmProfile", "RuleType"), Integer.valueOf(3), 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.fetchDefRulesConfig() :: Exception while fetching default alarm rules configuration.", e);
        }
        return defRuleConfigs;
    }

    private void restoreDefRulesConfig(HashMap<String, HashMap<String, String>> defRuleConfigs) {

        try {
            // One try covers the whole loop, so the first rule that fails stops every rule after
            // it. Each update touches every row with that RuleIdentifier.
            for(String ruleIdentifier : defRuleConfigs.keySet()) {
                HashMap<String, String> ruleParams = defRuleConfigs.get(ruleIdentifier);
                UpdateQuery updateQuery = new UpdateQueryImpl("AlarmProfile");
                updateQuery.setUpdateColumn("Manage", Boolean.parseBoolean(ruleParams.get("Manage")));
                updateQuery.setUpdateColumn("TriggerSeverity", Integer.parseInt(ruleParams.get("TriggerSeverity")));
                updateQuery.setUpdateColumn("ConsecutiveTime", Integer.parseInt(ruleParams.get("ConsecutiveTime")));
                updateQuery.setCriteria(new Criteria(new Column("AlarmProfile", "RuleIdentifier"), ruleIdentifier, 0));
                DataAccess.update(updateQuery);
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.restoreDefRulesConfig() :: Successfully restored default alarm rules configuration.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.restoreDefRulesConfig() :: Exception while restoring default alarm rules configuration.", e);
        }
    }

    /**
     * Returns empty Properties when the file does not exist. A load failure is logged, and
     * whatever was read is returned.
     */
    private Properties loadSystemProps(String fileName) {
        Properties props = new Properties();
        File propsFile = new File(fileName);
        if(propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.loadSystemProps() :: Exception while loading system properties from file: " + fileName, e);
            }
        }
        return props;
    }
}
