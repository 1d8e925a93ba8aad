/*
 * Decides whether the logged-in user may view, add, edit or delete tasks, and builds the query
 * criteria that limit task lists and reports to what that user may see. Permission checks branch
 * on the task's parent module string ("request", "problem", "change", "release", "project",
 * "milestone", "general" or a "cm_" module) and use ServiceDeskUtil role checks, project
 * permissions or the change-access helper. List criteria combine link-table filters, role-based
 * owner, queue and site scopes, module-enabled filters and project scope through and/or and
 * SDPAPIUtil.mergeCriteria. The change-access helper cmAcc is assigned only inside getInstance, so
 * the change-related checks depend on getInstance having run first.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScopeUtils {

    private static Logger logger = Logger.getLogger(TaskScopeUtils.class.getName());
    /**
     * Lazily created singleton returned by getInstance; stays null until the first call.
     */
    private static TaskScopeUtils taskScopeUtils = null;
    /**
     * Change-access helper shared by static and instance methods for association, stage
     * permission, super-user and trash checks; assigned once, together with the singleton.
     */
    private static AccessTheChange cmAcc = null;

    /**
     * Synchronized, so concurrent first calls create only one instance. An instance registered
     * with ServiceDeskUtil under "TASK_SCOPE_UTIL" is preferred, and a plain TaskScopeUtils is
     * built only when none is registered.
     */
    public static synchronized TaskScopeUtils getInstance() throws Exception{
        if(taskScopeUtils == null) {
            ServiceDeskUtil.getInstance();
            taskScopeUtils = (TaskScopeUtils) ServiceDeskUtil.getUtilClassInstance("TASK_SCOPE_UTIL",null);
            if(taskScopeUtils == null) {
                taskScopeUtils = new TaskScopeUtils();
            }
            // Set in the same block as the singleton, so later calls never replace the helper.
            cmAcc = AccessTheChange.getInstance();
        }
        return taskScopeUtils;
    }

    /**
     * Returns null when task scoping is off or the user holds none of ViewScopedReq, ViewQueueReq
     * and ViewAssociatedSiteData; a null result lets callers skip scoping. Otherwise it starts
     * from a criterion on TaskDetails.OWNERID for the user's id. ViewScopedReq stops there.
     * ViewQueueReq merges the queue-group criterion. ViewAssociatedSiteData merges the site
     * criterion only when ViewQueueReq is absent. For example, a user holding both queue and site
     * roles gets owner plus queue scope and no site scope.
     */
    public Criteria getScopeCriteriaForUser() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        List roles = cred.getRoles();
        Criteria scopeCriteria = null;

        // Defaults to true unless the GlobalConfig Task_List setting explicitly says "false"; see
        // checkIfTaskScopingEnabled.
        Boolean scopingEnabled = checkIfTaskScopingEnabled();

        // Scope criteria is built only when task scoping is enabled and the user has one of the scoping roles.
        if(scopingEnabled && (roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData") || !scopingEnabled)) {

            scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);

            // ViewScopedReq takes precedence, so a user who also has the queue or site role still
            // sees only tasks they own.
            if (roles.contains("ViewScopedReq")) {
                return scopeCriteria;
            }

            if (roles.contains("ViewQueueReq")) {
                // The queue restriction is built on TaskDetails.GROUPID for the current user and
                // then combined with the owner criterion, not put in its place.
                Criteria queueCriteria = TechQueueMappingUtil.getInstance().getGroupRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), "TaskDetails", "GROUPID");
                scopeCriteria = SDPAPIUtil.mergeCriteria(scopeCriteria, queueCriteria, false);
            } else if (roles.contains("ViewAssociatedSiteData")) {
                // The site restriction applies to TaskDetails.SITEID and is reached only when
                // ViewQueueReq is absent.
                Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(cred.getUserId(), "TaskDetails", "SITEID");
                scopeCriteria = SDPAPIUtil.mergeCriteria(scopeCriteria, siteCriteria, false);
            }
        }

        return scopeCriteria;
    }

    /**
     * Returns null while ChangeModule is enabled. Otherwise it returns a MODULE criterion against
     * "change" that getTaskListCriteria ands onto a technician's task criteria.
     */
    public Criteria getTaskCriteriaForChangeModule() throws Exception {
        Criteria changeLicenseCrit = null;
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            changeLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "change", 1);
        }
        return changeLicenseCrit;
    }

    /**
     * Gated on the ChangeModule flag like the change filter, but the MODULE criterion is built
     * against "release"; null while ChangeModule is enabled.
     */
    public Criteria getTaskCriteriaForReleaseModule() throws Exception {
        Criteria releaseLicenseCrit = null;
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            releaseLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "release", 1);
        }
        return releaseLicenseCrit;
    }

    /**
     * Defaults to ignoring the closed-request rule, to a non-public context and to no change
     * stage.
     */
    public static boolean userAllowedToViewEntity(String module, Long entityId) throws Exception {
        return userAllowedToViewEntity(module, entityId, false);
    }

    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope) throws Exception {
        return userAllowedToViewEntity(module, entityId, applyClosedRequestScope, false);
    }
    
    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope, boolean isPublic) throws Exception {
    	return userAllowedToViewEntity(module, entityId, applyClosedRequestScope, isPublic, null);
    }

    /**
     * Null module, null id or id below 1 returns false with nothing logged. Modules with an entry
     * in moduleToRole must first pass that view-role check. After that, each module has its own
     * rule: the request-access DataObject, problem site restriction, change stage access, release
     * view rights, or ViewPR. Any other module string keeps hasAccess false. Change and release
     * have no role-map entry, so they rely only on their own branch.
     */
    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope, boolean isPublic, Long stageId) throws Exception {
        boolean hasAccess = false;

        if(entityId != null && module != null && entityId >= 1) {

            HashMap moduleToRole = new HashMap();
            moduleToRole.put("request","ViewRequests");
            moduleToRole.put("problem","ViewProblems");
            moduleToRole.put("PurchaseRequest","ViewPR");
            moduleToRole.put("Notifications","ViewRequests");

            // Early exit when the user lacks the module's view role, before any database lookup.
            if(moduleToRole.get(module) != null && !((ServiceDeskUtil.getInstance()).isUserContainsRole((String)moduleToRole.get(module)) ) ) {
                return hasAccess;
            }

            if("request".equalsIgnoreCase(module) || "Notifications".equalsIgnoreCase(module)) {
                // A non-null DataObject from the work-order access check counts as access; its
                // WorkOrderStates row is then reused for the closed check.
                DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId,null,null,null,false);
                hasAccess = woDO != null;

                // With applyClosedRequestScope, a closed request stays accessible only to holders
                // of EditClosedRequest, and this overrides the grant above.
                if(applyClosedRequestScope && woDO != null) {
                    Long statusId = woDO.getRow("WorkOrderStates").getLong("STATUSID");
                    if(statusId != null && (HdServiceDeskUtil.getInstance().getStatusID("Closed")).equals(statusId)) {
                        hasAccess = ((ServiceDeskUtil.getInstance()).isUserContainsRole("EditClosedRequest"));
                    }
                }

                // Requesters can reach a request's notifications only when isPublic is true;
                // technicians are not affected.
                if(hasAccess && "Notifications".equalsIgnoreCase(module) && "Requester".equalsIgnoreCase((ServiceDeskUtil.getInstance()).getUserType()) && !isPublic){
                    hasAccess = false;
                }

            } else if("problem".equalsIgnoreCase(module)) {
                // A disabled problem module denies access without consulting the site restriction.
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    return false;
                }
                hasAccess = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
            } else if("change".equalsIgnoreCase(module)) {
                // stageId null or 0 makes the change check fall back to plain association with the
                // change; see getChangeModuleAccess.
                hasAccess = getChangeModuleAccess(entityId, "view", stageId);
            } else if ("release".equalsIgnoreCase(module)){
                // Release access follows the ChangeModule flag; a disabled module returns false
                // before the release check.
                if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                    return false;
                }
                hasAccess = ReleaseAuthUtil.getInstance().canView(entityId,ServiceDeskUtil.getInstance().getUserId());
            } else if("PurchaseRequest".equalsIgnoreCase(module)) {
                hasAccess = ((ServiceDeskUtil.getInstance()).isUserContainsRole("ViewPR"));
            }

            // Logged at INFO for every valid module/id pair, whether or not access was granted.
            logger.log(Level.INFO, "User access permission to module : {0}, id : {1} is {2}", new Object[]{module, entityId, hasAccess});
        }

        return hasAccess;
    }
    
    /**
     * Grants attachment viewing when the technician owns a task on the request whose template
     * mapping has a Task_ReqDefaultProps row with FIELD_ID 23. Users without ViewRequests are
     * refused before any query runs.
     */
    public static Boolean USerAllowedToViewAttachment(Long techId,Long requestID) throws Exception {
    	if(!(ServiceDeskUtil.getInstance()).isUserContainsRole("ViewRequests")) {
    		return false;
    	}
    	
    	ArrayList<Long> al = new ArrayList<Long>();
    	
    	SelectQuery sq  = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "TASKID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"));
		sq.addSelectColumn(Column.getColumn("WO_Template_Tasks", "WORKORDERID"));
		// Chains TaskDetails to WorkOrderToTaskDetails to WO_Template_Tasks on TASKID, so each
		// task row can carry its template task and request template ids.
		sq.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails",
				new String[] { "TASKID" },
				new String[] { "TASKID" },
				1));
		sq.addJoin(new Join(
				"WorkOrderToTaskDetails",
				"WO_Template_Tasks",
				new String[] { "TASKID" },
				new String[] { "TASKID" },
				1));
		// Restricts the rows to tasks linked to the given request and owned by techId.
		Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"),
				requestID,
				0);
		wo_Crit = wo_Crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), techId, 0));
		sq.setCriteria(wo_Crit);
		DataObject woTemplateDo = DataAccessUtil.getInstance().get(sq);
		// Only WO_Template_Tasks rows are read, so tasks that did not come from a template add no
		// mapping id.
		Iterator it = woTemplateDo.getRows("WO_Template_Tasks");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long taskTemplateId = (Long) row.get("TEMPLATE_TASKID");
			Long requestTemplateId = (Long) row.get("WO_TEMPLATEID");
			// Each pair of template task id and request template id is resolved to its
			// task-request mapping id, which keys Task_ReqDefaultProps.
			Long mappingId = TemplateTaskReqUtils.getInstance().getMappingIDReqTask(taskTemplateId, requestTemplateId);
			al.add(mappingId);
		}
		
		// The collected mapping ids are combined with the fixed FIELD_ID 23 condition to look up
		// default-property rows.
		Criteria cr = new Criteria(Column.getColumn("Task_ReqDefaultProps", "ID"), al.toArray(), 8);
		cr = cr.and(new Criteria(Column.getColumn("Task_ReqDefaultProps", "FIELD_ID"), Integer.valueOf(23), 0));
        DataObject dataobj = DataAccessUtil.getInstance().get("Task_ReqDefaultProps", cr);
    	
    	// True only when at least one matching Task_ReqDefaultProps row comes back.
    	if (!dataobj.isEmpty() && dataobj.containsTable("Task_ReqDefaultProps")) {
    		return true;
    	}
    	return false;
    }

    /**
     * Passes no scope id, so change parents are checked by association rather than stage
     * permissions.
     */
    public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId) throws Exception {
        return isAllowedToAddTask(assocEntity, assocEntityId, null);
    }

    /**
     * Starts from true, so "release", "cm_" modules and any other unlisted module may add tasks.
     * Project tasks need AddProjectTask on the project. Milestone tasks need AddProjectTask on the
     * milestone's project, with the milestone owner passed along. Request, problem and change
     * tasks need both view and edit rights on the parent, with scopeId passed on as the change
     * stage. "general" is refused only for requesters.
     */
    public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId, Long scopeId) throws Exception {

        Boolean hasAccess = true;

        if("project".equalsIgnoreCase(assocEntity)) {
            hasAccess = (ProjectPermissionUtil.getInstance()).isUserPermittedTo("AddProjectTask", assocEntityId, null, null);
        } else if("milestone".equalsIgnoreCase(assocEntity)) {
            // The milestone is loaded so the check runs against its parent project id and owner,
            // not the milestone id.
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(assocEntityId);
            hasAccess = (ProjectPermissionUtil.getInstance()).isUserPermittedTo("AddProjectTask", form.getProjectid(), form.getOwnerid(), null);
        } else if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            hasAccess = userAllowedToViewEntity(assocEntity,assocEntityId, false, false, scopeId);

            // Edit rights are checked only after view rights succeed, so either check alone can
            // deny.
            if(hasAccess) {
                hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false, false, scopeId);
            }
        }else if("general".equals(assocEntity) && "Requester".equalsIgnoreCase((ServiceDeskUtil.getInstance()).getUserType())) {
                hasAccess = false;
        }
        return hasAccess;
    }

    /**
     * Maps each parent module to its table, primary-key column and scope column: PROJECTID for
     * project and milestone, SITEID for the ticket-like modules.
     */
    private Map getTaskParentEntityTableDetails() throws Exception {

        Map taskEntityDetailsMap = new HashMap();
        taskEntityDetailsMap.put("project", new String[] { "ProjectDetails", "PROJECTID", "PROJECTID" });
        taskEntityDetailsMap.put("milestone", new String[] { "MileStoneDetails", "MILESTONEID", "PROJECTID" });
        taskEntityDetailsMap.put("request", new String[] { "WorkOrder", "WORKORDERID", "SITEID" });
        taskEntityDetailsMap.put("problem", new String[] { "Problem", "PROBLEMID", "SITEID" });
        taskEntityDetailsMap.put("change", new String[] { "ChangeDetails", "CHANGEID", "SITEID" });
        taskEntityDetailsMap.put("release", new String[] { "ReleaseDetails", "RELEASEID", "SITEID" });

        return taskEntityDetailsMap;
    }

    /**
     * Delegates with no associated-entity owner, which matters only for milestone tasks.
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long groupID, Long ownerID, Long projectID) throws Exception {
        return isAllowedToEditTask(assocEntity, assocEntityId, null, groupID, ownerID, projectID);
    }

    /**
     * "general" is always editable, and modules outside the listed ones fall through with true.
     * Project tasks check EditProjectTask with the task owner. Milestone tasks also pass the
     * milestone owner. Request, problem and change defer to the owner/group rule in the
     * four-argument overload, whose parameters take owner before group.
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long assocEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {

        Boolean hasAccess = true;

        if("general".equals(assocEntity)) {
            return true;
        }

        if("project".equals(assocEntity)) {
            return (ProjectPermissionUtil.getInstance())
                           .isUserPermittedTo("EditProjectTask", projectid, null, ownerID);
        }

        if("milestone".equals(assocEntity)) {
            return ((ProjectPermissionUtil.getInstance()).isUserPermittedTo("EditProjectTask", projectid, assocEntityOwner, ownerID));
        }


        if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            hasAccess = isAllowedToEditTask(assocEntity, assocEntityId, ownerID, groupID);
        }

        if(!hasAccess) {
            return false;
        }

        return hasAccess;
    }

    /**
     * This method checks if the task can be edited, on the basis of whether the parent entity(request,problem,change) can be edited
     * or the user owns the task or belongs to its group.
     * @param assocEntity "request", "problem" or "change"
     * @param assocEntityId associated entity identifier
     * @param ownerID Owner ID of the Task
     * @param groupID Group ID of the Task
     * @return whether the task can be edited
     * @throws java.lang.Exception 
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Object ownerID, Object groupID) throws Exception{

        // The entity edit right is tried first with isDelete false. If it fails, a task owner
        // equal to the user or a group membership backed by ViewQueueReq grants access. A granted
        // result can still be taken back: a request must pass isEditableIfClosed and a change must
        // not be trashed. For example, the owner of a task on a trashed change gets false.
        Boolean hasAccess = false;
        hasAccess = userAllowedToEditEntity(assocEntity,assocEntityId, false);

        Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

        if(!hasAccess) {

            // Long.equals is false for a null owner or for an owner value that is not a Long, such
            // as a display string; getNonEditableTaskList swaps in the _IDValue column for that
            // reason.
            hasAccess = loggedInUser.equals(ownerID);

            if(!hasAccess) {
                // groupID must be a Long or null because of the cast; group membership alone is
                // not enough without the ViewQueueReq role.
                hasAccess = TechSiteMappingUtil.getInstance().validateGroupTech((Long)groupID, loggedInUser) && (ServiceDeskUtil.getInstance()).isUserContainsRole("ViewQueueReq");
            }
        }

        if(hasAccess) {
            if("request".equals(assocEntity)) {
                // A request granted above can still be refused by the closed-request editability
                // check on the parent.
                hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
            }else if("change".equalsIgnoreCase(assocEntity)) {
                // For changes the result is replaced outright by the trash test, so any
                // non-trashed change keeps access.
                hasAccess = !cmAcc.isTrashedChange(assocEntityId);
            }
        }
        return hasAccess;
    }

    /**
     * "general" tasks may be deleted by anyone except requesters, and modules outside the listed
     * ones return true. Project and milestone tasks need DeleteProjectTask. Request, problem and
     * change tasks first need view access, task ownership or group membership. After that they
     * still need the entity edit right with isDelete true, plus the closed-request check for
     * requests.
     */
    public Boolean isAllowedToDeleteTask(String assocEntity, Long assocEntityId,Long associatedEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {

        Boolean hasAccess = true;

        if("general".equals(assocEntity)) {
            // getUserType is compared case-insensitively against "requester".
            if((ServiceDeskUtil.getInstance()).getUserType().equalsIgnoreCase("requester")) {
                return false;
            }
            return true;
        }

        if("project".equals(assocEntity)) {
            return (ProjectPermissionUtil.getInstance())
                           .isUserPermittedTo("DeleteProjectTask", projectid, null, ownerID);
        }

        if("milestone".equals(assocEntity)) {
            return ((ProjectPermissionUtil.getInstance()).isUserPermittedTo("DeleteProjectTask", projectid, associatedEntityOwner, ownerID));
        }


        if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {

            // Uses view rights only, with no closed-request or stage scope, as the first gate.
            hasAccess = userAllowedToViewEntity(assocEntity,assocEntityId);

            if(!hasAccess) {

                Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

                if(ownerID != null) {
                    hasAccess = loggedInUser.equals(ownerID);
                }

                // Unlike the edit check, group membership here does not also require ViewQueueReq.
                if(!hasAccess && groupID != null) {
                    hasAccess = TechSiteMappingUtil.getInstance().validateGroupTech(groupID, loggedInUser);
                }
            }

            if(!hasAccess) {
                return false;
            }

            // This replaces the earlier grant, so an owner without the delete right is refused.
            // For example, a technician who owns a request task but lacks DeletingRequestTasks
            // gets false.
            hasAccess = userAllowedToEditEntity(assocEntity,assocEntityId, true);

        }

        // Only an exact "request" module gets the closed-request check.
        if(hasAccess && "request".equals(assocEntity) ) {
            hasAccess = hasAccess && WorkOrderUtil.getInstance().isEditableIfClosed(assocEntityId);
        }
        return hasAccess;
    }

    /**
     * Defaults to a non-attachment check with no change stage.
     */
    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId,Boolean isDelete)throws Exception {
        return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, false);
    }

    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId,Boolean isDelete,boolean isAttachment)throws Exception {
        return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, isAttachment, null);
    }

    /**
     * Problem needs ModifyProblems, PurchaseRequest needs ViewPR and change uses
     * getChangeModuleAccess with scopeId as the stage. Request needs ModifyRequests for
     * attachments, DeletingRequestTasks for deletes and AddingRequestTasks otherwise. Module names
     * are matched case-sensitively, and any other module, release included, returns false. For
     * requests, isDelete must not be null because it is unboxed.
     */
    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId,Boolean isDelete,boolean isAttachment, Long scopeId) throws Exception{
        Boolean hasAccess = false;

        HashMap moduleToRole = new HashMap();
        moduleToRole.put("problem","ModifyProblems");

        if(moduleToRole.get(assocEntity) != null) {
           hasAccess = ((ServiceDeskUtil.getInstance()).isUserContainsRole((String)moduleToRole.get(assocEntity))) ;
        }

        if("request".equals(assocEntity)) {

            // The attachment case returns before isDelete is read.
            if(isAttachment) {
                return ((ServiceDeskUtil.getInstance()).isUserContainsRole("ModifyRequests"));
            }

            String editRole = "AddingRequestTasks";

            if(isDelete) {
                editRole = "DeletingRequestTasks";
            }

            hasAccess = ((ServiceDeskUtil.getInstance()).isUserContainsRole(editRole));
        }

        if("change".equals(assocEntity)) {
            hasAccess = getChangeModuleAccess(assocEntityId, "edit", scopeId);
        }

        if("PurchaseRequest".equals(assocEntity)) {
            hasAccess = ((ServiceDeskUtil.getInstance()).isUserContainsRole("ViewPR"));
        }

        return hasAccess;
    }

    /**
     * Returns false when the change module is disabled. With no stage (null or 0), only
     * association with the change decides, whatever the operation. Otherwise the MAIN table of
     * stage UI permissions decides. Edit may also come from a super user with a stage-specific
     * edit permission on a non-trashed change. An unknown operation stays false. Any exception,
     * including unboxing a missing flag, is logged and yields false.
     */
    private static boolean getChangeModuleAccess(Long assocEntityId, String operation, Long stageId) {
        boolean allowed = false;
        Long userIdL = null;
        try {
            if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                return allowed;
            }
            userIdL = (ServiceDeskUtil.getInstance()).getUserId();
            // The null check must come first, since comparing with 0L unboxes stageId.
            if(stageId == null || stageId == 0L) {
                return cmAcc.isUserAssociatedToChange(assocEntityId, userIdL);
            }
            // The change id goes in as a string; the stage id and user id select which permission
            // set applies.
            HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsForChange(null,null,assocEntityId.toString(),stageId, userIdL);
            Hashtable<String, Boolean> mainVals = authVals.get("MAIN");
            if (operation.equals("edit")){
            	allowed = ( mainVals.get("edit") ||
                        (!cmAcc.isTrashedChange(assocEntityId) && cmAcc.isSuperUser(userIdL.toString(), assocEntityId.toString()) &&
                                cmAcc.isUserHasSpecificPermission(null, assocEntityId, stageId, userIdL, "edit"))
                        );
            }else if(operation.equals("view")){
                // Only the MAIN "view" flag counts for viewing; there is no super-user fallback as
                // there is for edit.
                allowed = mainVals.get("view");
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE,"(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: {0} User ID: {1} Exception : {2}",new Object[]{assocEntityId,userIdL,e.getMessage()});
        } finally {
           // Runs on every exit, including the early returns in the try block, so per-thread
           // change details never outlive this check.
           ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
        }
        return allowed;
    }

    /**
     * Builds a criterion on TaskDetails.OWNERID for the current user; with ViewQueueReq, the
     * queue-group restriction on TaskDetails.GROUPID is merged in. getTaskListCriteria uses it
     * when the user cannot view the parent entity.
     */
    public Criteria getTaskAssignedCriteria() throws Exception {

        Credential cred = AuthUtil.getUserCredential();
        boolean applyQueueScoping = cred.getRoles().contains("ViewQueueReq");
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), 0);

        if ( applyQueueScoping ) {
            Criteria queueCrit = TechQueueMappingUtil.getInstance().getGroupRestrictedCriteria(cred.getUserId(), "TaskDetails", "GROUPID");
            crit = SDPAPIUtil.mergeCriteria(queueCrit, crit,false);
        }

        return crit;
    }

    /**
     * Ticket-like entities get the link criteria for that entity. Requesters get an extra MODULE
     * condition for problems and for requests whose template hides tasks. Users who cannot view
     * the entity also get the assigned-task criteria. Project and milestone lists add project
     * scope. Home, Reports and MSP/SCP account tabs build a role-based list over all modules. Any
     * other entity returns null.
     */
    public Criteria getTaskListCriteria(String entity, Long entityID, String scopeID) throws Exception {
        if("request".equals(entity) || "problem".equals(entity) || "change".equals(entity) || "release".equals(entity)) {

            Criteria moduleCrit = getTaskListModuleCriteria(entity, entityID);

            if(((ServiceDeskUtil.getInstance()).getUserType()).equalsIgnoreCase("Requester")) {
                // Requesters cannot see problem tasks by template setting; for requests,
                // canRequesterViewTasks reads the request template's configuration.
                if(("request".equals(entity) && !canRequesterViewTasks(entityID)) || ("problem".equals(entity))) {
                    Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 1);
                    moduleCrit = moduleCrit.and(moduleCriteria);
                }
            }
            // The view check uses default flags. When it fails, the user still sees tasks they own
            // or, with ViewQueueReq, tasks of their queues on that entity.
            return userAllowedToViewEntity(entity, entityID) ? moduleCrit : (moduleCrit.and(getTaskAssignedCriteria()));

        } else if("project".equals(entity)) {

            Criteria crit = (ProjectPermissionUtil.getInstance()).getProjectScopeCriteria("tasks", "TaskToProjects", entityID, null);
            return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if("milestone".equals(entity)) {
                // An empty or null scopeID falls back to the milestone's parent project. A
                // non-numeric scopeID throws NumberFormatException.
                Long scopeId = ( (scopeID != null) && !("".equals(scopeID)) ) ? new Long(scopeID) : MileStoneUtil.getInstance().getParentProjectID(entityID);

                Criteria crit = (ProjectPermissionUtil.getInstance()).getProjectScopeCriteria("tasks", "TaskToProjects", scopeId, entityID);
                return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if("HomeAllTasks".equals(entity) || "Reports".equals(entity) || (ServiceDeskUtil.isMSPOrSCP() && "account_tab".equals(entity))) {
            Criteria taskCriteria = null;
            Criteria ownerCrit = null;
            Criteria groupCrit = null;
            Criteria siteCrit = null;
            Criteria moduleCrit = null;
            Criteria reqOwnerCrit  = null;
            Criteria reqGroupCrit  = null;

            Long loggedInUserId = (ServiceDeskUtil.getInstance()).getUserId();
            // A fresh list of the modules the user may view, with no "general" entry yet, so the
            // additions below do not affect other calls.
            ArrayList moduleList = getModulesAllowedForUser();

            // The exact user type "Technician" takes this path; every other type gets the fixed
            // module list in the else branch.
            if(((ServiceDeskUtil.getInstance()).getUserType()).equals("Technician") ) {

                ownerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), loggedInUserId, 0);
                // SDAdmin beats the scoping roles and leaves taskCriteria null, so admins get the
                // module-based list below.
                if( ((ServiceDeskUtil.getInstance()).isUserContainsRole("SDAdmin", loggedInUserId)) ) {
                        taskCriteria = null;
                } else if( (ServiceDeskUtil.getInstance()).isUserContainsRole("ViewScopedReq") ) {
                    taskCriteria = ownerCrit;
                } else if( (ServiceDeskUtil.getInstance()).isUserContainsRole("ViewQueueReq") ) {
                    groupCrit = TechQueueMappingUtil.getInstance().getGroupRestrictedCriteria(loggedInUserId, "TaskDetails", "GROUPID");
                    taskCriteria = SDPAPIUtil.mergeCriteria(groupCrit, ownerCrit, false);
                } else if( (ServiceDeskUtil.getInstance()).isUserContainsRole("ViewAssociatedSiteData") ) {
                    siteCrit = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedInUserId, "TaskDetails", "SITEID");
                    // The site scope is limited to modules the user may view and then ored with
                    // owned tasks. For example, with ViewRequests only, site-matched request tasks
                    // plus any task the user owns.
                    moduleCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
                    siteCrit = moduleCrit.and(siteCrit);
                    taskCriteria = ownerCrit.or(siteCrit);
                }
                 
                // Null here means an SDAdmin or a technician with no scoping role. Such users see
                // every allowed module plus "general", or any task they own.
                if(taskCriteria == null) {
                    moduleList.add("general");
                    taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), 8);
                    taskCriteria = taskCriteria.or(ownerCrit);
                } else {

                    // Reports skip the request-owner subquery and the "general" addition; home and
                    // account lists get both.
                    if(!"Reports".equals(entity)) {
                        if(moduleList.contains("request")) {
                            // Tasks of requests owned by the user (or by the user's queues)
                            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                            subQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
                            subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                            subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

                            reqOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), loggedInUserId, 0);

                            if((ServiceDeskUtil.getInstance()).isUserContainsRole("ViewQueueReq")) {
                                reqGroupCrit = TechQueueMappingUtil.getInstance().getGroupRestrictedCriteria(loggedInUserId, "WorkOrder_Queue", "QUEUEID");
                                reqOwnerCrit = SDPAPIUtil.mergeCriteria(reqOwnerCrit, reqGroupCrit, false);
                            }

                            subQuery.setCriteria(reqOwnerCrit);

                            // Wrapping the subquery as a derived column lets the outer criterion
                            // compare TaskDetails.TASKID against the sub-select.
                            DerivedColumn requestCheck = new DerivedColumn("TASKID", subQuery);
                            taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "TASKID"), requestCheck, 8));
                        }

                        // With technician scoping turned off in GlobalConfig, scoped technicians
                        // also see "general" tasks.
                        if(!checkIfTaskScopingEnabled()) {
                            taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "general", 0));
                        }

                    }

                }

                // Module-disabled filters are applied only on the technician path; each getter
                // returns null when its module is enabled, so nothing is added then.
                Criteria changeLicenseCrit = getTaskCriteriaForChangeModule();
                taskCriteria = (changeLicenseCrit != null) ? taskCriteria.and(changeLicenseCrit) : taskCriteria;
                Criteria releaseLicenseCrit = getTaskCriteriaForReleaseModule();
                taskCriteria = (releaseLicenseCrit != null) ? taskCriteria.and(releaseLicenseCrit) : taskCriteria;

                Criteria problemLicenseCrit = getTaskCriteriaForProblemModule();
                taskCriteria = (problemLicenseCrit != null) ? taskCriteria.and(problemLicenseCrit) : taskCriteria;

            } else {
               // Non-technicians get one fixed MODULE criterion over general, request, change,
               // release and problem, with no owner or role scope.
               taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"general", "request", "change", "release", "problem"}, 9);
            }

            // Users who can see the projects tab get project scoping from TaskSummaryUtils. Others
            // get a MODULE criterion against milestone and project.
            if((ProjectPermissionUtil.getInstance()).isUserAllowedToViewProjectsTab()) {
                taskCriteria = TaskSummaryUtils.getInstance().getProjectScopeCriteria(taskCriteria, entity);
            } else {
                taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, 9));
            }

            // Every home, report and account list also gets a MODULE pattern criterion on "cm_*"
            // and a DELETEDTIME criterion against null.
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "cm_*", 3));
            taskCriteria = SDPAPIUtil.mergeCriteria(taskCriteria, new Criteria(Column.getColumn("TaskDetails", "DELETEDTIME"), null, 0));

            return taskCriteria;
        } 

        return null;
    }

    /**
     * Builds a MODULE criterion for the entity, widened to "milestone" for projects. When an id is
     * given and the entity has a link table, it adds a condition on that table's id column. For
     * example, ("change", 42) gives MODULE "change" and ChangeToTaskDetails.CHANGEID 42. Unknown
     * entities or a null id get only the MODULE part.
     */
    private Criteria getTaskListModuleCriteria(String entity, Long entityID) throws Exception {

        HashMap map = new HashMap();
        map.put("request", new String[] {"WorkOrderToTaskDetails", "WORKORDERID"});
        map.put("problem", new String[] {"ProblemToTaskDetails", "PROBLEMID"});
        map.put("change", new String[] {"ChangeToTaskDetails", "CHANGEID"});
        map.put("release", new String[] {"ReleaseToTasks", "RELEASEID"});
        map.put("project", new String[] {"TaskToProjects", "PROJECTID"});
        map.put("milestone", new String[] {"TaskToProjects", "MILESTONEID"});

        Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, 0);

        if("project".equals(entity)) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", 0));
        }

        if((entityID != null) && (map.get(entity) != null) ) {
                moduleCriteria = moduleCriteria.and(new Criteria((Column.getColumn(((String[])map.get(entity))[0], ((String[])map.get(entity))[1])), entityID, 0));
        }

        return moduleCriteria;
    }

    /**
     * Reads the cached GlobalConfig DataObject, so no query runs. Only a Task_List /
     * Include_Technician_Scope row whose PARAMVALUE equals "false", ignoring case, turns scoping
     * off. A missing row, a null value or an exception leaves it on.
     */
    public boolean checkIfTaskScopingEnabled() {
        boolean toReturn = true;
        try {
            DataObject dobj = (ServiceDeskUtil.getInstance()).getGlobalConfigCache();

            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Task_List",2,false);
            Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Include_Technician_Scope",2,false);
            crit1 = crit1.and(crit2);

            Row row = dobj.getRow("GlobalConfig",crit1);

            if(row != null){
                String value = (String) row.get("PARAMVALUE");
                if (value != null && "false".equalsIgnoreCase(value)) {
                    toReturn = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception when fetching GlobalConfig entry for Task restriction for technicians :",e);
        }
        return toReturn;
    }

    /**
     * Works out the task's GROUPID and OWNERID for a target site and returns them in a map. A
     * group is kept when the module is request, RequestTemplate, problem or change and the group
     * is one of that site's queues. Otherwise the queue with the same name in that site is used,
     * or null. An owner not allowed in the site adds no OWNERID key, so get returns null. An
     * allowed owner who is not in the chosen group clears GROUPID.
     */
    public HashMap getGroupTechForTask(String module,Long siteId,Long groupid,Long ownerid) throws Exception{
        HashMap  taskDetails = new HashMap();

        Long groupidchange = null;

        if(groupid != null){

            // The site is replaced by its referred site id only when a group is present, so with a
            // null group the owner check below uses the site id as passed.
            siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId,4);

            if(module != null && (module.equals("request") || module.equals("RequestTemplate") || module.equals("problem") || module.equals("change")) && QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupid))
            {
                taskDetails.put("GROUPID", groupid);
            }
            else
            {
                // Map the group to the queue of the same name in the target site
                String groupName = getGroupName(groupid);

                taskDetails.put("GROUPID", getByQueueName(groupName,siteId));
            }
        }
        else{
            taskDetails.put("GROUPID", null);
        }

        if(ownerid != null){
            Boolean techAllowed = TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId, ownerid);

            if(techAllowed){
                taskDetails.put("OWNERID", ownerid);

                    // The stored group is parsed from its string form, so any numeric id value
                    // works. A mismatch drops the group rather than the owner.
                    if(taskDetails.get("GROUPID") != null && !TechSiteMappingUtil.getInstance().validateGroupTech(Long.parseLong(taskDetails.get("GROUPID").toString()), ownerid) ){
                    taskDetails.put("GROUPID", null);
                }

            }
        }
        else{
            taskDetails.put("OWNERID", null);
        }

        return taskDetails;
    }

    /**
     * Returns the QUEUENAME of the given queue id, or null when no QueueDefinition row matches.
     */
    private String getGroupName(Long queueId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if(dob != null && dob.containsTable("QueueDefinition")){
            return dob.getFirstValue("QueueDefinition","QUEUENAME").toString();
        }

        return null;
    }

    /**
     * Returns the id of the first queue with this name in the given site, or null when none
     * matches; duplicate names resolve to whichever row comes first.
     */
    private Long getByQueueName(String queueName,Long siteId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0));

        sql.setCriteria(crit);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if(dob != null && dob.containsTable("QueueDefinition")){
            return (Long) dob.getFirstValue("QueueDefinition","QUEUEID");
        }

        return null;
    }

    /**
     * Reassigns every task of the item to the new site and recomputes each task's group and owner
     * through getGroupTechForTask, then saves all rows in one update. A site id of 0 is stored as
     * null. When TaskUtil returns no base query for the module, nothing changes.
     */
    public void modifyGroupTechOnSiteChange(Long siteId,Long itemId,String module) throws Exception {

        if(siteId != null && siteId == 0) {
            siteId = null;
        }

        SelectQueryImpl sql = TaskUtil.getInstance().getTaskModuleBaseSQL(itemId, module);
        if(sql != null){

            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));

            DataObject dob = DataAccessUtil.getInstance().get(sql);

            Iterator itr = dob.getRows("TaskDetails");

            ArrayList taskIds = new ArrayList();
            ArrayList taskRows = new ArrayList();
            while(itr.hasNext()){

                Row row = (Row) itr.next();

                HashMap hM = getGroupTechForTask(module, siteId, (Long)row.get("GROUPID"), (Long)row.get("OWNERID"));

                // SITEID is set to the argument, not to the referred site that getGroupTechForTask
                // may have used for the queue lookup.
                row.set("SITEID", siteId);
                row.set("GROUPID", hM.get("GROUPID"));
                row.set("OWNERID", hM.get("OWNERID"));

                // Rows are only marked in the DataObject here; nothing reaches the database until
                // the single update after the loop.
                dob.updateRow(row);

            }

            ResourcesUtil.getInstance().update(dob);

        }

    }

    /**
     * Walks the rows of the view's table model and returns the ids of tasks the user cannot edit.
     * Project and milestone rows use EditProjectTask. "general" rows are never listed. Every other
     * module goes through the four-argument edit check with the row's parent id. Milestone owners
     * and project permissions are cached in maps for this call only, so repeated values cost one
     * lookup.
     */
    public ArrayList getNonEditableTaskList(TransformerContext transCtx) throws Exception {

        CVTableModelImpl taskListModel = (CVTableModelImpl)transCtx.getDataModel();

        ArrayList nonEditableList = new ArrayList();

        int rowCount = taskListModel.getRowCount();
        Map project_EditAllowedMap = new HashMap();
        Map moduleIDColumnMap = new HashMap();
        moduleIDColumnMap.put("request","WORKORDERID");
        moduleIDColumnMap.put("problem","PROBLEMID");
        moduleIDColumnMap.put("change","CHANGEID");
        moduleIDColumnMap.put("release","RELEASEID");

        Long milestoneOwnerID = null;
        Map milestoneOwnerMap = new HashMap();
        for(int i = 0; i < rowCount; i++) {
            // Column positions come from the transformer context by property name, so the view
            // must expose MODULE, TASKID, OWNERID and GROUPID.
            String module = (String)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("MODULE"));
            Long taskID = (Long)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("TASKID"));
            Object ownerID = taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("OWNERID"));
            Object groupID = taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("GROUPID"));

            if("project".equals(module) || "milestone".equals(module)) {
                Long projectID = (Long)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("PROJECTID"));

                // The milestone id may come either in the MILESTONEID column or in the MILESTONEID_IDValue column.
                Long milestoneID = null;
                try {
                     milestoneID = (Long)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("MILESTONEID"));
                } catch (Exception e) {
                    milestoneID = (Long)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex("MILESTONEID_IDValue"));
                }

                if(milestoneID != null && !milestoneOwnerMap.containsKey(milestoneID)) {
                    milestoneOwnerMap.put(milestoneID, MileStoneUtil.getInstance().getMileStoneDetails(milestoneID).getOwnerid());
                }
                // A row without a milestone looks up null and gets a null milestone owner, so the
                // value from the previous row never carries over.
                milestoneOwnerID = (Long)milestoneOwnerMap.get(milestoneID);

                // A String owner is a display value; the _IDValue column holds the numeric id that
                // the permission checks compare.
                if(ownerID instanceof String) {
                    ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID_IDValue"));
                }

                // The edit permission is cached by project id, milestone owner and task owner.
                String editKey = projectID + ":" + milestoneOwnerID + ":" + ownerID;
                // For example, project 101, milestone owner 7 and task owner 12 share the key
                // "101:7:12", so the permission check runs once for all such rows.
                if(project_EditAllowedMap.get(editKey) == null) {
                    project_EditAllowedMap.put(editKey, (ProjectPermissionUtil.getInstance()).isUserPermittedTo("EditProjectTask", projectID, milestoneOwnerID, (Long)ownerID));
                }

                if(!(Boolean)project_EditAllowedMap.get(editKey)) {
                    nonEditableList.add(taskID);
                }
            } else if("general".equals(module)){
                continue;
            } else {

                // The parent-id column is picked by module, e.g. CHANGEID for change rows, and
                // must be present in the view.
                String entityIDColumn = (String)moduleIDColumnMap.get(module);
                Long assocentityID = (Long)taskListModel.getValueAt(i,(Integer)transCtx.getPropertyIndex(entityIDColumn));
                if(ownerID instanceof String) {
                    ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID_IDValue"));
                }
                if(groupID instanceof String) {
                    groupID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("GROUPID_IDValue"));
                }
                // Owner and group are passed as plain objects; after the swaps above they are the
                // id values the edit check compares and casts.
                Boolean hasAccess = isAllowedToEditTask(module,assocentityID, ownerID,groupID);

                if(!hasAccess) {
                    nonEditableList.add(taskID);
                }
            }

        }

        return nonEditableList;

    }

    /**
     * Builds a subquery of release-linked task ids joined to ReleaseDetails and filtered on
     * DELETEDTIME against null, then compares TaskDetails.TASKID with it. The result is anded onto
     * existingCrit, or returned alone when existingCrit is null.
     */
    public Criteria addReleaseTrashCriteria(Criteria existingCrit) throws Exception{

        Join relDetailsJoin = new Join("ReleaseToTasks","ReleaseDetails",new String[]{"RELEASEID"},new String[]{"RELEASEID"},2);
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID"));
        taskNotInTrashCrit.addJoin(relDetailsJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 1));

        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"),new DerivedColumn("TASKID",taskNotInTrashCrit),9);

        if(existingCrit != null) {
            return existingCrit.and(trashCriteria);
        }

        return trashCriteria;
    }

    /**
     * Same shape as the release variant, but the subquery joins WorkOrderToTaskDetails to
     * WorkOrder and filters on WorkOrder.ISPARENT against false.
     */
    public Criteria addRequestTrashCriteria(Criteria existingCrit) throws Exception{

        Join workOrderJoin = new Join("WorkOrderToTaskDetails","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
        taskNotInTrashCrit.addJoin(workOrderJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0));

        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"),new DerivedColumn("TASKID",taskNotInTrashCrit),9);

        if(existingCrit != null) {
            return existingCrit.and(trashCriteria);
        }

        return trashCriteria;
    }

    /**
     * Same shape again, joining ChangeToTaskDetails to ChangeDetails and filtering on DELETEDTIME
     * against null.
     */
    public Criteria addChangeTrashCriteria(Criteria existingCrit) throws Exception{
        
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "TASKID"));
        Join changeJoin = new Join("ChangeToTaskDetails","ChangeDetails",new String[]{"CHANGEID"},new String[]{"CHANGEID"},2);
        taskNotInTrashCrit.addJoin(changeJoin);
        taskNotInTrashCrit.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 1));

        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"),new DerivedColumn("TASKID",taskNotInTrashCrit),9);

        if(existingCrit != null) {
            return existingCrit.and(trashCriteria);
        }
        
        return trashCriteria;
    }

    /**
     * Returns the subset of request, problem, change and release whose view role the user holds.
     * The list order follows HashMap iteration and is not fixed. A new list is built on each call,
     * and getTaskListCriteria adds to it.
     */
    public ArrayList getModulesAllowedForUser() throws Exception{

        ArrayList modulesList = new ArrayList();
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("request","ViewRequests");
        moduleToRole.put("problem","ViewProblems");
        moduleToRole.put("change","ViewChanges");
        moduleToRole.put("release","ViewReleases");

        for (Iterator iter = moduleToRole.keySet().iterator(); iter.hasNext();) {
            String module = (String) iter.next();
            if((ServiceDeskUtil.getInstance()).isUserContainsRole((String)moduleToRole.get(module))) {
                 modulesList.add(module);
            }
        }
        return modulesList;
    }

    /**
     * Modules other than change get an empty table. For a change, the stage name is resolved and
     * the MAIN permissions for that stage are returned. Edit is switched on for a super user of a
     * non-trashed change who has the specific edit permission at the Implementation stage,
     * whichever stage was asked for. The MAIN table itself is returned and changed in place. The
     * stage lookup runs before the try, so its exceptions propagate.
     */
    public Hashtable<String, Boolean> getUserScopeForEntity(String module, String stage, String id) throws Exception{
        Hashtable<String, Boolean> permVals = new Hashtable();
        if ("change".equalsIgnoreCase(module)) {
            Long stageID = AccessTheChange.getInstance().getStageId(stage);
            Long userId = (ServiceDeskUtil.getInstance()).getUserId();

            try {
                AccessTheChange cmAccess = AccessTheChange.getInstance();
                HashMap<String, Hashtable> authVals = cmAccess.getUIPermissionsForChange(null,null,id,stageID,userId);
                Hashtable<String, Boolean> mainVals = authVals.get("MAIN");

                permVals = mainVals;

                if ( !permVals.get("edit") && !cmAcc.isTrashedChange(Long.valueOf(id)) && cmAcc.isSuperUser(userId.toString(), id) &&
                        cmAcc.isUserHasSpecificPermission(null, Long.valueOf(id), ChangeAdminUtil.getInstance().getStageId("Implementation"), userId, "edit") ) {
                    permVals.put("edit",true);
                }

            } catch (Exception e) {
                // On failure, edit, add and approve are forced false on whichever table permVals
                // holds, the fetched MAIN table or the empty one.
                permVals.put("edit",false);
                permVals.put("add",false);
                permVals.put("approve",false);
            } finally {
                // Clears per-thread change details on both the success and failure paths.
                ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
            }
        }

        return permVals;
    }
    
    /**
     * Reads the request's TEMPLATEID and returns that template's setting for requester task
     * visibility. Any exception is logged and treated as not visible.
     */
    public boolean canRequesterViewTasks(Long requestId) {
        try {
            Long templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
            return TaskReqUtil.getInstance().getCanRequesterViewTasksConfig(templateId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if Requester can view Tasks Associated to a Request",ex);
            return false;    
        }
    }

    /**
     * Returns null while ProblemModule is enabled; otherwise a MODULE criterion against "problem"
     * for getTaskListCriteria to and on.
     */
    public Criteria getTaskCriteriaForProblemModule() throws Exception {
        Criteria problemLicenseCrit = null;
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            problemLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "problem", 1);
        }
        return problemLicenseCrit;
    }
	
    /**
     * Wraps a TASKID subquery over TaskDetails joined with TaskToProjects and filtered by the
     * "Reports" list criteria, so report criteria can compare task or charge ids against it.
     */
    public DerivedColumn getDerivedColumnForTaskReport() throws Exception{
        SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        taskQuery.setCriteria(getTaskListCriteria("Reports",null,null));
        DerivedColumn dt = new DerivedColumn("sample",taskQuery);
        return dt;
    }
    
    /**
     * projects and milestone give project permission criteria on their report aliases. task and
     * worklog start from the report task subquery, on taskdet.TASKID or, for ChargesTable, on
     * charge ids linked through TaskToCharge. They then or in every enabled module the user may
     * view. problem, change and release give only that module's subquery on taskdet.TASKID. Any
     * other module returns null.
     */
    public Criteria getCriteriaForModuleReports(String baseTable,String module) throws Exception
    {
    	Criteria mainCriteria = null;
    	switch (module) {
		case "projects":
			if((ProjectPermissionUtil.getInstance()).isUserAllowedToViewProjectsTab()) {
				mainCriteria = ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewProject", "projtotaskdet");
	        }
			break;
		case "milestone":
			if((ProjectPermissionUtil.getInstance()).isUserAllowedToViewProjectsTab()) {
				mainCriteria = ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewProject", "miletotaskdet");
				// Milestone reports accept tasks visible under either the project view or the
				// milestone view permission.
				mainCriteria = mainCriteria.or(ProjectPermissionUtil.getInstance().getViewCriteriaForReports("ViewMileStone", "miletotaskdet"));
	        }
		break;
		case "task":			
		case "worklog":
			Criteria taskcriteria = null;
			DerivedColumn dt = getDerivedColumnForTaskReport();
			if(baseTable.equals("TaskDetails"))
			{
			    // The outer report is expected to alias TaskDetails as taskdet, since the
			    // criterion names that alias.
			    taskcriteria = new Criteria(Column.getColumn("taskdet", "TASKID"),dt, 8);
			}
			else if(baseTable.equals("ChargesTable"))
			{
				// For worklog reports, charges are matched when their TaskToCharge task id falls
				// in the report task subquery; the outer query must alias the charges table as
				// chargestable.
				SelectQueryImpl worklogQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
				worklogQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
				worklogQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
				worklogQuery.setCriteria(new Criteria(Column.getColumn("TaskToCharge", "TASKID"),dt, 8));
				DerivedColumn ddt = new DerivedColumn("worklogColumn",worklogQuery);
				taskcriteria = new Criteria(Column.getColumn("chargestable", "CHARGEID"),ddt, 8);
			}

			if(mainCriteria != null)
		    {
		      mainCriteria = mainCriteria.or(taskcriteria);
		    }
		    else
		    {
		      mainCriteria = mainCriteria==null?taskcriteria:mainCriteria;
		    }
		
		    Map tableDetails = getBaseTableDetails(baseTable);	
		    DerivedColumn dc;
		    for (Iterator tableDetailsItr = tableDetails.entrySet().iterator(); tableDetailsItr.hasNext();) 
		    {
	            Map.Entry entityTableDetails = (Map.Entry) tableDetailsItr.next();
	            // A module is skipped when its subquery is null, which happens when the module is
	            // disabled or the user lacks its view role.
	            dc = getDerivedColumnForModuleReports((String[])entityTableDetails.getValue(),baseTable,(String)entityTableDetails.getKey());
	            if(dc != null && baseTable.equals("TaskDetails"))
	            {
	            	mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("taskdet", "TASKID"),dc, 8));
	            }
	            else if(dc != null && baseTable.equals("ChargesTable"))
	            {
	            	mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("chargestable", "CHARGEID"),dc, 8));
	            }
	        }
		    break;
		case "problem":
		case "change":
		case "release":
			Map tableDetails1 = getBaseTableDetails(baseTable);	
			DerivedColumn dc1;
			dc1 = getDerivedColumnForModuleReports((String[])tableDetails1.get(module),baseTable,module);
            // Only taskdet.TASKID is used here, whatever baseTable is.
            mainCriteria = new Criteria(Column.getColumn("taskdet", "TASKID"),dc1, 8);
            break;
		}

    	return mainCriteria;
    }

    /**
     * Builds the sub query of the module's ids the user may see, using the table details
     * { link table, link alias, link column, entity table, entity alias, entity column, module name, view role }.
     */
    public DerivedColumn getDerivedColumnForModuleReports(String[] entityTableDetails,String baseTable,String module) throws Exception 
    {
    	// Builds nothing unless the module named at index 6 is enabled and the user holds the role
    	// at index 7. The subquery joins the link table, under its alias, to baseTable on the link
    	// column and to the entity table on its id column, then selects the link column.
    	// Module-specific restrictions are then added. For ("request", TaskDetails) this selects
    	// wototask.TASKID with Workorder aliased wo. An unlisted module yields null even when the
    	// gate passes.
    	DerivedColumn dc = null;
    	if ((ServiceDeskUtil.getInstance()).isModuleEnabled(entityTableDetails[6]) && (ServiceDeskUtil.getInstance()).isUserContainsRole(entityTableDetails[7], (ServiceDeskUtil.getInstance()).getUserId())) {
    		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(entityTableDetails[0], entityTableDetails[1]));
    		selectQuery.addJoin(new Join(entityTableDetails[0], baseTable, new String[]{entityTableDetails[2]}, new String[]{entityTableDetails[2]}, entityTableDetails[1], baseTable, 1));
    		selectQuery.addJoin(new Join(entityTableDetails[0], entityTableDetails[3], new String[]{entityTableDetails[5]}, new String[]{entityTableDetails[5]}, entityTableDetails[1], entityTableDetails[4], 1));
    		selectQuery.addSelectColumn(Column.getColumn(entityTableDetails[1], entityTableDetails[2]));
    		List roles = null;
    		switch (module) {
    		case "request":
    			// The request restriction needs WorkorderStates and Workorder_Queue under the
    			// aliases wos and wo_que, which the role criteria then refer to.
    			selectQuery.addJoin(new Join("Workorder", "WorkorderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", 1));
    			selectQuery.addJoin(new Join("Workorder", "Workorder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wo_que", 1));
    			Criteria req_Criteria = new Criteria(Column.getColumn("wo", "ISPARENT"), "true", 0);
    			selectQuery.setCriteria(req_Criteria.and(HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("wo", "wos", "wo_que", "All_Requests", true)));
    			dc = new DerivedColumn("Req_dt",selectQuery);
    			break;
    		case "problem":
    			selectQuery.addJoin(new Join("Problem", "ProblemToQueue", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, "Problem", "ProblemToQueue", 1));
				Criteria problemCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria((ServiceDeskUtil.getInstance()).getUserId(), "Problem");
                // Problem rows pass either the site restriction or the group restriction; when no
                // site criterion exists, only the group restriction applies.
                problemCriteria = (problemCriteria != null) ? problemCriteria.or(ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria("Problem")) : ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria("Problem");
				selectQuery.setCriteria(problemCriteria);
				dc = new DerivedColumn("prob_dt",selectQuery);
    			break;
    		case "change":
    			Criteria change_criteria = new Criteria(Column.getColumn("chdt", "DELETEDTIME"), null, 0);
    			// Change rows are filtered on DELETEDTIME against null and on the site and group
    			// restriction built for alias chdt.
    			selectQuery.setCriteria(change_criteria.and(ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2","chdt")));
    			dc = new DerivedColumn("Change_dt",selectQuery);
    			break;
    		case "release":
    			Criteria rel_criteria = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
                // Release scope is derived from the user's full role list and user id.
                roles =  (ServiceDeskUtil.getInstance()).getRolesForUser((ServiceDeskUtil.getInstance()).getUserId());
            	selectQuery.setCriteria(rel_criteria.and(ReleaseAuthUtil.getInstance().getRestrictedScopeCriteriaForUser(roles,(ServiceDeskUtil.getInstance()).getUserId())));
				dc = new DerivedColumn("prob_dt",selectQuery);
    		default:
    			break;
    		}
    	}
		return dc;
    }
    
    /**
     * TaskDetails gets task link tables keyed on TASKID; every other base table gets charge link
     * tables keyed on CHARGEID. Each array follows the layout described for
     * getDerivedColumnForModuleReports. Release uses ChangeModule as its enabling module.
     */
    private Map getBaseTableDetails(String baseTable) throws Exception 
  	{
    	Map taskEntityDetailsMap = new HashMap();
    	if(baseTable.equals("TaskDetails"))
    	{
    		taskEntityDetailsMap.put("request", new String[] { "WorkorderToTaskDetails", "wototask", "TASKID","Workorder", "wo", "WORKORDERID","Requests", "ViewRequests" });
            taskEntityDetailsMap.put("problem", new String[] { "ProblemToTaskDetails", "prtask", "TASKID","Problem", "Problem", "PROBLEMID", "ProblemModule", "ViewProblems" });
            taskEntityDetailsMap.put("change", new String[] { "ChangeToTaskDetails", "chtask", "TASKID","Changedetails", "chdt", "CHANGEID", "ChangeModule", "ViewChanges" });
            taskEntityDetailsMap.put("release", new String[] { "ReleaseToTasks", "reltotask", "TASKID","RELEASEDETAILS", "ReleaseDetails", "RELEASEID", "ChangeModule", "ViewReleases" });
    	}
    	else
    	{
    		taskEntityDetailsMap.put("request", new String[] { "WorkOrderToCharge", "wotoc", "CHARGEID","Workorder", "wo", "WORKORDERID","Requests", "ViewRequests" });
            taskEntityDetailsMap.put("problem", new String[] { "ProblemToCharge", "prtoc", "CHARGEID","Problem", "Problem", "PROBLEMID", "ProblemModule", "ViewProblems" });
            taskEntityDetailsMap.put("change", new String[] { "ChangeToCharge", "prtoc", "CHARGEID","Changedetails", "chdt", "CHANGEID", "ChangeModule", "ViewChanges" });
            taskEntityDetailsMap.put("release", new String[] { "RELEASETOCHARGE", "reltoc", "CHARGEID","RELEASEDETAILS", "ReleaseDetails", "RELEASEID", "ChangeModule", "ViewReleases" });
    	}
        return taskEntityDetailsMap;
    }

    /**
     * Asks the v3 API links endpoint which operations the user has on the entity. It then fills
     * paramsJSON with allowedOperations, allowedSubEntities and allowNullTimeEntry, and returns
     * true when access is granted. With no permission to check, only the list-view path can return
     * true, because opt(null) yields null. listView must not be null, since it is unboxed.
     */
    public boolean isUserPermitted(String entityName, Long entityId, String baseUrl, JSONObject inputData, JSONArray permissionToCheck, JSONObject paramsJSON, Boolean listView) throws Exception{

    	if(permissionToCheck != null){
    		inputData.put("operations_required", permissionToCheck);
    	}

    	String parentName = "task";
    	// For nested URLs the parent and entity come from navigation info, and the entityName
    	// argument is replaced. Plain "tasks" URLs keep the "task" parent.
    	if(!baseUrl.startsWith("tasks")) {
    		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(baseUrl);
    		parentName = navigationInfo.getParentEntity().getName();
    		entityName = navigationInfo.getRefField().getRefEntityName();
    	}

    	APIRequest res = SDPAPIUtil.invokeConvenienceOperation(entityName, entityId, "/" + baseUrl + "/_links", EntityOperation.GET, inputData, (ServiceDeskUtil.getInstance()).getUserId(), "links", null, false, false, false, true, null, false);
    	// Error code 4002 in the first message means the operation is not permitted
    	if(SDPAPIUtil.isAPICallSuccessfull(res) && (res.result.er == null || ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().size() <= 0 || ((Message) ((EntityMessages) res.result.er.getMessages().get(0)).getMessages().get(0)).getErrorCode() != 4002)){

    		boolean isAllowed = false;
            // Sub-entity configuration is read for the parent, under "tasks" when the entity name
            // contains "task" and "worklogs" otherwise.
            JSONObject configJSON = SDConfigurationUtil.getSubEntityConfigurations(parentName, entityName.contains("task")?"tasks":"worklogs");
    		JSONObject permissions = new JSONObject();
    		JSONObject subEntities = new JSONObject();
            if(entityId != null) {
            	JSONArray linksArr = res.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray("links");
            	int len = linksArr.length();
            	
            	// Each returned link name becomes an allowed operation, and only a "get" link
            	// named "self" marks the entity viewable. The comments/worklogs flags depend only
            	// on configuration, so repeating them per link changes nothing.
            	for(int i = 0; i < len; i++) {
            		String name = linksArr.getJSONObject(i).getString("name");
            		if("get".equals(linksArr.getJSONObject(i)
    		.getString("method")) && "self".equals(name)) {
            			isAllowed = true;
            		}
            		String[] subEntitiesList = {"comments", "worklogs"};
            		for(String subEntity : subEntitiesList) {
            			if(configJSON.has("sub_entities") && configJSON.getJSONArray("sub_entities").toList().contains(subEntity)) {
            				subEntities.put(subEntity, true);
            			}
            		}
            		permissions.put(name, true);
            	}
            } else {
                // Without an entity id, the _links value is cast to a JSONObject array; every link
                // name becomes an operation and viewing is assumed.
                JSONObject[] links = (JSONObject[]) res.result.er.getResultJSON(EntityOperation.GET).get("_links");
                isAllowed = true;
                for (JSONObject link : links) {
                	String name = link.getString("name");
                	permissions.put(name, true);
                }
                if(configJSON.has("configuration") && configJSON.getJSONArray("configuration").toList().contains("dependencies")) {
                	subEntities.put("dependencies", true);
                }
                
            }
            // A requested "get" is looked up as "self"; any other first operation is looked up by
            // its own name.
            String permission = (permissionToCheck == null) ? null : ("get".equals(permissionToCheck.get(0)) ? "self" : (String)permissionToCheck.get(0));
            if((listView && isAllowed) || permissions.opt(permission) != null) {
            	// Reaching here requires a "configuration" array in configJSON, otherwise
            	// getJSONArray throws.
            	paramsJSON.put("allowNullTimeEntry", configJSON.getJSONArray("configuration").toList().contains("allowNullTimeEntry"));
            	paramsJSON.put("allowedOperations", permissions);
            	paramsJSON.put("allowedSubEntities", subEntities);
            	return true;
            }
    		return false;
    	} else {
    		return false;
    	}
    }

    /**
     * Reads SITEID of the row whose identifier column equals entityId, using the table and column
     * of the entity's identifier field. A row with no site returns 0, and no row returns null. For
     * example, an entity stored without a site gives 0L.
     */
    public Long getAssociatedSiteId(String entity, Long entityId) throws Exception {
        Field field = Entity.getByName(entity).getIdentifierField();
		String primaryColumn = field.getColumnName();

        String tableName = field.getTableName();
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryColumn));
		sql.addSelectColumn(Column.getColumn(tableName, "SITEID"));

        sql.setCriteria(new Criteria(Column.getColumn(tableName, primaryColumn), entityId, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);

        Iterator iter = dob.getRows(tableName);
        if(iter.hasNext()) {
            Long siteId = ((Row) iter.next()).getLong("SITEID");
            if(siteId == null){
                siteId = 0l;
            }
            return siteId;
        }
        return null;
    }

    /***
     * Returns Map containing Key and lable values of users.
     *
     * @param module Module for which map to be found. Ex: 'general','project','milestone' etc.
     * @param scopeID project id used for project, milestone and gantt tasks.
     * @param mappedOwnerId owner id who is the current owner.
     * @return map of the users.
     */
    public Map getTaskUserList(String module, Long scopeID, Long mappedOwnerId) throws Exception {
        // Picks the candidate users by module, then passes the list to CommonUtil to build the
        // id-to-label map. "general" uses the other technicians of the user's sites. Project,
        // milestone and gantt give only the user when ViewAssociatedTasks applies, otherwise the
        // project members. A "cm_" module gives the mapped owner only when the custom UPDATE
        // permission allows it. Other modules pass null. module must not be null because of the
        // startsWith call.
        ArrayList usersList=null;
        if("general".equals(module)){
            usersList = TechSiteMappingUtil.getInstance().getAllOtherTechsOfAssociatedSites((ServiceDeskUtil.getInstance()).getUserId());
        }else if("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)){
            if((ProjectPermissionUtil.getInstance()).isUserPermittedTo("ViewAssociatedTasks", scopeID, null, null)) {

                usersList = new ArrayList();
                usersList.add((ServiceDeskUtil.getInstance()).getUserId());
            } else {
                usersList = (PermissionUtil.getInstance()).getProjectMembers(scopeID, null);
            }
        }else if(module.startsWith("cm_")) {
           usersList = new ArrayList();
           SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
           boolean isUserAllowed = CustomPermissionUtil.isUserAllowed(module, EntityOperation.UPDATE, moduleDetail.getCreatedBy(), mappedOwnerId);
           if(isUserAllowed) {
               usersList.add(mappedOwnerId);
           }
        }
        return (CommonUtil.getInstance()).getUsertMap(usersList);
    }

}
