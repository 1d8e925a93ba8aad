/*
 * Adds to EntityBeanObject a reader for the id inside the task's status object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * A record of a task entity.
 */
public class TaskBean extends EntityBeanObject {

    public TaskBean(Entity entity) {
        super(entity);
    }

    /**
     * The id of the task's status, or null.
     */
    public Long getStatusId() {
        JSONObject status = optJSONObject("status"); //NO I18N
        // A missing status, a status that is not an object, or a status without an id gives null;
        // getLong also reads an id held as numeric text.
        return status == null || !status.has("id") ? null : status.getLong("id"); //NO I18N
    }
}
