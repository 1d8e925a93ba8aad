package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is about: the operation asked for and the parent the entity is
 * reached under.
 */
public class AuthInfo {

    /** The parent of the entity, or null. */
    public NavigationInfo parentInfo;

    /** The operation of the call. */
    public EntityOperation originalEntityOperation;

    public AuthInfo(NavigationInfo parentInfo, EntityOperation originalEntityOperation) {
        this.parentInfo = parentInfo;
        this.originalEntityOperation = originalEntityOperation;
    }
}
