// Plain stand-in for the HA framework's node handle (com.zoho.mickey.ha.HAImpl): answers from the home's conf/itom_fos.conf and FOSNodeDetails.
package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This node's HA view: its address is ipaddr of conf/itom_fos.conf; the pair's nodes and their STATUS are the rows of FOSNodeDetails. */
public class HAImpl {
    private static final Logger LOGGER = Logger.getLogger(HAImpl.class.getName());
    private static final String NODES = "FOSNodeDetails";
    private String ipaddr;

    public void initialize() throws IOException {
        ipaddr = ownIp();
        LOGGER.log(Level.INFO, "HAImpl.initialize() :: this node {0}", ipaddr);
    }

    public String getOtherNode() throws DataAccessException {
        return otherNode(false);
    }

    /** The other node when its FOSNodeDetails STATUS is alive or serving. */
    public String getOtherAliveNode() throws DataAccessException {
        return otherNode(true);
    }

    /** True when this node has no FOSNodeDetails row with STATUS serving (or that can't be told). */
    public static Boolean standAloneMasterHealthCheck() {
        try {
            Criteria serving = new Criteria(new Column(NODES, "IP"), ownIp(), 0).and(new Criteria(new Column(NODES, "STATUS"), "serving", 0));
            boolean notServing = DataAccess.get(NODES, serving).isEmpty();
            LOGGER.log(Level.INFO, "HAImpl.standAloneMasterHealthCheck() :: this node not serving: {0}", notServing);
            return notServing;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HAImpl.standAloneMasterHealthCheck() :: serving state unknown", e);
            return true;
        }
    }

    private static String ownIp() throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.ITOM_FOS_CONF)) {
            props.load(in);
        }
        String ip = props.getProperty("ipaddr", "").trim();
        if (ip.isEmpty()) {
            throw new IllegalStateException("No ipaddr in " + FileConstants.ITOM_FOS_CONF);
        }
        return ip;
    }

    private String otherNode(boolean aliveOnly) throws DataAccessException {
        for (Iterator<Row> it = DataAccess.get(NODES, null).getRows(NODES); it.hasNext();) {
            Row row = it.next();
            String status = String.valueOf(row.get("STATUS"));
            if (!ipaddr.equals(row.get("IP")) && (!aliveOnly || "alive".equalsIgnoreCase(status) || "serving".equalsIgnoreCase(status))) {
                LOGGER.log(Level.INFO, "HAImpl :: other node {0} ({1})", new Object[]{row.get("IP"), status});
                return (String) row.get("IP");
            }
        }
        LOGGER.log(Level.INFO, "HAImpl :: no other {0}node", aliveOnly ? "alive " : "");
        return null;
    }
}
