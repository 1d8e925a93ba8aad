/*
 * Reads requester groups and their members, and splits all groups into those a module's record is
 * mapped to and those it is not. Both lists come from getAllGroups. The mapping table and column
 * names are built from the module name, so the name must match an existing table.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Requester user groups (UserGroups, members in UserGroupMembers) and the groups a module's
 * record is published to (the Solution module: SolutionUGMapping).
 */
public class UserGroupUtil {

    private static final UserGroupUtil INSTANCE = new UserGroupUtil();

    public static UserGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the groups the user is a member of. */
    public ArrayList<Long> getUserGroupsForUser(Long userId) throws DataAccessException {
        ArrayList<Long> groups = new ArrayList<>();
        // Each UserGroupMembers row of the user adds one group id. A user in no group gets an
        // empty list.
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

    /** The groups the module's record is published to: group id (as text) to name. */
    public TreeMap<String, String> getSelectedUserGroupsList(Long id, String module) throws DataAccessException {
        TreeMap<String, String> selected = new TreeMap<>();
        Collection<Long> ids = getMappedGroups(id, module);
        // The TreeMap orders its keys as text, so "10" comes before "9". The selected map keeps
        // that order, and any mapped id that is absent from UserGroups is left out.
        for (java.util.Map.Entry<String, String> group : getAllGroups().entrySet()) {
            // Long.valueOf parses the key back so it can be compared with the mapped Long ids.
            if (ids.contains(Long.valueOf(group.getKey()))) {
                selected.put(group.getKey(), group.getValue());
            }
        }
        return selected;
    }

    /** The groups the module's record (null for a new one) is not published to: id to name. */
    public TreeMap<String, String> getUserGroupList(String id, String module) throws DataAccessException {
        // getAllGroups builds a new map on each call, so the removals below change only this
        // result.
        TreeMap<String, String> available = getAllGroups();
        if (id != null) {
            // id must be numeric text, or Long.valueOf throws NumberFormatException. Removing by
            // toString matches the text keys of getAllGroups.
            for (Long mapped : getMappedGroups(Long.valueOf(id), module)) {
                available.remove(mapped.toString());
            }
        }
        return available;
    }

    private static TreeMap<String, String> getAllGroups() throws DataAccessException {
        TreeMap<String, String> groups = new TreeMap<>();
        // The cast chooses the criteria overload of get; a null criteria reads every UserGroups
        // row.
        DataObject dob = DataAccessUtil.getInstance().get("UserGroups", (Criteria) null); //NO I18N
        for (Iterator it = dob.getRows("UserGroups"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            groups.put(row.get("ID").toString(), (String) row.get("GROUPNAME")); //NO I18N
        }
        return groups;
    }

    private static Collection<Long> getMappedGroups(Long id, String module) throws DataAccessException {
        // A module "Solution" gives the table SolutionUGMapping and the column SOLUTIONID.
        String table = module + "UGMapping"; //NO I18N
        Collection<Long> ids = new ArrayList<>();
        DataObject dob = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, module.toUpperCase() + "ID"), id, 0)); //NO I18N
        for (Iterator it = dob.getRows(table); it.hasNext();) {
            ids.add(((Row) it.next()).getLong("USERGROUPID")); //NO I18N
        }
        return ids;
    }
}
