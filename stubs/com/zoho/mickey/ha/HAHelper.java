// Plain stand-in for the HA framework's helper (com.zoho.mickey.ha.HAHelper).
package com.zoho.mickey.ha;

import com.adventnet.persistence.fos.FOS;

/** HA is on when module_startstop-processors.xml names the HA processor. */
public final class HAHelper {

    private HAHelper() {
    }

    public static boolean isHAEnabled() {
        return FOS.processorNamed("HA");
    }
}
