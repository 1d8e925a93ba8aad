// Stand-in for the list-view host's CustomViewManager: runs a view's query on the database.
package com.adventnet.customview;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.QuerySQL;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Fetches the rows of a query as a table model (CVTableModelImpl), its columns named by their
 * aliases or column names.
 */
public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        SelectQuery query = request.getSelectQuery();
        List<String> names = new ArrayList<>();
        for (Column c : QuerySQL.select(query).columns) {
            names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
        }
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
        return new ViewData(new CVTableModelImpl(names, rows));
    }
}
