/*
 * Creates, reschedules and suspends the single data archive schedule, using the same rows that
 * AdminUtil reads. scheduleDataArchiveTask parses the start date and loads the schedule with
 * AdminUtil.getExistingSchedule. It then adds whichever Schedule, Periodic and Task_Input rows are
 * missing, sets the start, the period and status 3, and writes everything in one update.
 * suspendDataArchiveTask only sets status 4, and only on a schedule that exists.
 */
package com.adventnet.servicedesk.archive.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The periodic data archive schedule "DataArchiveTemplate": its Schedule row, its Periodic row
 * (start and period in hours) and the Task_Input row whose ADMIN_STATUS says whether it is on (3)
 * or suspended (4).
 */
public class SDArchiveScheduler {

    private static final Logger LOGGER = Logger.getLogger(SDArchiveScheduler.class.getName());

    /**
     * The SCHEDULE_NAME value that both methods look the schedule up by.
     */
    static final String SCHEDULE_NAME = "DataArchiveTemplate"; //NO I18N

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private SDArchiveScheduler() {
    }

    /**
     * Sets the schedule going from the start date ("dd MMM yyyy HH:mm", or "dd MMM yyyy" for
     * midnight) every intervalHrs hours, creating it on first use.
     */
    public static void scheduleDataArchiveTask(String startDate, Long intervalHrs) throws Exception {
        Date start;
        try {
            // Locale.ENGLISH fixes the month abbreviations whatever the server locale is. A value
            // without the time part fails here and goes to the date-only pattern; if that also
            // fails, its ParseException leaves the method.
            start = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).parse(startDate); //NO I18N
        } catch (ParseException e) {
            start = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(startDate); //NO I18N
        }
        DataObject dobj = AdminUtil.getInstance().getExistingSchedule(SCHEDULE_NAME);
        Row schedule = dobj.getFirstRow("Schedule"); //NO I18N
        if (schedule == null) {
            // First use: the Schedule row is created in the same data object, so the single update
            // below writes all the rows together.
            schedule = new Row("Schedule"); //NO I18N
            schedule.set("SCHEDULE_NAME", SCHEDULE_NAME); //NO I18N
            dobj.addRow(schedule);
        }
        Row periodic = dobj.getFirstRow("Periodic"); //NO I18N
        // isNew picks addRow or updateRow once the fields are set; an existing Periodic row keeps
        // its SCHEDULE_ID.
        boolean isNew = periodic == null;
        if (isNew) {
            periodic = new Row("Periodic"); //NO I18N
            periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID")); //NO I18N
        }
        periodic.set("START_DATE", new Timestamp(start.getTime())); //NO I18N
        // TIME_PERIOD takes intervalHrs unchanged, for example 24 for a daily run.
        periodic.set("TIME_PERIOD", intervalHrs); //NO I18N
        if (isNew) {
            dobj.addRow(periodic);
        } else {
            dobj.updateRow(periodic);
        }
        // Scheduling always sets status 3, so it turns a suspended task back on.
        setAdminStatus(dobj, schedule, 3);
        DataAccessUtil.getInstance().update(dobj);
        LOGGER.log(Level.INFO, "Data archive scheduled from {0} every {1} hours", new Object[]{start, intervalHrs}); //NO I18N
    }

    /** Suspends the schedule, when there is one. */
    public static void suspendDataArchiveTask() throws Exception {
        DataObject dobj = AdminUtil.getInstance().getExistingSchedule(SCHEDULE_NAME);
        Row schedule = dobj.getFirstRow("Schedule"); //NO I18N
        if (schedule != null) {
            setAdminStatus(dobj, schedule, 4);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /**
     * Adds a Task_Input row with the status when the loaded schedule has none, and otherwise
     * updates the existing row; the caller writes the data object.
     */
    private static void setAdminStatus(DataObject dobj, Row schedule, int status) throws Exception {
        Row input = dobj.getFirstRow("Task_Input"); //NO I18N
        if (input == null) {
            input = new Row("Task_Input"); //NO I18N
            input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID")); //NO I18N
            input.set("ADMIN_STATUS", status); //NO I18N
            dobj.addRow(input);
        } else {
            input.set("ADMIN_STATUS", status); //NO I18N
            dobj.updateRow(input);
        }
    }
}
