// Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQueryImpl), written from its callers.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the table, the SET columns in order and the criteria; no criteria updates every row. */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        updateColumns.put(column, value);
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

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
