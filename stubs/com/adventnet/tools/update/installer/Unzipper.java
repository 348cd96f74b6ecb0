// Stand-in for the update manager's Unzipper, written from its callers.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Extracts patch archive entries. */
public class Unzipper {

    /** Writes one entry's stream (left open) to the path, creating parent folders and replacing an existing file. */
    public static void extractPatches(InputStream entry, String destination) throws IOException {
        File target = new File(destination);
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(entry, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
