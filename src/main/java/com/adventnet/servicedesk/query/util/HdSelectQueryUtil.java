package com.adventnet.servicedesk.query.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Runs help-desk queries for views.
 */
public class HdSelectQueryUtil {

    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The query's result as a table model: its values by row and by select column. */
    public Object getTableModel(SelectQuery query) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection con = api.getConnection(); DataSet ds = api.executeQuery(query, con)) {
            int count = ds.getColumnCount();
            while (ds.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
        }
        return new CVTableModelImpl(rows);
    }
}
