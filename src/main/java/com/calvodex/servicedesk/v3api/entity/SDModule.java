/*
 * Wraps an entity definition that is a help-desk module, reading its module id, custom flag and
 * creator from the same JSON that the Entity base class receives. All three values are fixed at
 * construction and only read afterwards.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * An entity that is a module of the help desk, with its module id (the entity table's module_id).
 */
public class SDModule extends Entity {

    private final Long id;

    private final boolean isCustom;

    private final Long createdBy;

    public SDModule(JSONObject def) {
        super(def);
        // getLong throws when module_id is absent or not a number, so every module definition must
        // carry it.
        id = def.getLong("module_id"); //NO I18N
        // optBoolean gives false when custom_module is absent, so a definition without it counts
        // as a built-in module.
        isCustom = def.optBoolean("custom_module"); //NO I18N
        // created_by stays null when the key is absent.
        createdBy = def.has("created_by") ? def.getLong("created_by") : null; //NO I18N
    }

    /**
     * The module id.
     */
    public Long getId() {
        return id;
    }

    /**
     * Whether the help desk's users defined the module (the entity table's custom_module).
     */
    public boolean isCustomModule() {
        return isCustom;
    }

    /**
     * The user who defined a custom module (the entity table's created_by), or null.
     */
    public Long getCreatedBy() {
        return createdBy;
    }
}
