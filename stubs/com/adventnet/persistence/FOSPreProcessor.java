// Stand-in for the persistence framework's FOSPreProcessor (failover part of pre-processing), written from its subclass and the host stand-in.
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's failover part before the files are copied. This stand-in reads the node's
 * failover conf (FileConstants.ITOM_FOS_CONF) and logs which node it is: 1 when readable, 9 when not;
 * without that conf the setup has no failover and there is nothing to do (1).
 */
public class FOSPreProcessor {

    private static final Logger LOGGER = Logger.getLogger(FOSPreProcessor.class.getName());

    public FOSPreProcessor() {
    }

    public int install(Properties props) {
        return readNode("install", props);
    }

    public int revert(Properties props) {
        return readNode("revert", props);
    }

    private int readNode(String step, Properties props) {
        File conf = new File(FileConstants.ITOM_FOS_CONF);
        if (!conf.exists()) {
            LOGGER.log(Level.INFO, "FOSPreProcessor.{0}() :: no {1}: no failover here, nothing to do", new Object[]{step, conf});
            return 1;
        }
        Properties fos = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            fos.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOSPreProcessor." + step + "() :: cannot read " + conf, e);
            return 9;
        }
        LOGGER.log(Level.INFO, "FOSPreProcessor.{0}() :: patch {1} :: node {2} :: primary {3}",
                new Object[]{step, props.getProperty("patchversion"), fos.getProperty("ipaddr"), fos.getProperty("fos.primary.server")});
        return 1;
    }
}
