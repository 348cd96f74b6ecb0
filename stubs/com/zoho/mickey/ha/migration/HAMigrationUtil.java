// Plain stand-in for the HA framework's PPM file list (com.zoho.mickey.ha.migration.HAMigrationUtil).
package com.zoho.mickey.ha.migration;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** The relative paths the PPM ships, from the props' fos.ppm.update.file.list (comma-separated). */
public final class HAMigrationUtil {
    private static final Set<String> FILES = new HashSet<>();

    private HAMigrationUtil() {
    }

    public static synchronized void loadPPMFileList(Properties props) {
        FILES.clear();
        String list = props.getProperty("fos.ppm.update.file.list", "");
        for (String f : list.split(",")) {
            if (!f.trim().isEmpty()) {
                FILES.add(f.trim().replace('\\', '/'));
            }
        }
    }

    public static synchronized boolean isExistInPPM(String relativePath) {
        return FILES.contains(relativePath.replace('\\', '/'));
    }
}
