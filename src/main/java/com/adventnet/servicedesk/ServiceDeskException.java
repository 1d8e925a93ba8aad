package com.adventnet.servicedesk;

/**
 * A failure of a help-desk operation; its message is a text or a resource-bundle key.
 */
public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }
}
