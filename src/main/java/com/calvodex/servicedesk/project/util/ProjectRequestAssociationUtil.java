/*
 * Builds the condition that limits archived requests to the sites a restricted technician serves.
 * The technician's site ids from ServiceDeskUtil are turned into SDOrganization names. This is
 * needed because Arc_WorkOrder holds the site by name, not by id.
 */
package com.calvodex.servicedesk.project.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The requests a technician may associate and see.
 */
public class ProjectRequestAssociationUtil {

    private static final ProjectRequestAssociationUtil INSTANCE = new ProjectRequestAssociationUtil();

    public static ProjectRequestAssociationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The archived requests in the technician's scope: for a technician restricted to his sites,
     * those of his sites (Arc_WorkOrder.SITENAME); null when he may see all.
     */
    public Criteria getTechnicianScopeCriteria(Long userId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // An unrestricted technician gets null, so callers add no condition at all.
        if (!sdUtil.isRestrictedAccess(null, userId)) {
            return null;
        }
        List<Object> names = new ArrayList<>();
        // All site ids go into one query, and the names it returns form the final condition. A
        // restricted technician with no sites ends with an empty list of names.
        Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), sdUtil.getSites(userId).toArray(), 8); //NO I18N
        for (Iterator it = DataAccessUtil.getInstance().get("SDOrganization", siteCrit).getRows("SDOrganization"); it.hasNext();) { //NO I18N
            names.add(((Row) it.next()).get("NAME")); //NO I18N
        }
        return new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), names.toArray(), 8); //NO I18N
    }
}
