/*
 * Reads the PriorityDefinition rows in one query and returns them keyed by PRIORITYID, through one
 * shared instance.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The priorities (PriorityDefinition).
 */
public class PriorityUtil {

    private static final PriorityUtil INSTANCE = new PriorityUtil();

    private PriorityUtil() {
    }

    public static PriorityUtil getInstance() {
        return INSTANCE;
    }

    /** Each priority's id to [name, color]; deleted priorities too when withDeleted. */
    public HashMap<Long, ArrayList<Object>> getPriorityDefinition(boolean withDeleted) throws DataAccessException {
        // A null criteria keeps deleted rows in; otherwise only rows with ISDELETED false are
        // read.
        Criteria crit = withDeleted ? null : new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"), Boolean.FALSE, 0); //NO I18N
        HashMap<Long, ArrayList<Object>> priorities = new HashMap<>();
        Iterator it = DataAccessUtil.getInstance().get("PriorityDefinition", crit).getRows("PriorityDefinition"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Each value is a new, changeable list with the name at index 0 and the color at index
            // 1, such as 3 mapped to ["High", color]. The HashMap keeps no order.
            priorities.put((Long) row.get("PRIORITYID"), new ArrayList<>(Arrays.asList(row.get("PRIORITYNAME"), row.get("PRIORITYCOLOR")))); //NO I18N
        }
        return priorities;
    }
}
