/*
 * Checks whether requests can be moved by comparing HelpdeskDetails rows with the help desk that
 * MDHThreadLocal holds for the current thread. One stateless shared instance serves every caller,
 * so each call queries the database again.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Moving requests to another help desk.
 */
public class WorkOrderMoveUtil {

    private static final WorkOrderMoveUtil INSTANCE = new WorkOrderMoveUtil();

    public static WorkOrderMoveUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether requests may be moved: there is another help desk (HelpdeskDetails row) to move them
     * to.
     */
    public boolean checkMoveRequestConfiguration() throws DataAccessException {
        Criteria others = new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1); //NO I18N
        // One matching row is enough to return true, and a DataAccessException is passed up to the
        // caller.
        return !DataAccessUtil.getInstance().get("HelpdeskDetails", others).isEmpty(); //NO I18N
    }
}
