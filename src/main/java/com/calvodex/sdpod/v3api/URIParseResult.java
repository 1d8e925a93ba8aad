/*
 * Holds the parts an API path names as public fields, which are set and read directly with no
 * checks; a part the path lacks stays null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an API path names: the entity, its id, where it was reached and the convenience operation.
 */
public class URIParseResult {

    /**
     * The entity the path names; for a nested path this is the innermost entity, and its parent is
     * kept in navigationInfo.
     */
    public Entity entity;

    /** The id after the entity, or null. */
    public Long entityId;

    /** The parent, or null for a top-level entity. */
    public NavigationInfo navigationInfo;

    /** The operation of a last token "_name", without its "_", or null. */
    public String convenienceOperationName;

    /** The first token of the path. */
    public String firstTokenInPath;
}
