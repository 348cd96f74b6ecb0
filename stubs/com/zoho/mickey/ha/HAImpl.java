// Plain stand-in for the HA framework's node handle (com.zoho.mickey.ha.HAImpl): answers from the home's conf/itom_fos.conf and FOSNodeDetails.
package com.zoho.mickey.ha;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.DataAccessException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This node's HA view: its address is ipaddr of conf/itom_fos.conf; the pair's nodes and their STATUS are the rows of FOSNodeDetails. */
public class HAImpl {
    private static final Logger LOGGER = Logger.getLogger(HAImpl.class.getName());
    private String ipaddr;

    public void initialize() throws IOException {
        ipaddr = ownIp();
        LOGGER.log(Level.INFO, "HAImpl.initialize() :: this node {0}", ipaddr);
    }

    public String getOtherNode() throws DataAccessException {
        return FOS.otherNode(ipaddr, false);
    }

    /** The other node when its FOSNodeDetails STATUS is alive or serving. */
    public String getOtherAliveNode() throws DataAccessException {
        return FOS.otherNode(ipaddr, true);
    }

    /** True when this node has no FOSNodeDetails row with STATUS serving (or that can't be told). */
    public static Boolean standAloneMasterHealthCheck() {
        try {
            return FOS.notServing(ownIp());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAImpl.standAloneMasterHealthCheck() :: serving state unknown", e);
            return true;
        }
    }

    private static String ownIp() throws IOException {
        return FOS.ipaddrOf(Paths.get(FileConstants.ITOM_FOS_CONF));
    }
}
