/*
 * Names the request convenience operations, each bound to the word used for it in the path.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

/**
 * The convenience operations of a request (PUT /requests/{id}/_close, ...).
 */
public enum WOConvenienceOperations {
    CLOSE("close"), //NO I18N
    PICKUP("pickup"); //NO I18N

    private final String name;

    WOConvenienceOperations(String name) {
        this.name = name;
    }

    /** The operation's name in the path (without its "_"). */
    public String getURLString() {
        return name;
    }
}
