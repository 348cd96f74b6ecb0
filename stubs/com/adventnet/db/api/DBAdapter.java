// Stand-in for the persistence framework's database adapter, the type RelationalAPI.getDBAdapter() hands out.
package com.adventnet.db.api;

/** The adapter of the database in use; its SQL generator writes PostgreSQL. */
public class DBAdapter {
    public SQLGenerator getSQLGenerator() {
        return new SQLGenerator();
    }
}
