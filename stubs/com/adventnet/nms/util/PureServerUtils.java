// Stand-in for the NMS platform's PureServerUtils (server globals), written from its callers.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Server globals. */
public class PureServerUtils {

    /** JDBC URL of the product database: the url key of the home's conf/database_params.conf (null when unreadable). */
    public static String url = readUrl();

    private static String readUrl() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(FileConstants.DBPARAMS_CONF))) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        String value = props.getProperty("url");
        return value == null ? null : value.trim();
    }
}
