/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A failure of an API operation of the help desk; its message is a text or a resource-bundle key.
 */
public class SDPAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDPAPIException(String message) {
        super(message);
    }
}
