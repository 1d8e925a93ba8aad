package com.calvodex.sdpod.v3api;

/**
 * Holds the API request being served on the current thread.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

    private APIContext() {
    }

    /**
     * The API request of the current thread, or null outside an API call.
     */
    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    /**
     * Sets the current thread's API request; null clears it.
     */
    public static void setAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(apiRequest);
        }
    }
}
