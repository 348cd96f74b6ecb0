// Stand-in for the NMS platform's PureUtils (installation globals), written from its callers.
package com.adventnet.nms.util;

import java.io.File;

/** Installation globals. */
public class PureUtils {

    /** The server home with a trailing separator, from the system property server.home (else server.dir, else the working directory). */
    public static String rootDir = withSeparator(home());

    static String home() {
        String home = System.getProperty("server.home");
        if (home == null || home.isEmpty()) {
            home = System.getProperty("server.dir");
        }
        if (home == null || home.isEmpty()) {
            home = System.getProperty("user.dir");
        }
        return new File(home).getAbsolutePath();
    }

    static String withSeparator(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
