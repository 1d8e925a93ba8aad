package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The statuses (StatusDefinition rows) as requests and tasks use them.
 */
public class StatusUtil {

    private static final StatusUtil INSTANCE = new StatusUtil();

    public static StatusUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the statuses that complete a request or task: those that are not pending
     * (ISPENDING false), such as Resolved and Closed.
     */
    public ArrayList<Long> getCompletedStatusIDs() throws DataAccessException {
        DataObject statuses = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0)); //NO I18N
        ArrayList<Long> ids = new ArrayList<>();
        for (Iterator it = statuses.isEmpty() ? new ArrayList().iterator() : statuses.getRows("StatusDefinition"); it.hasNext();) { //NO I18N
            ids.add((Long) ((Row) it.next()).get("STATUSID")); //NO I18N
        }
        return ids;
    }
}
