// Stand-in for the OS toolkit's BaseProcess (a running process), written from its callers.
package com.zoho.toolkit.os.process;

import java.io.File;
import java.util.Objects;

/** A running OS process: id, executable name and executable path. */
public class BaseProcess {

    private final Integer pid;
    private final String processPath;

    public BaseProcess(Integer pid, String processPath) {
        this.pid = pid;
        this.processPath = processPath;
    }

    /** The process of this id as the OS reports it now (its path is empty when unknown). */
    public static BaseProcess of(long pid) {
        String path = ProcessHandle.of(pid).flatMap(h -> h.info().command()).orElse("");
        return new BaseProcess((int) pid, path);
    }

    public Integer pid() {
        return pid;
    }

    public String processName() {
        return new File(processPath).getName();
    }

    public String processPath() {
        return processPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseProcess && Objects.equals(pid, ((BaseProcess) o).pid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pid);
    }

    @Override
    public String toString() {
        return processName() + "(" + pid + ")";
    }
}
