// Plain stand-in for the failover framework's list helper (com.adventnet.persistence.fos.FOSUtil).
package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Turns a comma-separated list of relative paths into paths under a prefix (the prefix ends with its separator). */
public final class FOSUtil {
    private static final Logger LOGGER = Logger.getLogger(FOSUtil.class.getName());

    private FOSUtil() {
    }

    public static List<String> getList(String prefix, String commaSeparated) {
        List<String> list = new ArrayList<>();
        for (String item : commaSeparated == null ? new String[0] : commaSeparated.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(prefix + item.trim());
            }
        }
        LOGGER.log(Level.INFO, "FOSUtil.getList({0}, {1}) :: {2}", new Object[]{prefix, commaSeparated, list});
        return list;
    }
}
