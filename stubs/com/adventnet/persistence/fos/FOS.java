// Plain stand-in for the failover framework's node handle (com.adventnet.persistence.fos.FOS): answers from the home's conf.
package com.adventnet.persistence.fos;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.util.FileConstants;
import com.zoho.mickey.ha.IPHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

/** This node's failover view: enabled when module_startstop-processors.xml names the FOS processor; the peer from conf/itom_fos.conf. */
public class FOS {
    private static final Logger LOGGER = Logger.getLogger(FOS.class.getName());
    private FOSConfig config;

    /** The failover configuration of this node. */
    public static class FOSConfig {
        private final String ipaddr;

        FOSConfig(String ipaddr) {
            this.ipaddr = ipaddr;
        }

        public String ipaddr() {
            return ipaddr;
        }
    }

    public static boolean isEnabled() {
        return processorNamed("FOS");
    }

    /** Whether module_startstop-processors.xml names the given start/stop processor. */
    public static boolean processorNamed(String name) {
        try {
            return Files.readString(Paths.get(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML)).contains("PROCESSOR_NAME=\"" + name + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    public void initialize() {
        config = new FOSConfig(ITOMFosUtil.getInstance().getCurrentServerIP());
        LOGGER.info("FOS initialized for " + config.ipaddr());
    }

    public FOSConfig getFOSConfig() {
        return config;
    }

    public String getOtherNode() {
        return ITOMFosUtil.getInstance().getPeerIP();
    }

    public String getOtherAliveNode() {
        String peer = getOtherNode();
        return peer != null && IPHandler.ping(peer) ? peer : null;
    }

    /** True when this node is not the serving master named in conf. */
    public static boolean standAloneMasterHealthCheck() {
        ITOMFosUtil util = ITOMFosUtil.getInstance();
        return util.getMasterServerIP() == null || !util.getMasterServerIP().equals(util.getCurrentServerIP());
    }
}
