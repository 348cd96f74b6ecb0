/*
 * Holds the names of the fault-setting properties that keep each module's default alarm severity.
 */
package com.manageengine.opmanager.fault.util;

/**
 * Fault settings of the server.
 */
public final class FaultSettingsHandler {

    /** FaultSettings property names holding the default alarm severity of each module. */
    public static final String[] DEFAULTSEVERITIES = {"NFAAlarms", "NCMAlarms", "OpUtilsAlarms", "FWAAlarms"};

    private FaultSettingsHandler() {
    }
}
