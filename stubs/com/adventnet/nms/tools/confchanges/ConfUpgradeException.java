// Stand-in for the NMS conf-upgrade engine's ConfUpgradeException, written from its callers.
package com.adventnet.nms.tools.confchanges;

/** A configuration change failed. */
public class ConfUpgradeException extends Exception {

    public ConfUpgradeException(String message) {
        super(message);
    }

    public ConfUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
