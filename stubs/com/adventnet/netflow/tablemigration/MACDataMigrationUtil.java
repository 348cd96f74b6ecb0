// Plain stand-in for the flow module's MAC table migration status codes (com.adventnet.netflow.tablemigration.MACDataMigrationUtil).
package com.adventnet.netflow.tablemigration;

/** Status codes of a MAC table migration. */
public final class MACDataMigrationUtil {
    public static final int YETTOSTART = 0;
    public static final int ALTER_COMPLETED = 1;
    public static final int ERROROCCURRED = 2;

    private MACDataMigrationUtil() {
    }
}
