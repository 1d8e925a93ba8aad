/*
 * Serves release administration metadata: stages, stage-based statuses, roles, role-per-stage
 * permissions, templates and closure rules. Most lookups read a cached entity DataObject, turn its
 * rows into JSON or maps, and store the result in CacheUtil under a fixed key along with the table
 * names it was built from. Template properties come from calling the release_template GET API for
 * all stages and flattening its layouts into field sets, cached per template id in an LRU cache.
 * getFieldsNotInTemplate uses those properties to find fields a request supplies that the template
 * does not hold. Closure-rule maps are built by paging through the list API.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseTemplateHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminUtil {

    private static final Logger LOGGER = Logger.getLogger(ReleaseAdminUtil.class.getName());
    /**
     * Field names that getFieldsNotInTemplate removes from the user-given set, so they are never
     * reported as outside the template. The list includes the internal names of the three roles
     * that carry an entity field name.
     */
    public static final List<String> FIELDS_IGNORED_IN_TEMPLATE = Arrays.asList("template", "workflow", "images", "emergency", "id", "short_description", ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseRoles.RELEASE_REQUESTER.getInternalName(), ReleaseRoles.RELEASE_MANAGER.getInternalName(), "id", "deleted_time", "notes_present", "updated_time");
    /**
     * Cache key for the map from closure column name to display name, built by
     * getClosureFieldDisplayNameFromCache.
     */
    public static final String CLOSUREFIELDSVSDISPLAYNAME_MAPPING = "CLOSUREFIELDS_DISPLAYNAME_MAPPING";
    /**
     * Cache key for the map from stage internal name to its list of mandatory closure column
     * names, built by getStageWiseClosureMandateFields.
     */
    public static final String STAGEVSCLOSUREFIELDSMAP = "STAGE_CLOSUREFIELDSMAP";
    /**
     * This key and the four after it name entries inside the map returned by
     * getTemplatePropertiesFromCache.
     */
    public static final String FIELDS_SET_IN_TEMPLATE = "FIELDS_IN_TEMPLATE";
    public static final String STAGEDEFINITION_MAP = "STAGEDEFINITION_MAP";
    public static final String LAYOUT_WISE_FIELDS_MAP = "LAYOUT_WISE_FIELDS";
    public static final String LAYOUT_WISE_MANDATORY_FIELDS_MAP = "LAYOUT_WISE_MANDATORY_FIELDS";
    public static final String DEFAULT_TEMPLATE_VALUES_FIELDS = "DEFAULT_TEMPLATE_VALUES_FIELDS";
    /**
     * Key under which getTemplatePropertiesAsMap stores the template property map as a transient
     * value on the current APIRequest.
     */
    public static final String RELEASE_TEMPLATE_PROPERTIES = "RELEASE_TEMPLATE_PROPERTIES";
    public static final String RELEASE_TEMPLATE_ASSOCIATED_FIELDS = "RELEASE_TEMPLATE_ASSOCIATED_FIELDS";
    /**
     * Layout name that marks the roles layout. When template properties are built, this layout
     * adds the common pseudo-stage and the "roles" field.
     */
    public static final String ROLE_LAYOUT = "role";
    public static final String GENERAL_LAYOUT = "general";
    /**
     * Static and shared by every caller; assigned when the singleton is constructed.
     */
    private static ReleaseAPIUtil releaseAPIUtil = null;

    /**
     * Package-private, so outside the package the single instance comes from getInstance. Each
     * construction overwrites the static releaseAPIUtil field.
     */
    ReleaseAdminUtil() {
        releaseAPIUtil = ReleaseAPIUtil.getInstance();
    }

    /**
     * Release stages, each with the internal name used to look a stage up in the cache, plus its
     * descriptive field names and attachment field names. Omitted lists default to empty lists.
     * COMMON is the pseudo-stage that template properties give to the roles layout. UAT's internal
     * name is upper case, unlike the others.
     */
    public enum ReleaseStages {
        SUBMISSION("submission"),
        PLANNING("planning", Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist")),
        IMPLEMENTATION("implementation", Collections.emptyList(), Arrays.asList("development_plan")),
        TESTING("testing", Collections.emptyList(), Arrays.asList("test_plan", "test_issues")),
        UAT("UAT", Collections.emptyList(), Arrays.asList("uat_test_plan", "uat_issues")),
        DEPLOYMENT("deployment", Collections.emptyList(), Arrays.asList("deployment_issues")),
        TRAINING("training", Collections.emptyList(), Arrays.asList("training_plan")),
        REVIEW("review", Collections.emptyList(), Arrays.asList("review_plan")),
        CLOSE("close", Arrays.asList("close_details")),
        COMMON("common");

        /**
         * Matched against the stage's "internal_name" in cache lookups, such as SUBMISSION in
         * getDefaultStage and getDefaultStatus.
         */
        private String internalName;
        private List<String> descriptiveFields;
        private List<String> attachmentFields;

        ReleaseStages(String internalName) {
            this.internalName = internalName;
            this.descriptiveFields = Collections.emptyList();
            this.attachmentFields = Collections.emptyList();
        }

        ReleaseStages(String internalName, List<String> descriptiveFields) {
            this.internalName = internalName;
            this.descriptiveFields = descriptiveFields;
            this.attachmentFields = Collections.emptyList();
        }

        ReleaseStages(String internalName, List<String> descriptiveFields, List<String> attachmentFields) {
            this.internalName = internalName;
            this.descriptiveFields = descriptiveFields;
            this.attachmentFields = attachmentFields;
        }

        public String getInternalName() {
            return internalName;
        }

        /**
         * Returns a read-only view, so callers cannot change the enum's shared list.
         */
        public List<String> getDescriptiveFields() {
            return Collections.unmodifiableList(this.descriptiveFields);
        }

        /**
         * Read-only view for the same reason as getDescriptiveFields.
         */
        public List<String> getAttachmentFields() {
            return Collections.unmodifiableList(this.attachmentFields);
        }
    }

    /**
     * Release roles. Only the first three are given an entity field name; for the rest
     * getEntityFieldName returns null, so callers must handle null.
     */
    public enum ReleaseRoles {
        RELEASE_MANAGER("release_manager", "release_manager"),
        RELEASE_REQUESTER("release_requester", "release_requester"),
        RELEASE_ENGINEER("release_engineer", "release_engineer"),
        DEVELOPMENT_HEAD("development_head"),
        QA_MANAGER("qa_manager"),
        UAT_OWNER("uat_owner"),
        RELEASE_REVIEWER("release_reviewer");

        private final String internalName;
        private final String entityFieldName;

        ReleaseRoles(String internalName) {
            this.internalName = internalName;
            this.entityFieldName = null;
        }

        ReleaseRoles(String internalName, String fieldName) {
            this.internalName = internalName;
            this.entityFieldName = fieldName;
        }

        public String getInternalName() {
            return internalName;
        }

        public String getEntityFieldName() {
            return entityFieldName;
        }
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class. JVM class
     * initialization makes that creation happen once, even under concurrent first calls.
     */
    private static class InstanceHolder {
        static final ReleaseAdminUtil INSTANCE = new ReleaseAdminUtil();
    }

    public static ReleaseAdminUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Common method to get admin entities data from the cache
     *
     * @param entityName - name of the cached admin entity
     * @return cached data matching the given field value
     * @throws Exception if no data matches the given field value
     */
    public Object getAdminPartialDataFromCache(String entityName, String fieldName, Object fieldValue) throws Exception {
        // Resolves the entity by name and casts its handler to CachedEntityHandler, so it only
        // works for entities whose handler is of that type.
        Entity entity = Entity.getByName(entityName);
        // Asks the handler for the cached record whose fieldName equals fieldValue, e.g.
        // release_stage with internal_name "planning".
        Object entityData = ((CachedEntityHandler) entity.getHandlerInstance()).getPartialData(fieldValue, fieldName);
        // A null result becomes SDPAPIException 4001 carrying the field's name. Callers either
        // propagate it or catch it, as getStatusDetails does to fall back to the API.
        if (entityData == null) {
            throw new SDPAPIException(4001, entity.getFieldByName(fieldName).getName());
        }
        return entityData;
    }


    /**
     * Returns the release stage matching the given field value.
     *
     * @return stage bean object from cache
     * @throws Exception
     */
    public EntityBeanObject getStagePartialDataFromCache(Object fieldValue, String fieldName) throws Exception {
        // Casts the stage result to a bean; the lookup and the not-found exception come from
        // getAdminPartialDataFromCache.
        return (EntityBeanObject) getAdminPartialDataFromCache("release_stage", fieldName, fieldValue);
    }

    /**
     * Builds a JSON array of stages, one object per ReleaseStageDefinition row with id, name,
     * internal_name and stage_index, in the order the DataObject returns the rows.
     */
    public JSONArray getAllReleaseStageDataFromCache() throws Exception {
        JSONArray releaseStageJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_STAGE_JSON");
        if (releaseStageJSON == null) {
            releaseStageJSON = new JSONArray();
            Entity relStageEntity = Entity.getByName("release_stage");
            DataObject dataObject = ((CachedEntityHandler) relStageEntity.getHandlerInstance()).getFromCache();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ReleaseStageDefinition");
                while (it.hasNext()) {
                    Row stageRow = (Row) it.next();
                    JSONObject stageObject = new JSONObject();
                    stageObject.put("id", stageRow.get("STAGEID"));
                    stageObject.put("name", stageRow.get("NAME"));
                    stageObject.put("internal_name", stageRow.get("INTERNALNAME"));
                    stageObject.put("stage_index", stageRow.get("STAGEINDEX"));
                    releaseStageJSON.put(stageObject);
                }
            }
            // The array is cached even when empty, so later calls with no stage rows return the
            // empty array without reading the DataObject again.
            CacheUtil.addToCache("RELEASE_STAGE_JSON", releaseStageJSON, Collections.singletonList("ReleaseStageDefinition"));
        }
        return releaseStageJSON;
    }

    /**
     * Swallows every lookup failure, including not found, logs it and returns null. getStageId and
     * getDefaultStage depend on this null.
     */
    public EntityBeanObject getStageDetailsByInternalName(String stageInternalName) {
        try {
            return getStagePartialDataFromCache(stageInternalName, "internal_name");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching stage details by internal name", ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the internal-name lookup but matches the display "name" field; it also returns null
     * on any failure.
     */
    public EntityBeanObject getStageDetailsByName(String stageName) {
        try {
            return getStagePartialDataFromCache(stageName, "name");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching stage details by name", ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the cached stage's id, or null when no stage has this internal name, because the
     * lookup above turns failures into null.
     */
    public Long getStageId(String stageInternalName) throws Exception {
        EntityBeanObject stageEntityObj = getStageDetailsByInternalName(stageInternalName);
        if (stageEntityObj != null) {
            return stageEntityObj.getId();
        }
        return null;
    }

    /**
     * Returns the SUBMISSION stage bean, or null if it cannot be found in the cache.
     */
    public JSONObject getDefaultStage(){
        JSONObject stageObject=new JSONObject();
        stageObject = getInstance().getStageDetailsByInternalName(ReleaseStages.SUBMISSION.getInternalName());
        return stageObject;
    }

    /**
     * Returns the release status matching the given field value.
     *
     * @return status bean object from cache
     * @throws Exception
     */
    public EntityBeanObject getStatusPartialDataFromCache(Object fieldValue, String fieldName) throws Exception {
        return (EntityBeanObject) getAdminPartialDataFromCache("release_status", fieldName, fieldValue);
    }

    /**
     * Fetches every cached status of one stage, then scans them in order. The first whose
     * fieldName value equals fieldValue wins; fieldValue must not be null because equals is called
     * on it.
     */
    public EntityBeanObject getStatusPartialDataByStageIdFromCache(Long stageId, Object fieldValue, String fieldName) throws Exception {
        Entity relStatusEntity = Entity.getByName("release_status");
        JSONArray relStatusBeanJSON = ((CachedEntityHandler) relStatusEntity.getHandlerInstance()).getPartialData(new Long[]{stageId}, "stage");
        if (relStatusBeanJSON != null) {
            for (Object obj : relStatusBeanJSON) {
                EntityBeanObject beanObj = (EntityBeanObject) obj;
                if (fieldValue.equals(beanObj.get(fieldName))) {
                    return beanObj;
                }
            }
        }
        // Reached when nothing matched or the stage had no statuses. The exception is what makes
        // getStatusDetails try the list API.
        throw new SDPAPIException(4001, relStatusEntity.getFieldByName(fieldName).getName());
    }

    /**
     * Builds a map from stage id to a JSON array of that stage's statuses, once for all stages,
     * then answers from it. A stage with no status rows gives null. Deleted statuses are kept,
     * with ISDELETED copied into each object.
     */
    public JSONArray getAllReleaseStatuses(Long stageId) throws Exception {
        HashMap<Long, JSONArray> releaseStatusMap = (HashMap<Long, JSONArray>) CacheUtil.getFromCache("RELEASE_STATUS_JSON");
        if (releaseStatusMap == null) {
            releaseStatusMap = new HashMap<>();
            Entity relStatusEntity = Entity.getByName("release_status");
            DataObject dataObject = ((CachedEntityHandler) relStatusEntity.getHandlerInstance()).getFromCache();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ReleaseStageBasedStatus");
                while (it.hasNext()) {
                    Row statusRow = (Row) it.next();
                    JSONObject statusObject = new JSONObject();
                    statusObject.put("id", statusRow.get("STATUSID"));
                    statusObject.put("name", statusRow.get("STATUSNAME"));
                    statusObject.put("internal_name", statusRow.get("INTERNALNAME"));
                    statusObject.put("status_type", statusRow.get("STATUSTYPE"));
                    statusObject.put("prominent", statusRow.get("ISPROMINENTACTION"));
                    statusObject.put("ISDELETED", statusRow.get("ISDELETED"));
                    statusObject.put("NOTIFICATIONCONTENTID", statusRow.get("NOTIFICATIONCONTENTID"));
                    // Read as a primitive long and boxed as the map key, so it compares equal to
                    // the Long stageId passed to the final get.
                    long stageID = statusRow.getLong("STAGEID");
                    if (releaseStatusMap.containsKey(stageID)) {
                        releaseStatusMap.get(stageID).put(statusObject);
                    } else {
                        JSONArray statusArray = new JSONArray();
                        statusArray.put(statusObject);
                        releaseStatusMap.put(stageID, statusArray);
                    }
                }
            }
            CacheUtil.addToCache("RELEASE_STATUS_JSON", releaseStatusMap, Collections.singletonList("ReleaseStageBasedStatus"));
        }
        return releaseStatusMap.get(stageId);
    }

    /**
     * Tries the cache first, matching internal_name or name according to isInternalName.
     */
    public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean isInternalName) throws Exception {
        try {
            return getStatusPartialDataByStageIdFromCache(stageId, statusName, isInternalName ? "internal_name" : "name");
        } catch (Exception e) {
            //Not found in the cache, so look the status up by name through the list API
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 1);
            JSONObject criteria = RuleParser.getCriteriaObject("name", statusName, 0);
            listInfo.put("search_criteria", criteria);
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/" + stageId + "/statuses", null, true, false);
            JSONArray statusList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
            // A bean is returned only when exactly one status came back; otherwise the result is
            // null.
            if (statusList.length() == 1) {
                return (EntityBeanObject) statusList.getJSONObject(0);
            }
            return null;
        }
    }

    /**
     * List of releaes statuses based on given other inputs.
     *
     * @param stageId           optional if provided the statuses belonging to the stage is returned
     * @param additionalCriteria optional criteria combined with the stage criteria
     * @return statuses list
     */
    public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria additionalCriteria) throws Exception {
        // Filters the cached ReleaseStageBasedStatus rows and collects their STATUSID values.
        // stageId and additionalCriteria are each optional. For example, stageId 5 with the
        // approved criteria matches rows where STAGEID is 5 and STATUSTYPE is Success.
        ArrayList<Long> statusIds = new ArrayList<>();
        Entity statusEntity = Entity.getByName("release_status");
        CachedEntityHandler handlerInstance = (CachedEntityHandler) statusEntity.getHandlerInstance();
        DataObject statusDO = handlerInstance.getFromCache();

        Criteria statusCriteria = null;
        if (stageId != null) {
            statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, 0);
        }

        if (additionalCriteria != null) {
            // With both inputs given, the stage filter and the extra criteria must both hold. With
            // only one, that one is used alone. With neither, statusCriteria stays null when
            // passed to getRows.
            if (statusCriteria != null) {
                statusCriteria = statusCriteria.and(additionalCriteria);
            } else {
                statusCriteria = additionalCriteria;
            }
        }

        statusDO.getRows("ReleaseStageBasedStatus", statusCriteria).forEachRemaining(row -> statusIds.add(((Row) row).getLong("STATUSID")));
        return statusIds;
    }

    /**
     * List of all rejected status Ids based on given other inputs.
     *
     * @param stageId  Optional if provided then rejected statuses for specific stage is returned
     * @return rejected status Ids list
     */
    public ArrayList<Long> getAllRejectedStatuses(Long stageId) throws Exception {
        //Status type is one of the given values
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), new String[]{"Failed", "Cancelled"}, 8);
        // Delegates so that the optional stage filter is combined with the status-type filter.
        return getReleaseStatuses(stageId, criteria);
    }

    /**
     * List of all approved status Ids based on given other inputs.
     *
     * @param stageId  Optional if provided then Approved statuses for specific stage is returned
     * @return all Approved status Ids list
     */
    public ArrayList<Long> getAllApprovedStatuses(Long stageId) throws Exception {
        // Matches statuses whose STATUSTYPE is "Success", optionally limited to one stage.
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), "Success", 0);
        return getReleaseStatuses(stageId, criteria);
    }

    public JSONObject getDefaultStatus() throws Exception {
        // getStageId returns a Long; storing it in a primitive long throws NullPointerException if
        // the submission stage is not found.
        long defaultStageId = getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
        // Looks up the submission stage's status whose internal name is "requested", falling back
        // to a name search through the API.
        return getInstance().getStatusDetails(defaultStageId, "requested", true);
    }

    /**
     * Returns the release role matching the given field value.
     *
     * @return role bean object from cache
     * @throws Exception
     */
    public EntityBeanObject getRolePartialDataFromCache(Object fieldValue, String fieldName) throws Exception {
        return (EntityBeanObject) getAdminPartialDataFromCache("release_role", fieldName, fieldValue);
    }

    /**
     * Builds and caches a JSON array of all roles from ReleaseRoles rows. "name" comes from
     * DISPLAYNAME and "inactive" from ISDELETED.
     */
    public JSONArray getAllReleaseRoles() throws Exception {
        JSONArray releaseRoleJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_ROLE_JSON");
        if (releaseRoleJSON == null) {
            releaseRoleJSON = new JSONArray();
            Entity relRoleEntity = Entity.getByName("release_role");
            DataObject dataObject = ((CachedEntityHandler) relRoleEntity.getHandlerInstance()).getFromCache();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ReleaseRoles");
                while (it.hasNext()) {
                    Row roleRow = (Row) it.next();
                    JSONObject roleObject = new JSONObject();
                    roleObject.put("id", roleRow.get("ROLEID"));
                    roleObject.put("name", roleRow.get("DISPLAYNAME"));
                    roleObject.put("internal_name", roleRow.get("INTERNALNAME"));
                    roleObject.put("prominent", roleRow.get("ISPROMINENT"));
                    roleObject.put("inactive", roleRow.get("ISDELETED"));
                    roleObject.put("user_type", roleRow.get("USERTYPE"));
                    releaseRoleJSON.put(roleObject);
                }
            }
            CacheUtil.addToCache("RELEASE_ROLE_JSON", releaseRoleJSON, Collections.singletonList("ReleaseRoles"));
        }
        return releaseRoleJSON;
    }

    /**
     * Always passes true, so the cache lookup matches internal_name first; if that fails, the API
     * fallback searches by name.
     */
    public Long getStatusId(long stageId, String statusInternalNameOrName) throws Exception {
        EntityBeanObject statusEntityObj = getStatusDetails(stageId, statusInternalNameOrName, true);
        if (statusEntityObj != null) {
            return statusEntityObj.getId();
        }
        return null;
    }

    /**
     * Returns the mapping of prominent role id,name and internal name in key value pair
     *
     * @return HashMap<Long, HashMap<String, String>>
     * @throws java.lang.Exception
     */
    public Map<Long, HashMap<String, String>> getProminentReleaseRoles() throws Exception {
        // Builds and caches a map from ROLEID to the role's display name and internal name. Only
        // rows whose ISPROMINENT matches true are included.
        HashMap<Long, HashMap<String, String>> prominentRoles = (HashMap<Long, HashMap<String, String>>) CacheUtil.getFromCache("RELEASE_PROMINENT_ROLES");
        if (prominentRoles == null) {
            prominentRoles = new HashMap<>();
            Entity roleEntity = Entity.getByName("release_role");
            DataObject roleDO = ((CachedEntityHandler) roleEntity.getHandlerInstance()).getFromCache();
            Criteria crtr = new Criteria(Column.getColumn("ReleaseRoles", "ISPROMINENT"), true, 0);
            Iterator it = roleDO.getRows("ReleaseRoles", crtr);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                HashMap<String, String> roleMap = new HashMap<String, String>();
                roleMap.put("name", row.getString("DISPLAYNAME"));
                roleMap.put("internal_name", row.getString("INTERNALNAME"));
                prominentRoles.put(row.getLong("ROLEID"), roleMap);
            }
            CacheUtil.addToCache("RELEASE_PROMINENT_ROLES", prominentRoles, Collections.singletonList("ReleaseRoles"));
        }
        return prominentRoles;
    }

    /**
     * Returns the permission mapping between release role and stage.
     * Each role id maps to an array of view, edit, approve and DELETE permissions per stage.
     *
     * @return role id to permission mapping
     * @throws Exception
     */
    public Map<Long, JSONArray> getAllReleaseRolePermissions() throws Exception {
        // Builds and caches a map from role id to an array with one object per stage, holding
        // view/edit/approve/DELETE booleans and the stage id. Roles with no permission rows are
        // absent from the map.
        HashMap<Long, JSONArray> permissionMap = (HashMap<Long, JSONArray>) CacheUtil.getFromCache("RELEASE_ROLE_PERMISSION_JSON");
        if (permissionMap == null) {
            permissionMap = new HashMap<>();
            Entity permisisonEntity = Entity.getByName("releaserole_permission");
            DataObject dataObject = ((CachedEntityHandler) permisisonEntity.getHandlerInstance()).getFromCache();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ReleaseRolePermissionsVsStages");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject permissionObject = new JSONObject();
                    permissionObject.put("view", row.getBoolean("VIEWPERMISSION"));
                    permissionObject.put("edit", row.getBoolean("EDITPERMISSION"));
                    permissionObject.put("approve", row.getBoolean("APPROVALPERMISSION"));
                    permissionObject.put("DELETE", row.getBoolean("DELETEPERMISSION"));
                    permissionObject.put("stage", row.getLong("STAGEID"));
                    long roleId = row.getLong("ROLEID");
                    if (permissionMap.containsKey(roleId)) {
                        permissionMap.get(roleId).put(permissionObject);
                    } else {
                        JSONArray permissionArray = new JSONArray();
                        permissionArray.put(permissionObject);
                        permissionMap.put(roleId, permissionArray);
                    }
                }
            }
            CacheUtil.addToCache("RELEASE_ROLE_PERMISSION_JSON", permissionMap, Collections.singletonList("ReleaseRolePermissionsVsStages"));
        }
        return permissionMap;
    }

    /**
     * Builds and caches the list of release templates. Only TemplateDefinition rows whose
     * ENTITY_ID equals the templating entity id of release_template are kept, so templates of
     * other entities are excluded.
     */
    public JSONArray getAllReleaseTemplateDetailsFromCache() throws Exception {
        JSONArray releaseTemplateJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_TEMPLATE");
        if (releaseTemplateJSON == null) {
            releaseTemplateJSON = new JSONArray();
            Entity templateEntity = Entity.getByName("release_template");
            DataObject templateDO = null;
            // MSP or SCP setups read templates through ReleaseTemplateHandler.getEntityDOForMSP;
            // others use the cached DataObject. Both results go under the same RELEASE_TEMPLATE
            // cache key.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                templateDO = ((ReleaseTemplateHandler) templateEntity.getHandlerInstance()).getEntityDOForMSP();
            } else {
                templateDO = ((CachedEntityHandler) templateEntity.getHandlerInstance()).getFromCache();
            }
            if (templateDO != null && !templateDO.isEmpty()) {
                Iterator it = templateDO.getRows("TemplateDefinition", new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), TemplateUtil.getTemplatingEntityId(templateEntity.getName()), 0));
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    JSONObject templateObject = new JSONObject();
                    templateObject.put("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                    templateObject.put("NAME", templateRow.get("NAME"));
                    templateObject.put("IS_DEFAULT", templateRow.get("IS_DEFAULT"));
                    templateObject.put("IS_DELETED", templateRow.get("IS_DELETED"));
                    templateObject.put("HELPDESKID", templateRow.get("HELPDESKID"));
                    templateObject.put("ENTITY_ID", templateRow.get("ENTITY_ID"));
                    releaseTemplateJSON.put(templateObject);
                }
            }
            CacheUtil.addToCache("RELEASE_TEMPLATE", releaseTemplateJSON, Collections.singletonList("TemplateDefinition"));
        }
        return releaseTemplateJSON;
    }

    /**
     * Builds and caches a map from TEMPLATE_ID to template NAME, with the same ENTITY_ID filter as
     * the list above. It always reads the cached DataObject, whatever the MSP setting.
     */
    public HashMap<Long, String> getReleaseTemplateMap() throws Exception {
        HashMap<Long, String> templateMap = (HashMap<Long, String>) CacheUtil.getFromCache("RELEASE_TEMPLATE_MAP");
        if (templateMap == null) {
            templateMap = new HashMap<>();
            Entity templateEntity = Entity.getByName("release_template");
            DataObject templateDO = ((CachedEntityHandler) templateEntity.getHandlerInstance()).getFromCache();
            if (templateDO != null && !templateDO.isEmpty()) {
                Iterator it = templateDO.getRows("TemplateDefinition", new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), TemplateUtil.getTemplatingEntityId(templateEntity.getName()), 0));
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    templateMap.put((Long) templateRow.get("TEMPLATE_ID"), (String) templateRow.get("NAME"));
                }
            }
            CacheUtil.addToCache("RELEASE_TEMPLATE_MAP", templateMap, Collections.singletonList("TemplateDefinition"));
        }
        return templateMap;
    }

    /**
     * Returns the template properties that may be used to validate request data <br>
     * It also contains the following details
     * <ul>
     * <li>All unique fields in template set(FIELDS_SET_IN_TEMPLATE)</li>
     * <li>Stage wise definitions(STAGEDEFINITION_MAP)</li>
     * <li>Layout wise fields(LAYOUT_WISE_FIELDS)</li>
     * <li>Layout wise mandatory fields(LAYOUT_WISE_MANDATORY_FIELDS)</li>
     * <li>Default template field values(DEFAULT_TEMPLATE_VALUES_FIELDS)</li>
     * <li>Emergency and workflow values of the template(RELEASE_TEMPLATE_ASSOCIATED_FIELDS).</li>
     * </ul>
     *
     * @param templateId - template id to get the properties
     * @return Hashmap of template properties
     */
    public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception {
        // Needs a current APIRequest in APIContext. Later code in the same request can read the
        // map back through the RELEASE_TEMPLATE_PROPERTIES transient value.
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap propertyMap = getTemplatePropertiesFromCache(templateId, apiRequest);
        apiRequest.setTransientValue(RELEASE_TEMPLATE_PROPERTIES, propertyMap);
        return propertyMap;
    }

    private HashMap getTemplatePropertiesFromCache(Long templateId, APIRequest apiRequest) throws Exception {
        HashMap template_Fields_Map = null;
        String cacheName = "RELEASE_TEMPLATE_FIELDS";
        // ADD and UPDATE requests skip the LRU read, so they always rebuild from the API and then
        // replace the cached entry for this template.
        if (!EntityOperation.ADD.equals(apiRequest.operation) && !EntityOperation.UPDATE.equals(apiRequest.operation)) {
            template_Fields_Map = (HashMap) CacheUtil.getFromLRUCache(cacheName, templateId);
        }
        if (template_Fields_Map == null) {
            template_Fields_Map = new HashMap<>();

            JSONObject templateJSON = getReleaseTemplate(templateId, true);
            JSONArray layouts = templateJSON.getJSONArray("layouts");
            JSONObject tempObject;
            JSONArray fieldArray = new JSONArray(), sections;
            JSONObject section;
            Set fieldsSet = new HashSet(); //Contains all fields in the template
            JSONObject field;
            LinkedHashMap layoutWiseMap = new LinkedHashMap();
            LinkedHashMap stageDefinition = new LinkedHashMap();
            HashMap layoutWiseMandatoryMap = new HashMap();
            // For each layout, its key is the stage's internal_name when the layout has a stage,
            // otherwise the layout's own name. For example, a planning layout with fields a
            // (mandatory) and b gives planning to [a, b] in the layout map, planning to {a} in the
            // mandatory map, and adds a and b to the overall set.
            for (int i = 0; i < layouts.length(); i++) {
                ArrayList fields = new ArrayList();
                Set mandatoryFieldsSet = new HashSet();
                tempObject = layouts.getJSONObject(i);
                sections = tempObject.optJSONArray("sections");
                JSONObject stageJSON = tempObject.optJSONObject("stage");
                String layoutName = stageJSON != null ? stageJSON.optString("internal_name") : tempObject.optString("name");
                // Every layout is expected to carry a sections array; fields are collected section
                // by section, in array order.
                for (int k = 0; k < sections.length(); k++) {
                    section = sections.getJSONObject(k);
                    fieldArray = section.getJSONArray("fields");
                    for (int j = 0; j < fieldArray.length(); j++) {
                        field = fieldArray.getJSONObject(j);
                        String fieldName = field.optString("name");
                        fieldsSet.add(fieldName);
                        fields.add(fieldName);
                        if (field.optBoolean("mandatory")) {
                            mandatoryFieldsSet.add(fieldName);
                        }
                    }
                }
                // The roles layout adds the common pseudo-stage, with a string id of "-1", and the
                // field "roles", so a roles field in a request counts as set in the template.
                if (ROLE_LAYOUT.equals(layoutName)) { //If the layout is of roles layout
                    stageDefinition.put(ReleaseStages.COMMON.getInternalName(), new JSONObject().put("id", "-1").put("name", ReleaseStages.COMMON.getInternalName()));
                    fieldsSet.add("roles");
                }
                layoutWiseMandatoryMap.put(layoutName, mandatoryFieldsSet);
                layoutWiseMap.put(layoutName, fields);
                // Only layouts with a stage add an entry under their stage internal name. The
                // LinkedHashMap keeps these entries in layout order, after any common entry added
                // earlier.
                if (stageJSON != null) {
                    stageDefinition.put(layoutName, stageJSON);
                }
            }
            JSONObject tempAssociatedFields = new JSONObject();
            tempAssociatedFields.put("is_emergency", templateJSON.opt("is_emergency"));
            tempAssociatedFields.put("workflow", templateJSON.opt("workflow"));

            template_Fields_Map.put(FIELDS_SET_IN_TEMPLATE, fieldsSet);
            template_Fields_Map.put(STAGEDEFINITION_MAP, stageDefinition);
            template_Fields_Map.put(LAYOUT_WISE_FIELDS_MAP, layoutWiseMap);
            template_Fields_Map.put(LAYOUT_WISE_MANDATORY_FIELDS_MAP, layoutWiseMandatoryMap);
            // The template's "release" object holds the default values; the entry is null if the
            // template has none.
            template_Fields_Map.put(DEFAULT_TEMPLATE_VALUES_FIELDS, templateJSON.optJSONObject("release"));
            template_Fields_Map.put(RELEASE_TEMPLATE_ASSOCIATED_FIELDS, tempAssociatedFields);

            // The tables whose data shapes the template properties, passed with the LRU entry.
            ArrayList tableNames = new ArrayList();
            tableNames.add("TemplateDefinition");
            tableNames.add("ReleaseTemplateDetails");
            tableNames.add("ReleaseTemplateLayout");
            tableNames.add("EntityLayoutMapping");
            tableNames.add("LayoutConfig");
            tableNames.add("SectionConfig");
            tableNames.add("TemplateFieldValues");
            tableNames.add("SiteDefinition");
            CacheUtil.addToLRUCache(cacheName, templateId, template_Fields_Map, tableNames);
        }
        return template_Fields_Map;
    }

    /**
     * With forallStage true the request includes "all_stages", so layouts for every stage come
     * back. The only call shown passes true.
     */
    private JSONObject getReleaseTemplate(Long templateID, boolean forallStage) throws Exception {
        JSONObject input_data = forallStage ? new JSONObject().put("include", new JSONArray().put("all_stages")) : null;
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("release_template", templateID, EntityOperation.GET, input_data, null, true, null);
        JSONObject templateJSON = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("release_template");
        return templateJSON;
    }

    /**
     * Passes a null field diff, so the user-given fields come from the bean's keys.
     */
    public Set<String> getFieldsNotInTemplate(EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
        return getFieldsNotInTemplate(null, currentBean, templateProperties, apiRequest);
    }

    /**
     * Works out the fields a request supplies that the template does not contain. For release
     * UPDATE these are the field-diff keys except those starting with "multi_". For other release
     * operations they are the bean's keys. For release_to_release_role the set is just "roles".
     * For any other entity it starts empty.
     */
    public Set<String> getFieldsNotInTemplate(Map fieldDiff, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        EntityOperation operation = apiRequest.operation;
        Set<String> userGivenFields = new HashSet<>();
        if (entityName.equals("release")) {
            userGivenFields = operation.equals(EntityOperation.UPDATE)?new HashSet<>(fieldDiff.keySet()):new HashSet<>(currentBean.keySet()); //Set of fields given by the user
            if (operation.equals(EntityOperation.UPDATE)) {
                userGivenFields = userGivenFields.stream().filter((field) -> {//Ignoring multi_ fields
                    return !field.startsWith("multi_");
                }).collect(Collectors.toSet());
            }
        } else if (entityName.equals("release_to_release_role")) {
            userGivenFields.add("roles");
        }

        HashSet fieldsInTemplate = (HashSet) templateProperties.get(FIELDS_SET_IN_TEMPLATE); //Unique fields set in template

        // udf_fields is replaced by the names inside it, so each user-defined field is checked on
        // its own.
        if (userGivenFields.contains("udf_fields")) {
            userGivenFields.remove("udf_fields");
            userGivenFields.addAll(currentBean.optJSONObject("udf_fields").keySet());
        }
        List<String> invalidRoleFields = new ArrayList<>();
        // On non-GET operations, "roles" is checked per role id rather than as one field. Its key
        // is removed here, so "roles" itself is never reported.
        if (userGivenFields.contains("roles") && !EntityOperation.GET.equals(operation)) {
            userGivenFields.remove("roles");
            JSONArray oldRoles = new JSONArray(), newRoles = new JSONArray();

            // A role-link entity contributes itself as the only new role and has no old roles. For
            // a release, old roles come from the diff's old value when a diff exists.
            if (entityName.equals("release_to_release_role")) {
                newRoles.put(currentBean);
            } else if (!ReleaseUtil.getInstance().getRolesUserArray(currentBean).isEmpty()) {
                oldRoles = fieldDiff != null ? (JSONArray) ((FieldDiff) fieldDiff.get("roles")).getOldValue() : null;
                newRoles = ReleaseUtil.getInstance().getRolesUserArray(currentBean);
            }

            HashMap<Long, Set<Long>> oldValues = ReleaseUtil.getInstance().getRoleUserIdMapping(oldRoles, apiRequest);
            HashMap<Long, Set<Long>> newValues = ReleaseUtil.getInstance().getRoleUserIdMapping(newRoles, apiRequest);

            // A role is reported as "roles.<id>" only when the template lacks that key and the new
            // users differ from the old. If the role had no users before, it is always reported.
            // If it did, it is reported only when users were added. For example, old {1,2} and new
            // {1,2,3} leave {3}, so role 7 becomes "roles.7". Old {1,2} and new {1} leave nothing.
            Set<Long> roles = new HashSet<>(newValues.keySet());
            for (Long roleId : roles) {
                Set<Long> newVal = newValues.get(roleId);
                Set<Long> oldVal = oldValues.get(roleId);
                if (!fieldsInTemplate.contains("roles." + roleId) && (newVal!=null && !newVal.equals(oldVal))) {
                    if(oldVal==null){
                        invalidRoleFields.add("roles." + roleId);
                    }
                    else{
                       newVal.removeAll(oldVal);
                       if (!newVal.isEmpty()) {
                           invalidRoleFields.add("roles." + roleId);
                       }
                    }
                    
                }
            }
        }
        // Template fields and ignored fields are removed first. The role entries are added
        // afterwards, so the ignore list cannot drop them.
        userGivenFields.removeAll(fieldsInTemplate);
        userGivenFields.removeAll(FIELDS_IGNORED_IN_TEMPLATE);
        userGivenFields.addAll(invalidRoleFields);
        // Under an MSP license, account is never reported, whatever the template holds.
        if (ServiceDeskUtil.isMSPLicense()) {
            userGivenFields.remove("account");
        }
        LOGGER.log(Level.FINE, "Removed Field list in get : {0}", userGivenFields);
        return userGivenFields;
    }

    /**
     * Builds and caches a map from stage internal name to the column names of its mandatory
     * closure rules. A stage's list is stored when the next rule belongs to another stage, and at
     * the last rule of each page.
     */
    public HashMap getStageWiseClosureMandateFields() throws Exception {
        HashMap stageVSClosurefieldsMap = null;
        stageVSClosurefieldsMap = (HashMap) CacheUtil.getFromCache(STAGEVSCLOSUREFIELDSMAP);
        if (stageVSClosurefieldsMap == null) {
            int start_index = 1;
            int end_index = 100;
            int row_count = 100;
            boolean hasMoreRows = false;
            String stageIntName = null;
            stageVSClosurefieldsMap = new HashMap();
            ArrayList fieldList = new ArrayList();
            // Reads mandatory closure rules 100 at a time: first indexes 1 to 100, then 101 to
            // 200, and so on while the response says more rows exist. If a page is not SUCCESS,
            // reading stops.
            do {
                hasMoreRows = false;
                JSONObject list_info = new JSONObject();
                JSONObject crit = RuleParser.getCriteriaObject("mandatory", true, 0);
                list_info.put("start_index", start_index);
                list_info.put("end_index", end_index);
                list_info.put("row_count", row_count);
                list_info.put("search_criteria", crit);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_closure_rule", list_info, null, null, true, false);
                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray closureFieldsArray = responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
                    for (int i = 0; i < closureFieldsArray.length(); i++) {
                        JSONObject closureJSON = (JSONObject) closureFieldsArray.get(i);
                        // A change of stage stores a copy of the collected list and clears the
                        // working list. This relies on rules for one stage arriving next to each
                        // other; a stage that appears again after another stage has its entry
                        // replaced. For example, planning:a, planning:b, testing:c gives planning
                        // to [a, b] and testing to [c].
                        if (stageIntName != null && !stageIntName.equals(closureJSON.optJSONObject("stage").optString("internal_name"))) {
                            stageVSClosurefieldsMap.put(stageIntName, (ArrayList) fieldList.clone());
                            fieldList.clear();
                        }
                        // At the last rule of a page, the live list is stored. A stage that
                        // continues onto the next page keeps adding to that same stored list. If
                        // the stage changes instead, the check above replaces it with a copy
                        // before clearing.
                        if (i == closureFieldsArray.length() - 1) {
                            fieldList.add(closureJSON.optString("column_name"));
                            stageIntName = closureJSON.optJSONObject("stage").optString("internal_name");
                            stageVSClosurefieldsMap.put(stageIntName, fieldList);
                        } else {
                            fieldList.add(closureJSON.optString("column_name"));
                            stageIntName = closureJSON.optJSONObject("stage").optString("internal_name");
                        }
                    }
                    // stageIntName and fieldList persist across pages, so grouping continues
                    // across page boundaries. A page with no rules stores nothing.
                    hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_rows");
                    if (hasMoreRows) {
                        start_index = end_index + 1;
                        end_index = end_index + row_count;
                    }
                }
            } while (hasMoreRows);
            ArrayList tableNames = new ArrayList();
            tableNames.add("ReleaseClosureRules");
            CacheUtil.addToCache(STAGEVSCLOSUREFIELDSMAP, stageVSClosurefieldsMap, tableNames);
        }
        return stageVSClosurefieldsMap;
    }

    /**
     * Builds and caches a map from closure column name to its display name, paging 100 rules at a
     * time the same way as the stage-wise map. A later rule with the same column name overwrites
     * an earlier one.
     */
    public HashMap getClosureFieldDisplayNameFromCache() throws Exception {
        HashMap fieldsVSDisplayNameMap = null;
        fieldsVSDisplayNameMap = (HashMap) CacheUtil.getFromCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING);
        if (fieldsVSDisplayNameMap == null) {
            fieldsVSDisplayNameMap = new HashMap();
            int start_index = 1;
            int end_index = 100;
            int row_count = 100;
            boolean hasMoreRows = false;
            do {
                hasMoreRows = false;
                JSONObject list_info = new JSONObject();
                JSONObject crit = RuleParser.getCriteriaObject("mandatory", true, 0);
                list_info.put("start_index", start_index);
                list_info.put("end_index", end_index);
                list_info.put("row_count", row_count);
                list_info.put("search_criteria", crit);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_closure_rule", list_info, null, null, true, false);
                // A page that is not SUCCESS ends the loop, and the map read so far is still
                // cached.
                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray closureFieldsArray = responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
                    for (int i = 0; i < closureFieldsArray.length(); i++) {
                        JSONObject closureJSON = (JSONObject) closureFieldsArray.get(i);
                        fieldsVSDisplayNameMap.put(closureJSON.optString("column_name"), closureJSON.optString("display_name"));
                    }
                    hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_rows");
                    if (hasMoreRows) {
                        start_index = end_index + 1;
                        end_index = end_index + row_count;
                    }
                }
            } while (hasMoreRows);
            ArrayList tableNames = new ArrayList();
            tableNames.add("ReleaseClosureRules");
            CacheUtil.addToCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING, fieldsVSDisplayNameMap, tableNames);
        }
        return fieldsVSDisplayNameMap;
    }

    /**
     * Passes an empty mandatory list, so every field is marked non-mandatory.
     */
    public JSONObject constructSectionJSON(List<String> fields, int sectionIndex) throws Exception{
        return constructSectionJSON(fields, sectionIndex, new ArrayList<>());
    }
    /**
     * Lays fields out in a two-column grid, filling column 1 and then column 2 before moving to
     * the next row. Fields a, b, c go to (1,1), (1,2) and (2,1). Each field is 6 wide and 1 high,
     * and is mandatory only if it appears in mandatoryFields.
     */
    public JSONObject constructSectionJSON(List<String> fields, int sectionIndex, List<String> mandatoryFields) throws Exception {
        int row = 1;
        int col = 1;

        JSONArray layoutFields = new JSONArray();
        for (String field : fields) {
            JSONObject position = new JSONObject();
            position.put("row", row);
            position.put("col", col);
            position.put("col_size", 6);
            position.put("row_size", 1);

            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("position", position);
            fieldJSON.put("name", field);
            fieldJSON.put("mandatory", mandatoryFields.contains(field));
            layoutFields.put(fieldJSON);
            // col is only ever 1 or 2, so this wraps to a new row after the second column.
            if (col % 2 == 0) {
                row++;
                col = 1;
            } else {
                col++;
            }
        }

        JSONObject segPositionObj = new JSONObject();
        segPositionObj.put("row", sectionIndex);
        segPositionObj.put("col", 1);

        // The section is a release_template bean placed at row sectionIndex, column 1, with name
        // "-1", expanded, and a column count of "2".
        EntityBeanObject layoutSectionJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("release_template"));
        layoutSectionJSON.put("name", "-1");
        layoutSectionJSON.put("collapsed_state", "expanded");
        layoutSectionJSON.put("column_count", "2");
        layoutSectionJSON.put("position", segPositionObj);
        layoutSectionJSON.put("fields", layoutFields);

        return layoutSectionJSON;
    }

    /*
     * STAGE Utility methods
     */
    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
        // Wraps the stage map lookup, logs any failure and returns null rather than throwing, so
        // callers must check for null.
        try {
            return getAllReleaseStageIDWithName();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
        }
        return null;
    }

    /**
     * Selects every column of ReleaseStageDefinition, sorted on STAGEINDEX.
     * getAllReleaseStageIDWithName relies on this order.
     */
    public SelectQueryImpl getStageSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
        sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ReleaseStageDefinition", "STAGEINDEX"), true));
        return sql;
    }

    /**
     * Returns a read-only map from stage id to display name in query order, built straight from
     * the database rather than the entity cache, and cached with its table name.
     */
    public ReadOnlyMap<Long, String> getAllReleaseStageIDWithName() throws Exception {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("ReleaseStageDefinition");
            ReadOnlyMap stageMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLRELEASESTAGEID_INAME_MAP", tableNames, true);
            if (stageMap == null)
            {
                SelectQueryImpl sql = getStageSQL();
                DataObject stageDO = DataAccessUtil.getInstance().get(sql);
                // A LinkedHashMap keeps the STAGEINDEX order from the query in the cached map.
                LinkedHashMap<Long, String> hash = new LinkedHashMap<>();
                Iterator iter = stageDO.getRows("ReleaseStageDefinition");
                Row row;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    hash.put((Long) row.get("STAGEID"), (String) row.get("NAME"));
                }
                stageMap = new ReadOnlyMap(hash);
                CacheUtil.addToCache("ALLRELEASESTAGEID_INAME_MAP", stageMap, tableNames);
            }
            LOGGER.log(Level.FINE, "all stage id with name:: {0}", stageMap);
            return stageMap;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
