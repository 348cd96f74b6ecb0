// Stand-in for the OS toolkit's FileLockDetector (who holds a file), written from its callers.
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.os.process.BaseProcess;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the processes that hold a file open (for a folder: any file under it). Reads the open
 * descriptors under /proc, so it finds holders on Linux; where /proc is absent it throws.
 */
public class FileLockDetector {

    public FileLockDetector() {
    }

    public Collection<BaseProcess> getProcessesThatLocks(Path path) throws IOException {
        Path proc = Paths.get("/proc");
        if (!Files.isDirectory(proc)) {
            throw new IOException("No /proc on this system; open files cannot be listed");
        }
        Path target = path.toAbsolutePath().normalize();
        try {
            target = target.toRealPath();
        } catch (IOException e) {
            // a missing file is held by nobody; compare by the plain path
        }
        Set<BaseProcess> holders = new LinkedHashSet<>();
        try (DirectoryStream<Path> pids = Files.newDirectoryStream(proc, p -> p.getFileName().toString().matches("\\d+"))) {
            for (Path pidDir : pids) {
                if (holds(pidDir.resolve("fd"), target)) {
                    holders.add(BaseProcess.of(Long.parseLong(pidDir.getFileName().toString())));
                }
            }
        }
        return holders;
    }

    private static boolean holds(Path fdDir, Path target) {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(fdDir)) {
            for (Path fd : fds) {
                try {
                    Path open = Files.readSymbolicLink(fd);
                    if (open.isAbsolute() && open.normalize().startsWith(target)) {
                        return true;
                    }
                } catch (IOException | UnsupportedOperationException e) {
                    // descriptor closed meanwhile or not readable
                }
            }
        } catch (IOException e) {
            // process ended or belongs to another user
        }
        return false;
    }
}
