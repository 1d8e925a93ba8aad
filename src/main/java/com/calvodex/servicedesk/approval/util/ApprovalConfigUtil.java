/*
 * Reads approval settings through one shared instance. Each call goes straight to GlobalConfigUtil
 * with the parameter and category, and nothing is cached here, so a changed setting shows on the
 * very next call.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The approval settings, kept as GlobalConfig rows (categories APPROVAL_REMINDER and
 * APPROVAL_CLARIFICATION_REMINDER: DaysToTakeAction, NotificationLimitEnabled, NotificationLimit).
 */
public class ApprovalConfigUtil {

    private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

    public static ApprovalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the setting, or null when it is not set. */
    public String getApprovalConfigValue(String parameter, String category) throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }
}
