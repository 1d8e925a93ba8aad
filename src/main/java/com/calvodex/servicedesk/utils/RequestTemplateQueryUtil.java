/*
 * Builds, through a shared stateless instance, the select query for RequestTemplate_List rows. The
 * query either takes every row or only live ones, and orders them for display. It returns the
 * query without running it, so callers can add joins, criteria or columns before they execute it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Queries of the request templates (RequestTemplate_List rows).
 */
public class RequestTemplateQueryUtil {

    private static final RequestTemplateQueryUtil INSTANCE = new RequestTemplateQueryUtil();

    private RequestTemplateQueryUtil() {
    }

    public static RequestTemplateQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The templates in their order (SORTINDEX, then name): all of them, or only the active ones
     * that are not deleted.
     */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List")); //NO I18N
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*")); //NO I18N
        // selectAll is unboxed here, so it must not be null. When it is false, a row must be both
        // not deleted and ACTIVE to be kept.
        if (!selectAll) {
            query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0))); //NO I18N
        }
        // SORTINDEX decides the order first. TEMPLATENAME breaks ties, so templates with the same
        // index, for example two with index 3, are listed alphabetically.
        query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), true)); //NO I18N
        query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true)); //NO I18N
        return query;
    }
}
