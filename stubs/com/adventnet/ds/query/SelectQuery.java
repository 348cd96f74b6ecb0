// Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQuery), written from its callers.
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT: columns, joins, criteria, sort columns and range. */
public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    /** The tables of the query, the base table first. */
    List<String> getTableNames();

    /** The SQL text, with a ? for each value added to params; selectList is the select list to use. */
    String toSql(String selectList, List<Object> params);

    List<Column> getSelectColumns();
}
