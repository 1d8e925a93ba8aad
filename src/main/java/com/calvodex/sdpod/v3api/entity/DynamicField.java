package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined field of an entity (entity table: "dynamic": true): its label and the criteria
 * that limit the records it may refer to.
 */
public class DynamicField extends Field {

    private final String displayValue;
    private final Object criteria;

    DynamicField(JSONObject def) {
        super(def);
        displayValue = def.optString("display_value", getName()); //NO I18N
        criteria = def.opt("criteria"); //NO I18N
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    /** The label. */
    public String getDisplayValue() {
        return displayValue;
    }

    /** A search condition (JSONObject) or conditions (JSONArray), or null. */
    public Object getCriteria() {
        return criteria;
    }
}
