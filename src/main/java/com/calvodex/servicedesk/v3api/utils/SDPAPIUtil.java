package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Helpers around API calls.
 */
public class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    /** Both criteria (and-ed); either one when the other is null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return first == null ? second : second == null ? first : first.and(second);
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
}
