/*
 * Maps the request entity onto WorkOrder plus the one-row-per-request tables in JOINED. That map
 * drives the joins of every query, the table chosen for each field (getColumnTable) and the rows
 * read into a bean. Reads go through getSelectQueryForEntityGet or the list path, both narrowed by
 * getScopeCriteria unless authorization is skipped, and isAuthorized separates requesters from
 * technicians. Writes build rows in convertToDO or updateDOForEdit through setValues, and
 * addHistoryForOperation then writes recipients, checklists, attachments, template tasks and
 * history rows. updateDOForEdit hands DueByTimeLog rows to addHistoryForOperation through the
 * call's transient values, so it must run earlier in the same call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TableDefinition;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request entity: a WorkOrder row with its WorkOrderStates row (status, category and the
 * other state columns), its WorkOrder_Queue row (the support group), its RequestResolution row
 * (the resolution) and its WorkOrder_Fields row (the additional fields, under udf_fields). An add
 * writes them (Open,
 * the default template, the caller as requester and creator unless given), the recipients
 * (WorkOrder_Recipients), the attachments (WorkOrderAttachment), the template's checklists
 * (WorkOrder_Checklist), the tasks of its task templates and a WorkOrderHistory row CREATE. An update writes them (a change into or
 * out of a status that stops the clock holds or resumes the request; a status that is not pending
 * sets the resolved time, Closed the completed time), records a WorkOrderHistory row UPDATE with a
 * WorkOrderHistoryDiff per changed field (the update reason, else the status change comments as
 * its description) and, when it sets a status, drops the request's scheduled status change. The
 * convenience operations close (PUT _close: status Closed with the given closure_info) and pickup
 * (PUT _pickup: the calling technician becomes the technician) are updates; GET _link_requests
 * lists the requests linked to it (RequestSummaryUtil). Requests are not deleted through this
 * entity. Its history (the entity table's history table) also records the adds, edits and deletes
 * of its sub-entities' records.
 */
public class WorkOrderHandler extends PreDefaultEntityHandler {

    private static final String STATES = "WorkOrderStates"; //NO I18N

    /** The transient value holding an update's DueByTimeLog rows. */
    private static final String DUEBYTIME_LOG = "DUEBYTIME_LOG"; //NO I18N

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    private static final String QUEUE = "WorkOrder_Queue"; //NO I18N

    /** The tables of one row per request beside WorkOrder, with the column holding the request's id. */
    private static final Map<String, String> JOINED = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps this order, so joins are added and rows read in the same order
        // every time; RequestResolution is the only table keyed by REQUESTID.
        JOINED.put(STATES, "WORKORDERID"); //NO I18N
        JOINED.put(QUEUE, "WORKORDERID"); //NO I18N
        JOINED.put("RequestResolution", "REQUESTID"); //NO I18N
        JOINED.put("WorkOrder_Fields", "WORKORDERID"); //NO I18N
    }

    /**
     * The table of the field's column: the field's own table when it is one of the joined
     * tables, else WorkOrder, WorkOrderStates or WorkOrder_Queue by the column; null for none (a
     * field the handler writes itself).
     */
    private String getColumnTable(Field field) {
        // A field whose own table is in JOINED is taken as is; otherwise the first of WorkOrder,
        // WorkOrderStates and WorkOrder_Queue that defines a column of that name wins, so a name
        // present in two of them resolves to the earlier one.
        if (JOINED.containsKey(field.getTableName())) {
            return field.getTableName();
        }
        for (String table : new String[] {getTableName(), STATES, QUEUE}) {
            if (TableDefinition.get(table).getType(field.getColumnName()) != null) {
                return table;
            }
        }
        return null;
    }

    /** The table's row of the data object, added (for the request's id) when it has none. */
    private static Row getOrAddRow(DataObject dobj, String table, Object workOrderId) throws Exception {
        Row row = dobj.getRow(table);
        if (row == null) {
            row = new Row(table);
            // The key column comes from JOINED, or WORKORDERID for any other table, such as a
            // user-defined field's table.
            row.set(JOINED.getOrDefault(table, "WORKORDERID"), workOrderId); //NO I18N
            dobj.addRow(row);
        }
        return row;
    }

    private void addJoins(SelectQuery sq, boolean withColumns) {
        for (Map.Entry<String, String> joined : JOINED.entrySet()) {
            // Left joins keep requests that lack a row in a joined table; each join matches
            // WorkOrder.WORKORDERID to the table's key column from JOINED.
            sq.addJoin(new Join(getTableName(), joined.getKey(), new String[] {"WORKORDERID"}, new String[] {joined.getValue()}, Join.LEFT_JOIN)); //NO I18N
            if (withColumns) {
                // Only the single-record read selects these columns; lists and the history
                // subquery join only so their conditions can use the tables.
                sq.addSelectColumn(Column.getColumn(joined.getKey(), "*")); //NO I18N
            }
        }
    }

    /** A search condition on the field's column in the table that holds it. */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        String table = getColumnTable(field);
        // A field with no column table falls back to WorkOrder, so a search on it still yields a
        // condition.
        return new Criteria(Column.getColumn(table != null ? table : getTableName(), field.getColumnName()), val, comparator);
    }

    /**
     * The criteria of the list's filter_by (a view of the request list, {"name"} or {"id"}), by the
     * request filters (RequestFilterImpl): the user must be permitted to view it (else 4002); the
     * view's own criteria (the pending views) and the created-time limit of users without the
     * privilege. An unknown view fails with 4001.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery selectQuery, ListInfo listInfo, NavigationInfo navigationInfo) throws Exception {
        if (listInfo.getFilterBy() == null) {
            // No filter_by means no extra condition.
            return null;
        }
        JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
        // An id in filter_by wins over a name; a name is resolved through CustomFilterUtil for the
        // request module, and an unknown name yields null.
        String filterId = filterBy.has("id") ? filterBy.get("id").toString() : CustomFilterUtil.getInstance().getFilterIDFromName("request", filterBy.optString("name")); //NO I18N
        JSONObject filter = filterId == null ? new JSONObject() : CustomFilterUtil.getInstance().getFilterInfo("request", Long.valueOf(filterId)); //NO I18N
        // An unresolved name and an id with no filter info both end here as 4001 on filter_by.
        if (filter.isEmpty()) {
            throw new SDPAPIException(4001, "filter_by"); //NO I18N
        }
        Long userId = APIContext.getAPIRequest().userId;
        RequestFilterImpl filters = new RequestFilterImpl(entity, "request"); //NO I18N
        if (!filters.isUserPermitted(userId, FilterOperation.VIEW_FILTER, filter)) {
            throw new SDPAPIException(4002);
        }
        // The created-time limit is produced as search criteria and passed through
        // getSearchCriteria, so it becomes a condition the same way a list's search_criteria does,
        // then joins the view's own criteria by and.
        JSONArray timeLimit = (JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(new JSONArray(), entity, false, filterBy);
        return and((Criteria) filters.getDynamicFilterCriteria(filter, userId), getSearchCriteria(new ListInfo(new JSONObject().put("search_criteria", timeLimit)), selectQuery)); //NO I18N
    }

    /**
     * close and pickup (PUT with an id) update the request with the status Closed, or with the
     * caller as technician (a technician alone may pick up: 4002 otherwise). The convenience
     * operation links (GET /requests/_links, /requests/<id>/_links) gives the operations the caller
     * may make, to add a request or on the request (LinksAPIUtil), as {"_links": {id, links}}.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String op = apiRequest.convenienceOperationName;
        // close and pickup become a plain update: the input is replaced and the convenience name
        // cleared, so the call falls through to the ordinary update path below.
        if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.entityId != null && ("close".equals(op) || "pickup".equals(op))) { //NO I18N
            EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
            // With no input object the rewrite starts from an empty bean; other fields given with
            // the call, e.g. closure_info, are kept beside the status or technician set here.
            JSONObject bean = input == null ? new JSONObject() : input;
            if ("close".equals(op)) { //NO I18N
                bean.put("status", new JSONObject().put("id", HdServiceDeskUtil.getInstance().getStatusID("Closed"))); //NO I18N
            } else if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                bean.put("technician", new JSONObject().put("id", apiRequest.userId)); //NO I18N
            } else {
                throw new SDPAPIException(4002);
            }
            // The bean is wrapped under the entity's name, as the body of an ordinary update would
            // be.
            apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), bean), entity);
            // With the name cleared, the link_requests and links checks below do not match and the
            // call reaches super.handleOperation.
            apiRequest.convenienceOperationName = null;
        }
        if ("link_requests".equals(op) && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null) { //NO I18N
            JSONObject result = new JSONObject();
            // RequestSummaryUtil fills result with a link_requests array; each element becomes one
            // record of the response.
            RequestSummaryUtil.getInstance().getLinkedRequestsDetails(apiRequest.entityId, getEntityDO(apiRequest.entityId), result);
            JSONArray linked = result.getJSONArray("link_requests"); //NO I18N
            JSONObject[] records = new JSONObject[linked.length()];
            for (int i = 0; i < records.length; i++) {
                records[i] = linked.getJSONObject(i);
            }
            return APIResult.of(apiRequest, "link_requests", records); //NO I18N
        }
        // Anything other than a direct GET of links (no navigation info) goes to the parent
        // handler.
        if (!"links".equals(apiRequest.convenienceOperationName) || apiRequest.operation != EntityOperation.GET || apiRequest.navigationInfo != null) { //NO I18N
            return super.handleOperation(apiRequest);
        }
        LinksAPIUtil linksUtil = LinksAPIUtil.getInstance();
        JSONObject links;
        if (apiRequest.entityId == null) {
            // Without an id the links are those for adding a request, chosen by the caller's user
            // id.
            links = new JSONObject().put(LinksAPIUtil.LINKS, linksUtil.getRequestLinksDetails(apiRequest.userId));
        } else {
            DataObject woDO = getEntityDO(apiRequest.entityId);
            // A data object without the WorkOrder table means no request was read for the id; this
            // is reported as 4001 on id.
            if (!woDO.containsTable(getTableName())) {
                throw new SDPAPIException(4001, "id"); //NO I18N
            }
            boolean isTech = ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
            links = linksUtil.addIdInOutPut(apiRequest.entityId, linksUtil.getRequestLinksDetails(apiRequest.entityId, isTech, apiRequest.userId, woDO, null));
        }
        return APIResult.of(apiRequest, LinksAPIUtil.LINKS_KEY, links);
    }

    /**
     * A requester (not a technician) may add requests, read his own (WorkOrderUtil.checkUserAccessPersmission),
     * their links and their tasks, and update his own (isRequesterEditAllowed): any other call on a request, or on a
     * record under one, is refused to him.
     * A technician reaches a request's history, updates it and reaches what lies under it only when the request is
     * in his scope; its tasks, and what lies under them, follow the task scope. The history of all requests
     * (getCriteriaForHistoryRecords) holds those of the technician's scope and is refused to a requester.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A requester's direct plain PUT on a request is decided by isRequesterEditAllowed alone;
        // the parent's role check is not consulted for it.
        if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.entity == entity && apiRequest.entityId != null && apiRequest.convenienceOperationName == null && !ServiceDeskUtil.getInstance().isTechnician()) {
            return isRequesterEditAllowed(apiRequest.entityId, apiRequest.inputData.getCurrentBeanObject());
        }
        // The request id is the call's own id or, for a nested call, the id of the nearest
        // ancestor in the navigation chain whose entity is the request, e.g. 5 for a record
        // reached under request 5's tasks.
        Long id = apiRequest.entity == entity ? apiRequest.entityId : null;
        for (NavigationInfo nav = apiRequest.navigationInfo; id == null && nav != null; nav = nav.getGrandParentInfo()) {
            id = nav.getParentEntity() == entity ? nav.getParentId() : null;
        }
        boolean authorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (authorized && id != null && ServiceDeskUtil.getInstance().isTechnician()) {
            Entity task = Entity.getByName("base_task"); //NO I18N
            // For a technician who passed the role check on a call tied to a request, a direct
            // call on the request passes unchecked unless it is history or an update. A nested
            // record passes unchecked when it or its parent descends from base_task. Everything
            // else needs checkUserAccessPersmission on the request.
            return (apiRequest.entity == entity ? !"history".equals(apiRequest.convenienceOperationName) && apiRequest.operation != EntityOperation.UPDATE //NO I18N
                    : apiRequest.entity.isDescendantOf(task) || apiRequest.navigationInfo.getParentEntity().isDescendantOf(task)) || WorkOrderUtil.getInstance().checkUserAccessPersmission(id);
        }
        // A requester may never read the history of all requests (no id).
        if (id == null && apiRequest.entity == entity && "history".equals(apiRequest.convenienceOperationName) && !ServiceDeskUtil.getInstance().isTechnician()) { //NO I18N
            return false;
        }
        // A failed role check, a call with no request id, or a technician caller keeps the
        // parent's answer.
        if (!authorized || id == null || ServiceDeskUtil.getInstance().isTechnician()) {
            return authorized;
        }
        String op = apiRequest.convenienceOperationName;
        // A requester with an id gets only GETs of a request he may access, and of those only the
        // request itself, its links, or a record descending from base_task.
        return apiRequest.operation == EntityOperation.GET && WorkOrderUtil.getInstance().checkUserAccessPersmission(id)
                && (apiRequest.entity == entity ? op == null || "links".equals(op) : apiRequest.entity.isDescendantOf(Entity.getByName("base_task"))); //NO I18N
    }

    /**
     * A requester may update his request while HdServiceDeskUtil.isUserCanModifyRequest allows it and allowedToModifyRequest
     * gives 1 (LinksAPIUtil offers him the edit link then), with the fields his template's form lets him edit: a field of the
     * edit link's non_editable_fields, or one the form keeps from him, fails with 4016.
     */
    private boolean isRequesterEditAllowed(Long id, EntityBeanObject input) throws Exception {
        HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
        DataObject woDO = getEntityDO(id);
        // Both conditions are checked before any field, so a refused requester gets false rather
        // than 4016.
        if (!util.isUserCanModifyRequest(id) || !util.allowedToModifyRequest(id, "Requester", woDO).equals(1L)) { //NO I18N
            return false;
        }
        JSONArray links = new JSONArray();
        // The edit link is built as LinksAPIUtil builds it for the response, and its
        // non_editable_fields list gives the locked keys.
        LinksAPIUtil.getInstance().addEntryForJSONObject("edit", "put", links); //NO I18N
        List<Object> locked = links.getJSONObject(0).getJSONArray(LinksAPIUtil.NON_EDITABLE_FIELD).toList();
        Long templateId = (Long) woDO.getFirstValue(getTableName(), "TEMPLATEID"); //NO I18N
        JSONObject form = WOTemplateUtil.getInstance().getTemplateFieldsJSONForOperation(templateId, util.isServiceRequest(id), "edit", "Requester"); //NO I18N
        JSONObject allFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "edit", "technician"); //NO I18N
        for (String key : input == null ? Collections.<String>emptySet() : input.keySet()) {
            // A key is refused when the edit link locks it, or when the technician edit form has
            // it but the requester form does not; a key neither form has passes this test.
            if (locked.contains(key) || (allFields.has(key) && !form.has(key))) {
                // The first refused key stops the check and is named in the error.
                throw new SDPAPIException(APICodes.CodeEnum.FGA_FAILED.getCode(), key);
            }
        }
        return true;
    }

    /** A GET reads the request only when it is in the caller's scope (getScopeCriteria). */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        SelectQuery sq = super.getSelectQueryForEntityGet(entityID);
        // The joined tables' columns are selected so convertToJSON finds their rows in the data
        // object.
        addJoins(sq, true);
        APIRequest call = APIContext.getAPIRequest();
        // Only a GET is narrowed to the caller's scope here; other operations read the request
        // without it.
        if (call.operation == EntityOperation.GET) {
            sq.setCriteria(and(sq.getCriteria(), getScopeCriteria(call)));
        }
        return sq;
    }

    /** The history of all requests holds that of the requests in the caller's scope, as by id; null (all) for the unscoped. */
    @Override
    protected Criteria getCriteriaForHistoryRecords() throws Exception {
        Criteria scope = getScopeCriteria(APIContext.getAPIRequest());
        if (scope == null) {
            // An unscoped caller sees the history of all requests.
            return null;
        }
        // The subquery selects the ids of the requests the scope criteria allow, with the joins
        // those criteria need; the returned condition tests the history record's id against that
        // subquery.
        SelectQuery scoped = new SelectQueryImpl(Table.getTable(getTableName()));
        scoped.addSelectColumn(getIdColumn());
        addJoins(scoped, false);
        scoped.setCriteria(scope);
        return new Criteria(getIdColumn(), new DerivedColumn("WORKORDERID", scoped), 8); //NO I18N
    }

    /** A worklog's change in the request's history, as WorklogUtil.scopeHistoryDiff gives it to the caller. */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // A null from scopeHistoryDiff drops the diff from what the caller sees; otherwise the
        // parent's transform is applied to the original diff, not to what scopeHistoryDiff
        // returned.
        return WorklogUtil.getInstance().scopeHistoryDiff(histDiff) == null ? null : super.transformHistoryDiffJson(histDiff);
    }

    /** A list of requests (not the requests offered for a reference field) holds those in the caller's scope. */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) throws Exception {
        // Lists reached through navigation, such as the requests offered for a reference field,
        // are not narrowed.
        if (apiRequest.navigationInfo == null) {
            sq.setCriteria(and(sq.getCriteria(), getScopeCriteria(apiRequest)));
        }
    }

    /**
     * The requests the caller may see, as WorkOrderUtil.checkUserAccessPersmission applies them;
     * null (all) for a call that skips authorization.
     */
    private Criteria getScopeCriteria(APIRequest apiRequest) throws Exception {
        // The restriction criteria are built on WorkOrder, WorkOrderStates and WorkOrder_Queue,
        // which is why every scoped query joins those tables.
        return apiRequest.skipAuthorization ? null : HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(getTableName(), STATES, QUEUE, null, false);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest request, DataObject dobj) throws Exception {
        // With no WorkOrder row the id matched nothing readable, reported as 4001 on id.
        if (!dobj.containsTable(getTableName())) {
            throw new SDPAPIException(4001, "id"); //NO I18N
        }
        Map<String, Row> rows = new HashMap<>();
        for (String table : JOINED.keySet()) {
            // getRow gives null for a joined table with no row; toBean then passes null to the
            // field types of that table.
            rows.put(table, dobj.getRow(table));
        }
        return toBean(dobj.getFirstRow(getTableName()), rows, entity.getFields());
    }

    /** A record of a list: its WorkOrder row with the rows of the joined tables read for it. */
    @Override
    protected EntityBeanObject convertRowToJSON(Row row, List<Field> fields) throws Exception {
        Map<String, Row> rows = new HashMap<>();
        for (Map.Entry<String, String> joined : JOINED.entrySet()) {
            // One read per joined table for every listed row, e.g. four extra reads per row and
            // forty for a list of ten requests.
            rows.put(joined.getKey(), DataAccessUtil.getInstance().get(joined.getKey(), new Criteria(Column.getColumn(joined.getKey(), joined.getValue()), row.get("WORKORDERID"), 0)).getRow(joined.getKey())); //NO I18N
        }
        return toBean(row, rows, fields);
    }

    private EntityBeanObject toBean(Row workOrder, Map<String, Row> rows, List<Field> fields) throws Exception {
        EntityBeanObject bean = new EntityBeanObject(entity);
        for (Field field : fields) {
            String table = getColumnTable(field);
            // WorkOrder fields read the WorkOrder row and the others their joined row; a null
            // table gives a null row.
            Row row = getTableName().equals(table) ? workOrder : rows.get(table);
            // The holder field collects every dynamic field of the entity into one object, each
            // read from its own table's row; dynamic fields are skipped otherwise, so they appear
            // only under the holder.
            if (field.isUDFHolder()) {
                JSONObject udfs = new JSONObject();
                for (Field udf : entity.getFields()) {
                    if (udf.isDynamicField()) {
                        Row udfRow = rows.get(udf.getTableName());
                        udfs.put(udf.getName(), udf.getType().getValueToDisplay(udfRow == null ? null : udfRow.get(udf.getColumnName()), udf));
                    }
                }
                bean.put(field.getName(), udfs);
            } else if (table != null && !field.isDynamicField()) {
                // Fields with no column table are left out, and putOpt drops a null display value.
                bean.putOpt(field.getName(), field.getType().getValueToDisplay(row == null ? null : row.get(field.getColumnName()), field));
            }
        }
        return bean;
    }

    /** The WorkOrder columns of the listed fields; the joined tables are joined for the search. */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // Joined without columns: a list row holds only WorkOrder columns, and convertRowToJSON
        // reads the other tables per row.
        addJoins(query, false);
        query.addSelectColumn(getIdColumn());
        for (Field field : getListFields(input)) {
            // The identifier is already selected as the id column, so it is not added twice.
            if (getTableName().equals(getColumnTable(field)) && !field.isIdentifier()) {
                query.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
            }
        }
    }

    /**
     * The rows of a new request: WorkOrder, WorkOrderStates and (with a group) WorkOrder_Queue,
     * with the given fields and the defaults.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row wo = new Row(getTableName());
        long now = System.currentTimeMillis();
        // Creator, requester and template defaults are set before setValues, so values for these
        // fields in the input replace them.
        wo.set("CREATEDTIME", now); //NO I18N
        wo.set("CREATEDBYID", apiRequest.userId); //NO I18N
        wo.set("REQUESTERID", apiRequest.userId); //NO I18N
        wo.set("TEMPLATEID", WOTemplateUtil.getInstance().getDefaultTemplateID()); //NO I18N
        wo.set("HELPDESKID", MDHThreadLocal.getHelpdesk()); //NO I18N
        dobj.addRow(wo);
        Row states = getOrAddRow(dobj, STATES, wo.get("WORKORDERID")); //NO I18N
        // Open is only the default; a status in the input overrides it in setValues.
        states.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open")); //NO I18N
        setValues(apiRequest.inputData.getCurrentBeanObject(), dobj, wo.get("WORKORDERID")); //NO I18N
        // A missing or blank title, e.g. "  ", is stored as "Not Provided".
        if (wo.get("TITLE") == null || wo.get("TITLE").toString().trim().isEmpty()) {
            wo.set("TITLE", "Not Provided"); //NO I18N
        }
        // Uses the status after the input is applied, so an add given a status that is not pending
        // is created with its resolved time already set.
        setCompletionTimes(dobj, (Long) states.get("STATUSID")); //NO I18N
        return dobj;
    }

    /**
     * A request in a status that is not pending is resolved (RESOLVEDTIME), a closed one completed
     * (COMPLETEDTIME): the times are set to now when not set.
     */
    private void setCompletionTimes(DataObject dobj, Long status) throws Exception {
        HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
        Row wo = dobj.getFirstRow(getTableName());
        long now = System.currentTimeMillis();
        // Times already set are kept, so a later move between statuses that are not pending does
        // not move RESOLVEDTIME.
        if (!util.getIsPending(status) && wo.get("RESOLVEDTIME") == null) { //NO I18N
            wo.set("RESOLVEDTIME", now); //NO I18N
        }
        if (status.equals(util.getStatusID("Closed")) && wo.get("COMPLETEDTIME") == null) { //NO I18N
            wo.set("COMPLETEDTIME", now); //NO I18N
        }
        // updateRow marks the WorkOrder row as changed in the data object.
        dobj.updateRow(wo);
    }

    /**
     * Sets the given fields' values on the rows (adding a WorkOrder_Queue row for a group);
     * closure_info sets the closure code and comments, udf_fields the additional fields it names
     * (4001 for one the request does not have).
     */
    private void setValues(EntityBeanObject bean, DataObject dobj, Object workOrderId) throws Exception {
        for (String key : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            String table = getColumnTable(field);
            // Fields without a column table, and fields that are not editable, are skipped here;
            // closure_info and udf_fields are handled below by name.
            if (table != null && field.isEditable()) {
                Row row = getOrAddRow(dobj, table, workOrderId);
                // getValueToStore converts the API value to the form the column stores.
                row.set(field.getColumnName(), field.getType().getValueToStore(bean.get(key), field));
                dobj.updateRow(row);
            }
        }
        JSONObject closure = bean.optJSONObject("closure_info"); //NO I18N
        if (closure != null) {
            Row states = getOrAddRow(dobj, STATES, workOrderId);
            JSONObject code = closure.optJSONObject("closure_code"); //NO I18N
            if (code != null) {
                // A given id is used as is; otherwise the closure code is looked up by its name.
                states.set("CLOSURECODEID", code.has("id") ? code.getLong("id") : WorkOrderUtil.getInstance().getClosureCodeId(code.optString("name"))); //NO I18N
            }
            // Without closure_comments the current comments are kept rather than cleared.
            states.set("CLOSURECOMMENTS", closure.optString("closure_comments", (String) states.get("CLOSURECOMMENTS"))); //NO I18N
            dobj.updateRow(states);
        }
        JSONObject udfs = bean.optJSONObject("udf_fields"); //NO I18N
        for (String key : udfs == null ? Collections.<String>emptySet() : udfs.keySet()) {
            // The key is looked up through the udf_fields holder; one the entity does not define
            // fails with 4001 naming udf_fields.<key>.
            Field field = UDFValueHandler.getDynamicField(entity.getFieldByName("udf_fields"), key); //NO I18N
            if (field == null) {
                throw new SDPAPIException(4001, "udf_fields." + key); //NO I18N
            }
            // Each user-defined field goes into its own table's row, keyed by WORKORDERID (the
            // default of getOrAddRow).
            Row row = getOrAddRow(dobj, field.getTableName(), workOrderId);
            row.set(field.getColumnName(), field.getType().getValueToStore(udfs.get(key), field));
            dobj.updateRow(row);
        }
    }

    @Override
    protected APIResult delete(APIRequest apiRequest) throws Exception {
        // Every delete fails with 4007, so requests are never removed through this handler.
        throw new SDPAPIException(4007);
    }

    /**
     * Sets the given fields' values on the WorkOrder and WorkOrderStates rows. A status change
     * from a status that runs the clock to one that stops it puts the request on hold, and the
     * reverse resumes it (WorkOrderUtil.requestHoldOperation: the hold start, the due times moved
     * on by the time on hold and their DueByTimeLog rows, kept with the call until the history is
     * written).
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Row states = dobj.getRow(STATES);
        // The status is read before and after setValues to learn whether the input changed it.
        Long current = states == null ? null : (Long) states.get("STATUSID"); //NO I18N
        setValues(bean, dobj, dobj.getFirstValue(getTableName(), "WORKORDERID")); //NO I18N
        Long status = states == null ? null : (Long) states.get("STATUSID"); //NO I18N
        // No states row, no status, or an unchanged status ends the edit here with no completion
        // times or hold handling.
        if (current == null || status == null || status.equals(current)) {
            return;
        }
        setCompletionTimes(dobj, status);
        HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
        boolean stopped = util.getStatusStopClock(current);
        // A move from a clock-stopping status to a running one gives unhold, and a move from a
        // pending running status to a stopping one gives hold. A move between two stopping
        // statuses, or out of a status that is not pending, gives null and only the completion
        // times change.
        String mode = stopped && !util.getStatusStopClock(status) ? "unhold" //NO I18N
                : (!stopped && util.getIsPending(current) && util.getStatusStopClock(status) ? "hold" : null); //NO I18N
        if (mode == null) {
            return;
        }
        // The row goes back to the old status before requestHoldOperation, which receives the new
        // status as its first argument.
        states.set("STATUSID", current); //NO I18N
        DataObject dueByTimeLog = DataAccessUtil.getInstance().constructDataObject();
        WorkOrderUtil.getInstance().requestHoldOperation(status, dobj, mode, null, "Status", dueByTimeLog); //NO I18N
        Row wo = dobj.getFirstRow(getTableName());
        // Only on resume and only for a request with an SLA are the escalations rebuilt, from the
        // due times after the hold moved them; the queue row is read from the database, so a group
        // given in this same update is not seen.
        if ("unhold".equals(mode) && wo.get("SLAID") != null) { //NO I18N
            Row queue = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), wo.get("WORKORDERID"), 0)).getRow("WorkOrder_Queue"); //NO I18N
            WorkOrderUtil.getInstance().populateRequestEscalations((Long) wo.get("WORKORDERID"), (Long) wo.get("SLAID"), (Long) wo.get("DUEBYTIME"), (Long) wo.get("FR_DUETIME"), //NO I18N
                    (Long) wo.get("SITEID"), queue == null ? null : (Long) queue.get("QUEUEID"), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, false); //NO I18N
        }
        // Each DueByTimeLog row is given the request's id; an empty log object gives no iteration.
        for (Iterator it = dueByTimeLog.isEmpty() ? Collections.emptyIterator() : dueByTimeLog.getRows("DueByTimeLog"); it.hasNext();) { //NO I18N
            Row log = (Row) it.next();
            log.set("WORKORDERID", wo.get("WORKORDERID")); //NO I18N
            dueByTimeLog.updateRow(log);
        }
        // The log rows are only kept on the call here; addHistoryForOperation stores them with the
        // history rows.
        apiRequest.putTransientValues(Collections.singletonMap(DUEBYTIME_LOG, dueByTimeLog));
    }

    /**
     * Records the update in WorkOrderHistory (operation UPDATE by the caller, the status change
     * comments as description, a diff row per changed field) and, when the update set a status,
     * drops the request's scheduled status change.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The parent records its history first, and its diffs decide whether a WorkOrderHistory
        // UPDATE row is written.
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        EntityBeanObject input = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
        // Related records are written on both add and update, before any history row.
        writeRelated((Long) id, input, APIContext.getAPIRequest());
        if ("add".equals(operation)) { //NO I18N
            DataObject history = DataAccessUtil.getInstance().constructDataObject();
            // An add records a single CREATE row with no diff rows.
            history.addRow(WorkOrderUtil.getInstance().createHistoryRow((Long) id, APIContext.getAPIRequest().userId, "CREATE")); //NO I18N
            DataAccessUtil.getInstance().add(history);
            return diffs;
        }
        // An update with no changed field writes no history row, and its DueByTimeLog rows are not
        // stored.
        if (!diffs.isEmpty()) {
            DataObject history = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) id, APIContext.getAPIRequest().userId, "UPDATE"); //NO I18N
            // update_reason wins, then status_change_comments, else the description is null.
            historyRow.set("DESCRIPTION", input.optString("update_reason", input.optString("status_change_comments", null))); //NO I18N
            history.addRow(historyRow);
            for (FieldDiff diff : diffs) {
                Field field = entity.getFieldByName(diff.getFieldOrColName());
                // Diffs of fields without a column table get no diff row.
                if (getColumnTable(field) == null) {
                    continue;
                }
                // The diff row refers to its history row by HISTORYID, so both go into one data
                // object and are added together.
                history.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), field.getColumnName(), toHistoryValue(diff.getOldValue()), //NO I18N
                        toHistoryValue(diff.getNewValue())));
            }
            DataObject dueByTimeLog = (DataObject) APIContext.getAPIRequest().getTransientValue(DUEBYTIME_LOG);
            if (dueByTimeLog != null && !dueByTimeLog.isEmpty()) {
                // The log rows are stored and also added to the history data object.
                DataAccessUtil.getInstance().add(dueByTimeLog);
                WorkOrderAPIUtil.getInstance().addDueByTimeLogToHistoryDO(dueByTimeLog, history);
            }
            DataAccessUtil.getInstance().add(history);
        }
        // The scheduled change is dropped whenever the input has a status key, even when the
        // status did not change or no diff was found.
        if (input.has("status")) { //NO I18N
            WorkOrderUtil.getInstance().removeOnHoldSchedule((Long) id);
        }
        return diffs;
    }

    /**
     * Writes what the request keeps beside its rows: the given recipients (email_to, email_cc,
     * email_bcc replace those of their kind), the given attachments and those a mail update
     * brings (attachmentIDList of the transient WORKORDER_TRANSIENT_OBJECT), the template's
     * checklists it passes (on an add) and the tasks of the template's task templates it passes.
     */
    private void writeRelated(Long id, EntityBeanObject input, APIRequest apiRequest) throws Exception {
        DataObject rows = DataAccessUtil.getInstance().constructDataObject();
        // Each pair maps an input key to the TO_CC_BCC value its rows carry.
        String[][] kinds = {{"email_to", "TO"}, {"email_cc", "CC"}, {"email_bcc", "BCC"}}; //NO I18N
        for (String[] kind : kinds) {
            JSONArray addresses = input.optJSONArray(kind[0]);
            // A kind absent from the input keeps its recipients; an empty array deletes them and
            // adds none.
            if (addresses == null) {
                continue;
            }
            // The old rows are deleted at once, while the new ones wait for the single add below.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), id, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), kind[1], 0))); //NO I18N
            for (int i = 0; i < addresses.length(); i++) {
                Row recipient = new Row("WorkOrder_Recipients"); //NO I18N
                recipient.set("WORKORDERID", id); //NO I18N
                recipient.set("RECIPIENT_EMAIL", addresses.getString(i).trim().toLowerCase()); //NO I18N
                recipient.set("TO_CC_BCC", kind[1]); //NO I18N
                rows.addRow(recipient);
            }
        }
        WorkOrderTransientObject trans = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT"); //NO I18N
        // Template checklists are attached only on an add.
        if (trans != null && trans.getTemplateChecklistList() != null && apiRequest.operation == EntityOperation.ADD) {
            for (Object checklistId : trans.getTemplateChecklistList()) {
                Row checklist = new Row("WorkOrder_Checklist"); //NO I18N
                checklist.set("WORKORDERID", id); //NO I18N
                checklist.set("CHECKLISTID", checklistId); //NO I18N
                rows.addRow(checklist);
            }
        }
        if (!rows.isEmpty()) {
            DataAccessUtil.getInstance().add(rows);
        }
        JSONArray attachments = input.optJSONArray("attachments"); //NO I18N
        Object mailAttachments = trans == null || trans.getRequestMailProperties() == null ? null : trans.getRequestMailProperties().get("attachmentIDList"); //NO I18N
        // Attachments in the input win; the mail's ids are used only when the input has none, each
        // wrapped as {"id": ...}.
        if (attachments == null && mailAttachments != null) {
            attachments = new JSONArray();
            for (Object attachmentId : (List) mailAttachments) {
                attachments.put(new JSONObject().put("id", attachmentId)); //NO I18N
            }
        }
        AttachmentAPIUtil.getInstance().linkAttachments("WorkOrderAttachment", "WORKORDERID", id, attachments); //NO I18N
        if (trans != null && trans.getTemplateTaskList() != null && !trans.getTemplateTaskList().isEmpty()) {
            // The template id is read back from the stored request, so a template set by this
            // call's input is the one whose tasks are created.
            Long templateId = (Long) WorkOrderUtil.getInstance().getRequestValue(getTableName(), "TEMPLATEID", id, "WORKORDERID"); //NO I18N
            TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(id.toString(), trans.getTemplateTaskList(), templateId);
        }
    }
}
