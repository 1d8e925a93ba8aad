/*
 * Drives HoldRequest.do and HdSearchItem.do as logged-in users through the running test server,
 * then checks the database and mail outbox. All the hold tests work on request 1 and restore
 * whatever they change, so each starts from status 1 with its original due time and role grants.
 * The first test also counts mails, so it depends on the outbox starting empty.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static com.calvodex.servicedesk.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The hold dialog and the criteria picker, through the action table of a running server. */
@ExtendWith(TestServer.class)
class HoldRequestActionTest {

    /**
     * The folder of sent mails. Its file count measures the mails a hold or resume sends.
     */
    private static File outbox;

    @BeforeAll
    static void openOutbox() throws Exception {
        outbox = TestServer.outbox();
    }

    private static JSONObject hold(String user, String mode) throws Exception {
        // woMode and mode both carry the action. The description becomes "<mode> by test", since
        // '+' encodes a space.
        return post(user, "/HoldRequest.do", "woMode=" + mode + "&mode=" + mode + "&addDesc=true&workOrderID=1&desc=" + mode + "+by+test");
    }

    /**
     * Returns the first row of the table whose column equals the value. This local helper is why
     * TestServer.row is called by its full name below.
     */
    private static Row row(String table, String column, Object value) throws Exception {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getRow(table);
    }

    /**
     * Finds the history row of request 1 for one operation, such as REQHOLD or REQUNHOLD.
     */
    private static Row history(String operation) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), 1L, 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), operation, 0));
        return DataAccess.get("WorkOrderHistory", crit).getRow("WorkOrderHistory");
    }

    @Test
    void holdThenResumeChangesStatusAndTimersWritesHistoryAndMailsTheRequester() throws Exception {
        // The original due time is kept to measure the shift on resume and to restore it at the
        // end.
        Long dueBy = (Long) row("WorkOrder", "WORKORDERID", 1L).get("DUEBYTIME");
        assertEquals("Success", hold("technician", "hold").getJSONObject("attributes").get("operationRes"));
        assertEquals(2L, row("WorkOrderStates", "WORKORDERID", 1L).get("STATUSID"));
        Row held = history("REQHOLD");
        assertEquals("hold by test", held.get("DESCRIPTION"));
        Row diff = DataAccess.get("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), held.get("HISTORYID"), 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "STATUSID", 0))).getRow("WorkOrderHistoryDiff");
        // The diff records the status move from 1 to 2 as strings.
        assertEquals("1", diff.get("PREV_VALUE"));
        assertEquals("2", diff.get("CURRENT_VALUE"));
        File[] mails = outbox.listFiles();
        // Exactly one mail is expected, so the outbox must be empty before this test.
        assertEquals(1, mails.length);
        String mail = Files.readString(mails[0].toPath());
        assertTrue(mail.contains("To: requester@helpdesk.local") && mail.contains("Subject: Request 1 is now On Hold"), mail);

        // An hour on hold moves the due times on by an hour when the request resumes.
        DataObject wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 1L, 0));
        Row woRow = wo.getRow("WorkOrder");
        // Backdates the hold start by one hour (3,600,000 ms) so the resume has a known time on
        // hold to add.
        woRow.set("ONHOLDTIME", System.currentTimeMillis() - 3600000L);
        wo.updateRow(woRow);
        DataAccess.update(wo);
        assertEquals("Success", hold("technician", "unhold").getJSONObject("attributes").get("operationRes"));
        assertEquals(1L, row("WorkOrderStates", "WORKORDERID", 1L).get("STATUSID"));
        woRow = row("WorkOrder", "WORKORDERID", 1L);
        long moved = (Long) woRow.get("DUEBYTIME") - dueBy;
        // The window runs from one hour to one hour plus a minute, to allow for the time between
        // backdating and the resume.
        assertTrue(moved >= 3600000L && moved < 3660000L, "due time moved by " + moved);
        // Resuming clears the hold start to 0.
        assertEquals(0L, woRow.get("ONHOLDTIME"));
        Row resumed = history("REQUNHOLD");
        // The resume history row links through WorkOrderHistoryToDueByTimeLog to the log of the
        // previous due time.
        Row link = row("WorkOrderHistoryToDueByTimeLog", "HISTORYID", resumed.get("HISTORYID"));
        Row log = row("DueByTimeLog", "DUEBYTIMELOGID", link.get("DUEBYTIMELOGID"));
        assertEquals(dueBy, log.get("PREV_DUEBYTIME"));
        assertEquals(1L, log.get("VERSIONID"));
        // The resume sends a second mail.
        assertEquals(2, outbox.listFiles().length);

        // Puts back both due times so later tests see the original values.
        DataObject restore = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 1L, 0));
        Row r = restore.getRow("WorkOrder");
        r.set("DUEBYTIME", dueBy);
        r.set("FR_DUETIME", dueBy);
        restore.updateRow(r);
        DataAccess.update(restore);
    }

    @Test
    void holdIsRefusedWithoutDisablingStopTimerOrOutsideOperationalDays() throws Exception {
        // With role 24 taken from account 2 (the technician), the hold is refused. The finally
        // block grants the role again.
        Criteria role = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), 2L, 0)
                .and(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), 24L, 0));
        DataAccess.delete(role);
        try {
            assertEquals("AuthError", hold("technician", "hold").get("forward"));
        } finally {
            TestServer.add(TestServer.row("SDAuthorizedRole", "ACCOUNT_ID", 2L, "ROLE_ID", 24L));
        }
        // The English weekday name of today is looked up in the WEEKDAY column of DaysOfOperation.
        String today = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        // Marking today as not working makes the hold be refused as well; the finally block marks
        // it working again.
        setWorking(today, false);
        try {
            assertEquals("AuthError", hold("technician", "hold").get("forward"));
        } finally {
            setWorking(today, true);
        }
        // Neither refused attempt moved request 1 off status 1.
        assertEquals(1L, row("WorkOrderStates", "WORKORDERID", 1L).get("STATUSID"));
    }

    /**
     * Loads the DaysOfOperation row for one weekday, sets ISWORKING and stores it.
     */
    private static void setWorking(String weekday, boolean working) throws Exception {
        DataObject days = DataAccess.get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "WEEKDAY"), weekday, 0));
        Row day = days.getRow("DaysOfOperation");
        day.set("ISWORKING", working);
        days.updateRow(day);
        DataAccess.update(days);
    }

    @Test
    void pickerListsTheValuesOfACriteria() throws Exception {
        // Each picker returns itemArrayList as a map from id string to display name; the queue
        // list is asked for site 1.
        JSONObject queues = post("technician", "/HdSearchItem.do", "criteria=Queue&siteID=1").getJSONObject("attributes").getJSONObject("itemArrayList");
        assertEquals("Service Desk", queues.get("1"));
        assertEquals("Network", queues.get("2"));
        JSONObject urgencies = post("technician", "/HdSearchItem.do", "criteria=Urgency").getJSONObject("attributes").getJSONObject("itemArrayList");
        assertEquals("Normal", urgencies.get("2"));
        JSONObject requesters = post("technician", "/HdSearchItem.do", "criteria=Requester+Name").getJSONObject("attributes").getJSONObject("itemArrayList");
        assertEquals("Requester", requesters.get("3"));
        // The Requester Name list holds requesters only, so technician 2 is absent.
        assertFalse(requesters.has("2"), "technicians are no requesters");
        // An unknown criteria yields no itemArrayList at all.
        assertFalse(post("technician", "/HdSearchItem.do", "criteria=Nothing").getJSONObject("attributes").has("itemArrayList"));
    }
}
