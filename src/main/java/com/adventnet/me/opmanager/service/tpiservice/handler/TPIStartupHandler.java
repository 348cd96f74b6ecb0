package com.adventnet.me.opmanager.service.tpiservice.handler;

/**
 * Start-up work of the third-party integration service.
 */
public final class TPIStartupHandler {

    private TPIStartupHandler() {
    }

    public static void updateProcessTicketTable() throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
