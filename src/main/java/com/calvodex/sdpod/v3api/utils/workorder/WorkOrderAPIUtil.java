/*
 * Holds request helpers for the v3 API handlers on one shared instance with no fields besides the
 * logger. They fall into groups: mail notifications linked back to the request, operational-hours
 * and due-by log bookkeeping (setDueByTimeLogToTrans parks due-by rows in APIContext's
 * thread-local map and addDueByTimeLogToHistoryDO ties such rows to a history row), list criteria
 * and allowed-value lookups, and checks that drop category, subcategory, item, group or technician
 * values that do not fit together. validateCSI and validateSGT share getRefId, which resolves a
 * reference by id or by name.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.ArrayList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Request operations of the v3 API: notifications, operational-hours versions and due-by logs.
 */
public class WorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

    /** The internal operations that make request API calls, passed as the call's internal event. */
    public enum INTERNAL_OPERATIONS {
        /** The scheduled status change of an on-hold request. */
        ONHOLD_SCHEDULER,
        /** A request added from a fetched mail. */
        MAIL_FETCHING_ADD_REQUEST,
        /** A request updated from a fetched mail. */
        MAIL_FETCHING_UPDATE_REQUEST
    }

    public static WorkOrderAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the notification of this type (its NotificationContent template, when enabled) about
     * the request to the user, as mail, and records it. The API request and bean name the call
     * the notification comes from, when there is one; they are only logged.
     */
    public void sendNotificationUsingAPI(APIRequest apiRequest, EntityBeanObject bean, Long workOrderId, Long userId, String notificationType,
            Map<String, Object> extra) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        // The enabled check comes first, so a disabled type costs no address or data lookups.
        if (!factory.isNotificationEnabled(notificationType)) {
            LOGGER.log(Level.FINE, "Notification {0} is disabled", notificationType); //NO I18N
            return;
        }
        // A user with no mail address is logged at INFO and skipped; nothing is sent or recorded.
        String toAddress = factory.getNotifyToAddress(userId, "E-Mail"); //NO I18N
        if (toAddress == null) {
            LOGGER.log(Level.INFO, "User {0} has no mail address: {1} of request {2} not sent", new Object[] {userId, notificationType, workOrderId}); //NO I18N
            return;
        }
        NotificationStringParser parser = NotificationStringParser.getInstance();
        // The request's data is loaded once through the factory's Request query and used for both
        // subject and body.
        DataObject data = DataAccessUtil.getInstance().get(factory.getSelectQuery("Request", workOrderId)); //NO I18N
        String title = parser.getNotificationString(data, parser.getSubjectConfiguration(notificationType));
        String content = parser.getNotificationString(data, parser.getContentConfiguration(notificationType));
        // The HTML setting picks the sending call; a null message id from either means nothing is
        // recorded below.
        String messageId = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()
                ? factory.sendMailNotificationAsHtml(toAddress, title, content, null, null, null)
                : factory.sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
        // This FINE entry is written whether or not a message id came back.
        LOGGER.log(Level.FINE, "{0} of request {1} sent ({2}, {3})", new Object[] {notificationType, workOrderId, apiRequest, bean}); //NO I18N
        if (messageId != null) {
            // The id returned when the mail is recorded is the key the Notify_WorkOrder row uses.
            Long notificationId = factory.populateNotificationTable(userId, ServiceDeskUtil.getInstance().getUserId(), title, content, notificationType, messageId, toAddress);
            // Links the mail to the request, so that a reply to it is taken as a reply to the request.
            DataObject link = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Notify_WorkOrder"); //NO I18N
            row.set("NOTIFICATIONID", notificationId); //NO I18N
            row.set("WORKORDERID", workOrderId); //NO I18N
            link.addRow(row);
            // The link is added in its own write after the notification row, so a failure here
            // leaves the notification recorded without a link to the request.
            DataAccessUtil.getInstance().add(link);
        }
    }

    /** The current version of the operational hours (OperationalHours.VERSIONID), or null. */
    public Long getCurrentVersionID(Long operationalHoursId) throws DataAccessException {
        // A null id returns null without querying.
        return operationalHoursId == null ? null : (Long) DBUtilities.getInstance().getResultObject("OperationalHours", //NO I18N
                new Criteria(Column.getColumn("OperationalHours", "OPERATIONALHOURSID"), operationalHoursId, 0), "VERSIONID"); //NO I18N
    }

    /** Links each DueByTimeLog row to the history entry (WorkOrderHistoryToDueByTimeLog rows added to the history). */
    public void addDueByTimeLogToHistoryDO(DataObject dueByTimeLogDO, DataObject historyDO) throws DataAccessException {
        // historyDO must already hold a WorkOrderHistory row with its HISTORYID; every link row
        // reuses that one id.
        Row history = historyDO.getRow("WorkOrderHistory"); //NO I18N
        // One link row per due-by log row, e.g. three logs give three links under the same history
        // id; the links are only added to historyDO, which its caller writes.
        for (Iterator it = dueByTimeLogDO.getRows("DueByTimeLog"); it.hasNext();) { //NO I18N
            Row link = new Row("WorkOrderHistoryToDueByTimeLog"); //NO I18N
            link.set("HISTORYID", history.get("HISTORYID")); //NO I18N
            link.set("DUEBYTIMELOGID", ((Row) it.next()).get("DUEBYTIMELOGID")); //NO I18N
            historyDO.addRow(link);
        }
    }

    /**
     * The first failure of a served call as {"status_code", "message"}; empty when it has none.
     */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) {
        JSONObject failure = new JSONObject();
        // Entity messages and their messages are scanned in order, stopping at the first FAILED
        // one, so later failures are not reported.
        for (EntityMessages em : apiRequest.er.getMessages()) {
            for (Message message : em.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    JSONObject json = message.toJSON();
                    failure.put("status_code", json.get("status_code")); //NO I18N
                    // putOpt leaves message out when absent or null, whereas status_code is read
                    // with get, which throws when the key is missing.
                    failure.putOpt("message", json.opt("message")); //NO I18N
                    return failure;
                }
            }
        }
        return failure;
    }

    /**
     * The criteria of a pending view of the request list: All_Pending (requests in a status in
     * progress), My_Pending (those the user owns), All_Pending_Requester (those the user
     * requested); null for any other view.
     */
    public Criteria getCriteriaForPendingViews(String viewName, Long userId) {
        // The pending statuses come from a StatusDefinition subquery on ISPENDING, so which
        // statuses count as pending is read from the data each time the criteria run.
        SelectQuery pending = new SelectQueryImpl(Table.getTable("StatusDefinition")); //NO I18N
        pending.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID")); //NO I18N
        pending.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), new DerivedColumn("STATUSID", pending), 8); //NO I18N
        // Switching on a null String throws NullPointerException; a name other than the three
        // cases gives null instead.
        switch (viewName) {
            case "All_Pending": //NO I18N
                return crit;
            case "My_Pending": //NO I18N
                // Both narrowed views keep the pending condition and add one column compared with
                // the user id, which is passed in as given, null included.
                return crit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0)); //NO I18N
            case "All_Pending_Requester": //NO I18N
                return crit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0)); //NO I18N
            default:
                return null;
        }
    }

    /**
     * The SLA of a due-by log: its id, name and type (SLA or FR_SLA), its time (days, hours,
     * minutes) and whether it overrides the operational hours, holidays and weekends.
     */
    public JSONObject populateSLADetailsForLog(Long slaId, HashMap slaDetails, String type, Long siteId, DataObject slaDO, boolean isCatalogTemplate) throws DataAccessException {
        // The name is looked up on its own; putOpt drops it when the SLA has no SLADefinition row.
        Object name = DBUtilities.getInstance().getResultObject("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0), "SLANAME"); //NO I18N
        // The other values come from slaDetails under its upper-case keys; org.json's put removes
        // a key given a null value, so missing details are simply absent from the result.
        return new JSONObject().put("id", slaId).putOpt("name", name).put("type", type).put("days", slaDetails.get("DAYS")) //NO I18N
                .put("hours", slaDetails.get("HOURS")).put("minutes", slaDetails.get("MINUTES")).put("is_24hour", slaDetails.get("IS24HourSLA")) //NO I18N
                .put("override_holidays", slaDetails.get("ISHolidayEnableSLA")).put("override_weekends", slaDetails.get("ISWeekendEnableSLA")) //NO I18N
                .put("site", siteId == null ? JSONObject.NULL : siteId).put("is_catalog_template", isCatalogTemplate); //NO I18N
    }

    /**
     * Keeps the DueByTimeLog rows with the current thread's work (APIContext's thread values,
     * DUEBYTIME_LOG), for the request being written to take with it.
     */
    public void setDueByTimeLogToTrans(DataObject dueByTimeLogDO) throws DataAccessException {
        // The first call on a thread stores the given object itself; later calls append their rows
        // into it, so rows from several calls accumulate for the rest of the thread's work.
        DataObject kept = (DataObject) APIContext.getThreadLocal().get("DUEBYTIME_LOG"); //NO I18N
        if (kept == null) {
            APIContext.getThreadLocal().put("DUEBYTIME_LOG", dueByTimeLogDO); //NO I18N
        } else {
            kept.append(dueByTimeLogDO);
        }
    }

    /**
     * Narrows the support groups offered for a record to the site the input gives the record
     * ({"site": {"id": ...}} under the referring entity's name, or at the top): a condition on the
     * groups' site is added to the list's search criteria. Nothing changes without a site.
     */
    public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity groupEntity) {
        JSONObject input = apiRequest.inputData.getInputJSON();
        // With no entity on the request, only the top-level input is consulted.
        JSONObject record = apiRequest.entity == null ? null : input.optJSONObject(apiRequest.entity.getName());
        // The nested record is used only when it has a site key; otherwise the top-level site is
        // read.
        Object site = (record != null && record.has("site") ? record : input).opt("site"); //NO I18N
        // The site may be an object with an id or a bare value: {"site": {"id": 5}} and {"site":
        // 5} both give 5.
        Object siteId = site instanceof JSONObject ? ((JSONObject) site).opt("id") : site; //NO I18N
        // An explicit JSON null site, or a group entity without a site field, leaves the list
        // untouched.
        if (siteId == null || JSONObject.NULL.equals(siteId) || groupEntity.getFieldByName("site") == null) { //NO I18N
            return;
        }
        JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
        JSONArray conditions = apiRequest.inputData.listInfoObj.getSearchCriteria();
        // Existing conditions are kept and the site condition is appended with and; when there
        // were none, a new array is made, and either way the array is written back to the list
        // info.
        conditions = conditions == null ? new JSONArray() : conditions;
        conditions.put(new JSONObject().put("field", "site.id").put("condition", "is").put("value", siteId).put("logical_operator", "and")); //NO I18N
        listInfo.put("search_criteria", conditions); //NO I18N
    }

    /** The site a request template fixes for its requests (RequestTemplate_List.SITEID), or null. */
    public Long getTemplateSite(Long templateId) throws DataAccessException {
        return templateId == null ? null : (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", //NO I18N
                new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), "SITEID"); //NO I18N
    }

    /**
     * {"allowed_values": {field: [{id, name}]}}: for each reference field of the request that one
     * of the templates shows, the records it may take (technicians for technician, users for
     * requester and editor, the other fields' entities), without deleted ones when onlyActive.
     *
     * @param siteId when given, only the support groups of this site
     */
    public JSONObject getAllAllowedValues(ArrayList<Long> templateIds, boolean onlyActive, Long siteId) throws Exception {
        Entity request = Entity.getByName("request"); //NO I18N
        JSONObject allowed = new JSONObject();
        // Templates are walked in order, and a field already filled by an earlier template is
        // skipped, so each field is queried once.
        for (Long templateId : templateIds) {
            JSONObject fields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician"); //NO I18N
            for (String key : fields.keySet()) {
                Field field = request.getFieldByName(key);
                Entity ref = field == null ? null : field.getRefEntity();
                // The null checks come before getType, so an unknown key never reaches
                // field.getType(); only ENTITY fields whose reference has a table are listed.
                if (ref == null || ref.getTableName() == null || allowed.has(key) || field.getType() != FieldType.ENTITY) {
                    continue;
                }
                String idColumn = EntityFields.getIdentifierField(ref).getColumnName();
                // The referenced entity must define a name field; its column supplies each entry's
                // name.
                String nameColumn = ref.getFieldByName("name").getColumnName(); //NO I18N
                SelectQuery sq = new SelectQueryImpl(Table.getTable(ref.getTableName()));
                sq.addSelectColumn(Column.getColumn(ref.getTableName(), "*")); //NO I18N
                Criteria crit = null;
                if ("technician".equals(ref.getName())) { //NO I18N
                    // Technicians are limited by an inner join to rows whose identifier matches a
                    // PortalTechnicians USERID.
                    sq.addJoin(new Join(ref.getTableName(), "PortalTechnicians", new String[] {idColumn}, new String[] {"USERID"}, Join.INNER_JOIN)); //NO I18N
                }
                // The deleted filter applies only when onlyActive is set and the entity has a
                // deleted field.
                if (onlyActive && ref.getFieldByName("deleted") != null) { //NO I18N
                    crit = new Criteria(Column.getColumn(ref.getTableName(), ref.getFieldByName("deleted").getColumnName()), Boolean.FALSE, 0); //NO I18N
                }
                // The site filter applies only to support groups and is joined with and to the
                // deleted filter when both are present.
                if (siteId != null && "support_group".equals(ref.getName())) { //NO I18N
                    Criteria site = new Criteria(Column.getColumn(ref.getTableName(), "SITEID"), siteId, 0); //NO I18N
                    crit = crit == null ? site : crit.and(site);
                }
                sq.setCriteria(crit);
                sq.addSortColumn(new SortColumn(Column.getColumn(ref.getTableName(), idColumn), true));
                DataObject dobj = DataAccessUtil.getInstance().get(sq);
                JSONArray values = new JSONArray();
                // An empty result is walked as an empty list, so the field still gets an empty
                // array.
                for (Iterator it = dobj.isEmpty() ? new ArrayList<Row>().iterator() : dobj.getRows(ref.getTableName()); it.hasNext();) {
                    Row row = (Row) it.next();
                    // Ids are sent as strings, e.g. 301 becomes "301"; a null name removes the
                    // name key through org.json's put.
                    values.put(new JSONObject().put("id", String.valueOf(row.get(idColumn))).put("name", row.get(nameColumn))); //NO I18N
                }
                allowed.put(key, values);
            }
        }
        return new JSONObject().put("allowed_values", allowed); //NO I18N
    }

    /**
     * The request field of a resource question key such as "qstn_select_3": the user-defined
     * field of the request whose name ends with it, or null.
     */
    public String getTransformedQstnAPIKey(String questionKey) {
        // Matching is by suffix and the first dynamic field in field order wins; qstn_select_3
        // does not match a name ending in qstn_select_31.
        for (Field field : Entity.getByName("request").getFields()) { //NO I18N
            if (field.isDynamicField() && field.getName().endsWith(questionKey)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Category, subcategory and item must agree: a subcategory not of the category, or an item not
     * of the subcategory, is removed (with the item under a removed subcategory) and, when the
     * template makes it mandatory, listed in toFill.
     */
    public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) throws Exception {
        // Category is resolved without a parent check; each later level is resolved under the id
        // found just above it.
        Long category = getRefId(woBean, "category", "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", null, null); //NO I18N
        Long subcategory = getRefId(woBean, "subcategory", "SubCategoryDefinition", "SUBCATEGORYID", "NAME", "CATEGORYID", category); //NO I18N
        // A subcategory given as JSON null is left in place; only one given but not found under
        // the category is dropped.
        if (woBean.has("subcategory") && subcategory == null && !JSONObject.NULL.equals(woBean.opt("subcategory"))) { //NO I18N
            dropField(woBean, "subcategory", toFill, templateFields); //NO I18N
        }
        Long item = getRefId(woBean, "item", "ItemDefinition", "ITEMID", "NAME", "SUBCATEGORYID", subcategory); //NO I18N
        // The same rule for item, checked against the subcategory id resolved above.
        if (woBean.has("item") && item == null && !JSONObject.NULL.equals(woBean.opt("item"))) { //NO I18N
            dropField(woBean, "item", toFill, templateFields); //NO I18N
        }
    }

    /**
     * Site, group and technician must agree: a group of another site (when the bean gives a site)
     * is removed, and so is a technician who is not a member of the given group.
     */
    public void validateSGT(WorkOrder woBean) throws Exception {
        Long site = woBean.getSiteID();
        Long group = getRefId(woBean, "group", "QueueDefinition", "QUEUEID", "QUEUENAME", null, null); //NO I18N
        // The site check needs both a resolved group and a site on the bean; otherwise the group
        // stays.
        if (group != null && site != null) {
            Long groupSite = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group, 0), "SITEID"); //NO I18N
            // A group with no site of its own is kept; only a different site removes it.
            if (groupSite != null && !groupSite.equals(site)) {
                woBean.remove("group"); //NO I18N
                // Clearing group here also skips the membership check below, so the technician is
                // kept when the group was removed.
                group = null;
            }
        }
        Long technician = woBean.getTechnicianID();
        // Membership is checked on the ids as strings; with no resolved group, the technician is
        // never removed.
        if (technician != null && group != null && !WorkOrderUtil.getInstance().checkGroupTechMap(group.toString(), technician.toString())) {
            woBean.remove("technician"); //NO I18N
        }
    }

    /**
     * The key is removed first and listed in toFill only when the template marks it mandatory and
     * it is not already listed, so repeated calls add it once.
     */
    private static void dropField(WorkOrder woBean, String key, ArrayList toFill, JSONObject templateFields) {
        woBean.remove(key);
        JSONObject field = templateFields == null ? null : templateFields.optJSONObject(key);
        if (field != null && field.optBoolean("is_mandatory") && !toFill.contains(key)) { //NO I18N
            toFill.add(key);
        }
    }

    /**
     * The id of the record a reference field of the bean names (by id, else by name in any case),
     * when it exists and, with a parent column, belongs to that parent; null otherwise.
     */
    private static Long getRefId(WorkOrder woBean, String key, String table, String idColumn, String nameColumn, String parentColumn, Long parentId) throws Exception {
        JSONObject ref = woBean.optJSONObject(key);
        // A value that is not a JSON object gives null, which callers read as an unresolved
        // reference.
        if (ref == null) {
            return null;
        }
        // An id wins over a name when both are given; getLong throws when the id is not a number.
        Criteria crit = ref.has("id") ? new Criteria(Column.getColumn(table, idColumn), ref.getLong("id"), 0) //NO I18N
                : new Criteria(Column.getColumn(table, nameColumn), ref.optString("name"), 0, false); //NO I18N
        if (parentColumn != null) {
            // With a parent column the record must also carry the parent id, so a subcategory
            // under another category is not found.
            crit = crit.and(new Criteria(Column.getColumn(table, parentColumn), parentId, 0));
        }
        return (Long) DBUtilities.getInstance().getResultObject(table, crit, idColumn);
    }

    /** The request as a bean, read by an internal GET as the system user; null for an unknown or null id. */
    public WorkOrder getWorkOrderBean(Long workOrderId) throws Exception {
        if (workOrderId == null) {
            return null;
        }
        // The GET runs as the system user, so the bean holds what that user's call returns rather
        // than the current caller's view.
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", workOrderId, EntityOperation.GET, (EntityBeanObject) null, null, null, //NO I18N
                Boolean.TRUE, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.FALSE, null);
        // Any status other than SUCCESS, including an unknown request, gives null instead of
        // throwing.
        if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
            return null;
        }
        WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")); //NO I18N
        // The response data is cast to JSONObject, so a successful call must return an object for
        // the merge.
        bean.merge((JSONObject) apiRequest.er.getData());
        return bean;
    }

    /**
     * Copies the attachments for another record of the module: each copy's {"id"} is put in
     * newAttachments.
     *
     * @param navigationInfo where the copies go (not used: the record links them when it is written)
     * @param entityId not used
     */
    public void copyAttachmentsToRequest(ArrayList<Long> attachmentIds, JSONArray newAttachments, NavigationInfo navigationInfo, Long userId, Long entityId, String module) throws Exception {
        // Copies are made one at a time in order; if one throws, the earlier copies are already in
        // newAttachments and the rest are not made.
        for (Long attachmentId : attachmentIds) {
            newAttachments.put(new JSONObject().put("id", AttachmentAPIUtil.getInstance().copyAttachment(attachmentId, module))); //NO I18N
        }
    }
}
