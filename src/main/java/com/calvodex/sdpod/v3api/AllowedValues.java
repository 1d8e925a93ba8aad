/*
 * A ListResponse whose page is keyed by the field name instead of an entity's plural name, for the
 * referred records a reference field may take.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The allowed values of a reference field: one page of the referred records, written under the
 * field's name.
 */
public class AllowedValues extends ListResponse {

    public AllowedValues(String fieldName, JSONArray data, ListInfo listInfo, EntityMessages em, long totalCount, boolean hasMoreRows) {
        super(fieldName, data, listInfo, em, totalCount, hasMoreRows);
    }

    @Override
    protected String getDataKey() {
        return name;
    }

    /** The page under the field's name. */
    public JSONObject getAllowedValuesAsJSON() {
        // getData always holds the JSONObject[] that ListResponse built, so the cast holds; unlike
        // getResultJSON this leaves out list_info and response_status.
        return new JSONObject().put(getDataKey(), new JSONArray((JSONObject[]) getData()));
    }
}
