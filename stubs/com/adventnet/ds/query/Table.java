// Stand-in for the persistence framework's query table reference (com.adventnet.ds.query.Table), written from its callers.
package com.adventnet.ds.query;

/** A table of a query: its name and, optionally, an alias. */
public class Table {
    final String name;
    final String alias;

    public Table(String name) {
        this(name, name);
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return name;
    }
}
