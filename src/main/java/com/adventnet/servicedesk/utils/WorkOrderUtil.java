package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Request (work order) operations shared by the actions, tasks and API handlers.
 */
public class WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }
}
