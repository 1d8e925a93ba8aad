/*
 * Checks one rule condition against the field it names and rejects it with an SDPAPIException when
 * the field may not be searched; subclasses narrow isSearchable and can use the entity kept here.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * Checks the conditions of a rule on an entity's fields before the rule is applied.
 */
public class RuleValidator {

    protected final Entity entity;

    public RuleValidator(Entity entity) {
        this.entity = entity;
    }

    /**
     * A condition on a field that may not be searched fails with 4001 naming the field.
     */
    public void validate(Field field, JSONObject condition) throws SDPAPIException {
        if (!isSearchable(field)) {
            // The error carries the field name as written in the condition, not a name read from
            // the Field object.
            throw new SDPAPIException(4001, condition.optString("field")); //NO I18N
        }
    }

    /**
     * Whether a rule may have conditions on the field; every field by default.
     */
    protected boolean isSearchable(Field field) {
        // Subclasses override this to refuse fields; the base class lets every condition pass
        // validate.
        return true;
    }
}
