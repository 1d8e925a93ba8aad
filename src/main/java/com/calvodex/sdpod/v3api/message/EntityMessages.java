/*
 * Collects the messages of one entity of a response and folds them into its response_status; any
 * FAILED message makes the whole entity failed. Failures are recorded through addFailure, and
 * getMessages hands out the live list, so messages added through it count as well.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one entity of an API response; they give its response_status.
 */
public class EntityMessages {

    private final List<Message> messages = new ArrayList<>();

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Records a failure: an API exception with its code and field, anything else as an internal
     * error.
     */
    public void addFailure(Exception ex) {
        // Any exception that is not an SDPAPIException is replaced by a 4004 one, so its own text
        // is never reported.
        SDPAPIException apiEx = ex instanceof SDPAPIException ? (SDPAPIException) ex : new SDPAPIException(4004);
        messages.add(new Message(apiEx.getErrorCode(), MessageType.FAILED, apiEx.getField(), apiEx.getMessage()));
    }

    /**
     * FAILED when any message failed, else SUCCESS.
     */
    public MessageType getFinalStatus() {
        // An empty list gives SUCCESS.
        for (Message message : messages) {
            if (message.getType() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /**
     * The response_status object: code 2000 on success, else code 4000 with the messages.
     */
    public JSONObject getResponseStatus() {
        JSONObject status = new JSONObject();
        MessageType finalStatus = getFinalStatus();
        status.put("status_code", finalStatus == MessageType.SUCCESS ? 2000 : 4000); //NO I18N
        status.put("status", finalStatus.getStatus()); //NO I18N
        // The messages key is left out when there are none. For one SUCCESS and one FAILED
        // message, the result is status_code 4000, status "failed" and both messages.
        if (!messages.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Message message : messages) {
                array.put(message.toJSON());
            }
            status.put("messages", array); //NO I18N
        }
        return status;
    }
}
