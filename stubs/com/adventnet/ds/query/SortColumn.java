// Stand-in for the persistence framework's sort column (com.adventnet.ds.query.SortColumn), written from its callers.
package com.adventnet.ds.query;

/** ORDER BY one column, ascending or descending. */
public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String table, String column, boolean ascending) {
        this(new Column(table, column), ascending);
    }
}
