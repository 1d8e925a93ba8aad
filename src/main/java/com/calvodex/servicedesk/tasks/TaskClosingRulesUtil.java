/*
 * Decides whether a task's status completes it by checking the status id against StatusUtil's
 * non-pending status ids.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.setup.util.StatusUtil;

/**
 * When a task counts as completed.
 */
public class TaskClosingRulesUtil {

    private static final TaskClosingRulesUtil INSTANCE = new TaskClosingRulesUtil();

    public static TaskClosingRulesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the status completes a task (a status that is not pending); false for none.
     */
    public Boolean isCompletedTask(Long statusId) throws DataAccessException {
        // A null status returns false without a query; any other id costs one StatusDefinition
        // query per call.
        return statusId != null && StatusUtil.getInstance().getCompletedStatusIDs().contains(statusId);
    }
}
