// Stand-in for com.calvodex.jobscheduler.JobQueue of the job framework (not served by any
// registry): queues a job for the job scheduler to run with the executor of its kind.
package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class JobQueue {

    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());

    private JobQueue() {
    }

    /**
     * Queues a job run once: a new executor of the kind runs it with the input and objects.
     *
     * @throws IllegalStateException when the job scheduler is not running
     */
    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore objects, JobExecutorEnum kind) {
        JobScheduler.submit(() -> {
            try {
                kind.newExecutor().execute(input, objects);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Job " + kind + " failed for " + input.getInputJSON(), ex); //NO I18N
            }
        });
    }
}
