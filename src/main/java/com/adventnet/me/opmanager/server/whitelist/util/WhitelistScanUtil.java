/*
 * Hashes a file under the server home with SHA-256 and returns the digest as hex; WhitelistHandler
 * calls it for every checksum it stores or updates.
 */
package com.adventnet.me.opmanager.server.whitelist.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Checksums of the whitelisted files of the home.
 */
public final class WhitelistScanUtil {

    private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

    private WhitelistScanUtil() {
    }

    public static WhitelistScanUtil getInstance() {
        return INSTANCE;
    }

    /** SHA-256 (hex) of a file given relative to the home. */
    public String getFileChecksum(String relativePath) throws Exception {
        // The home is the server.home property, falling back to the working folder when that is
        // unset.
        File file = new File(System.getProperty("server.home", System.getProperty("user.dir")), relativePath);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reading in 8 KB chunks keeps memory use flat however large the file is; a missing
            // file throws from newInputStream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        // Lowercase hex, 64 characters for the 32-byte digest.
        return HexFormat.of().formatHex(digest.digest());
    }
}
