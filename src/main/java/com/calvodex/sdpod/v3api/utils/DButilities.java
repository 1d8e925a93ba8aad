/*
 * Runs a select query on a fresh connection and reads one long value from its first row.
 */
package com.calvodex.sdpod.v3api.utils;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/**
 * Queries of the API frame run on the database.
 */
public class DButilities {

    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** The number in the column (1-based) of the query's first row, such as a count; 0 without rows. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        // Try-with-resources closes the data set and then the connection, also when the query or
        // the read throws.
        try (Connection con = api.getConnection(); DataSet ds = api.executeQuery(query, con)) {
            // Only the first row is read; any further rows are ignored.
            return ds.next() ? ds.getAsLong(columnIndex) : 0L;
        }
    }
}
