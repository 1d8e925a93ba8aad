package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * The JSON of one record of an entity, keyed by field names.
 */
public class EntityBeanObject extends JSONObject {

    private final Entity entity;

    public EntityBeanObject(Entity entity) {
        this.entity = entity;
    }

    /**
     * A bean holding the keys of the given JSON.
     */
    public EntityBeanObject(Entity entity, JSONObject json) {
        super(json, JSONObject.getNames(json) == null ? new String[0] : JSONObject.getNames(json));
        this.entity = entity;
    }

    /**
     * A new empty bean of the entity: a WorkOrder for the request entity, a NotificationBean for
     * a request's notification.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        if ("request_notification".equals(entity.getName())) { //NO I18N
            return new NotificationBean(entity);
        }
        return "request".equals(entity.getName()) ? new WorkOrder(entity) : new EntityBeanObject(entity); //NO I18N
    }

    /**
     * The record a reference field holds, as a bean of the referred entity; null when it holds none.
     */
    public EntityBeanObject getEntityBeanObject(String fieldName) {
        JSONObject value = optJSONObject(fieldName);
        if (value == null) {
            return null;
        }
        Field field = entity.getFieldByName(fieldName);
        return new EntityBeanObject(field == null ? null : field.getRefEntity(), value);
    }

    /**
     * Puts the keys of the JSON into this bean, over the values it had.
     */
    public void merge(JSONObject json) {
        for (String key : json.keySet()) {
            put(key, json.get(key));
        }
    }

    /**
     * The value of the identifier field, or null.
     */
    public Long getId() {
        Object id = opt(EntityFields.getIdentifierField(entity).getName());
        if (id == null || JSONObject.NULL.equals(id)) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }
}
