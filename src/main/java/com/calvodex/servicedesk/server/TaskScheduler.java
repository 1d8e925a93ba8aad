/*
 * Reads the schedule file once in start, loads each task class by name and schedules it on a pool
 * with one thread per task. Each run goes through run, which checks the suspend switch, sets the
 * system user's credential and always clears it afterwards. stop cancels the runs and calls each
 * task's stopTask; start must come first.
 */
package com.calvodex.servicedesk.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/**
 * Runs the tasks of the schedule file (schedules.json: name, class, delay_seconds,
 * period_seconds, and optionally the schedule the admin may suspend): each task first after its
 * delay, then again its period after each run ends, as the system user.
 */
public class TaskScheduler {

    private static final Logger LOGGER = Logger.getLogger(TaskScheduler.class.getName());

    /**
     * Kept only so that stop can reach every task.
     */
    private final List<Task> tasks = new ArrayList<>();

    private ScheduledExecutorService executor;

    /**
     * Starts the tasks of the schedule file at this resource path.
     */
    public synchronized void start(String scheduleResource) throws Exception {
        JSONArray entries;
        try (InputStream in = TaskScheduler.class.getResourceAsStream(scheduleResource)) {
            if (in == null) {
                throw new IOException("No schedule file " + scheduleResource); //NO I18N
            }
            entries = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("tasks"); //NO I18N
        }
        // One thread per entry, and at least one for an empty file, so a long run of one task does
        // not hold back the others; daemon threads let the JVM exit without stop.
        executor = Executors.newScheduledThreadPool(Math.max(1, entries.length()), r -> {
            Thread t = new Thread(r, "TaskScheduler"); //NO I18N
            t.setDaemon(true);
            return t;
        });
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = entry.getString("name"); //NO I18N
            // The class needs a no-argument constructor and must be a Task; otherwise start
            // throws.
            Task task = (Task) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance(); //NO I18N
            tasks.add(task);
            // An absent key gives null, which run reads as never suspended.
            String schedule = entry.optString("schedule", null); //NO I18N
            // The fixed delay counts from the end of each run: with delay_seconds 60 and
            // period_seconds 300, the first run starts at 60 s and each next one 300 s after the
            // previous one ends.
            executor.scheduleWithFixedDelay(() -> run(name, schedule, task), entry.getLong("delay_seconds"), entry.getLong("period_seconds"), TimeUnit.SECONDS); //NO I18N
            LOGGER.log(Level.INFO, "Scheduled task {0} every {1} s", new Object[] {name, entry.getLong("period_seconds")}); //NO I18N
        }
    }

    /**
     * One run of the task, as the system user (the current user of the run's thread); skipped
     * while the admin has suspended its schedule.
     */
    private static void run(String name, String schedule, Task task) {
        // Pool threads serve several tasks, so the name is set again on each run.
        Thread.currentThread().setName("Task-" + name); //NO I18N
        try {
            // Checked on every run, so suspending or resuming takes effect from the next run
            // without a restart.
            if (schedule != null && !AdminUtil.getInstance().isScheduleEnabled(schedule)) {
                LOGGER.log(Level.FINE, "Schedule {0} is suspended", schedule); //NO I18N
                return;
            }
            AuthUtil.setUserCredential(new Credential(null, ServiceDeskUtil.getInstance().getSystemUser(), null, Collections.emptyList()));
            task.executeTask(new TaskContext());
        } catch (Throwable t) {
            // A failed run must not cancel the later runs.
            LOGGER.log(Level.SEVERE, "Task " + name + " failed", t); //NO I18N
        } finally {
            // Clears the credential in every case, so the next run on the same pooled thread never
            // starts with it.
            AuthUtil.flushCredentials();
        }
    }

    /**
     * Stops the runs and tells each task.
     */
    public synchronized void stop() {
        // Calling stop before start, or twice, does nothing.
        if (executor == null) {
            return;
        }
        // shutdownNow interrupts runs in progress and drops the pending ones before the tasks are
        // told.
        executor.shutdownNow();
        for (Task task : tasks) {
            task.stopTask();
        }
        tasks.clear();
        executor = null;
    }
}
