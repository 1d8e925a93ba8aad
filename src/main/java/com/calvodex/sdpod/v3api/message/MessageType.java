/*
 * Pairs each message kind with the lowercase word the response writes for it.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The kind of a message of an API response; the final status of a response is one of these.
 */
public enum MessageType {
    SUCCESS("success"), //NO I18N
    FAILED("failed"); //NO I18N

    private final String status;

    MessageType(String status) {
        this.status = status;
    }

    /**
     * The word written as "status" in response_status.
     */
    public String getStatus() {
        // The same word serves both as a message's type and as the status of response_status.
        return status;
    }
}
