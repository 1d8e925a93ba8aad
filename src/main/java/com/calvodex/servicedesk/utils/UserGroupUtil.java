package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Requester user groups (UserGroups, members in UserGroupMembers).
 */
public class UserGroupUtil {

    private static final UserGroupUtil INSTANCE = new UserGroupUtil();

    public static UserGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the groups the user is a member of. */
    public ArrayList<Long> getUserGroupsForUser(Long userId) throws DataAccessException {
        ArrayList<Long> groups = new ArrayList<>();
        Iterator it = DataAccessUtil.getInstance().get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, 0)).getRows("UserGroupMembers"); //NO I18N
        while (it.hasNext()) {
            groups.add(((Row) it.next()).getLong("USERGROUPID")); //NO I18N
        }
        return groups;
    }

    /** The ids of the groups the current user is a member of. */
    public ArrayList<Long> getUserGroupsForLoggedInUser() throws DataAccessException {
        return getUserGroupsForUser(ServiceDeskUtil.getInstance().getUserId());
    }
}
