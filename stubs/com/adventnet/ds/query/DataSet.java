// Stand-in for the query framework's DataSet: the rows of an SQL query, read one by one.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A result set being read: next() moves to the following row; values are read by 1-based
 * position or by column label. Closing it closes the statement.
 */
public class DataSet implements AutoCloseable {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value as a Long; 0 for SQL NULL, as JDBC's getLong reads it. */
    public Long getAsLong(int index) throws SQLException {
        Long value = toLong(resultSet.getObject(index));
        return value == null ? Long.valueOf(0L) : value;
    }

    public Long getAsLong(String label) throws SQLException {
        return toLong(resultSet.getObject(label));
    }

    public String getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    private static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
