// Plain stand-in for the failover framework's node handle (com.adventnet.persistence.fos.FOS): answers from the home's conf and FOSNodeDetails.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This node's failover view. Enabled when module_startstop-processors.xml names the FOS processor;
 * this node's address is ipaddr of the fos conf (the persistence value fos.conf.file, else
 * conf/fos.conf); the nodes and their STATUS are the rows of FOSNodeDetails.
 */
public class FOS {
    private static final Logger LOGGER = Logger.getLogger(FOS.class.getName());
    private static final String NODES = "FOSNodeDetails";
    private FOSConfig config;

    /** The failover configuration of this node. */
    public record FOSConfig(String ipaddr) {
    }

    public static boolean isEnabled() throws Exception {
        boolean enabled = processorNamed("FOS"::equals);
        LOGGER.log(Level.INFO, "FOS.isEnabled() :: {0}", enabled);
        return enabled;
    }

    /** Whether module_startstop-processors.xml names a start/stop processor the test accepts; false without the file. */
    public static boolean processorNamed(Predicate<String> accepts) throws Exception {
        File xml = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
        NodeList processors = xml.isFile()
                ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("ModuleStartStopProcessor") : null;
        boolean named = false;
        for (int i = 0; processors != null && i < processors.getLength(); i++) {
            named |= accepts.test(((Element) processors.item(i)).getAttribute("PROCESSOR_NAME"));
        }
        return named;
    }

    public void initialize() throws Exception {
        config = new FOSConfig(ownIp());
        LOGGER.log(Level.INFO, "FOS.initialize() :: this node {0}", config.ipaddr());
    }

    public FOSConfig getFOSConfig() {
        return config;
    }

    public String getOtherNode() throws DataAccessException {
        return otherNode(config.ipaddr(), false);
    }

    /** The other node when its FOSNodeDetails STATUS is alive or serving. */
    public String getOtherAliveNode() throws DataAccessException {
        return otherNode(config.ipaddr(), true);
    }

    /** True when this node has no FOSNodeDetails row with STATUS serving (or that can't be told). */
    public static boolean standAloneMasterHealthCheck() {
        try {
            return notServing(ownIp());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "FOS.standAloneMasterHealthCheck() :: serving state unknown", e);
            return true;
        }
    }

    /** True when the node has no FOSNodeDetails row with STATUS serving. */
    public static boolean notServing(String ownIp) throws DataAccessException {
        Criteria serving = new Criteria(new Column(NODES, "IP"), ownIp, QueryConstants.EQUAL).and(new Criteria(new Column(NODES, "STATUS"), "serving", QueryConstants.EQUAL));
        boolean notServing = DataAccess.get(NODES, serving).isEmpty();
        LOGGER.log(Level.INFO, "FOS :: {0} not serving: {1}", new Object[]{ownIp, notServing});
        return notServing;
    }

    private static String ownIp() throws Exception {
        String confFile = PersistenceInitializer.getConfigurationValue("fos.conf.file");
        return ipaddrOf(confFile != null ? Paths.get(UpdateManagerUtil.getServerDir(), confFile) : Paths.get(UpdateManagerUtil.getServerDir(), "conf", "fos.conf"));
    }

    /** The ipaddr entry of a node's conf file; a missing or empty one is an error. */
    public static String ipaddrOf(Path conf) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(conf)) {
            props.load(in);
        }
        String ip = props.getProperty("ipaddr", "").trim();
        if (ip.isEmpty()) {
            throw new IllegalStateException("No ipaddr in " + conf);
        }
        return ip;
    }

    /** The first FOSNodeDetails node other than ownIp (only one alive or serving when aliveOnly), or null. */
    public static String otherNode(String ownIp, boolean aliveOnly) throws DataAccessException {
        for (Iterator<Row> it = DataAccess.get(NODES, null).getRows(NODES); it.hasNext();) {
            Row row = it.next();
            String status = String.valueOf(row.get("STATUS"));
            if (!ownIp.equals(row.get("IP")) && (!aliveOnly || "alive".equalsIgnoreCase(status) || "serving".equalsIgnoreCase(status))) {
                LOGGER.log(Level.INFO, "FOS :: other node {0} ({1})", new Object[]{row.get("IP"), status});
                return (String) row.get("IP");
            }
        }
        LOGGER.log(Level.INFO, "FOS :: no other {0}node", aliveOnly ? "alive " : "");
        return null;
    }
}
