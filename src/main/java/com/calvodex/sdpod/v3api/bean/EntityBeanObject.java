/*
 * Wraps a record's JSONObject with its entity and keeps two more sets beside the JSON: an ordered
 * set of tracked keys, which are the keys written with the record, and a set of keys the caller
 * gave. put and remove keep the tracked set in step with the JSON. addStoredValues fills in stored
 * values without tracking them, so they round out the bean for reading but are not written back.
 * getNewBeanObject picks the bean class for an entity, and the typed beans in this package build
 * on put and opt.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The JSON of one record of an entity, keyed by field names.
 */
public class EntityBeanObject extends JSONObject {

    private final Entity entity;

    private NavigationInfo parentInfo;

    /** The keys to be written, in the order they were put; null while the JSON is being built. */
    private Set<String> trackedKeys;

    /**
     * Filled only by markUserGivenFields; puts never add to it.
     */
    private final Set<String> userGivenKeys = new HashSet<>();

    public EntityBeanObject(Entity entity) {
        this.entity = entity;
        this.trackedKeys = new LinkedHashSet<>();
    }

    /**
     * A bean holding the keys of the given JSON.
     */
    public EntityBeanObject(Entity entity, JSONObject json) {
        // JSONObject.getNames gives null for an empty JSON, so an empty name list is passed
        // instead; only the named keys are copied.
        super(json, JSONObject.getNames(json) == null ? new String[0] : JSONObject.getNames(json));
        this.entity = entity;
        // Every key copied from the given JSON starts out tracked, so the whole given JSON is
        // written.
        this.trackedKeys = new LinkedHashSet<>(keySet());
    }

    /**
     * A new empty bean of the entity: a WorkOrder for the request entity, a bean of the entity's
     * bean class when the entity table names one.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        if (entity.getBeanClass() != null) {
            try {
                // The bean class needs a public constructor taking an Entity; any reflective
                // failure becomes an IllegalStateException naming the entity.
                return (EntityBeanObject) Class.forName(entity.getBeanClass()).getConstructor(Entity.class).newInstance(entity);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create the bean of " + entity.getName(), ex); //NO I18N
            }
        }
        // Reached only when no bean class is named, so a request entity that names its own bean
        // class does not get a WorkOrder.
        return "request".equals(entity.getName()) ? new WorkOrder(entity) : new EntityBeanObject(entity); //NO I18N
    }

    /**
     * Puts the value and tracks the key: it is written with the record. A null value is kept as
     * JSONObject.NULL (the key is written as no value), not dropped.
     */
    @Override
    public JSONObject put(String key, Object value) {
        // Mapping null to JSONObject.NULL keeps the key, because JSONObject drops a key that is
        // put with null.
        super.put(key, value == null ? JSONObject.NULL : value);
        // A put reached from the JSONObject constructor runs before this class's fields are
        // assigned and finds trackedKeys null; the constructors track those keys afterwards.
        if (trackedKeys != null) {
            trackedKeys.add(key);
        }
        return this;
    }

    @Override
    public Object remove(String key) {
        if (trackedKeys != null) {
            trackedKeys.remove(key);
        }
        return super.remove(key);
    }

    /**
     * The keys that are written with the record: those given and those put since; a key removed
     * from it is kept in the bean but not written.
     */
    public Set<String> getTrackedJSONKeys() {
        return trackedKeys;
    }

    /**
     * Marks the keys the bean holds now as given by the caller.
     */
    public void markUserGivenFields() {
        // Takes a snapshot: keys put later are not marked, while keys that addStoredValues added
        // earlier are marked.
        userGivenKeys.addAll(keySet());
    }

    /**
     * Whether the caller gave the key.
     */
    public boolean isUserGivenField(String key) {
        return userGivenKeys.contains(key);
    }

    /**
     * Puts the stored record's values under the keys the bean does not hold, without tracking
     * them.
     */
    public void addStoredValues(JSONObject stored) {
        for (String key : stored.keySet()) {
            // has is true for a key held as JSONObject.NULL, so a value the caller cleared is not
            // overwritten by the stored one.
            if (!has(key)) {
                // super.put bypasses tracking, so a stored value fills the bean for reading but is
                // not written back.
                super.put(key, stored.get(key));
            }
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
        // A field the entity does not have gives a bean with no entity, whose
        // getEntityOrRelationName is null; all keys of the nested bean are tracked.
        return new EntityBeanObject(field == null ? null : field.getRefEntity(), value);
    }

    /**
     * Puts the keys of the JSON into this bean, over the values it had.
     */
    public void merge(JSONObject json) {
        for (String key : json.keySet()) {
            // Going through this class's put tracks every merged key.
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

    /**
     * The field's value as text, "" when it has none.
     */
    public String optString(Field field) {
        Object value = opt(field.getName());
        // A missing key and a JSON null both give ""; a number 5 gives "5".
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
        // Accepts an id held as a number or as numeric text, so 42 and "42" both give 42; any
        // other text makes Long.valueOf throw NumberFormatException.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }
}
