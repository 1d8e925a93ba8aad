/*
 * Serves the worklog REST entity, hooking into the base handler's stages of routing,
 * authorization, query building, metadata, history and delete. modifyNavigationInfo rewrites the
 * request path so that a worklog carries its task, and a project task's worklog carries its
 * milestone; isAuthorized then checks rights by the kind of parent. Cost fields are dropped from
 * selects, responses and metadata by permission and by per-parent config. handleOperation serves
 * two convenience operations, get_time_spent and summary, and passes every other operation to the
 * base handler. History rows are renamed and reshaped, and in some set-ups MSPFactory's billing
 * util is called at the end of several stages.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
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
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most methods override a base-handler hook, call super for the common work, and add worklog rules
 * before or after it.
 */
public class WorklogHandler extends DynamicEntityHandler {

    /**
     * Used in this class by getRuleValidatorInstance to log a lookup failure.
     */
    protected static final Logger LOGGER = Logger.getLogger(WorklogHandler.class.getName());

    public WorklogHandler(Entity entity) {
        super(entity);
    }

    /**
     * The /worklogs path is left alone; every other path is rewritten in at most one of two
     * branches. When neither branch matches, or a lookup returns null, the given info is returned
     * as it is.
     */
    @SuppressWarnings("static-access")
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {

        // Navigation info is left unchanged for the /worklogs API
        if (!"worklogs".equals(APIContext.getAPIRequest().firstTokenInPath)) {
            // On any path but /worklogs, info is expected to have a parent entity, since it is
            // read without a null check.
            Entity currentParent = info.getParentEntity();

            // First branch: one worklog by id, with a parent that is not a task and with no
            // grandparent. The path is rebuilt to run through the worklog's task.
            if (entityId != null && !currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo() == null) {
                Long taskID = WorklogUtil.getInstance().getParentTaskID(entityId);
                if (taskID != null) {
                    // Example: parent path P, parent id 5 and task 12 give P + "/5" + the task
                    // entity's path + "/12/worklogs".
                    info = SDPAPIUtil.getNavigationInfo(currentParent.getPath() + "/" + info.getParentId() + Entity.getByName("task").getPath() + "/" + taskID + "/worklogs");
                }
            } else if (currentParent.isDescendantOf(Entity.getByName("base_task")) && info.getGrandParentInfo() != null && info.getGrandParentInfo().getParentEntity().getName().equals("project")) {
                // Second branch: a task's worklogs under a project. The task's milestone is looked
                // up so the path can pass through it.
                Long milestoneID = WorklogUtil.getInstance().getParentMilestoneID(info.getParentId());
                if (milestoneID != null) {
                    NavigationInfo grandParentInfo = info.getGrandParentInfo();
                    // Example: project path P, project 3, milestone 4 and task 8 give P +
                    // "/3/milestones/4/tasks/8/worklogs".
                    info = SDPAPIUtil.getNavigationInfo(grandParentInfo.getParentEntity().getPath() + "/" + grandParentInfo.getParentId() + "/milestones/" + milestoneID + "/tasks/" + info.getParentId() + "/worklogs");

                    // Only for a list GET (no entity id) does the request keep the new path, so
                    // the list runs under the milestone path. Other operations get the new info
                    // only as the return value.
                    if (APIContext.getAPIRequest().operation == EntityOperation.GET && entityId == null) {
                        APIContext.getAPIRequest().navigationInfo = info;
                    }
                }
            }
        }

        return info;
    }
    
    /**
     * The checks run in order. Import or skipAuthorization allows the call. A missing parent
     * allows only the summary operation. A custom-module parent or grandparent gets the base role
     * check alone. A task parent needs task rights, and any other parent needs the base role
     * check. The MSP hook comes last.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = true;

        if ((apiRequest.requestPolicy.isImport) || (apiRequest.requestPolicy.skipAuthorization)) {
            return isAuthorized = true;
        } else if (info.parentInfo == null) {
            // The /worklogs API has no parent: it serves the summary by module, to technicians with the entity's roles.
            return "summary".equals(apiRequest.convenienceOperationName) && ServiceDeskUtil.getInstance().isTechnician() && super.isAuthorized(info, definedRoles, eob, apiRequest); //No I18N
        } else {
            Entity parentEntity = info.parentInfo.getParentEntity();
            // Convenience operations such as allowed_values or metainfo are mapped to ADD, UPDATE
            // or GET; the result is used only for task parents.
            EntityOperation operationToCheck = getOperationToCheckForConvOp(info.originalEntityOperation, apiRequest);

            NavigationInfo navInfo = apiRequest.navigationInfo;
            // When navInfo is null, neither custom-module flag can be set.
            boolean isParentCM = navInfo != null && navInfo.getParentEntity() instanceof SDModule && ((SDModule) navInfo.getParentEntity()).isCustomModule();
            boolean isGrandParentCM = navInfo != null && navInfo.getGrandParentInfo() != null && navInfo.getGrandParentInfo().getParentEntity() instanceof SDModule && ((SDModule) navInfo.getGrandParentInfo().getParentEntity()).isCustomModule();

            // A custom-module ancestor is decided by the base role check alone; the MSP hook is
            // skipped.
            if (isParentCM || isGrandParentCM) {
                return super.isAuthorized(info, definedRoles, eob, apiRequest);
            }

            if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
                isAuthorized = checkTaskAuthorization(info, definedRoles, eob, apiRequest, operationToCheck);
                if (isAuthorized == false) {
                    return false;
                }
            } else {
                // Any other parent is checked against the entity's roles, as for a custom module.
                isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
                if (isAuthorized == false) {
                    return false;
                }
            }

            // Reached only after the earlier check passed; the MSP util's answer then becomes the
            // final result.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                return isAuthorized = MSPFactory.getMSPBillingUtil().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
            }

            return isAuthorized;
        }
    }

    /**
     * Narrows which records a reference field may offer. Only the owner field gets config-based
     * criteria; the MSP hook applies to every field. Without navigation info the criteria come
     * back unchanged and the MSP hook is not run.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if (apiRequest.navigationInfo == null) {
            return criteria;
        }
        if ("owner".equals(referringField.getName())) {
            // For allowed_values, the grandparent info is read as the one that names the worklog's
            // parent, so a grandparent is expected there.
            NavigationInfo navigationInfo = "allowed_values".equals(apiRequest.convenienceOperationName) ? apiRequest.navigationInfo.getGrandParentInfo() : apiRequest.navigationInfo;
            String parentEntity = navigationInfo.getParentEntity().getName();

            // On paths that start with "tasks", config is read under "task" and owners are drawn
            // from technicians.
            if ("tasks".equals(apiRequest.firstTokenInPath)) {
                parentEntity = "task";
                referEnt = Entity.getByName("technician");
            }

            // The first path token is resolved as an entity path; for example "tasks" is looked up
            // as "/tasks".
            Entity cmEntity = Entity.getByPath("/" + apiRequest.firstTokenInPath);
            Boolean isCustomModule = cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule();

            // For a custom module that has its own "worklogs" field, its configuration is used
            // instead of the default "base_task" one
            if (isCustomModule && parentEntity.equals("base_task")) { //No I18N
                // A custom module that has no "worklogs" field keeps the "base_task" config.
                parentEntity = cmEntity.getFieldByName("worklogs") != null ? cmEntity.getName() : parentEntity; //No I18N
            }

            // Reads the "owner_criteria" config for this parent under "worklogs" and may add to
            // the given joins.
            criteria = CommonUtil.getInstance().getCriteriaFromConfig("owner_criteria", parentEntity, "worklogs", referEnt, criteria, apiRequest, isCustomModule, joins); //No I18N
        }

        if (ServiceDeskUtil.isMSPOrSCP()) {
            criteria = MSPFactory.getMSPBillingUtil().handleReferEntityCriteriaForMSP(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }

        return criteria;
    }

    /**
     * Edits the required-field list in place, then lets super build the columns from it.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> fieldsReq = input.getRequiredFields();
        // The four parent fields are removed and then appended, so each appears once, at the end.
        // For example, ["associated_entity","task"] becomes
        // ["associated_entity","task","request","problem","change"].
        if (fieldsReq != null && fieldsReq.contains("associated_entity")) {
            List<String> parentEntities = Arrays.asList("task", "request", "problem", "change");
            fieldsReq.removeAll(parentEntities);
            fieldsReq.addAll(parentEntities);
        }
        // short_description is fetched whenever description is asked for.
        if (fieldsReq != null && fieldsReq.contains("description")) {
            fieldsReq.add("short_description");
        }

        // Internal calls keep cost fields. Other calls read "include_cost_fields" for the parent,
        // which defaults to "project_task" when there is no navigation info.
        Boolean includeCostFields = true;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!apiRequest.isInternalCall()) {
            String parentName = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getParentEntity().getName() : "project_task";
            includeCostFields = WorklogUtil.getInstance().isConfigSupported("include_cost_fields", parentName, "worklogs");
        }

        Boolean isAllowedToViewCostPerHour = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().isAllowedToViewCostPerHour();
        // Without the view permission, owner_cost and total_cost are dropped. With the config off,
        // other_cost is dropped as well.
        if (fieldsReq != null && (!isAllowedToViewCostPerHour || !includeCostFields)) {
            fieldsReq.remove("owner_cost");
            fieldsReq.remove("total_cost");
            if (!includeCostFields) {
                fieldsReq.remove("other_cost");
            }
        }
        // With no fields asked for (null), one who may not see the costs is given every field but
        // the owner and total costs.
        if (fieldsReq == null && !isAllowedToViewCostPerHour) {
            input.setRequiredFields(fieldsReq = new ArrayList<>(EntityFields.getFieldMap(entity).keySet()));
            fieldsReq.removeAll(Arrays.asList("owner_cost", "total_cost"));
        }

        // super builds the select columns from the list as edited above.
        super.addSelectColumnsToSelectQuery(query, input);
    }

    /** A worklog got by id, added or edited holds no owner or total cost for one who may not see the costs. */
    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject responseObj) {
        if (!com.calvodex.servicedesk.common.util.CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
            responseObj.remove("owner_cost");
            responseObj.remove("total_cost");
        }
    }

    /** The edited worklog, answered as scopeEntityData gives it. */
    @Override
    protected EntityBeanObject editRecord(APIRequest apiRequest, Long id, String operation) throws Exception {
        // The super result is scoped before it is returned, so an edit response never shows costs
        // the caller may not see.
        EntityBeanObject result = super.editRecord(apiRequest, id, operation);
        scopeEntityData(apiRequest, result);
        return result;
    }

    /**
     * Returns true only when a grandparent exists and its toString() is neither "milestone" nor
     * "project".
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
        if (navigationInfo.getGrandParentInfo() != null) {
            String gpName = navigationInfo.getGrandParentInfo().getParentEntity().toString();
            if (gpName.equals("milestone") || gpName.equals("project")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs only when the parent entity keeps history and also keeps sub-entity history. The id map
     * is copied into a new LinkedHashMap before this entity's id is added, so the caller's map is
     * left as it was.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            if (!entityIDMap.containsKey(entity)) {
                Map tmp = new LinkedHashMap();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long) id);
            }
            // For a task under a project or milestone, the project handler records the history
            // instead of the task's handler.
            APIHandler handler = info.getParentEntity().getHandlerInstance();

            if (info.getGrandParentInfo() != null && ("project".equals(info.getGrandParentInfo().getParentEntity().getName()) || "milestone".equals(info.getGrandParentInfo().getParentEntity().getName()))) {
                handler = Entity.getByName("project").getHandlerInstance();
            }
            // Any operation other than add or delete adds a diff for the id column (old null, new
            // id) and goes to addHistoryForChildUpdate. Add and delete send the partial object to
            // addHistoryForChildOperation. The operation name is the entity name joined to the
            // operation, such as "worklog_delete".
            if (!(operation.equals("add") || operation.equals("delete"))) { // No i18n
                historyDiffValues.add(new FieldDiff(getColumnNameForHistoryDiff(entity.getFieldByName("id")), null, id)); // No i18n
                // When the handler is not of the expected subclass, no parent history is written.
                if (handler instanceof PreDefaultEntityHandler) {
                    ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, entityIDMap, null);
                }
            } else {
                // Here too, nothing is recorded unless the handler is a DefaultEntityHandler.
                if (handler instanceof DefaultEntityHandler) {
                    ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + "_" + operation, desc, partialObj, childDO, entityIDMap);
                }
            }
        }
    }

    /**
     * For parents that are not tasks and do not use field names in history, a dynamic field is
     * named by its display value. Any other field is named by its column name with only the first
     * letter upper case, so "START_TIME" becomes "Start_time". In every other case super decides.
     */
    @Override
    protected String getColumnNameForHistoryDiff(Field field) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.navigationInfo != null && !apiRequest.navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task")) && !apiRequest.navigationInfo.getParentEntity().isFieldNameInHistoryDiff()) {
            if (field.isDynamicField()) {
                return field.getDisplayValue();
            }
            String columnName = field.getColumnName();
            return columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase(); // No i18n
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    /**
     * Compares each HTML field as text and records only those that changed, storing an empty side
     * as null. For example, old "" and new "<p>x</p>" give a diff of (null, "<p>x</p>").
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);

                if (!oldVal.equals(newVal)) {
                    oldVal = (oldVal.equals("")) ? null : oldVal; // No i18n
                    newVal = (newVal.equals("")) ? null : newVal; // No i18n
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
        // Runs even when the beans are null: the first diff named short_description, matched
        // without regard to case, is dropped from the list.
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffForHistory) {
            if (diff.getFieldOrColName().equalsIgnoreCase("short_description")) {
                toRemove.add(diff);
                break;
            }
        }
        diffForHistory.removeAll(toRemove);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The owner's cost is computed (WorklogValidator) whoever adds or edits.
        apiRequest.setTransientValue("permitted_fields", EntityFields.getFieldMap(entity)); //No I18N
        // get_time_spent computes the working time between the given start and end for the owner,
        // without saving a worklog.
        if ("get_time_spent".equals(apiRequest.convenienceOperationName)) {
            WorklogBean eob = (WorklogBean) apiRequest.inputData.getBeanObjectInInput();

            // start_time must be present, not JSON null and have a value; otherwise error 4012
            // names the field.
            if (!eob.has("start_time") || eob.get("start_time").equals(JSONObject.NULL)  || eob.getStartTimeValue() == null) {
                throw new SDPAPIException(4012, "start_time");
            }

            if (!eob.has("end_time") || eob.get("end_time").equals(JSONObject.NULL) || ((JSONObject)eob.get("end_time")).get("value").equals(null)) {
                throw new SDPAPIException(4012, "end_time");
            }

            Long starttime = eob.getStartTimeValue();
            Long endtime = eob.getEndTimeValue();
            Long ownerId = eob.getOwnerID();

            // Equal start and end times are accepted; a start after the end fails with error 4001.
            if (starttime > endtime) {
                throw new SDPAPIException(4001, "start_time");
            }
            // Checked as an ADD on the current path, so anyone who may add a worklog there may
            // compute time.
            AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
            boolean isAuthorized = isAuthorized(info, null, null, apiRequest);
            if (isAuthorized == false) {
                throw new SDPAPIException(4002);
            }

            // The owner's site and group are passed to the operational-hours calculation, whose
            // result getTimeSpentJSON shapes into the response.
            HashMap<String, Long> siteGrpMap = WorklogUtil.getInstance().getParentSiteAndGroupID(ownerId);
            Long parentSiteID = siteGrpMap.get("site");
            Long parentGrpId = siteGrpMap.get("group");

            Long timeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(starttime, endtime, parentSiteID, parentGrpId, false, false, false);
            JSONObject timeSpentJSON = eob.getTimeSpentJSON(timeSpent);

            JSONObject resultData = new JSONObject();
            resultData.put("time_spent", timeSpentJSON); //No I18N

            // The response is a "worklog" entity that holds only time_spent.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog"); //No I18N
            er.setData(resultData);
            return new APIResult(er);
        }
        else if ("summary".equals(apiRequest.convenienceOperationName)) { //No I18N
            String module;
            Long moduleId;
            NavigationInfo summaryNavigationInfo;
            // On /worklogs the module comes from the input. getString and getLong throw when
            // "module" or "moduleId" is missing. For example, module "request" with moduleId 7
            // gives the request entity's path + "/7/worklogs". An unknown module name fails with
            // error 4001.
            if ("worklogs".equals(apiRequest.firstTokenInPath)) { //No I18N
                JSONObject inputJson = apiRequest.inputData.getInputJSON();
                module = inputJson.getString("module"); //No I18N
                moduleId = inputJson.getLong("moduleId"); //No I18N
                Entity moduleEntity = Entity.getByName(module);
                if (moduleEntity == null) {
                    throw new SDPAPIException(4001, "module"); //No I18N
                }
                summaryNavigationInfo = SDPAPIUtil.getNavigationInfo(moduleEntity.getPath() + "/" + moduleId + "/worklogs"); //No I18N
            }
            else {
                // Under a module path, the current parent and its id are used as they are.
                module = apiRequest.navigationInfo.getParentEntity().getName();
                moduleId = apiRequest.navigationInfo.getParentId();
                summaryNavigationInfo = apiRequest.navigationInfo;
            }
            // isAuthorized reads apiRequest.navigationInfo, so it is swapped to the summary path
            // for the check and restored in finally, even if the check throws. A failed check is
            // thrown only after the restore. The caller must be allowed to get the module's record,
            // as under its path.
            NavigationInfo requestNavigationInfo = apiRequest.navigationInfo;
            boolean isAuthorized;
            apiRequest.navigationInfo = summaryNavigationInfo;
            try {
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.GET, summaryNavigationInfo, null, false);
                // isParentVisible is asked only if isAuthorized passed, because && stops at the
                // first false.
                isAuthorized = isAuthorized(info, null, null, apiRequest) && isParentVisible(summaryNavigationInfo, apiRequest);
            } finally {
                apiRequest.navigationInfo = requestNavigationInfo;
            }
            if (isAuthorized == false) {
                throw new SDPAPIException(4002);
            }
            // WorklogUtil builds the summary result for the module record.
            return WorklogUtil.getInstance().getSummary(module, moduleId);
        }

        return super.handleOperation(apiRequest);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Starts from the base metadata and edits its "fields" object in place.
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.getJSONObject("fields"); //No I18N

        // Description is excluded from search
        JSONObject description = fields.getJSONObject("description"); //No I18N
        description.put("searchable", false); //No I18N			

        // The form context gets an extra read-only "cost_per_hour" currency field, but only when
        // the config and the view permission both allow cost fields.
        Boolean isAllowedToViewCostPerHour = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().isAllowedToViewCostPerHour();
        String forParam = apiRequest.inputData.getContextParam();
        String parentName = "project_task";
        if (apiRequest.navigationInfo != null) {
        	parentName = apiRequest.navigationInfo.getParentEntity().getName();
        }
        Boolean includeCostFields = WorklogUtil.getInstance().isConfigSupported("include_cost_fields", parentName, "worklogs"); // No 118N
        if (includeCostFields && isAllowedToViewCostPerHour && "form".equals(forParam)) { // No 118N
            JSONObject cost_per_hour = new JSONObject();
            cost_per_hour.put("read_only", true); // No 118N
            cost_per_hour.put("type", "double"); // No 118N
            cost_per_hour.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.requests.requestcost.addnewperhourcost")); // No 118N
            cost_per_hour.put("display_key", "sdp.requests.requestcost.addnewperhourcost"); // No 118N
            cost_per_hour.put("display_type", "currency"); // No 118N
            cost_per_hour.put("partial_field", false); // No 118N
            cost_per_hour.put("searchable", false); // No 118N
            fields.put("cost_per_hour", cost_per_hour); // No 118N
        }
        
        // Form, template and list contexts may have start and end made mandatory. Only a form for
        // a new worklog gets a default owner. The parent name defaults to "request_task" here but
        // to "project_task" for the cost config.
        if ("form".equals(forParam) || "template".equals(forParam) || apiRequest.entityId == null) {
            if ("form".equals(forParam) && apiRequest.entityId == null) {
                WorklogUtil.getInstance().addDefaultValueForOwner(apiRequest, fields.getJSONObject("owner"));  //No I18N 
            }

            String parentEntName = apiRequest.navigationInfo == null ? "request_task" : apiRequest.navigationInfo.getParentEntity().getName();
            boolean autoFillStartEndTime = WorklogUtil.getInstance().isConfigSupported("autofill_startend_time", parentEntName, "worklogs");

            // With autofill off, the user must enter both times.
            if (!autoFillStartEndTime) {
                JSONObject startTime = fields.getJSONObject("start_time");
                startTime.put("mandatory", Boolean.TRUE);

                JSONObject endTime = fields.getJSONObject("end_time");
                endTime.put("mandatory", Boolean.TRUE);
            }
        }

        // Cost fields are removed unless they are allowed; the template context always keeps them
        if ((!includeCostFields || !isAllowedToViewCostPerHour) && !"template".equals(forParam)) {
            fields.remove("owner_cost");
            fields.remove("total_cost");
            if (!includeCostFields) {
                fields.remove("other_cost");
            }
        }

        // This branch reads the parent from navigationInfo, so navigation info is expected
        // whenever the field exists. The field's default follows the parent's
        // "include_nonoperational_hours" config.
        if (fields.has("include_nonoperational_hours")) {
        	boolean include_nonoperational_hours = WorklogUtil.getInstance().isConfigSupported("include_nonoperational_hours", apiRequest.navigationInfo.getParentEntity().getName(), "worklogs");
            fields.getJSONObject("include_nonoperational_hours").put("default_value", include_nonoperational_hours);
        }

        // The MSP hook runs last and sees the fields as already edited.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            MSPFactory.getMSPBillingUtil().handleMetaInfoForMSP(apiRequest, metaInfo);
        }

        return metaInfo;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A new list is built on each call, so additions never carry over. associated_entity and
        // module are always excluded; include_nonoperational_hours is excluded except in the form
        // context.
        List excludeFields = new ArrayList(Arrays.asList("associated_entity", "include_nonoperational_hours", "module"));

        String forParam = inputData.getContextParam();
        // The request, change, release and problem parent fields are hidden when the entity is not
        // "worklog", and in the template context.
        if (!"worklog".equals(entity.getName()) || "template".equals(forParam)) { // No i18n
            excludeFields.add("request"); // No i18n
            excludeFields.add("change"); // No i18n
            excludeFields.add("release"); // No i18n
            excludeFields.add("problem"); // No i18n
            if ("template".equals(forParam)) { // No i18n
                excludeFields.add("created_time"); // No i18n
                excludeFields.add("created_by"); // No i18n

                excludeFields.add("task"); // No i18n
                excludeFields.add("id"); // No i18n
                excludeFields.add("template"); // No i18n
            }
        }
        // A form also hides created_time, created_by and task, but shows
        // include_nonoperational_hours.
        if ("form".equals(forParam)) {
            excludeFields.add("created_time");
            excludeFields.add("created_by");
            excludeFields.add("task");
            excludeFields.remove("include_nonoperational_hours");
        }

        // A field is shown only if super allows it and it is not in the list.
        return super.includeFieldInMetainfo(field, inputData, parentInfo) && !excludeFields.contains(field.getName());
    }

    @Override
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        // Media that belongs to a worklog goes straight to super.
        if (mediaNavigationInfo.getParentEntity().getName().equals("worklog")) {
            return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
        }
        // The source path lies between "/api/v3" and "/images"; for example,
        // "/api/v3/requests/5/images/9" gives "/requests/5". A URL without "/api/v3" throws
        // ArrayIndexOutOfBoundsException.
        String urlPath = imageUrl.split("/images")[0];
        String sourceReqPath = urlPath.split("/api/v3")[1];
        // Copying is refused unless the destination contains the source path, the source is a
        // template, or the request is marked isFromLinkedRequest.
        if (!destinationReqPath.contains(sourceReqPath) && !sourceReqPath.contains("template") && APIContext.getAPIRequest().getTransientValue("isFromLinkedRequest") == null) {
            return false;
        }
        return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }

    /**
     * Other operation names keep the operation they were given. For the listed ones, the id is the
     * navigation parent id for allowed_values and the request's entity id otherwise. Any id gives
     * UPDATE; no id gives ADD. For example, metainfo with context "form" and entity id 10 gives
     * UPDATE.
     */
    public EntityOperation getOperationToCheckForConvOp(EntityOperation operationToCheck, APIRequest apiRequest) {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        List<String> authConvenienceOperations = Arrays.asList("allowed_values", "get_time_spent", "metainfo", "allowed_values_for_fields");

        if ((convenienceOperationName != null && authConvenienceOperations.contains(convenienceOperationName))) {
            Long entityID = convenienceOperationName.equals("allowed_values") ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId;
            operationToCheck = entityID != null ? EntityOperation.UPDATE : EntityOperation.ADD;

            // metainfo outside the form context, and allowed_values on worklog_template, only need
            // GET.
            if (convenienceOperationName.equals("metainfo") && (apiRequest.inputData.getContextParam() == null || (!apiRequest.inputData.getContextParam().equals("form")))) {
                operationToCheck = EntityOperation.GET;
            } else if ("allowed_values".equals(convenienceOperationName) && "worklog_template".equals(apiRequest.entity.getName())) {
                operationToCheck = EntityOperation.GET;
            }
        }

        return operationToCheck;
    }

    public boolean checkTaskAuthorization(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest, EntityOperation operationToCheck) throws Exception {
        // Changes the given info so that the parent task is checked as well: GET for reads, and
        // UPDATE for anything else, so writing a worklog needs update rights on the task.
        info.checkParent = true;
        info.parentOpertionToCheck = operationToCheck == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE;

        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized == false) {
            return false;
        }

        return true;

    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The MSP hook edits the DataObject that super built, before it is saved.
        DataObject dob = super.convertToDO(apiRequest);

        if (ServiceDeskUtil.isMSPOrSCP()) {
            MSPFactory.getMSPBillingUtil().handleConvertToDOForMSP(apiRequest, dob);
        }

        return dob;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The MSP hook runs after super has applied the edit to the DataObject.
        super.updateDOForEdit(apiRequest, dobj);

        if (ServiceDeskUtil.isMSPOrSCP()) {
            MSPFactory.getMSPBillingUtil().handleUpdateDOForEditForMSP(apiRequest, dobj);
        }
    }

    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // History stores dynamic fields under their display value, so this maps the name back to a
        // column name. It uses the dynamic fields of the first UDF holder field, so at least one
        // holder field is expected. The first match wins.
        List<Field> holderfields = EntityFields.getUDFHolderFields(entity);
        String finalFieldOrColName = fieldOrColName;

        Optional<Field> udf = getDynamicFields(holderfields.get(0)).values().stream().filter(x -> x.getDisplayValue().equals(finalFieldOrColName)).findFirst();
        if (udf.isPresent()) {
            fieldOrColName = udf.get().getColumnName();
        }
        return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {

        RuleValidator ruleValidator = null;
        try {
            // Any lookup failure is logged and null is returned, so callers must handle a null
            // validator.
            ruleValidator = WorklogUtil.getInstance().getRuleValidator(entityForRule, currentBean, ruleContext);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in WorklogHandler:{0}", e);
        }

        return ruleValidator;
    }
    
    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        // "template" is added once to a non-null list; a null list goes to super unchanged.
        if (fieldsRequired != null && !(fieldsRequired.contains("template"))) {
            fieldsRequired.add("template");
        }
        return super.getModifiedFieldsRequired(fieldsRequired);
    }
    
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // An entry that WorklogUtil scopes out is dropped by returning null.
        if (WorklogUtil.getInstance().scopeHistoryDiff(histDiff) == null) {
            return null;
        }
        // The field name is read before super runs, because after super "field" holds a JSON
        // object.
        String fieldName = histDiff.getString("field");
        if ("time_spent".equals(fieldName)) //No I18N
         {
            Object prevVal = histDiff.get("previous_value");
            Object curVal = histDiff.get("current_value");
            // A text value such as "2 Hrs 30 Mins" splits into "2 " and " 30 Mins", giving
            // {"hours":"2","minutes":"30"}. The parts stay strings, and values that are not
            // strings are left as they are.
            if (prevVal instanceof String) {
                String hours = ((String) prevVal).split("Hrs")[0].trim();
                String minutes = ((String) prevVal).split("Hrs")[1].split("Mins")[0].trim();
                histDiff.put("previous_value", new JSONObject().put("hours", hours).put("minutes", minutes));
            }
            if (curVal instanceof String) {
                String hours = ((String) curVal).split("Hrs")[0].trim();
                String minutes = ((String) curVal).split("Hrs")[1].split("Mins")[0].trim();
                histDiff.put("current_value", new JSONObject().put("hours", hours).put("minutes", minutes));
            }
        }
        histDiff = super.transformHistoryDiffJson(histDiff);
        // The id row is renamed to worklogID, with a localized display name.
        if ("id".equals(fieldName)) { //No I18N
            histDiff.getJSONObject("field").put("name", "worklogID");
            histDiff.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.requests.respondedtime.worklog.worklogid"));
        }
        return histDiff;
    }
    
    /** A task's worklog is the request's too: its history is kept under either worklog entity. */
    @Override
    protected List<String> getHistoryEntityNames() {
        return Arrays.asList("request_worklog", "base_worklog"); //NO I18N
    }

    @Override
    protected SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, EntityBeanObject entityJSON) {
    	// Limits super's delete query to rows whose entity column matches a CHARGEID taken from
    	// TaskToCharge through a subquery.
    	SelectQuery selectQuery = super.getSelectQueryForSubEntityRecordsDelete(apiRequest, entityJSON);
    	SelectQuery taskSelectQuery = new SelectQueryImpl(Table.getTable("TaskToCharge"));
        taskSelectQuery.addSelectColumn(Column.getColumn("TaskToCharge","CHARGEID"));
        // If updateHelpdeskCriteria throws, the subquery is used as built.
        try {
			MDHSettings.getInstance().updateHelpdeskCriteria(taskSelectQuery);
		} catch (Exception ex) {
		}
    	DerivedColumn dc = new DerivedColumn("CHARGEID",taskSelectQuery);
    	// The table and column come from the entity JSON; comparison code 9 is passed to Criteria
    	// unchanged.
    	selectQuery.setCriteria(new Criteria(Column.getColumn(entityJSON.getString("table_name"),entityJSON.getString("column_name")), dc, 9));
    	return selectQuery;
    }
}
