// Stand-in for com.calvodex.jobscheduler.JobScheduler of the job framework (not served by any
// registry): runs the queued jobs in-process, one at a time, in the order they were queued.
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JobScheduler {

    private static ExecutorService executor;

    private JobScheduler() {
    }

    /** Starts running queued jobs. */
    public static synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "JobScheduler"); //NO I18N
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Stops; jobs not yet run are dropped. */
    public static synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static synchronized boolean isJobSchedulerRunning() {
        return executor != null;
    }

    static synchronized void submit(Runnable job) {
        if (executor == null) {
            throw new IllegalStateException("The job scheduler is not running"); //NO I18N
        }
        executor.execute(job);
    }
}
