/*
 * Seeds requests and their schedules with raw SQL, runs SLAEscalationTask once, and checks the
 * marks, history, notifications and mail it leaves behind. A second run must add nothing more, so
 * the task does not report the same violation twice. A second test calls only the on-hold schedule
 * pass, with schedules that fail, target a request no longer open, or ask for the status the
 * request already has. Mail counts assume the outbox starts empty.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.calvodex.servicedesk.server.TestServer;

class SLAEscalationTaskTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private static File outbox;

    @BeforeAll
    static void openOutbox() throws Exception {
        outbox = TestServer.outbox();
    }

    @Test
    void runMarksOverdueEscalatesAndAppliesSchedules() throws Exception {
        long now = System.currentTimeMillis();
        // The request helper takes a request id, a status id (1 open, 2 on hold, 4 no longer open)
        // and a due time, where null means none. The due-time checks below depend on that order.
        long overdue = request(900101, 1, now - HOUR);
        long onHold = request(900102, 2, now - HOUR);
        long unpicked = request(900103, 1, null);
        long timed = request(900104, 1, null);
        // Escalation target 900101 resolves to user 2, who receives both escalation notices.
        exec("INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (900101)");
        exec("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (900101, 2)");
        // The SLA escalation fell due one millisecond before the run.
        exec("INSERT INTO RequestEscalation (WORKORDERID, ESCALATIONTYPE, ESCALATIONTIME, ESCALATETOID) VALUES (?, 'SLA', ?, 900101)", overdue, now - 1);
        // The current group's OLA was violated one millisecond before the run; the run sets
        // OLA_STATUS to 2.
        exec("INSERT INTO WO_Group_OLA_Info (WORKORDERID, QUEUEID, VIOLATION_TIME, IS_CURRENT_GROUP) VALUES (?, 900101, ?, TRUE)", overdue, now - 1);
        // The request was queued two hours ago, and queue 900101 escalates after one hour, so it
        // counts as unpicked.
        exec("INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, 900101, ?)", unpicked, now - 2 * HOUR);
        exec("INSERT INTO QueueEscalation (QUEUEID, ESCALATETOID, ESCAFTERHOURS) VALUES (900101, 900101, 1)");
        exec("UPDATE WorkOrder SET ONHOLDTIME = ? WHERE WORKORDERID = ?", now - 2 * HOUR, onHold);
        exec("INSERT INTO ONHOLDSCHEDULER (WORKORDERID, SCHEDULEDTIME, CHANGESTATUSID, ONHOLDCOMMENTS) VALUES (?, ?, 1, 'Back from hold')", onHold, now - 1);
        // The timer's action is JSON that moves the request to status 6 once the timer is due.
        exec("INSERT INTO WorkflowTimer (MODULEID, ENTITYID, HELPDESKID, SCHEDULEDTIME, ACTION) VALUES (1, ?, 1, ?, '{\"status\": {\"id\": 6}}')", timed, now - 1);

        new SLAEscalationTask().executeTask(null);

        assertEquals(Boolean.TRUE, exec("SELECT ISOVERDUE FROM WorkOrderStates WHERE WORKORDERID = ?", overdue));
        assertEquals(1L, exec("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'SLA_VIOLATION'", overdue));
        assertEquals(Boolean.TRUE, exec("SELECT ISESCALATED FROM RequestEscalation WHERE WORKORDERID = ?", overdue));
        assertEquals(2L, exec("SELECT OLA_STATUS FROM WorkOrderStates WHERE WORKORDERID = ?", overdue));
        assertEquals(1L, exec("SELECT COUNT(*) FROM RequestEscalation WHERE WORKORDERID = ? AND ESCALATIONTYPE = 'UNPICKED'", unpicked));
        // In LIKE, '_' matches any one character, so the pattern matches descriptions naming ids
        // 900100 to 900109.
        assertEquals(2L, exec("SELECT COUNT(*) FROM Notification WHERE NOTIFICATIONTYPE IN ('SLAEscalation', 'UnpickedRequestEscalation') AND RECIPIENTID = 2 AND DESCRIPTION LIKE '%90010_%'"));
        // One mail per escalation: the SLA one and the unpicked one.
        assertEquals(2, outbox.list().length);
        // The on-hold request was not running, so it is not overdue; its schedule resumed it and
        // moved its due time on by the two hours on hold.
        assertEquals(Boolean.FALSE, exec("SELECT ISOVERDUE FROM WorkOrderStates WHERE WORKORDERID = ?", onHold));
        assertEquals(1L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", onHold));
        assertNull(exec("SELECT WORKORDERID FROM ONHOLDSCHEDULER WHERE WORKORDERID = ?", onHold));
        assertEquals("Back from hold", exec("SELECT DESCRIPTION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'UPDATE'", onHold));
        // The due time now − 1 h, moved on by the 2 h on hold, becomes now + 1 h, which is later
        // than now.
        assertTrue((Long) exec("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", onHold) > now);
        assertEquals(1L, exec("SELECT COUNT(*) FROM DueByTimeLog l JOIN WorkOrderHistoryToDueByTimeLog h ON h.DUEBYTIMELOGID = l.DUEBYTIMELOGID WHERE l.WORKORDERID = ?", onHold));
        assertEquals("2", exec("SELECT d.PREV_VALUE FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'STATUSID'", onHold));
        assertEquals(6L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", timed));
        // A fired timer is removed.
        assertNull(exec("SELECT TIMERID FROM WorkflowTimer WHERE ENTITYID = ?", timed));

        // A second run must add no new violation history and no new mail.
        new SLAEscalationTask().executeTask(null);
        assertEquals(1L, exec("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'SLA_VIOLATION'", overdue));
        assertEquals(2, outbox.list().length);
    }

    @Test
    @Timeout(20)
    void failedOrObsoleteScheduledChangesAreDropped() throws Exception {
        long onHold = request(900111, 2, null);
        long closed = request(900112, 4, null);
        long same = request(900113, 2, null);
        // Status 999 does not exist, so this schedule fails.
        exec("INSERT INTO ONHOLDSCHEDULER (WORKORDERID, SCHEDULEDTIME, CHANGESTATUSID) VALUES (?, 1, 999)", onHold);
        // A schedule on a request with status 4 targets a request no longer open.
        exec("INSERT INTO ONHOLDSCHEDULER (WORKORDERID, SCHEDULEDTIME, CHANGESTATUSID) VALUES (?, 1, 1)", closed);
        // This schedule asks for status 2, which the request already has.
        exec("INSERT INTO ONHOLDSCHEDULER (WORKORDERID, SCHEDULEDTIME, CHANGESTATUSID) VALUES (?, 1, 2)", same);

        new SLAEscalationTask().runOnHoldSchedule();

        assertEquals(2L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", onHold));
        // All three schedules are removed, whatever their outcome.
        assertNull(exec("SELECT WORKORDERID FROM ONHOLDSCHEDULER WHERE WORKORDERID IN (?, ?, ?)", onHold, closed, same));
        String reason = (String) exec("SELECT DESCRIPTION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'ONHOLD_SCHEDULE_FAILED'", onHold);
        // The failure reason stores the message key together with the error code.
        assertTrue(reason.contains("sdp.workorder.onholdschedule.schedulefailurereason") && reason.contains("Error code: 4001"), reason);
        assertEquals(1L, exec("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE 'On-hold scheduled status change failed. Error code: 4001%'"));
        // A request no longer open only loses its schedule.
        assertEquals(4L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", closed));
        assertNull(exec("SELECT HISTORYID FROM WorkOrderHistory WHERE WORKORDERID = ?", closed));
    }
}
