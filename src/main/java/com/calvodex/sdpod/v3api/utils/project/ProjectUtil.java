package com.calvodex.sdpod.v3api.utils.project;

public class ProjectUtil {

    private static final ProjectUtil INSTANCE = new ProjectUtil();

    public static ProjectUtil getInstance() {
        return INSTANCE;
    }
}
