// Stand-in for the persistence framework's join clause (com.adventnet.ds.query.Join), written from its callers.
package com.adventnet.ds.query;

/** A join from one table to another, by column lists or by a column = column criteria; type 2 inner, 1 left outer. */
public class Join {
    public static final int INNER_JOIN = 2;
    public static final int LEFT_JOIN = 1;

    final String fromTable;
    final String toTable;
    final Criteria criteria;
    final int type;

    public Join(String fromTable, String toTable, Criteria criteria, int type) {
        this.fromTable = fromTable;
        this.toTable = toTable;
        this.criteria = criteria;
        this.type = type;
    }

    public Join(String fromTable, String toTable, String[] fromColumns, String[] toColumns, int type) {
        this(fromTable, toTable, on(fromTable, toTable, fromColumns, toColumns), type);
    }

    private static Criteria on(String fromTable, String toTable, String[] fromColumns, String[] toColumns) {
        Criteria c = null;
        for (int i = 0; i < fromColumns.length; i++) {
            Criteria one = new Criteria(new Column(fromTable, fromColumns[i]), new Column(toTable, toColumns[i]), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }
}
