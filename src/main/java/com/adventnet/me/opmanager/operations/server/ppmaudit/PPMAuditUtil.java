/*
 * Appends timestamped lines to two audit files under the home and creates their folder on first
 * use. Both public methods go through append. append works out the folder afresh on each call from
 * server.home or the working directory, so changing that property between calls sends later lines
 * elsewhere.
 */
package com.adventnet.me.opmanager.operations.server.ppmaudit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audit trail of a patch run, kept with the home's upgrade audit logs
 * (Patch/12_9_Migration_Backup/ppm_auditlogs): {@value #AUDIT_FILE} gets one
 * "&lt;timestamp&gt;; &lt;message&gt;" line per step, {@value #PATCH_ENTRY_FILE} one line per result.
 */
public class PPMAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());
    public static final String AUDIT_FILE = "ppmaudit.csv";
    public static final String PATCH_ENTRY_FILE = "ppmpatchentry.csv";

    private static final PPMAuditUtil INSTANCE = new PPMAuditUtil();

    private PPMAuditUtil() {
    }

    public static PPMAuditUtil getInstance() {
        return INSTANCE;
    }

    private static Path auditDir() {
        return Path.of(System.getProperty("server.home", System.getProperty("user.dir")), "Patch", "12_9_Migration_Backup", "ppm_auditlogs");
    }

    /** Adds one audit line. */
    public void addPPMAudit(String message) throws IOException {
        append(AUDIT_FILE, message);
    }

    /** Records the result of the patch ("SUCCESS", "FAILURE") with the patch version when known. */
    public void updatePatchEntry(String status) throws IOException {
        String version = System.getProperty("patchversion");
        // Example: with patchversion set to V, updatePatchEntry("SUCCESS") appends "<timestamp>;
        // V; SUCCESS"; without it, "<timestamp>; SUCCESS".
        append(PATCH_ENTRY_FILE, (version != null ? version + "; " : "") + status);
    }

    private void append(String fileName, String text) throws IOException {
        Path dir = auditDir();
        Files.createDirectories(dir);
        // Timestamp prints as year-month-day hours:minutes:seconds with fractional seconds, in the
        // local time zone.
        String line = new Timestamp(System.currentTimeMillis()) + "; " + text + "\n";
        // CREATE with APPEND makes the file for the first line and adds to its end afterwards,
        // never truncating earlier entries.
        Files.write(dir.resolve(fileName), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        LOGGER.log(Level.INFO, "PPMAuditUtil :: {0} :: {1}", new Object[]{fileName, text});
    }
}
