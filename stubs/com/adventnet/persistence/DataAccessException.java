// Stand-in for the persistence framework's exception (com.adventnet.persistence.DataAccessException).
package com.adventnet.persistence;

/** A failed read or write through DataAccess. */
public class DataAccessException extends Exception {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
