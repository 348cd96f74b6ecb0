// Plain stand-in for the HA framework's node handle (com.zoho.mickey.ha.HAImpl): answers from the home's conf.
package com.zoho.mickey.ha;

import com.adventnet.persistence.fos.FOS;

/** This node's HA view, read as the failover view is. */
public class HAImpl {
    private final FOS fos = new FOS();

    public void initialize() {
        fos.initialize();
    }

    public String getOtherNode() {
        return fos.getOtherNode();
    }

    public String getOtherAliveNode() {
        return fos.getOtherAliveNode();
    }

    public static Boolean standAloneMasterHealthCheck() {
        return FOS.standAloneMasterHealthCheck();
    }
}
