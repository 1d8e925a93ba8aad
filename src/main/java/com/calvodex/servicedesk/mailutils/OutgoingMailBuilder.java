/*
 * Collects a mail's recipients, subject, body and content type through chained setters that each
 * return the builder, and build() turns the values set so far into an OutgoingMail.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail.
 */
public class OutgoingMailBuilder {

    String toAddress;
    String title;
    String description;
    /**
     * Default used when setContentType is never called; passing null to that setter replaces it
     * with null.
     */
    String contentType = "text/plain"; //NO I18N

    /**
     * Marks a mail the help desk sends itself; every mail is sent from the help desk's address
     * (setting mail.from), so the mark changes nothing.
     */
    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * May be called more than once; each call makes a new mail from the values held at that
     * moment.
     */
    public OutgoingMail build() {
        return new OutgoingMail(this);
    }
}
