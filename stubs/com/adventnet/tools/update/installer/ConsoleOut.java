// Stand-in for the update manager's console output, written from its callers.
package com.adventnet.tools.update.installer;

import java.io.PrintStream;

/** The update manager's console: System.out as a run starts, so a plug-in redirecting System.out does not take it. */
public class ConsoleOut {

    private static PrintStream console = System.out;

    static void open() {
        console = System.out;
    }

    public static void println(String line) {
        console.println(line);
    }
}
