/*
 * Counts the RequestDependency rows whose WORKORDERID is the given request by fetching them into a
 * DataObject and taking its row count for that table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * The requests a request depends on (RequestDependency).
 */
public class RequestDependencyUtil {

    private static final RequestDependencyUtil INSTANCE = new RequestDependencyUtil();

    public static RequestDependencyUtil getInstance() {
        return INSTANCE;
    }

    /** The number of requests the request depends on. */
    public int getReqDependencyCnt(Long workOrderId) throws DataAccessException {
        // Every matching row is loaded just to be counted, so the cost grows with the number of
        // dependencies.
        return DataAccessUtil.getInstance().get("RequestDependency", new Criteria(Column.getColumn("RequestDependency", "WORKORDERID"), workOrderId, 0)) //NO I18N
                .size("RequestDependency"); //NO I18N
    }
}
