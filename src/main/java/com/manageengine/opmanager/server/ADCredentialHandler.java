package com.manageengine.opmanager.server;

/**
 * Authorization configurations of Active Directory domains.
 */
public final class ADCredentialHandler {

    private static final ADCredentialHandler INSTANCE = new ADCredentialHandler();

    private ADCredentialHandler() {
    }

    public static ADCredentialHandler getInstance() {
        return INSTANCE;
    }

    /** Adds the configuration of a domain and filter for a type and module, with its ids. */
    public void addADAuthConfig(Long domainID, long filterID, int type, int module, Long[] ids) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    /** Deletes the configurations of a domain and filter for a type. */
    public void deleteADAuthConfig(Long domainID, long filterID, int type) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
