// Stand-in for the persistence framework's row container (com.adventnet.persistence.DataObject), written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;

/** Rows of several tables held in memory; added, changed and removed rows are written back by DataAccess. */
public interface DataObject {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRows(String table, Criteria criteria) throws DataAccessException;

    DataObject diff(DataObject other) throws DataAccessException;

    Row getRow(String table) throws DataAccessException;

    Row getRow(String table, Criteria criteria) throws DataAccessException;

    Row getRow(String table, Row related) throws DataAccessException;

    Row getFirstRow(String table) throws DataAccessException;

    Object getFirstValue(String table, String column) throws DataAccessException;

    Iterator<Row> getRows(String table) throws DataAccessException;

    Iterator<Row> getRows(String table, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String table, Row related) throws DataAccessException;

    int size(String table) throws DataAccessException;

    boolean isEmpty();
}
