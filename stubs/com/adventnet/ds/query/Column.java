// Stand-in for the persistence framework's query column (com.adventnet.ds.query.Column), written from its callers.
package com.adventnet.ds.query;

/** A column of a table ("*" for all its columns), optionally wrapped in MIN/MAX with an alias. */
public class Column {
    final String table;
    final String name;
    String function;
    String alias;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    private Column aggregate(String fn) {
        Column c = new Column(table, name);
        c.function = fn;
        return c;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    public String getTableName() {
        return table;
    }

    public String getColumnName() {
        return name;
    }

    String toSql() {
        String col = table == null ? name : table + "." + name;
        return (function == null ? col : function + "(" + col + ")") + (alias == null ? "" : " AS " + alias);
    }

    @Override
    public String toString() {
        return toSql();
    }
}
