// Plain stand-in for the configuration-management module's own upgrade steps (NCMPatchPostProcess): each step is logged.
package com.adventnet.me.opmanager.operations.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The configuration-management module's upgrade steps; that module is not part of this project. */
public class NCMPatchPostProcess {
    private static final Logger LOGGER = Logger.getLogger(NCMPatchPostProcess.class.getName());
    private static final NCMPatchPostProcess INSTANCE = new NCMPatchPostProcess();

    /**
     * Every step method below only writes one INFO line and returns, touching no table, file or
     * service, so calling them in any order, or more than once, has the same effect.
     */
    public static NCMPatchPostProcess getInstance() {
        return INSTANCE;
    }

    public void addMultiConfigTemplates() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.addMultiConfigTemplates() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void addPropForCurrentConfigSearch() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.addPropForCurrentConfigSearch() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void addPropForFVAlarmsAutoClear() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.addPropForFVAlarmsAutoClear() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void addPropForGenericNoLoggingCmdUpdate() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.addPropForGenericNoLoggingCmdUpdate() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void clearNCMOperAuditForSuccessfulBackup() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.clearNCMOperAuditForSuccessfulBackup() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void compliancePopulatePolicies() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.compliancePopulatePolicies() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void complianceSchemaM3Update() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.complianceSchemaM3Update() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void complianceSchemaUpdate() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.complianceSchemaUpdate() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void disableConfigAnalysisSchedule() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.disableConfigAnalysisSchedule() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void disableHardwareCollector() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.disableHardwareCollector() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void initiateDeviceCategoryAddition() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.initiateDeviceCategoryAddition() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void installTrayIcon() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.installTrayIcon() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void performEolSync() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.performEolSync() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void performVulnSync() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.performVulnSync() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void populateCISPoliciesV2() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.populateCISPoliciesV2() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void showModifiedAdvConfiglets() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.showModifiedAdvConfiglets() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void syncConfigletsFromCentralToProbe() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.syncConfigletsFromCentralToProbe() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void synchronizeCustomColumnValues() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.synchronizeCustomColumnValues() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateAlarmEntityWithSpace() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateAlarmEntityWithSpace() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateConfigSizeForExistingVersions() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateConfigSizeForExistingVersions() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateFvDashWidgetData() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateFvDashWidgetData() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateNCMEEStartupData() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateNCMEEStartupData() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateNCMFvSchema1_3Data() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateNCMFvSchema1_3Data() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateNewColumnsForConfiglet() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateNewColumnsForConfiglet() :: Configuration-management upgrade step, not part of this project: logged only");
    }

    public void updateNewColumnsForConfigletRequests() {
        LOGGER.log(Level.INFO, "NCMPatchPostProcess.updateNewColumnsForConfigletRequests() :: Configuration-management upgrade step, not part of this project: logged only");
    }
}
