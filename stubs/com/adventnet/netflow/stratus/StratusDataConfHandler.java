// Plain stand-in for the flow module's cloud-data schedule (com.adventnet.netflow.stratus.StratusDataConfHandler).
package com.adventnet.netflow.stratus;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The next run of the daily data task: the coming midnight, local time. */
public class StratusDataConfHandler {
    private static final Logger LOGGER = Logger.getLogger(StratusDataConfHandler.class.getName());
    private static final StratusDataConfHandler INSTANCE = new StratusDataConfHandler();

    public static StratusDataConfHandler getInstance() {
        return INSTANCE;
    }

    public Long getNextRuntime() {
        long next = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        LOGGER.log(Level.INFO, "StratusDataConfHandler.getNextRuntime() :: {0}", next);
        return next;
    }
}
