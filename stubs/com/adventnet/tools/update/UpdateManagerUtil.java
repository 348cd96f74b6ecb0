// Stand-in for the update manager's progress helpers (com.adventnet.tools.update.UpdateManagerUtil), written from its callers.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;

/** Progress reporting of the update manager; this stand-in has no UI and prints to the console. */
public class UpdateManagerUtil {

    /** Reports install progress: percent done, a status text and the ongoing process. */
    public static void updateInstallUIProgress(int percent, String status, String process) {
        ConsoleOut.println(progressLine(percent, status, process));
    }

    public static void updateProgress(int percent, String status, String process) {
        ConsoleOut.println(progressLine(percent, status, process));
    }

    private static String progressLine(int percent, String status, String process) {
        StringBuilder line = new StringBuilder("[").append(percent).append("%]");
        if (status != null && !status.isEmpty()) {
            line.append(' ').append(status);
        }
        if (process != null && !process.isEmpty()) {
            line.append(' ').append(process);
        }
        return line.toString();
    }
}
