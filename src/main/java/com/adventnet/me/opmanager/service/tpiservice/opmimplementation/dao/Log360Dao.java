package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import java.util.Properties;

/**
 * Stored details of the Log360 integration.
 */
public final class Log360Dao {

    private static final Log360Dao INSTANCE = new Log360Dao();

    private Log360Dao() {
    }

    public static Log360Dao getInstance() {
        return INSTANCE;
    }

    /** host, protocol, port of the integration, or null when none is stored. */
    public Properties getLog360Details() throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
