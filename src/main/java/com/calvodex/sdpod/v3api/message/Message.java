/*
 * Holds one immutable response message and renders it as the JSON object placed in the messages
 * array of response_status.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * One message of an API response: its code, kind, the field it is about and its text.
 */
public class Message {

    private final int errorCode;
    private final MessageType type;
    private final String field;
    private final String message;

    public Message(int errorCode, MessageType type, String field, String message) {
        this.errorCode = errorCode;
        this.type = type;
        this.field = field;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public MessageType getType() {
        return type;
    }

    /**
     * The message as it is written in response_status.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("status_code", errorCode); //NO I18N
        json.put("type", type.getStatus()); //NO I18N
        // putOpt skips null values, so a message without a field or text has no such keys, and
        // only status_code and type remain.
        json.putOpt("field", field); //NO I18N
        json.putOpt("message", message); //NO I18N
        return json;
    }
}
