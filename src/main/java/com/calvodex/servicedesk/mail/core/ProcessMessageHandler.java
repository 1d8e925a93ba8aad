/*
 * Prepares a mail through the singleton's loadProperties. It links the mail's thread headers to
 * Notification rows of this server, flags bounces, copies the two MailFetching checks onto the
 * mail and marks e-mail command mails. Everything is written into the IncomingMail's public
 * fields, which later stages read, so this must run before them. Any failure while reading headers
 * or settings becomes a FetcherException that stops the fetch run.
 */
package com.calvodex.servicedesk.mail.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;

/**
 * Sets the fetch settings and what the headers tell on a mail before it is processed.
 */
public class ProcessMessageHandler {

    private static final Logger LOGGER = Logger.getLogger(ProcessMessageHandler.class.getName());

    private static final ProcessMessageHandler INSTANCE = new ProcessMessageHandler();

    public static ProcessMessageHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The mail goes to the request module. Its notification ids are the notifications of this
     * server (Notification.MESSAGEID) that In-Reply-To, Message-ID and References name; it is a
     * bounce when Return-Path is "&lt;&gt;" or an Auto-Submitted header other than "no" is
     * present; it is an e-mail command mail when commands are enabled and the subject holds the
     * keyword. The In-Reply-To and References checks follow the MailFetching settings
     * CheckInReplyTo and CheckReferences (on unless "false").
     */
    public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
        try {
            load(scheduleBean.getIncomingMail());
        } catch (Exception ex) {
            // The two-argument FetcherException sets both flags. Any error here, even one failed
            // lookup, therefore stops the run and writes a system log entry whose details are the
            // cause's message.
            throw new FetcherException("Cannot read the mail fetching settings", ex); //NO I18N
        }
    }

    private void load(IncomingMail mail) throws Exception {
        mail.module = "Request"; //NO I18N
        // In-Reply-To and Message-ID are looked up only trimmed, so just an exact stored MESSAGEID
        // matches.
        mail.notificationIdForReplyId = getNotificationId(mail.getInReplyTo());
        mail.notificationIdForMessageId = getNotificationId(mail.getMessageId());
        // Every message id of References is looked up, and the last one that names a notification
        // wins; an unknown id does not clear an earlier hit. Example: with References "<a> <b>
        // <c>", where only <a> and <b> are known, the result is the notification of <b>.
        for (String id : MailAPI.getInstance().parseReferencesHeader(mail.getReferencesHeader())) {
            Long notificationId = getNotificationId(id);
            mail.notificationIdForReferenceId = notificationId != null ? notificationId : mail.notificationIdForReferenceId;
        }
        String autoSubmitted = mail.getAllHeaders().get("auto-submitted"); //NO I18N
        // The mail is marked as a bounce when Return-Path is exactly "<>", the empty sender of
        // bounce notices. Any Auto-Submitted value other than "no", in any case, also marks it,
        // such as "auto-replied".
        mail.isBouncedMail = "<>".equals(mail.getAllHeaders().get("return-path")) || (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted)); //NO I18N
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // Any value but the exact text "false", null included, leaves the check on.
        mail.canCheckInReplyToForConversation = !"false".equals(config.getGlobalConfigValue("CheckInReplyTo", "MailFetching")); //NO I18N
        mail.canCheckReferencesAgainstParentEntity = !"false".equals(config.getGlobalConfigValue("CheckReferences", "MailFetching")); //NO I18N
        EmailCommandConfig commands = EmailCommandConfig.getEmailCommandConfig();
        String keyword = commands.getParseString();
        // The keyword test is a case-sensitive substring match on the subject. An empty or unset
        // keyword never matches, so it cannot turn every mail into a command mail.
        if (commands.isEnabled() && keyword != null && !keyword.isEmpty() && mail.subject != null && mail.subject.contains(keyword)) {
            mail.parsingMethod = "EMAILCOMMAND"; //NO I18N
        }
        LOGGER.log(Level.FINE, "Mail {0}: notifications {1}/{2}/{3}, parsing \"{4}\"", new Object[] {mail.getMessageId(), //NO I18N
            mail.notificationIdForReplyId, mail.notificationIdForMessageId, mail.notificationIdForReferenceId, mail.parsingMethod});
    }

    private static Long getNotificationId(String messageId) throws Exception {
        if (messageId == null || messageId.trim().isEmpty()) {
            return null;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageId.trim(), 0)); //NO I18N
        // Only the first matching Notification row is used when several share a message id.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Notification", "NOTIFICATIONID"); //NO I18N
    }
}
