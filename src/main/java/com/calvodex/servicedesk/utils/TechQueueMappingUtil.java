package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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
        ArrayList<Long> techs = new ArrayList<>();
        Iterator it = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0)).getRows("Queue_Technician"); //NO I18N
        while (it.hasNext()) {
            techs.add((Long) ((Row) it.next()).get("TECHNICIANID")); //NO I18N
        }
        return techs;
    }

    /** The ids of the groups the technician is a member of. */
    public ArrayList getGroupsForTechnician(Long techId) throws DataAccessException {
        ArrayList groups = new ArrayList();
        Iterator it = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, 0)).getRows("Queue_Technician"); //NO I18N
        while (it.hasNext()) {
            groups.add(((Row) it.next()).get("QUEUEID")); //NO I18N
        }
        return groups;
    }

    /** Criteria on the table's group column: one of the user's groups (none when he has no group). */
    public Criteria getGroupRestrictedCriteria(Long userId, String tableName, String columnName) throws DataAccessException {
        ArrayList groups = getGroupsForTechnician(userId);
        return new Criteria(Column.getColumn(tableName, columnName), groups.isEmpty() ? new Long[] {-1L} : groups.toArray(), 8);
    }
}
