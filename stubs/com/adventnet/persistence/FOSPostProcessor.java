// Stand-in for the persistence framework's FOSPostProcessor (failover part of post-processing), written from its subclass and the host stand-in.
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's failover part after the files are copied: it would carry the change to the
 * peer node. This stand-in reads the node's failover conf, logs the peer it would serve and
 * reports the failover conf files it touches, so the host backs them up. Status: 1 ok, 9 failure.
 */
public class FOSPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(FOSPostProcessor.class.getName());

    private String errorMsg;

    public FOSPostProcessor() {
    }

    public int install(Properties props) {
        return forPeer("install", props);
    }

    public int revert(Properties props) {
        return forPeer("revert", props);
    }

    /** The message of the last failure, or null. */
    public String getErrorMsg() {
        return errorMsg;
    }

    /** The failover conf files of the home (absolute paths) that exist. */
    public Object[] getFilesToModify() {
        List<String> files = new ArrayList<>();
        for (File file : new File[]{new File(FileConstants.ITOM_FOS_CONF), new File(FileConstants.CONF_DIR + "fos.conf")}) {
            if (file.exists()) {
                files.add(file.getAbsolutePath());
            }
        }
        return files.toArray();
    }

    public boolean isFilesToBeBackedUp() {
        return getFilesToModify().length > 0;
    }

    private int forPeer(String step, Properties props) {
        File conf = new File(FileConstants.ITOM_FOS_CONF);
        Properties fos = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            fos.load(in);
        } catch (Exception e) {
            errorMsg = "Cannot read " + conf + ": " + e.getMessage();
            LOGGER.log(Level.SEVERE, "FOSPostProcessor." + step + "() :: " + errorMsg, e);
            return 9;
        }
        String self = fos.getProperty("ipaddr");
        String primary = fos.getProperty("fos.primary.server");
        String secondary = fos.getProperty("fos.secondary.server");
        String peer = self != null && self.equalsIgnoreCase(primary) ? secondary : primary;
        LOGGER.log(Level.INFO, "FOSPostProcessor.{0}() :: patch {1} :: node {2} :: peer {3} (peer replication is not part of this stand-in)",
                new Object[]{step, props.getProperty("patchversion"), self, peer});
        errorMsg = null;
        return 1;
    }
}
