// Plain stand-in for the HA framework's helper (com.zoho.mickey.ha.HAHelper).
package com.zoho.mickey.ha;

import com.adventnet.nms.util.FileConstants;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** HA is on when module_startstop-processors.xml names the HA processor (HADR on a multi-node setup). */
public final class HAHelper {
    private static final Logger LOGGER = Logger.getLogger(HAHelper.class.getName());

    private HAHelper() {
    }

    public static boolean isHAEnabled() throws Exception {
        File xml = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
        NodeList processors = xml.isFile()
                ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("ModuleStartStopProcessor") : null;
        boolean enabled = false;
        for (int i = 0; processors != null && i < processors.getLength(); i++) {
            String name = ((Element) processors.item(i)).getAttribute("PROCESSOR_NAME");
            enabled |= "HA".equals(name) || "HADR".equalsIgnoreCase(name);
        }
        LOGGER.log(Level.INFO, "HAHelper.isHAEnabled() :: {0}", enabled);
        return enabled;
    }
}
