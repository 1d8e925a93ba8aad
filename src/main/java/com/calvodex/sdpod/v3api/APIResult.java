package com.calvodex.sdpod.v3api;

/**
 * The result of a served API call.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }
}
