/*
 * Serves the notifications under a request. Lists and reads are limited to the rows linked to the
 * path's request, and an add builds a Notification row plus its link row. After an add, the
 * attachments are linked and the request may be reopened. Address lists travel as JSON arrays in
 * the API but are stored as comma-joined strings, so convertToDO joins them and convertRowToJSON
 * splits them back. The transient notification object, read from the request under a fixed key,
 * supplies both the sender on add and the reopen decision afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TableDefinition;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The notifications of a request (/requests/{id}/notifications): Notification rows linked to the
 * request by Notify_WorkOrder. An add records the mail (to and cc as comma-separated lists), its
 * sender (the transient notification_transient_object's user, else the caller) and attachments
 * (NotificationAttachment); when the transient object asks to reopen and the request is
 * completed, the request is set Open again.
 */
public class RequestNotificationHandler extends DefaultEntityHandler {

    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }

    /**
     * Calls the program makes itself are allowed; a user may work with the notifications of the
     * requests the user may see.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        NavigationInfo navigation = apiRequest.navigationInfo;
        // Without a parent request there is nothing to check access against, so even internal
        // calls are refused.
        if (navigation == null || navigation.getParentId() == null) {
            return false;
        }
        // Internal calls skip the per-user access check on the parent request.
        return apiRequest.isInternalCall() || WorkOrderUtil.getInstance().checkUserAccessPersmission(navigation.getParentId());
    }

    /** The columns of the listed fields that the Notification table has (attachments it has not). */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        for (Field field : getListFields(input)) {
            // Fields whose column the table lacks, such as attachments, are left out so the query
            // names only real columns.
            if (TableDefinition.get(getTableName()).getType(field.getColumnName()) != null) {
                query.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
            }
        }
    }

    /** The fields of the row; the addresses (to, cc, bcc: stored joined by commas) as lists. */
    @Override
    protected EntityBeanObject convertRowToJSON(Row row, List<Field> fields) throws Exception {
        EntityBeanObject bean = new EntityBeanObject(entity);
        for (Field field : fields) {
            Object value = row.get(field.getColumnName());
            // JSON fields hold the address lists: a stored "a@x,b@y" becomes ["a@x","b@y"], and a
            // null column becomes an empty array rather than a missing key.
            if (field.getType() == FieldType.JSON) {
                bean.put(field.getName(), value == null ? new JSONArray() : new JSONArray(value.toString().split(","))); //NO I18N
            } else {
                // Other fields are converted to their display form by their type.
                bean.putOpt(field.getName(), field.getType().getValueToDisplay(value, field));
            }
        }
        return bean;
    }

    /** A list, a get, an update or a delete holds only the notifications linked to the request of the path (Notify_WorkOrder). */
    @Override
    protected Criteria getParentCriteria(NavigationInfo navigationInfo) {
        // A path through a reference field, or one without a parent id, gets no parent criteria
        // from here.
        if (navigationInfo == null || navigationInfo.getRefField() != null || navigationInfo.getParentId() == null) {
            return null;
        }
        // The subquery picks the notification ids linked to the path's request in
        // Notify_WorkOrder, and the returned criteria matches the id column against that derived
        // column.
        SelectQuery linked = new SelectQueryImpl(Table.getTable("Notify_WorkOrder")); //NO I18N
        linked.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID")); //NO I18N
        linked.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), navigationInfo.getParentId(), 0)); //NO I18N
        return new Criteria(getIdColumn(), new DerivedColumn("NOTIFICATIONID", linked), 8); //NO I18N
    }

    /**
     * The Notification row (the given fields the table has columns for; lists of addresses
     * joined by commas) and its Notify_WorkOrder row; an unknown request fails with 4007.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Long workOrderId = apiRequest.navigationInfo.getParentId();
        // The request must exist before anything is built; otherwise the add fails with
        // SDPAPIException 4007.
        if (WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "WORKORDERID", workOrderId, "WORKORDERID") == null) { //NO I18N
            throw new SDPAPIException(4007);
        }
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Row row = new Row(getTableName());
        for (String key : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            // Only editable fields with a column in the table are stored, so inputs without a
            // column, like attachments, are handled after the add instead.
            if (field.isEditable() && TableDefinition.get(getTableName()).getType(field.getColumnName()) != null) {
                Object value = bean.get(key);
                // Arrays are joined by commas, e.g. ["a@x","b@y"] becomes "a@x,b@y"; other values
                // take their type's stored form.
                row.set(field.getColumnName(), value instanceof JSONArray ? join((JSONArray) value) : field.getType().getValueToStore(value, field));
            }
        }
        NotificationTransientObject trans = getTransientObject(apiRequest);
        // The sender comes from the transient object when it names a user, else from the calling
        // user. The date is always the current time in milliseconds and overrides any value given
        // in the input.
        row.set("SENDERID", trans != null && trans.getFromUserId() != null ? trans.getFromUserId() : apiRequest.userId); //NO I18N
        row.set("NOTIFICATIONDATE", System.currentTimeMillis()); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        // The link row takes the new notification's id from the Notification row, tying it to the
        // request within the same data object.
        Row link = new Row("Notify_WorkOrder"); //NO I18N
        link.set("NOTIFICATIONID", row.get("NOTIFICATIONID")); //NO I18N
        link.set("WORKORDERID", workOrderId); //NO I18N
        dobj.addRow(link);
        return dobj;
    }

    /**
     * Joins the addresses with commas and no spaces, reading each element as a string.
     */
    private static String join(JSONArray addresses) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < addresses.length(); i++) {
            list.append(i > 0 ? "," : "").append(addresses.getString(i));
        }
        return list.toString();
    }

    /**
     * Callers treat a null result as no transient object.
     */
    private static NotificationTransientObject getTransientObject(APIRequest apiRequest) {
        return (NotificationTransientObject) apiRequest.getTransientValue("notification_transient_object"); //NO I18N
    }

    /** After an add: the attachments, and the reopening the transient object asks for. */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The inherited history is recorded first for every operation; only an add goes on to
        // attachments and reopening.
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!"add".equals(operation)) { //NO I18N
            return diffs;
        }
        // Links the attachment list given on the add to the new notification id.
        AttachmentAPIUtil.getInstance().linkAttachments("NotificationAttachment", "NOTIFICATIONID", (Long) id, apiRequest.inputData.getCurrentBeanObject().optJSONArray("attachments")); //NO I18N
        NotificationTransientObject trans = getTransientObject(apiRequest);
        Long workOrderId = info.getParentId();
        // Reads the request's current status; a request with no status row is never reopened.
        Long status = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", workOrderId, "WORKORDERID"); //NO I18N
        // Reopens only when the transient object asks for it and the status is not a pending one.
        // For example, a completed request with the reopen flag set is moved to Open.
        if (trans != null && trans.getReOpenFlag() && status != null && !HdServiceDeskUtil.getInstance().getIsPending(status)) {
            WorkOrder reopen = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")); //NO I18N
            reopen.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open")); //NO I18N
            reopen.setUpdateReason("Reopened by a reply (" + trans.getThreaded_reason() + ")"); //NO I18N
            // The reopen is made through the request API as the system user, and the update reason
            // carries the transient object's threaded reason.
            APIRequest update = SDPAPIUtil.invokeAPICall("request", workOrderId, EntityOperation.UPDATE, reopen, null, null, Boolean.TRUE, //NO I18N
                    ServiceDeskUtil.getInstance().getSystemUser(), Boolean.FALSE, null);
            // A failed reopen is only logged; the notification add and its diffs still stand.
            if (update.er.getFinalStatus() != MessageType.SUCCESS) {
                LOGGER.warning("Request " + workOrderId + " not reopened: " + update.er.getResultJSON(EntityOperation.UPDATE)); //NO I18N
            }
        }
        return diffs;
    }
}
