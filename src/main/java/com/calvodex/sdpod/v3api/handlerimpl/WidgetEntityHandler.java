/*
 * Handles dashboard widget API calls on top of the default entity handling. It adds
 * widget-specific authorization, an audit log entry around plain add, update and delete calls, and
 * dispatch of widget convenience operations. It also provides a cached list of requester list-view
 * filters, site or queue limits on support-group choices, and a bypass of rule validation for
 * table graph searches. isAuthorized can rewrite fields in the request's input bean (graph_type,
 * dashboard_id, is_public), and the rewritten bean stays in the request for the rest of its
 * handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.WidgetConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetEntityHandler extends DefaultEntityHandler
{
	/**
	 * Shared by handleOperation and getAllFilters to record failures at SEVERE level with the full
	 * stack trace.
	 */
	public static Logger logger = Logger.getLogger(WidgetEntityHandler.class.getName());

	public WidgetEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// widgetName stays null for GET and for every convenience operation, so only plain ADD,
		// UPDATE and DELETE calls reach the audit log below.
		String widgetName = null;
		if(request.convenienceOperationName == null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.DELETE))
		{
			if(request.entityId == null) 
			{
				// An add has no id yet, so the name comes from the input JSON under the entity's
				// name key; optString gives an empty string rather than null when "name" is
				// absent, so the audit entry is still written.
				widgetName = request.inputData.getInputJSON().getJSONObject(entity.getName()).optString("name");
			}
			else
			{
				// For update and delete the name is looked up before super.handleAPICall runs, so
				// a delete still has a name to log.
				widgetName = DashBoardUtil.getInstance().getWidgetName(request.entityId.toString());
			}
		}
		super.handleAPICall(request);
		if(widgetName != null)
		{
			// Written only after the base call returns normally; if it throws, no audit entry is
			// made.
			DashBoardUtil.getInstance().addUserAuditLog("dashboard", entity.getName(), request.operation.toString(), widgetName,request.entityId);
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest request) throws Exception
	{
		// The base result must already be true for the widget rules to grant anything; they can
		// only narrow it. Non-widget entities and the "upload" convenience operation keep the base
		// result unchanged.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, request);
		if("widget".equals(request.entity.getName()) && ! "upload".equals(request.convenienceOperationName))
		{
			if(isAuthorized)
			{
				// Reset so that each operation branch must grant explicitly; any operation other
				// than GET, ADD, UPDATE or DELETE ends unauthorized.
				isAuthorized = false;
				Long widgetId = request.entityId;
				long userId = request.userId;
				boolean isPublicOnlyWidget = false;
				if(request.operation == EntityOperation.GET)
				{
					if(widgetId == null)
					{
						// A GET without an id is a list request and keeps the base authorization.
						isAuthorized = true;
					}
					else
					{
						long widgetOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
						boolean isPublicWidget = DashBoardUtil.getInstance().isPublicWidget(widgetId);
						Long dashboardId = ManagerialDashBoardUtil.getInstance().getDashboardId(widgetId);
						// The owner may always read; SDAdmin or SDSiteAdmin may read only when the
						// widget is public.
						if(userId == widgetOwner || ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublicWidget))
						{
							isAuthorized = true;
						}
						else
						{
							if(dashboardId == null)
							{
								// A widget on no dashboard is readable only through the owner or
								// admin check above.
								isAuthorized = false;
							}
							else if(isPublicWidget && "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
							{
								// A public widget on a dashboard is readable by any user whose
								// type is "technician", compared without regard to case.
								isAuthorized = true;
							}
							else if(ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(dashboardId) )
							{
								isAuthorized = true;
							}
							else 
							{
								// Last fallback: readable only if the widget is shared, even when
								// the dashboard is not editable by this user.
								isAuthorized = ManagerialDashBoardUtil.getInstance().isWidgetShared(widgetId);
							}
						}
					}
				}
				else if(request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.ADD)
				{
					// An empty dashboard_id means the widget is not placed on any dashboard; the
					// branches below treat "" that way.
					String newDashboardId = request.inputData.getBeanObjectInInput().getString("dashboard_id");
					EntityBeanObject obj = request.inputData.getBeanObjectInInput();
					Long graphId = obj.optLongObject("graph_type",null);
					if(ServiceDeskUtil.isSCPLicense())
					{
						// Under an SCP license the graph type is replaced by the value
						// getWidgetDefaultGraphTypeID returns for it, including when no graph_type
						// was sent (null).
						graphId = DashBoardUtil.getInstance().getWidgetDefaultGraphTypeID(graphId);
					}
					obj.put("graph_type", graphId);
					String moduleName = obj.optString("module");
					// Any widget of the project module needs the user's default project role to be
					// exactly "Project Admin", for both add and update.
					if("project".equals(moduleName) && !"Project Admin".equals(HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId)))
					{
						return false;
					}
					if(request.operation == EntityOperation.ADD) 
					{
						// An add must name a permitted module; an empty module is refused because
						// isModulePermitted returns false for "".
						if(!isModulePermitted(moduleName))
						{
							return false;
						}
						// An add needs a numeric dashboard_id; an empty or non-numeric value makes
						// Long.parseLong throw.
						boolean allowedToEditDashboard = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashboardId)); 
						if(!allowedToEditDashboard)
						{
							// Falls back to the default helpdesk or project dashboard rule;
							// isPublicOnlyWidget records that the grant came only from this
							// fallback, which the share checks below then require to be public.
							allowedToEditDashboard = checkHelpdeskProjectDashboardPermission(request,Long.parseLong(newDashboardId),userId);
							isPublicOnlyWidget = allowedToEditDashboard;
						}
						if(allowedToEditDashboard)
						{
							// The bean's dashboard_id is blanked after the check, but the local
							// newDashboardId keeps the sent value, so the non-admin share checks
							// below still run.
							obj.put("dashboard_id", "");
							request.inputData.setEntityBeanObject(obj);
							isAuthorized = true;
						}
					}
					else if(request.operation == EntityOperation.UPDATE)
					{

						// On update the module is optional; an empty value skips the module check.
						if(!"".equals(moduleName)) 
						{
							if(!isModulePermitted(moduleName))
							{
								return false;
							}
						}
						boolean allowedToEditDashboard = false;
						boolean allowedToEditWidget = false;
						// Four cases follow: no current dashboard, removal from a dashboard, the
						// same dashboard again, or a move to a different dashboard.
						Long existingDashboardId = ManagerialDashBoardUtil.getInstance().getDashboardId(widgetId);
						if(existingDashboardId == null)
						{
							long widgetOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
							boolean isPublicWidget = DashBoardUtil.getInstance().isPublicWidget(widgetId);
							// With no current dashboard, the right to edit the widget follows the
							// same owner or admin-on-public rule as GET.
							allowedToEditWidget = (userId == widgetOwner || ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublicWidget));
							if("".equals(newDashboardId))
							{
								allowedToEditDashboard = true;
							}
							else
							{
								allowedToEditDashboard = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashboardId));
								if(!allowedToEditDashboard) 
								{
									allowedToEditDashboard = checkHelpdeskProjectDashboardPermission(request,Long.parseLong(newDashboardId),userId);
									isPublicOnlyWidget = allowedToEditDashboard;         
								}
							}
							// Unless the fallback granted access, is_public is overwritten from
							// the stored share type. For example, a stored type of "Shared" sets
							// is_public to false whatever the client sent.
							if(!isPublicOnlyWidget)
							{
								String shareType = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
								boolean changeToPublic = "Public".equals(shareType);
								obj.put("is_public", changeToPublic);
								request.inputData.setEntityBeanObject(obj);
							}
						}
						else if("".equals(newDashboardId))
						{
							// Removing a widget from its dashboard needs edit rights on the
							// current dashboard, or the default-dashboard fallback.
							allowedToEditDashboard = true;
							allowedToEditWidget = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(existingDashboardId);
							if(!allowedToEditWidget)
							{
								allowedToEditWidget = checkHelpdeskProjectDashboardPermission(request,existingDashboardId,userId);
								isPublicOnlyWidget = allowedToEditDashboard;
							}
							if(allowedToEditWidget) 
							{   
								long dashShareType = ManagerialDashBoardUtil.getInstance().getDashboardShareType(existingDashboardId);
								// A dashboard share type of 3 or 4 counts as shared for the
								// is_public value below.
								boolean isSharedDashboard = (dashShareType == 3L || dashShareType == 4L);

								String widgetShareType = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
								boolean isSharedWidget = "Public".equals(widgetShareType) || "Shared".equals(widgetShareType);
								// is_public becomes true when either the dashboard or the widget
								// ("Public" or "Shared") is shared, replacing the client's value.
								obj.put("is_public", (isSharedDashboard || isSharedWidget));
								request.inputData.setEntityBeanObject(obj);
							}
						}
						else if(newDashboardId.equals(existingDashboardId.toString()))
						{
							// Keeping the same dashboard leaves widget editing open and needs
							// rights on that dashboard, with the default-dashboard fallback.
							allowedToEditDashboard = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashboardId));
							allowedToEditWidget = true;
							if(!allowedToEditDashboard)
							{
								allowedToEditDashboard = checkHelpdeskProjectDashboardPermission(request,Long.parseLong(newDashboardId),userId);
								isPublicOnlyWidget = allowedToEditDashboard;
							}
						}
						else
						{
							// Moving between two dashboards needs edit rights on both, with no
							// fallback, so isPublicOnlyWidget stays false.
							allowedToEditDashboard = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashboardId));
							allowedToEditWidget = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(existingDashboardId);
						}
						// Both sides must hold for an update.
						isAuthorized = (allowedToEditDashboard && allowedToEditWidget);
					}
					/**
					 * Non-admin users placing a widget on a dashboard are restricted in the share options they may set
					 */
					if (isAuthorized && !"".equals(newDashboardId)) {
						// Runs only when a dashboard was sent; SDAdmin and SDSiteAdmin skip these
						// share limits.
						boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
						if (!isAdmin) {
							JSONObject shareInfo = request.inputData.getBeanObjectInInput().optJSONObject("share_info");
							boolean isPublic = request.inputData.getBeanObjectInInput().optBoolean("is_public");
							if (shareInfo != null) {
								// When share_info is present it must carry shared_to and
								// share_type; org.json's getJSONArray and getString throw if
								// either is missing.
								int sharedToSize = shareInfo.getJSONArray("shared_to").length();
								String shareType = shareInfo.getString("share_type");
								// A non-admin may not share to anyone or use any type but
								// "Private". For example, shared_to with 2 entries or share_type
								// "Public" denies.
								if (sharedToSize > 0 || !"Private".equals(shareType)) {
									isAuthorized = false;
								}
								if (isPublicOnlyWidget) {
									// A fallback grant overrides the check above: with an empty
									// shared_to, share_type "Public" and is_public true, the
									// result is true.
									isAuthorized = isPublic && "Public".equals(shareType);
								}
							}
							else if (isPublicOnlyWidget) {
								// A fallback grant needs share_info; without it the request is
								// denied.
								isAuthorized = false;
							}
							// Without a fallback grant, is_public true is refused even when
							// share_info passed.
							if (isPublic && !isPublicOnlyWidget) {
								isAuthorized = false;
							}
						}
					}
				}
				else if(request.operation == EntityOperation.DELETE)
				{
					// Delete uses only owner or admin-on-public rights, with no dashboard check; a
					// null widgetId fails on unboxing in the getWidgetOwner call.
					long widgetOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
					boolean isPublicWidget = DashBoardUtil.getInstance().isPublicWidget(widgetId);
					if(widgetOwner == userId || ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublicWidget))
					{
						isAuthorized = true;
					}
				}
			}
		
		}
		return isAuthorized;
	}
	private boolean isModulePermitted(String moduleName) throws Exception 
	{
		// Null and empty module names are refused; "task" is always allowed without further
		// lookup.
		if(moduleName == null || "".equals(moduleName))
		{
			return false;
		}
		else if("task".equals(moduleName))
		{
			return true;
		}
		else if(moduleName.startsWith("cm_"))
		{
			// Custom module names beginning with "cm_" pass only when custom modules are enabled
			// and a web-tab custom module has exactly that name.
			if (CustomModuleUtil.isCustomModuleEnabled()) {
				List<SDModule> customModules = SDModuleUtil.getWebTabCustomModules(false);
				for (SDModule module : customModules) {
					if (moduleName.equals(module.getName())) {
						return true;
					}
				}
			}
			return false;
		}

		JSONArray modules = ServiceDeskUtil.getInstance().getModulesJson(null, false);
		if("request_maintenance".equals(moduleName))
		{
			// "request_maintenance" is matched under the id "maintenance".
			moduleName = "maintenance";
		}
		int moudleCount = modules.length();

		for (int i=0 ; i<moudleCount ; i++)
		{
			JSONObject module = modules.getJSONObject(i);
			// The match is by substring, not equality: a module id containing the name passes. For
			// example, "request" matches an id "requests".
			if(module.optString("id").indexOf(moduleName) != -1)
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean checkHelpdeskProjectDashboardPermission(APIRequest request, long dashboardId, long userId) throws Exception
	{
		// An SDCo-ordinator may place widgets on the default dashboard named "Dashboard1".
		if(request.isUserInRole("SDCo-ordinator"))
		{
			long helpdeskDashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId("Dashboard1");
			if(helpdeskDashboardId == dashboardId)
			{
				return true;
			}
		}

		// A user whose default project role is "Project Admin" may place widgets on the default
		// dashboard named "ProjectHome".
		if("Project Admin".equals(HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId)))
		{
			long projectDashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId("ProjectHome");
			if(projectDashboardId == dashboardId)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		EntityOperation entityOperation = apiRequest.operation;
		APIResult result = null;
		try
		{
			Long userID=apiRequest.userId;
			// Convenience operations are dispatched here only when input data is present; all
			// other calls go to the default handling.
			if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null)
			{
				// The first three convenience operations run without the request-viewing role
				// check below.
				if("table_graph_data".equalsIgnoreCase(apiRequest.convenienceOperationName))
				{
					result = WidgetConvenienceOpUtil.getInstance().getTableGraphData(apiRequest);
				}
				else if("get_removed_widgets".equalsIgnoreCase(apiRequest.convenienceOperationName))
				{
					result = WidgetConvenienceOpUtil.getInstance().getRemovedTableGraphWidgets(apiRequest);
				}
				else if("get_request_user_filters".equalsIgnoreCase(apiRequest.convenienceOperationName))
				{
					result = getAllFilters(apiRequest);
				}
				
				else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userID) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests") || (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() < 0  && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
				{
					// By Java precedence the guard reads (ViewRequests role and Requests module
					// enabled) or (MDH setup, helpdesk below 0 and SDOrgAdmin role); failing it
					// throws 4002.
					if("widget_data".equalsIgnoreCase(apiRequest.convenienceOperationName))
					{
						Long widgetID = apiRequest.entityId;
						String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetID.toString());
						boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
						// The three OLA widget names are served only in a technician API context;
						// others get error 4002.
						if(("OLAViolatedRequests".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName) || "OLAViolationByGroup".equals(widgetName)) && !(isTechnician))
						{
							throw new SDPAPIException(4002);
						}
						result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(apiRequest, widgetName,isTechnician);
					}
					else if("widget_support_group".equalsIgnoreCase(apiRequest.convenienceOperationName))
					{
						result = WidgetConvenienceOpUtil.getInstance().getUniqueSupportGroup(apiRequest);
					}
					else
					{
						// Unrecognised convenience names that pass the guard fall through to the
						// default handling.
						return super.handleOperation(apiRequest);
					}
				}

				else
				{
					throw new SDPAPIException(4002);
				}
			}
			else
			{
				result = super.handleOperation(apiRequest);
			}
			return result;
		}
		catch(Exception e)
		{
			// Every failure is logged; SDPAPIException is rethrown unchanged, and any other
			// exception becomes error 4004.
			logger.log(Level.SEVERE, e.getMessage(),e);
			if(e instanceof SDPAPIException)
			{
				throw e;
			}
			throw new SDPAPIException(4004);
		}
	}	

	private APIResult getAllFilters(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse("widget");
		JSONArray filters = new JSONArray();
        try{
			// Only the first page (start index 1) is filled; any later page returns an empty list,
			// so all filters arrive in one page.
			if(apiRequest.inputData.listInfoObj.getStartIndex() == 1){
				DataObject filterDO = getRequesterDefaultListViewFilters();
				Iterator filtersItr;
				Rule rule = apiRequest.inputData.listInfoObj.getSearchRule();
				if(rule != null) {
					SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
					// The search rule is turned into a criteria through the list_view_filter
					// entity and applied in memory to the cached rows.
					Criteria nameIdCriteria = rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this,
							Entity.getByName("list_view_filter"),
							sq,
							new EntityDOHolder(Entity.getByName("list_view_filter"),(JSONObject) null,null)));
					filtersItr = filterDO.getRows("CustomFilterDetails", nameIdCriteria);
				}else{
					filtersItr = filterDO.getRows("CustomFilterDetails");
				}
				SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
				while(filtersItr.hasNext()){
					Row filterRow = (Row) filtersItr.next();
					String internalName = filterRow.getString("INTERNALNAME");
					String filterId = filterRow.get("FILTERID").toString();
					String filterName = filterRow.getString("FILTERNAME");
					int scope = filterRow.getInt("SCOPEID");
					JSONObject filter = new JSONObject();
					filter.put("id" , filterId);
					// Each filter name is used as a resource bundle key, followed by the localized
					// user label in parentheses.
					filter.put("display_name" , bnd.getString(filterName)+ " ("+bnd.getString("sdp.helpdesk.common.user")+")");
					filter.put("scope" , scope);
					filter.put("internal_name" , internalName);
					filters.put(filter);
				}
			}
			ListInfo listInfo = new ListInfo();
			// The total count is the number of filters returned, since nothing is paged.
			listInfo.setTotalCount(filters.length());
			lr = new ListResponse("request_user_filters",filters, listInfo, em,  filters.length(), false);
		}catch(Exception ex){
			ex.printStackTrace();
			// A failure is recorded in the messages and an empty response is returned instead of
			// throwing.
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(),ex);
		}
		return new APIResult(lr);
	}

	private DataObject getRequesterDefaultListViewFilters() throws Exception {
        // The result is cached under one fixed key and built only when the cache returns null.
        DataObject filterDO = (DataObject) CacheUtil.getFromCache("REQUESTER_LISTVIEW_FILTERS");
        if (filterDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
            sql.addSelectColumn(new Column("CustomFilterDetails", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails", "FILTERID"), true));

			// 0 = equal, 11 = pattern contains
			Criteria moduleCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), "request", 0);
			// Only rows whose CREATEDBY is 1 are kept, together with the request module and an
			// internal name containing "Requester".
			Criteria systemFiltersCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"),Long.valueOf(1L), 0);
			Criteria requesterCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"),"Requester", 11);
			sql.setCriteria(moduleCriteria.and(systemFiltersCriteria).and(requesterCriteria));
            filterDO = DataAccessUtil.getInstance().get(sql);
            // The cached object is registered with the CustomFilterDetails table name.
            CacheUtil.addToCache("REQUESTER_LISTVIEW_FILTERS", filterDO, Arrays.asList(new String[]{"CustomFilterDetails"}));
        }
        return filterDO;
    }

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,
			Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception{
		// Only the support_group field has its allowed values narrowed here; every other field
		// passes straight to the base method.
		if("support_group".equals(referringField.getName())){
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
				// Site criteria are adjusted only when both input JSON and list info are present.
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
			}
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
				// Users with scoped or queue request viewing are limited to queues tied to the
				// current user in Queue_Technician, using comparator 8 against that subquery.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
					subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
					Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), MDHUsers.getInstance().getUserId(), 0);
					subQuery.setCriteria(criteria);
					DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN",subQuery);
					Criteria queueDefinitionQueueIDCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, 8);//criteria valid for group
					baseCrit = queueDefinitionQueueIDCriteria.and(baseCrit);
				} else {
					// Other site-restricted users get the site criteria on QueueDefinition.SITEID
					// merged into the base criteria.
					baseCrit = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition", "SITEID"), baseCrit);
				}
			}
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringEntityId,referringField,referEntJSON,currentValueInDB,apiRequest);
	}

	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		// For table_graph_data searches no validator is returned, so search criteria rules get
		// none from here.
		if("search_criteria".equals(ruleContext) && "table_graph_data".equals(APIContext.getURIContext().convenienceOperationName)){
			return null;
		}
		return super.getRuleValidatorInstance(entityForRule,field,currentBean,ruleContext);
	}
}
