// Plain stand-in for the failover framework's DB helper (com.adventnet.persistence.fos.DBUtil): reads and writes FOSNodeDetails.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

/** Build numbers of the failover nodes. */
public final class DBUtil {

    private DBUtil() {
    }

    /** Builds the rows of the given table that hold the highest BUILD_NUMBER. */
    public static DataObject maxBuildNumberRows(String table) throws DataAccessException {
        DataObject all = DataAccess.get(table, null);
        long max = Long.MIN_VALUE;
        for (Iterator<Row> it = all.getRows(table); it.hasNext();) {
            Object b = it.next().get("BUILD_NUMBER");
            max = b == null ? max : Math.max(max, ((Number) b).longValue());
        }
        return DataAccess.get(table, new Criteria(new Column(table, "BUILD_NUMBER"), max, 0));
    }

    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        return maxBuildNumberRows("FOSNodeDetails");
    }

    public static void updateBuildNumber(String ip, Object buildNumber) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("FOSNodeDetails");
        query.setUpdateColumn("BUILD_NUMBER", Long.valueOf(buildNumber.toString()));
        query.setCriteria(new Criteria(new Column("FOSNodeDetails", "IP"), ip, 0));
        DataAccess.update(query);
    }
}
