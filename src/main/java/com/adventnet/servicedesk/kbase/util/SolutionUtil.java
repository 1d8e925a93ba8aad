package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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

    /** The ids of the solution's owners (SolutionOwners). */
    public String[] getSolutionOwnersFromDB(Long solutionId) throws Exception {
        List<String> owners = new ArrayList<>();
        DataObject dobj = DataAccessUtil.getInstance().get("SolutionOwners", new Criteria(Column.getColumn("SolutionOwners", "SOLUTIONID"), solutionId, 0)); //NO I18N
        for (Iterator it = dobj.getRows("SolutionOwners"); it.hasNext();) { //NO I18N
            owners.add(((Row) it.next()).get("OWNERID").toString()); //NO I18N
        }
        return owners.toArray(new String[0]);
    }
}
