package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class ProjectPermissionUtil {

    private static final ProjectPermissionUtil INSTANCE = new ProjectPermissionUtil();

    public static ProjectPermissionUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the current user may see the projects tab: a technician with ViewProjects, or a requester. */
    public boolean isUserAllowedToViewProjectsTab() {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return !sdUtil.isTechnician() || sdUtil.isUserContainsRole("ViewProjects"); //NO I18N
    }
}
