/*
 * Makes API calls from inside the program instead of from HTTP. Every invokeAPICall overload
 * funnels into serve, which fills an APIRequest, has APIServlet serve it and returns it with its
 * er holding the result or the failure messages. The bulk helpers serve one call per record and
 * merge them through collect, and throwIfFailed turns the first failure message into an exception
 * for the callers that want one. Paths are turned into NavigationInfo through EntityLocator, and
 * the remaining helpers cover messages, criteria and logging.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers around API calls.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    private SDPAPIUtil() {
    }

    /**
     * Whether the call came from the web client.
     */
    public static boolean fromWebClient(APIRequest apiRequest) {
        // Reads the flag that the APIRequest itself carries.
        return apiRequest.isFromWebClient();
    }

    /**
     * The text of the resource key with the arguments put in for {0}, {1}, ...
     */
    public static String getI18NString(String key, Object... args) {
        // The text is treated as a MessageFormat pattern, so single quotes in it escape. Example:
        // a text "Found {0} rows" with argument 3 gives "Found 3 rows".
        return MessageFormat.format(SDResourceBundle.getI18nMsg(key), args);
    }

    /**
     * Makes an API call from the program itself and returns it served (its er holds the result or
     * the failure). An unknown entity or an input that is not a record fails with a
     * ServiceDeskException.
     *
     * @param entityName the entity called
     * @param entityId the record's id, or null
     * @param bean the record given with the call, or null
     * @param navigationInfo the parent the entity is reached under, or null for a top-level call
     * @param convenienceOperation the convenience operation's name, or null
     * @param skipAuthorization whether the caller's roles are not checked
     * @param userId the user the call is made as (null: the current one)
     * @param trackKeys not used by the handlers built so far
     * @param transientValues values kept with the call, or null
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, EntityBeanObject bean, NavigationInfo navigationInfo,
            String convenienceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientValues) throws ServiceDeskException {
        // A bean is wrapped under the entity name as the input, e.g. {"X": bean} for entity X,
        // which is the shape the served call reads a record from.
        return invokeAPICall(entityName, entityId, operation, bean == null ? null : new JSONObject().put(entityName, bean), navigationInfo, convenienceOperation,
                skipAuthorization, userId, trackKeys, transientValues);
    }

    /**
     * The same with the whole input_data (such as {"list_info": {...}}) given rather than a
     * record.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
            String convenienceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientValues) throws ServiceDeskException {
        // The entity is resolved before anything is served, so an unknown name fails without
        // touching the API.
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new ServiceDeskException("No API entity " + entityName); //NO I18N
        }
        try {
            // A null skipAuthorization means the roles are checked. The path's first token is not
            // set here, and an SDPAPIException keeps only its message when rethrown, losing its
            // code.
            return serve(entity, entityId, operation, inputData, navigationInfo, convenienceOperation, Boolean.TRUE.equals(skipAuthorization), userId, null, transientValues);
        } catch (SDPAPIException ex) {
            throw new ServiceDeskException(ex.getMessage());
        }
    }

    /**
     * Serves the call built of these parts from the program itself, as the user (null: the
     * current one), and returns it.
     */
    private static APIRequest serve(Entity entity, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo, String convenienceOperation,
            boolean skipAuthorization, Long userId, String firstTokenInPath, Map transientValues) throws SDPAPIException {
        // The request is assembled field by field, and serving reads these fields, so they must
        // all be set before APIServlet.serve runs.
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.firstTokenInPath = firstTokenInPath;
        apiRequest.convenienceOperationName = convenienceOperation;
        apiRequest.skipAuthorization = skipAuthorization;
        // A null user becomes the current call's user when the request is built, not when it is
        // served.
        apiRequest.userId = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        apiRequest.inputData = new InputData(inputData, entity);
        if (transientValues != null) {
            apiRequest.putTransientValues(transientValues);
        }
        // A refused or failed operation does not throw here; it is recorded in the request's er,
        // which callers must check, for example through isAPICallSuccessfull or throwIfFailed.
        APIServlet.serve(apiRequest);
        return apiRequest;
    }

    /**
     * Lists records of the entity from the program itself (as the user; null: the current one):
     * with the navigation of a reference field (such as /requests/status) the records that field
     * may take (the result's er is then an AllowedValues). The input is {"list_info": {...}}.
     *
     * @param responseType "allowed_values"; the parent id, fields and client flag are not used by
     *        this program's handlers
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, Long parentId, String convenienceOperation,
            Long userId, Boolean skipAuthorization, Boolean trackKeys, String responseType, String fieldsRequired, HashMap transientValues, Boolean fromWebClient) throws ServiceDeskException {
        // Always a GET with no id. Only the input, navigation, convenience operation, user,
        // authorisation flag and transient values are passed on.
        return invokeAPICall(entityName, null, EntityOperation.GET, input, navigationInfo, convenienceOperation, skipAuthorization, userId, trackKeys, transientValues);
    }

    /**
     * Gets the record of the id from the program itself, as invokeAPICall does; the path names
     * the parents the entity is reached under (such as /changes/5/descriptive_fields/7).
     *
     * @param asSystemUser whether the call is made as the system user instead of userId; the
     *        keys and transient values are not used by this program's handlers
     */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, String path, Long userId, boolean skipAuthorization, boolean asSystemUser,
            boolean trackKeys, HashMap transientValues) throws Exception {
        // With asSystemUser, the given userId is ignored in favour of the system user.
        Long caller = asSystemUser ? ServiceDeskUtil.getInstance().getSystemUser() : userId;
        // The path is parsed first, so a path EntityLocator cannot read fails before the call is
        // made.
        return invokeAPICall(entityName, entityId, EntityOperation.GET, null, EntityLocator.getURIParseResult(path).navigationInfo, skipAuthorization, caller);
    }

    /**
     * Lists records of the entity from the program itself (at the path when given, such as
     * /release_stages/3/statuses, else at the entity's top level) with this list_info, as the user
     * (null: the current one).
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, boolean skipAuthorization, boolean trackKeys) throws Exception {
        NavigationInfo navigationInfo = null;
        if (path != null) {
            URIParseResult uri = EntityLocator.getURIParseResult(path);
            // A path naming another entity fails before any call, because the listing would
            // otherwise run at the wrong place.
            if (!uri.entity.getName().equals(entityName)) {
                throw new ServiceDeskException("The path " + path + " does not name " + entityName); //NO I18N
            }
            navigationInfo = uri.navigationInfo;
        }
        // The list_info is always wrapped, so the caller passes only its inner object.
        return invokeAPICall(entityName, null, EntityOperation.GET, new JSONObject().put("list_info", listInfo), navigationInfo, skipAuthorization, userId); //NO I18N
    }

    /**
     * Makes an API call from the program itself with this input_data (null for none; for an add
     * or update it may be the record itself) as the user (null: the current one) and returns it
     * served.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo, boolean skipAuthorization, Long userId) throws Exception {
        // Only an add or update whose input lacks a key equal to the entity name is wrapped.
        // Example: entity X with {"title": "t"} becomes {"X": {"title": "t"}}, while {"X": {...}}
        // is passed as is, and a GET input is never wrapped.
        boolean record = (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && inputData != null && !inputData.has(entityName);
        return invokeAPICall(entityName, entityId, operation, record ? new JSONObject().put(entityName, inputData) : inputData, navigationInfo, null, skipAuthorization, userId,
                false, null);
    }

    /**
     * The navigation of an API path such as "/requests/5" (the parent an entity is reached under);
     * for a path ending in a sub-entity (/requests/5/tasks) its reference field is the parent's
     * field of that sub-entity's records (tasks: request_task); none (null) for the empty path, a
     * top-level call.
     */
    public static NavigationInfo getNavigationInfo(String urlPath) throws ServiceDeskException {
        // A null path is not accepted here; only the empty string means top level.
        if (urlPath.isEmpty()) {
            return null;
        }
        try {
            URIParseResult uri = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navigationInfo = uri.navigationInfo;
            // Only a listing under a parent (no record id, no reference field) gets its field
            // filled in. /requests/5/tasks/7 keeps its navigation unchanged.
            if (navigationInfo != null && navigationInfo.getRefField() == null && uri.entityId == null) {
                navigationInfo = new NavigationInfo(navigationInfo.getParentEntity(), navigationInfo.getParentId(), navigationInfo.getGrandParentInfo(),
                        EntityFields.getSubEntityField(navigationInfo.getParentEntity(), uri.entity));
            }
            return navigationInfo;
        } catch (SDPAPIException ex) {
            throw new ServiceDeskException(ex.getMessage());
        }
    }

    /**
     * Adds the record under the parent the path names (such as /requests/5/worklogs) from the
     * program itself, as the current user, with these transient values; returns it served. A
     * refused or failed add is thrown as its SDPAPIException.
     *
     * @param skipAuthorization whether the caller's roles are not checked; the other flags are not
     *        used by this program's handlers
     */
    public static APIRequest invokeAddAPI(String entityName, String path, EntityBeanObject bean, Object extra, boolean skipAuthorization, boolean flag2, boolean flag3,
            boolean flag4, HashMap transientValues, boolean flag5, boolean flag6) throws Exception {
        // The user is always the logged-in user from APIContext, never one passed in.
        APIRequest apiRequest = invokeAPICall(entityName, null, EntityOperation.ADD, bean, EntityLocator.getURIParseResult(path).navigationInfo, null, skipAuthorization, APIContext.getLoggedInUserId(),
                false, transientValues);
        throwIfFailed(apiRequest);
        return apiRequest;
    }

    /** Throws the first failure of the served call (such as a refusal, 4002) as its SDPAPIException. */
    private static void throwIfFailed(APIRequest apiRequest) throws SDPAPIException {
        // Message sets are scanned in order, and only the first FAILED message is thrown; the rest
        // are not reported.
        for (EntityMessages em : apiRequest.er.getMessages()) {
            for (Message message : em.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    // The message text is null when the message's JSON has no "message" key.
                    throw new SDPAPIException(message.toJSON().optString("message", null), message.getErrorCode(), null); //NO I18N
                }
            }
        }
    }

    /** The address of the client that made the request. */
    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * Records a file written (isWrite) or read on a user's request in the log: the request path,
     * file, size, folder, user, module and client address.
     */
    public static void logFileIO(String reqPath, String fileName, long size, String dir, Long userId, String module, String clientIp, boolean isWrite) {
        // The placeholders take the array in order, so the request path is logged last, at {7}.
        LOGGER.log(Level.INFO, "File {0}: {1} ({2} bytes) in {3} by user {4} for {5} from {6} at {7}", //NO I18N
                new Object[]{isWrite ? "written" : "read", fileName, size, dir, userId, module, clientIp, reqPath}); //NO I18N
    }

    /**
     * Adds each record through the API, under the parent the path names (such as
     * "/requests/5/tasks"), and returns one call holding the results: the added record, or for
     * several records the added records in order, and one message set per record.
     *
     * @param skipAuthorization whether the caller's roles are not checked; the other flags are
     *        not used by this program's handlers
     */
    public static APIRequest invokeBulkAddAPI(String entityName, String url, JSONArray records, Long userId, boolean skipAuthorization, boolean flag2, boolean flag3,
            boolean flag4, Object extra, boolean flag5, boolean flag6) throws Exception {
        NavigationInfo navigationInfo = EntityLocator.getURIParseResult(url).navigationInfo;
        List<APIRequest> calls = new ArrayList<>();
        // Records are added one at a time, and a failed record does not stop the ones after it;
        // its failure is left in its own messages.
        for (int i = 0; i < records.length(); i++) {
            EntityBeanObject bean = new EntityBeanObject(Entity.getByName(entityName), records.getJSONObject(i));
            calls.add(invokeAPICall(entityName, null, EntityOperation.ADD, bean, navigationInfo, null, skipAuthorization, userId, false, null));
        }
        // Only calls whose data is a JSONObject contribute data, so after a failure the data
        // positions no longer match the input positions.
        return collect(entityName, EntityOperation.ADD, navigationInfo, userId, calls);
    }

    /**
     * Deletes the records of the ids through the API, under the parent the path names, and
     * returns one call holding a message set per record.
     *
     * @param skipAuthorization whether the caller's roles are not checked; the other flags are
     *        not used by this program's handlers
     */
    public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String url, Long userId, boolean skipAuthorization, boolean flag2, boolean flag3,
            Object extra, boolean flag4) throws Exception {
        // A null url adds the records at the entity's top level.
        NavigationInfo navigationInfo = url == null ? null : EntityLocator.getURIParseResult(url).navigationInfo;
        List<APIRequest> calls = new ArrayList<>();
        for (Long id : ids) {
            calls.add(invokeAPICall(entityName, id, EntityOperation.DELETE, null, navigationInfo, null, skipAuthorization, userId, false, null));
        }
        APIRequest bulk = collect(entityName, EntityOperation.DELETE, navigationInfo, userId, calls);
        // Only the bulk delete marks its response as bulk; the bulk add and the per-id
        // invokeAPICall leave the flag unset.
        bulk.er.setBulk(true);
        return bulk;
    }

    /**
     * Deletes the record of the id through the API as the current user.
     *
     * @param location the record's path (a String) or navigation (a NavigationInfo), or null
     * @param skipAuthorization whether the caller's roles are not checked; the other flags are
     *        not used by this program's handlers
     */
    public static APIRequest invokeDeleteAPI(String entityName, Long id, Object location, Object extra, boolean skipAuthorization, boolean flag2, boolean flag3,
            Object extra2) throws Exception {
        // A String is parsed as a path and a NavigationInfo is used as given, while null means top
        // level; any other type fails with a ClassCastException.
        NavigationInfo navigationInfo = location instanceof String ? EntityLocator.getURIParseResult((String) location).navigationInfo : (NavigationInfo) location;
        return invokeAPICall(entityName, id, EntityOperation.DELETE, null, navigationInfo, null, skipAuthorization, APIContext.getLoggedInUserId(), false, null);
    }

    /**
     * Builds a synthetic request that is never served. Its messages are every call's message sets
     * in call order, and its data is one object when a single call returned data, an array when
     * several did, and absent when none did.
     */
    private static APIRequest collect(String entityName, EntityOperation operation, NavigationInfo navigationInfo, Long userId, List<APIRequest> calls) {
        APIRequest bulk = new APIRequest(null, true);
        bulk.entity = Entity.getByName(entityName);
        bulk.operation = operation;
        bulk.navigationInfo = navigationInfo;
        // The user is stored as given, so it may be null here even though each served call
        // resolved its own user.
        bulk.userId = userId;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
        List<JSONObject> data = new ArrayList<>();
        for (APIRequest call : calls) {
            for (EntityMessages em : call.er.getMessages()) {
                er.addMessages(em);
            }
            if (call.er.getData() instanceof JSONObject) {
                data.add((JSONObject) call.er.getData());
            }
        }
        if (!data.isEmpty()) {
            er.setData(data.size() == 1 ? data.get(0) : data.toArray(new JSONObject[0]));
        }
        bulk.er = er;
        // The result is set next to er, so the collected request has the same shape as a served
        // one.
        bulk.result = new APIResult(er);
        return bulk;
    }

    /**
     * The record of the id as the API gives it (a bean of the entity), or null when it cannot be
     * read.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
        // Goes through the workflow's internal GET builder rather than serve, and any unsuccessful
        // call yields null instead of an exception.
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName(entityName), id).buildAndInvoke();
        return result.isAPICallSuccessfull() ? (EntityBeanObject) result.getOutputData() : null;
    }

    /**
     * The text of the key (the key itself when there is no such text); null for a null key.
     */
    public static String getI18NString(String key) {
        return key == null ? null : SDResourceBundle.getI18nMsg(key);
    }

    /**
     * Makes the convenience operation call of the API path (such as "/requests/5/_link_requests")
     * from the program itself, as the user, and returns it served.
     *
     * @param operationName the operation's name, with or without its leading "_"
     * @param inputData the input_data (a JSONObject), or null
     * @param skipAuthorization whether the caller's roles are not checked; the other arguments are
     *        not used by this program's handlers
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String url, EntityOperation operation, Object inputData, Long userId,
            String operationName, Object extra, boolean skipAuthorization, boolean flag2, boolean flag3, boolean flag4, Object extra2, Boolean flag5) throws Exception {
        // A trailing "/_op" segment is dropped so that the path names the record. Example:
        // "/requests/5/_link_requests" with operation "link_requests" or "_link_requests" becomes
        // "/requests/5" and the name "link_requests".
        String path = url.endsWith("/_" + operationName.replaceFirst("^_", "")) ? url.substring(0, url.lastIndexOf('/')) : url; //NO I18N
        URIParseResult uri = EntityLocator.getURIParseResult(path);
        // A null entity name or id falls back to what the path names. inputData must be a
        // JSONObject or null, or the cast throws.
        return serve(entityName == null ? uri.entity : Entity.getByName(entityName), entityId != null ? entityId : uri.entityId, operation, (JSONObject) inputData,
                uri.navigationInfo, operationName.replaceFirst("^_", ""), skipAuthorization, userId, uri.firstTokenInPath, null); //NO I18N
    }

    /**
     * Whether the served call succeeded.
     */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        // A null request or er counts as a failure, so this never throws for calls that were never
        // served.
        return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /**
     * Both criteria (either when the other is null).
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /**
     * Both criteria when isAnd, else either; a null one leaves the other.
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null || second == null) {
            // Two null criteria give null.
            return first == null ? second : first;
        }
        // The two criteria are combined by their own and or or methods.
        return isAnd ? first.and(second) : first.or(second);
    }

    /**
     * The operation on the records of the ids (none: the entity itself, such as a list) through
     * the API, as the current user: one call per record, collected into one. A refused or failed
     * call is thrown as its SDPAPIException.
     */
    public static APIRequest invokeAPICall(String entityName, Long[] ids, EntityOperation operation) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest apiRequest;
        // Without ids, one call goes to the entity itself with no input or navigation.
        if (ids == null || ids.length == 0) {
            apiRequest = invokeAPICall(entityName, null, operation, null, null, null, false, userId, false, null);
        } else {
            List<APIRequest> calls = new ArrayList<>();
            for (Long id : ids) {
                // Every call is served before any failure is checked, so the ids processed before
                // a failing one stay changed when the exception is thrown.
                calls.add(invokeAPICall(entityName, id, operation, null, null, null, false, userId, false, null));
            }
            apiRequest = collect(entityName, operation, null, userId, calls);
        }
        // The check sees the collected messages of all the calls, so the first failure in id order
        // is the one thrown.
        throwIfFailed(apiRequest);
        return apiRequest;
    }
}
