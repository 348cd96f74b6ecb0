// Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQuery), written from its callers.
package com.adventnet.ds.query;

/** An UPDATE of one table: SET columns and the criteria of the rows. */
public interface UpdateQuery {
    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);

    Object getCriteria();

    Object getTableName();

    Object getUpdateColumns();
}
