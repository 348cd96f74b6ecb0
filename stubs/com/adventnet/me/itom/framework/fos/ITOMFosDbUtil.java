// Plain stand-in for the ITOM failover DB helper (com.adventnet.me.itom.framework.fos.ITOMFosDbUtil): reads the FOSNodeDetails table.
package com.adventnet.me.itom.framework.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** FOSNodeDetails rows and their STATUS. */
public final class ITOMFosDbUtil {
    private static final Logger LOGGER = Logger.getLogger(ITOMFosDbUtil.class.getName());
    private static final String NODES = "FOSNodeDetails";

    private ITOMFosDbUtil() {
    }

    /** The FOSNodeDetails rows matching the criteria; null when the table can't be read. */
    public static DataObject getFOSDO(Criteria criteria) throws InterruptedException {
        try {
            return DataAccess.get(NODES, criteria);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "ITOMFosDbUtil.getFOSDO(" + criteria + ") :: " + NODES + " can't be read", e);
            return null;
        }
    }

    /** The STATUS values of the node's FOSNodeDetails rows. */
    public static List<String> getHealthStatus(String ip) throws DataAccessException {
        List<String> status = new ArrayList<>();
        for (Iterator<Row> it = DataAccess.get(NODES, new Criteria(new Column(NODES, "IP"), ip, QueryConstants.EQUAL)).getRows(NODES); it.hasNext();) {
            status.add(String.valueOf(it.next().get("STATUS")));
        }
        LOGGER.log(Level.INFO, "ITOMFosDbUtil.getHealthStatus({0}) :: {1}", new Object[]{ip, status});
        return status;
    }
}
