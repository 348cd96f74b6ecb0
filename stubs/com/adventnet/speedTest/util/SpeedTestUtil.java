// Plain stand-in for the flow module's speed-test table naming (com.adventnet.speedTest.util.SpeedTestUtil).
package com.adventnet.speedTest.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The speed-test data table of a sensor: SpeedTest_&lt;id&gt;. */
public class SpeedTestUtil {
    private static final Logger LOGGER = Logger.getLogger(SpeedTestUtil.class.getName());
    private static final SpeedTestUtil INSTANCE = new SpeedTestUtil();

    public static SpeedTestUtil getInstance() {
        return INSTANCE;
    }

    public String getTableName(Long id) {
        LOGGER.log(Level.INFO, "SpeedTestUtil.getTableName({0})", id);
        return "SpeedTest_" + id;
    }
}
