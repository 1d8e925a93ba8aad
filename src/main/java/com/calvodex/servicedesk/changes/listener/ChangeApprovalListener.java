/*
 * Checks whether the signed-in user may see a change before loading its rows. It combines a
 * change-id criteria with the user's site and group restriction criteria, and asks CMQueryUtil for
 * matching ids. An empty result throws; otherwise the change details are loaded by id.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

/**
 * The approvals of changes.
 */
public class ChangeApprovalListener {

    /**
     * Created eagerly and holds no state, so all callers share the one instance.
     */
    private static final ChangeApprovalListener INSTANCE = new ChangeApprovalListener();

    private ChangeApprovalListener() {
    }

    public static ChangeApprovalListener getInstance() {
        return INSTANCE;
    }

    /**
     * The change's rows (as CMQueryUtil.getChangeDetailsTableDO) when the current user may see the
     * change (its site, group and roles); else a ServiceDeskException.
     */
    public DataObject getChangeDOWithSiteRule(String changeId) throws Exception {
        // Long.valueOf throws NumberFormatException on a null or non-numeric id before any query
        // runs.
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(changeId), 0); //NO I18N
        // A null scope means no restriction applies, and the id criteria is then used alone.
        Criteria scope = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2"); //NO I18N
        // A change that does not exist and one outside the user's scope both give an empty id list
        // and the same exception.
        if (CMQueryUtil.getInstance().getChangeIds(scope == null ? crit : crit.and(scope)).isEmpty()) {
            throw new ServiceDeskException("The change " + changeId + " is not in the scope of the user"); //NO I18N
        }
        // The rows are loaded again without the scope criteria, only after the check has passed.
        return CMQueryUtil.getInstance().getChangeDetailsTableDO(Long.valueOf(changeId));
    }
}
