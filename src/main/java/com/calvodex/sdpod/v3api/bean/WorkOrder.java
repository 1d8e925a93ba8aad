package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * A record of the request entity.
 */
public class WorkOrder extends EntityBeanObject {

    public WorkOrder(Entity entity) {
        super(entity);
    }

    public void setStatusID(Long statusId) {
        put("status", new JSONObject().put("id", statusId)); //NO I18N
    }

    public void setStatusChangeComments(String comments) {
        put("status_change_comments", comments == null ? JSONObject.NULL : comments); //NO I18N
    }

    /**
     * The id of the workflow the request follows (its workflow field), or null.
     */
    public Long getFlowID() {
        JSONObject flow = optJSONObject("workflow"); //NO I18N
        return flow == null || !flow.has("id") ? null : flow.getLong("id"); //NO I18N
    }

    /**
     * The request's resolution, or null.
     */
    public Object getResolution() {
        Object resolution = opt("resolution"); //NO I18N
        return JSONObject.NULL.equals(resolution) ? null : resolution;
    }
}
