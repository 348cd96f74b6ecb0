// Plain stand-in for the HA framework's address helper (com.zoho.mickey.ha.IPHandler).
package com.zoho.mickey.ha;

import java.net.InetAddress;

/** Reachability of an address. */
public final class IPHandler {

    private IPHandler() {
    }

    public static boolean ping(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(2000);
        } catch (Exception e) {
            return false;
        }
    }
}
