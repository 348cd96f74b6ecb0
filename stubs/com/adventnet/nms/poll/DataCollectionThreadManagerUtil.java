// Plain stand-in for the polling engine's thread management (com.adventnet.nms.poll.DataCollectionThreadManagerUtil): the setting is logged.
package com.adventnet.nms.poll;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Auto thread management of data collection; the polling engine is not part of this project. */
public final class DataCollectionThreadManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(DataCollectionThreadManagerUtil.class.getName());

    private DataCollectionThreadManagerUtil() {
    }

    public static void enableAutoThreadManagement(boolean enable) {
        LOGGER.log(Level.INFO, "Auto thread management enabled: {0}", enable);
    }

    public static void disableAutoThreadManagementForAllProtocols() {
        LOGGER.log(Level.INFO, "Auto thread management disabled for all protocols");
    }
}
