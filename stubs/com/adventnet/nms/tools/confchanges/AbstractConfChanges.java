// Stand-in for the NMS conf-upgrade engine's AbstractConfChanges, written from its callers.
package com.adventnet.nms.tools.confchanges;

import java.io.File;

/**
 * One configuration-change step. The host calls updateChanges on install and revertChanges on
 * revert, with the node, the product's conf folder, the product home and the patch backup folder.
 */
public abstract class AbstractConfChanges {

    public AbstractConfChanges() {
    }

    /** Applies the change; true when something changed. */
    public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException;

    /** Undoes the change. */
    public abstract void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException;

    /** Whether the node counts as updated after updateChanges; subclasses that track it say so. */
    public boolean isNodeUpdated() {
        return false;
    }
}
