package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the column holds a time (milliseconds): its name ends in TIME or DATE, or it is a UDF_DATE column. */
    public boolean isDateColumn(String column) {
        String col = column.toUpperCase();
        return col.endsWith("TIME") || col.endsWith("DATE") || col.startsWith("UDF_DATE"); //NO I18N
    }

    /** The address users reach the help desk at, for links in mails. */
    public String getWebURL(Object request) {
        return ServiceDeskUtil.getWebURL();
    }

    /** The link to the request in the help desk of the portal, for mails. */
    public String getRequestLinkForNotifcaiton(String baseUrl, Long requestId, Long portalId) {
        return baseUrl + "/ui/requests?mode=detail&entity_id=" + requestId + (portalId == null ? "" : "&PORTALID=" + portalId); //NO I18N
    }
}
