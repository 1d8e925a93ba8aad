package com.calvodex.sdpod.v3api.utils;

public class UserAPIUtil {

    private static final UserAPIUtil INSTANCE = new UserAPIUtil();

    public static UserAPIUtil getInstance() {
        return INSTANCE;
    }
}
