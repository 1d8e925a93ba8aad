/*
 * Gives typed access to a request record's JSON. Text fields are read through getText. Reference
 * fields such as site or requester are stored as {"id": text} by setRefId and read back by
 * getRefId, and times and statuses are held as small nested objects. Every setter goes through
 * EntityBeanObject.put, so each key that is set is tracked and written with the record.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of the request entity.
 */
public class WorkOrder extends EntityBeanObject {

    public WorkOrder(Entity entity) {
        super(entity);
    }

    public void setStatusID(Long statusId) {
        // Writes a new status object {"id": statusId} that replaces any status held; unlike
        // setRefId, it keeps the id as a number.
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
        // A workflow field that is missing, is not an object, or has no id gives null.
        return flow == null || !flow.has("id") ? null : flow.getLong("id"); //NO I18N
    }

    public String getSubject() {
        return getText("subject"); //NO I18N
    }

    public void setSubject(String subject) {
        put("subject", subject); //NO I18N
    }

    public String getDescription() {
        return getText("description"); //NO I18N
    }

    public void setDescription(String description) {
        put("description", description); //NO I18N
    }

    public String getImpactDetails() {
        return getText("impact_details"); //NO I18N
    }

    /** Sets the impact details; null clears them. */
    public void setImpactDetails(String details) {
        put("impact_details", details == null ? JSONObject.NULL : details); //NO I18N
    }

    /** The request's resolution, or null. */
    public String getResolution() {
        return getText("resolution"); //NO I18N
    }

    /** Sets the resolution; null clears it. */
    public void setResolutionContent(String resolution) {
        put("resolution", resolution == null ? JSONObject.NULL : resolution); //NO I18N
    }

    public void setUpdateReason(String reason) {
        put("update_reason", reason); //NO I18N
    }

    public Long getTemplateID() {
        return getRefId("template"); //NO I18N
    }

    public void setTemplateID(Long templateId) {
        setRefId("template", templateId); //NO I18N
    }

    public Long getSiteID() {
        return getRefId("site"); //NO I18N
    }

    public void setSiteID(Long siteId) {
        setRefId("site", siteId); //NO I18N
    }

    public Long getRequesterID() {
        return getRefId("requester"); //NO I18N
    }

    public void setRequesterID(Long requesterId) {
        setRefId("requester", requesterId); //NO I18N
    }

    public Long getTechnicianID() {
        return getRefId("technician"); //NO I18N
    }

    /** The user who acts for the requester on the request (its editor), or null. */
    public Long getOBOUserId() {
        return getRefId("editor"); //NO I18N
    }

    public void setGroupID(Long groupId) {
        setRefId("group", groupId); //NO I18N
    }

    public void setModeID(Long modeId) {
        setRefId("mode", modeId); //NO I18N
    }

    public void setDueByTime(long time) {
        // The time goes inside a value object, so 3600000 is stored as {"value": 3600000}.
        put("due_by_time", new JSONObject().put("value", time)); //NO I18N
    }

    public void setFRDueByTime(long time) {
        put("first_response_due_by_time", new JSONObject().put("value", time)); //NO I18N
    }

    public void setCallBackURL(String url) {
        put("callback_url", url); //NO I18N
    }

    public void setAssets(JSONArray assets) {
        put("assets", assets); //NO I18N
    }

    public void setAttachments(JSONArray attachments) {
        put("attachments", attachments); //NO I18N
    }

    public void setEmailTO(JSONArray addresses) {
        put("email_to", addresses); //NO I18N
    }

    public void setEmailCC(JSONArray addresses) {
        put("email_cc", addresses); //NO I18N
    }

    public void setEmailBCC(JSONArray addresses) {
        put("email_bcc", addresses); //NO I18N
    }

    /** A deep copy. */
    @Override
    public Object clone() {
        // The copy is a WorkOrder of the request entity, whatever entity this bean has.
        WorkOrder copy = new WorkOrder(Entity.getByName("request")); //NO I18N
        // Writing the bean out and parsing it again gives nested objects and arrays that share
        // nothing with this bean; a JSON null is written as null and read back as JSONObject.NULL.
        JSONObject json = new JSONObject(toString());
        for (String key : json.keySet()) {
            // Putting through put tracks every key in the copy, including keys this bean left
            // untracked; the marks of caller-given keys are not copied.
            copy.put(key, json.get(key));
        }
        return copy;
    }

    private String getText(String key) {
        Object value = opt(key);
        // Unlike optString(Field), a missing key or a JSON null gives null rather than ""; any
        // other value gives its toString.
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }

    /** The id of the reference field's record, or null when the field holds none or only a name. */
    private Long getRefId(String key) {
        JSONObject ref = optJSONObject(key);
        Object id = ref == null ? null : ref.opt("id"); //NO I18N
        // An empty id text counts as no id, so {"id": ""} gives null.
        if (id == null || JSONObject.NULL.equals(id) || id.toString().isEmpty()) {
            return null;
        }
        // Reads an id held as a number or as text: {"id": "7"} and {"id": 7} both give 7.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    /** Refers the field to the record of the id (given as text, as the API gives ids); a null id clears the field. */
    private void setRefId(String key, Long id) {
        // setSiteID(7L) stores {"id": "7"} under site; setSiteID(null) stores a JSON null, which
        // getRefId reads as no id.
        put(key, id == null ? JSONObject.NULL : new JSONObject().put("id", id.toString())); //NO I18N
    }
}
