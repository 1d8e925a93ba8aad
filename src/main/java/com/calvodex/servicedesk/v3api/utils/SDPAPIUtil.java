package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;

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
}
