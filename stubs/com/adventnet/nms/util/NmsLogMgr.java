// Stand-in for the NMS platform's NmsLogMgr (named loggers), written from its callers.
package com.adventnet.nms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Named loggers of the NMS layer, backed by java.util.logging. */
public class NmsLogMgr {

    public static final NmsLogger ALERT_AUDITUSER = new NmsLogger("ALERT_AUDITUSER");
    public static final NmsLogger faultErr = new NmsLogger("faultErr");

    /** A named logger taking an int level (higher is more verbose: 1 severe, 2 warning, 3 info, else fine). */
    public static class NmsLogger {

        private final Logger logger;

        public NmsLogger(String name) {
            this.logger = Logger.getLogger(NmsLogMgr.class.getName() + "." + name);
        }

        public void log(String message, int level) {
            logger.log(toLevel(level), message);
        }

        public void fail(String message, Exception e) {
            logger.log(Level.SEVERE, message, e);
        }

        private static Level toLevel(int level) {
            switch (level) {
                case 1:
                    return Level.SEVERE;
                case 2:
                    return Level.WARNING;
                case 3:
                    return Level.INFO;
                default:
                    return Level.FINE;
            }
        }
    }
}
