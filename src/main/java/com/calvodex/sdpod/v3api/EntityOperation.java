/*
 * Maps the four supported HTTP methods onto the operations of the API.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operation of an API call, given by its HTTP method.
 */
public enum EntityOperation {
    GET, ADD, UPDATE, DELETE;

    /**
     * GET is GET, POST is ADD, PUT is UPDATE, DELETE is DELETE; any other method null.
     */
    public static EntityOperation fromHttpMethod(String method) {
        // Matching is case sensitive, so "get" gives null; a null method throws
        // NullPointerException from the string switch.
        switch (method) {
            case "GET": //NO I18N
                return GET;
            case "POST": //NO I18N
                return ADD;
            case "PUT": //NO I18N
                return UPDATE;
            case "DELETE": //NO I18N
                return DELETE;
            default:
                return null;
        }
    }
}
