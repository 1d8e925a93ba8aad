/*
 * Holds an immutable set of values for a mail to send: the package-private constructor copies the
 * builder's four fields, so later changes to the builder do not reach a mail already built.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail to send: recipients, subject, body and its content type; built by OutgoingMailBuilder.
 */
public class OutgoingMail {

    final String toAddress;
    final String title;
    final String description;
    final String contentType;

    /**
     * Called by OutgoingMailBuilder.build(); all fields are final, so the mail cannot change after
     * this.
     */
    OutgoingMail(OutgoingMailBuilder builder) {
        toAddress = builder.toAddress;
        title = builder.title;
        description = builder.description;
        contentType = builder.contentType;
    }

    /** The comma-separated recipients. */
    public String getToAddress() {
        return toAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The body's content type: text/plain unless set. */
    public String getContentType() {
        return contentType;
    }
}
