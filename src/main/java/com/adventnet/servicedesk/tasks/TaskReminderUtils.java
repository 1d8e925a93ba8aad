/*
 * Creates and removes one-time reminder schedules for tasks. taskReminder asks CalendarScheduler
 * for a "Once" schedule, reads the new instance id from its Task_Input row, and adds a
 * TaskDetailsReminder row linking task and instance to the caller's DataObject, which the caller
 * still has to persist. deleteTaskReminder follows that link back to the schedule id, walks the
 * Composite sub-schedule chain, and deletes every collected Schedule row in one call.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class TaskReminderUtils {

    private static TaskReminderUtils taskReminderUtils = null;

    /**
     * Lazy singleton; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized TaskReminderUtils getInstance() {

        if (taskReminderUtils == null) {
            taskReminderUtils = new TaskReminderUtils();
        }
        return taskReminderUtils;
    }

    /**
     * Deleting the reminder schedules of the task
     * @param taskId
     * @throws Exception
     */
    public void deleteTaskReminder(Long taskId) throws Exception {

        Criteria cr = new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, QueryConstants.EQUAL);
        DataObject remObj = DataAccessUtil.getInstance().get("TaskDetailsReminder", cr);
        // getRow returns one row, so only one reminder per task is looked up and removed here.
        Row remRow = remObj.getRow("TaskDetailsReminder");

        if(remRow != null){
            Object insId = remRow.get("INSTANCE_ID");
            if(insId != null){
                insId = remRow.get("INSTANCE_ID");
                deleteExistingCalendarSchedules(getScheduleID(insId.toString()));
            }
        }
    }

    /**
     * Setting Task Reminder
     * @param taskDetailsObj
     * @param ownerId
     * @param cal
     * @param remHours
     * @param remMinutes
     * @throws Exception
     */
    public void taskReminder(DataObject taskDetailsObj, String ownerId, Calendar cal, Integer remHours, Integer remMinutes) throws Exception {

        Row taskRow = taskDetailsObj.getRow("TaskDetails");

        String taskId = taskRow.get("TASKID").toString();
        // Schedule name joins task and owner, e.g. task 501 and owner "7" give "501_7".
        String scheduleName = taskId + "_" + ownerId;

        DataObject schRem = scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
        Row schRow = schRem.getRow("Task_Input");
        // The returned DataObject must contain a Task_Input row; its INSTANCE_ID is what
        // deleteTaskReminder later uses to find the schedule.
        String instanceId = schRow.get("INSTANCE_ID").toString();

        Row taskSchRemRow = new Row("TaskDetailsReminder");
        taskSchRemRow.set("TASKID", taskRow.get("TASKID"));
        taskSchRemRow.set("INSTANCE_ID", instanceId);

        // The row is only added to taskDetailsObj; nothing is written until the caller saves that
        // DataObject.
        taskDetailsObj.addRow(taskSchRemRow);
    }

    /**
     * To schedule event once
     *
     * @param scheduleName
     * @param hours
     * @param minutes
     * @param cal
     * @return
     */
    public DataObject scheduleEventOnce(String scheduleName, Integer hours, Integer minutes, Calendar cal) {

        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledTaskReminderTemplate");
        prop.put("scheduleName", scheduleName);
        prop.put("scheduleType", "Once");

        Integer date = new Integer(cal.get(Calendar.DATE));
        // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
        Integer mon = new Integer(cal.get(Calendar.MONTH));
        Integer year = new Integer(cal.get(Calendar.YEAR));

        // Hours and minutes go through CalendarScheduler.getConvertedTime, while the date parts
        // are sent as decimal strings.
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", date.toString());
        prop.put("monthOfYear", mon.toString());
        prop.put("yearOfDecade", year.toString());

        CalendarScheduler scheduler = new CalendarScheduler();
        return scheduler.addSchedule(prop);
    }

    /**
     * Deleting the Reminder schedules along with their composite sub schedules
     * @param schedule_id
     * @throws Exception 
     */
    private void deleteExistingCalendarSchedules(Long schedule_id) throws Exception
    {
        // Collects the top schedule id plus every sub-schedule id so that all of them are deleted
        // together.
        Vector v = new Vector();
        v.add(schedule_id);
    	
        Long tmp[] = null;
        // Each Composite row yields two sub-schedules; only the first is followed to the next
        // level. For example, S → (A, B) and A → (C, D) gives [S, A, B, C, D], and the loop ends
        // when getScheduleIDs returns null.
        while ((tmp = getScheduleIDs(schedule_id)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            schedule_id = tmp[0];
        }
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), QueryConstants.IN);
        // A single delete removes every collected Schedule row through an IN criterion.
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     *
     * @param instance_id
     * @return schedule_id
     * @throws Exception
     */
    private Long getScheduleID (String instance_id) throws Exception
    {
        Long sc_id = null;
        Column column = Column.getColumn("Task_Input", "INSTANCE_ID");
        Criteria cri = new Criteria(column, instance_id, QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("Task_Input", cri);

        if(dObject.containsTable("Task_Input"))
        {
            Iterator it = dObject.getRows("Task_Input");
            if (it.hasNext()) {
                Row userRow = (Row)it.next();
                sc_id  =  (Long)userRow.get("SCHEDULE_ID");
            }
        }
        // Null when no Task_Input row matches; otherwise the SCHEDULE_ID of the first matching
        // row.
        return sc_id;
    }

    /**
     *
     * @param sc_id - schedule_id
     * @return
     * @throws Exception
     */
    private Long[] getScheduleIDs(Long sc_id) throws Exception
    {
        // Index 0 holds SUB_SCHEDULE_ID1 and index 1 holds SUB_SCHEDULE_ID2;
        // deleteExistingCalendarSchedules follows only index 0.
        Long[] l = new Long[2];

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, sc_id, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Composite", "*"));

        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if(dObject.containsTable("Composite"))
        {
            Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                Row userRow = (Row)it.next();
                l[0]  =  (Long)userRow.get("SUB_SCHEDULE_ID1");
                l[1]  =  (Long)userRow.get("SUB_SCHEDULE_ID2");
                return l;
            }
        }
        // Null signals the end of the chain to the loop in deleteExistingCalendarSchedules.
        return null;
    }

}
