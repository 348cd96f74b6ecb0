// Stand-in for the PostgreSQL migration library's MigrationUtil, written from its callers.
package com.zoho.postgres.migrate;

import com.zoho.postgres.migrate.PGVersion.DiffType;

/** Version comparison for PostgreSQL upgrades. */
public class MigrationUtil {

    /**
     * The kind of upgrade from installed to target: SAME when equal, MAJOR when the first part
     * grows, MINOR when only later parts grow, DOWNGRADE when the target is lower.
     */
    public static DiffType getVersionDiffTypeForUpgrade(PGVersion target, PGVersion installed) {
        int c = target.compareTo(installed);
        if (c == 0) {
            return DiffType.SAME;
        }
        if (c < 0) {
            return DiffType.DOWNGRADE;
        }
        return target.major() > installed.major() ? DiffType.MAJOR : DiffType.MINOR;
    }
}
