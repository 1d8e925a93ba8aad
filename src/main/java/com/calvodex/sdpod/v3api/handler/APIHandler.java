/*
 * Defines the entry point shared by all entity handlers. handleAPICall decides which handler is
 * asked, with which navigation and roles, then passes the authorized call to handleOperation.
 * Subclasses supply isAuthorized and handleOperation and may reshape the navigation through
 * modifyNavigationInfo. The AuthInfo used is stored on the request and the skip flag is copied to
 * requestPolicy, so later stages see the same decisions. Parent checks walk up the navigation
 * chain recursively, each through that parent's own handler.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Serves the API calls of one entity: it checks that the caller may make the call, then performs
 * the operation.
 */
public abstract class APIHandler {

    protected static final Logger LOGGER = Logger.getLogger(APIHandler.class.getName());

    /**
     * Serves the call and sets its result and er; a failure is thrown.
     *
     * The call is checked first: for a path that ends in a reference field (the field's allowed
     * values, such as /requests/item) by the referring entity's handler, for the operation on it
     * that a form fills (UPDATE when the referring record's id is given, else ADD), with the
     * referring entity's navigation, and the caller must be allowed to get the record the referring
     * entity is reached under (the request of /requests/5/worklogs/owner); otherwise by this
     * handler for the call's operation, with the given record and the navigation as
     * modifyNavigationInfo gives it; under a parent record the caller must also be allowed to get
     * that record. The roles passed are those the entity table gives for that operation. A
     * refused call fails with 4002, unless it skips authorization. Then handleOperation runs.
     */
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        // This is copied before any check, so the policy matches the request even if a check
        // throws.
        apiRequest.requestPolicy.skipAuthorization = apiRequest.skipAuthorization;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        boolean authorized;
        if (navigationInfo != null && navigationInfo.getRefField() != null) {
            Entity referring = navigationInfo.getParentEntity();
            // Example: /requests/5/worklogs/owner reaches owner under worklogs with no worklog id,
            // so the worklogs handler is asked about ADD and request 5 above worklogs must be
            // visible; /requests/5/item asks the requests handler about UPDATE, with nothing above
            // it to check.
            EntityOperation operation = navigationInfo.getParentId() != null ? EntityOperation.UPDATE : EntityOperation.ADD;
            apiRequest.authInfo = new AuthInfo(navigationInfo.getGrandParentInfo(), operation);
            NavigationInfo parent = navigationInfo.getGrandParentInfo();
            // No input record is passed, because the call reads a field's allowed values instead
            // of writing a record.
            authorized = referring.getHandlerInstance().isAuthorized(apiRequest.authInfo, referring.getRoles(operation), null, apiRequest)
                    && (parent == null || parent.getParentId() == null || isParentVisible(parent, apiRequest));
        } else {
            apiRequest.authInfo = new AuthInfo(navigationInfo == null ? null : modifyNavigationInfo(apiRequest.entityId, navigationInfo), apiRequest.operation);
            EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
            // && short-circuits, so parent visibility is checked only after the entity check
            // passes.
            authorized = isAuthorized(apiRequest.authInfo, apiRequest.entity.getRoles(apiRequest.operation), input, apiRequest)
                    && (navigationInfo == null || navigationInfo.getParentId() == null || isParentVisible(navigationInfo, apiRequest));
        }
        // The checks run even when authorization is skipped, so a parent not found still fails
        // with 4001; only the 4002 refusal is waived.
        if (!authorized && !apiRequest.skipAuthorization) {
            throw new SDPAPIException(4002);
        }
        apiRequest.result = handleOperation(apiRequest);
        // er is copied from the result onto the request.
        apiRequest.er = apiRequest.result.er;
    }

    /**
     * Whether the caller may get the parent record the entity is reached under (by the parent's
     * handler, with the parent's get roles), and so each record above it in the path. A parent
     * that its handler's GET under the path above it does not find (DefaultEntityHandler.isFoundUnder:
     * not held by the record above it, or out of the caller's list there) fails with 4001, as an
     * unknown id.
     */
    protected static boolean isParentVisible(NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception {
        Entity parent = navigationInfo.getParentEntity();
        // This recurses up the chain before the found check below, so every level above must be
        // visible, each checked with its own handler and GET roles.
        boolean visible = parent.getHandlerInstance().isAuthorized(new AuthInfo(navigationInfo.getGrandParentInfo(), EntityOperation.GET), parent.getRoles(EntityOperation.GET), null,
                apiRequest) && (navigationInfo.getGrandParentInfo() == null || isParentVisible(navigationInfo.getGrandParentInfo(), apiRequest));
        // The found check runs only for a visible parent that has an id and a
        // DefaultEntityHandler; other handlers skip it.
        if (visible && navigationInfo.getParentId() != null && parent.getHandlerInstance() instanceof DefaultEntityHandler
                && !((DefaultEntityHandler) parent.getHandlerInstance()).isFoundUnder(navigationInfo.getParentId(), navigationInfo.getGrandParentInfo(), apiRequest)) {
            throw new SDPAPIException(4001, "id"); //NO I18N
        }
        return visible;
    }

    /**
     * The navigation a record of the entity is reached under, for its authorization; the given
     * one by default.
     */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    /**
     * Whether the caller may make the call.
     *
     * @param info the operation and the parent the entity is reached under
     * @param definedRoles the roles of which the caller needs one; empty when none is needed
     * @param eob the record given with the call, or null
     */
    public abstract boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception;

    /**
     * Performs the operation of an authorized call.
     */
    public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;
}
