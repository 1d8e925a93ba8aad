/*
 * Runs under the task engine and hands the whole clean-up to TopicUtil.cleanTrashedTopics, so each
 * run is a single call with no state kept between runs.
 */
package com.adventnet.servicedesk.kbase.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/**
 * The scheduled clean-up of the knowledge base: trashed topics without solutions are deleted.
 */
public class TopicCleanupTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(TopicCleanupTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        // Any exception is logged and swallowed here, so a failed clean-up never propagates out of
        // executeTask.
        try {
            TopicUtil.getInstance().cleanTrashedTopics();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Trashed topics were not cleaned", ex); //NO I18N
        }
    }

    /**
     * Left empty: a run is a single call, with no loop or resource to interrupt.
     */
    @Override
    public void stopTask() {
    }
}
