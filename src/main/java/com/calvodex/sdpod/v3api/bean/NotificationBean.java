/*
 * Builds a notification record through named setters that write its JSON keys with
 * EntityBeanObject.put, so each key that is set is tracked and a null argument is stored as a JSON
 * null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * A record of a request's notification (a mail to or from the request's people).
 */
public class NotificationBean extends EntityBeanObject {

    public NotificationBean(Entity entity) {
        super(entity);
    }

    public void setSubject(String subject) {
        put("subject", subject); //NO I18N
    }

    public void setDescription(String description) {
        put("description", description); //NO I18N
    }

    public void setEmailTO(JSONArray addresses) {
        put("to", addresses); //NO I18N
    }

    public void setEmailCC(JSONArray addresses) {
        put("cc", addresses); //NO I18N
    }

    public void setEmailBCC(JSONArray addresses) {
        put("bcc", addresses); //NO I18N
    }

    /** reply, conversation, approver_reply, ... */
    public void setNotificationType(String type) {
        put("type", type); //NO I18N
    }

    public String getNotificationType() {
        // optString gives null both for a missing type and for one set to null, because put stores
        // null as a JSON null.
        return optString("type", null); //NO I18N
    }

    public void setValue(String key, Object value) {
        // Sets any key, including the keys the named setters write, which it then overwrites.
        put(key, value);
    }

    /** How it came: E-Mail, ... */
    public void setMode(String mode) {
        put("mode", mode); //NO I18N
    }

    public void setMessageID(String messageId) {
        put("message_id", messageId); //NO I18N
    }

    /** Whether it came from a blind-copy recipient of the request. */
    public void setIsBCCReply(boolean bccReply) {
        put("is_bcc_reply", bccReply); //NO I18N
    }

    public void setAttachments(JSONArray attachments) {
        put("attachments", attachments); //NO I18N
    }
}
