// Stand-in for the persistence framework's SQL generator, the type DBAdapter.getSQLGenerator() hands out.
package com.adventnet.db.api;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Writes an UPDATE statement as text, its values as SQL literals. */
public class SQLGenerator {

    public String getSQLForUpdate(Object tableName, Object updateColumns, Object criteria) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String sep = "";
        for (Map.Entry<?, ?> e : ((Map<?, ?>) updateColumns).entrySet()) {
            sql.append(sep).append(e.getKey()).append(" = ").append(literal(e.getValue()));
            sep = ", ";
        }
        if (criteria != null) {
            List<Object> params = new ArrayList<>();
            String where = ((Criteria) criteria).toSql(params);
            StringBuilder filled = new StringBuilder();
            int p = 0;
            for (char ch : where.toCharArray()) {
                filled.append(ch == '?' ? literal(params.get(p++)) : String.valueOf(ch));
            }
            sql.append(" WHERE ").append(filled);
        }
        return sql.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + Criteria.jdbcValue(value).toString().replace("'", "''") + "'";
    }
}
