package com.adventnet.me.opmanager.operations.server;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration-file changes of an upgrade from a given build, and their revert.
 */
public class ConfFileChanges {

    private static final Logger LOGGER = Logger.getLogger(ConfFileChanges.class.getName());

    public ConfFileChanges() {
    }

    public void updateChanges(int buildNumber, Properties props) throws Exception {
        LOGGER.log(Level.INFO, "ConfFileChanges.updateChanges() :: build {0} :: {1}", new Object[]{buildNumber, props});
        throw new UnsupportedOperationException("not yet");
    }

    public void revertChanges(int buildNumber, Properties props) throws Exception {
        LOGGER.log(Level.INFO, "ConfFileChanges.revertChanges() :: build {0} :: {1}", new Object[]{buildNumber, props});
        throw new UnsupportedOperationException("not yet");
    }
}
