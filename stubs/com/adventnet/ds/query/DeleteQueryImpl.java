// Stand-in for the persistence framework's delete query (com.adventnet.ds.query.DeleteQueryImpl), written from its callers.
package com.adventnet.ds.query;

/** Holds the table and the criteria of a DELETE. */
public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
