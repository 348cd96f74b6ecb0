// Stand-in for the persistence framework's delete query (com.adventnet.ds.query.DeleteQuery), written from its callers.
package com.adventnet.ds.query;

/** A DELETE from one table; no criteria deletes every row. */
public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();
}
