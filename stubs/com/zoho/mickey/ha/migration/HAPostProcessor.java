// Stand-in for the HA framework's HAPostProcessor (HA part of post-processing), written from its subclass and the host stand-in.
package com.zoho.mickey.ha.migration;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's HA part after the files are copied: it would carry the change to the other HA
 * nodes. This stand-in reads the node's failover conf and logs the nodes it would serve.
 * Status: 1 ok, 9 failure (conf unreadable).
 */
public class HAPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(HAPostProcessor.class.getName());

    public HAPostProcessor() {
    }

    public int install(Properties props) {
        return forNodes("install", props);
    }

    public int revert(Properties props) {
        return forNodes("revert", props);
    }

    private int forNodes(String step, Properties props) {
        File conf = new File(FileConstants.ITOM_FOS_CONF);
        Properties fos = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            fos.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAPostProcessor." + step + "() :: cannot read " + conf, e);
            return 9;
        }
        LOGGER.log(Level.INFO, "HAPostProcessor.{0}() :: patch {1} :: node {2} :: primary {3} :: secondary {4} :: DR {5}/{6} (node replication is not part of this stand-in)",
                new Object[]{step, props.getProperty("patchversion"), fos.getProperty("ipaddr"), fos.getProperty("fos.primary.server"), fos.getProperty("fos.secondary.server"),
                        fos.getProperty("fos.dr.primary.server"), fos.getProperty("fos.dr.secondary.server")});
        return 1;
    }
}
