package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Queries on the archived requests (Arc_ tables).
 */
public class SDArchiveQueryUtil {

    private static final SDArchiveQueryUtil INSTANCE = new SDArchiveQueryUtil();

    public static SDArchiveQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The base query of the archived requests (incidents) a list joins to: Arc_WorkOrder with its id. */
    public SelectQuery getAssociatedIndicentsSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder")); //NO I18N
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID")); //NO I18N
        return query;
    }
}
