/*
 * Serves the WidgetDimensionDetail table from the shared cache and loads it from the database only
 * on a miss. The cache entry is tied to that table, so the next call after a write reloads it.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.Arrays;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The widget layouts of the home pages and dashboards.
 */
public class WidgetUtil {

    private static final WidgetUtil INSTANCE = new WidgetUtil();

    public static WidgetUtil getInstance() {
        return INSTANCE;
    }

    /** All WidgetDimensionDetail rows, cached until the table is written. */
    public DataObject getWidgetDimensionDObjFromCache() throws DataAccessException {
        // On a miss, every column of every row is loaded and stored under the same key, bound to
        // WidgetDimensionDetail. A write to that table drops the entry, and the following call
        // queries again.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_DIMENSION_DETAIL"); //NO I18N
        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("WidgetDimensionDetail")); //NO I18N
            sq.addSelectColumn(Column.getColumn("WidgetDimensionDetail", "*")); //NO I18N
            dobj = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache("WIDGET_DIMENSION_DETAIL", dobj, Arrays.asList("WidgetDimensionDetail")); //NO I18N
        }
        return dobj;
    }
}
