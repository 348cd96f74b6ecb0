// Plain stand-in for the flow module's speed-test table naming (com.adventnet.speedTest.util.SpeedTestUtil).
package com.adventnet.speedTest.util;

/** The speed-test data table of a router. */
public class SpeedTestUtil {
    private static final SpeedTestUtil INSTANCE = new SpeedTestUtil();

    public static SpeedTestUtil getInstance() {
        return INSTANCE;
    }

    public String getTableName(Long routerId) {
        return "SpeedTest_" + routerId;
    }
}
