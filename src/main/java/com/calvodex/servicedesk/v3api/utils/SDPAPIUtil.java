package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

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
     * Deletes the records of the ids with one internal API call each, as the given user, and
     * returns a call whose result holds one response_status per record.
     *
     * @param urlPath the path of the entity's parent, or null for a top-level entity
     * @param skipAuthorization whether the caller's roles are not checked
     */
    public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String urlPath, Long userId, boolean skipAuthorization,
            boolean internalCall, boolean trackKeys, HashMap transientValues, boolean async) throws ServiceDeskException {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
        for (Long id : ids) {
            APIRequest one = invokeAPICall(entityName, id, EntityOperation.DELETE, null, urlPath == null ? null : getNavigationInfo(urlPath),
                    null, skipAuthorization, userId, trackKeys, transientValues);
            for (EntityMessages em : one.er.getMessages()) {
                er.addMessages(em);
            }
        }
        APIRequest apiRequest = new APIRequest(null, internalCall);
        apiRequest.operation = EntityOperation.DELETE;
        apiRequest.er = er;
        apiRequest.result = new APIResult(er);
        return apiRequest;
    }

    /** The navigation of an API path such as "/requests/5" (the parent an entity is reached under). */
    public static NavigationInfo getNavigationInfo(String urlPath) throws ServiceDeskException {
        try {
            return EntityLocator.getURIParseResult(urlPath).navigationInfo;
        } catch (SDPAPIException ex) {
            throw new ServiceDeskException(ex.getMessage());
        }
    }
}
