// Plain stand-in for the failover framework's list helper (com.adventnet.persistence.fos.FOSUtil).
package com.adventnet.persistence.fos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Turns a comma-separated list of relative paths into paths under a prefix. */
public final class FOSUtil {

    private FOSUtil() {
    }

    public static List<String> getList(String prefix, String commaSeparated) {
        List<String> list = new ArrayList<>();
        if (commaSeparated != null) {
            for (String item : commaSeparated.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(prefix == null ? item.trim() : prefix + File.separator + item.trim());
                }
            }
        }
        return list;
    }
}
