/*
 * Carries three values through workflow rule code as one unit: the entity, the record's JSON and
 * its data object.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The data of an entity's record that a rule is applied to: the entity, the record's JSON and its
 * data object (any of them may be null).
 */
public class EntityDOHolder {

    private final Entity entity;

    private final JSONObject recordJSON;

    private final Object dataObject;

    /**
     * No argument is checked, so a null for any of the three is kept as given.
     */
    public EntityDOHolder(Entity entity, JSONObject recordJSON, Object dataObject) {
        this.entity = entity;
        this.recordJSON = recordJSON;
        this.dataObject = dataObject;
    }
}
