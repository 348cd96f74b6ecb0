// Stand-in for the persistence framework's row range (com.adventnet.ds.query.Range), written from its callers.
package com.adventnet.ds.query;

/** The rows a query returns: the 1-based first row and the number of rows. */
public class Range {
    final int start;
    final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
