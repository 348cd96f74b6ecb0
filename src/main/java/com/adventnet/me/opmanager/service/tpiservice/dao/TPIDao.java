package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

/**
 * Stored settings of the third-party integration services (table TPISettings).
 */
public final class TPIDao {

    private static final TPIDao INSTANCE = new TPIDao();

    private TPIDao() {
    }

    public static TPIDao getInstance() {
        return INSTANCE;
    }

    /** The stored settings of a product, or null. */
    public TPISettings getTPISerivce(String productName) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    /** Stores new settings and returns them as stored. */
    public TPISettings addTPIService(TPISettings settings) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    public void updateTPIService(TPISettings settings) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
