package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Request (work order) operations shared by the actions, tasks and API handlers.
 */
public class WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    private static final long DAY = 24L * 60 * 60 * 1000;

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A new WorkOrderHistory row of the request: this operation by this user, now.
     */
    public Row createHistoryRow(Long workOrderId, Long userId, String operation) {
        Row row = new Row("WorkOrderHistory"); //NO I18N
        row.set("WORKORDERID", workOrderId); //NO I18N
        row.set("OPERATIONOWNERID", userId); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        row.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        return row;
    }

    /**
     * Removes the request's scheduled status change (ONHOLDSCHEDULER row).
     */
    public void removeOnHoldSchedule(Long workOrderId) throws DataAccessException {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), workOrderId, 0)); //NO I18N
    }

    /**
     * Removes the request's scheduled status change and records why it failed: a history row
     * ONHOLD_SCHEDULE_FAILED by the system user whose description is the reason
     * ({"key": message key, "detail": ...}).
     */
    public void removeOnHoldSchedule(Long workOrderId, String failureReason) throws DataAccessException {
        removeOnHoldSchedule(workOrderId);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row history = createHistoryRow(workOrderId, ServiceDeskUtil.getInstance().getSystemUser(), "ONHOLD_SCHEDULE_FAILED"); //NO I18N
        history.set("DESCRIPTION", failureReason); //NO I18N
        dobj.addRow(history);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * Closes the current helpdesk's aged requests, as the system user. "CloseResolvedRequests":
     * the requests resolved (RESOLVEDTIME) at least GlobalConfig RequestAgingConfiguration/AgingDays
     * days ago. "CloseDeniedRequests": the open requests whose approval was denied at least
     * CLOSE_REQUEST_ON_DENIAL/CLOSE_DELAY_DAYS days and CLOSE_DELAY_HOURS hours ago; they get that
     * category's CLOSURE_CODE and CLOSURE_COMMENTS. Each closed request gets a CLOSE history row
     * with the status change.
     *
     * @return the number of requests closed
     */
    public int checkAgedRequests(String mode) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        long now = System.currentTimeMillis();
        Long closedId = getStatusId("Closed"); //NO I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "*")); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0); //NO I18N
        String description;
        boolean denied = "CloseDeniedRequests".equals(mode); //NO I18N
        if (denied) {
            String days = config.getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
            String hours = config.getGlobalConfigValue("CLOSE_DELAY_HOURS", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
            if (days == null) {
                return 0;
            }
            long delay = Long.parseLong(days.trim()) * DAY + (hours == null || hours.trim().isEmpty() ? 0 : Long.parseLong(hours.trim()) * DAY / 24);
            SelectQuery deniedApprovals = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel")); //NO I18N
            deniedApprovals.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LEVELID"}, new String[] {"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN)); //NO I18N
            deniedApprovals.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
            deniedApprovals.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ENTITYID")); //NO I18N
            deniedApprovals.setCriteria(new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Denied", 0) //NO I18N
                    .and(new Criteria(Column.getColumn("ApprovalDetails", "ACTEDON"), now - delay, 6))); //NO I18N
            query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new DerivedColumn("ENTITYID", deniedApprovals), 8)) //NO I18N
                    .and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)); //NO I18N
            description = "Closed after its approval was denied"; //NO I18N
        } else if ("CloseResolvedRequests".equals(mode)) { //NO I18N
            String days = config.getGlobalConfigValue("AgingDays", "RequestAgingConfiguration"); //NO I18N
            if (days == null) {
                return 0;
            }
            crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getStatusId("Resolved"), 0)) //NO I18N
                    .and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), now - Long.parseLong(days.trim()) * DAY, 6)); //NO I18N
            description = "Closed " + days.trim() + " days after it was resolved"; //NO I18N
        } else {
            throw new IllegalArgumentException("Unknown aging mode " + mode); //NO I18N
        }
        query.setCriteria(crit);
        DataObject requests = DataAccessUtil.getInstance().get(query);
        if (!requests.containsTable("WorkOrder")) { //NO I18N
            return 0;
        }
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        int closed = 0;
        for (Iterator it = requests.getRows("WorkOrderStates"); it.hasNext();) { //NO I18N
            Row states = (Row) it.next();
            Long woId = (Long) states.get("WORKORDERID"); //NO I18N
            Object previous = states.get("STATUSID"); //NO I18N
            states.set("STATUSID", closedId); //NO I18N
            if (denied) {
                String code = config.getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
                if (code != null && !code.trim().isEmpty()) {
                    states.set("CLOSURECODEID", Long.valueOf(code.trim())); //NO I18N
                }
                states.set("CLOSURECOMMENTS", config.getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL")); //NO I18N
            }
            requests.updateRow(states);
            Row wo = requests.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)); //NO I18N
            if (wo.get("COMPLETEDTIME") == null) { //NO I18N
                wo.set("COMPLETEDTIME", now); //NO I18N
            }
            wo.set("CLOSEDBYDENIAL", denied); //NO I18N
            requests.updateRow(wo);
            Row historyRow = createHistoryRow(woId, systemUser, "CLOSE"); //NO I18N
            historyRow.set("DESCRIPTION", description); //NO I18N
            history.addRow(historyRow);
            Row diff = new Row("WorkOrderHistoryDiff"); //NO I18N
            diff.set("HISTORYID", historyRow.get("HISTORYID")); //NO I18N
            diff.set("COLUMNNAME", "STATUSID"); //NO I18N
            diff.set("PREV_VALUE", String.valueOf(previous)); //NO I18N
            diff.set("CURRENT_VALUE", String.valueOf(closedId)); //NO I18N
            history.addRow(diff);
            closed++;
        }
        DataAccessUtil.getInstance().update(requests);
        DataAccessUtil.getInstance().add(history);
        LOGGER.log(Level.INFO, "{0}: closed {1} requests", new Object[] {mode, closed}); //NO I18N
        return closed;
    }

    /** The id of the status of this internal name. */
    private Long getStatusId(String internalName) throws DataAccessException {
        return (Long) DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "STATUSID"); //NO I18N
    }
}
