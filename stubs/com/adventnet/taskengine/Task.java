// Stand-in for com.adventnet.taskengine.Task of the task engine (not served by any registry): a
// task the program's scheduler runs on the period of the schedule file.
package com.adventnet.taskengine;

public interface Task {

    /** One run of the task. */
    void executeTask(TaskContext context);

    /** Called when the scheduler stops. */
    void stopTask();
}
