/*
 * Answers questions about the request a solution is linked to: whether the current user may view
 * it, whether it is in the trash, and whether it is archived. The trash and archive checks each
 * read one column of the request's row and treat a null result as no.
 */
package com.calvodex.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * The state of a request a solution is associated with.
 */
public class SolutionAssociationUtil {

    private static final SolutionAssociationUtil INSTANCE = new SolutionAssociationUtil();

    public static SolutionAssociationUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the current user may see the request. */
    public boolean isRequestViewable(Long requestId) throws DataAccessException {
        // The check is left entirely to WorkOrderUtil's access check for the current user.
        return WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
    }

    /** Whether the request is in the trash (WorkOrder.DELETEDTIME set). */
    public boolean isTrashRequest(Long requestId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0); //NO I18N
        // A request id with no WorkOrder row also gives false, because the result is null.
        return DBUtilities.getInstance().getResultObject("WorkOrder", crit, "DELETEDTIME") != null; //NO I18N
    }

    /** Whether the request has been archived (an Arc_WorkOrder row). */
    public boolean isArchiveRequest(Long requestId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), requestId, 0); //NO I18N
        // Any Arc_WorkOrder row for the id counts as archived; its other columns are not checked.
        return DBUtilities.getInstance().getResultObject("Arc_WorkOrder", crit, "WORKORDERID") != null; //NO I18N
    }
}
