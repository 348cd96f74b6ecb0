/*
 * Reads the host, protocol and port of the integrated log product from the first ADSProductDetails
 * row and returns them as Properties, or null when the table has no rows.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * Stored details of the Log360 integration: the ADSProductDetails row of the integrated log
 * product (the table holds that integration's row).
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
        // The table is read with no criteria, and only the first returned row is used.
        DataObject dobj = DataAccess.get("ADSProductDetails", null);
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("ADSProductDetails");
        Properties details = new Properties();
        for (String key : new String[]{"host", "protocol", "port"}) {
            String value = row.getString(key);
            // A null column is left out, so callers see a missing key rather than a null value;
            // all three null gives an empty Properties, not null.
            if (value != null) {
                details.setProperty(key, value);
            }
        }
        return details;
    }
}
