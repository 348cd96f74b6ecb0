package com.adventnet.me.opmanager.tools.confchanges;

/**
 * Configuration-change migration run by processors, at the start of an install.
 */
public class ProcessorBasedMigration {

    public ProcessorBasedMigration() {
    }

    public void updateChanges(Object node, Object oldFile, Object newFile, Object backupFile) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
