// Plain stand-in for the HA framework's DB helper (com.zoho.mickey.ha.DBUtil): reads HADRNodeDetails.
package com.zoho.mickey.ha;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** Build numbers of the HA nodes. */
public final class DBUtil {

    private DBUtil() {
    }

    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        return com.adventnet.persistence.fos.DBUtil.maxBuildNumberRows("HADRNodeDetails");
    }
}
