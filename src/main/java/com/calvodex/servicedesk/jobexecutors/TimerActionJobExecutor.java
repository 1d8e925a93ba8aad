package com.calvodex.servicedesk.jobexecutors;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Runs the workflow timers (WorkflowTimer rows): when a timer is due, the module's record gets the
 * timer's field values through an API update made by the system user, and the timer is removed.
 */
public class TimerActionJobExecutor implements JobExecutor {

    private static final Logger LOGGER = Logger.getLogger(TimerActionJobExecutor.class.getName());

    /**
     * Runs the due timers of the module: each as a queued job when the job scheduler runs, else at
     * once, after which the caller's helpdesk is the thread's helpdesk again.
     */
    public static void executeScheduledTimers(String module, Long moduleId) throws Exception {
        Criteria due = new Criteria(Column.getColumn("WorkflowTimer", "MODULEID"), moduleId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("WorkflowTimer", "SCHEDULEDTIME"), System.currentTimeMillis(), 6)); //NO I18N
        DataObject timers = DataAccessUtil.getInstance().get("WorkflowTimer", due); //NO I18N
        for (Iterator it = timers.getRows("WorkflowTimer"); it.hasNext();) { //NO I18N
            Row timer = (Row) it.next();
            JobInput input = new JobInput(new JSONObject().put("TIMERID", timer.get("TIMERID")).put("MODULE", module)); //NO I18N
            if (JobScheduler.isJobSchedulerRunning()) {
                JobQueue.addOneTimeJobToQueue(input, new JobInputObjectStore(), JobExecutorEnum.TIMER_ACTION_JOB);
            } else {
                Long helpdeskId = MDHThreadLocal.getHelpdesk();
                try {
                    new TimerActionJobExecutor().execute(input, null);
                } finally {
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                }
            }
        }
    }

    /**
     * Applies one timer, in the timer's helpdesk; a timer already applied (removed) is skipped. A
     * failed update is written to the system log.
     */
    @Override
    public void execute(JobInput input, JobInputObjectStore objects) throws Exception {
        Long timerId = input.getInputJSON().getLong("TIMERID"); //NO I18N
        String module = input.getInputJSON().getString("MODULE"); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("WorkflowTimer", "TIMERID"), timerId, 0); //NO I18N
        Row timer = DataAccessUtil.getInstance().get("WorkflowTimer", crit).getRow("WorkflowTimer"); //NO I18N
        if (timer == null) {
            return;
        }
        DataAccessUtil.getInstance().delete(crit);
        try {
            if (timer.get("HELPDESKID") != null) { //NO I18N
                MDHThreadLocal.loadHelpdeskDetails((Long) timer.get("HELPDESKID")); //NO I18N
            }
            Entity entity = Entity.getByName(module);
            EntityBeanObject bean = new EntityBeanObject(entity, new JSONObject((String) timer.get("ACTION"))); //NO I18N
            Long entityId = (Long) timer.get("ENTITYID"); //NO I18N
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(module, entityId, EntityOperation.UPDATE, bean, null, null, Boolean.TRUE,
                    ServiceDeskUtil.getInstance().getSystemUser(), Boolean.TRUE, null);
            if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                JSONObject failure = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                LOGGER.log(Level.WARNING, "Timer {0} on {1} {2} failed: {3}", new Object[] {timerId, module, entityId, failure}); //NO I18N
                ServiceDeskUtil.getInstance().populateSystemLog(module, "Workflow Timer", "Timer action on " + module + " " + entityId + " failed", failure.toString(), 1, 2); //NO I18N
            }
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
