/*
 * Builds the base query that links changes to their approval levels and approvals. CMQueryUtil
 * extends it with its own select columns and criteria.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Queries of the change pages.
 */
public class ChangeOldUIUtil {

    private static final ChangeOldUIUtil INSTANCE = new ChangeOldUIUtil();

    private ChangeOldUIUtil() {
    }

    public static ChangeOldUIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Changes joined to their approval levels (Change_ApprovalLevel, ApprovalLevel) and the
     * approvals of each level (ApprovalDetails); with withoutApprovals, changes without any too.
     * No columns are selected.
     */
    public SelectQuery getChangeToApprovalSql(boolean withoutApprovals) {
        // The one join type applies to all three joins. A left join keeps changes with no levels
        // and levels with no approvals. An inner join keeps only changes that have at least one
        // approval row.
        int type = withoutApprovals ? Join.LEFT_JOIN : Join.INNER_JOIN;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails")); //NO I18N
        sq.addJoin(new Join("ChangeDetails", "Change_ApprovalLevel", new String[]{"CHANGEID"}, new String[]{"ENTITYID"}, type)); //NO I18N
        sq.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[]{"LEVELID"}, new String[]{"ID"}, type)); //NO I18N
        sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"ID"}, new String[]{"APPROVAL_LEVEL_ID"}, type)); //NO I18N
        return sq;
    }
}
