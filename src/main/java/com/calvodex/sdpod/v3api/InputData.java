/*
 * Parses a call's input_data once into its list_info and, when the entity's key is present, a bean
 * of that entity, and keeps the ids of an operation on several records. The servlet builds it from
 * the request parameter; handlers read the bean, ids, list_info and the "for" context, and may
 * swap the bean with setEntityBeanObject.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input_data of an API call: the entity's object under its name, and the list_info.
 */
public class InputData {

    /** The list_info of the input. */
    public ListInfo listInfoObj;

    private final JSONObject inputJSON;

    private EntityBeanObject currentBean;

    private Long[] ids;

    /**
     * An input for the records of the ids.
     *
     * @param json the input_data (withEntityName) or the record itself, or null
     */
    public InputData(JSONObject json, Entity entity, Long[] ids, boolean withEntityName) throws SDPAPIException {
        // When withEntityName is false a bare record is wrapped under the entity name, so
        // {"subject":"x"} for an entity named task becomes {"task":{"subject":"x"}} and the main
        // constructor finds it there.
        this(json == null || withEntityName ? json : new JSONObject().put(entity.getName(), json), entity);
        this.ids = ids;
    }

    /**
     * The input_data for the record of the id.
     */
    public InputData(JSONObject inputJSON, Entity entity, Long id) throws SDPAPIException {
        this(inputJSON, entity, id == null ? null : new Long[]{id}, true);
    }

    public InputData(JSONObject inputJSON, Entity entity) throws SDPAPIException {
        // A null input becomes an empty object, so list_info takes its defaults and no bean is
        // built.
        this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
        this.listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info")); //NO I18N
        Object beanJSON = this.inputJSON.opt(entity.getName());
        // The entity's key must hold an object; a string or array there fails with 4001 on the
        // entity name.
        if (beanJSON != null && !(beanJSON instanceof JSONObject)) {
            throw new SDPAPIException(4001, entity.getName());
        }
        if (beanJSON != null) {
            // Only input that names the entity builds a bean; otherwise both bean getters return
            // null.
            currentBean = EntityBeanObject.getNewBeanObject(entity);
            currentBean.merge((JSONObject) beanJSON);
            currentBean.markUserGivenFields();
        }
    }

    /**
     * The whole input_data.
     */
    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /**
     * The ids of the records an operation on several records is about, or null.
     */
    public Long[] getIds() {
        return ids;
    }

    /**
     * What the call is for (the input's "for", such as list_view_filter or history), or null.
     */
    public String getContextParam() {
        return inputJSON.optString("for", null); //NO I18N
    }

    /**
     * The entity's object given in the input (a bean of the entity's class), or null.
     */
    public EntityBeanObject getBeanObjectInInput() {
        return currentBean;
    }

    /**
     * The entity's object given in the input, or null.
     */
    public EntityBeanObject getCurrentBeanObject() {
        // Returns the same field as getBeanObjectInInput, so after setEntityBeanObject both give
        // the new bean.
        return currentBean;
    }

    /** Replaces the entity's object of the input (as a handler changed it). */
    public void setEntityBeanObject(EntityBeanObject bean) {
        currentBean = bean;
    }
}
