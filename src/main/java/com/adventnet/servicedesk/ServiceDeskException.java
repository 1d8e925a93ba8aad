package com.adventnet.servicedesk;

import org.json.JSONObject;

/**
 * A failure of a help-desk operation; its message is a text or a resource-bundle key.
 */
public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }

    /** The failure as the status of an API operation: status failed and the message. */
    public JSONObject getStatusMessageForm() {
        return new JSONObject().put("status", "failed").put("message", getMessage()); //NO I18N
    }
}
