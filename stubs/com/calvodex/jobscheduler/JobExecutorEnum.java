// Stand-in for com.calvodex.jobscheduler.JobExecutorEnum of the job framework (not served by any
// registry): the kinds of job, each with the class of its executor.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    TIMER_ACTION_JOB("com.calvodex.servicedesk.jobexecutors.TimerActionJobExecutor"), //NO I18N
    TASK_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.TaskNotificationJobExecutor"), //NO I18N
    SOLUTION_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.SolutionNotificationJobExecutor"); //NO I18N

    private final String executorClass;

    JobExecutorEnum(String executorClass) {
        this.executorClass = executorClass;
    }

    JobExecutor newExecutor() throws ReflectiveOperationException {
        return (JobExecutor) Class.forName(executorClass).getDeclaredConstructor().newInstance();
    }
}
