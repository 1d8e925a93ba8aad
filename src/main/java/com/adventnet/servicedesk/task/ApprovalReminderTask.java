/*
 * Runs the approval reminders once for every helpdesk in MDHSettings. Each helpdesk's details are
 * loaded into the thread before its run and cleared after it, so one helpdesk's failure is logged
 * and the loop moves on to the next.
 */
package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Sends the approval reminders of each helpdesk (ApprovalReminderUtil).
 */
public class ApprovalReminderTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ApprovalReminderTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        // Each key is cast to Long inside the try, so a key of any other type fails as a
        // ClassCastException and is logged like any other failure.
        for (Object helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
            try {
                MDHThreadLocal.loadHelpdeskDetails((Long) helpdeskId);
                ApprovalReminderUtil.getInstance().sendApprovalReminders();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Approval reminders of helpdesk " + helpdeskId + " failed", ex); //NO I18N
            } finally {
                // This runs even after a failure, so the next helpdesk never starts with the
                // previous helpdesk's thread-local details.
                MDHThreadLocal.remove();
            }
        }
    }

    @Override
    public void stopTask() {
    }
}
