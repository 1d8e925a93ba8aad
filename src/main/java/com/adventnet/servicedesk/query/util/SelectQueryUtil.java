/*
 * Runs a select query into a table model by delegating to HdSelectQueryUtil, so both give the same
 * result for the same query.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;

public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The query's result as a table model (a CVTableModelImpl): its values by row and by select column. */
    public Object getTableModel(SelectQuery query) throws Exception {
        return HdSelectQueryUtil.getInstance().getTableModel(query);
    }
}
