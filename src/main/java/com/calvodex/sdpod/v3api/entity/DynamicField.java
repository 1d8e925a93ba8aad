/*
 * A Field that also keeps the criteria of its definition; Entity builds one for each field
 * definition that has udf_type.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field the help desk's users defined (entity table: udf_type) with the criteria that limit the
 * records it may refer to.
 */
public class DynamicField extends Field {

    private final Object criteria;

    DynamicField(JSONObject def, Entity entity) {
        super(def, entity);
        // Kept as given, whether an object or an array; a definition without criteria gives null.
        criteria = def.opt("criteria"); //NO I18N
    }

    /** A search condition (JSONObject) or conditions (JSONArray), or null. */
    public Object getCriteria() {
        return criteria;
    }
}
