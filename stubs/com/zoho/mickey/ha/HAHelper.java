// Plain stand-in for the HA framework's helper (com.zoho.mickey.ha.HAHelper).
package com.zoho.mickey.ha;

import com.adventnet.persistence.fos.FOS;
import java.util.logging.Level;
import java.util.logging.Logger;

/** HA is on when module_startstop-processors.xml names the HA processor (HADR on a multi-node setup). */
public final class HAHelper {
    private static final Logger LOGGER = Logger.getLogger(HAHelper.class.getName());

    private HAHelper() {
    }

    public static boolean isHAEnabled() throws Exception {
        boolean enabled = FOS.processorNamed(name -> "HA".equals(name) || "HADR".equalsIgnoreCase(name));
        LOGGER.log(Level.INFO, "HAHelper.isHAEnabled() :: {0}", enabled);
        return enabled;
    }
}
