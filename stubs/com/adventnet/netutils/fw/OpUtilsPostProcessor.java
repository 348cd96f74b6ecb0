// Plain stand-in for the address-management module's own upgrade steps (com.adventnet.netutils.fw.OpUtilsPostProcessor): each step is logged.
package com.adventnet.netutils.fw;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The address-management module's upgrade steps; that module is not part of this project. */
public class OpUtilsPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(OpUtilsPostProcessor.class.getName());
    private static final OpUtilsPostProcessor INSTANCE = new OpUtilsPostProcessor();

    public static OpUtilsPostProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Each of the thirteen step methods here only logs one INFO line and returns, so running them
     * changes no data or files.
     */
    public void addMissingSubnetsInTree() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.addMissingSubnetsInTree() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void addMissingSwitchInTree() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.addMissingSwitchInTree() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void deleteCiscoMerakiControllerFromRouterTable() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.deleteCiscoMerakiControllerFromRouterTable() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void deleteDuplicateMibs() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.deleteDuplicateMibs() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void deleteEmptySupernetTreeGroups() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.deleteEmptySupernetTreeGroups() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void installOpUtilsTrayIcon() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.installOpUtilsTrayIcon() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void removeOldDHCPScriptKey() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.removeOldDHCPScriptKey() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void removeUnusedExternalKeysAndFiles() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.removeUnusedExternalKeysAndFiles() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void removeUnusedScriptFiles() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.removeUnusedScriptFiles() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void updateExistingADDomainStatusEntries() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.updateExistingADDomainStatusEntries() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void updateRouterCLIPortNumber() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.updateRouterCLIPortNumber() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void updateStopSwitchARPExistingCus() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.updateStopSwitchARPExistingCus() :: Address-management upgrade step, not part of this project: logged only");
    }

    public void upgradeNmap() {
        LOGGER.log(Level.INFO, "OpUtilsPostProcessor.upgradeNmap() :: Address-management upgrade step, not part of this project: logged only");
    }
}
