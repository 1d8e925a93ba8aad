package com.adventnet.servicedesk.query.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;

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
        return LookUpUtil.getCVManagerForTable().getData(new CustomViewRequest(query)).getModel();
    }
}
