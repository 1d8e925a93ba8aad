/*
 * Describes one API call through public fields that whoever serves the call fills in: entity, id,
 * operation, input, user, and afterwards the response and result. getInstance builds an internal
 * call from input data. The client kind and the internal flag are fixed at construction and read
 * through the is-methods. Extra values ride along in a per-call map. SubApiRequest marks a call
 * made while another is served and keeps a link to it.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Part;

/**
 * One API call: what the path, method and input_data asked for, who asked, and, once served, its
 * result.
 */
public class APIRequest {

    /** The client kind of a call made by the web client. */
    public static final String WEB_CLIENT = "web"; //NO I18N

    /** The client kind of a call made by the mobile client. */
    public static final String MOBILE_CLIENT = "mobile"; //NO I18N

    /** The entity the call is about. */
    public Entity entity;

    /** The id given in the path, or null. */
    public Long entityId;

    /** The parent entity and id the entity was reached under, or null for a top-level path. */
    public NavigationInfo navigationInfo;

    /**
     * The operation the call asks for; getInstance takes it from its caller.
     */
    public EntityOperation operation;

    /**
     * The call's input; getInstance also takes the path id from its ids.
     */
    public InputData inputData;

    /** The name of the convenience operation (the last path token "_name" without its "_"), or null. */
    public String convenienceOperationName;

    /** The first token of the path after /api/v3, such as "requests". */
    public String firstTokenInPath;

    /** The user making the call. */
    public Long userId;

    /** The files sent with the call (the parts of a multipart body that carry a file name). */
    public final List<Part> files = new ArrayList<>();

    public AuthInfo authInfo;

    /** Whether the call is made without checking the caller's roles (an internal call). */
    public boolean skipAuthorization;

    /** How the call is to be served; its skipAuthorization is set from the call's when it is served. */
    public final RequestPolicy requestPolicy = new RequestPolicy();

    /**
     * How a call is served: whether it imports records, whether the caller's roles are checked.
     */
    public static class RequestPolicy {

        public boolean isImport;

        public boolean skipAuthorization;
    }

    /**
     * Whether the call runs in a transaction of its own; false joins the caller's. The calls are
     * served on the caller's thread, so they are in the caller's transaction when it has one.
     */
    public boolean beginNewTxn = true;

    /** The response, once served. */
    public EntityOrRelationshipResponse er;

    /** The result, once served. */
    public APIResult result;

    /**
     * Compared only with WEB_CLIENT and MOBILE_CLIENT, so null or any other text counts as
     * neither.
     */
    private final String client;

    private final boolean internalCall;

    /**
     * Per-call values apart from the input. A put replaces an earlier value under the same key.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

    /**
     * @param client WEB_CLIENT, MOBILE_CLIENT or null for any other caller
     * @param internalCall whether the program calls the API itself
     */
    public APIRequest(String client, boolean internalCall) {
        this.client = client;
        this.internalCall = internalCall;
    }

    /**
     * An internal call of the operation with the input (its ids give the record, when one), under
     * the navigation, made as the current user; the entity is set when the call is served.
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation) {
        // An internal call has no client kind, so isFromWebClient and isFromMobileClient both
        // return false.
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.inputData = inputData;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.skipAuthorization = skipAuthorization;
        apiRequest.operation = operation;
        Long[] ids = inputData.getIds();
        // Ids {7} give entityId 7. Ids {7, 8}, an empty array or null give null, so the call names
        // no single record.
        apiRequest.entityId = ids != null && ids.length == 1 ? ids[0] : null;
        // The user is read from the current thread, not from any request being served.
        apiRequest.userId = ServiceDeskUtil.getInstance().getUserId();
        return apiRequest;
    }

    /** Whether the user of the call has the role. */
    public boolean isUserInRole(String role) throws DataAccessException {
        // Checks this call's userId, which may differ from the thread's signed-in user.
        return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    public boolean isFromWebClient() {
        // Calling equals on the constant keeps a null client from throwing.
        return WEB_CLIENT.equals(client);
    }

    public boolean isFromMobileClient() {
        return MOBILE_CLIENT.equals(client);
    }

    public boolean isInternalCall() {
        return internalCall;
    }

    /**
     * A value kept with this call (not part of its input), or null.
     */
    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    /**
     * Keeps the value with the call.
     */
    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /**
     * Whether the call is made within another call (a SubApiRequest).
     */
    public boolean isSubRequest() {
        // SubApiRequest overrides this to return true.
        return false;
    }

    /**
     * Keeps these values with the call.
     */
    public void putTransientValues(Map<String, Object> values) {
        // Existing keys are overwritten; a null map throws NullPointerException.
        transientValues.putAll(values);
    }

    /**
     * A call made while another call is served, for one of its records.
     */
    public static class SubApiRequest extends APIRequest {

        /**
         * Only the link is kept; nothing is copied from the parent, so userId, entity and the
         * other fields start empty.
         */
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest) {
            // A sub-request is always internal with no client kind, even when its parent came from
            // the web client.
            super(null, true);
            this.parentRequest = parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }

        /**
         * The call this call is made within.
         */
        public APIRequest getParentRequest() {
            return parentRequest;
        }
    }
}
