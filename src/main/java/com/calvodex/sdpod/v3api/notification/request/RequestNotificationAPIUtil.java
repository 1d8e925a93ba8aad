/*
 * Stateless helpers for request notifications, reached through one shared instance: one turns a
 * comma-separated address list into a JSON array, and the other compares a user id with a
 * requester id.
 */
package com.calvodex.sdpod.v3api.notification.request;

import org.json.JSONArray;

/**
 * Helpers of the notifications of requests.
 */
public class RequestNotificationAPIUtil {

    private static final RequestNotificationAPIUtil INSTANCE = new RequestNotificationAPIUtil();

    public static RequestNotificationAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The addresses of a comma-separated list, trimmed, empty ones left out. */
    public JSONArray emailIdsFormatter(String addresses) {
        JSONArray list = new JSONArray();
        // A null list throws; for "a, ,b" the split gives "a", " " and "b", and only the trimmed
        // non-blank ones are kept, so the result is ["a","b"].
        for (String address : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                list.put(address.trim());
            }
        }
        return list;
    }

    /**
     * Whether a technician's mail on a request is part of the conversation with the requester
     * rather than a reply to it: when the technician is the request's own requester.
     */
    public boolean checkForPossiblityOfConvType(Long userId, Long requesterId, Long technicianId) {
        // A null userId gives false, so a null requesterId never matches.
        return userId != null && userId.equals(requesterId);
    }
}
