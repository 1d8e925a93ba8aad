/*
 * Finds a request's overall approval status from its approval levels. One query joins
 * Request_ApprovalLevel to ApprovalLevel and ApprovalStatusDefinition, keeps the rows of the given
 * request and sorts them by level ID. The code then walks the levels in that order and looks up
 * each level's status name among the fetched definition rows. The instance holds no state, so the
 * shared one from getInstance serves every caller.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import java.util.Collections;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The approval levels of requests (Request_ApprovalLevel).
 */
public class RequestMLAUtil {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final RequestMLAUtil INSTANCE = new RequestMLAUtil();

    public static RequestMLAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The request's overall approval status: that of its first level (in order) that is not
     * approved, "Approved" when all are; null for a request without approval levels.
     */
    public String getRequestApprovalStatus(Long workOrderId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel")); //NO I18N
        sq.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LEVELID"}, new String[]{"ID"}, Join.INNER_JOIN)); //NO I18N
        // Being inner joins, these leave out any level whose status has no
        // ApprovalStatusDefinition row.
        sq.addJoin(new Join("ApprovalLevel", "ApprovalStatusDefinition", new String[]{"STATUS_ID"}, new String[]{"STATUSID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("Request_ApprovalLevel", "ENTITYID"), workOrderId, 0)); //NO I18N
        // Ascending level ID gives "first level in order"; without the sort the status returned
        // could be that of any unapproved level.
        sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "ID"), true)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        String status = null;
        // With no rows the iterator is empty, so status stays null.
        Iterator it = dobj.containsTable("ApprovalLevel") ? dobj.getRows("ApprovalLevel") : Collections.emptyIterator(); //NO I18N
        while (it.hasNext()) {
            // Looks up the status name in the data object already fetched, so no query runs per
            // level.
            Criteria levelStatus = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), ((Row) it.next()).get("STATUS_ID"), 0); //NO I18N
            status = (String) dobj.getValue("ApprovalStatusDefinition", "STATUSNAME", levelStatus); //NO I18N
            // Example: levels with statuses Approved, Pending, Denied stop at Pending and return
            // "Pending"; when every level is Approved the loop ends with the last one and returns
            // "Approved".
            if (!"Approved".equals(status)) { //NO I18N
                break;
            }
        }
        return status;
    }
}
