package com.calvodex.sdpod.v3api.utils;

public class TaskUtil {

    private static final TaskUtil INSTANCE = new TaskUtil();

    public static TaskUtil getInstance() {
        return INSTANCE;
    }
}
