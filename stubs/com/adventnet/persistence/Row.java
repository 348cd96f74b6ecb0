// Stand-in for the persistence framework's table row (com.adventnet.persistence.Row), written from its callers.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One row of a table: column values by case-insensitive column name. */
public class Row {
    final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as last read from or written to the database; null for a row not stored yet. */
    Map<String, Object> stored;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase(Locale.ROOT));
    }

    public void set(String column, Object value) {
        values.put(column.toLowerCase(Locale.ROOT), value);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
    }

    boolean isTable(String name) {
        return tableName.equalsIgnoreCase(name);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
