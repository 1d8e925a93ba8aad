/*
 * Answers dashboard widget requests by counting requests: getTableGraphData and
 * handleWidgetConvenienceOperation each turn their input into a group_by name and an optional
 * Criteria, then hand both to countRequests. countRequests runs the request list query and tallies
 * one field per request. GROUP_BY and BUILT_IN are fixed tables, filled once in the static block
 * and only read afterwards. The other two methods list the unplaced widgets and the support groups
 * in use, each with a direct query.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the dashboard widgets: requests counted by a field (status, priority, category,
 * technician, group or site), the built-in widgets' data, the widgets on no dashboard and the
 * groups that have requests.
 */
public class WidgetConvenienceOpUtil {

    private static final WidgetConvenienceOpUtil INSTANCE = new WidgetConvenienceOpUtil();

    /** The fields requests are counted by: table and column of the request, and the table, id and name columns of its values. */
    private static final Map<String, String[]> GROUP_BY = new LinkedHashMap<>();

    /** The built-in widgets with data: the field their requests are counted by. */
    private static final Map<String, String> BUILT_IN = new LinkedHashMap<>();

    static {
        // For technician the three null entries send the name lookup to
        // ServiceDeskUtil.getUserName. For site the column is on WorkOrder itself, so no extra
        // WORKORDERID column is selected for it.
        GROUP_BY.put("status", new String[] {"WorkOrderStates", "STATUSID", "StatusDefinition", "STATUSID", "STATUSNAME"}); //NO I18N
        GROUP_BY.put("priority", new String[] {"WorkOrderStates", "PRIORITYID", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"}); //NO I18N
        GROUP_BY.put("category", new String[] {"WorkOrderStates", "CATEGORYID", "CategoryDefinition", "CATEGORYID", "CATEGORYNAME"}); //NO I18N
        GROUP_BY.put("technician", new String[] {"WorkOrderStates", "OWNERID", null, null, null}); //NO I18N
        GROUP_BY.put("group", new String[] {"WorkOrder_Queue", "QUEUEID", "QueueDefinition", "QUEUEID", "QUEUENAME"}); //NO I18N
        GROUP_BY.put("site", new String[] {"WorkOrder", "SITEID", "SDOrganization", "ORG_ID", "NAME"}); //NO I18N
        // A widget name absent here has no built-in data; OLAViolatedRequests additionally narrows
        // its requests to violations in the current group.
        BUILT_IN.put("Requests by status", "status"); //NO I18N
        BUILT_IN.put("Requests by technician", "technician"); //NO I18N
        BUILT_IN.put("OLAViolatedRequests", "group"); //NO I18N
    }

    public static WidgetConvenienceOpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The requests of the module (request) that meet the search_criteria, counted by group_by:
     * input {"table_graph_data": {"module", "group_by", "search_criteria"}}; the result
     * {"table_graph_data": {module, group_by, total, data: [{id, name, count}]}}. Another module
     * or field fails with 4001.
     */
    public APIResult getTableGraphData(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("table_graph_data"); //NO I18N
        input = input == null ? new JSONObject() : input;
        // An absent module defaults to request and passes; an absent table_graph_data or group_by
        // gives status counts over all listed requests.
        if (!"request".equals(input.optString("module", "request"))) { //NO I18N
            throw new SDPAPIException(4001, "module"); //NO I18N
        }
        String groupBy = input.optString("group_by", "status"); //NO I18N
        Criteria criteria = null;
        JSONArray conditions = input.optJSONArray("search_criteria"); //NO I18N
        if (conditions != null) {
            Entity requestEntity = Entity.getByName("request"); //NO I18N
            // A Rule converts the search_criteria conditions into a Criteria, using the handler of
            // the requested entity against the request entity. Without conditions the criteria
            // stays null, and only the list query's own criteria apply.
            criteria = new Rule(conditions).getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor((AbstractEntityHandler) apiRequest.entity.getHandlerInstance(),
                    requestEntity, null, null));
        }
        // The module key is added to the object that countRequests returns, beside group_by, total
        // and data.
        return APIResult.of(null, "table_graph_data", countRequests(groupBy, criteria, true).put("module", "request")); //NO I18N
    }

    /**
     * The data of the built-in widget of the name: its requests counted by its field (for a
     * requester only his own requests); a widget without built-in data fails with 4001.
     */
    public APIResult handleWidgetConvenienceOperation(APIRequest apiRequest, String widgetName, boolean isTechnician) throws Exception {
        String groupBy = BUILT_IN.get(widgetName);
        if (groupBy == null) {
            throw new SDPAPIException(4001, "widget"); //NO I18N
        }
        // A requester's counts are limited to requests whose REQUESTERID is his user id; a
        // technician gets no extra criterion here.
        Criteria criteria = isTechnician ? null : new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), apiRequest.userId, 0); //NO I18N
        if ("OLAViolatedRequests".equals(widgetName)) { //NO I18N
            // The subquery picks requests whose OLA is violated in their current group; its ids
            // are matched against WorkOrder.WORKORDERID and ANDed with any requester criterion.
            SelectQuery violated = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info")); //NO I18N
            violated.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID")); //NO I18N
            violated.setCriteria(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), Boolean.TRUE, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_CURRENT_GROUP"), Boolean.TRUE, 0))); //NO I18N
            Criteria ola = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new DerivedColumn("WORKORDERID", violated), 8); //NO I18N
            criteria = criteria == null ? ola : criteria.and(ola);
        }
        return APIResult.of(null, "widget_data", countRequests(groupBy, criteria, isTechnician).put("name", widgetName)); //NO I18N
    }

    /** The widgets of the current user, and the public ones, that are on no dashboard. */
    public APIResult getRemovedTableGraphWidgets(APIRequest apiRequest) throws Exception {
        SelectQuery placed = new SelectQueryImpl(Table.getTable("DashboardViewToReportMapping")); //NO I18N
        placed.addSelectColumn(Column.getColumn("DashboardViewToReportMapping", "WIDGETID")); //NO I18N
        // The OR is built first and the placement condition is ANDed onto the whole, so it binds
        // both the owner branch and the public branch.
        Criteria criteria = new Criteria(Column.getColumn("Widget", "OWNERID"), apiRequest.userId, 0) //NO I18N
                .or(new Criteria(Column.getColumn("Widget", "ISPUBLIC"), Boolean.TRUE, 0)); //NO I18N
        criteria = criteria.and(new Criteria(Column.getColumn("Widget", "WIDGETID"), new DerivedColumn("WIDGETID", placed), 9)); //NO I18N
        JSONArray widgets = new JSONArray();
        // No sort order is set, so widgets come in the order the DataObject returns them.
        for (Iterator it = DataAccessUtil.getInstance().get("Widget", criteria).getRows("Widget"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            widgets.put(new JSONObject().put("id", row.get("WIDGETID")).put("name", row.get("NAME")).put("module", row.get("MODULE"))); //NO I18N
        }
        return new APIResult(new ListResponse("widget", widgets, new ListInfo(), new EntityMessages(), widgets.length(), false)); //NO I18N
    }

    /** The support groups that have requests, each once. */
    public APIResult getUniqueSupportGroup(APIRequest apiRequest) throws Exception {
        SelectQuery used = new SelectQueryImpl(Table.getTable("WorkOrder_Queue")); //NO I18N
        used.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID")); //NO I18N
        JSONArray groups = new JSONArray();
        // Rows come from QueueDefinition and not from the link table, so a group with many
        // requests still gives one entry.
        Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new DerivedColumn("QUEUEID", used), 8); //NO I18N
        for (Iterator it = DataAccessUtil.getInstance().get("QueueDefinition", criteria).getRows("QueueDefinition"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            groups.put(new JSONObject().put("id", row.get("QUEUEID")).put("name", row.get("QUEUENAME"))); //NO I18N
        }
        return new APIResult(new ListResponse("support_group", groups, new ListInfo(), new EntityMessages(), groups.length(), false)); //NO I18N
    }

    /**
     * The requests of the caller's request list (its query and scope) that meet the criteria,
     * counted by the field: {group_by, total, data: [{id, name, count}]}, in the order the values
     * are first met; an unknown field fails with 4001.
     */
    private JSONObject countRequests(String groupBy, Criteria criteria, boolean isTechnician) throws Exception {
        // An unknown group_by is rejected before any query runs.
        String[] def = GROUP_BY.get(groupBy);
        if (def == null) {
            throw new SDPAPIException(4001, "group_by"); //NO I18N
        }
        Entity requestEntity = Entity.getByName("request"); //NO I18N
        // The request handler's own list query for a GET with empty input is reused, keeping its
        // joins and scope. WORKORDERID, the grouped column and, when that column is outside
        // WorkOrder, its table's WORKORDERID are added so each value can be tied back to its
        // request.
        SelectQuery sq = ((DefaultEntityHandler) requestEntity.getHandlerInstance()).getListQuery(APIRequest.getInstance(new InputData(new JSONObject(), requestEntity), null, false, EntityOperation.GET));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); //NO I18N
        sq.addSelectColumn(Column.getColumn(def[0], def[1]));
        if (!"WorkOrder".equals(def[0])) { //NO I18N
            sq.addSelectColumn(Column.getColumn(def[0], "WORKORDERID")); //NO I18N
        }
        sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), criteria));
        DataObject requests = DataAccessUtil.getInstance().get(sq);
        Map<Object, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        // A result without a WorkOrder table is walked as an empty list, giving total 0 and empty
        // data.
        for (Iterator it = requests.containsTable("WorkOrder") ? requests.getRows("WorkOrder") : new JSONArray().iterator(); it.hasNext();) { //NO I18N
            Object woId = ((Row) it.next()).get("WORKORDERID"); //NO I18N
            // For each request the grouped value is found among the fetched rows by its
            // WORKORDERID; a request without a value, such as one with no technician, is counted
            // under JSONObject.NULL so it still forms a bucket.
            Object value = requests.getValue(def[0], def[1], new Criteria(Column.getColumn(def[0], "WORKORDERID"), woId, 0)); //NO I18N
            // The LinkedHashMap keeps buckets in the order their values are first met, and merge
            // adds 1 per request, so statuses 2, 3, 2 give 2 counted twice, 3 once and total 3.
            counts.merge(value == null ? JSONObject.NULL : value, 1, Integer::sum);
            total++;
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<Object, Integer> count : counts.entrySet()) {
            Object id = count.getKey();
            // Names are looked up once per bucket, not once per request: the null bucket gets no
            // name, technician ids go through getUserName, and other fields read def[4] of the
            // def[2] row whose def[3] equals the id. A missing name becomes JSONObject.NULL.
            Object name = JSONObject.NULL.equals(id) ? null : def[2] == null ? ServiceDeskUtil.getInstance().getUserName((Long) id)
                    : DBUtilities.getInstance().getResultObject(def[2], new Criteria(Column.getColumn(def[2], def[3]), id, 0), def[4]);
            data.put(new JSONObject().put("id", id).put("name", name == null ? JSONObject.NULL : name).put("count", count.getValue())); //NO I18N
        }
        return new JSONObject().put("group_by", groupBy).put("total", total).put("data", data); //NO I18N
    }
}
