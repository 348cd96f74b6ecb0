// Plain stand-in for the HA framework's DB helper (com.zoho.mickey.ha.DBUtil): the HA pair's rows are those of FOSNodeDetails.
package com.zoho.mickey.ha;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.logging.Logger;

/** Build numbers of the HA nodes; the pair's nodes are kept in FOSNodeDetails, as its callers read them. */
public final class DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    private DBUtil() {
    }

    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        LOGGER.info("DBUtil.getMaxBuildNumberDO() :: HA node rows with the highest build number");
        return com.adventnet.persistence.fos.DBUtil.getMaxBuildNumberDO();
    }
}
