package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * Request operations of the v3 API: notifications, operational-hours versions and due-by logs.
 */
public class WorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

    /** The internal operations that make request API calls, passed as the call's internal event. */
    public enum INTERNAL_OPERATIONS {
        /** The scheduled status change of an on-hold request. */
        ONHOLD_SCHEDULER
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
        if (!factory.isNotificationEnabled(notificationType)) {
            LOGGER.log(Level.FINE, "Notification {0} is disabled", notificationType); //NO I18N
            return;
        }
        String toAddress = factory.getNotifyToAddress(userId, "E-Mail"); //NO I18N
        if (toAddress == null) {
            LOGGER.log(Level.INFO, "User {0} has no mail address: {1} of request {2} not sent", new Object[] {userId, notificationType, workOrderId}); //NO I18N
            return;
        }
        NotificationStringParser parser = NotificationStringParser.getInstance();
        DataObject data = DataAccessUtil.getInstance().get(factory.getSelectQuery("Request", workOrderId)); //NO I18N
        String title = parser.getNotificationString(data, parser.getSubjectConfiguration(notificationType));
        String content = parser.getNotificationString(data, parser.getContentConfiguration(notificationType));
        String messageId = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()
                ? factory.sendMailNotificationAsHtml(toAddress, title, content, null, null, null)
                : factory.sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
        LOGGER.log(Level.FINE, "{0} of request {1} sent ({2}, {3})", new Object[] {notificationType, workOrderId, apiRequest, bean}); //NO I18N
        if (messageId != null) {
            factory.populateNotificationTable(userId, ServiceDeskUtil.getInstance().getUserId(), title, content, notificationType, messageId, toAddress);
        }
    }

    /** The current version of the operational hours (OperationalHours.VERSIONID), or null. */
    public Long getCurrentVersionID(Long operationalHoursId) throws DataAccessException {
        return operationalHoursId == null ? null : (Long) DBUtilities.getInstance().getResultObject("OperationalHours", //NO I18N
                new Criteria(Column.getColumn("OperationalHours", "OPERATIONALHOURSID"), operationalHoursId, 0), "VERSIONID"); //NO I18N
    }

    /** Links each DueByTimeLog row to the history entry (WorkOrderHistoryToDueByTimeLog rows added to the history). */
    public void addDueByTimeLogToHistoryDO(DataObject dueByTimeLogDO, DataObject historyDO) throws DataAccessException {
        Row history = historyDO.getRow("WorkOrderHistory"); //NO I18N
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
        for (EntityMessages em : apiRequest.er.getMessages()) {
            for (Message message : em.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    JSONObject json = message.toJSON();
                    failure.put("status_code", json.get("status_code")); //NO I18N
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
        SelectQuery pending = new SelectQueryImpl(Table.getTable("StatusDefinition")); //NO I18N
        pending.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID")); //NO I18N
        pending.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), new DerivedColumn("STATUSID", pending), 8); //NO I18N
        switch (viewName) {
            case "All_Pending": //NO I18N
                return crit;
            case "My_Pending": //NO I18N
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
        Object name = DBUtilities.getInstance().getResultObject("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0), "SLANAME"); //NO I18N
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
        JSONObject record = apiRequest.entity == null ? null : input.optJSONObject(apiRequest.entity.getName());
        Object site = (record != null && record.has("site") ? record : input).opt("site"); //NO I18N
        Object siteId = site instanceof JSONObject ? ((JSONObject) site).opt("id") : site; //NO I18N
        if (siteId == null || JSONObject.NULL.equals(siteId) || groupEntity.getFieldByName("site") == null) { //NO I18N
            return;
        }
        JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
        JSONArray conditions = apiRequest.inputData.listInfoObj.getSearchCriteria();
        conditions = conditions == null ? new JSONArray() : conditions;
        conditions.put(new JSONObject().put("field", "site.id").put("condition", "is").put("value", siteId).put("logical_operator", "and")); //NO I18N
        listInfo.put("search_criteria", conditions); //NO I18N
    }
}
