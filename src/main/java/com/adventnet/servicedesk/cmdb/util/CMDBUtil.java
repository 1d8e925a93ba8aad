/*
 * Maps between users and configuration items in both directions through SDUser.CIID, and finds a
 * CI's display name in Resources. Each of these is a single-column lookup done by
 * DBUtilities.getResultObject.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The configuration items (CIs) of the users: a user's CI is SDUser.CIID.
 */
public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }

    /** The user's CI, or null. */
    public Long getCIIDForUser(Long userId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "CIID"); //NO I18N
    }

    /** The name the configuration item (asset) is shown by, or null for none. */
    public String getCINameToDisplay(Long ciId) throws DataAccessException {
        // A null id returns null without a query; otherwise the CI id is used as the Resources
        // RESOURCEID.
        return ciId == null ? null : (String) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), ciId, 0), "RESOURCENAME"); //NO I18N
    }

    /** The user whose CI this is (SDUser.CIID), or null. */
    public Object getUserId(Long ciId) throws DataAccessException {
        // Returns Object, not Long, so callers cast USERID themselves.
        return DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "CIID"), ciId, 0), "USERID"); //NO I18N
    }
}
