package com.calvodex.servicedesk.project.util;

public class ProjectPermissionUtil {

    private static final ProjectPermissionUtil INSTANCE = new ProjectPermissionUtil();

    public static ProjectPermissionUtil getInstance() {
        return INSTANCE;
    }
}
