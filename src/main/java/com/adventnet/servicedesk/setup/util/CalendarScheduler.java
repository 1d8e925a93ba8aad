/*
 * Converts hours and minutes into seconds from midnight, and stores a task-engine calendar
 * schedule as three rows, Schedule, CalendarSchedule and Task_Input. All three rows are added
 * together in one DataObject.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.Properties;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Calendar schedules of the task engine: a named Schedule, when it runs (CalendarSchedule: the
 * workflow run, how often, the time of day in seconds, day, month from 0 and year) and the
 * Task_Input of the run.
 */
public class CalendarScheduler {

    /** The time of day as the schedule keeps it: seconds from midnight. */
    public static Integer getConvertedTime(Integer hours, Integer minutes) {
        // Null parts count as 0, so 9 and 30 give 9*3600 + 30*60 = 34200, and null hours with 15
        // minutes give 900. Values are not range-checked: 25 hours gives 90000.
        return (hours == null ? 0 : hours) * 3600 + (minutes == null ? 0 : minutes) * 60;
    }

    /**
     * Adds the schedule the properties describe (workflowName, scheduleName, scheduleType such as
     * Once, timeOfDay, dateOfMonth, monthOfYear, yearOfDecade) and returns its rows, the
     * Task_Input row holding the INSTANCE_ID of the run. A schedule name already in use fails.
     */
    public DataObject addSchedule(Properties props) {
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row schedule = new Row("Schedule"); //NO I18N
            schedule.set("SCHEDULE_NAME", props.getProperty("scheduleName")); //NO I18N
            dobj.addRow(schedule);
            Row calendar = new Row("CalendarSchedule"); //NO I18N
            // The Schedule row's SCHEDULE_ID is read from the new row before anything is stored
            // and set on the other two rows, so all three must go in the same add call below.
            calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID")); //NO I18N
            calendar.set("WORKFLOW_NAME", props.getProperty("workflowName")); //NO I18N
            calendar.set("REPEAT_FREQUENCY", props.getProperty("scheduleType")); //NO I18N
            // Read with get rather than getProperty because getProperty returns null for a value
            // that is not a String, such as an Integer from getConvertedTime.
            calendar.set("TIME_OF_DAY", props.get("timeOfDay")); //NO I18N
            calendar.set("DAY_OF_MONTH", props.getProperty("dateOfMonth")); //NO I18N
            calendar.set("MONTH_OF_YEAR", props.getProperty("monthOfYear")); //NO I18N
            calendar.set("YEAR_OF_DECADE", props.getProperty("yearOfDecade")); //NO I18N
            dobj.addRow(calendar);
            Row input = new Row("Task_Input"); //NO I18N
            input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID")); //NO I18N
            dobj.addRow(input);
            return DataAccessUtil.getInstance().add(dobj);
        } catch (DataAccessException ex) {
            // The checked DataAccessException is wrapped in an unchecked exception that names the
            // schedule, so callers need no throws clause.
            throw new IllegalStateException("Cannot add the schedule " + props.getProperty("scheduleName"), ex); //NO I18N
        }
    }
}
