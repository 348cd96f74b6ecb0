// Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQueryImpl), written from its callers.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Builds a parameterised SELECT over the base table and its joins. */
public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public List<Column> getSelectColumns() {
        return columns;
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        names.add(table.name);
        for (Join join : joins) {
            for (String t : new String[]{join.fromTable, join.toTable}) {
                if (names.stream().noneMatch(t::equalsIgnoreCase)) {
                    names.add(t);
                }
            }
        }
        return names;
    }

    @Override
    public String toSql(String selectList, List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ").append(selectList).append(" FROM ").append(table.name);
        if (!table.alias.equals(table.name)) {
            sql.append(' ').append(table.alias);
        }
        List<String> joined = new ArrayList<>();
        joined.add(table.name);
        for (Join join : joins) {
            // A join may name the already joined table on either side.
            String other = joined.stream().anyMatch(join.toTable::equalsIgnoreCase) ? join.fromTable : join.toTable;
            joined.add(other);
            sql.append(join.type == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(other)
                    .append(" ON ").append(join.criteria.toSql(params));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn s = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(s.column.toSql()).append(s.ascending ? " ASC" : " DESC");
        }
        if (range != null) {
            sql.append(" LIMIT ").append(range.count).append(" OFFSET ").append(Math.max(0, range.start - 1));
        }
        return sql.toString();
    }
}
