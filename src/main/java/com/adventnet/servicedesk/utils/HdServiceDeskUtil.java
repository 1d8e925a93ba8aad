package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * The help-desk module's utilities, over those of {@link ServiceDeskUtil}.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static HdServiceDeskUtil hdUtil = null;

    protected HdServiceDeskUtil() {
    }

    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdUtil == null) {
            hdUtil = new HdServiceDeskUtil();
        }
        return hdUtil;
    }

    /**
     * The id of the user who signed in for the request, which is served on this thread.
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /**
     * Whether the status keeps a request open (StatusDefinition.ISPENDING); false for an unknown
     * status.
     */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Object pending = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "ISPENDING"); //NO I18N
        return Boolean.TRUE.equals(pending);
    }

    /**
     * The id of the OLA status of this name (OLAStatusDefinition), or null.
     */
    public Long getOLAStatusId(String name) throws DataAccessException {
        return (Long) DataAccessUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "NAME"), name, 0)) //NO I18N
                .getFirstValue("OLAStatusDefinition", "OLASTATUSID"); //NO I18N
    }
}
