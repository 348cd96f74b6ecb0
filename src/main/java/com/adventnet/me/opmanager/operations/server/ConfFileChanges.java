/*
 * Applies or reverts an upgrade's configuration changes by giving ProcessorBasedMigration a
 * ConfNode for conf/OpManager/conf-files.xml, together with the home's conf folder, the home, and
 * the backup folder named by UpdateManagerUtil. Both directions pass the same arguments; the build
 * number and properties are only logged, not passed on.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.persistence.UpdateManagerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration-file changes of an upgrade from a given build, and their revert: the conf-change
 * processors listed in conf/OpManager/conf-files.xml, run with the home's conf folder, the home
 * and the patch backup folder.
 */
public class ConfFileChanges {

    private static final Logger LOGGER = Logger.getLogger(ConfFileChanges.class.getName());

    /** The list of conf changes, relative to the home. */
    static final String CONF_FILES = "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";

    public ConfFileChanges() {
    }

    public void updateChanges(int buildNumber, Properties props) throws Exception {
        LOGGER.log(Level.INFO, "ConfFileChanges.updateChanges() :: build {0} :: {1}", new Object[]{buildNumber, props});
        File home = home();
        // The backup folder is resolved against the home, and the boolean result is only logged.
        boolean changed = new ProcessorBasedMigration().updateChanges(node(), new File(home, "conf"), home, new File(home, UpdateManagerUtil.getBackUpDir()));
        LOGGER.log(Level.INFO, "ConfFileChanges.updateChanges() :: changed {0}", changed);
    }

    public void revertChanges(int buildNumber, Properties props) throws Exception {
        LOGGER.log(Level.INFO, "ConfFileChanges.revertChanges() :: build {0} :: {1}", new Object[]{buildNumber, props});
        File home = home();
        new ProcessorBasedMigration().revertChanges(node(), new File(home, "conf"), home, new File(home, UpdateManagerUtil.getBackUpDir()));
    }

    private static ConfNode node() {
        // A fresh node per call, built from the list's path relative to the home and the processor
        // class name.
        return new ConfNode(CONF_FILES, ProcessorBasedMigration.class.getName());
    }

    private static File home() {
        // Made absolute so that a relative server.home is resolved against the working directory
        // now.
        return new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsoluteFile();
    }
}
