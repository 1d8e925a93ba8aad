package com.calvodex.sdpod.v3api;

/**
 * The result of a served API call.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /** The result JSON of the call's response. */
    public org.json.JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
