/*
 * Lets program code call the v3 API in-process. A static factory picks the operation, and the
 * builder collects the entity, ids, path, user and transient values. buildAndInvoke turns these
 * into an APIRequest that APIServlet.serve handles. The bulk builder leaves the entity and id
 * empty, so both come from the parsed API path. InternalAPICallResult wraps the served request and
 * reads its response object er for the success flag, the result JSON and the output record. Each
 * buildAndInvoke call serves a fresh request built from the same settings.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONObject;

/**
 * An API call that the program makes itself: built step by step, then served by the entity's
 * handler like a client's call. The caller's roles are not checked: the program asks for the call.
 */
public class InternalAPICallDetail {

    private InternalAPICallDetail() {
    }

    /**
     * Builds one internal API call.
     */
    public static class InternalAPICallBuilder {

        /**
         * The factories set these fields, and in buildAndInvoke a non-null entity or entityId
         * takes priority over what the API path names.
         */
        protected Entity entity;
        protected Long entityId;
        /**
         * Set by the bulk builder; for other calls InputData receives null ids.
         */
        protected Long[] ids;
        protected EntityOperation operation;
        protected Object input;
        protected String apiURL;
        protected Long userId;
        protected String convenienceOperation;
        /**
         * This raw map is copied into the request's transient values at invoke time.
         */
        protected Map transientObj;
        /**
         * Set through BulkAPICallBuilder.setFromClient and false by default.
         */
        protected boolean fromClient;

        /**
         * The constructor is protected, so builders come from the factories and subclasses; no
         * argument is checked.
         */
        protected InternalAPICallBuilder(Entity entity, Long entityId, EntityOperation operation, Object input) {
            this.entity = entity;
            this.entityId = entityId;
            this.operation = operation;
            this.input = input;
        }

        /**
         * A call that gets the record of the id.
         */
        public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
            // A GET carries no input, so InputData receives a null JSON.
            return new InternalAPICallBuilder(entity, entityId, EntityOperation.GET, null);
        }

        /**
         * A call that adds the record of the bean.
         */
        public static InternalAPICallBuilder getBuilderForAddAPI(Entity entity, EntityBeanObject bean) {
            // No id is given because the record does not exist yet; the bean becomes the input and
            // is cast to JSONObject in buildAndInvoke.
            return new InternalAPICallBuilder(entity, null, EntityOperation.ADD, bean);
        }

        /**
         * A call of the operation on the records of the ids, at the API path (such as
         * "requests/5/tasks", which also names the entity).
         *
         * @param input the record given with the call (a JSONObject), or null
         */
        public static InternalAPICallBuilder getBuilderForBulkAPI(String apiURL, EntityOperation operation, Long[] ids, Object input) {
            // The entity and id stay null, so buildAndInvoke reads both from apiURL. The return
            // type is the base class, so a caller that needs setFromClient must cast the result to
            // BulkAPICallBuilder.
            BulkAPICallBuilder builder = new BulkAPICallBuilder(operation, ids, input);
            builder.apiURL = apiURL;
            return builder;
        }

        /**
         * The API path that names the entity and the parent it is reached under.
         */
        public InternalAPICallBuilder setAPIURL(String apiURL) {
            this.apiURL = apiURL;
            return this;
        }

        /**
         * The user the call is made as (by default the current user).
         */
        public InternalAPICallBuilder setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        /**
         * Values kept with the call.
         */
        public InternalAPICallBuilder setTransientObj(Map transientObj) {
            this.transientObj = transientObj;
            return this;
        }

        /**
         * Serves the call and returns its result (a failure is in the result, not thrown). A path
         * that names no entity fails with an SDPAPIException.
         */
        public InternalAPICallResult buildAndInvoke() throws Exception {
            // Null is passed in place of APIRequest.WEB_CLIENT unless the bulk builder was marked
            // as coming from the client.
            APIRequest apiRequest = new APIRequest(fromClient ? APIRequest.WEB_CLIENT : null, true);
            apiRequest.entity = entity;
            apiRequest.entityId = entityId;
            // Without a path, the request keeps only the builder's entity and id, and
            // navigationInfo and firstTokenInPath stay unset.
            if (apiURL != null) {
                String path = apiURL;
                // The path may end in the convenience operation's name, as "requests/5/tasks/trigger".
                if (convenienceOperation != null && path.endsWith("/" + convenienceOperation)) {
                    // With apiURL "requests/5/tasks/trigger" and operation "trigger", 24 - 7 - 1 =
                    // 16 characters remain, giving "requests/5/tasks", so the suffix and its slash
                    // are cut off before parsing.
                    path = path.substring(0, path.length() - convenienceOperation.length() - 1);
                }
                URIParseResult uri = EntityLocator.getURIParseResult(path);
                // The builder's values take priority. The bulk builder has none, so its entity and
                // id come from the parsed path.
                apiRequest.entity = entity == null ? uri.entity : entity;
                apiRequest.entityId = entityId == null ? uri.entityId : entityId;
                apiRequest.navigationInfo = uri.navigationInfo;
                apiRequest.firstTokenInPath = uri.firstTokenInPath;
            }
            apiRequest.operation = operation;
            apiRequest.convenienceOperationName = convenienceOperation;
            apiRequest.skipAuthorization = true;
            // If no user was set, or null was set, the call falls back to the user that
            // ServiceDeskUtil reports for the current context.
            apiRequest.userId = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
            // The input is cast to JSONObject, so it must be a JSONObject or null. The resolved
            // entity is passed, so a bulk call's input uses the entity named by its path.
            apiRequest.inputData = new InputData((JSONObject) input, apiRequest.entity, ids, false);
            // Keys such as WorkFlowRuleUtil.INTERNAL_EVENT and WF_RULE_TRANSIENT_OBJECT reach the
            // handlers this way, and getTransientValue reads them back there.
            if (transientObj != null) {
                apiRequest.putTransientValues(transientObj);
            }
            // Serving fills apiRequest.er with the response, and the result keeps the same request
            // so it can read er afterwards.
            APIServlet.serve(apiRequest);
            return new InternalAPICallResult(apiRequest);
        }
    }

    /**
     * Builds an internal API call on several records.
     */
    public static class BulkAPICallBuilder extends InternalAPICallBuilder {

        /**
         * The entity and id are passed as null so that buildAndInvoke resolves both from apiURL.
         */
        BulkAPICallBuilder(EntityOperation operation, Long[] ids, Object input) {
            super(null, null, operation, input);
            this.ids = ids;
        }

        /**
         * Whether the call is made as the web client's.
         */
        public InternalAPICallBuilder setFromClient(boolean fromClient) {
            // This returns the base type, so in a chain it must come before any base setter,
            // because those return InternalAPICallBuilder and hide this method.
            this.fromClient = fromClient;
            return this;
        }
    }

    /**
     * The result of a served internal API call.
     */
    public static class InternalAPICallResult {

        private final APIRequest apiRequest;

        InternalAPICallResult(APIRequest apiRequest) {
            this.apiRequest = apiRequest;
        }

        public APIRequest getApiRequest() {
            return apiRequest;
        }

        public boolean isAPICallSuccessfull() {
            // Returns false when no response was set, or when the final status is anything other
            // than SUCCESS.
            return apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
        }

        /**
         * The result JSON, as a client would get it.
         */
        public JSONObject getResultJSON() {
            // er is read without a null check, so call this only when a response exists, for
            // example after isAPICallSuccessfull returns true.
            return apiRequest.er.getResultJSON(apiRequest.operation);
        }

        /**
         * The record the call answered with, as a bean of the entity (a WorkOrder for a request),
         * or null when it answered with none.
         */
        public Object getOutputData() {
            // A missing response, or an answer that is not a JSONObject (null or a list, for
            // example), is returned unchanged.
            Object data = apiRequest.er == null ? null : apiRequest.er.getData();
            if (!(data instanceof JSONObject)) {
                return data;
            }
            // A JSON record is merged into a new bean of the resolved entity, so a call resolved
            // through a path still returns a bean of that path's entity.
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(apiRequest.entity);
            bean.merge((JSONObject) data);
            return bean;
        }
    }
}
