// Plain stand-in for the failover framework's node helper (com.adventnet.me.itom.framework.fos.ITOMFosUtil): answers from the home's conf/itom_fos.conf.
package com.adventnet.me.itom.framework.fos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The nodes of a failover or HA setup as conf/itom_fos.conf names them: ipaddr (this node),
 * fos.primary.server, fos.secondary.ip, fos.dr.primary.server, fos.dr.secondary.server.
 */
public class ITOMFosUtil {
    private static final Logger LOGGER = Logger.getLogger(ITOMFosUtil.class.getName());
    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public Properties getFosConfProps() {
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "itom_fos.conf");
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "ITOMFosUtil :: {0} can''t be read: {1}", new Object[]{conf, e.getMessage()});
        }
        return props;
    }

    public String getCurrentServerIP() {
        return getFosConfProps().getProperty("ipaddr");
    }

    public String getMasterServerIP() {
        return getFosConfProps().getProperty("fos.primary.server");
    }

    public String getPeerIP() {
        Properties props = getFosConfProps();
        String primary = props.getProperty("fos.primary.server");
        return primary != null && primary.equals(props.getProperty("ipaddr")) ? props.getProperty("fos.secondary.ip") : primary;
    }

    public List<String> getDRServiceIPList() {
        Properties props = getFosConfProps();
        List<String> ips = new ArrayList<>();
        for (String key : new String[]{"fos.dr.primary.server", "fos.dr.secondary.server"}) {
            if (props.getProperty(key) != null) {
                ips.add(props.getProperty(key));
            }
        }
        return ips;
    }

    public boolean isRunningAsDR() {
        return getDRServiceIPList().contains(getCurrentServerIP());
    }

    /** PRIMARY, SECONDARY, DR_PRIMARY or DR_SECONDARY, by the key that names the address; null for an unknown one. */
    public String getMultiNodeServerRole(String ip) {
        Properties props = getFosConfProps();
        String[][] roles = {{"fos.primary.server", "PRIMARY"}, {"fos.secondary.ip", "SECONDARY"},
            {"fos.dr.primary.server", "DR_PRIMARY"}, {"fos.dr.secondary.server", "DR_SECONDARY"}};
        for (String[] role : roles) {
            if (ip != null && ip.equals(props.getProperty(role[0]))) {
                return role[1];
            }
        }
        return null;
    }
}
