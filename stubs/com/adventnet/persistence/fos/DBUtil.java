// Plain stand-in for the failover framework's DB helper (com.adventnet.persistence.fos.DBUtil): reads and writes FOSNodeDetails.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Build numbers of the failover nodes (FOSNodeDetails IP, BUILD_NUMBER). */
public final class DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
    private static final String NODES = "FOSNodeDetails";

    private DBUtil() {
    }

    /** The node rows that hold the highest BUILD_NUMBER; empty when there are none. */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        DataObject all = DataAccess.get(NODES, null);
        long max = Long.MIN_VALUE;
        for (Iterator<Row> it = all.getRows(NODES); it.hasNext();) {
            Object build = it.next().get("BUILD_NUMBER");
            max = build == null ? max : Math.max(max, ((Number) build).longValue());
        }
        LOGGER.log(Level.INFO, "DBUtil.getMaxBuildNumberDO() :: highest build {0}", max);
        return max == Long.MIN_VALUE ? all : DataAccess.get(NODES, new Criteria(new Column(NODES, "BUILD_NUMBER"), max, QueryConstants.EQUAL));
    }

    public static void updateBuildNumber(String ip, Object buildNumber) throws DataAccessException {
        LOGGER.log(Level.INFO, "DBUtil.updateBuildNumber({0}, {1})", new Object[]{ip, buildNumber});
        UpdateQuery query = new UpdateQueryImpl(NODES);
        query.setUpdateColumn("BUILD_NUMBER", Long.valueOf(buildNumber.toString().trim()));
        query.setCriteria(new Criteria(new Column(NODES, "IP"), ip, QueryConstants.EQUAL));
        DataAccess.update(query);
    }
}
