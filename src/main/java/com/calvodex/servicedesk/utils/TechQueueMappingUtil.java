/*
 * Reads Queue_Technician rows in both directions, from group to technicians and from technician to
 * groups. It also turns a technician's groups into a criteria on any table's group column, which
 * callers use to limit queries to the technician's groups.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Which technicians are members of a group (Queue_Technician rows).
 */
public class TechQueueMappingUtil {

    private static final TechQueueMappingUtil INSTANCE = new TechQueueMappingUtil();

    public static TechQueueMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the group's technicians. */
    public ArrayList<Long> getGroupAssociatedTechs(Long groupId) throws DataAccessException {
        // The result vector is copied into a new ArrayList, so the caller may change the list
        // freely.
        return new ArrayList<>(DBUtilities.getInstance().getResultVector("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0), "TECHNICIANID")); //NO I18N
    }

    /** The ids of the groups the technician is a member of. */
    public ArrayList getGroupsForTechnician(Long techId) throws DataAccessException {
        return new ArrayList(DBUtilities.getInstance().getResultVector("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, 0), "QUEUEID")); //NO I18N
    }

    /** Criteria on the table's group column: one of the user's groups (none when he has no group). */
    public Criteria getGroupRestrictedCriteria(Long userId, String tableName, String columnName) throws DataAccessException {
        ArrayList groups = getGroupsForTechnician(userId);
        // An empty group list is replaced by an array holding only -1, so the list criteria always
        // has a value and the query stays valid. For example, groups [4, 7] give a match on 4 or
        // 7.
        return new Criteria(Column.getColumn(tableName, columnName), groups.isEmpty() ? new Long[] {-1L} : groups.toArray(), 8);
    }
}
