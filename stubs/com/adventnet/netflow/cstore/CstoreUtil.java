// Plain stand-in for the flow module's column-store helper (com.adventnet.netflow.cstore.CstoreUtil).
package com.adventnet.netflow.cstore;

/** The column-store version this build expects: the system property highperf.cstore.version. */
public final class CstoreUtil {

    private CstoreUtil() {
    }

    public static String getExpectedCStoreVersionForCurrentBuild() {
        return System.getProperty("highperf.cstore.version");
    }
}
