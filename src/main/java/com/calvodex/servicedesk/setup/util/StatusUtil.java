/*
 * Gives the ids of the statuses whose ISPENDING flag is false, which TaskClosingRulesUtil treats
 * as completing.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import com.adventnet.servicedesk.utils.DBUtilities;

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
        // Queried anew on each call and copied into a new list, so the caller may change the list.
        return new ArrayList<>(DBUtilities.getInstance().getResultVector("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0), "STATUSID")); //NO I18N
    }
}
