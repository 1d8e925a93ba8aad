package com.adventnet.servicedesk;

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
}
