// Stand-in for the persistence framework's query constants (com.adventnet.ds.query.QueryConstants), written from its callers.
package com.adventnet.ds.query;

/** Comparator codes of a Criteria. */
public final class QueryConstants {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int GREATER_EQUAL = 4;
    public static final int LESS_EQUAL = 6;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int ENDS_WITH = 12;

    private QueryConstants() {
    }
}
