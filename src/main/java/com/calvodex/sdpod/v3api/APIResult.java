/*
 * Builds and adjusts the response a handler answers a call with. of creates an
 * EntityOrRelationshipResponse holding the data and one empty EntityMessages, so response_status
 * is a single object, and stores it as the request's er, which APIServlet reads after serve.
 * getResultJSON only delegates, and removeInternalFields trims the records held in the response.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/**
 * The result of a served API call.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /**
     * The result answering the data under the name, with one message set; it is also the er of
     * the call, when one is given.
     */
    public static APIResult of(APIRequest apiRequest, String name, Object data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.setData(data);
        er.addMessages(new EntityMessages());
        if (apiRequest != null) {
            apiRequest.er = er;
        }
        return new APIResult(er);
    }

    /** The result JSON of the call (the record or records and response_status). */
    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    /**
     * Drops the entity's internal fields from the record (or records) of the result.
     */
    public void removeInternalFields(Entity entity) {
        Object data = er == null ? null : er.getData();
        // Data may be one record or an array of records; anything else, or a null er, gives an
        // empty array, so the loop does nothing. The records are changed in place, so the written
        // result loses these keys too.
        JSONObject[] records = data instanceof JSONObject[] ? (JSONObject[]) data : (data instanceof JSONObject ? new JSONObject[] {(JSONObject) data} : new JSONObject[0]);
        for (JSONObject record : records) {
            for (Field field : entity.getFields()) {
                if (field.isInternal()) {
                    record.remove(field.getName());
                }
            }
        }
    }
}
