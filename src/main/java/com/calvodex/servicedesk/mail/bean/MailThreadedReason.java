/*
 * Lists the reasons a mail is threaded onto a request. Each reason carries a lowercase text that
 * toString returns, while name() still gives the constant's name.
 */
package com.calvodex.servicedesk.mail.bean;

/**
 * Why a mail was taken as a reply to an existing request.
 */
public enum MailThreadedReason {
    /** The request id in the subject. */
    SUBJECT("subject"), //NO I18N
    /** In-Reply-To names the mail that created the request. */
    IRT_PARENT("in_reply_to_request"), //NO I18N
    /** In-Reply-To names a notification of the request. */
    IRT_NOTIFY("in_reply_to_notification"), //NO I18N
    /** References name the mail that created the request. */
    REF_PARENT("references_request"), //NO I18N
    /** References name a notification of the request. */
    REF_NOTIFY("references_notification"), //NO I18N
    /** An e-mail command named the request. */
    EMAIL_COMMAND("email_command"), //NO I18N
    /** An AI parser named the request. */
    ZIA_PARSER("zia_parser"); //NO I18N

    private final String text;

    MailThreadedReason(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
