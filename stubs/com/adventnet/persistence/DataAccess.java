// Stand-in for the persistence framework's DataAccess: reads and writes DataObjects on H2.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

import com.adventnet.db.api.QuerySQL;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Reads rows into DataObjects and writes the operations pending on a DataObject, in one
 * transaction (the thread's transaction when one is active). A query's rows go into the
 * DataObject per table (under the query's alias), once per primary key. Updates and deletes
 * find their rows by primary key. Every write drops the cached values stored with its table.
 */
public final class DataAccess {

    private DataAccess() {
    }

    /** Work on a connection. */
    private interface Work<T> {
        T run(Connection con) throws SQLException, DataAccessException;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static TransactionManager getTransactionManager() {
        return PersistenceTransactionManager.getInstance();
    }

    private static <T> T withConnection(boolean write, Work<T> work) throws DataAccessException {
        try {
            Connection txCon = PersistenceTransactionManager.getInstance().currentConnection();
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                if (!write) {
                    return work.run(con);
                }
                con.setAutoCommit(false);
                try {
                    T result = work.run(con);
                    con.commit();
                    return result;
                } catch (SQLException | DataAccessException | RuntimeException e) {
                    con.rollback();
                    throw e;
                } finally {
                    con.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The rows of the query. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        QuerySQL.Statement st = QuerySQL.select(query);
        return withConnection(false, con -> {
            WritableDataObject dobj = new WritableDataObject();
            Map<String, List<Integer>> groups = new LinkedHashMap<>();
            for (int i = 0; i < st.columns.size(); i++) {
                Column c = st.columns.get(i);
                if (!(c instanceof DerivedColumn) && c.getTableAlias() != null) {
                    groups.computeIfAbsent(c.getTableAlias().toUpperCase(), k -> new ArrayList<>()).add(i);
                }
            }
            Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
            try (PreparedStatement ps = RelationalAPI.prepare(con, st.sql, st.params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    for (Map.Entry<String, List<Integer>> g : groups.entrySet()) {
                        Table table = st.tablesByAlias.get(g.getKey());
                        String alias = table == null ? st.columns.get(g.getValue().get(0)).getTableAlias() : table.getTableAlias();
                        String tableName = table == null ? alias : table.getTableName();
                        Map<String, Object> values = new LinkedHashMap<>();
                        boolean any = false;
                        for (int i : g.getValue()) {
                            Object v = read(rs, md, i + 1);
                            values.put(st.columns.get(i).getColumnName().toUpperCase(), v);
                            any |= v != null;
                        }
                        if (any && seen.computeIfAbsent(g.getKey(), k -> new HashSet<>()).add(rowKey(tableName, values))) {
                            dobj.addFetchedRow(alias, Row.fromDatabase(tableName, values));
                        }
                    }
                }
            }
            return dobj;
        });
    }

    /** The primary key values when the query read them, else all the values read. */
    private static List<Object> rowKey(String tableName, Map<String, Object> values) {
        TableDefinition def = TableDefinition.get(tableName);
        if (def != null && !def.getPrimaryKey().isEmpty() && values.keySet().containsAll(def.getPrimaryKey())) {
            List<Object> key = new ArrayList<>();
            for (String col : def.getPrimaryKey()) {
                key.add(values.get(col));
            }
            return key;
        }
        return new ArrayList<>(values.values());
    }

    private static Object read(ResultSet rs, ResultSetMetaData md, int i) throws SQLException {
        switch (md.getColumnType(i)) {
            case Types.CLOB:
            case Types.NCLOB:
                return rs.getString(i);
            case Types.BLOB:
                return rs.getBytes(i);
            default:
                return rs.getObject(i);
        }
    }

    /** All columns of the table's rows that meet the criteria (all rows for a null criteria). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Writes the DataObject's pending operations; new rows get their generated keys. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        return write(dobj);
    }

    /** Writes the DataObject's pending operations. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        return write(dobj);
    }

    private static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        List<ActionInfo> pending = new ArrayList<>(dobj.pendingOperations());
        Set<String> tables = new LinkedHashSet<>();
        List<Row.UniqueValueHolder> generated = new ArrayList<>();
        Map<Row, Map<String, Object>> written = new LinkedHashMap<>();
        try {
            withConnection(true, con -> {
                List<ActionInfo> todo = new ArrayList<>(pending);
                while (!todo.isEmpty()) {
                    boolean progress = false;
                    for (Iterator<ActionInfo> it = todo.iterator(); it.hasNext();) {
                        ActionInfo a = it.next();
                        if (a.getOperation() == ActionInfo.INSERT && waitsForKey(a.getValue())) {
                            continue;
                        }
                        tables.add(a.getValue().getTableName());
                        written.put(a.getValue(), execute(con, a, generated));
                        it.remove();
                        progress = true;
                    }
                    if (!progress) {
                        throw new DataAccessException("Rows refer to generated keys of rows that are not added: " + todo); //NO I18N
                    }
                }
                return null;
            });
        } catch (DataAccessException | RuntimeException e) {
            for (Row.UniqueValueHolder h : generated) {
                h.unresolve();
            }
            throw e;
        } finally {
            dropCache(tables);
        }
        for (Map.Entry<Row, Map<String, Object>> e : written.entrySet()) {
            e.getKey().markPersisted(e.getValue());
        }
        for (Row r : dobj.allRows()) {
            r.resolvePlaceholders();
        }
        dobj.pendingOperations().removeAll(pending);
        return dobj;
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition def = TableDefinition.get(tableName);
        if (def == null) {
            throw new DataAccessException("Table " + tableName + " is not in the database"); //NO I18N
        }
        return def;
    }

    /** Whether the row holds another row's generated key that is not known yet. */
    private static boolean waitsForKey(Row row) {
        TableDefinition def = TableDefinition.get(row.getTableName());
        for (String col : row.getColumns()) {
            Object v = row.getRaw(col);
            if (v instanceof Row.UniqueValueHolder && !((Row.UniqueValueHolder) v).isResolved()
                    && !(def != null && def.getIdentityColumns().contains(col))) {
                return true;
            }
        }
        return false;
    }

    /** Runs one operation; an insert returns the row as stored, with its generated key. */
    private static Map<String, Object> execute(Connection con, ActionInfo a, List<Row.UniqueValueHolder> generated)
            throws SQLException, DataAccessException {
        Row row = a.getValue();
        TableDefinition def = definition(row.getTableName());
        String table = QuerySQL.id(row.getTableName());
        List<Object> params = new ArrayList<>();
        if (a.getOperation() == ActionInfo.INSERT) {
            List<String> cols = new ArrayList<>();
            Map<String, Row.UniqueValueHolder> ownKeys = new LinkedHashMap<>();
            for (String col : row.getColumns()) {
                Object v = row.getRaw(col);
                if (v instanceof Row.UniqueValueHolder && !((Row.UniqueValueHolder) v).isResolved()) {
                    ownKeys.put(col, (Row.UniqueValueHolder) v);
                    continue;
                }
                cols.add(QuerySQL.id(col));
                params.add(v);
            }
            String insert = cols.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES" //NO I18N
                    : "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" //NO I18N
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            Map<String, Object> stored = new LinkedHashMap<>();
            try (PreparedStatement ps = RelationalAPI.prepare(con, "SELECT * FROM FINAL TABLE (" + insert + ")", params); //NO I18N
                    ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                rs.next();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    stored.put(md.getColumnLabel(i), read(rs, md, i));
                }
            }
            for (Map.Entry<String, Row.UniqueValueHolder> e : ownKeys.entrySet()) {
                e.getValue().resolve(stored.get(e.getKey()));
                generated.add(e.getValue());
            }
            return stored;
        }
        List<String> key = def.getPrimaryKey().isEmpty() ? row.getColumns() : def.getPrimaryKey();
        StringBuilder sql = new StringBuilder();
        if (a.getOperation() == ActionInfo.UPDATE) {
            List<String> changed = new ArrayList<>();
            for (String col : row.isPersisted() ? row.getChangedColumns() : row.getColumns()) {
                if (row.isPersisted() || !def.getPrimaryKey().contains(col)) {
                    changed.add(col);
                }
            }
            if (changed.isEmpty()) {
                return null;
            }
            sql.append("UPDATE ").append(table).append(" SET "); //NO I18N
            for (int i = 0; i < changed.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(QuerySQL.id(changed.get(i))).append(" = ?");
                params.add(row.getRaw(changed.get(i)));
            }
        } else {
            sql.append("DELETE FROM ").append(table); //NO I18N
        }
        sql.append(" WHERE "); //NO I18N
        for (int i = 0; i < key.size(); i++) {
            Object v = row.getOriginalValue(key.get(i));
            sql.append(i == 0 ? "" : " AND ").append(QuerySQL.id(key.get(i))).append(v == null ? " IS NULL" : " = ?"); //NO I18N
            if (v != null) {
                params.add(v);
            }
        }
        try (PreparedStatement ps = RelationalAPI.prepare(con, sql.toString(), params)) {
            ps.executeUpdate();
        }
        return null;
    }

    /** Deletes the rows that meet the criteria, from the table its columns name. */
    public static int delete(Criteria criteria) throws DataAccessException {
        String tableName = criteria.getColumns().get(0).getTableAlias();
        return run(tableName, QuerySQL.delete(tableName, criteria));
    }

    /** Deletes the row with the primary key of the given row. */
    public static int delete(Row row) throws DataAccessException {
        TableDefinition def = definition(row.getTableName());
        Criteria c = null;
        for (String col : def.getPrimaryKey()) {
            Criteria one = new Criteria(Column.getColumn(row.getTableName(), col), row.get(col), 0);
            c = c == null ? one : c.and(one);
        }
        if (c == null) {
            throw new DataAccessException("Table " + row.getTableName() + " has no primary key"); //NO I18N
        }
        return run(row.getTableName(), QuerySQL.delete(row.getTableName(), c));
    }

    /** Runs the UPDATE; returns the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        return run(query.getTableName(), QuerySQL.update(query));
    }

    private static int run(String tableName, QuerySQL.Statement st) throws DataAccessException {
        try {
            return withConnection(true, con -> {
                try (PreparedStatement ps = RelationalAPI.prepare(con, st.sql, st.params)) {
                    return ps.executeUpdate();
                }
            });
        } finally {
            dropCache(java.util.Collections.singleton(tableName));
        }
    }

    private static void dropCache(Collection<String> tables) {
        for (String t : tables) {
            CacheManager.getCacheRepository().tableWritten(t);
        }
    }
}
