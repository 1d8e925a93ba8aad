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
}
