// Stand-in for the persistence framework's row container (com.adventnet.persistence.WritableDataObject), written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Keeps the rows in the order added and which of them were added, changed or removed since the last write. */
public class WritableDataObject implements DataObject {
    final List<Row> rows = new ArrayList<>();
    final Set<Row> updated = new LinkedHashSet<>();
    final List<Row> deleted = new ArrayList<>();

    @Override
    public void addRow(Row row) throws DataAccessException {
        DataAccess.fillGeneratedValues(row);
        rows.add(row);
    }

    @Override
    public void updateRow(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
        updated.add(row);
    }

    @Override
    public void deleteRows(String table, Criteria criteria) {
        for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
            Row row = it.next();
            if (row.isTable(table) && (criteria == null || criteria.matches(row))) {
                it.remove();
                updated.remove(row);
                if (row.stored != null) {
                    deleted.add(row);
                }
            }
        }
    }

    /** The changes that bring this object in line with the other: its new rows, changed rows and missing rows. */
    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        List<Row> mine = new ArrayList<>(rows);
        for (Row theirs : ((WritableDataObject) other).rows) {
            Row match = mine.stream().filter(r -> r.isTable(theirs.tableName) && sameKey(r, theirs)).findFirst().orElse(null);
            if (match == null) {
                result.rows.add(copy(theirs, null));
            } else {
                mine.remove(match);
                if (!match.values.equals(theirs.values)) {
                    Row changed = copy(theirs, match.stored == null ? match.values : match.stored);
                    result.rows.add(changed);
                    result.updated.add(changed);
                }
            }
        }
        for (Row gone : mine) {
            result.deleted.add(copy(gone, gone.stored == null ? gone.values : gone.stored));
        }
        return result;
    }

    private static Row copy(Row row, Map<String, Object> stored) {
        Row copy = new Row(row.tableName);
        copy.values.putAll(row.values);
        copy.stored = stored;
        return copy;
    }

    private static boolean sameKey(Row a, Row b) {
        List<String> key = DataAccess.primaryKey(a.tableName);
        if (key.isEmpty()) {
            return a.values.equals(b.values);
        }
        return key.stream().allMatch(c -> Objects.equals(String.valueOf(a.values.get(c)), String.valueOf(b.values.get(c))));
    }

    private Iterator<Row> find(String table, Predicate<Row> filter) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (row.isTable(table) && filter.test(row)) {
                found.add(row);
            }
        }
        return found.iterator();
    }

    /** Rows related through a column of the same name holding the same value. */
    private static boolean related(Row row, Row other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            if (e.getValue() != null && Objects.equals(String.valueOf(e.getValue()), String.valueOf(row.values.get(e.getKey())))) {
                return true;
            }
        }
        return false;
    }

    private static Row first(Iterator<Row> it) {
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Row getRow(String table) {
        return first(getRows(table));
    }

    @Override
    public Row getRow(String table, Criteria criteria) {
        return first(getRows(table, criteria));
    }

    @Override
    public Row getRow(String table, Row related) {
        return first(getRows(table, related));
    }

    @Override
    public Row getFirstRow(String table) {
        return getRow(table);
    }

    @Override
    public Object getFirstValue(String table, String column) {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }

    @Override
    public Iterator<Row> getRows(String table) {
        return find(table, r -> true);
    }

    @Override
    public Iterator<Row> getRows(String table, Criteria criteria) {
        return find(table, r -> criteria == null || criteria.matches(r));
    }

    @Override
    public Iterator<Row> getRows(String table, Row related) {
        return find(table, r -> related(r, related));
    }

    @Override
    public int size(String table) {
        return (int) rows.stream().filter(r -> r.isTable(table)).count();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
