// Stand-in for the database framework's RelationalAPI: SQL for queries, run on the H2 database.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;

/**
 * The database side of the query API: the SQL of a SelectQuery and its execution on the database
 * opened at the start. An SQL text got from getSelectSQL keeps its parameter values, so running
 * that text on the same thread binds them again.
 */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private static final int REMEMBERED_SQL = 32;

    /** Parameter values of the SQL texts this thread got from getSelectSQL, latest last. */
    private final ThreadLocal<Map<String, List<Object>>> generated = ThreadLocal.withInitial(() -> new LinkedHashMap<String, List<Object>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Object>> eldest) {
            return size() > REMEMBERED_SQL;
        }
    });

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Whether a database is open. */
    public boolean isOpen() {
        return Database.getDataSource() != null;
    }

    /** A new connection to the database; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return Database.getConnection();
    }

    /** The SQL of the query, its values as parameters ('?'). */
    public String getSelectSQL(SelectQuery query) throws DataAccessException {
        QuerySQL.Statement st = QuerySQL.select(query);
        Map<String, List<Object>> remembered = generated.get();
        remembered.remove(st.sql);
        remembered.put(st.sql, st.params);
        return st.sql;
    }

    /** The query as it runs: a copy the caller may change without touching the original. */
    public SelectQuery getModifiedQuery(SelectQuery query) {
        return (SelectQuery) query.clone();
    }

    public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException, DataAccessException {
        QuerySQL.Statement st = QuerySQL.select(query);
        PreparedStatement ps = prepare(con, st.sql, st.params);
        return new DataSet(ps, ps.executeQuery());
    }

    /** Runs an SQL text; one got from getSelectSQL on this thread gets its values back. */
    public DataSet executeQuery(String sql, Connection con) throws SQLException {
        List<Object> params = generated.get().getOrDefault(sql, Collections.emptyList());
        PreparedStatement ps = prepare(con, sql, params);
        return new DataSet(ps, ps.executeQuery());
    }

    /** A statement with its parameters bound. */
    public static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, toParameter(params.get(i)));
            }
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    /** A value as JDBC takes it: generated keys resolved, dates as SQL dates, other objects as text. */
    public static Object toParameter(Object v) throws SQLException {
        if (v instanceof Row.UniqueValueHolder) {
            Row.UniqueValueHolder h = (Row.UniqueValueHolder) v;
            if (!h.isResolved()) {
                throw new SQLException("The generated key " + h + " is used before its row is added"); //NO I18N
            }
            return h.getValue();
        }
        if (v == null || v instanceof Number || v instanceof String || v instanceof Boolean || v instanceof byte[]
                || v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp) {
            return v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v.toString();
    }
}
