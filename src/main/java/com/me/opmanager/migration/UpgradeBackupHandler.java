/*
 * Logs the status each revert step returns, with its processor class, and gives that status back
 * unchanged.
 */
package com.me.opmanager.migration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hook of the upgrade backup into a revert: sees the status a revert step returned.
 */
public final class UpgradeBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(UpgradeBackupHandler.class.getName());

    private UpgradeBackupHandler() {
    }

    /** The status the revert step should return; the step's own status. */
    public static int upgradeRevertListener(int status, String processorClass) {
        LOGGER.log(Level.INFO, "UpgradeBackupHandler.upgradeRevertListener() :: {0} returned {1}", new Object[]{processorClass, status});
        return status;
    }
}
