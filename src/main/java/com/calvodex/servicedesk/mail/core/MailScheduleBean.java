/*
 * Wraps one IncomingMail so every fetch stage receives the same mail object and sees the state the
 * earlier stages set on it.
 */
package com.calvodex.servicedesk.mail.core;

/**
 * One mail of a fetch run, as the mail stages get it.
 */
public class MailScheduleBean {

    private final IncomingMail incomingMail;

    public MailScheduleBean(IncomingMail incomingMail) {
        this.incomingMail = incomingMail;
    }

    public IncomingMail getIncomingMail() {
        return incomingMail;
    }
}
