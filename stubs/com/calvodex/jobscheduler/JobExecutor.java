// Stand-in for com.calvodex.jobscheduler.JobExecutor of the job framework (not served by any
// registry): runs one queued job.
package com.calvodex.jobscheduler;

public interface JobExecutor {

    void execute(JobInput input, JobInputObjectStore objects) throws Exception;
}
