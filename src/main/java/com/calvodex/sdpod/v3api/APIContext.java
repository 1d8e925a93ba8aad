/*
 * Keeps the API call being served, and loose per-call values, in two thread-locals that all static
 * methods share. Whoever serves a call sets the request first; the getters return null until then.
 * setAPIRequest(null) clears both at the end, or a later task on the same thread would see the old
 * call. getLoggedInUserId falls back to the thread's signed-in user when no call is set.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Holds the API request being served on the current thread.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

    /**
     * withInitial means getThreadLocal never returns null; after a remove, the next get makes a
     * fresh empty map.
     */
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private APIContext() {
    }

    /**
     * The API request of the current thread, or null outside an API call.
     */
    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    /** The API request of the current thread (what its path named: entity, id, convenience operation), or null. */
    public static APIRequest getURIContext() {
        // Reads the same thread-local as getAPIRequest, so it returns the same object.
        return REQUEST.get();
    }

    /**
     * The navigation of the API request of the current thread, or null.
     */
    public static NavigationInfo getNavigationInfo() {
        APIRequest request = REQUEST.get();
        return request == null ? null : request.navigationInfo;
    }

    /**
     * Values that callers on the current thread pass on (such as isFromRequestForm).
     */
    public static Map<String, Object> getThreadLocal() {
        return VALUES.get();
    }

    /**
     * The user of the current API call; outside one, the user signed in on this thread.
     */
    public static Long getLoggedInUserId() {
        APIRequest request = REQUEST.get();
        // An internal call whose userId is still null also falls back, to ServiceDeskUtil's user
        // for this thread.
        return request != null && request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
    }

    /**
     * Sets the current thread's API request; null clears it and the thread's values.
     */
    public static void setAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            REQUEST.remove();
            VALUES.remove();
        } else {
            // Setting a new request leaves VALUES as they were, so values put before the call stay
            // visible during it.
            REQUEST.set(apiRequest);
        }
    }
}
