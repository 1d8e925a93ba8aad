package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The address users reach the help desk at, as scheme://host[:port] (setting web.url). */
    public String getBaseServerURL() {
        return ServiceDeskUtil.getWebURL();
    }
}
