/*
 * Sends the notifications queued for a solution. The executor reloads the solution by the job's
 * ENTITYID and copies the TYPES array into a list for the notification call. When the details come
 * back null, nothing is sent.
 */
package com.calvodex.servicedesk.jobexecutors;

import java.util.ArrayList;

import org.json.JSONArray;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;

/**
 * Sends the queued notifications of a solution (input ENTITYID and TYPES) from its current
 * details; a solution deleted since is skipped.
 */
public class SolutionNotificationJobExecutor implements JobExecutor {

    @Override
    public void execute(JobInput input, JobInputObjectStore objects) throws Exception {
        SolutionForm form = SolutionUtil.getInstance().getSolutionDetails(input.getInputJSON().getLong("ENTITYID"), true); //NO I18N
        if (form != null) {
            JSONArray types = input.getInputJSON().getJSONArray("TYPES"); //NO I18N
            // The type names are copied from the JSON array into a list because the notification
            // call takes an ArrayList.
            ArrayList list = new ArrayList();
            for (int i = 0; i < types.length(); i++) {
                list.add(types.getString(i));
            }
            NotifyUtil.getInstance().sendNotification(form, list);
        }
    }
}
