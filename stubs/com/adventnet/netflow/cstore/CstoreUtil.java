// Plain stand-in for the flow module's column-store helper (com.adventnet.netflow.cstore.CstoreUtil).
package com.adventnet.netflow.cstore;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The column-store version this build ships: default_version of lib/cstore/cstore_fdw.control in the
 * home (where the build keeps its CStore files); without it, the installed one (highperf.cstore.version).
 */
public final class CstoreUtil {
    private static final Logger LOGGER = Logger.getLogger(CstoreUtil.class.getName());

    private CstoreUtil() {
    }

    public static String getExpectedCStoreVersionForCurrentBuild() {
        Properties control = new Properties();
        File file = new File(PureUtils.rootDir, "lib" + File.separator + "cstore" + File.separator + "cstore_fdw.control");
        try (InputStream in = new FileInputStream(file)) {
            control.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CstoreUtil :: {0} can''t be read", file);
        }
        String version = control.getProperty("default_version", System.getProperty("highperf.cstore.version", "")).replace("'", "").trim();
        LOGGER.log(Level.INFO, "CstoreUtil.getExpectedCStoreVersionForCurrentBuild() :: {0}", version);
        return version;
    }
}
