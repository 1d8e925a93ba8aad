package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Helpers around API calls.
 */
public class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    /**
     * Whether the call came from the web client.
     */
    public static boolean fromWebClient(APIRequest apiRequest) {
        return apiRequest.isFromWebClient();
    }

    /**
     * The text of the resource key with the arguments put in for {0}, {1}, ...
     */
    public static String getI18NString(String key, Object... args) {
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
     * @param userId the user the call is made as
     * @param trackKeys not used by the handlers built so far
     * @param transientValues values kept with the call, or null
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, EntityBeanObject bean, NavigationInfo navigationInfo,
            String convenienceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientValues) throws ServiceDeskException {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new ServiceDeskException("No API entity " + entityName); //NO I18N
        }
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.convenienceOperationName = convenienceOperation;
        apiRequest.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
        apiRequest.userId = userId;
        try {
            apiRequest.inputData = new InputData(bean == null ? null : new JSONObject().put(entityName, bean), entity);
        } catch (SDPAPIException ex) {
            throw new ServiceDeskException(ex.getMessage());
        }
        if (transientValues != null) {
            apiRequest.putTransientValues(transientValues);
        }
        APIServlet.serve(apiRequest);
        return apiRequest;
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
            if (!uri.entity.getName().equals(entityName)) {
                throw new ServiceDeskException("The path " + path + " does not name " + entityName); //NO I18N
            }
            navigationInfo = uri.navigationInfo;
        }
        return invokeAPICall(entityName, null, EntityOperation.GET, new JSONObject().put("list_info", listInfo), navigationInfo, skipAuthorization, userId); //NO I18N
    }

    /**
     * Makes an API call from the program itself with this input_data (null for none) as the user
     * (null: the current one) and returns it served.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo, boolean skipAuthorization, Long userId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new ServiceDeskException("No API entity " + entityName); //NO I18N
        }
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.skipAuthorization = skipAuthorization;
        apiRequest.userId = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        apiRequest.inputData = new InputData(inputData, entity);
        APIServlet.serve(apiRequest);
        return apiRequest;
    }
}
