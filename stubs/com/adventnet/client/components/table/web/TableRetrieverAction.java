// Stand-in for the list-view host's TableRetrieverAction: the controller that gives a table view its query.
package com.adventnet.client.components.table.web;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The controller of a table view. By default the query comes from the view's entry of the
 * list-view table: "table" (and "table_alias"), the "columns" with a "table" and "column",
 * "joins", "filters" (a request parameter that, when given, must equal a column) and "sort".
 * The host calls processPreRendering, fetchAndCacheSelectQuery, then processPostRendering with
 * the rendered view.
 */
public class TableRetrieverAction {

    public void processPreRendering(ViewContext viewCtx) throws Exception {
    }

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        JSONObject config = viewCtx.getModel().getConfig();
        String table = config.getString("table"); //NO I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable(table, config.optString("table_alias", table))); //NO I18N
        JSONArray columns = config.optJSONArray("columns"); //NO I18N
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject col = columns.getJSONObject(i);
            if (col.has("column")) { //NO I18N
                query.addSelectColumn(Column.getColumn(col.getString("table"), col.getString("column"), col.getString("alias"))); //NO I18N
            }
        }
        JSONArray joins = config.optJSONArray("joins"); //NO I18N
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject j = joins.getJSONObject(i);
            String base = j.getString("base"); //NO I18N
            String ref = j.getString("ref"); //NO I18N
            query.addJoin(new Join(base, ref, toArray(j.getJSONArray("base_columns")), toArray(j.getJSONArray("ref_columns")), //NO I18N
                    j.optString("base_alias", base), j.optString("ref_alias", ref), j.optInt("type", Join.INNER_JOIN))); //NO I18N
        }
        Criteria criteria = null;
        HttpServletRequest request = viewCtx.getRequest();
        JSONArray filters = config.optJSONArray("filters"); //NO I18N
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject f = filters.getJSONObject(i);
            String value = request.getParameter(f.getString("param")); //NO I18N
            if (value != null) {
                Criteria c = new Criteria(Column.getColumn(f.getString("table"), f.getString("column")), value, 0); //NO I18N
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        query.setCriteria(criteria);
        JSONArray sort = config.optJSONArray("sort"); //NO I18N
        for (int i = 0; sort != null && i < sort.length(); i++) {
            JSONObject s = sort.getJSONObject(i);
            query.addSortColumn(new SortColumn(s.getString("table"), s.getString("column"), s.optBoolean("ascending", true))); //NO I18N
        }
        return query;
    }

    /** Called with the rendered view before it is written. */
    public void processPostRendering(ViewContext viewCtx, JSONObject view) throws Exception {
    }

    public String getTitle(ViewContext viewCtx) {
        return viewCtx.getModel().getConfig().optString("title", viewCtx.getModel().getViewName()); //NO I18N
    }

    private static String[] toArray(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}
