/*
 * Sends a task's queued notifications, using the task bean and type list stored with the job. A
 * missing task, or a task without an owner, sends nothing.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;

/**
 * Sends the notifications of a task (the objects task_eob and notTypes, the notification types)
 * queued as a job, when the task has an owner.
 */
public class TaskNotificationJobExecutor implements JobExecutor {

    @Override
    public void execute(JobInput input, JobInputObjectStore objects) throws Exception {
        EntityBeanObject task = (EntityBeanObject) objects.getObject("task_eob"); //NO I18N
        if (task != null && task.opt("owner") != null) { //NO I18N
            // The cast is unchecked: the stored notTypes object is assumed to be a list of
            // strings.
            NotificationUtil.getInstance().sendNotification(task, null, (ArrayList<String>) objects.getObject("notTypes")); //NO I18N
        }
    }
}
