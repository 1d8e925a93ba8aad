package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * The help-desk module's utilities, over those of {@link ServiceDeskUtil}.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static HdServiceDeskUtil hdUtil = null;

    protected HdServiceDeskUtil() {
    }

    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdUtil == null) {
            hdUtil = new HdServiceDeskUtil();
        }
        return hdUtil;
    }

    /**
     * The id of the user who signed in for the request, which is served on this thread.
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }
}
