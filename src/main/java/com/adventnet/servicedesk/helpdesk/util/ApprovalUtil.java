package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

public class ApprovalUtil {

    private static final ApprovalUtil INSTANCE = new ApprovalUtil();

    public static ApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** The approval status's name, or the default for none or an unknown status. */
    public static String getApprStatusName(Long statusId, String defaultValue) throws DataAccessException {
        return statusId == null ? defaultValue : HdServiceDeskUtil.getInstance().getApprStatusName(statusId, defaultValue);
    }
}
