package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Helpers shared by the modules.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The address the program is served at: the setting server.url, else the local address on
     * the setting http.port.
     */
    public String getBaseServerURL() {
        String url = ServiceDeskServer.getSetting("server.url"); //NO I18N
        return url != null && !url.isEmpty() ? url : "http://localhost:" + ServiceDeskServer.getSetting("http.port"); //NO I18N
    }

    /**
     * Whether the current user may see the technicians' cost per hour (and the costs built from
     * it): an administrator.
     */
    public boolean isAllowedToViewCostPerHour() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //NO I18N
    }
}
