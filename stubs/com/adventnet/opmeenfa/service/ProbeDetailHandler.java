// Plain stand-in for the distributed flow module's probe ranges (com.adventnet.opmeenfa.service.ProbeDetailHandler).
package com.adventnet.opmeenfa.service;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start IDs of a probe's blocks, from its batch start ID, as the probe's Collector_Properties
 * ranges lay them out: routers at +50,000, interfaces (IDGen) at +5,000,000, cloud interfaces (NWI) at +500,000,000.
 */
public final class ProbeDetailHandler {
    private static final Logger LOGGER = Logger.getLogger(ProbeDetailHandler.class.getName());

    private ProbeDetailHandler() {
    }

    /** {router start, interface start, cloud interface start}. */
    public static long[] calculateRangeForProbe(long batchStartId) {
        long[] starts = {batchStartId + 50_000L, batchStartId + 5_000_000L, batchStartId + 500_000_000L};
        LOGGER.log(Level.INFO, "ProbeDetailHandler.calculateRangeForProbe({0}) :: {1}", new Object[]{batchStartId, Arrays.toString(starts)});
        return starts;
    }
}
