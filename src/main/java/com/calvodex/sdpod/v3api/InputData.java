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

    public InputData(JSONObject inputJSON, Entity entity) throws SDPAPIException {
        this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
        this.listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info")); //NO I18N
        Object beanJSON = this.inputJSON.opt(entity.getName());
        if (beanJSON != null && !(beanJSON instanceof JSONObject)) {
            throw new SDPAPIException(4001, entity.getName());
        }
        if (beanJSON != null) {
            currentBean = new EntityBeanObject(entity, (JSONObject) beanJSON);
        }
    }

    /**
     * The whole input_data.
     */
    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /**
     * The entity's object given in the input, or null.
     */
    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }
}
