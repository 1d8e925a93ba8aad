package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers shared by the modules.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The address users reach the help desk at, as scheme://host[:port] (setting web.url). */
    public String getBaseServerURL() {
        return ServiceDeskUtil.getWebURL();
    }

    /**
     * Whether the current user may see the technicians' cost per hour (and the costs built from
     * it): an administrator.
     */
    public boolean isAllowedToViewCostPerHour() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //NO I18N
    }

    /**
     * The users of the ids (id to name) in their order; empty for none.
     */
    public Map getUsertMap(ArrayList userIds) throws Exception {
        Map users = new LinkedHashMap();
        for (Object id : userIds == null ? new ArrayList() : userIds) {
            users.put(id, ServiceDeskUtil.getInstance().getUserName((Long) id));
        }
        return users;
    }
}
