package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The result of a served API call.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /** The result JSON of the call (the record or records and response_status). */
    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
