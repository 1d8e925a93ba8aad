/*
 * Builds a one-table select through the shared query helper and reads one column from it: as the
 * first value, as all values, or as values ordered by a key list. getRows returns whole rows
 * instead. All reads go straight to DataAccess.
 */
package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Single values and value lists read from one table.
 */
public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    private DBUtilities() {
    }

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** The column's value in the first row that meets the criteria, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        // The query sets no sort, so which row comes first depends on the order DataAccess
        // returns.
        return DataAccess.get(query(tableName, criteria, columnName)).getFirstValue(tableName, columnName);
    }

    /** The column's values over the rows that meet the criteria. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        Vector values = new Vector();
        Iterator it = DataAccess.get(query(tableName, criteria, columnName)).getRows(tableName);
        while (it.hasNext()) {
            values.add(((Row) it.next()).get(columnName));
        }
        return values;
    }

    /**
     * The value column of the rows whose key column is one of the keys (and that meet the
     * criteria), in the order of the keys; a key without a row gives nothing.
     */
    public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys)
            throws DataAccessException {
        // Keys are compared as text on both sides, so a Long key 5 and a String key "5" match the
        // same row. For keys [3, 1, 7] where only 3 and 1 have rows, the result is the value for
        // 3, then the value for 1. A key repeated in the list gives its value twice, and when two
        // rows share a key only the later row's value is kept.
        Criteria c = new Criteria(Column.getColumn(tableName, keyColumn), keys.toArray(), 8);
        // The caller's criteria is and-ed with the key filter; a null criteria leaves the key
        // filter alone.
        SelectQuery sq = query(tableName, criteria == null ? c : criteria.and(c), keyColumn);
        sq.addSelectColumn(Column.getColumn(tableName, valueColumn));
        Map<String, Object> byKey = new LinkedHashMap<>();
        Iterator it = DataAccess.get(sq).getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            byKey.put(String.valueOf(row.get(keyColumn)), row.get(valueColumn));
        }
        Vector values = new Vector();
        for (Object key : keys) {
            if (byKey.containsKey(String.valueOf(key))) {
                values.add(byKey.get(String.valueOf(key)));
            }
        }
        return values;
    }

    /** All columns of the table's rows that meet the criteria (all rows for a null criteria). */
    public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    private static SelectQuery query(String tableName, Criteria criteria, String columnName) {
        // Only the named column is selected; callers that need more columns add them to the
        // returned query.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.setCriteria(criteria);
        return sq;
    }
}
