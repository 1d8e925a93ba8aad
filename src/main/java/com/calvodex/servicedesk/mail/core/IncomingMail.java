/*
 * Turns a parsed MimeMessage into a flat mail record while it is being constructed. The headers,
 * addresses, ids and dates go into final fields, and readPart walks the MIME tree to pick the
 * bodies. It also stores each file part or inline image through AttachmentAPIUtil and collects the
 * ids that come back. The public fields stay open for the later stages, which fill in the module,
 * notification ids, parsing method, user and flags in turn. Attachments are stored while the
 * constructor runs, so they exist before any stage has looked at the mail.
 */
package com.calvodex.servicedesk.mail.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

/**
 * One fetched mail: its addresses, headers, bodies and attachments read from the MIME message, and
 * the state the mail stages (ProcessMessageHandler, MailProcessor, the module handler) set on it.
 */
public class IncomingMail {

    /** The placeholder of an empty recipient list. */
    public static final String NOT_PROVIDED = "Not Provided"; //NO I18N

    /** The notifications of this server that the In-Reply-To, Message-ID and References headers name. */
    public Long notificationIdForReplyId;
    public Long notificationIdForMessageId;
    public Long notificationIdForReferenceId;

    /** "" (plain mail), "EMAILCOMMAND" or "ZIAPARSER". */
    public String parsingMethod = ""; //NO I18N

    /** The sender's user id, once known. */
    public Long userId;

    public String subject;
    public String htmlContent;
    public String plainTextContent;

    /** Whether the HTML body shows inline images of the mail (kept as attachments). */
    public boolean hasInline;

    /** The attachments of the mail (SDeskAttachment ids). */
    public ArrayList<Long> attachmentIdList = new ArrayList<>();

    public boolean isApproverReply;
    public boolean isMailFromBCCRecipient;

    /** The module's state of the mail (a RequestMail for requests). */
    public Object moduleBean;

    public String module;
    public boolean isRedirectedFromOtherModule;

    /** Whether the mail is a bounce or an automatic reply. */
    public boolean isBouncedMail;

    public boolean processMailFromNewUser;
    public boolean canCheckInReplyToForConversation = true;
    public boolean canCheckReferencesAgainstParentEntity = true;

    /** Whether the help desk got the mail as a blind copy (its address is in neither To nor Cc). */
    public boolean isBccMail;

    private final String fromAddress;
    private final String senderName;
    private final String toAddress;
    private final String ccAddress;
    private final String bccAddress;
    private final String messageId;
    private final Long sentDate;
    /**
     * Keyed by lower-case header name and kept in arrival order. The getters here and
     * ProcessMessageHandler read it with lower-case keys such as "in-reply-to" and "return-path".
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * Reads the mail; its attachments and inline images are stored as attachments of the mail
     * module.
     *
     * @param helpdeskAddress the help desk's own address, to tell a blind copy
     */
    public IncomingMail(MimeMessage message, String helpdeskAddress) throws MessagingException, IOException {
        Enumeration<Header> all = message.getAllHeaders();
        while (all.hasMoreElements()) {
            Header header = all.nextElement();
            // Lower-casing the names makes lookups ignore case, and putIfAbsent keeps only the
            // first occurrence of a repeated header, such as the topmost Received line. Values are
            // trimmed.
            headers.putIfAbsent(header.getName().toLowerCase(), header.getValue().trim());
        }
        Address[] from = message.getFrom();
        // Only the first From address is used; the cast expects JavaMail to have parsed it as an
        // InternetAddress.
        InternetAddress sender = from != null && from.length > 0 ? (InternetAddress) from[0] : null;
        fromAddress = sender == null ? null : sender.getAddress();
        senderName = sender == null ? null : sender.getPersonal();
        toAddress = join(message.getRecipients(Message.RecipientType.TO));
        ccAddress = join(message.getRecipients(Message.RecipientType.CC));
        bccAddress = join(message.getRecipients(Message.RecipientType.BCC));
        messageId = message.getMessageID();
        sentDate = message.getSentDate() == null ? null : message.getSentDate().getTime();
        subject = message.getSubject();
        readPart(message);
        String own = helpdeskAddress == null ? null : helpdeskAddress.toLowerCase();
        isBccMail = own != null && !(toAddress + "," + ccAddress).toLowerCase().contains(own);
    }

    private static String join(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            // A missing or empty list becomes the placeholder rather than null, so the three lists
            // can be concatenated without null checks.
            return NOT_PROVIDED;
        }
        StringBuilder list = new StringBuilder();
        for (Address address : addresses) {
            // Commas go only between entries, so three recipients give "a,b,c" with no trailing
            // comma. Only the bare address is kept; the display name is dropped.
            list.append(list.length() > 0 ? "," : "").append(((InternetAddress) address).getAddress());
        }
        return list.toString();
    }

    /** The first text/html and text/plain bodies; file parts and inline images become attachments. */
    private void readPart(Part part) throws MessagingException, IOException {
        // A multipart part is only a container, and its children are visited depth first in order.
        // The first text bodies found in document order win, e.g. the text/plain and text/html
        // alternatives of a multipart/alternative.
        if (part.isMimeType("multipart/*")) { //NO I18N
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readPart(multipart.getBodyPart(i));
            }
            return;
        }
        String[] contentIds = part.getHeader("Content-ID"); //NO I18N
        // An image counts as inline only when it carries a Content-ID, since that id is what the
        // HTML body refers to.
        boolean inline = contentIds != null && part.isMimeType("image/*"); //NO I18N
        // A part is read as body text when it is not inline, not marked as an attachment and has
        // no file name. Other body parts in this branch, such as a nameless non-text part, are
        // passed over.
        if (!inline && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && part.getFileName() == null) {
            if (part.isMimeType("text/html") && htmlContent == null) { //NO I18N
                htmlContent = (String) part.getContent();
            } else if (part.isMimeType("text/plain") && plainTextContent == null) { //NO I18N
                plainTextContent = (String) part.getContent();
            }
            return;
        }
        // A nameless inline image is stored under the fixed name "inline-image".
        String name = part.getFileName() != null ? part.getFileName() : "inline-image"; //NO I18N
        try (InputStream in = part.getInputStream()) {
            // The angle brackets are stripped so the stored id has the form used after "cid:" in
            // HTML, e.g. "<img1@x>" becomes "img1@x".
            String contentId = inline ? contentIds[0].replaceAll("[<>]", "") : null; //NO I18N
            attachmentIdList.add(AttachmentAPIUtil.getInstance().addAttachment(name, in, contentId));
            // hasInline turns true once any inline image has been stored and never goes back to
            // false.
            hasInline |= inline;
        } catch (Exception ex) {
            // Any storage failure aborts the whole read as an IOException naming the file, so the
            // constructor fails and no partial mail is returned.
            throw new IOException("Cannot store the attachment " + name, ex); //NO I18N
        }
    }

    /** The sender's address, or null when the mail has none. */
    public String getFromAddress() {
        return fromAddress;
    }

    /** The To addresses joined by commas, or "Not Provided". */
    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getInReplyTo() {
        return headers.get("in-reply-to"); //NO I18N
    }

    public String getReferencesHeader() {
        return headers.get("references"); //NO I18N
    }

    public String getSenderName() {
        return senderName;
    }

    /** The sent time in milliseconds, or null. */
    public Long getSentDate() {
        return sentDate;
    }

    /** The headers by lower-case name (the first value of each). */
    public Map<String, String> getAllHeaders() {
        return headers;
    }

    /**
     * The commands an AI parser read from the mail; null, since no parser reads mail here.
     */
    public JSONObject getEmailCommands() {
        return null;
    }

    public boolean hasZiaParserProperties() {
        return false;
    }

    public boolean hasZiaParserOperations() {
        return false;
    }
}
