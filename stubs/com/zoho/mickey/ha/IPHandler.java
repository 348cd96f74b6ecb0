// Plain stand-in for the HA framework's address helper (com.zoho.mickey.ha.IPHandler).
package com.zoho.mickey.ha;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reachability of an address. */
public final class IPHandler {
    private static final Logger LOGGER = Logger.getLogger(IPHandler.class.getName());

    private IPHandler() {
    }

    public static boolean ping(String ip) {
        boolean reachable;
        try {
            reachable = InetAddress.getByName(ip).isReachable(2000);
        } catch (Exception e) {
            reachable = false;
        }
        LOGGER.log(Level.INFO, "IPHandler.ping({0}) :: {1}", new Object[]{ip, reachable});
        return reachable;
    }
}
