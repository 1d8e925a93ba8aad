/*
 * Lists the members of a project by reading every USERID value of the ProjectMembers rows whose
 * PROJECTID matches. It runs as a single stateless call on an eagerly built singleton.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The members of projects (ProjectMembers rows: PROJECTID, USERID).
 */
public class PermissionUtil {

    private static final PermissionUtil INSTANCE = new PermissionUtil();

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the project's members; the second argument is not used. */
    public ArrayList getProjectMembers(Long projectId, Object extra) throws DataAccessException {
        // The values from getResultVector are copied into a new ArrayList, so callers may change
        // the list they get.
        return new ArrayList(DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, 0), "USERID")); //NO I18N
    }
}
