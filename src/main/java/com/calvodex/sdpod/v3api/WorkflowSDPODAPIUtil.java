/*
 * Static helpers that let server-side code read a path's parent navigation and run an API request
 * through APIServlet.serve, the same method an incoming call goes through.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * API calls that the program makes itself, such as a workflow's.
 */
public class WorkflowSDPODAPIUtil {

    private WorkflowSDPODAPIUtil() {
    }

    /** The parent navigation of an API path (such as /requests/5/worklogs); null for a top-level one. */
    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }

    /** Serves the call on the entity; its result (or failure) is then the call's result. */
    public static void getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) {
        // Set before serving so the request is served against this entity; the caller's own
        // request object is changed, not a copy.
        apiRequest.entity = entity;
        APIServlet.serve(apiRequest);
    }
}
