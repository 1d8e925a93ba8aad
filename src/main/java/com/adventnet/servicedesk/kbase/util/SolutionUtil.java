package com.adventnet.servicedesk.kbase.util;

import java.util.Collection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.utils.UserGroupUtil;

/**
 * Knowledge-base solutions: who may see them and their details.
 */
public class SolutionUtil {

    private static final SolutionUtil INSTANCE = new SolutionUtil();

    /** Sol_StatusDefinition id of an approved solution. */
    private static final Long APPROVED = 3L;

    public static SolutionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The solutions the current requester may see: public, approved and published to everyone or
     * to one of the requester's user groups. The query joins Solution, SolutionInfo and
     * SolutionUGMapping.
     */
    public Criteria getCriteriaForRequester(Object arg) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, 0) //NO I18N
                .and(new Criteria(Column.getColumn("Solution", "STATUSID"), APPROVED, 0)); //NO I18N
        Criteria groups = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), null, 0); //NO I18N
        Collection<Long> userGroups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
        if (!userGroups.isEmpty()) {
            groups = groups.or(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), userGroups.toArray(), 8)); //NO I18N
        }
        return crit.and(groups);
    }
}
