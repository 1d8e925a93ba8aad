package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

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
        ArrayList members = new ArrayList();
        DataObject dobj = DataAccessUtil.getInstance().get("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, 0)); //NO I18N
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("ProjectMembers"); it.hasNext();) { //NO I18N
            members.add(((Row) it.next()).get("USERID")); //NO I18N
        }
        return members;
    }
}
