/*
 * Runs the SLA checks as three independent passes over the requests that getRunningRequestsQuery
 * selects for the helpdesk held in MDHThreadLocal, so that helpdesk must be set on the calling
 * thread first. Each pass loads its matching rows into one DataObject, changes them in memory,
 * saves them with one update, and adds history or escalation rows with one add. Flags (ISOVERDUE,
 * IS_FR_OVERDUE, ISESCALATED, IS_VIOLATED) and UNPICKED records keep later runs from repeating
 * work. notify turns each escalation into a filled template mailed to the users of a recipients
 * list.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The SLA checks of the current helpdesk's running requests (open, in a status that does not stop
 * the clock): overdue marks, OLA violations and escalation mails (RequestEscalation rows, sent to
 * the users of their EscalateToMediator list).
 */
public class SLAEscalation {

    private static final Logger LOGGER = Logger.getLogger(SLAEscalation.class.getName());

    private static final SLAEscalation INSTANCE = new SLAEscalation();

    /**
     * Milliseconds in a minute; turns the queue escalation delay, counted in minutes, into
     * milliseconds.
     */
    private static final long MINUTE = 60L * 1000;

    private SLAEscalation() {
    }

    public static SLAEscalation getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the running requests whose due time has passed as overdue (history SLA_VIOLATION) and
     * those whose first-response due time has passed without a response as first-response
     * overdue (history FR_VIOLATION), then sends their SLA and FR escalations that are due.
     */
    public void checkOverDueAndEscalations() throws Exception {
        // One timestamp serves all the criteria of this run, so every check compares against the
        // same instant.
        long now = System.currentTimeMillis();
        Criteria overdue = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), 0L, 5) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), now, 6)) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.FALSE, 0)); //NO I18N
        // Requests already flagged are excluded, so each request gets a single SLA_VIOLATION
        // history row however often this runs.
        int marked = markRequests(overdue, "ISOVERDUE", "SLA_VIOLATION"); //NO I18N
        Criteria frOverdue = new Criteria(Column.getColumn("WorkOrder", "FR_DUETIME"), 0L, 5) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrder", "FR_DUETIME"), now, 6)) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), null, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"), Boolean.FALSE, 0)); //NO I18N
        int frMarked = markRequests(frOverdue, "IS_FR_OVERDUE", "FR_VIOLATION"); //NO I18N

        SelectQuery query = getRunningRequestsQuery();
        query.addJoin(new Join("WorkOrder", "RequestEscalation", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addSelectColumn(Column.getColumn("RequestEscalation", "*")); //NO I18N
        // The new conditions are joined with and to the running-request criteria, so the helpdesk
        // and status limits still apply. Replacing that criteria would send escalations for other
        // helpdesks and for stopped-clock requests.
        query.setCriteria(query.getCriteria()
                .and(new Criteria(Column.getColumn("RequestEscalation", "ESCALATIONTYPE"), new String[] {"SLA", "FR"}, 8)) //NO I18N
                .and(new Criteria(Column.getColumn("RequestEscalation", "ISESCALATED"), Boolean.FALSE, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("RequestEscalation", "ESCALATIONTIME"), now, 6))); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        int sent = 0;
        // The table is missing when nothing matched, so an empty iterator lets the loop and the
        // update below run the same way.
        for (Iterator it = dobj.containsTable("RequestEscalation") ? dobj.getRows("RequestEscalation") : new ArrayList().iterator(); it.hasNext();) { //NO I18N
            Row esc = (Row) it.next();
            // Any type other than "SLA" is sent as FRSLAEscalation, because the query admits only
            // SLA and FR. notify returns without mailing when the template is disabled or there is
            // no recipient list, yet the row is still marked escalated below.
            notify("SLA".equals(esc.get("ESCALATIONTYPE")) ? "SLAEscalation" : "FRSLAEscalation", (Long) esc.get("ESCALATETOID"), (Long) esc.get("WORKORDERID")); //NO I18N
            esc.set("ISESCALATED", Boolean.TRUE); //NO I18N
            dobj.updateRow(esc);
            sent++;
        }
        // All ISESCALATED flags are saved in one update after every mail is sent. If a mail throws
        // partway, no flag is saved, and the mails already sent can go out again on the next run.
        DataAccessUtil.getInstance().update(dobj);
        LOGGER.log(Level.INFO, "Helpdesk {0}: {1} overdue, {2} first-response overdue, {3} escalations sent", new Object[] {MDHThreadLocal.getHelpdesk(), marked, frMarked, sent}); //NO I18N
    }

    /**
     * Marks the OLA of the running requests whose current group's OLA due time
     * (WO_Group_OLA_Info.VIOLATION_TIME) has passed as violated: the group row's IS_VIOLATED, the
     * request's OLA_STATUS "Violated" and a history row OLA_VIOLATION naming the group.
     */
    public void markOLAViolation() throws Exception {
        long now = System.currentTimeMillis();
        SelectQuery query = getRunningRequestsQuery();
        query.addJoin(new Join("WorkOrder", "WO_Group_OLA_Info", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*")); //NO I18N
        query.setCriteria(query.getCriteria()
                .and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_CURRENT_GROUP"), Boolean.TRUE, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), Boolean.FALSE, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "VIOLATION_TIME"), 0L, 5)) //NO I18N
                .and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "VIOLATION_TIME"), now, 6))); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        // With no due OLA rows there is nothing to save.
        if (!dobj.containsTable("WO_Group_OLA_Info")) { //NO I18N
            return;
        }
        // The status id and system user are looked up once, outside the loop.
        Long violated = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"); //NO I18N
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        for (Iterator it = dobj.getRows("WO_Group_OLA_Info"); it.hasNext();) { //NO I18N
            Row ola = (Row) it.next();
            Long woId = (Long) ola.get("WORKORDERID"); //NO I18N
            ola.set("IS_VIOLATED", Boolean.TRUE); //NO I18N
            dobj.updateRow(ola);
            // The request's WorkOrderStates row is in the same DataObject because the
            // running-requests query selects all of its columns.
            Row states = dobj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0)); //NO I18N
            states.set("OLA_STATUS", violated); //NO I18N
            dobj.updateRow(states);
            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woId, systemUser, "OLA_VIOLATION"); //NO I18N
            // The history description is the name of the group whose OLA was missed.
            historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName((Long) ola.get("QUEUEID"))); //NO I18N
            history.addRow(historyRow);
        }
        // The flag and status changes are saved before the history rows are added, in two separate
        // writes.
        DataAccessUtil.getInstance().update(dobj);
        DataAccessUtil.getInstance().add(history);
    }

    /**
     * Escalates the running requests that no technician has picked up (no owner) within their
     * group's QueueEscalation time after they entered the group: a mail to the group's escalation
     * users, recorded as an UNPICKED RequestEscalation row so it is sent once.
     */
    public void checkForUnpickedQueueRequest() throws Exception {
        long now = System.currentTimeMillis();
        SelectQuery query = getRunningRequestsQuery();
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("WorkOrder_Queue", "QueueEscalation", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.INNER_JOIN)); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*")); //NO I18N
        query.addSelectColumn(Column.getColumn("QueueEscalation", "*")); //NO I18N
        // Only requests with no owner qualify, and only in groups whose escalation names a
        // recipient list.
        query.setCriteria(query.getCriteria()
                .and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("QueueEscalation", "ESCALATETOID"), null, 1))); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (!dobj.containsTable("WorkOrder_Queue")) { //NO I18N
            return;
        }
        DataObject escalations = DataAccessUtil.getInstance().constructDataObject();
        for (Iterator it = dobj.getRows("WorkOrder_Queue"); it.hasNext();) { //NO I18N
            Row woQueue = (Row) it.next();
            Long woId = (Long) woQueue.get("WORKORDERID"); //NO I18N
            Row queueEsc = dobj.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), woQueue.get("QUEUEID"), 0)); //NO I18N
            Long entered = (Long) woQueue.get("CREATEDTIME"); //NO I18N
            // Days, hours and minutes are summed into minutes, then converted to milliseconds. For
            // example, 1 day, 2 hours and 30 minutes gives 1440 + 120 + 30 = 1590 minutes, or
            // 95,400,000 ms.
            long delta = ((Long) queueEsc.get("ESCAFTERDAYS") * 24 * 60 + (Long) queueEsc.get("ESCAFTERHOURS") * 60 + (Long) queueEsc.get("ESCAFTERMINUTES")) * MINUTE; //NO I18N
            // A request is skipped when it has no entry time, when its escalation time has not
            // come, or when an UNPICKED record already exists for that exact time. One query per
            // candidate checks the last case.
            if (entered == null || entered + delta > now || isEscalated(woId, entered + delta)) {
                continue;
            }
            // The mail goes out before the record is built; the record is created already marked
            // as escalated.
            notify("UnpickedRequestEscalation", (Long) queueEsc.get("ESCALATETOID"), woId); //NO I18N
            Row esc = new Row("RequestEscalation"); //NO I18N
            esc.set("WORKORDERID", woId); //NO I18N
            esc.set("ESCALATIONTYPE", "UNPICKED"); //NO I18N
            esc.set("ESCALATIONTIME", entered + delta); //NO I18N
            esc.set("ESCALATETOID", queueEsc.get("ESCALATETOID")); //NO I18N
            esc.set("ISESCALATED", Boolean.TRUE); //NO I18N
            escalations.addRow(esc);
        }
        // All new records are added at once after the loop, so a failure before this point records
        // none of them.
        DataAccessUtil.getInstance().add(escalations);
    }

    /** Whether the request's unpicked escalation of this time was sent. */
    private boolean isEscalated(Long woId, long escalationTime) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestEscalation", "WORKORDERID"), woId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("RequestEscalation", "ESCALATIONTYPE"), "UNPICKED", 0)) //NO I18N
                .and(new Criteria(Column.getColumn("RequestEscalation", "ESCALATIONTIME"), escalationTime, 0)); //NO I18N
        // The escalation time must match exactly, so a changed delay or a new entry time gives a
        // new time and allows another mail.
        return !DataAccessUtil.getInstance().get("RequestEscalation", crit).isEmpty(); //NO I18N
    }

    /**
     * Sets the flag column of the running requests that meet the criteria and writes a history row
     * of the operation for each; returns how many.
     */
    private int markRequests(Criteria criteria, String flagColumn, String operation) throws Exception {
        SelectQuery query = getRunningRequestsQuery();
        query.setCriteria(query.getCriteria().and(criteria));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (!dobj.containsTable("WorkOrderStates")) { //NO I18N
            return 0;
        }
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        // Copying the rows first also gives the count returned at the end.
        List<Row> rows = new ArrayList<>();
        for (Iterator it = dobj.getRows("WorkOrderStates"); it.hasNext();) { //NO I18N
            rows.add((Row) it.next());
        }
        for (Row states : rows) {
            states.set(flagColumn, Boolean.TRUE);
            dobj.updateRow(states);
            // One history row per request, with the system user as the actor.
            history.addRow(WorkOrderUtil.getInstance().createHistoryRow((Long) states.get("WORKORDERID"), systemUser, operation)); //NO I18N
        }
        DataAccessUtil.getInstance().update(dobj);
        DataAccessUtil.getInstance().add(history);
        return rows.size();
    }

    /**
     * The query of the current helpdesk's running requests: WorkOrder and WorkOrderStates rows of
     * requests in a pending status that does not stop the clock.
     */
    private SelectQuery getRunningRequestsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
        // WorkOrder gives only its id, while WorkOrderStates gives every column so callers can
        // update those rows and save them back.
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //NO I18N
        // Callers add their own conditions to this criteria with and rather than replacing it.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0) //NO I18N
                .and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0))); //NO I18N
        return query;
    }

    /**
     * Mails the enabled template of this type, filled from the request, to the users of the
     * recipients list, and records a notification for each.
     */
    private void notify(String notificationType, Long escalateToId, Long woId) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        // A missing recipient list or a disabled template ends the call before any query runs.
        if (escalateToId == null || !factory.isNotificationEnabled(notificationType)) {
            return;
        }
        NotificationStringParser parser = NotificationStringParser.getInstance();
        // The request's data is loaded once and fills both the subject and the content.
        DataObject data = DataAccessUtil.getInstance().get(factory.getSelectQuery("Request", woId)); //NO I18N
        String subject = parser.getNotificationString(data, parser.getSubjectConfiguration(notificationType));
        String content = parser.getNotificationString(data, parser.getContentConfiguration(notificationType));
        // The table maps each user id to that user's address, as the casts below rely on.
        Hashtable users = factory.getUsersToNofity(escalateToId, "E-Mail"); //NO I18N
        if (users.isEmpty()) {
            return;
        }
        // One mail goes to all addresses together, joined with commas.
        String to = String.join(",", new ArrayList<String>(users.values())); //NO I18N
        String messageId = factory.sendMailNotification(to, subject, content, null, null, null, null, null, null);
        for (Object user : users.keySet()) {
            // Each user gets a notification record, all sharing the one message id.
            factory.populateNotificationTable((Long) user, ServiceDeskUtil.getInstance().getSystemUser(), subject, content, notificationType, messageId, (String) users.get(user));
        }
    }
}
