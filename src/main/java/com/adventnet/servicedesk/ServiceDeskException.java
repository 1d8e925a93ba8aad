/*
 * Carries a failure whose message may be a resource key. getStatusMessageForm turns it into an API
 * status object, localising the message for the current user and falling back to the raw text when
 * no resource matches it.
 */
package com.adventnet.servicedesk;

import java.util.MissingResourceException;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * A failure of a help-desk operation; its message is a text or a resource-bundle key.
 */
public class ServiceDeskException extends Exception {

    /** The code of the failure (such as 18008: a lookup without table or column). */
    private int errorCode;

    public ServiceDeskException(String message) {
        super(message);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The failure as the status of an API operation: status failed and the message's text. */
    public JSONObject getStatusMessageForm() {
        String text = getMessage();
        try {
            // The lookup uses the current user's id; when it throws MissingResourceException, text
            // keeps the raw message from getMessage.
            text = ResourcesUtil.getInstance().getLocalisedValue(ServiceDeskUtil.getInstance().getUserId(), text);
        } catch (MissingResourceException ex) {
            // a message that is not a key is given as it is
        }
        return new JSONObject().put("status", "failed").put("message", text); //NO I18N
    }
}
