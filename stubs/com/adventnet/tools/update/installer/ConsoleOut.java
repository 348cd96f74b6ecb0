// Stand-in for the update manager's console output, written from its callers.
package com.adventnet.tools.update.installer;

/** The update manager's console. */
public class ConsoleOut {

    public static void println(String line) {
        System.out.println(line);
    }
}
