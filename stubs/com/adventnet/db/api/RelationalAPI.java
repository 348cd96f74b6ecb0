// Stand-in for the persistence framework's relational API (com.adventnet.db.api.RelationalAPI), written from its callers.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * JDBC access to the database that the home's conf/database_params.conf names (keys url, username,
 * password; dbadapter names the DB adapter class, DBAdapter when absent). The file is read on every
 * call, so a rotated password is taken up at once.
 */
public final class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static Properties params() throws IOException {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "database_params.conf"))) {
            props.load(in);
        }
        return props;
    }

    public Connection getConnection() throws SQLException {
        Properties params;
        try {
            params = params();
        } catch (IOException e) {
            throw new SQLException("conf/database_params.conf can't be read", e);
        }
        Properties info = new Properties();
        info.setProperty("user", params.getProperty("username", ""));
        info.setProperty("password", params.getProperty("password", ""));
        // Strings are sent untyped, so the server converts them to each column's type.
        info.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(params.getProperty("url"), info);
    }

    public void execute(String sql) throws SQLException {
        try (Connection con = getConnection(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /** Runs the query's own select columns on the given connection. */
    public DataSet executeQuery(SelectQueryImpl query, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        String list = query.getSelectColumns().stream().map(Column::toString).collect(Collectors.joining(", "));
        PreparedStatement ps = con.prepareStatement(query.toSql(list, params));
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new DataSet(ps, ps.executeQuery());
    }

    public DBAdapter getDBAdapter() throws Exception {
        String adapter = params().getProperty("dbadapter", DBAdapter.class.getName());
        return (DBAdapter) Class.forName(adapter).getDeclaredConstructor().newInstance();
    }
}
