// Stand-in for the persistence framework's query cursor (com.adventnet.ds.query.DataSet), written from its callers.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A cursor over the rows of a query; column indexes are 1-based. */
public class DataSet {
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public long getAsLong(int index) throws SQLException {
        return resultSet.getLong(index);
    }

    public void close() throws SQLException {
        statement.close();
    }
}
