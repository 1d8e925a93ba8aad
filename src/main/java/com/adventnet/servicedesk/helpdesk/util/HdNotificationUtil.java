package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }
}
