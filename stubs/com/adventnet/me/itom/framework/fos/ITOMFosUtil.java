// Plain stand-in for the ITOM failover node helper (com.adventnet.me.itom.framework.fos.ITOMFosUtil): answers from the home's conf/itom_fos.conf and FOSNodeDetails.
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The nodes of a failover or HA setup: this node is ipaddr of conf/itom_fos.conf, the DR services
 * its fos.dr.primary.server and fos.dr.secondary.server; the pair's nodes and their STATUS are the
 * rows of FOSNodeDetails.
 */
public class ITOMFosUtil {
    private static final Logger LOGGER = Logger.getLogger(ITOMFosUtil.class.getName());
    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();
    private static final String NODES = "FOSNodeDetails";

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    /** conf/itom_fos.conf; empty when it can't be read. */
    public Properties getFosConfProps() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.ITOM_FOS_CONF)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "ITOMFosUtil :: {0} can''t be read: {1}", new Object[]{FileConstants.ITOM_FOS_CONF, e.getMessage()});
        }
        return props;
    }

    public String getCurrentServerIP() {
        return getFosConfProps().getProperty("ipaddr");
    }

    /** The FOSNodeDetails node other than this one; null when there is none. */
    public String getPeerIP() {
        return node(false);
    }

    /** The FOSNodeDetails node whose STATUS is serving; null when there is none. */
    public String getMasterServerIP() {
        return node(true);
    }

    public List<String> getDRServiceIPList() {
        Properties props = getFosConfProps();
        List<String> ips = new ArrayList<>();
        for (String key : new String[]{"fos.dr.primary.server", "fos.dr.secondary.server"}) {
            if (props.getProperty(key, "").trim().length() > 0) {
                ips.add(props.getProperty(key).trim());
            }
        }
        LOGGER.log(Level.INFO, "ITOMFosUtil.getDRServiceIPList() :: {0}", ips);
        return ips;
    }

    public boolean isRunningAsDR() {
        return getDRServiceIPList().contains(getCurrentServerIP());
    }

    /** PRIMARY (fos.primary.server), DR_PRIMARY, DR_SECONDARY (the DR keys), else SECONDARY; null for no address. */
    public String getMultiNodeServerRole(String ip) {
        Properties props = getFosConfProps();
        String role = ip == null ? null
                : ip.equals(props.getProperty("fos.primary.server")) ? "PRIMARY"
                : ip.equals(props.getProperty("fos.dr.primary.server")) ? "DR_PRIMARY"
                : ip.equals(props.getProperty("fos.dr.secondary.server")) ? "DR_SECONDARY" : "SECONDARY";
        LOGGER.log(Level.INFO, "ITOMFosUtil.getMultiNodeServerRole({0}) :: {1}", new Object[]{ip, role});
        return role;
    }

    private String node(boolean serving) {
        String own = getCurrentServerIP();
        try {
            for (Iterator<Row> it = DataAccess.get(NODES, null).getRows(NODES); it.hasNext();) {
                Row row = it.next();
                if (serving ? "serving".equalsIgnoreCase(String.valueOf(row.get("STATUS"))) : !String.valueOf(row.get("IP")).equals(own)) {
                    LOGGER.log(Level.INFO, "ITOMFosUtil :: {0} node {1}", new Object[]{serving ? "serving" : "peer", row.get("IP")});
                    return (String) row.get("IP");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ITOMFosUtil :: " + NODES + " can't be read", e);
        }
        return null;
    }
}
