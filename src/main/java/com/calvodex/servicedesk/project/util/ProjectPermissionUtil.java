/*
 * Answers whether a user may act on projects by checking his roles through ServiceDeskUtil. Every
 * check ends in the five-argument isUserPermittedTo, which passes for a holder of SDAdmin or of
 * the role named like the permission. The other methods supply the current user's id or add the
 * module switch. They may also add the milestone and task owner exemption, or turn the answer into
 * a query criteria.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The rights of users on projects, from their roles: an administrator may do everything, other
 * users what their roles (named by the right, such as EditProjectTask) allow.
 */
public class ProjectPermissionUtil {

    private static final ProjectPermissionUtil INSTANCE = new ProjectPermissionUtil();

    public static ProjectPermissionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the current user sees projects: the Projects module is on and he may view them
     * (ViewProject).
     */
    public boolean isUserAllowedToViewProjectsTab() throws DataAccessException {
        // The module check runs first, so no role lookup happens while Projects is off.
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && isUserPermittedTo(ServiceDeskUtil.getInstance().getUserId(), "ViewProject", null, null, null); //NO I18N
    }

    /**
     * Whether the current user has the right on the project; the owner of the milestone or of the
     * task may also edit and delete its tasks.
     */
    public Boolean isUserPermittedTo(String permission, Long projectId, Long milestoneOwnerId, Long taskOwnerId) throws DataAccessException {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A null current user is never an owner. A null owner id never matches, because equals is
        // called on the user id.
        boolean owner = userId != null && (userId.equals(milestoneOwnerId) || userId.equals(taskOwnerId));
        // && binds tighter than ||, so ownership helps only for EditProjectTask and
        // DeleteProjectTask. A task owner without the role gets true for EditProjectTask but false
        // for ViewProject. The boolean result is autoboxed to Boolean.
        return isUserPermittedTo(userId, permission, projectId, null, null) || owner && ("EditProjectTask".equals(permission) || "DeleteProjectTask".equals(permission)); //NO I18N
    }

    /**
     * Whether the user has the right on the project: an administrator, or a user holding the
     * role of that name.
     */
    public boolean isUserPermittedTo(Long userId, String permission, Long projectId, Object extra1, Object extra2) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // A null user id gives false before any role lookup, and SDAdmin is checked before the
        // named role.
        return userId != null && (sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.isUserContainsRole(permission, userId)); //NO I18N
    }

    /**
     * Whether the current user may create a project and associate it: CreateProject.
     */
    public boolean canCreateAndAssociateProject() throws DataAccessException {
        return isUserPermittedTo(ServiceDeskUtil.getInstance().getUserId(), "CreateProject", null, null, null); //NO I18N
    }

    /**
     * The records of the link table that belong to the project (and to the milestone when one is
     * given).
     */
    public Criteria getProjectScopeCriteria(String module, String linkTable, Long projectId, Long milestoneId) {
        // PROJECTID must exist in linkTable, and MILESTONEID must too whenever a milestone id is
        // passed.
        Criteria crit = new Criteria(Column.getColumn(linkTable, "PROJECTID"), projectId, 0); //NO I18N
        return milestoneId == null ? crit : crit.and(new Criteria(Column.getColumn(linkTable, "MILESTONEID"), milestoneId, 0)); //NO I18N
    }

    /**
     * The report rows (by the alias of the project link) of the projects the current user may see
     * with the right: all of them, or none when he lacks it.
     */
    public Criteria getViewCriteriaForReports(String permission, String alias) throws DataAccessException {
        boolean permitted = isUserPermittedTo(ServiceDeskUtil.getInstance().getUserId(), permission, null, null, null);
        // Both branches constrain the same PROJECTID column of the alias. The caller can therefore
        // combine the result with the report's other criteria in the same way, whatever the
        // answer.
        return permitted ? new Criteria(Column.getColumn(alias, "PROJECTID"), null, 1) : new Criteria(Column.getColumn(alias, "PROJECTID"), new Long[0], 8); //NO I18N
    }
}
