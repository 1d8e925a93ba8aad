/*
 * Checks two task services against the test database: which dependent tasks are notified when a
 * parent task closes, and how a task reminder's schedule is stored and later removed. The
 * dependency test builds its tasks in an in-memory DataObject that is never persisted, and passes
 * that object to the service. The reminder test does persist its rows. It first lets taskReminder
 * create the main schedule, then adds sub-schedules and a Composite row by hand, so that
 * deleteTaskReminder has a schedule tree to remove.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dependents notified when a task closes, overdue types, and task reminder schedules. */
class TaskNotifyAndReminderTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    /**
     * Builds one row from alternating column names and values and adds it to the given DataObject
     * in memory only, so nothing reaches the database unless the caller later stores the object.
     */
    private static void add(DataObject dobj, String table, Object... colsAndValues) throws Exception {
        dobj.addRow(TestServer.row(table, colsAndValues));
    }

    /**
     * Each dependent returned must have every parent other than the closing task 5 already closed,
     * and the list must come back in ascending task order.
     */
    @Test
    void dependentsWhoseOtherParentsAreClosedAreNotified() throws Exception {
        // Task 5 is closing; 7 also waits for the open task 6, 8 waits for 5 only.
        DataObject dob = new WritableDataObject();
        add(dob, "TaskDetails", "TASKID", 5L, "STATUSID", 1L);
        add(dob, "TaskDetails", "TASKID", 6L, "STATUSID", 1L);
        add(dob, "TaskDetails", "TASKID", 7L, "STATUSID", 1L);
        add(dob, "TaskDetails", "TASKID", 8L, "STATUSID", 1L);
        add(dob, "Task_Dependencies", "TASKID", 5L, "CHILD_TASKID", 7L);
        add(dob, "Task_Dependencies", "TASKID", 6L, "CHILD_TASKID", 7L);
        add(dob, "Task_Dependencies", "TASKID", 5L, "CHILD_TASKID", 8L);
        // With every task at status 1, task 7 is still blocked by task 6, so only task 8
        // qualifies.
        assertEquals(List.of(8L), TaskNotifyUtil.getInstance().getDependentsToNotify(dob, 5L));

        // Task 6 is moved to status 4 inside the same DataObject, and the service sees the change
        // without anything being saved. Status 4 therefore counts as closed for this check, while
        // status 1 does not.
        Row six = dob.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), 6L, 0));
        six.set("STATUSID", 4L);
        dob.updateRow(six);
        assertEquals(List.of(7L, 8L), TaskNotifyUtil.getInstance().getDependentsToNotify(dob, 5L));
        assertEquals(List.of("NotifyOwner_TasksOverdue"), TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes());
    }

    /**
     * The schedule name is the task id and the reminder key joined by an underscore, giving
     * 9001_2. Its calendar entry holds the time of day in seconds and the date split into separate
     * fields.
     */
    @Test
    void reminderScheduleIsAddedOnceAndRemovedWithItsSubSchedules() throws Exception {
        DataObject task = new WritableDataObject();
        add(task, "TaskDetails", "TASKID", 9001L);
        Calendar cal = Calendar.getInstance();
        cal.set(2030, Calendar.MARCH, 5);
        // The hour 10 and minute 30 become the time of day 10*3600 + 30*60 = 37800 seconds.
        // Calendar.MARCH is the zero-based month 2, which is what MONTH_OF_YEAR is expected to
        // hold.
        TaskReminderUtils.getInstance().taskReminder(task, "2", cal, 10, 30);

        Row schedule = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "9001_2", 0)).getRow("Schedule");
        Row when = DataAccess.get("CalendarSchedule", new Criteria(Column.getColumn("CalendarSchedule", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), 0)).getRow("CalendarSchedule");
        assertEquals(List.of("ScheduledTaskReminderTemplate", "Once", 37800, 5, 2, 2030), List.of(when.get("WORKFLOW_NAME"), when.get("REPEAT_FREQUENCY"),
                when.get("TIME_OF_DAY"), when.get("DAY_OF_MONTH"), when.get("MONTH_OF_YEAR"), when.get("YEAR_OF_DECADE")));

        // taskReminder left a TaskDetailsReminder row in the task DataObject, and the test stores
        // that row. It also stores two sub-schedules whose names share the 9001_2 prefix, so that
        // the delete has more than the main schedule to remove.
        DataObject stored = DataAccess.constructDataObject();
        stored.addRow(task.getRow("TaskDetailsReminder"));
        add(stored, "Schedule", "SCHEDULE_NAME", "9001_2_a");
        add(stored, "Schedule", "SCHEDULE_NAME", "9001_2_b");
        stored = DataAccess.add(stored);
        Object[] subs = {null, null};
        // The sub-schedule ids are read from the DataObject that add returns, because the
        // generated SCHEDULE_ID values only exist after the insert.
        java.util.Iterator it = stored.getRows("Schedule");
        subs[0] = ((Row) it.next()).get("SCHEDULE_ID");
        subs[1] = ((Row) it.next()).get("SCHEDULE_ID");
        DataObject composite = DataAccess.constructDataObject();
        add(composite, "Composite", "SCHEDULE_ID", schedule.get("SCHEDULE_ID"), "SUB_SCHEDULE_ID1", subs[0], "SUB_SCHEDULE_ID2", subs[1]);
        DataAccess.add(composite);

        // Removing the reminders of task 9001 has to reach the main schedule and, through the
        // Composite row, both sub-schedules. Any one left behind would still match the 9001_2
        // pattern checked below.
        TaskReminderUtils.getInstance().deleteTaskReminder(9001L);
        assertTrue(DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "9001_2*", 2)).isEmpty());
    }
}
