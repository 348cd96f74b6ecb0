// Plain stand-in for the flow module's schedule settings (com.adventnet.netflow.stratus.StratusDataConfHandler).
package com.adventnet.netflow.stratus;

import java.time.LocalDate;
import java.time.ZoneId;

/** The next run of the daily data task: the coming midnight, local time. */
public class StratusDataConfHandler {
    private static final StratusDataConfHandler INSTANCE = new StratusDataConfHandler();

    public static StratusDataConfHandler getInstance() {
        return INSTANCE;
    }

    public Long getNextRuntime() {
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
