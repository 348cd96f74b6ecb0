// Stand-in for the ITOM PostgreSQL migration helper, written from its callers.
package com.manageengine.itom.postgres.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/** PostgreSQL migration helpers. */
public class PGMigrateUtil {

    private static final Logger LOGGER = Logger.getLogger(PGMigrateUtil.class.getName());
    private static final PGMigrateUtil INSTANCE = new PGMigrateUtil();

    private PGMigrateUtil() {
    }

    public static PGMigrateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the CStore extension files kept under &lt;sourceRoot&gt;/lib/cstore into a pgsql folder:
     * libraries (.so, .dll) into lib, .control and .sql files into share/extension. True when at
     * least one file was copied and none failed.
     */
    public Boolean copyCStoreFiles(String sourceRoot, String pgsqlDir) {
        File source = new File(sourceRoot, "lib" + File.separator + "cstore");
        File[] files = source.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: no CStore files in {0}", source);
            return false;
        }
        try {
            for (File file : files) {
                String name = file.getName();
                File targetDir = (name.endsWith(".so") || name.endsWith(".dll"))
                        ? new File(pgsqlDir, "lib")
                        : new File(pgsqlDir, "share" + File.separator + "extension");
                Files.createDirectories(targetDir.toPath());
                Files.copy(file.toPath(), new File(targetDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: {0} -> {1}", new Object[]{file, targetDir});
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateUtil.copyCStoreFiles() :: copy failed", e);
            return false;
        }
    }
}
