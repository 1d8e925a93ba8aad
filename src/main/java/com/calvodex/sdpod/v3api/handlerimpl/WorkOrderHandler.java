package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TableDefinition;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The request entity: a WorkOrder row with its WorkOrderStates row (status, category and the
 * other state columns). An update writes both (a change into or out of a status that stops the
 * clock holds or resumes the request), records a WorkOrderHistory row UPDATE with a
 * WorkOrderHistoryDiff per changed field (the status change comments as its description) and,
 * when it sets a status, drops the request's scheduled status change. Requests are not added or
 * deleted through this entity.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static final String STATES = "WorkOrderStates"; //NO I18N

    /** The transient value holding an update's DueByTimeLog rows. */
    private static final String DUEBYTIME_LOG = "DUEBYTIME_LOG"; //NO I18N

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    /** The table of the field's column: WorkOrder, WorkOrderStates, or null for neither. */
    private String getColumnTable(Field field) {
        if (TableDefinition.get(getTableName()).getType(field.getColumnName()) != null) {
            return getTableName();
        }
        return TableDefinition.get(STATES).getType(field.getColumnName()) != null ? STATES : null;
    }

    /** A search condition on the field's column in the table that holds it (WorkOrder or WorkOrderStates). */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        String table = getColumnTable(field);
        return new Criteria(Column.getColumn(table != null ? table : getTableName(), field.getColumnName()), val, comparator);
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        SelectQuery sq = super.getSelectQueryForEntityGet(entityID);
        sq.addJoin(new Join(getTableName(), STATES, new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn(STATES, "*")); //NO I18N
        return sq;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest request, DataObject dobj) throws Exception {
        if (!dobj.containsTable(getTableName())) {
            throw new SDPAPIException(4001, "id"); //NO I18N
        }
        return toBean(dobj.getFirstRow(getTableName()), dobj.getRow(STATES), entity.getFields());
    }

    /** A record of a list: its WorkOrder row with the WorkOrderStates row read for it. */
    @Override
    protected EntityBeanObject convertRowToJSON(Row row, List<Field> fields) throws Exception {
        Row states = DataAccessUtil.getInstance().get(STATES, new Criteria(Column.getColumn(STATES, "WORKORDERID"), row.get("WORKORDERID"), 0)).getRow(STATES); //NO I18N
        return toBean(row, states, fields);
    }

    private EntityBeanObject toBean(Row workOrder, Row states, List<Field> fields) throws Exception {
        EntityBeanObject bean = new EntityBeanObject(entity);
        for (Field field : fields) {
            String table = getColumnTable(field);
            Row row = STATES.equals(table) ? states : workOrder;
            if (table != null) {
                bean.put(field.getName(), field.getType().getValueToDisplay(row == null ? null : row.get(field.getColumnName()), field));
            }
        }
        return bean;
    }

    /** The WorkOrder columns of the listed fields; the WorkOrderStates row is joined for the search. */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        query.addJoin(new Join(getTableName(), STATES, new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
        query.addSelectColumn(getIdColumn());
        for (Field field : getListFields(input)) {
            if (getTableName().equals(getColumnTable(field)) && !field.isIdentifier()) {
                query.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
            }
        }
    }

    /**
     * The convenience operation links (GET /requests/_links, /requests/<id>/_links): the
     * operations the caller may make, to add a request or on the request (LinksAPIUtil), as
     * {"_links": {id, links}}; then the generic operations.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (!"links".equals(apiRequest.convenienceOperationName) || apiRequest.operation != EntityOperation.GET || apiRequest.navigationInfo != null) { //NO I18N
            return super.handleOperation(apiRequest);
        }
        LinksAPIUtil linksUtil = LinksAPIUtil.getInstance();
        JSONObject links;
        if (apiRequest.entityId == null) {
            links = new JSONObject().put(LinksAPIUtil.LINKS, linksUtil.getRequestLinksDetails(apiRequest.userId));
        } else {
            SelectQuery sq = getSelectQueryForEntityGet(apiRequest.entityId);
            sq.addJoin(new Join(getTableName(), "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*")); //NO I18N
            DataObject woDO = DataAccessUtil.getInstance().get(sq);
            if (!woDO.containsTable(getTableName())) {
                throw new SDPAPIException(4001, "id"); //NO I18N
            }
            boolean isTech = ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
            links = linksUtil.addIdInOutPut(apiRequest.entityId, linksUtil.getRequestLinksDetails(apiRequest.entityId, isTech, apiRequest.userId, woDO, null));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(LinksAPIUtil.LINKS_KEY);
        er.setData(links);
        er.addMessages(new EntityMessages());
        apiRequest.er = er;
        return new APIResult(er);
    }

    @Override
    protected APIResult add(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4007);
    }

    @Override
    protected APIResult delete(APIRequest apiRequest) throws Exception {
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
        Long current = states == null ? null : (Long) states.get("STATUSID"); //NO I18N
        for (String key : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            String table = getColumnTable(field);
            Row row = table == null ? null : dobj.getRow(table);
            if (row != null && field.isEditable()) {
                row.set(field.getColumnName(), field.getType().getValueToStore(bean.get(key), field));
                dobj.updateRow(row);
            }
        }
        Long status = states == null ? null : (Long) states.get("STATUSID"); //NO I18N
        if (current == null || status == null || status.equals(current)) {
            return;
        }
        HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
        boolean stopped = util.getStatusStopClock(current);
        String mode = stopped && !util.getStatusStopClock(status) ? "unhold" //NO I18N
                : (!stopped && util.getIsPending(current) && util.getStatusStopClock(status) ? "hold" : null); //NO I18N
        if (mode == null) {
            return;
        }
        states.set("STATUSID", current); //NO I18N
        DataObject dueByTimeLog = DataAccessUtil.getInstance().constructDataObject();
        WorkOrderUtil.getInstance().requestHoldOperation(status, dobj, mode, null, "Status", dueByTimeLog); //NO I18N
        Row wo = dobj.getFirstRow(getTableName());
        if ("unhold".equals(mode) && wo.get("SLAID") != null) { //NO I18N
            Row queue = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), wo.get("WORKORDERID"), 0)).getRow("WorkOrder_Queue"); //NO I18N
            WorkOrderUtil.getInstance().populateRequestEscalations((Long) wo.get("WORKORDERID"), (Long) wo.get("SLAID"), (Long) wo.get("DUEBYTIME"), (Long) wo.get("FR_DUETIME"), //NO I18N
                    (Long) wo.get("SITEID"), queue == null ? null : (Long) queue.get("QUEUEID"), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, false); //NO I18N
        }
        for (Iterator it = dueByTimeLog.isEmpty() ? Collections.emptyIterator() : dueByTimeLog.getRows("DueByTimeLog"); it.hasNext();) { //NO I18N
            Row log = (Row) it.next();
            log.set("WORKORDERID", wo.get("WORKORDERID")); //NO I18N
            dueByTimeLog.updateRow(log);
        }
        apiRequest.putTransientValues(Collections.singletonMap(DUEBYTIME_LOG, dueByTimeLog));
    }

    /**
     * Records the update in WorkOrderHistory (operation UPDATE by the caller, the status change
     * comments as description, a diff row per changed field) and, when the update set a status,
     * drops the request's scheduled status change.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        EntityBeanObject input = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
        if (!diffs.isEmpty()) {
            DataObject history = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) id, APIContext.getAPIRequest().userId, "UPDATE"); //NO I18N
            historyRow.set("DESCRIPTION", input.optString("status_change_comments", null)); //NO I18N
            history.addRow(historyRow);
            for (FieldDiff diff : diffs) {
                Field field = entity.getFieldByName(diff.getFieldOrColName());
                if (getColumnTable(field) == null) {
                    continue;
                }
                Row diffRow = new Row("WorkOrderHistoryDiff"); //NO I18N
                diffRow.set("HISTORYID", historyRow.get("HISTORYID")); //NO I18N
                diffRow.set("COLUMNNAME", field.getColumnName()); //NO I18N
                diffRow.set("PREV_VALUE", toHistoryValue(diff.getOldValue())); //NO I18N
                diffRow.set("CURRENT_VALUE", toHistoryValue(diff.getNewValue())); //NO I18N
                history.addRow(diffRow);
            }
            DataObject dueByTimeLog = (DataObject) APIContext.getAPIRequest().getTransientValue(DUEBYTIME_LOG);
            if (dueByTimeLog != null && !dueByTimeLog.isEmpty()) {
                DataAccessUtil.getInstance().add(dueByTimeLog);
                WorkOrderAPIUtil.getInstance().addDueByTimeLogToHistoryDO(dueByTimeLog, history);
            }
            DataAccessUtil.getInstance().add(history);
        }
        if (input.has("status")) { //NO I18N
            WorkOrderUtil.getInstance().removeOnHoldSchedule((Long) id);
        }
        return diffs;
    }

    /** A field value as history text: a reference as its id; null for none. */
    private static String toHistoryValue(Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id"); //NO I18N
        }
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }
}
