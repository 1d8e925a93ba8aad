/*
 * Answers permission questions about solutions. It uses the current user's roles held by
 * ServiceDeskUtil and, for requesters, each solution's group rows in SolutionUGMapping.
 * checkIfUserAuthorized throws, isUserPermitted returns a flag, and
 * getTechniciansWithSolutionEditPermission lists technicians instead of checking one.
 * isUserPermitted gets the approval status name through SolutionDetailsUtil, so the status must be
 * a row of Sol_StatusDefinition.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

/**
 * Who may do what with knowledge-base solutions and topics.
 */
public class SolutionPermissionUtil {

    private static final SolutionPermissionUtil INSTANCE = new SolutionPermissionUtil();

    public static SolutionPermissionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Fails with the not-authorized ServiceDeskException when the current user lacks the role of
     * the operation (AddSolution, UpdateSolution, DeleteSolution).
     */
    public void checkIfUserAuthorized(String operation) throws ServiceDeskException {
        // The operation string is used directly as the role name, so a new operation needs a role
        // of exactly that name.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(operation)) {
            throw MessageUtil.getInstance().constructNotAuthorizedSDException();
        }
    }

    /** Whether the current user may approve his own solutions: he holds SolutionsApprove. */
    public Boolean getSolutionSelfApprove(SDRequestWrapper request, SolutionForm form) {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove"); //NO I18N
    }

    /** The technicians who may edit solutions (role UpdateSolution): id to {name}. */
    public LinkedHashMap<Long, HashMap> getTechniciansWithSolutionEditPermission() throws Exception {
        LinkedHashMap<Long, HashMap> techs = new LinkedHashMap<>();
        HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
        // Every technician is checked for UpdateSolution one by one. The LinkedHashMap keeps the
        // order in which getTechnicians returned them.
        for (Object o : hdUtil.getTechnicians(null).entrySet()) {
            Map.Entry tech = (Map.Entry) o;
            if (hdUtil.isUserContainsRole("UpdateSolution", (Long) tech.getKey())) { //NO I18N
                HashMap details = new HashMap();
                details.put("name", tech.getValue()); //NO I18N
                techs.put((Long) tech.getKey(), details);
            }
        }
        return techs;
    }

    /**
     * Whether the current user may do the operation on the solution: a technician holding the
     * operation's role; for ViewSolutions a requester too when the solution is public, approved
     * and published to everyone or to one of his user groups.
     */
    public boolean isUserPermitted(String operation, SolutionForm form) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Technicians are judged by role alone; the solution's public flag, status and groups are
        // not looked at for them.
        if (sdUtil.isTechnician()) {
            return sdUtil.isUserContainsRole(operation);
        }
        // For a requester, any operation other than viewing is refused. So is viewing a solution
        // whose public flag is false or null, or whose status name is not exactly "Approved".
        if (!"ViewSolutions".equals(operation) || !Boolean.TRUE.equals(form.getIsPublic()) //NO I18N
                || !"Approved".equals(SolutionDetailsUtil.getInstance().getSolutionStatusName(form.getApprovalStatusID()))) { //NO I18N
            return false;
        }
        Criteria crit = new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), form.getSolutionID(), 0); //NO I18N
        // A solution with no group rows counts as published to everyone, so a requester who passed
        // the checks above may view it.
        if (DataAccessUtil.getInstance().get("SolutionUGMapping", crit).isEmpty()) { //NO I18N
            return true;
        }
        // Once group rows exist, the requester needs at least one of his groups among them. A
        // requester in no group is refused without a second query.
        Collection<Long> groups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
        return !groups.isEmpty() && !DataAccessUtil.getInstance().get("SolutionUGMapping", //NO I18N
                crit.and(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), groups.toArray(), 8))).isEmpty(); //NO I18N
    }
}
