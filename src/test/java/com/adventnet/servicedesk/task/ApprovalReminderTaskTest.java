/*
 * Exercises ApprovalReminderTask directly on the test database. Each test builds approval rows
 * with a reminder that fell due one second ago, runs executeTask, then checks three things: the
 * mail files the task writes to the outbox, the reminder's count and next time, and the history
 * row recorded for the record. The tests depend on the outbox starting empty, so every mail
 * produced is read and deleted before a method ends. The reminder is linked through a chain of
 * ids: record, approval level, mapping row, approval details, an optional clarification and its
 * user, then the reminder itself.
 */
package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hourly approval reminders of requests, for approvals and for clarifications. */
class ApprovalReminderTaskTest {

    /**
     * Directory of mail files from TestServer.outbox(). Both tests share it, so each must leave it
     * empty.
     */
    private static File outbox;

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
        outbox = TestServer.outbox();
    }

    private static Row add(DataObject dobj, String table, Object... colsAndValues) throws Exception {
        Row row = TestServer.row(table, colsAndValues);
        dobj.addRow(row);
        return row;
    }

    /** A request waiting for the approver in the approval status, with a reminder due (or of clarification for the user); the reminder's id. */
    private static Object approvalWithReminder(long statusId, Long clarifyUser, long count) throws Exception {
        return approvalWithReminder("WorkOrder", "WORKORDERID", "Request_ApprovalLevel", statusId, clarifyUser, count);
    }

    /** The same for a record of the table (a request, change or release) with its approval levels in the mapping table. */
    private static Object approvalWithReminder(String table, String idColumn, String mapping, long statusId, Long clarifyUser, long count) throws Exception {
        // All rows go into one data object and are added together. Ids read from a row before the
        // add serve as the links in the rows that follow it.
        DataObject dobj = DataAccess.constructDataObject();
        Row wo = add(dobj, table, "TITLE", "Needs approval", "HELPDESKID", 1L, "CREATEDTIME", 1L);
        Row level = add(dobj, "ApprovalLevel", "STATUS_ID", statusId);
        // The mapping table ties the level to the record through the record's own id column, which
        // differs by table.
        add(dobj, mapping, "LEVELID", level.get("ID"), "ENTITYID", wo.get(idColumn));
        // Approver 2 is the one the approval reminder mails, and the details row carries the same
        // status as its level.
        Row details = add(dobj, "ApprovalDetails", "APPROVAL_LEVEL_ID", level.get("ID"), "APPROVERID", 2L, "STATUSID", statusId);
        Object clarification = null;
        // When a user is given, the reminder is tied to a clarification comment addressed to that
        // user instead of to the approver alone.
        if (clarifyUser != null) {
            Row comment = add(dobj, "ApprovalClarification", "APPROVALID", details.get("APPROVALID"), "COMMENTS", "Which laptop?");
            add(dobj, "Clarification_To_User", "COMMENTID", comment.get("COMMENTID"), "USER_ID", clarifyUser);
            clarification = comment.get("COMMENTID");
        }
        // A remind time one second in the past makes the reminder due on the next run.
        // REMINDER_COUNT is the number of reminders already sent.
        Row reminder = add(dobj, "ApprovalReminder", "APPROVALID", details.get("APPROVALID"), "CLARIFICATIONID", clarification,
                "APPR_REMIND_TIME", System.currentTimeMillis() - 1000, "REMINDER_COUNT", count);
        return DataAccess.add(dobj).getFirstValue("ApprovalReminder", "REMINDERID");
    }

    private static Object reminder(Object id, String column) throws Exception {
        // Reads one column of a single reminder, found by its REMINDERID.
        return DBUtilities.getInstance().getResultObject("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "REMINDERID"), id, 0), column);
    }

    /**
     * Asserts that exactly one mail was written, then deletes it so the next run's check starts
     * from an empty outbox.
     */
    private static String onlyMail() throws Exception {
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        String mail = Files.readString(mails[0].toPath());
        mails[0].delete();
        return mail;
    }

    @Test
    void dueApprovalsAndClarificationsAreRemindedOnceAndUpToTheLimit() throws Exception {
        // Count 0 is below the limit and gets a mail, while count 3 is already at the limit. So
        // only one mail is expected from these two due reminders.
        Object due = approvalWithReminder(1L, null, 0L);
        Object atLimit = approvalWithReminder(1L, null, 3L);
        new ApprovalReminderTask().executeTask(null);
        String mail = onlyMail();
        assertTrue(mail.contains("To: technician@helpdesk.local") && mail.contains("Dear Technician,") && mail.contains("/ui/home?view_type=my_view"), mail);
        // The sent reminder's count rises from 0 to 1 and its next time moves past now; the
        // reminder at the limit keeps count 3.
        assertEquals(1L, reminder(due, "REMINDER_COUNT"));
        assertTrue((Long) reminder(due, "APPR_REMIND_TIME") > System.currentTimeMillis());
        assertEquals(3L, reminder(atLimit, "REMINDER_COUNT"));
        // The reminder is logged in the request history under the technician's name and address,
        // with the system user as owner.
        Criteria history = new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "ApprovalReminder", 0);
        assertEquals("Technician [technician@helpdesk.local]", DBUtilities.getInstance().getResultObject("WorkOrderHistory", history, "DESCRIPTION"));
        assertEquals(ServiceDeskUtil.getInstance().getSystemUser(), DBUtilities.getInstance().getResultObject("WorkOrderHistory", history, "OPERATIONOWNERID"));

        // A second run finds nothing due: the sent reminder now lies in the future and the other
        // is at the limit.
        new ApprovalReminderTask().executeTask(null);
        assertEquals(0, outbox.listFiles().length);

        // Status 4 with a clarification for user 3 sends the mail to the requester, with the
        // clarification subject, instead of to the approver.
        Object clarify = approvalWithReminder(4L, 3L, 0L);
        new ApprovalReminderTask().executeTask(null);
        mail = onlyMail();
        assertTrue(mail.contains("To: requester@helpdesk.local") && mail.contains("Subject: Clarifications wait for you"), mail);
        assertEquals(1L, reminder(clarify, "REMINDER_COUNT"));
    }

    @Test
    void changeAndReleaseRemindersAreCountedAndRecordedAndClarificationsStillFollow() throws Exception {
        Object change = approvalWithReminder("ChangeDetails", "CHANGEID", "Change_ApprovalLevel", 1L, null, 0L);
        Object release = approvalWithReminder("ReleaseDetails", "RELEASEID", "ReleaseApprovalLevel", 1L, null, 0L);
        Object clarify = approvalWithReminder(4L, 3L, 0L);
        new ApprovalReminderTask().executeTask(null);
        // One mail each for the change, the release and the clarification. They are deleted so the
        // outbox is empty for the next test.
        assertEquals(3, outbox.listFiles().length);
        for (File mail : outbox.listFiles()) {
            mail.delete();
        }
        assertEquals(1L, reminder(change, "REMINDER_COUNT"));
        assertEquals(1L, reminder(release, "REMINDER_COUNT"));
        assertEquals(1L, reminder(clarify, "REMINDER_COUNT"));
        // Changes record the reminder as a history diff on the CAB_MEMBER column. Releases record
        // it as a history row with operation APPROVAL_REMINDER.
        assertEquals("Technician [technician@helpdesk.local]", DBUtilities.getInstance().getResultObject("ChangeHistoryDiff",
                new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "CAB_MEMBER", 0), "CURRENT_VALUE"));
        assertEquals("Technician [technician@helpdesk.local]", DBUtilities.getInstance().getResultObject("ReleaseHistory",
                new Criteria(Column.getColumn("ReleaseHistory", "OPERATION"), "APPROVAL_REMINDER", 0), "DESCRIPTION"));
    }
}
