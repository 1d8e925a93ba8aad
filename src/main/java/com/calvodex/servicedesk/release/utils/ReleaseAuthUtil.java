package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.List;

/**
 * Who may see releases: administrators and holders of ViewReleases all of them, other users the
 * releases they requested.
 */
public class ReleaseAuthUtil {

    private static final ReleaseAuthUtil INSTANCE = new ReleaseAuthUtil();

    public static ReleaseAuthUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the user may see the release: an administrator, a holder of ViewReleases or the
     * release's requester.
     */
    public boolean canView(Long releaseId, Long userId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.isUserContainsRole("ViewReleases", userId) //NO I18N
                || !DataAccessUtil.getInstance().get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0) //NO I18N
                        .and(getRestrictedScopeCriteriaForUser(Collections.emptyList(), userId))).isEmpty();
    }

    /** The releases a user of these roles may see: null for all, else those he requested. */
    public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userId) {
        return roles.contains("SDAdmin") || roles.contains("ViewReleases") ? null : new Criteria(Column.getColumn("ReleaseDetails", "RELEASEREQUESTERID"), userId, 0); //NO I18N
    }
}
