// Stand-in for the persistence framework's data access API (com.adventnet.persistence.DataAccess), written from its callers.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.cp.TxMgr;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and writes rows of the installation's database through RelationalAPI's JDBC connections,
 * with parameterised SQL. Generated keys come from the column's sequence when a row is added to a
 * DataObject, so that callers can read them before the row is stored.
 */
public final class DataAccess {
    private static final Map<String, List<String>> COLUMNS = new HashMap<>();
    private static final Map<String, List<String>> KEYS = new HashMap<>();
    private static final TxMgr TRANSACTION_MANAGER = new TxMgr();

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static Object getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    private static DataAccessException failure(String what, Exception e) {
        return new DataAccessException(what + " failed: " + e.getMessage(), e);
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Criteria.jdbcValue(params.get(i)));
        }
        int timeout = TRANSACTION_MANAGER.getTransactionTimeout();
        if (timeout > 0) {
            ps.setQueryTimeout(timeout);
        }
        return ps;
    }

    private static int run(String sql, List<Object> params) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Column names of a table, lower case, in table order. */
    static synchronized List<String> columns(String table) {
        return metadata(table, COLUMNS);
    }

    /** Primary-key column names of a table, lower case. */
    static synchronized List<String> primaryKey(String table) {
        return metadata(table, KEYS);
    }

    private static List<String> metadata(String table, Map<String, List<String>> cache) {
        String key = table.toLowerCase(Locale.ROOT);
        if (!cache.containsKey(key)) {
            List<String> columns = new ArrayList<>();
            List<String> pk = new ArrayList<>();
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                DatabaseMetaData md = con.getMetaData();
                try (ResultSet rs = md.getColumns(null, null, key, null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (ResultSet rs = md.getPrimaryKeys(null, null, key)) {
                    while (rs.next()) {
                        pk.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Reading the columns of " + table + " failed", e);
            }
            COLUMNS.put(key, columns);
            KEYS.put(key, pk);
        }
        return cache.get(key);
    }

    /** Gives a row whose one-column key has a sequence and no value the sequence's next value. */
    static void fillGeneratedValues(Row row) throws DataAccessException {
        List<String> pk = primaryKey(row.tableName);
        if (pk.size() != 1 || row.values.get(pk.get(0)) != null) {
            return;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
            ps.setString(1, row.tableName.toLowerCase(Locale.ROOT));
            ps.setString(2, pk.get(0));
            try (ResultSet rs = ps.executeQuery()) {
                String sequence = rs.next() ? rs.getString(1) : null;
                if (sequence != null) {
                    try (PreparedStatement next = con.prepareStatement("SELECT nextval(?::regclass)")) {
                        next.setString(1, sequence);
                        try (ResultSet n = next.executeQuery()) {
                            n.next();
                            row.values.put(pk.get(0), n.getLong(1));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw failure("Generating the key of " + row.tableName, e);
        }
    }

    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (Row row : ((WritableDataObject) dataObject).rows) {
            fillGeneratedValues(row);
        }
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(table));
        query.addSelectColumn(new Column(table, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query and splits each result row into one row per selected table, each table's rows once. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<String[]> selected = new ArrayList<>();
        StringBuilder list = new StringBuilder();
        for (String table : query.getTableNames()) {
            for (Column c : query.getSelectColumns()) {
                if (c.getTableName() != null && c.getTableName().equalsIgnoreCase(table)) {
                    for (String name : "*".equals(c.getColumnName()) ? columns(table) : List.of(c.getColumnName())) {
                        list.append(list.length() == 0 ? "" : ", ").append(table).append('.').append(name);
                        selected.add(new String[]{table, name.toLowerCase(Locale.ROOT)});
                    }
                }
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(list.toString(), params);
        WritableDataObject result = new WritableDataObject();
        Map<String, Row> seen = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Row> rowOf = new LinkedHashMap<>();
                for (int i = 0; i < selected.size(); i++) {
                    String table = selected.get(i)[0];
                    rowOf.computeIfAbsent(table, Row::new).values.put(selected.get(i)[1], rs.getObject(i + 1));
                }
                for (Row row : rowOf.values()) {
                    boolean present = row.values.values().stream().anyMatch(v -> v != null);
                    if (present && seen.putIfAbsent(row.tableName.toLowerCase(Locale.ROOT) + identity(row), row) == null) {
                        row.stored = new LinkedHashMap<>(row.values);
                        result.rows.add(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        return result;
    }

    private static String identity(Row row) {
        List<String> pk = primaryKey(row.tableName);
        if (pk.isEmpty() || !row.values.keySet().containsAll(pk)) {
            return row.values.toString();
        }
        StringBuilder id = new StringBuilder();
        pk.forEach(c -> id.append('|').append(row.values.get(c)));
        return id.toString();
    }

    /** Inserts every row of the object that is not stored yet, in the order added, in one transaction. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, false);
        return dataObject;
    }

    /** Writes the object's removed, added and changed rows, in one transaction. */
    public static void update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, true);
    }

    private static void write(WritableDataObject dobj, boolean all) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                if (all) {
                    for (Row row : dobj.deleted) {
                        List<Object> params = new ArrayList<>();
                        execute(con, "DELETE FROM " + row.tableName + " WHERE " + keyClause(row, params), params);
                    }
                }
                for (Row row : dobj.rows) {
                    List<String> columns = new ArrayList<>(row.values.keySet());
                    List<Object> params = new ArrayList<>(row.values.values());
                    if (row.stored == null) {
                        execute(con, "INSERT INTO " + row.tableName + " (" + String.join(", ", columns) + ") VALUES ("
                                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", params);
                    } else if (all && dobj.updated.contains(row)) {
                        String sql = "UPDATE " + row.tableName + " SET " + String.join(" = ?, ", columns) + " = ? WHERE ";
                        execute(con, sql + keyClause(row, params), params);
                    }
                }
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw failure("Writing " + dobj, e);
        }
        for (Row row : dobj.rows) {
            row.stored = new LinkedHashMap<>(row.values);
        }
        dobj.updated.clear();
        dobj.deleted.clear();
    }

    /** The WHERE clause finding a stored row by its stored key values (all stored values without a key). */
    private static String keyClause(Row row, List<Object> params) {
        List<String> key = primaryKey(row.tableName);
        List<String> where = new ArrayList<>();
        for (String c : key.isEmpty() ? new ArrayList<>(row.stored.keySet()) : key) {
            Object v = row.stored.get(c);
            if (v == null) {
                where.add(c + " IS NULL");
            } else {
                where.add(c + " = ?");
                params.add(v);
            }
        }
        return String.join(" AND ", where);
    }

    private static void execute(Connection con, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> columns = (Map<String, Object>) query.getUpdateColumns();
        params.addAll(columns.values());
        String sql = "UPDATE " + query.getTableName() + " SET " + String.join(" = ?, ", columns.keySet()) + " = ?";
        Criteria criteria = (Criteria) query.getCriteria();
        run(criteria == null ? sql : sql + " WHERE " + criteria.toSql(params), params);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        delete(criteria.getTableName(), criteria);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        delete(query.getTableName(), query.getCriteria());
    }

    public static void delete(String table, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        run("DELETE FROM " + table + (criteria == null ? "" : " WHERE " + criteria.toSql(params)), params);
    }
}
