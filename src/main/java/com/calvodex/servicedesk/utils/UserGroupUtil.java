package com.calvodex.servicedesk.utils;

public class UserGroupUtil {

    private static final UserGroupUtil INSTANCE = new UserGroupUtil();

    public static UserGroupUtil getInstance() {
        return INSTANCE;
    }
}
