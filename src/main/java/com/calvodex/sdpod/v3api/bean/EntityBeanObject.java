package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * The JSON of one record of an entity, keyed by field names.
 */
public class EntityBeanObject extends JSONObject {

    private final Entity entity;

    private NavigationInfo parentInfo;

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
     * A new empty bean of the entity: a WorkOrder for the request entity, a TaskBean for a task
     * entity, a StatusBean for a status and a UserBean for a user.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        if (entity.isDescendantOf(Entity.getByName("base_task"))) { //NO I18N
            return new TaskBean(entity);
        }
        switch (entity.getName()) {
            case "request": //NO I18N
                return new WorkOrder(entity);
            case "status": //NO I18N
                return new StatusBean(entity);
            case "user": //NO I18N
                return new UserBean(entity);
            default:
                return new EntityBeanObject(entity);
        }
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
     * The name of the bean's entity.
     */
    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    /**
     * The parent the record is reached under, or null.
     */
    public NavigationInfo getParentInfo() {
        return parentInfo;
    }

    public void setParentInfo(NavigationInfo parentInfo) {
        this.parentInfo = parentInfo;
    }

    /**
     * The field's value as text, "" when it has none.
     */
    public String optString(Field field) {
        Object value = opt(field.getName());
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString(); //NO I18N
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
