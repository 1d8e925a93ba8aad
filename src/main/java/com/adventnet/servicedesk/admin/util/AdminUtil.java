/*
 * Reads and changes the admin status of named task-engine schedules. getExistingSchedule loads a
 * schedule with its Periodic and Task_Input rows through left joins, and isScheduleEnabled reads
 * ADMIN_STATUS from that result. suspendTask and resumeTask both go through setStatus, which
 * reloads the schedule, changes its Task_Input row and writes the whole data object back. A
 * schedule with no Task_Input row is never reported as enabled and is never changed.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The schedules of the task engine, which the admin may suspend and resume: a Schedule row by
 * name with its Task_Input row, ADMIN_STATUS 3 (enabled) or 4 (suspended).
 */
public class AdminUtil {

    /**
     * Single shared instance; the class holds only static constants, so every caller can be given
     * this one object.
     */
    private static final AdminUtil INSTANCE = new AdminUtil();

    private static final int ENABLED = 3;

    private static final int SUSPENDED = 4;

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The schedule of this name: its Schedule row, its Periodic row (START_DATE, TIME_PERIOD in
     * hours) and its Task_Input rows; empty when there is no such schedule.
     */
    public DataObject getExistingSchedule(String scheduleName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule")); //NO I18N
        // Left joins keep the Schedule row when it has no Periodic or Task_Input row;
        // SDArchiveScheduler relies on this to add the missing rows itself.
        sq.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("Schedule", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Periodic", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Task_Input", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }

    /** Whether the schedule of this name is enabled; false when there is none. */
    public boolean isScheduleEnabled(String scheduleName) throws DataAccessException {
        Row input = getExistingSchedule(scheduleName).getRow("Task_Input"); //NO I18N
        // Only status 3 counts; a suspended schedule (4), a null status or any other value gives
        // false.
        return input != null && Integer.valueOf(ENABLED).equals(input.get("ADMIN_STATUS")); //NO I18N
    }

    /** Suspends the schedule of this name: the scheduler skips its runs. */
    public void suspendTask(String scheduleName) throws DataAccessException {
        setStatus(scheduleName, SUSPENDED);
    }

    /** Resumes the schedule of this name. */
    public void resumeTask(String scheduleName, Object schedule, Object taskInput) throws DataAccessException {
        setStatus(scheduleName, ENABLED);
    }

    private void setStatus(String scheduleName, int status) throws DataAccessException {
        DataObject dobj = getExistingSchedule(scheduleName);
        // getRow gives null when the schedule or its input row is absent, and then nothing is
        // written.
        Row input = dobj.getRow("Task_Input"); //NO I18N
        if (input != null) {
            input.set("ADMIN_STATUS", status); //NO I18N
            dobj.updateRow(input);
            DataAccessUtil.getInstance().update(dobj);
        }
    }
}
