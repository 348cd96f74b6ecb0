// Stand-in for the framework's OSCheckUtil (OS detection), written from its callers.
package com.zoho.framework.utils;

import java.util.Locale;

/** OS detection from os.name. */
public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("windows");
    }
}
