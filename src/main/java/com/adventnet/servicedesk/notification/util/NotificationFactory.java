/*
 * Builds and sends notification mail and records what was sent. Every public send method funnels
 * into send, which builds a MimeMessage, adds the system headers and writes it as a uniquely named
 * .eml file into the outbox folder instead of handing it to a mail server. send returns the
 * message id, or null. Templates and their recipient lists are read through
 * getNotificationDetails, and addresses through getUsersAddress and getUsersToNofity.
 * populateNotificationTable then stores a Notification row holding the message id that send
 * returned. The only shared state is the file-name counter.
 */
package com.adventnet.servicedesk.notification.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Sends notifications: the mail is written as an .eml file to the outbox folder (setting
 * mail.outbox.dir), and each one sent to a user is recorded in the Notification table. Templates
 * are NotificationContent rows; their recipients lists are EscalateToN rows.
 */
public class NotificationFactory {

    private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    /**
     * Shared across threads. Combined with the current time, it keeps two mails written in the
     * same millisecond from getting the same file name.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The only medium that yields addresses. It is compared ignoring case, so "e-mail" matches
     * too.
     */
    private static final String EMAIL = "E-Mail"; //NO I18N

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /** The time in the pattern; "" for a null or unset (non-positive) time. */
    public static String formateDate(Long time, String pattern) {
        // A new SimpleDateFormat on each call avoids sharing that non-thread-safe class between
        // callers of this static method. Example: 0 or -1 gives "", while a positive time is
        // formatted in the JVM's default time zone.
        return time == null || time <= 0 ? "" : new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** Whether the template of this type exists and is enabled. */
    public boolean isNotificationEnabled(String notificationType) throws Exception {
        Row row = getNotificationDetails(notificationType).getRow("NotificationContent"); //NO I18N
        // An absent template, and an ISENABLED that is null or false, both count as disabled.
        return row != null && Boolean.TRUE.equals(row.get("ISENABLED")); //NO I18N
    }

    /** The template of this type (NotificationContent) with its recipients (EscalateToN). */
    public DataObject getNotificationDetails(String notificationType) throws Exception {
        return getNotificationDetails(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0)); //NO I18N
    }

    /** The template of this id (NotificationContent) with its recipients (EscalateToN). */
    public DataObject getNotificationDetails(Long notificationContentId) throws Exception {
        return getNotificationDetails(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, 0)); //NO I18N
    }

    private DataObject getNotificationDetails(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent")); //NO I18N
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*")); //NO I18N
        // A left join, so a template without a recipients list is still returned, just with no
        // EscalateToN rows.
        sq.addJoin(new Join("NotificationContent", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN)); //NO I18N
        sq.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * The query whose rows fill a template's variables for a record of the module: "Leave" (a
     * TechUnavailability row and its technician) or "Request" (a WorkOrder with its states, status
     * and requester).
     */
    public SelectQuery getSelectQuery(String module, Long id) {
        SelectQuery sq;
        // Any module other than "Leave", including null, gets the request query.
        if ("Leave".equals(module)) { //NO I18N
            sq = new SelectQueryImpl(Table.getTable("TechUnavailability")); //NO I18N
            sq.addSelectColumn(Column.getColumn("TechUnavailability", "*")); //NO I18N
            sq.addSelectColumn(Column.getColumn("SDUser", "*")); //NO I18N
            // The leave's technician is joined in as SDUser on TECHNICIANID.
            sq.addJoin(new Join("TechUnavailability", "SDUser", new String[]{"TECHNICIANID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
            sq.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), id, 0)); //NO I18N
        } else {
            sq = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
            sq.addSelectColumn(Column.getColumn("WorkOrder", "*")); //NO I18N
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //NO I18N
            sq.addSelectColumn(Column.getColumn("StatusDefinition", "*")); //NO I18N
            sq.addSelectColumn(Column.getColumn("SDUser", "*")); //NO I18N
            sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            // StatusDefinition is joined from WorkOrderStates, not from WorkOrder, so the status
            // comes from the request's states row.
            sq.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN)); //NO I18N
            // Here SDUser is the requester, while in the leave query it is the technician. A
            // template reading SDUser therefore gets a different person for each module.
            sq.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0)); //NO I18N
        }
        return sq;
    }

    /** The user's address for the medium, or null when the user has none. */
    public String getNotifyToAddress(Long userId, String medium) throws Exception {
        // The map holds at most this one key, so the lookup yields either the address or null.
        return (String) getUsersAddress(userId, medium).get(userId);
    }

    /** userId to address for the medium; empty when the user has no address (only mail has one). */
    public Map getUsersAddress(Long userId, String medium) throws Exception {
        Map addresses = new LinkedHashMap();
        // A null user, or any medium other than e-mail, gives an empty map without a query.
        if (userId == null || !EMAIL.equalsIgnoreCase(medium)) {
            return addresses;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*")); //NO I18N
        // An inner join, so user contact rows without a matching contact info row are not
        // returned.
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0)); //NO I18N
        Iterator it = DataAccessUtil.getInstance().get(sq).getRows("AaaContactInfo"); //NO I18N
        while (it.hasNext()) {
            String email = (String) ((Row) it.next()).get("EMAILID"); //NO I18N
            // The first non-blank address wins and is stored trimmed. Null or blank entries are
            // passed over, so a user with only blank entries gets an empty map.
            if (email != null && !email.trim().isEmpty()) {
                addresses.put(userId, email.trim());
                break;
            }
        }
        return addresses;
    }

    /** userId to address for the medium, over the users of the recipients list (EscalateToN). */
    public Hashtable getUsersToNofity(Long escalateToId, String medium) throws Exception {
        Hashtable addresses = new Hashtable();
        // Each user adds at most one entry, and users without an address are simply absent. The
        // Hashtable rejects null keys and values, but getUsersAddress only ever puts a non-null
        // user id and a trimmed non-null address.
        for (Object userId : HdServiceDeskUtil.getInstance().getNotifyUsers(escalateToId)) {
            addresses.putAll(getUsersAddress((Long) userId, medium));
        }
        return addresses;
    }

    /** Sends an HTML mail; returns its message id, or null when it was not sent. */
    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress, String bccAddress, String replyTo) {
        // Passes cc, bcc and reply-to through to send, which ignores any that are null or blank.
        return send(toAddress, ccAddress, bccAddress, replyTo, subject, content, "text/html; charset=UTF-8"); //NO I18N
    }

    /** Sends a plain-text mail; returns its message id, or null when it was not sent. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String bccAddress, String replyTo,
            String fromAddress, String fromName, String inReplyTo) {
        return send(toAddress, ccAddress, bccAddress, replyTo, subject, content, "text/plain; charset=UTF-8"); //NO I18N
    }

    /** Sends the mail; returns its message id, or null when it was not sent. */
    public String sendMail(OutgoingMail mail) {
        // The mail's own content type is passed on; a null one becomes text/plain in the overload
        // below.
        return sendMailNotification(mail.getToAddress(), mail.getTitle(), mail.getDescription(), null, mail.getContentType());
    }

    /** Sends a plain-text mail; returns its message id, or null when it was not sent. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress) {
        // Passes a null content type to the overload below, which means plain text.
        return sendMailNotification(toAddress, subject, content, ccAddress, null);
    }

    /**
     * Sends a mail of the content type (text/plain when null); returns its message id, or null
     * when it was not sent.
     */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) {
        // Example: "text/html" becomes "text/html; charset=UTF-8". Bcc and reply-to are never set
        // on this path.
        return send(toAddress, ccAddress, null, null, subject, content, (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8"); //NO I18N
    }

    /**
     * Writes the mail as an .eml file to the outbox folder; returns its message id, or null when
     * it has no recipient or could not be written.
     */
    private String send(String to, String cc, String bcc, String replyTo, String subject, String content, String contentType) {
        // A null or blank recipient is logged and returns null before any message is built, the
        // same result a failed send gives.
        if (to == null || to.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "Mail \"{0}\" not sent: no recipient", subject); //NO I18N
            return null;
        }
        try {
            // A bare Session with no properties. Nothing here connects to a mail server; the
            // session only backs building and writing the message.
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
            // The sender is always the mail.from setting. An unusable setting ends in the catch
            // below, and the mail is not sent.
            msg.setFrom(new InternetAddress(ServiceDeskServer.getSetting("mail.from"))); //NO I18N
            // parse accepts a comma-separated list, so to may name several recipients.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null && !cc.trim().isEmpty()) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (bcc != null && !bcc.trim().isEmpty()) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            if (replyTo != null && !replyTo.trim().isEmpty()) {
                msg.setReplyTo(InternetAddress.parse(replyTo));
            }
            // The subject is encoded in UTF-8, and a null subject or content becomes empty text.
            msg.setSubject(subject == null ? "" : subject, "UTF-8"); //NO I18N
            msg.setContent(content == null ? "" : content, contentType);
            msg.setSentDate(new Date());
            // Marks the mail as this installation's own, so that the mail fetch drops it if it comes back.
            msg.setHeader("sdp-system-mail", "true"); //NO I18N
            msg.setHeader("sdp-instance-id", MailUtilities.getInstance().getInstanceIdHeaderValue()); //NO I18N
            // saveChanges fills in the derived headers, Message-ID included, so getMessageID below
            // returns the id that was written into the file.
            msg.saveChanges();
            File outbox = new File(ServiceDeskServer.getSetting("mail.outbox.dir")); //NO I18N
            // Creates missing parent folders and does nothing when the folder already exists. A
            // folder that cannot be made shows up as a failure when the file is opened, which the
            // catch below handles.
            outbox.mkdirs();
            // Example: time T and a counter value of 5 give the file name "T-5.eml".
            File file = new File(outbox, System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet() + ".eml"); //NO I18N
            // try-with-resources closes the stream even when writeTo fails.
            try (OutputStream out = new FileOutputStream(file)) {
                msg.writeTo(out);
            }
            LOGGER.log(Level.INFO, "Mail \"{0}\" to {1} written to {2}", new Object[]{subject, to, file}); //NO I18N
            return msg.getMessageID();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Mail \"" + subject + "\" to " + to + " not sent", ex); //NO I18N
            return null;
        }
    }

    /** Records a notification sent to the user; returns its NOTIFICATIONID. */
    public Long populateNotificationTable(Long userId, Long senderId, String title, String description, String notificationType,
            String messageId, String toAddress) throws Exception {
        // NOTIFICATIONID is not set here; it is read back from the stored row after add.
        Row row = new Row("Notification"); //NO I18N
        row.set("RECIPIENTID", userId); //NO I18N
        row.set("SENDERID", senderId); //NO I18N
        row.set("NOTIFICATIONTYPE", notificationType); //NO I18N
        row.set("NOTIFICATIONTITLE", title); //NO I18N
        row.set("DESCRIPTION", description); //NO I18N
        // Stamped with the time of recording, not the time the mail was written.
        row.set("NOTIFICATIONDATE", System.currentTimeMillis()); //NO I18N
        row.set("MESSAGEID", messageId); //NO I18N
        row.set("TOADDRESS", toAddress); //NO I18N
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        // The DataObject returned by add is the one used, since the generated NOTIFICATIONID is
        // read from it.
        dobj = ResourcesUtil.getInstance().add(dobj);
        return (Long) dobj.getFirstValue("Notification", "NOTIFICATIONID"); //NO I18N
    }
}
