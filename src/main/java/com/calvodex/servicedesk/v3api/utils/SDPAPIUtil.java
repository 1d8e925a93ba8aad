package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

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
        return invokeAPICall(entityName, entityId, operation, bean, navigationInfo, convenienceOperation, skipAuthorization, userId, trackKeys, transientValues, null);
    }

    private static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, EntityBeanObject bean, NavigationInfo navigationInfo,
            String convenienceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientValues, JSONObject inputData) throws ServiceDeskException {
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
            apiRequest.inputData = new InputData(inputData != null ? inputData : (bean == null ? null : new JSONObject().put(entityName, bean)), entity);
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
     * The input of the call is the whole input_data (such as {"list_info": {...}}) rather than a
     * record; otherwise as above.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
            String convenienceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientValues) throws ServiceDeskException {
        return invokeAPICall(entityName, entityId, operation, (EntityBeanObject) null, navigationInfo, convenienceOperation, skipAuthorization, userId, trackKeys, transientValues, inputData);
    }

    /**
     * Lists records of the entity from the program itself, as the current user: with the
     * navigation of a reference field (such as /requests/status) the records that field may take
     * (the result's er is then an AllowedValues). The input is {"list_info": {...}}.
     *
     * @param parentId not used by the entities built so far
     * @param convenienceOperation the convenience operation's name, or null
     * @param userId the user the call is made as; null for the current user
     * @param responseType "allowed_values"
     * @param fieldsRequired not used by the entities built so far
     * @param fromWebClient not used by the entities built so far
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, Long parentId, String convenienceOperation,
            Long userId, Boolean skipAuthorization, Boolean trackKeys, String responseType, String fieldsRequired, HashMap transientValues, Boolean fromWebClient) throws ServiceDeskException {
        return invokeAPICall(entityName, null, EntityOperation.GET, input, navigationInfo, convenienceOperation, skipAuthorization,
                userId != null ? userId : ServiceDeskUtil.getInstance().getUserId(), trackKeys, transientValues);
    }

    /** The navigation of an API path such as /requests/status. */
    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }
}
