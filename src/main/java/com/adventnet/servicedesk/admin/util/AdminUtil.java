package com.adventnet.servicedesk.admin.util;

public class AdminUtil {

    private static final AdminUtil INSTANCE = new AdminUtil();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }
}
