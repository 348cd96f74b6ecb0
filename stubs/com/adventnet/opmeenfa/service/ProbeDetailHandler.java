// Plain stand-in for the distributed flow module's probe ranges (com.adventnet.opmeenfa.service.ProbeDetailHandler).
package com.adventnet.opmeenfa.service;

/** The ID range of a probe: from its batch start ID, ten billion IDs. */
public final class ProbeDetailHandler {
    private static final long PROBE_RANGE = 10_000_000_000L;

    private ProbeDetailHandler() {
    }

    public static long[] calculateRangeForProbe(long batchStartId) {
        return new long[]{batchStartId, batchStartId + PROBE_RANGE - 1};
    }
}
