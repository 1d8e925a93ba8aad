/*
 * Reads timesheet settings from GlobalConfig and rejects worklog writes that start on or before
 * the lock time. The add, update and delete hooks all cast their bean to WorklogBean and pass its
 * start time to checkNotLocked. That method throws SDPAPIException 4001 on start_time to stop the
 * write. The post-write hook does nothing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.Map;

/**
 * The timesheets of the technicians (editions with timesheets): their settings (GlobalConfig
 * category Timesheet) and the lock of past periods (locked_till, epoch milliseconds), before
 * which worklogs are not added, changed or deleted. The timesheets are made of the worklogs.
 */
public class TimesheetUtil {

    private static final TimesheetUtil INSTANCE = new TimesheetUtil();

    private TimesheetUtil() {
    }

    public static TimesheetUtil getInstance() {
        return INSTANCE;
    }

    /** The timesheet setting, or null. */
    public String getTimesheetConfigValue(String key) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "Timesheet"); //NO I18N
    }

    private void checkNotLocked(Long start) throws Exception {
        String lockedTill = getTimesheetConfigValue("locked_till"); //NO I18N
        // The lock is inclusive. With locked_till 1000, a start of 1000 fails and 1001 passes. A
        // missing setting or a null start allows the write, and a non-numeric setting makes
        // Long.parseLong throw NumberFormatException.
        if (lockedTill != null && start != null && start <= Long.parseLong(lockedTill)) {
            throw new SDPAPIException(4001, "start_time"); //NO I18N
        }
    }

    /** A worklog that starts in a locked period fails with 4001. */
    public void checkIsAllowedToAddOrUpdateWorklog(EntityBeanObject worklog, Map<String, FieldDiff> diff) throws Exception {
        // The bean must be a WorklogBean, or the cast throws ClassCastException. The diff is not
        // consulted, so only the new start time is checked.
        checkNotLocked(((WorklogBean) worklog).getStartTimeValue());
    }

    /** A worklog that starts in a locked period is not deleted: fails with 4001. */
    public boolean isAllowedToDeleteWorklog(EntityEvent event) throws Exception {
        // The start time is taken from the event's new_beanobj. The method either throws or
        // returns true, never false.
        checkNotLocked(((WorklogBean) event.new_beanobj).getStartTimeValue());
        return true;
    }

    /** Nothing to write after a worklog is written: the timesheets read the worklogs themselves. */
    public void handleTimeSheetPostWorklogDBEvent(EntityEvent event, NavigationInfo navigationInfo, String parentName, WorklogBean worklog) {
    }
}
