/*
 * Serves the REST API for tasks, both at /tasks and nested under parent modules such as requests,
 * projects and milestones, by overriding hook methods of the generic dynamic-entity handler.
 * handleOperation routes the convenience operations (trigger, organize, close, upload, module) and
 * checks each against per-parent CommonUtil configuration before the inherited edit or handling
 * runs. History writes either record task history directly or hand the computed diffs to the
 * parent's handler, and project or milestone parents switch history reads to the ProjectHistory
 * tables. Listing, filtering, sorting and metadata are adjusted, notably pairing owner and group
 * with marked_owner and marked_group when a global config flag is on. Per-request state flows
 * through APIContext's current request and its transient values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WorkFlowInstanceHandler lets workflows build task URLs through getAPIURLPath and
 * evaluate the completed signal through checkSignalMatch.
 */
public class TaskHandler extends DynamicEntityHandler implements WorkFlowInstanceHandler {

	/**
	 * Used only by checkSignalMatch to log failures while matching a signal.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(TaskHandler.class.getSimpleName());

	public TaskHandler(Entity entity) {
		super(entity);

		loadUnimportableImportFields();
	}

	/**
	 * Adds module-level gating before the inherited role check: comments (unless checking the
	 * tuple limit), base worklogs and uploads are refused outright when the parent module's task
	 * configuration does not support them. For example, a comment call under /requests looks up
	 * the entity's plural name under "sub_entities" for the module resolved from "requests", while
	 * an upload looks up "attachments" under "fields".
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// getTransientValue returns an Object, so the null test comes before the cast; a missing
		// flag counts as false.
		boolean forTupleLimit = apiRequest.getTransientValue("forTupleLimit") != null
				&& (boolean) apiRequest.getTransientValue("forTupleLimit");

		if ((!forTupleLimit && "comment".equals(apiRequest.entity.getName()))
				|| "base_worklog".equals(apiRequest.entity.getName())
				|| "upload".equals(apiRequest.convenienceOperationName)) {
			String fieldName = apiRequest.entity.getPluralName();
			String categoryName = "sub_entities";

			if ("upload".equals(apiRequest.convenienceOperationName)) {
				fieldName = "attachments";
				categoryName = "fields";
			}

			// The module comes from the first path token, so the check always uses the top-level
			// module even for deeper nested paths.
			if (!CommonUtil.getInstance().isConfigSupported(fieldName, categoryName,
					SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath).getName(),
					"tasks")) {
				return false;
			}
		}
		// The organize branch of handleOperation calls this with the request's authInfo, which can
		// be null; a fresh AuthInfo built from the entity and operation gives the superclass
		// something to evaluate.
		if (authInfo == null && "organize".equals(apiRequest.convenienceOperationName)) {
			authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation, false);
		}
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
	}

	private static void loadUnimportableImportFields() {
	}

	/**
	 * True exactly when the navigation path has a level above the direct parent.
	 */
	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return navigationInfo.getGrandParentInfo() != null;
	}

	/**
	 * For a requester under an MSP license, the account thread-local is set to 0 while the
	 * superclass builds the criteria, so its account-based scoping is left out. The previous id is
	 * put back before returning so later code on the same thread still sees the caller's account.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		if (ServiceDeskUtil.isMSPLicense() && "Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
			Long accId = AccountThreadLocal.getAccountId();
			AccountThreadLocal.setAccountId(0L);
			Criteria crit = super.getSearchCriteria(input, sq);
			AccountThreadLocal.setAccountId(accId);
			return crit;
		}
		return super.getSearchCriteria(input, sq);
	}

	/**
	 * Produces an object with one key, the entity name, holding the entity's partial data, e.g.
	 * {"task": {...}} for the task entity.
	 */
	protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
		JSONObject additionalInfo = new JSONObject();
		return additionalInfo.put(this.getEntity().getName(), getPartialData(entityId));
	}

	/**
	 * Decides whether task history is written here or only computed. Edits under a dynamic parent
	 * go straight to the superclass. Under a project or milestone, or when TaskUtil says to skip,
	 * no history row is written here, but the field diffs (including HTML field changes) are still
	 * returned so propagateHistoryToParent can record them on the parent.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		boolean handleHistory = true;

		if (info != null) {
			if (operation.equals("edit") && info.getParentEntity().isDynamicEntity()) {
				return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
			}

			String parent = info.getParentEntity().getName();

			handleHistory = !("project".equals(parent) || "milestone".equals(parent));
		}
		if (TaskUtil.getInstance().isHistoryTobeSkipped(this.getEntity(), operation, olddo, newdo)) {
			handleHistory = false;
		}
		// Runs before either branch so the written history, or the caller of the returned diffs,
		// sees the assign or pickup name rather than a plain edit when TaskUtil detects one from
		// the old and new beans.
		operation = TaskUtil.getInstance().checkAssignOrPickup(operation, newBean, oldBean, newdo);

		if (handleHistory) {
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		} else {
			List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
			return historyDiffValues;
		}

	}

	/**
	 * Forwards a task change to the parent's history only when the parent entity keeps history and
	 * also keeps sub-entity history. Adds and deletes under a dynamic parent use the inherited
	 * path; otherwise the operation name is resolved here and sent to the parent handler, with
	 * milestone changes recorded through the project handler.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded()
				&& info.getParentEntity().isSubEntityHistoryNeeded()) {
			if ((operation.equals("add") || operation.equals("delete")) && info.getParentEntity().isDynamicEntity()) {
				super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj,
						entityIDMap, additionalInfo);
				return;
			}

			// The map is copied into a LinkedHashMap before this task's id is added under the
			// entity name, so the caller's map is left unchanged and insertion order is kept.
			if (!entityIDMap.containsKey(this.getEntity())) {
				Map tmp = new LinkedHashMap();
				tmp.putAll(entityIDMap);
				entityIDMap = tmp;
				entityIDMap.put(this.getEntity().getName(), (Long) id);
			}
			EntityBeanObject oldBean = null;

			// The old bean is only present when authorization stored one; without it TaskUtil
			// compares against null.
			if (APIContext.getAPIRequest().authInfo != null) {
				oldBean = APIContext.getAPIRequest().authInfo.oldBean;
			}

			operation = TaskUtil.getInstance().checkAssignOrPickup(operation,
					APIContext.getAPIRequest().inputData.getCurrentBeanObject(),
					oldBean, childDO);

			String transfomedOperationName = getOperationNameForHistory(this.getEntity(), operation, entityIDMap);

			APIHandler handler = info.getParentEntity().getHandlerInstance();

			if ("milestone".equals(info.getParentEntity().toString())) {
				handler = Entity.getByName("project").getHandlerInstance();
			}

			// Updates reach the parent only for project or milestone parents whose handler is a
			// PreDefaultEntityHandler; updates under other parents are not propagated by this
			// method.
			if (!operation.equals("add") && !operation.equals("delete")) {
				if (handler instanceof PreDefaultEntityHandler && ("project".equals(info.getParentEntity().getName())
						|| "milestone".equals(info.getParentEntity().getName()))) {

					((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(),
							this.getEntity(), transfomedOperationName, desc, historyDiffValues, childDO, entityIDMap,
							null);

				}
			} else {
				// Adds and deletes reach any parent whose handler is a DefaultEntityHandler,
				// carrying the partial child object rather than field diffs.
				if (handler instanceof DefaultEntityHandler) {
					((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(),
							this.getEntity(), transfomedOperationName, desc, partialObj, childDO, entityIDMap);
				}
			}
		}
	}

	/**
	 * Builds the history operation name from the child entity and the ids collected along the
	 * path. Under base_task a comment operation is prefixed, e.g. "add" becomes "comment_add",
	 * before the superclass resolves it. Elsewhere, task descendants get TaskUtil's transformed
	 * name plus "task", and comments get the transformed name, "task" when this entity's id is in
	 * the map, and then "Comment".
	 */
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		String entityName = entityObj.getName();

		if ("base_task".equals(entityName) || entityIDMap.containsKey("base_task")) { // NO I18N
			if (entityName.equals("comment")) {
				operation = entityName + "_" + operation;
			}
			return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
		} else {
			String operationName = operation;
			if (entityObj.isDescendantOf(Entity.getByName("base_task"))) {
				operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				operationName += "task";
			} else if ("attachment".equals(entityName)) {
				// Any operation containing "add" becomes "ADD", every other one "DELETE";
				// operationName was captured earlier, so without one of the five task keys the
				// original operation string is returned unchanged.
				operation = operation.contains("add") ? "ADD" : "DELETE";
				if (entityIDMap.containsKey("request_task")
						|| entityIDMap.containsKey("change_task")
						|| entityIDMap.containsKey("problem_task")
						|| entityIDMap.containsKey("task")
						|| entityIDMap.containsKey("release_task")) {
					// For example, adding an attachment with "request_task" in the map yields
					// "ADD_TaskAttachment".
					operationName = operation + "_TaskAttachment"; // NO I18N
				}
			} else if ("comment".equals(entityName)) {
				operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				if (entityIDMap.containsKey(this.getEntity().getName())) {
					operationName += "task";
				}
				operationName += "Comment";
				return operationName;
			}
			return operationName;
		}
	}

	/**
	 * Maps a field to the name stored in history diff rows. Tags use the inherited mapping and
	 * dynamic fields their own name, and both checks come before the entity-name checks so they
	 * win for task fields too. Task entities use TaskUtil's key, attachment names are stored as
	 * "FileName" (read back as "name" in transformHistoryDiffRow), worklog fields by field name,
	 * and comment content as "Comments".
	 */
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		String entityName = field.getEntity().getName();
		String columnName = field.getColumnName();

		if ("tags".equals(field.getName())) {
			return super.getColumnNameForHistoryDiff(field);
		}
		if (field.isDynamicField()) {
			return field.getName();
		}

		if (entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		} else if ("attachment".equals(entityName)) {
			if ("ATTACHMENTNAME".equals(columnName)) {
				columnName = "FileName";
			}
		} else if (field.getEntity().isDescendantOf(Entity.getByName("base_worklog"))
				|| "base_worklog".equals(entityName)) {
			columnName = field.getName();
		} else if ("comment".equals(entityName) && field.getName().equals("content")) {
			columnName = "Comments";
		}
		return columnName;
	}

	/**
	 * Builds diffs for a child add or delete from its partial object. Attachments lose their id
	 * before the inherited diffing so it is not recorded, while a task dependency yields exactly
	 * two diffs, DependencyId and DependencyTitle, each with a null old value. A null partial
	 * object yields an empty list.
	 */
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj,
			DataObject childDO) throws JSONException, Exception {
		if (partialObj != null) {
			if ("attachment".equals(partialObj.getEntityOrRelationName())) {
				partialObj.remove("id");
			} else if ("task_dependency".equals(entityObj.getName())) {
				List<FieldDiff> fieldDiffs = new ArrayList<>();
				fieldDiffs.add(new FieldDiff("DependencyId", null, partialObj.getId()));
				fieldDiffs.add(new FieldDiff("DependencyTitle", null, partialObj.getString("title")));
				return fieldDiffs;
			}
			return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);

		}
		return new ArrayList(); // returns empty list
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);

		List<String> neededFields = input.getRequiredFields();

		if (neededFields != null) {
			// Estimated effort is derived from the hours, minutes and days columns, so all three
			// are selected whenever it is requested.
			if (neededFields.contains("estimated_effort")) {
				addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "hours"));
				addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "minutes"));
				addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "days"));
			}
			// actual_end_time is added only when it was not asked for itself, so the column is
			// never selected twice.
			if (neededFields.contains("scheduled_end_time") && !neededFields.contains("actual_end_time")) {
				addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "actual_end_time"));
			}
		}

	}

	/**
	 * Narrows the allowed values offered for owner and group fields of a task. The parent module
	 * is taken from the grandparent level when there is one, otherwise from the direct parent.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId,
	    																Field referringField, Object referEntData,
	    																Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
	    															throws Exception{
		String fieldName = referringField.getName();

		String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();

		if(apiRequest.navigationInfo.getGrandParentInfo()!=null) {
			parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
		}

		if("owner".equals(fieldName) || "marked_owner".equals(fieldName)) {
			boolean isCustomModule = ((SDModule) (Object) Entity.getByName(parentEntity)).isCustomModule();
			Long groupID = null;

			// validating group ID to filter owners by that group.
			JSONObject inputJSON = ("allowed_values".equals(apiRequest.convenienceOperationName)) ?
							apiRequest.inputData.getInputJSON() : apiRequest.inputData.getCurrentBeanObject();

			if(inputJSON != null) {
				JSONObject groupJSON =  inputJSON.optJSONObject("group");
				// An absent or null "group" makes optJSONObject return null, which JSONObject.NULL
				// treats as equal, so marked_group is read instead.
				groupJSON = JSONObject.NULL.equals(groupJSON) ? inputJSON.optJSONObject("marked_group") : groupJSON;
				// optLong yields 0 when the group object has no id, so groupID is non-null
				// whenever a group object exists.
				groupID = (groupJSON != null) ? groupJSON.optLong("id") : null;
			}

			if(groupID != null) {
				// Owners are restricted to the user ids that key the queue's technician table,
				// e.g. group 7 limits the list to technicians mapped to queue 7.
				Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
				cri = cri.and(new Criteria(Column.getColumn("AaaUser","USER_ID"), technicians.keySet().toArray(), 8));
			}
			else {
				// Without a group, the owner filter comes from the module's "owner_criteria"
				// configuration, which also receives the join list and whether the module is
				// custom.
				cri = CommonUtil.getInstance().getCriteriaFromConfig("owner_criteria", parentEntity, "tasks", referEnt, cri, apiRequest, isCustomModule, joins);
			}
		}
		else if("group".equals(fieldName) || "marked_group".equals(fieldName)) {
			// Group fields always use the "group_criteria" configuration, with no custom-module
			// flag and no joins.
			cri = CommonUtil.getInstance().getCriteriaFromConfig("group_criteria", parentEntity, "tasks", referEnt, cri, apiRequest, false, null);
		}
		return cri;
	}

	/**
	 * Decides whether a field appears in task metadata by building a removal list that depends on
	 * the parent and on the context parameter. The list_view_filter context returns early with its
	 * own rules and never reaches the configuration check further down. Every other path ends with
	 * the inherited decision combined with the removal list.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		JSONObject inputJson = inputData.getInputJSON();
		String fieldName = field.getName();
		ArrayList removeFromMetaInfo = new ArrayList<>(
				Arrays.asList("request", "problem", "project", "milestone", "change", "release", "site", "marked_group",
						"marked_owner", "overdue", "associated_entity", "link", "comments", "estimated_effort_hours",
						"due_by_time", "estimated_effort_minutes", "estimated_effort_days", "created_date", "has_attachments"));
		if (parentInfo != null) {

			String viewName = parentInfo.getParentEntity().getName();

			if (viewName != null) {
				// Under a project, milestone stays visible while index and group are hidden; under
				// a milestone only group is added.
				if ("project".equals(viewName)) {
					removeFromMetaInfo.add("index");
					removeFromMetaInfo.add("group");
					removeFromMetaInfo.remove("milestone");
				} else if ("milestone".equals(viewName)) {
					removeFromMetaInfo.add("group");
					removeFromMetaInfo.remove("milestone");
				}
			}
		} else {
			// Standalone tasks hide index but show associated_entity and link, which are hidden
			// under a parent.
			removeFromMetaInfo.add("index");
			removeFromMetaInfo.remove("associated_entity");
			removeFromMetaInfo.remove("link");

		}

		if (inputJson != null) {

			String forStr = inputData.getContextParam();

			if ("list_view_filter".equals(forStr)) {
				ArrayList<String> exceptions = new ArrayList<>(Arrays.asList("request","problem","project","milestone","change","release","id","email_before","index","estimated_effort_days","estimated_effort_hours","estimated_effort_minutes","comments","worklogs","escalated","overdue","due_by_time","link","description"));
				try {
					if (fieldName.equals("site") && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
						return false;
					}
					// Web clients with IncludeMarkedOwnerByDefault set also drop marked_owner and
					// marked_group from the filter fields, since owner and group filters then
					// cover them.
					if(APIContext.getAPIRequest().isFromWebClient() && Boolean.parseBoolean(GlobalConfigUtil.getInstance()
							.getGlobalConfigValue("IncludeMarkedOwnerByDefault", "Task"))) {
						exceptions.addAll(Arrays.asList("marked_owner","marked_group"));
					}
				} catch (Exception e) {

				}
				// && binds tighter than ||, so "site" is shown whenever sites are enabled,
				// whatever the inherited check says; other fields need the inherited check and
				// must not be in the exception list.
				return fieldName.equals("site") || super.includeFieldInMetainfo(field, inputData, parentInfo)
						&& ((exceptions.indexOf(fieldName) == -1));
			} else if ("history".equals(forStr)) {
				removeFromMetaInfo.addAll(
						Arrays.asList("group", "days", "hours", "minutes", "template", "index", "id",
								"created_time", "milestone", "type", "email_before", "technician", "created_by",
								"site", "percentage_completion", "additional_cost", "estimated_effort",
								"dependencies", "task_type", "udf_fields", "link", "associated_entity", "tags"));
			} else if ("import".equals(forStr)) {
				removeFromMetaInfo.add("tags");
			} else if ("sdp_action".equals(forStr)) {

				// For sdp_action only fields the action can set remain: read-only, non-editable
				// and identifier fields are dropped along with email_before and tags.
				if ("email_before".equals(field.getName()) || "tags".equals(field.getName())
						|| field.isReadOnly() || !field.isEditable() || field.isIdentifier()) {
					return false;
				}
			} else if ("form".equals(forStr)) {
				removeFromMetaInfo.add("group");
			}

		}

		try {
			String[] supportedFields = new String[] { "tags", "email_before", "group", "attachments" };
			// Without navigation the configuration is looked up for "task".
			String parentEntity = parentInfo != null ? parentInfo.getParentEntity().getName() : "task";

			// Tags, email_before, group and attachments are hidden when the parent module does not
			// support them as fields, and index is hidden when the module does not support the
			// organize operation.
			if ((Arrays.stream(supportedFields).anyMatch(i -> i.equals(fieldName))
					&& !CommonUtil.getInstance().isConfigSupported(fieldName, "fields", parentEntity, "tasks")) ||
						( "index".equals(fieldName) && !CommonUtil.getInstance().isConfigSupported("organize", "operations", parentEntity, "tasks"))) {
				removeFromMetaInfo.add(fieldName);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo)
				&& !removeFromMetaInfo.contains(field.getName());
	}

	/**
	 * Handles task convenience operations before falling back to the inherited handling. Every
	 * named operation first passes validateEntityOperationMapping. UPDATE operations either run
	 * their own work (trigger, organize, close's status change) and then share one edit, or leave
	 * early; the module operation returns the modules a task can be associated with.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// Without navigation the parent name is null, which skips module validation and makes
		// organize fail with 4002.
		String parentEntityName = navigationInfo != null?navigationInfo.getParentEntity().getName():null;

		TaskUtil taskUtil = TaskUtil.getInstance();

		if (convenienceOperationName != null) {
			validateEntityOperationMapping(parentEntityName, convenienceOperationName, apiRequest);
			if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
				switch (convenienceOperationName) {
					case "trigger": {
						taskUtil.triggerTask(apiRequest, getInputIds(apiRequest));
						break;
					}
					case "organize": {
						if (parentEntityName != null && !parentEntityName.equalsIgnoreCase("project") && isAuthorized(apiRequest.authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest)) {
							// Organize returns TaskUtil's result directly and never runs the
							// shared edit below; project-level organize is refused.
							return taskUtil.organizeTask(apiRequest);
						}
						throw new SDPAPIException(4002);
					}
					case "close": {
						StatusBean statusBean = (StatusBean) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", apiRequest.entity.getFieldByName("status"), EntityOperation.UPDATE);
						JSONObject taskInputData = new JSONObject().put("status", statusBean);
						// The whole input is replaced, so close writes only the status resolved
						// from the closed-status placeholder and drops any other fields in the
						// body.
						apiRequest.inputData = new InputData(taskInputData, apiRequest.entity, getInputIds(apiRequest), false);
						break;
					}
					case "upload": {
						return super.handleOperation(apiRequest);
					}
					case "mark" :
					case "assign" :
					default : break;
				}
				// Trigger, close, mark, assign and any unlisted update name reach here and edit
				// the task with whatever input is now on the request.
				super.edit(apiRequest);
				APIResult apiResult = new APIResult(apiRequest.er);
				apiResult.removeInternalFields(apiRequest.entity);
				return apiResult;
			}
			if ("module".equals(convenienceOperationName)) {
				if (!ServiceDeskUtil.getInstance().isTechnician()) {
					throw new SDPAPIException(4002);
				}
				// Answers the lookup whose href getMetaInfoFor points at /tasks/module for
				// list-view filters; non-technicians get 4002.
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_entity");
				er.setData(taskUtil.getAllowedModules());
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
		}

		return super.handleOperation(apiRequest);
	}

	/**
	 * Applies only under a parent, only to trigger, mark and organize, and never to the system
	 * user; an operation the parent module's task configuration does not list raises 4007.
	 */
	protected void validateEntityOperationMapping(String parentEntityName, String operationName, APIRequest apiRequest) throws Exception {
		if (parentEntityName != null && ("trigger".equals(operationName) || "mark".equals(operationName)
				|| "organize".equals(operationName))
				&& !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			if (!CommonUtil.getInstance().isConfigSupported(operationName, "operations", parentEntityName, "tasks")) {
				throw new SDPAPIException(4007);
			}
		}
	}

	/**
	 * Adjusts inherited metadata. With no context parameter, percentage_completion and
	 * estimated_effort become non-searchable and link, when present, non-searchable and
	 * non-sortable; getJSONObject throws if either of the first two is missing.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);

		JSONObject fields = metaInfo.getJSONObject("fields");
		JSONObject percentage_completion,link,estimated_effort;
		if (apiRequest.inputData.getContextParam() == null) {
			percentage_completion = fields.getJSONObject("percentage_completion");
			link = fields.optJSONObject("link");
			estimated_effort = fields.getJSONObject("estimated_effort");

			percentage_completion = percentage_completion.put("searchable", false);
			estimated_effort = estimated_effort.put("searchable", false);
			if(link != null){
				link = link.put("searchable", false);
				link = link.put("sortable", false);
				fields.put("link", link);
			}
			fields.put("percentage_completion", percentage_completion);
			fields.put("estimated_effort", estimated_effort);
		}
		// For list-view filters, estimated_effort is removed and associated_entity becomes a
		// lookup served by the module operation.
		if (apiRequest.inputData != null && "list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			fields.remove("estimated_effort");
			JSONObject associated_entity = fields.getJSONObject("associated_entity");
			associated_entity.put("href", "/tasks/module");
			associated_entity.put("type", "lookup");
			// A missing config value parses as false, so marked_owner and marked_group keep their
			// own lookups unless the flag is explicitly true.
			if(!Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IncludeMarkedOwnerByDefault", "Task"))){
				JSONObject marked_owner = fields.getJSONObject("marked_owner");
				marked_owner.put("href", "/tasks/owner");
				JSONObject marked_group = fields.getJSONObject("marked_group");
				marked_group.put("href", "/tasks/group");
			}
		}

		return metaInfo;
	}

	/**
	 * Only project and milestone parents get the ProjectHistory and ProjectHistoryDiff table
	 * names; for every other case null is returned.
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
		if (navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project") || navigationInfo.getParentEntity().getName().equals("milestone"))) {
			Map<String, String> historyTablesMap = new HashMap<>();
			historyTablesMap.put("historyDiffTable", "ProjectHistoryDiff");
			historyTablesMap.put("historyTable", "ProjectHistory");

			return historyTablesMap;
		}
		return null;
	}

	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		// ProjectHistoryUtil may modify the list input before the inherited criteria are built
		// from it.
		ProjectHistoryUtil.getInstance().modifyHistoryFilterCriteria(entity, input);
		return super.getHistoryFilterCriteria(input, entityId, navigationInfo);
	}

	/**
	 * Under a project or milestone, history is read from ProjectHistory joined to
	 * ProjectHistoryDiff on HISTORYID and to the task's identifier table through the entity's
	 * history foreign-key column; tableList is not used in that branch.
	 */
	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
		if (navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project")
				|| navigationInfo.getParentEntity().getName().equals("milestone"))) {

			SelectQuery selectQuery = new SelectQueryImpl(new Table("ProjectHistory"));

			Join join1 = new Join("ProjectHistory", "ProjectHistoryDiff", new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, 1);

			Field field = EntityFields.getIdentifierField(this.getEntity());

			Join join2 = new Join("ProjectHistory", field.getTableName(), new String[] { this.getEntity().getHistoryFKCol() }, new String[] { field.getColumnName() }, 1);

			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);

			return selectQuery;
		}
		return super.buildHistorySelectQuery(tableList, navigationInfo);
	}

	/**
	 * Translates the names stored in history rows into column names before the inherited
	 * formatting, e.g. "PerOfCompletion" becomes "PER_OF_COMPLETION". A name not in the table is
	 * upper-cased only when that upper-case form is a column of this entity, so "title" would
	 * become "TITLE" if such a column exists; otherwise it passes through unchanged.
	 */
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		HashMap map = new HashMap();
		map.put("PerOfCompletion", "PER_OF_COMPLETION");
		map.put("SchedEndTime", "SCHEDULEDENDTIME");
		map.put("SchedStartTime", "SCHEDULEDSTARTTIME");
		map.put("AdditionalCost", "ADDTIONAL_COST");
		map.put("Priority", "PRIORITYID");
		map.put("TaskType", "TASKTYPEID");
		map.put("Marked Technician", "MARKEDTECHNICIAN");
		map.put("Marked Group", "MARKEDGROUP");
		map.put("stage", "STAGEID");
		map.put("tags", "TAGID");
		if (map.containsKey(fieldOrColName)) {
			fieldOrColName = (String) map.get(fieldOrColName);
		} else if (EntityFields.getFieldByColumnName(entity, fieldOrColName.toUpperCase()) != null) {
			fieldOrColName = fieldOrColName.toUpperCase();
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}

	@Override
	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
		List<SortColumn> list = super.getHistorySortColumn(listInfo, selectQuery);
		// The history id column is appended after the inherited sort columns, so rows with equal
		// earlier keys still have a fixed order.
		SortColumn sortColumn = new SortColumn(Column.getColumn(this.getEntity().getHistoryTable(), (String) historyColumns.get("id")), false);
		list.add(sortColumn);
		return list;
	}

	/**
	 * Records a child add or delete on a task; nothing happens when the task id is null.
	 */
	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc,
			EntityBeanObject childObject, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (id != null) {
			if ("attachment".equals(childEntity.getName())) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				if (apiRequest.isSubRequest()) {
					EntityOperation parentOperation = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation;
					// Attachments created as part of an ADD request produce no separate attachment
					// history.
					if (parentOperation.equals(EntityOperation.ADD)) { // NO I18N
						return; // no attachment history when the parent request is an add
					}
				}
				NavigationInfo navigationInfo = apiRequest.navigationInfo;

				String parentName = null;

				// The grandparent wins over the direct parent, so an attachment on a task reached
				// through a project or milestone is logged by ProjectHandler.
				if (navigationInfo != null && navigationInfo.getGrandParentInfo() != null) {
					parentName = navigationInfo.getGrandParentInfo().getParentEntity().getName();
				} else if (navigationInfo != null) {
					parentName = navigationInfo.getParentEntity().getName();
				}
				if ("project".equals(parentName) || "milestone".equals(parentName)) {
					ProjectHandler projHandler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();

					projHandler.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
				} else {
					super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
				}

			} else {
				// Other children lose their id before the inherited logging, except dependencies
				// and worklogs, which keep it.
				if(!childEntity.getName().equals("task_dependency") && !(childEntity.getName().contains("worklog")))
					childObject.remove("id");
				super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
			}
		}
	}

	/**
	 * Filters the inherited diff list: unnamed entries, RemindBefore, DueByTime and the column
	 * named by the "removeFieldForAssignMark" transient value are dropped. When that value is
	 * absent String.valueOf gives "null", which is compared like any other name. The separate
	 * effort columns are then summarised by one estimated-effort diff from TaskUtil, added only
	 * when it returns one.
	 */
	@Override
	protected  List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffList = super.getDiff(olddo, newdo);

		diffList.removeIf(diff -> {
			String fieldOrColName = diff.getFieldOrColName();
			String fieldName = String.valueOf((Object) APIContext.getAPIRequest().getTransientValue("removeFieldForAssignMark"));
			return  fieldOrColName == null || fieldOrColName.equals("RemindBefore") || fieldOrColName.equals("DueByTime") ||
							fieldOrColName.equals(fieldName);
		});

		FieldDiff estimatedEffortDiff = TaskUtil.getInstance().getEstimatedEffortDiff(olddo, newdo);

		if (estimatedEffortDiff != null) {
			diffList.add(estimatedEffortDiff);
		}
		return diffList;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		super.transformHistoryJson(historyJson, rowData);
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		// When the request came through a reference field, the entity's key in the history JSON is
		// renamed to that field's singular name, e.g. "task" moved under the field's own name.
		if (navigationInfo != null && navigationInfo.getRefField() != null) {
			if(historyJson.optJSONObject(this.getEntity().getName()) != null) {
				historyJson.put(navigationInfo.getRefField().getSingularFieldName(),historyJson.remove(this.getEntity().getName()));
			}
		}

		ProjectHistoryUtil.getInstance().transformHistoryJson(apiRequest.entityId, this.getEntity(), historyJson, apiRequest);

		return historyJson;
	}

	/**
	 * Sorting on estimated_effort uses the TaskDetails.ESTIMATEDEFFORT column directly. A sort on
	 * owner.name or group.name becomes two sort fields in the same order, e.g. owner.name desc
	 * becomes [owner.name desc, marked_owner.name desc], and the single sort field is cleared so
	 * the superclass reads the list. Whenever any sort was requested, ProjectUtil adds a
	 * second-level sort afterwards.
	 */
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		if (input.getSortField() != null || input.getSortFields() != null) {
			if (input.getSortField() != null && input.getSortField().equals("estimated_effort")) {
				query.addSortColumn(new SortColumn("TaskDetails", "ESTIMATEDEFFORT", input.isAscending()));
			} else if (input.getSortField() != null && (input.getSortField().equals("owner.name") || input.getSortField().equals("group.name"))) {
				JSONArray sortFields = new JSONArray();
				String sortField = input.getSortField();
				String sortOrder = input.isAscending() ? "asc" : "desc";
				sortFields.put(new JSONObject().put("field",sortField).put("order",sortOrder));
				sortFields.put(new JSONObject().put("field","marked_"+sortField).put("order",sortOrder));
				input.setSortFields(sortFields);
				input.setSortField(null);
				super.handleSortField(input,query);
			} else {
				super.handleSortField(input, query);
			}
			ProjectUtil.getInstance().addSecondLevelSort(entity, query);
		}
	}

	/**
	 * Loads the task and records its OWNERID and GROUPID as transient values on the current
	 * request for later steps of the same request; a non-empty result is expected to contain a
	 * TaskDetails row.
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject dataObject = super.getEntityDO(id);
		if(!dataObject.isEmpty()){
			Row taskRow = dataObject.getRow("TaskDetails");
			APIContext.getAPIRequest().setTransientValue("OwnerId",taskRow.get("OWNERID"));
			APIContext.getAPIRequest().setTransientValue("GroupId",taskRow.get("GROUPID"));
		}
		return dataObject;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		String parentEntity = navigationInfo.getParentEntity().getName();
		// A task field named after the parent module, such as request, links the task to its
		// parent.
		Field parentField = this.getEntity().getFieldByName(parentEntity);
		if(parentField != null) {
			// The query's criteria are replaced by "MODULE equals the parent name and the parent
			// column equals the parent id"; when no such field exists the query is left untouched.
			Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentEntity, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), navigationInfo.getParentId(), 0));
			query.setCriteria(criteria);
		}

	}

	/**
	 * Returns null when there is no query to build the criteria against.
	 */
	public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
		if (sq != null) {
			return super.getCriteria(rule, sq);
		}
		return null;
	}

	@Override
	public long getTotalCount(SelectQuery qry) throws SDPAPIException {
		return super.getTotalCount(qry);
	}

	/**
	 * Adds a diff for each HTML field whose text differs between the old and new beans, turning
	 * empty strings into null. For example, "" to "<p>x</p>" gives a diff with old value null and
	 * new value "<p>x</p>"; nothing is added when either bean is null.
	 */
	protected void getDiffForHtmlField(EntityBeanObject oldBean,DataObject oldo,EntityBeanObject newBean,
			DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
		if(oldBean != null && newBean != null && EntityFields.hasHtmlFields(this.getEntity())) {
			List<Field> fields = EntityFields.getHtmlFields(this.getEntity());
			for(Field field : fields) {
				String oldVal = oldBean.optString(field);
				String newVal = newBean.optString(field);

				if(!(oldVal.equals(newVal))) {
					oldVal=oldVal.equals("")?null:oldVal;
					newVal= newVal.equals("")?null:newVal;
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}

	}

	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		// The inherited filter is always built for module "task"; the module argument is used only
		// when removing group criteria below.
		Object filterCriteria = super.getCriteriaForFilter(filterBy, "task");
		// The string check is a quick test so the per-entry loop runs only when some criterion
		// names a udf field.
		if(filterCriteria instanceof JSONArray && ((JSONArray) filterCriteria).toString().contains("udf_fields.")) {
			JSONArray searchCriteria = (JSONArray) filterCriteria;
			if(!searchCriteria.isEmpty()) {
				int length = searchCriteria.length();
				for (int i=0; i<length;i++) {
					JSONObject searchCrit = searchCriteria.optJSONObject(i);
					if (searchCrit !=null && searchCrit != JSONObject.NULL && searchCrit.has("field") && !searchCrit.isNull("field") && searchCrit.optString("field") != "") {
						String field = searchCrit.optString("field");
						if(field.contains("udf_fields")) {
							Field holder = entity.getFieldByName("udf_fields");
							// The part after the first dot is the custom field name, e.g.
							// "udf_fields.cost" looks up "cost"; an unknown name raises the
							// invalid-criteria error with code 4001.
							String fieldName = field.substring(field.indexOf(".")+1);
							Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
							if(udfField == null) {
								throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
							}
						}
					}
				}
			}
		}
		try {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// Outside the /tasks path, group criteria are removed when the parent module does not
			// support the group field; any exception here leaves filterCriteria as it was at that
			// point.
			if (!"tasks".equals(apiRequest.firstTokenInPath)) {
				String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
				if (!CommonUtil.getInstance().isConfigSupported("group","fields",parentEntity,"tasks") ){
					filterCriteria = TaskUtil.getInstance().removeGroupCritInFilter(filterCriteria, module);
				}
			}
		} catch (Exception exp) {

		}
		return filterCriteria;
	}

	@Override
	protected Criteria getCriteriaForField(Field field,Object val, int comparator) throws Exception {
		// When IncludeMarkedOwnerByDefault is true, a non-null owner or group filter also matches
		// the marked_ counterpart. A Criteria value is applied to both fields through the
		// superclass. An array containing nulls is stripped of them and combined with null-column
		// checks, e.g. {5, null} with comparator 8 gives owner in [5] OR marked_owner in [5] OR
		// owner is null. Comparators 1 and 9 otherwise add a both-columns-null branch, and the
		// final list decides whether the two parts are joined with OR or AND.
		if(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IncludeMarkedOwnerByDefault", "Task")) && (field.getName().equals("owner") || field.getName().equals("group")) && val != null) {
			Criteria crit;
			Criteria marked_crit = null;
			Field markedField = field.getEntity().getFieldByName("marked_"+field.getName());
			if(val instanceof Criteria) {
				crit = super.getCriteriaForField(field,val, comparator);
				marked_crit = super.getCriteriaForField(markedField,val, comparator);
			} else {
				Column critCol=Column.getColumn(field.getTableName(), field.getColumnName());
				Column markedCol=Column.getColumn(markedField.getTableName(), markedField.getColumnName());
				if (val instanceof Object[] && Arrays.stream((Object[]) val).anyMatch(Objects::isNull)) {
					val = Arrays.stream((Object[]) val).filter(Objects::nonNull).toArray();
					Criteria crit1 = new Criteria(critCol, val, comparator);
					marked_crit = new Criteria(markedCol, val, comparator);
					if ( comparator == 1 || comparator == 9) {
						crit1 = crit1.or(marked_crit).and(new Criteria(markedCol, null, 0));
					}else {
						crit1 = crit1.or(marked_crit).or(new Criteria(critCol, null, 0));
					}
					return crit1;
				} else if (val instanceof Object[] && ((Object[]) val).length==0){
					// An empty array becomes a null test on the main column, using comparator 1
					// when the request used 1 or 9 and 0 otherwise.
					crit = new Criteria(critCol, null, (comparator == 1 || comparator == 9)?1:0);
				} else {
					crit = new Criteria(critCol, val, comparator);
					marked_crit = new Criteria(markedCol, val, comparator);

					if ( comparator == 1 || comparator == 9) {
						return crit.or(marked_crit).or(new Criteria(critCol, null, 0).and(new Criteria(markedCol, null, 0)));
					}
				}
			}
			if (Arrays.asList(0, 2, 4, 5, 6, 7, 8, 10, 12, 14, 20, 21, 22, 24).contains(comparator)) {
				crit =  crit.or(marked_crit);
			} else {
				crit = crit.and(marked_crit);
			}
			return crit;
		}
		return super.getCriteriaForField(field, val, comparator);
	}

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
																		NavigationInfo mediaNavigationInfo, Long userId) throws Exception {

		// Media from a task template may be copied only when the template's associated_entity is
		// "general", or is "project" with a /projects/ destination, or "request" with a /requests/
		// destination.
		if(mediaNavigationInfo.getParentEntity().getName().equals("task_template")) {
			EntityBeanObject eob = SDPAPIUtil.getEntityBeanObject(mediaNavigationInfo.getParentEntity().getName(), mediaNavigationInfo.getParentId());
			String asso_entity = eob.getString("associated_entity");
			if(asso_entity.equals("general") || ((destinationReqPath.contains("/projects/") && "project".equals(asso_entity)) || (destinationReqPath.contains("/requests/") && "request".equals(asso_entity)))) {
				return super.canCopyInlineMedia(imageUrl,destinationReqPath,mediaId,imgSrcVsToken,mediaNavigationInfo,userId);
			} else {
				return false;
			}
		} else if(mediaNavigationInfo.getParentEntity().getName().endsWith("task")){
			return super.canCopyInlineMedia(imageUrl,destinationReqPath,mediaId,imgSrcVsToken,mediaNavigationInfo,userId);
		} else {
			// For other sources the source path lies between "/api/v3" and "/images" in the URL,
			// e.g. ".../api/v3/requests/5/images/a" gives "/requests/5", and the destination path
			// must contain it.
			String urlPath = imageUrl.split("/images")[0];
			String sourceReqPath = urlPath.split("/api/v3")[1];

			if(destinationReqPath.contains(sourceReqPath)) {
				return super.canCopyInlineMedia(imageUrl,destinationReqPath,mediaId,imgSrcVsToken,mediaNavigationInfo,userId);
			} else {
				return false;
			}
		}
	}

	/**
	 * A user counts as assigned when they own the task, or when they belong to the task's group
	 * and hold the ViewQueueReq role. For example, user 3 in groups [7, 9] viewing a task in group
	 * 9 with that role gets true.
	 */
	public boolean isTechOrGroupAssigned(Long userId, Long taskOwner, Long taskGroup) throws Exception {
		boolean permission =  userId.equals(taskOwner);
		if(!permission) {
			ArrayList groupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
			if(groupList.contains(taskGroup) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
				permission = true;
			}
		}
		return permission;
	}

	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue,
			Object currentValue, boolean isEncrypted) throws Exception {
		// "FileName" is what getColumnNameForHistoryDiff stores for attachment names; it is shown
		// as "name".
		if (fieldOrColumnName.equals("FileName")) {
			fieldOrColumnName = "name";
		}
		if(ServiceDeskUtil.isMSPOrSCP()) {
			// Under MSP or SCP, a field the user lacks billing permission for returns null without
			// reaching the inherited transform.
			if(!MSPFactory.getMSPBillingUtil().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
				return null;
			}
		}
		return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	/**
	 * Task-specific operations get a "task_" prefix, e.g. "edit" becomes "task_edit", before
	 * ProjectHistoryUtil maps the name; other names go to it unchanged.
	 */
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		List<String> taskoperation = new ArrayList<>(Arrays.asList("edit", "assign", "mark", "close", "pickup", "markown", "trigger"));
		if (taskoperation.contains(operationName)) {
			operationName = "task_" + operationName; // NO I18N
		}
		return ProjectHistoryUtil.getInstance().transformOperationName(operationName);
	}

	@Override
	protected  Object getNameForReferEntity(Object value, Field field) throws Exception {
		// Tags are returned as stored instead of being resolved to a referenced entity's name.
		if ("tags".equals(field.getName())) {
			return value;
		}

		return super.getNameForReferEntity(value, field);
	}

	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	/**
	 * Extends the inherited links with task operations. The scan stops as soon as both add and
	 * edit are found. List views with edit also get trigger and organize when the module supports
	 * them, and mark is added when add or edit exists and the module supports it, each as a PUT
	 * link.
	 */
	@Override
	protected JSONArray getLinks(Long projectId, APIRequest apiRequest, EntityBeanObject taskBean, boolean forListView, List<String> includeList) throws Exception {
		JSONArray linksArray = super.getLinks(projectId, apiRequest, taskBean, forListView, includeList);

		boolean editAvailable = false, addAvailable = false;
		int arrlen = linksArray.length();
		for (int i = 0; i < arrlen; i++) {
			JSONObject methodObject = linksArray.getJSONObject(i);
			if ("add".equals(methodObject.get("name"))) {
				addAvailable = true;
			} else if ("edit".equals(methodObject.get("name"))) {
				editAvailable = true;
			}
			if (addAvailable && editAvailable) {
				break;
			}
		}
		// The module comes from the first path token, e.g. /requests/... checks the request
		// module's task configuration.
		String parentEntityName = SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath).getName();
		if (forListView && editAvailable) {
			String[] operationList = new String[] {"trigger", "organize"};
			for (String operation: operationList) {
				if (CommonUtil.getInstance().isConfigSupported(operation, "operations", parentEntityName, "tasks")) {
					linksArray.put(new JSONObject().put("method","put").put("name",operation));
				}
			}
		}
		if((addAvailable || editAvailable) && CommonUtil.getInstance().isConfigSupported("mark", "operations",  parentEntityName, "tasks")) {
			linksArray.put(new JSONObject().put("method","put").put("name","mark"));
		}

		return linksArray;
	}

	public String getBaseEntityName() {
		return "base_task";
	}

	/**
	 * Builds the API path a workflow uses for a task. Allowed values give "<parent plural>/tasks",
	 * or null without a parent. Otherwise the path is "/tasks" plus "/<id>" when the bean has one
	 * and "/_metainfo" for metadata, prefixed by the parent as "/<parent>s". For example, task 12
	 * under request 5 for metadata gives "/requests/5/tasks/12/_metainfo".
	 */
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {

		if(operationType == ENTITY_OPERATION_TYPE.ALLOWED_VALUES){
			return parentEntityPluralName != null ? parentEntityPluralName+"/tasks" : null;
		}

		String url = "/tasks";
		if(bean != null && bean.getId() != null) {
			url = url +"/"+bean.getId();
		}
		if(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
			url = url +"/_metainfo";
		}
		// The entity's default workflow configuration supplies the parent when the bean carries no
		// parent info.
		String parentEntity = WorkFlowConfig.getEntityDefaultConf(this.getEntity().getName()).isPresent()? ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.getEntity().getName()).get()).getParentEntity(): null;
		// A bean's own parent info overrides the default; if its parent bean is missing the plain
		// task path is returned, without the default parent.
		if(bean != null && bean.getParentInfo() != null) {
			parentEntity = bean.getParentInfo().getParentEntity().getName();
			EntityBeanObject parentBean = bean.getEntityBeanObject(parentEntity);
			if(parentBean != null) {
				url = "/"+parentEntity+"s"+"/"+parentBean.getId()+url;
			}
			return url;
		}
		if(parentEntity != null) {
			return "/"+parentEntity+"s"+url;
		}
		return url;
	}

	/**
	 * Only the COMPLETED signal is evaluated, by asking TaskClosingRulesUtil whether the new
	 * bean's status counts as completed. Any other signal, a null bean or an exception during the
	 * check returns an empty Optional, and exceptions are logged through the workflow logger.
	 */
	public Optional<Boolean> checkSignalMatch(Signal signal,EntityEvent event, JSONObject additionalData){
		try {

			TaskBean taskBean = (TaskBean) event.new_beanobj;
			if(taskBean != null  &&  DefaultSignal.COMPLETED.equals(signal)) {
				return Optional.of(TaskClosingRulesUtil.getInstance().isCompletedTask(taskBean.getStatusId()));
			}
		}catch (Exception e) {
			WF_LOGGER.logSevere("Exception while Task checking signal Match ",e, true);
		}
		return Optional.empty();
	}

	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {

		try {
			// Builds an absolute detail-view URL from the base server URL, the task id and the
			// current helpdesk as PORTALID.
			return com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getBaseServerURL() + "/ui/tasks?mode=detail&from=showAllTasks&taskId="+id + "&PORTALID="+ MDHThreadLocal.getHelpdesk();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching the task link. {0}", e);
			// If building the absolute URL fails, a relative URL without PORTALID is returned
			// instead.
			return "/ui/tasks?mode=detail&from=showAllTasks&taskId="+id;

		}
	}

	/**
	 * Returns the same link as generateLink for the given task id.
	 */
	public String getLink(Long id) {
		return generateLink(id,null,null);
	}
}
