// Plain stand-in for the failover framework's DB helper (com.adventnet.me.itom.framework.fos.ITOMFosDbUtil): reads the FOSNodeDetails table.
package com.adventnet.me.itom.framework.fos;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.adventnet.persistence.Row;

/** FOSNodeDetails rows and their status. */
public final class ITOMFosDbUtil {

    private ITOMFosDbUtil() {
    }

    public static DataObject getFOSDO(Criteria criteria) throws InterruptedException {
        try {
            return DataAccess.get("FOSNodeDetails", criteria);
        } catch (Exception e) {
            throw new IllegalStateException("FOSNodeDetails can't be read", e);
        }
    }

    /** The STATUS values of the node's FOSNodeDetails rows. */
    public static List<String> getHealthStatus(String ip) {
        List<String> status = new ArrayList<>();
        try {
            DataObject dobj = DataAccess.get("FOSNodeDetails", new Criteria(new com.adventnet.ds.query.Column("FOSNodeDetails", "IP"), ip, 0));
            for (Iterator<Row> it = dobj.getRows("FOSNodeDetails"); it.hasNext();) {
                status.add(String.valueOf(it.next().get("STATUS")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("FOSNodeDetails can't be read", e);
        }
        return status;
    }
}
