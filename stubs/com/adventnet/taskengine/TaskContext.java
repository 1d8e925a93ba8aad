// Stand-in for com.adventnet.taskengine.TaskContext of the task engine (not served by any
// registry): what the scheduler hands a task for one run.
package com.adventnet.taskengine;

public class TaskContext {
}
