/*
 * Stateless helpers for building notification mails: turning a template type on or off in
 * NotificationContent, recognising time columns, and building the help desk address and a
 * request's link.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.Iterator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The notification templates (NotificationContent rows) of the help desk.
 */
public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Turns the notifications of the type on or off. They are saved now when asked; else the
     * changed rows are returned for the caller to save with its own.
     */
    public DataObject updateNotificationStatus(String notificationType, boolean enable, boolean persistNow, Object extra) throws DataAccessException {
        // Every row of the type is changed; when no row matches, nothing is set.
        DataObject dobj = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0)); //NO I18N
        for (Iterator it = dobj.getRows("NotificationContent"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            row.set("ISENABLED", enable); //NO I18N
            dobj.updateRow(row);
        }
        // When persistNow is false, the caller must update the returned DataObject, or the changes
        // are lost.
        if (persistNow) {
            DataAccessUtil.getInstance().update(dobj);
        }
        return dobj;
    }

    /** Whether the column holds a time (milliseconds): its name ends in TIME or DATE, or it is a UDF_DATE column. */
    public boolean isDateColumn(String column) {
        // Upper-casing makes the check case-insensitive, so "dueByTime" and "udf_date1" both
        // count.
        String col = column.toUpperCase();
        return col.endsWith("TIME") || col.endsWith("DATE") || col.startsWith("UDF_DATE"); //NO I18N
    }

    /** The address users reach the help desk at, for links in mails. */
    public String getWebURL(Object request) {
        return ServiceDeskUtil.getWebURL();
    }

    /** The link to the request in the help desk of the portal, for mails. */
    public String getRequestLinkForNotifcaiton(String baseUrl, Long requestId, Long portalId) {
        // For example, request 42 in portal 3 gives baseUrl +
        // "/ui/requests?mode=detail&entity_id=42&PORTALID=3"; a null portal leaves off the
        // PORTALID part.
        return baseUrl + "/ui/requests?mode=detail&entity_id=" + requestId + (portalId == null ? "" : "&PORTALID=" + portalId); //NO I18N
    }
}
