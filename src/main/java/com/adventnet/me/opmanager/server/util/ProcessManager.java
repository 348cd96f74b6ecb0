/*
 * Wraps the JDK process API for the upgrade utilities. currentProcessID reports this JVM's id.
 * terminate force-kills another process and blocks until it has exited or the wait runs out.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes of this machine: the id of this JVM, and termination of a process by id.
 */
public class ProcessManager {

    private static final Logger LOGGER = Logger.getLogger(ProcessManager.class.getName());

    ProcessManager() {
    }

    public Integer currentProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    /** Kills the process and waits up to 30 seconds for it to end. */
    public void terminate(int pid) throws Exception {
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        // An id with no live process counts as already ended, and the method returns quietly.
        if (process.isEmpty()) {
            LOGGER.log(Level.INFO, "ProcessManager.terminate() :: no process {0}", pid);
            return;
        }
        ProcessHandle handle = process.get();
        if (!handle.destroyForcibly()) {
            throw new IllegalStateException("Process " + pid + " cannot be terminated");
        }
        // Waiting on onExit makes the kill complete before the caller goes on; after 30 seconds a
        // TimeoutException is thrown.
        handle.onExit().get(30, java.util.concurrent.TimeUnit.SECONDS);
        LOGGER.log(Level.INFO, "ProcessManager.terminate() :: process {0} terminated", pid);
    }
}
