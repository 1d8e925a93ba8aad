/*
 * Works out which actions the API should offer a user for a request, its notes and its custom
 * menus, and returns them as JSON arrays of objects with a name and an HTTP method. The static
 * block picks one shared instance for getInstance: a subclass registered under LINKS_API_UTIL if
 * the lookup finds one, otherwise a plain instance. getRequestLinksDetails reads the WorkOrder and
 * WorkOrderStates rows of a request DataObject, the user's role names and several global settings.
 * It then appends one entry per allowed action through addEntryForJSONObject. For the add and edit
 * entries, addEntryForJSONObject also attaches the fields the current user may not change, taken
 * from getNonEditableFields. getRequestMenuDetails turns a technician's allowed custom menus into
 * JSON, filling Tools menu options through constuctOptionsJSON and constuctJSON.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderMoveUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinksAPIUtil{
	
	private static final Logger LOGGER = Logger.getLogger(LinksAPIUtil.class.getName());
	/**
	 * Shared instance handed out by getInstance; the static block sets it, either to a registered
	 * override or to a plain instance.
	 */
	private static LinksAPIUtil linksAPIUtil = null;
	private static final List<String> METHOD_TO_ADD_NON_EDITABLE_FIELDS;
	static {
		// Any exception from these two calls is logged and does not stop class loading, because
		// the null check below then supplies a default.
		try {
			ServiceDeskUtil.getInstance();
			linksAPIUtil = (LinksAPIUtil) ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL",null);
		} catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception while trying to get the instance of LinksAPIUtil",e);
		}
		// Whether the lookup threw or returned null, getInstance never returns null once this
		// block has run.
		if (linksAPIUtil == null) {
			linksAPIUtil = new LinksAPIUtil();
		}

		// Link names, compared against the name argument of addEntryForJSONObject, whose entries
		// get a non_editable_fields array; the list is unmodifiable once wrapped.
		ArrayList tempMethodToAddNonEditableFields = new ArrayList<>();
		tempMethodToAddNonEditableFields.add("add");
		tempMethodToAddNonEditableFields.add("edit");
		METHOD_TO_ADD_NON_EDITABLE_FIELDS = Collections.unmodifiableList(tempMethodToAddNonEditableFields);
	}
	//Column names
	public static final String ID = "id";
	/**
	 * Keys written into each link object: name and method always, non_editable_fields only for add
	 * and edit; tool_tip and display_value belong to Tools menu options.
	 */
	public static final String NAME = "name";
	public static final String METHOD = "method";
	public static final String NON_EDITABLE_FIELD = "non_editable_fields";
	public static final String TOOL_TIP = "tool_tip";
	public static final String DISPLAY_VALUE = "display_value";
	
	//Module names
	//Common
	public static final String REPLY = "reply";
	public static final String FORWARD = "forward";
	public static final String RESEND = "resend";
	
	public static final String SPLIT = "split_request";
	public static final String ATTACHMENTS = "attachments";
	public static final String NOTIFICATIONS = "notifications";
	public static final String NOTES = "notes";
	public static final String WORKLOG_TIMERS = "worklog_timers";
	public static final String WORKLOG_TIMER = "worklog_timer";
	public static final String REQUESTS = "requests";
	public static final String LINKS_KEY = "_links";
	public static final String LINKS = "links";
	public static final String CUSTOM_MENU = "custom_menus";
	public static final String NAVIGATION = "navigation";

	/**
	 * Key and values used only for a requester's disabled edit link: request_approved when
	 * allowedToModifyRequest returned -1, request_completed when it returned -2.
	 */
	private static final String DISABLED_REASON = "disabled_reason";
	private static final String REQUEST_APPROVED = "request_approved";
	private static final String REQUEST_COMPLETED = "request_completed";

	/**
	 * Protected constructor: outside the package, instances come from getInstance, which may hold
	 * a subclass that the static block loaded.
	 */
	protected LinksAPIUtil(){}
	
	public static LinksAPIUtil getInstance() {
		return linksAPIUtil;
	}
	
	/**
	 * Used to get the links of a request note
	 * @return JSONArray
	 * @throws Exception 
	 */
	public JSONArray getNotesLinksDetails(Long woId, Long id, boolean isTech, Long userId) throws Exception{
		// Uses the shared instance rather than this, so an override's addEntryForJSONObject and
		// getNonEditableFields apply to the note links.
		LinksAPIUtil linksUtil = LinksAPIUtil.getInstance();
		JSONArray links = new JSONArray();
		SDPAPIUtil.getNavigationInfo("/requests/"+woId+"/notes/"+id);
		// Fetches the note as userId through an internal GET. The result must contain a note with
		// last_updated_by.id, otherwise getJSONObject or getLong throws and the exception reaches
		// the caller.
		APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id, EntityOperation.GET, null, null, null, false, userId, false,null);
		JSONObject getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
		JSONObject noteDetail = getJSON.getJSONObject("note");
		// Every caller whose GET succeeded gets the notes get link, whatever their roles.
		linksUtil.addEntryForJSONObject(NOTES,"get",links);
		JSONObject userDetail = noteDetail.getJSONObject("last_updated_by");
		Long notesUserID = userDetail.getLong("id");
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);  
		// Precedence groups this as isTech AND ((own note AND EditDeleteOwnNotes) OR (other's note
		// AND DeletingOthersNotes)), and ownership is judged by last_updated_by. Example:
		// technician 5 on a note last updated by 5 needs EditDeleteOwnNotes; on a note by 7 needs
		// DeletingOthersNotes. Requesters never get delete or put.
		if(isTech && (userId.equals(notesUserID) && userRoles.contains("EditDeleteOwnNotes") || (!userId.equals(notesUserID) && userRoles.contains("DeletingOthersNotes")))) {
			linksUtil.addEntryForJSONObject(NOTES,"delete",links);      
			linksUtil.addEntryForJSONObject(NOTES,"put",links);
		}
		return links;
	}
	
	/**
	 * Wraps a links array with the id it belongs to, as {id, links}.
	 */
	public JSONObject addIdInOutPut(Long id, JSONArray linksArray) throws Exception{
		JSONObject linksJSON = new JSONObject();
		linksJSON.put(ID, id);
		linksJSON.put(LINKS, linksArray);
		return linksJSON;
	}

	/**
	 * List-level overload: returns at most one entry, add/post, only with CreateRequests; since
	 * add is in METHOD_TO_ADD_NON_EDITABLE_FIELDS, that entry carries non_editable_fields.
	 */
	public JSONArray getRequestLinksDetails(Long userId) throws Exception {
		JSONArray requestLinks = new JSONArray();
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        ServiceDeskUtil.getInstance().getUserType(userId);
		//for add request
		if (userRoles.contains("CreateRequests")) {
			this.addEntryForJSONObject("add", "post", requestLinks);
		}
		return requestLinks;
	}
	/**
	 * Used to get links varient of a request
	 * @return JSONArray
	 * @throws Exception 
	 */
	public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
		// Entries are appended in the order the checks below run. One name can appear with
		// different methods, such as tasks post and get. ISPARENT decides between the
		// active-request links and the trash links at the end.
		JSONArray requestLinks = new JSONArray();
		// When false, links that need helpdesk DB writes are left out: reminders post, reply,
		// forward, email and sms technician, notes post, and the whole requester block.
		boolean canAllowDBOperation = MDHSettings.getInstance().canAllowHelpdeskDBOperations();
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		
		// Computed once from woDO and used as an extra condition on edit, assign, pickup, tasks,
		// reminders, resolution, problem, project and other modifying links.
		boolean canEditClosedRequest = WorkOrderUtil.getInstance().isEditableIfClosed(woDO);
		Row wosRow = woDO.getRow("WorkOrderStates");
		Row woRow = woDO.getFirstRow("WorkOrder");
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		// Unboxed by the if below, so the WorkOrder row must carry ISPARENT; false sends control
		// to the trashed-request branch.
		Boolean isActiveRequest = (Boolean) woRow.get("ISPARENT");
		// Only read by the submit_approval check; a request under workflow approval never gets
		// that link.
		Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(woId, woBean);
		if(isActiveRequest) {
			Long statusID = (Long) wosRow.get("STATUSID");
			Long requesterID = (Long) woRow.get("REQUESTERID");
			Long oboUserID = (Long) woRow.get("OBOID");
			Long templateID = (Long) woRow.get("TEMPLATEID");
			Long siteId = (Long) woRow.get("SITEID");
			Long groupId = null;
			// Queue id stays null unless woDO carries WorkOrder_Queue; it is only passed to
			// checkOperationalTime for the stop_timer check.
			if(woDO.containsTable("WorkOrder_Queue")){
				groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
			}
			
			Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
			HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
			// isPending and isRequestCompleted come from the same getIsPending(statusID) lookup
			// and are negations of each other.
			boolean isPending = sdUtil.getIsPending(statusID);
			boolean cancelRequested = (Boolean) wosRow.get("IS_CANCEL_REQUESTED");
			boolean isRequestCanceled = statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
			boolean isRequestCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusID);
			// Non-catalog requests always count as licensed; service requests count only when the
			// service catalog module is enabled.
			boolean isModuleLicenseEnabled = !isServiceRequest || ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
            Long workflowID = null;
            List<Long> nextValidStatuses =null;
            // The bean is reloaded through an internal GET as the system user when none was passed
            // or the API context's user type is Requester; woBean is non-null after this.
            if (woBean == null || "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
                woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder
                        .getBuilderForGetAPI(Entity.getByName("request"), woId)
                        .setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke()
                        .getOutputData();
            }
            // nextValidStatuses stays null without a workflow. The technician close check treats
            // null as allowing Closed, while the workflow reopen checks require it to be non-null.
            workflowID = woBean.getFlowID();
            if(workflowID != null) {
	            nextValidStatuses = RequestFlowBuilderUtil.getInstance().getValidStateIdsFromBuilder(woBean,statusID,null,workflowID,true,null);
            }
			// Code read as a Long: 1 means the user may modify; for requesters, -1 and -2 lead to
			// the disabled edit link below.
			Long alowedToModifyRequest = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, userType, woDO);
			Criteria editingCriterea = new Criteria(Column.getColumn("WorkOrderStates","EDITING_STATUS"), 1,0);
			// Edit and attachments are offered when modification is allowed and closed editing
			// permitted, or when woDO names this user as EDITORID with EDITING_STATUS 1. The edit
			// entry additionally needs the module license.
			Integer one = new Integer(1);
			//for details
			if ((alowedToModifyRequest.equals(1l) && canEditClosedRequest)
					|| (userId.equals((Long) woDO.getFirstValue("WorkOrderStates", "EDITORID"))&&one.equals((Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS")))){
				if (isModuleLicenseEnabled) {
					this.addEntryForJSONObject("edit", "put", requestLinks);
				}
				this.addEntryForJSONObject(ATTACHMENTS, "post", requestLinks);
			}else if ("Requester".equals(userType) && isModuleLicenseEnabled && (alowedToModifyRequest.equals(-1l) || alowedToModifyRequest.equals(-2l))) {
				JSONObject apiLinkJSON = new JSONObject();
				apiLinkJSON.put(NAME, "edit");
				apiLinkJSON.put(METHOD, "put");
				apiLinkJSON.put(DISABLED_REASON, alowedToModifyRequest == -1l ? REQUEST_APPROVED : REQUEST_COMPLETED);
				requestLinks.put(apiLinkJSON);
			}

			// Compared to the literal "true" below, so any other value, null included, rules out
			// direct cancellation for requesters.
			String allowCancelDirectly = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures");
			// Without a workflow, cancellation counts as configured; with one, the Cancelled
			// status id must be among the workflow's state nodes.
			boolean isCancelStatusConfigued = Boolean.TRUE;
			if(workflowID != null){
				ArrayList<Long> stateNodes = RequestFlowBuilderUtil.getInstance().getAllStateIds(woBean,workflowID);
				isCancelStatusConfigued = stateNodes.contains(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
			}
			// Needs a pending, licensed request and a technician, the requester or the
			// on-behalf-of user. Direct cancel gives cancel_request; otherwise request_cancel
			// appears only while no cancel is requested, and revoke_cancel whenever one is.
			// Example: a requester without direct cancel and IS_CANCEL_REQUESTED true gets only
			// revoke_cancel.
			if (isCancelStatusConfigued && isPending && isModuleLicenseEnabled && ("Technician".equals(userType) || userId.equals(requesterID) || userId.equals(oboUserID))) {
				// WorkOrder cancellation should be permission enabled for technicians
				if (sdUtil.isUserContainsRole("CancelRequest") || ("true".equals(allowCancelDirectly) && "Requester".equals(userType)) ) {
					this.addEntryForJSONObject("cancel_request", "put", requestLinks);
				} else if (!cancelRequested) {
					this.addEntryForJSONObject("request_cancel", "put", requestLinks);
				}
				if (cancelRequested) {
					this.addEntryForJSONObject("revoke_cancel", "put", requestLinks);
				}
			}
			 
			if (userRoles.contains("AssigningTechnician") && canEditClosedRequest) {
				this.addEntryForJSONObject("assign", "put", requestLinks);
				this.addEntryForJSONObject("pickup", "put", requestLinks);	
			}
			
			// reqStatus folds the status into Open, Resolved or Closed, and reqHold is set only
			// for pending requests. Example: a pending status that stops the clock gives Open and
			// hold, so start_timer is offered and stop_timer is not.
			String reqStatus = null;
			String reqHold = null;
			String statusInternalName = SDUtil.getStatusInternalName(statusID, null);
			
			if(isPending) {
				reqStatus = "Open";
				if (sdUtil.getStatusStopClock(statusID)) {
					reqHold = "hold";
				} else {
					reqHold = "unhold";
				}
			} else if ("Resolved".equalsIgnoreCase(statusInternalName)) {
				reqStatus = "Resolved";
			} else {
				reqStatus = "Closed";
			}
			
			// SURVEYSTATUS is compared as a string and must be non-null for toString. Statuses 2
			// and 3 add survey get or survey_skip get, even for requesters, and count as sent.
			String surveyStatus = woRow.get("SURVEYSTATUS").toString();
			boolean isSurveySentInNotification = false;
			if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {

				if ("2".equals(surveyStatus)) {
					this.addEntryForJSONObject("survey", "get", requestLinks);
				}
				if ("3".equals(surveyStatus)) {
					this.addEntryForJSONObject("survey_skip", "get", requestLinks);			
				}
				
			if (("1".equals(surveyStatus))) {
					// Status 1 counts as sent only if two lookups succeed: request to response id,
					// then a Survey_Response_Main row with a SENDTIME. Any missing row leaves the
					// flag false.
					Criteria surveyCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), woId, 0);
					DataObject surveyMappingDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", surveyCriteria);
					Long responseId = null;
					if (surveyMappingDO != null && !surveyMappingDO.isEmpty()) {
						responseId = (Long) surveyMappingDO.getFirstValue("SurveyResponseRequestMapping", "RESPONSEID");
						if (responseId != null) {
							SelectQuery surveyResponseSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
							surveyResponseSelectQuery.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
							surveyResponseSelectQuery.addSelectColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"));
							Criteria surveyResponseCriteria = new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), responseId, 0);
							surveyResponseSelectQuery.setCriteria(surveyResponseCriteria);
							DataObject surveyResponseDO = DataAccessUtil.getInstance().get(surveyResponseSelectQuery);
							
							if (surveyResponseDO != null && !surveyResponseDO.isEmpty()) {
								Long sendTime = (Long) surveyResponseDO.getFirstValue("Survey_Response_Main", "SENDTIME");
								if (sendTime != null) {
									isSurveySentInNotification = true;
								}
							}
						}
					}
				} else if ("2".equals(surveyStatus) || "3".equals(surveyStatus)) {
					isSurveySentInNotification = true;				
				}
			}
			boolean isSurveyEnabled = false; 
			if(isTech){
				Boolean isMSPLicense = ServiceDeskUtil.isMSPLicense();
				isSurveyEnabled = WorkOrderUtil.getInstance().isSurveryEnabled();
				// survey post offers sending a survey for a Closed or Resolved request when
				// surveys are enabled and the user has ModifyRequests, provided the status is 0 or
				// no survey was sent yet.
				if ((!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) && isSurveyEnabled && userRoles.contains("ModifyRequests") && ("Closed".equalsIgnoreCase(statusInternalName) || "Resolved".equalsIgnoreCase(statusInternalName)) && ("0".equals(surveyStatus) || !isSurveySentInNotification)) {
					this.addEntryForJSONObject("survey", "post", requestLinks);
				}
					
				// close appears for Open and Resolved requests with ClosingRequest, as long as
				// Closed is reachable in the workflow or there is no workflow.
				if (userRoles.contains("ClosingRequest") &&!"Closed".equalsIgnoreCase(reqStatus) && (nextValidStatuses == null || nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Closed")))){
					this.addEntryForJSONObject("close", "put", requestLinks);
				}
				// Timer links exist only without a workflow: stop_timer for a running open request
				// within operational time for the site and queue right now, start_timer when the
				// clock is stopped.
				if (workflowID == null && userRoles.contains("DisablingStopTimer") && "Open".equals(reqStatus) && "unhold".equals(reqHold) && WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, groupId)) {
					this.addEntryForJSONObject("stop_timer", "put", requestLinks);
				}
				if (workflowID == null && userRoles.contains("ModifyRequests") && "hold".equals(reqHold)) {
					this.addEntryForJSONObject("start_timer", "put", requestLinks);
				}
				// A request that is itself linked to another (LINKEDWORKORDERID set) cannot start
				// new links but may be detached through link_to_requests delete; requests that
				// have links get view and detach entries.
				if (userRoles.contains("ModifyRequests") && (Long) wosRow.get("LINKEDWORKORDERID") == null){
					this.addEntryForJSONObject("link_requests", "post", requestLinks);
				}
				if ((Boolean) wosRow.get("HASLINKEDREQUEST")) {
					if (userRoles.contains("ViewRequests")){
						this.addEntryForJSONObject("link_requests", "get", requestLinks);
					}
					if (userRoles.contains("ModifyRequests")){
						this.addEntryForJSONObject("link_requests_detach", "delete", requestLinks);
					}
				}
				if ((Long) wosRow.get("LINKEDWORKORDERID") != null && userRoles.contains("ModifyRequests") && canEditClosedRequest) {
					this.addEntryForJSONObject("link_to_requests", "delete", requestLinks);
				}
				if (userRoles.contains("MergingRequests")) {
					this.addEntryForJSONObject("merge_requests", "post", requestLinks);
				}
				// The template's workflow decides whether associate_workflow is possible; it is
				// only offered while the request has no workflow.
				Long associatedWorkflowId = RequestFlowBuilderUtil.getInstance().getWorkFlowIDFromTemplate(templateID);
				if (userRoles.contains("ModifyRequests")) {
					if(workflowID == null && associatedWorkflowId != null && userRoles.contains("AssociateWorkFlow")){
						this.addEntryForJSONObject("associate_workflow", "put", requestLinks);
					}
					if(workflowID != null && userRoles.contains("DissociateWorkFlow")){
						this.addEntryForJSONObject("dissociate_workflow", "put", requestLinks);
					}
					if (workflowID != null && RequestFlowBuilderUtil.getInstance().isStateValuePresentInWorkflow(woBean)) {
						this.addEntryForJSONObject("resume_workflow","put",requestLinks);
					}
				}
				// duplicate_request needs CreateRequests and a requester who is a portal user;
				// service requests additionally need the ServiceCatalog module.
				if (userRoles.contains("CreateRequests") && MDHUsers.getInstance().isPortalUser(requesterID)) {
					if(isServiceRequest) {
						if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
							this.addEntryForJSONObject("duplicate_request", "post", requestLinks);
						}
					}
					else {
						this.addEntryForJSONObject("duplicate_request", "post", requestLinks);
					}
				}
				
				// Install and run-script links need the integration checked by isMEAppIntegrated,
				// a service request, the role, the template's flag and no MSP license.
				if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && isServiceRequest){
					if ( userRoles.contains("InstallAndUnInstall")) {
						Boolean isEnabled = WOTemplateUtil.getInstance().isSwInstallEnabled(templateID);
						if (isEnabled && !isMSPLicense) {
							this.addEntryForJSONObject("install_software", "put", requestLinks);
						}
					}
					if (userRoles.contains("RunScript")) {
						Boolean runScriptEnabled = WOTemplateUtil.getInstance().isRunScriptEnabled(templateID);
						if (runScriptEnabled && !isMSPLicense) {
							this.addEntryForJSONObject("run_script", "put", requestLinks);
						}
					}
				}
				
				if(userRoles.contains("DeleteRequests")){
					this.addEntryForJSONObject("move_to_trash", "delete", requestLinks);
				}
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && userRoles.contains("CreateRequests") && !isServiceRequest && canEditClosedRequest) {
					this.addEntryForJSONObject("create_service_request", "post", requestLinks);
				}
				if (userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditClosedRequest) {
					this.addEntryForJSONObject("resolution", "post", requestLinks);
				}
				if (userRoles.contains("ModifyRequests")) {
					this.addEntryForJSONObject("worklog", "post", requestLinks);
				}
				// Precedence groups this as (ClosingRequest and Closed) or (ResolvingRequest and
				// aging enabled and Resolved).
				if (userRoles.contains("ClosingRequest") && "Closed".equals(statusInternalName) || userRoles.contains("ResolvingRequest") && WorkOrderUtil.getInstance().isAgingEnabled() && "Resolved".equals(statusInternalName)) {
					this.addEntryForJSONObject("add_closure_code", "put", requestLinks);
				}
				if (userRoles.contains("AddingRequestTasks") && canEditClosedRequest) {
					this.addEntryForJSONObject("tasks_from_template", "post", requestLinks);
					this.addEntryForJSONObject("tasks", "post", requestLinks);
				}
				if (isPending && userRoles.contains("ViewRequests")) {
					this.addEntryForJSONObject(WORKLOG_TIMERS, "get", requestLinks);
				}
				// tasks get, reminders get, requester_details get and request_for_requester get
				// are added on every technician call for an active request.
				this.addEntryForJSONObject("tasks", "get", requestLinks);
                if (canAllowDBOperation && canEditClosedRequest) {
                    this.addEntryForJSONObject("reminders", "post", requestLinks);
                }
				this.addEntryForJSONObject("reminders", "get", requestLinks);
				
				if(userRoles.contains("ModifyRequests") && canEditClosedRequest){
			        this.addEntryForJSONObject("dependency_request", "post", requestLinks);
				}
				
				// Not cancelled, not under workflow approval, and either still pending or
				// completed with ApprovalUtil set to show pending approvals.
				if (userRoles.contains("AddReqApproval") && !isRequestCanceled && !isWorkFlowApproval && (!isRequestCompleted || ApprovalUtil.getInstance().showAllPendingApproval())) {
					this.addEntryForJSONObject("submit_approval", "post", requestLinks);
				}
				if (userRoles.contains("ViewSolutions") && !reqStatus.equals("Resolved") && !reqStatus.equals("Closed")) {
					this.addEntryForJSONObject("search_solution", "get", requestLinks);
				}
				// solution post needs an existing resolution: taken from woBean when it has one,
				// otherwise from a RequestResolution query for this request id.
				if (userRoles.contains("CreateSolutions") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditClosedRequest ) {
					if(woBean != null && woBean.has("resolution") && woBean.getResolution() != null) {
						this.addEntryForJSONObject("solution", "post",requestLinks);

					}
					else {
						SelectQuery resolutionDObj = new SelectQueryImpl(Table.getTable("RequestResolution"));
						resolutionDObj.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
						resolutionDObj.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woId, 0));
						DataObject dataObject = DataAccessUtil.getInstance().get(resolutionDObj);
						
						if(dataObject.containsTable("RequestResolution")){
							this.addEntryForJSONObject("solution", "post",requestLinks);
						} 
					}
				}
				this.addEntryForJSONObject("requester_details", "get", requestLinks);
				this.addEntryForJSONObject("request_for_requester", "get", requestLinks);
				if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && userRoles.contains("ViewInventoryWS")) {
					this.addEntryForJSONObject("assets_for_requester", "get", requestLinks);
				}
				
				// For completed requests with any of the three roles, exactly one of unmark_fcr or
				// mark_fcr is offered, by ISFCR, which must be non-null.
				if(!isPending && (userRoles.contains("ClosingRequest") || userRoles.contains("EditClosedRequest") || userRoles.contains("ResolvingRequest"))){
					Boolean isFCR = (Boolean) wosRow.get("ISFCR"); 
					if(isFCR){
						this.addEntryForJSONObject("unmark_fcr", "put", requestLinks);
					}
					else {
						this.addEntryForJSONObject("mark_fcr", "put", requestLinks);
					}
				}
				if(!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
					this.addEntryForJSONObject("share_request", "get", requestLinks);
					if(userRoles.contains("ShareRequest")){
						this.addEntryForJSONObject("share_request", "put", requestLinks);
					}			
				}
				if(MDHSettings.getInstance().isMDHSetup()) {										//Move Request
					if (userRoles.contains("MoveRequest")  && isPending && WorkOrderMoveUtil.getInstance().checkMoveRequestConfiguration()) {
						this.addEntryForJSONObject("move_request", "put", requestLinks);
					}	
				}

				// Reply: a technician who is also the requester gets it only when checkReplyAction
				// allows; any other technician always does. Email and sms technician need an
				// assigned OWNERID.
				if (canAllowDBOperation){
					if (requesterID.equals(userId)) {
						if (WorkOrderUtil.getInstance().checkReplyAction(woId)) {
							this.addEntryForJSONObject(REPLY, "post", requestLinks);
						}
					} else {
						this.addEntryForJSONObject(REPLY, "post", requestLinks);
					}
					this.addEntryForJSONObject(FORWARD, "post", requestLinks);
					if((Long) wosRow.get("OWNERID") != null){
						this.addEntryForJSONObject("email_technician", "post", requestLinks);
						this.addEntryForJSONObject("sms_technician", "post", requestLinks);
					}
				}

				// tech_reopen: a Closed request, no EditClosedRequest but ReOpeningRequest.
				// Without a workflow it is always offered; with one, only when the workflow's
				// resume node for this status is reachable.
				if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !userRoles.contains("EditClosedRequest") && userRoles.contains("ReOpeningRequest")){
					if(workflowID == null){
						this.addEntryForJSONObject("tech_reopen", "put", requestLinks);
					}
					else if(nextValidStatuses != null && nextValidStatuses.contains(RequestFlowBuilderUtil.getInstance().getNextResumeNodeEntityID(statusID,woBean,workflowID))){
						this.addEntryForJSONObject("tech_reopen", "put", requestLinks);
					}
				}
				// canShowPRLink repeats the service-request check and further needs a pending
				// status whose approval status is absent or Approved.
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					if(userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPurchaseOrder")){
						this.addEntryForJSONObject("purchase_order_search", "get", requestLinks);
					}
					if(canShowPRLink(woDO)){
						if(userRoles.contains("CreatePR") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPR") && ("reqHold" != null)){
							this.addEntryForJSONObject("purchase_request_new", "post", requestLinks);
						}
						if(userRoles.contains("ModifyPR") && ("reqHold" != null)){
							this.addEntryForJSONObject("purchase_request_search", "get", requestLinks);
						}
					}
				}
				// Problem links only for non-catalog requests; a null HASPROBLEM counts as no
				// problem, giving search and new instead of get and delete.
				if(!isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && userRoles.contains("ViewProblems")){
					Boolean hasProblem = (Boolean) woRow.get("HASPROBLEM");
					if(hasProblem == null){
						hasProblem = false;
					}
					if(hasProblem){
						this.addEntryForJSONObject("problem", "get", requestLinks);
						if(userRoles.contains("ModifyProblems") && canEditClosedRequest){
							this.addEntryForJSONObject("problem", "delete", requestLinks);
						}
					}
					else {
						if(userRoles.contains("ModifyProblems")){
							this.addEntryForJSONObject("search_problem", "get", requestLinks);
						}
						if(userRoles.contains("CreateProblems") && canEditClosedRequest){
							this.addEntryForJSONObject("request_problem_new", "post", requestLinks);
						}
					}
				}
				// Checks whether the request's requester could edit it. A requester who is a
				// portal technician needs both CreateRequests and ModifyRequests; anyone else
				// needs allowedToModifyRequest as Requester to return 1. recommend_template_button
				// is added only while the default template is in use.
				if (userRoles.contains("ModifyRequests") && isModuleLicenseEnabled){ // for MSP portal requests

					boolean isRequestUserAllowedToEdit = false;
					if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
						String[] rolesToHave = new String[] {"CreateRequests", "ModifyRequests"};
						isRequestUserAllowedToEdit = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
					} else {
						isRequestUserAllowedToEdit = (HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", woDO, false).equals(1l));
					}

					if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_RECOMMENDED_TEMPLATE_ENABLED)
					{
						if (isRequestUserAllowedToEdit && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO)) {
							if (templateID.equals(WOTemplateUtil.getInstance().getDefaultTemplateID())) {
								this.addEntryForJSONObject("recommend_template_button","post", requestLinks);
							}
							this.addEntryForJSONObject("recommend_template","post", requestLinks);
						}
					}
				}
				
				// add_child_request only on the production helpdesk. The child count comes from an
				// internal _total_count GET; if that call does not succeed, count stays 0 and does
				// not block. Example: 24 children on a pending request add the link, 25 do not.
				Long current_helpdesk = MDHThreadLocal.getHelpdesk();
				Boolean isProductionPortal = MDHSettings.getInstance().isProductionHelpdesk(current_helpdesk);
				if(isProductionPortal && userRoles.contains("CreateRequests") && userRoles.contains("ModifyRequests")){	// Create Child Request link
					// Defaults to "true" when unset, which keeps add_child_request off completed
					// requests.
					boolean restrictParentClosureIfChildPending = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending", "RequestFeatures", "true")); // by default true
					Entity reqEntity = Entity.getByName("request");
					Field child_req_field = reqEntity.getFieldByName("associate_child_requests");
					String url = reqEntity.getPath()+"/"+woId+"/"+child_req_field.getName()+"/_total_count";
					APIRequest countReq = SDPAPIUtil.invokeConvenienceOperation (child_req_field.getRefEntityName(), null, url, EntityOperation.GET, null, userId, "_total_count",null, false, false, false, false,null,false);
					long count = 0;
					if(countReq.er.getFinalStatus().equals(MessageType.SUCCESS)){
						count = countReq.result.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong(child_req_field.getName());
					}
					if(count < 25 && (!isRequestCompleted || (canEditClosedRequest && !restrictParentClosureIfChildPending))  && (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_CHILD_REQUEST_ENABLED)){
						this.addEntryForJSONObject("add_child_request", "post", requestLinks);
					}
				}
				
			} else {
				// Requester links. Reopen is considered under a workflow or for Resolved and
				// Closed, for the requester or the on-behalf-of user. Non-closed completed
				// requests need the reopen option "true"; Closed ones need replies allowed and a
				// global reopen option other than Never.
				if (canAllowDBOperation) {
					if(( (workflowID != null) || "Resolved".equalsIgnoreCase(reqStatus) || "OnHold".equalsIgnoreCase(reqStatus) || "Closed".equalsIgnoreCase(reqStatus)) && (requesterID.equals(userId) || userId.equals(oboUserID))){
						Boolean showReqReopen = Boolean.FALSE;
						if((ServiceDeskUtil.getInstance().getReqReOpenOption().equalsIgnoreCase("true") && !"Closed".equalsIgnoreCase(statusInternalName) && !isPending) || ("Closed".equalsIgnoreCase(statusInternalName) && WorkOrderUtil.getInstance().checkReplyAction(woId) && !"Never".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()) )) {
							showReqReopen = Boolean.TRUE;
						}
						// Under a workflow, reopen also needs the resume status or Open among the
						// reachable statuses, and only for completed requests.
						if(workflowID != null){
							if(!isPending){
								Long resumeStatus = RequestFlowBuilderUtil.getInstance().getNextResumeNodeEntityID(statusID,woBean,workflowID);
								if(nextValidStatuses != null && ((resumeStatus != null && nextValidStatuses.contains(resumeStatus)) || nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Open"))) && showReqReopen){
									this.addEntryForJSONObject("reopen", "put", requestLinks);
								}
							}
						}
						else if(showReqReopen){
							this.addEntryForJSONObject("reopen", "put", requestLinks);
						}	
					}
	
					// Requester close: without a workflow the request must be Resolved; with one
					// it must be completed and Closed reachable. In both cases the close option
					// must be "true".
					if(((workflowID == null && "Resolved".equalsIgnoreCase(reqStatus)) || ( (workflowID != null) && !isPending && nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Closed")))) && ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("true") && (requesterID.equals(userId) || userId.equals(oboUserID))){
						this.addEntryForJSONObject("close", "put", requestLinks);
					}
					
					Boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
					if(replyAllowed) {
						this.addEntryForJSONObject(REPLY, "post", requestLinks);
					}
					if (TaskScopeUtils.getInstance().canRequesterViewTasks(woId)) {
						this.addEntryForJSONObject("tasks", "get", requestLinks);
					}
				}
			}
			//all requests
			this.addEntryForJSONObject("print_preview", "get", requestLinks);
			// print_preview is added for every active request; export as PDF further needs the
			// global flag and the SDAdmin role.
			boolean isExportEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EXPORTREQUESTASPDF", "ENABLED");
			if(isExportEnabled && userRoles.contains("SDAdmin")){
				this.addEntryForJSONObject("export_request_as_pdf","get", requestLinks);
			}

			if (isTech) {
				// Checklists can be attached to open or resolved requests by modifying or creating
				// technicians, and to closed ones only with EditClosedRequest.
				if((!"Closed".equalsIgnoreCase(reqStatus) && (userRoles.contains("ModifyRequests") || userRoles.contains("CreateRequests"))) || ("Closed".equalsIgnoreCase(reqStatus) && userRoles.contains("EditClosedRequest"))){
					this.addEntryForJSONObject("associate_checklists", "post",requestLinks);
				}				
			}
            if (canAllowDBOperation) {
                this.addEntryForJSONObject(NOTES, "post", requestLinks);
            }
			
			// Requesters qualify only when showProjAssociationtoRequester allows. With a project,
			// EditProject gives get plus delete if editing is allowed, while ViewProject gives get
			// only; without one, search_project and, if permitted, project_new.
			if(userRoles.contains("ViewRequests") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && (isTech || (!isTech && ServiceDeskUtil.getInstance().showProjAssociationtoRequester()))) {
				Boolean hasProject = (Boolean) woRow.get("HASPROJECT");
				if(hasProject == null){
					hasProject = false;
				}
				if(hasProject){
					Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), woId, 0);
					// The project id is read from the first WOToProjects row for this request,
					// which HASPROJECT true is taken to guarantee.
					Row row = DataAccessUtil.getInstance().get("WOToProjects", cri).getFirstRow("WOToProjects");
					Long projectId = (Long) row.get("PROJECTID");
					boolean editProject = ProjectPermissionUtil.getInstance().isUserPermittedTo(userId,"EditProject",projectId, null, null);
					if(editProject){
						this.addEntryForJSONObject("project", "get", requestLinks);
						if(canEditClosedRequest && (userRoles.contains("ModifyRequests") || !isTech)){
							this.addEntryForJSONObject("project", "delete", requestLinks);
						} 
					}
					else if(ProjectPermissionUtil.getInstance().isUserPermittedTo(userId,"ViewProject",projectId, null, null)){
						this.addEntryForJSONObject("project", "get", requestLinks);
					}
				}
				else if(canEditClosedRequest  && (userRoles.contains("ModifyRequests") || !isTech)){
					if(ProjectPermissionUtil.getInstance().canCreateAndAssociateProject()){
						this.addEntryForJSONObject("project_new", "post", requestLinks);
					}
					this.addEntryForJSONObject("search_project", "get", requestLinks);
				}
				
			}
			
			// Null HASCHANGE or HASCAUSEDBYCHANGE counts as false. Each relation gets get, plus
			// delete with canAssociateChange, when present, otherwise search; only the initiated
			// relation can be created new.
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				Boolean hasChange = (Boolean) woRow.get("HASCHANGE");
				Boolean hasCausedByChange = (Boolean) woRow.get("HASCAUSEDBYCHANGE");
				
				if(hasChange == null){
					hasChange = false;
				}
				if(hasCausedByChange==null){
					hasCausedByChange = false;
				}
				
				boolean canAssociateChange = userRoles.contains("ModifyChanges") && userRoles.contains("ModifyRequests");
				boolean canCreateChange = userRoles.contains("CreateChanges") && userRoles.contains("ModifyRequests");
				if(hasChange){ // this works for both tech/req. for requester link to invoke change details view
					this.addEntryForJSONObject("request_initiated_change", "get", requestLinks);
					if(canAssociateChange){
						this.addEntryForJSONObject("request_initiated_change", "delete", requestLinks);
					}
				} else {
					if(canAssociateChange){
						this.addEntryForJSONObject("search_request_initiated_change", "get", requestLinks);
					}
					if(canCreateChange){
						this.addEntryForJSONObject("request_initiated_change_new", "post", requestLinks);
					}
				}
				if(hasCausedByChange){ // this works for both tech/req. for requester link to invoke change details view
					this.addEntryForJSONObject("request_caused_by_change", "get", requestLinks);
					if(canAssociateChange){
						this.addEntryForJSONObject("request_caused_by_change", "delete", requestLinks);
					}
				} else{
					if(canAssociateChange){
						this.addEntryForJSONObject("search_request_caused_by_change", "get", requestLinks);
					}
				}
			}
		} else { // if a trashed request [Move To Trash]			
			// Trash branch: the SDUser lookup runs only under the same MSP/SCP and
			// unapproved-requester condition that guards its use below.
			DataObject dobj = null;
			if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
			Long requesterId = (Long) woRow.get("REQUESTERID");
			Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), requesterId, 0);
			crit=crit.and(new Criteria(Column.getColumn("SDUser","STATUS"),"UNAPPROVED",0));
			dobj = 	DataAccessUtil.getInstance().get("SDUser", crit);
			}
			// An UNAPPROVED requester plus ModifyUnapprovedRequester yields only
			// unknown_user_actions; otherwise restore and delete-from-trash depend on their roles.
			if ((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) && dobj.containsTable("SDUser") && userRoles.contains("ModifyUnapprovedRequester")){
				this.addEntryForJSONObject("unknown_user_actions", "put", requestLinks);
			} else {
				if (userRoles.contains("ModifyRequests")) {
					this.addEntryForJSONObject("restore_from_trash", "put", requestLinks);
				}
				if (userRoles.contains("DeleteRequests")) {
					this.addEntryForJSONObject("delete_from_trash", "put", requestLinks);
				}
			}
		}
			
		
		
		return requestLinks;
	}
	
	
	/**
	 * Used to get requests menu
	 * @return JSONArray
	 * @throws Exception 
	 */
	public JSONArray getRequestMenuDetails(Long moduleId, boolean isTech, Long userId, DataObject woDO) throws Exception {
		// Requesters get an empty array. For technicians, each menu allowed for Request with this
		// TEMPLATEID becomes an object with id, name, description, internal_name, html_load,
		// is_file_exist, url, app and options.
		JSONArray customMenuArr = new JSONArray();
		if(isTech) {
			Row woRow = woDO.getRow("WorkOrder");
			Long templateID = (Long) woRow.get("TEMPLATEID");
			HashMap<String,Long> additionalProp = new HashMap<>();
			additionalProp.put("TEMPLATEID", templateID);
			JSONObject menusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request",additionalProp );
			Iterator menu = menusJSON.keys();
			// Defaults to "0" and is parsed as an int below, which throws on a non-numeric value.
			// admp_create_user gets it as build_number; admp_modify_account_expires is skipped
			// when it is below 7230.
			String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION","0");
			while(menu.hasNext()) {
				String menuId = (String) menu.next();
				JSONObject customMenu = new JSONObject();
				JSONObject curMenu = menusJSON.getJSONObject(menuId);
				customMenu.put("id", curMenu.get("MENUID").toString());
				customMenu.put("name", curMenu.get("NAME").toString());
				customMenu.put("description", curMenu.get("DESCRIPTION").toString());
				String internal_name = curMenu.optString("INTERNAL_NAME");
				customMenu.put("internal_name",internal_name);
				if("admp_create_user".equals(internal_name)){
					customMenu.put("build_number",Integer.parseInt(admpBuildNumber));
				}
				if("admp_modify_account_expires".equals(internal_name) && Integer.parseInt(admpBuildNumber) < 7230) {
					continue;
				}
				// html_load and is_file_exist are both JSON null without HTML_LOAD; is_file_exist
				// is omitted when HTML_LOAD exists without HTML_FOUND.
				if(curMenu.has("HTML_LOAD")) {
					customMenu.put("html_load", curMenu.get("HTML_LOAD").toString());
					if(curMenu.has("HTML_FOUND")) {
						customMenu.put("is_file_exist", curMenu.getBoolean("HTML_FOUND"));
					}
				}
				else {
					customMenu.put("html_load", JSONObject.NULL);
					customMenu.put("is_file_exist", JSONObject.NULL);
				}
				JSONArray options = new JSONArray();
				// Options are built only for menus without a URL that carry DC_TOOLS; every other
				// menu keeps an empty options array.
				if(curMenu.has("URL")) {
					Object url = curMenu.get("URL").toString();
					customMenu.put("url", curMenu.get("URL").toString());
				}
				else {
					customMenu.put("url", JSONObject.NULL);
					if(curMenu.has("DC_TOOLS")) {
						options = constuctOptionsJSON();
					}

				}

				// app is {id, name} from SERVICEID and APP_NAME, with name omitted when APP_NAME
				// is absent, or JSON null without SERVICEID.
				if(curMenu.has("SERVICEID")) {
					JSONObject appInfo = new JSONObject();
					appInfo.put("id", curMenu.getLong("SERVICEID"));
					if(curMenu.has("APP_NAME")){
						appInfo.put("name", curMenu.get("APP_NAME").toString());		
					}
					 customMenu.put("app", appInfo);
				}
				else {
					customMenu.put("app", JSONObject.NULL);
				}
				// the Tools menu is skipped when it has no options
				if("Tools".equals(customMenu.getString("name"))) {
					// A Tools menu whose options came out empty, such as when the bundled product
					// name matches no case, is dropped from the result.
					if(options == null || options.length() == 0) {
						continue;
					}
				}
				customMenu.put("options", options);
				customMenuArr.put(customMenu);
			}
		}
		return customMenuArr;
	}

	/* constuctOptionsJSON gets the user's locale and builds the options of the Tools menu for the bundled product from the resource bundle
	 */
	private JSONArray constuctOptionsJSON() throws Exception{
		// Labels come from the resource bundle for the current context user's locale. The product
		// name selects one of four fixed lists of eight, three, four or two options; any other
		// name returns an empty array.
		JSONArray optionJSONArr = new JSONArray();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String integratedProductName = DCBundlingUtil.getInstance().getIntegProdName();
		switch(integratedProductName){
			case "Endpoint Central":
				optionJSONArr.put(constuctJSON("Lock", bnd.getString("sdp.admin.dcconfig.lock.title" ), bnd.getString("sdp.admin.dcconfig.lock")));
				optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title" ), bnd.getString("sdp.admin.dcconfig.Restart")));
				optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title" ), bnd.getString("sdp.admin.dcconfig.ShutDown")));
				optionJSONArr.put(constuctJSON("Hibernate", bnd.getString("sdp.admin.dcconfig.Hibernate.title" ), bnd.getString("sdp.admin.dcconfig.Hibernate")));
				optionJSONArr.put(constuctJSON("Chat", bnd.getString("sdp.admin.dcconfig.Chat.title" ), bnd.getString("sdp.admin.dcconfig.Chat")));
				optionJSONArr.put(constuctJSON("System Manager", bnd.getString("sdp.admin.dcconfig.sysmanager.title" ), bnd.getString("sdp.admin.dcconfig.sysmanager")));
				optionJSONArr.put(constuctJSON("Standby", bnd.getString("sdp.admin.dcconfig.StandBy.title" ), bnd.getString("sdp.admin.dcconfig.StandBy")));
				optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title" ), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
				break;
			case "Patch Manager Plus":
				optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title" ), bnd.getString("sdp.admin.dcconfig.Restart")));
				optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title" ), bnd.getString("sdp.admin.dcconfig.ShutDown")));
				optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title" ), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
				break;	
			case "Remote Access Plus":
				optionJSONArr.put(constuctJSON("Chat", bnd.getString("sdp.admin.dcconfig.Chat.title" ), bnd.getString("sdp.admin.dcconfig.Chat")));
				
				optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title" ), bnd.getString("sdp.admin.dcconfig.ShutDown")));
				optionJSONArr.put(constuctJSON("System Manager", bnd.getString("sdp.admin.dcconfig.sysmanager.title" ), bnd.getString("sdp.admin.dcconfig.sysmanager")));
				optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title" ), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
				break;	
			case "Vulnerability Manager Plus":
				optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title" ), bnd.getString("sdp.admin.dcconfig.Restart")));
				optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title" ), bnd.getString("sdp.admin.dcconfig.ShutDown")));
				
				break;

		}

		return optionJSONArr;
	}

	/**
	 * Builds one Tools option as {name, tool_tip, display_value}.
	 */
	private JSONObject constuctJSON(String name, String toolTip, String displayValue){
		JSONObject optionObj = new JSONObject();
		optionObj.put("name", name);
		optionObj.put("tool_tip", toolTip);
		optionObj.put("display_value", displayValue);
		return optionObj;
	}

	/**
	 * Returns true if PR link can displayed for SR
	 * @param personalityDO
	 * @return
	 * @throws Exception
	 */
	private boolean canShowPRLink(DataObject personalityDO) throws Exception
	{
		// True only for a pending service request whose APPR_STATUSID is null or names Approved;
		// an unknown id looks up as None and yields false.
		boolean canShowPRLink = false;

		Row woRow = personalityDO.getFirstRow("WorkOrder");
		Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
		if(isServiceRequest){
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			Long statusID = (Long) wosRow.get("STATUSID");
			Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
			if(isPending){
				Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
				if(apprStatusID != null){
					String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
					canShowPRLink = "Approved".equals(apprStatusName);
				}
				else{
					canShowPRLink = true;
				}
			}
		}

		return canShowPRLink;
	}

	/**
	 * Appends {name, method} to the caller's array in place. For add and edit, it also attaches
	 * non_editable_fields, computed afresh on every call through the overridable
	 * getNonEditableFields.
	 */
	public void addEntryForJSONObject(String name, String method, JSONArray requestLinks){
		JSONObject apiLinkJSON = new JSONObject();
		apiLinkJSON.put(NAME, name);
		apiLinkJSON.put(METHOD, method);
		if (METHOD_TO_ADD_NON_EDITABLE_FIELDS.contains(name)) {
			JSONArray non_editable_fields =  this.getNonEditableFields(name);
			apiLinkJSON.put(NON_EDITABLE_FIELD, non_editable_fields);
		}
		requestLinks.put(apiLinkJSON);
	}
	/**
	 * Argument is the link name. Rules use the current context user, not a userId: technicians
	 * lacking AssigningTechnician lose group and technician; lacking SDAdmin and ModifyingDueTime
	 * lose three time fields; lacking ModifyResolution lose resolution. On exception, fields
	 * gathered so far are returned. Example: a technician with only ModifyResolution gets five
	 * fields.
	 */
	protected JSONArray getNonEditableFields(String method){
		JSONArray nonEditableFields = new JSONArray();
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			Boolean isTech = ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()));
			if(("edit".equals(method) || "add".equals(method)) && isTech && !sdUtil.isUserContainsRole("AssigningTechnician")){
				nonEditableFields.put("group");
				nonEditableFields.put("technician");

			}
			if (!(sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("ModifyingDueTime"))){
				nonEditableFields.put("created_time");
				nonEditableFields.put("due_by_time");
				nonEditableFields.put("first_response_due_by_time");
			}
			if (!(sdUtil.isUserContainsRole("ModifyResolution"))) {
				nonEditableFields.put("resolution");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return nonEditableFields;
	}


}
