// Stand-in for the persistence framework's query condition (com.adventnet.ds.query.Criteria), written from its callers.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * "column comparator value", joined with and(). Comparators: 0 equal (IN for an array), 1 not equal
 * (NOT IN for an array), 2 like ('*' is the wildcard), 4 greater or equal, 6 less or equal, 8 in,
 * 9 not in, 12 ends with. The value may be another Column (column = column).
 */
public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final List<Criteria> and = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria and(Criteria other) {
        Criteria c = new Criteria(column, value, comparator);
        c.and.addAll(and);
        c.and.add(other);
        return c;
    }

    /** The table of the first condition. */
    public String getTableName() {
        return column.table;
    }

    private static List<Object> values(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(list::add);
            return list;
        }
        return null;
    }

    /** A value as JDBC takes it. */
    public static Object jdbcValue(Object value) {
        return value instanceof ZoneId ? value.toString() : value;
    }

    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder(and.isEmpty() ? "" : "(").append(own(params));
        for (Criteria c : and) {
            sql.append(" AND ").append(c.toSql(params));
        }
        return sql.append(and.isEmpty() ? "" : ")").toString();
    }

    private String own(List<Object> params) {
        String col = column.toSql();
        if (value instanceof Column) {
            return col + operator() + ((Column) value).toSql();
        }
        List<Object> list = values(value);
        if (list != null || comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            if (list == null) {
                list = List.of(value);
            }
            boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
            if (list.isEmpty()) {
                return not ? "1=1" : "1=0";
            }
            list.forEach(v -> params.add(jdbcValue(v)));
            return col + (not ? " NOT IN (" : " IN (") + String.join(",", java.util.Collections.nCopies(list.size(), "?")) + ")";
        }
        if (value == null) {
            return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        if (comparator == QueryConstants.LIKE) {
            params.add(value.toString().replace('*', '%'));
            return "CAST(" + col + " AS TEXT) LIKE ?";
        }
        if (comparator == QueryConstants.ENDS_WITH) {
            params.add(value.toString());
            return "CAST(" + col + " AS TEXT) LIKE '%' || ?";
        }
        params.add(jdbcValue(value));
        return col + operator() + "?";
    }

    private String operator() {
        switch (comparator) {
            case QueryConstants.EQUAL: return " = ";
            case QueryConstants.NOT_EQUAL: return " <> ";
            case QueryConstants.GREATER_EQUAL: return " >= ";
            case QueryConstants.LESS_EQUAL: return " <= ";
            default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Evaluates the criteria on a row in memory, by column name only. */
    public boolean matches(Row row) {
        if (!ownMatches(row)) {
            return false;
        }
        for (Criteria c : and) {
            if (!c.matches(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean ownMatches(Row row) {
        Object actual = row.get(column.name);
        Object expected = value instanceof Column ? row.get(((Column) value).name) : value;
        List<Object> list = values(expected);
        if (list != null || comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            boolean in = (list == null ? List.of(expected) : list).stream().anyMatch(v -> same(actual, v));
            return (comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN) != in;
        }
        String a = String.valueOf(actual);
        switch (comparator) {
            case QueryConstants.EQUAL: return same(actual, expected);
            case QueryConstants.NOT_EQUAL: return !same(actual, expected);
            case QueryConstants.LIKE: return actual != null && a.matches(java.util.regex.Pattern.quote(expected.toString()).replace("*", "\\E.*\\Q"));
            case QueryConstants.ENDS_WITH: return actual != null && a.endsWith(expected.toString());
            case QueryConstants.GREATER_EQUAL: return actual != null && compare(actual, expected) >= 0;
            case QueryConstants.LESS_EQUAL: return actual != null && compare(actual, expected) <= 0;
            default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null || b == null ? a == b : Objects.equals(a.toString(), jdbcValue(b).toString());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return Long.compare(Long.parseLong(a.toString()), Long.parseLong(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSql(params) + " " + params;
    }
}
