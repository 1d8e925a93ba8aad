/*
 * A page of records with its paging info, built from a JSONArray and rendered with its own result
 * JSON. It keeps the request's ListInfo for start index and sort order, plus the total count and
 * has-more flag the handler worked out; getDataKey picks the key of the page and AllowedValues
 * overrides it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list call: one page of records and its list_info.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;

    /**
     * -1 means it was not asked for; getResultJSON writes total_count only when it is 0 or more.
     */
    private final long totalCount;

    private final boolean hasMoreRows;

    /** An empty list under the name. */
    public ListResponse(String name) {
        // An empty ListInfo gives start_index 1 and sort_order asc in the written list_info.
        this(name, new JSONArray(), new ListInfo(), new EntityMessages(), -1, false);
    }

    /**
     * @param name the entity name (the page is written under its plural name) or another key
     * @param totalCount the total number of records, or -1 when it was not asked for
     */
    public ListResponse(String name, JSONArray data, ListInfo listInfo, EntityMessages em, long totalCount, boolean hasMoreRows) {
        super(name);
        // The JSONArray is copied into a JSONObject[] so the base class sees several records.
        JSONObject[] records = new JSONObject[data.length()];
        for (int i = 0; i < records.length; i++) {
            records[i] = data.getJSONObject(i);
        }
        setData(records);
        addMessages(em);
        this.listInfo = listInfo;
        this.totalCount = totalCount;
        this.hasMoreRows = hasMoreRows;
    }

    /**
     * The key of the page in the result JSON.
     */
    protected String getDataKey() {
        Entity entity = Entity.getByName(name);
        return entity != null && entity.getPluralName() != null ? entity.getPluralName() : name;
    }

    /**
     * The page under its key, list_info (row_count, start_index, sort_field, sort_order,
     * has_more_rows and, when asked for, total_count) and response_status as an array.
     */
    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        JSONObject[] records = (JSONObject[]) getData();
        result.put(getDataKey(), new JSONArray(records));
        JSONObject info = new JSONObject();
        // This is the number of records on the page, not the row_count asked for: a page of 3
        // records asked with row_count 10 writes 3.
        info.put("row_count", records.length); //NO I18N
        info.put("start_index", listInfo.getStartIndex()); //NO I18N
        info.putOpt("sort_field", listInfo.getSortField()); //NO I18N
        info.put("sort_order", listInfo.getSortOrder()); //NO I18N
        info.put("has_more_rows", hasMoreRows); //NO I18N
        if (totalCount >= 0) {
            info.put("total_count", totalCount); //NO I18N
        }
        result.put("list_info", info); //NO I18N
        // Always an array holding the first EntityMessages' status, however many messages there
        // are.
        result.put("response_status", new JSONArray().put(getMessages().get(0).getResponseStatus())); //NO I18N
        return result;
    }
}
