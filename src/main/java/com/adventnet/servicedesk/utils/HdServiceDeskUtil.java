package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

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
     * Queues a success message for the page that answers the request: the request attribute
     * successMessages lists them.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        List<String> messages = (List<String>) request.getAttribute("successMessages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("successMessages", messages); //NO I18N
        }
        messages.add(message);
    }

    /**
     * The id of the user who signed in for the request, which is served on this thread.
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }
}
