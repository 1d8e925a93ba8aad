/*
 * Wraps the list_info object of a list call and reads paging, sorting, searching and field
 * selection from it on demand, with defaults for what is missing. The JSON is kept and shared, not
 * copied: the setters write into it and getListInfo hands it out, while fields_required is parsed
 * once into a separate list. The constructor from JSON checks row_count and start_index;
 * ListResponse later reads the start index and sort from it to write the list_info of the result.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list call: the page (start_index, row_count), the order (sort_field,
 * sort_order), the search_criteria, the fields_required and whether the total count is wanted.
 */
public class ListInfo {

    private static final int DEFAULT_ROW_COUNT = 10;

    private static final int MAX_ROW_COUNT = 100;

    private final JSONObject listInfo;

    /**
     * Parsed once in the constructor, so later changes to fields_required in the JSON do not reach
     * it.
     */
    private List<String> requiredFields;

    /** The list info of a page that no list_info was given for: the first 10 records. */
    public ListInfo() {
        listInfo = new JSONObject();
        requiredFields = null;
    }

    public ListInfo(JSONObject listInfo) throws SDPAPIException {
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        JSONArray fields = this.listInfo.optJSONArray("fields_required"); //NO I18N
        if (fields == null) {
            requiredFields = null;
        } else {
            requiredFields = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++) {
                requiredFields.add(fields.getString(i));
            }
        }
        // The checks read through the getters, so a missing row_count passes as 10 and a missing
        // start_index as 1, while row_count 0 or 101 fails with 4001. The no-argument constructor
        // skips these checks.
        if (getRowCount() < 1 || getRowCount() > MAX_ROW_COUNT) {
            throw new SDPAPIException(4001, "row_count"); //NO I18N
        }
        if (getStartIndex() < 1) {
            throw new SDPAPIException(4001, "start_index"); //NO I18N
        }
    }

    /**
     * The number of rows of the page, 10 unless given (1 to 100).
     */
    public int getRowCount() {
        return this.listInfo.optInt("row_count", DEFAULT_ROW_COUNT); //NO I18N
    }

    /**
     * The first row of the page, counted from 1.
     */
    public int getStartIndex() {
        return this.listInfo.optInt("start_index", 1); //NO I18N
    }

    /**
     * The list's filter_by (as JSON text, such as {"name":"..."}), or null.
     */
    public String getFilterBy() {
        Object filterBy = this.listInfo.opt("filter_by"); //NO I18N
        // Any value is turned into text, so an object filter_by comes back as its JSON text and a
        // string as itself.
        return filterBy == null ? null : filterBy.toString();
    }

    /**
     * The field to sort on, or null.
     */
    public String getSortField() {
        return this.listInfo.optString("sort_field", null); //NO I18N
    }

    public void setSortField(String sortField) {
        // Writes into the shared JSON, so it changes what getSortField returns for every holder of
        // this list_info object.
        this.listInfo.put("sort_field", sortField); //NO I18N
    }

    /**
     * The sort_fields: a list of {field, order}, or null.
     */
    public JSONArray getSortFields() {
        return this.listInfo.optJSONArray("sort_fields"); //NO I18N
    }

    public void setSortFields(JSONArray sortFields) {
        this.listInfo.put("sort_fields", sortFields); //NO I18N
    }

    /**
     * Whether sort_order is not "desc".
     */
    public boolean isAscending() {
        return !"desc".equalsIgnoreCase(getSortOrder()); //NO I18N
    }

    /**
     * The list_info as given (changes to it change this list_info).
     */
    public JSONObject getListInfo() {
        return this.listInfo;
    }

    /**
     * "asc" or "desc"; "asc" unless given.
     */
    public String getSortOrder() {
        return this.listInfo.optString("sort_order", "asc"); //NO I18N
    }

    /**
     * The search_criteria as a list of conditions (a single condition object becomes a list of
     * one), with a condition "is" per field of search_fields ({field: value}); null for none.
     */
    public JSONArray getSearchCriteria() {
        Object given = this.listInfo.opt("search_criteria"); //NO I18N
        // A single condition object becomes a one-element array; a value of any other type counts
        // as no criteria.
        JSONArray criteria = given instanceof JSONObject ? new JSONArray().put(given) : (given instanceof JSONArray ? (JSONArray) given : null);
        JSONObject fields = this.listInfo.optJSONObject("search_fields"); //NO I18N
        if (fields == null) {
            return criteria;
        }
        // criteria is copied before search_fields are added, so the given search_criteria is not
        // changed. Example: search_fields {"status":"Open"} with no criteria gives
        // [{"field":"status","condition":"is","value":"Open","logical_operator":"and"}].
        JSONArray all = criteria == null ? new JSONArray() : new JSONArray(criteria.toList());
        for (String field : fields.keySet()) {
            all.put(new JSONObject().put("field", field).put("condition", "is").put("value", fields.get(field)).put("logical_operator", "and")); //NO I18N
        }
        return all;
    }

    /**
     * The search_criteria as a rule, or null when none is given.
     */
    public Rule getSearchRule() {
        JSONArray criteria = getSearchCriteria();
        return criteria == null ? null : new Rule(criteria);
    }

    /**
     * The fields asked for in fields_required, or null for all. The list may be changed.
     */
    public List<String> getRequiredFields() {
        return requiredFields;
    }

    /** Sets the fields asked for (null for all). */
    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    /** Sets the total number of records (total_count) of the list. */
    public void setTotalCount(int totalCount) {
        // Written into the shared JSON, so getListInfo shows it.
        listInfo.put("total_count", totalCount); //NO I18N
    }

    /**
     * Whether get_total_count is true.
     */
    public boolean isTotalCountRequired() {
        // False when get_total_count is absent.
        return this.listInfo.optBoolean("get_total_count"); //NO I18N
    }
}
