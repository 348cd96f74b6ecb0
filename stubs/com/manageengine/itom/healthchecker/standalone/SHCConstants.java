// Stand-in for the ITOM standalone health checker's SHCConstants, written from its callers.
package com.manageengine.itom.healthchecker.standalone;

/** How the checks run: as an upgrade health check or a server health check (system properties IS_UPGRADE_SHC, IS_SERVER_HEALTH_CHECK). */
public class SHCConstants {

    public static boolean IS_UPGRADE_SHC = Boolean.getBoolean("IS_UPGRADE_SHC");
    public static boolean IS_SERVER_HEALTH_CHECK = Boolean.getBoolean("IS_SERVER_HEALTH_CHECK");
}
