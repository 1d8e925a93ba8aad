package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.logging.Logger;

/**
 * Request operations of the v3 API: notifications, operational-hours versions and due-by logs.
 */
public class WorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

    public static WorkOrderAPIUtil getInstance() {
        return INSTANCE;
    }
}
