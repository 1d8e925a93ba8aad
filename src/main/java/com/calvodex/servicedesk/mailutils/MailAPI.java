/*
 * A stateless singleton of helpers that the fetch stages call one at a time; each method reads its
 * settings and tables afresh. Subject and header parsing use the regular expressions below. The
 * sender and recipient checks read GlobalConfig lists and the QueueDefinition table. The two
 * refusal notices go out through NotificationFactory, with texts from SDResourceBundle. Request
 * ids taken from subjects are accepted only within the id ranges of MDHSettings.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * The mail helpers of the fetch stages: request ids in subjects and headers, senders (known,
 * blocked, restricted, new), the support groups a mail is addressed to, replies to refused
 * senders and the mail log. The sender rules are GlobalConfig settings of the category
 * MailFetching: ProcessNewUserMail ("true" takes mail from unknown senders), and the address
 * lists (comma separated; an entry "@domain" stands for a whole domain) BlockedUsers,
 * RejectedUsers and RestrictNewRequestFrom.
 */
public class MailAPI {

    private static final Logger LOGGER = Logger.getLogger(MailAPI.class.getName());

    private static final MailAPI INSTANCE = new MailAPI();

    private static final String CATEGORY = "MailFetching"; //NO I18N

    /** The request id a subject carries: "##12##", as in "[Request ID :##12##]". */
    private static final Pattern TITLE_ID = Pattern.compile("##(\\d+)##"); //NO I18N

    /** The older subject form of a request id: "Request ID : 12". */
    private static final Pattern OLD_TITLE_ID = Pattern.compile("Request ID\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE); //NO I18N

    /**
     * A message id is any run of characters other than angle brackets and whitespace between "<"
     * and ">", kept with its brackets, e.g. "<a1@x>". An id without brackets is not found.
     */
    private static final Pattern MESSAGE_ID = Pattern.compile("<[^<>\\s]+>"); //NO I18N

    public static MailAPI getInstance() {
        return INSTANCE;
    }

    /** The request id of the subject when it lies in the id range of this help desk, else null. */
    public Long getParentIdFromTitle(String subject, String module) {
        // The module argument is passed through, and getIDFromTitle does not use it.
        return inRange(getIDFromTitle(subject, module));
    }

    /** The request id of a subject in the older form, when it lies in this help desk's range. */
    public Long getParentIdFromOldTitle(String subject) {
        Matcher m = subject == null ? null : OLD_TITLE_ID.matcher(subject);
        // The label match ignores case and the spacing around the colon, so "request id:12" gives
        // 12 when 12 is in range.
        return m != null && m.find() ? inRange(Long.valueOf(m.group(1))) : null;
    }

    /** The request id the subject carries ("##12##"), in any range; null when none. */
    public Long getIDFromTitle(String subject, String module) {
        Matcher m = subject == null ? null : TITLE_ID.matcher(subject);
        // A digit run too long for a Long makes Long.valueOf throw NumberFormatException.
        return m != null && m.find() ? Long.valueOf(m.group(1)) : null;
    }

    private static Long inRange(Long id) {
        if (id == null) {
            return null;
        }
        for (Map.Entry<Long, Long> range : MDHSettings.getInstance().getAllowedRange().entrySet()) {
            // Each map entry is an inclusive range from key to value, and entries with a null
            // bound are skipped. Example: ranges 1-1000 and 5000-6000 accept 5000 but not 1001;
            // with no ranges nothing is accepted.
            if (range.getKey() != null && range.getValue() != null && id >= range.getKey() && id <= range.getValue()) {
                return id;
            }
        }
        return null;
    }

    /** The message ids ("&lt;...&gt;") of a References header, in order; empty for none. */
    public ArrayList<String> parseReferencesHeader(String references) {
        ArrayList<String> ids = new ArrayList<>();
        Matcher m = references == null ? null : MESSAGE_ID.matcher(references);
        // Ids are collected in the order they appear, and duplicates are kept.
        while (m != null && m.find()) {
            ids.add(m.group());
        }
        return ids;
    }

    /** The user with this mail address, or null. */
    public Long getExistingUserId(String fromAddress) throws Exception {
        return ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
    }

    /** Whether mail from unknown senders is taken (ProcessNewUserMail). */
    public boolean processEmailFromNewUser() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ProcessNewUserMail", CATEGORY)); //NO I18N
    }

    public boolean isBlockedUserMail(String address) throws Exception {
        return isListed("BlockedUsers", address); //NO I18N
    }

    public boolean isRejectedUserMail(String address) throws Exception {
        return isListed("RejectedUsers", address); //NO I18N
    }

    /** Whether the address, or its domain as "@domain", is in the list setting. */
    private static boolean isListed(String parameter, String address) throws Exception {
        String list = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY);
        if (list == null || address == null) {
            return false;
        }
        String mail = address.trim().toLowerCase();
        for (String entry : list.toLowerCase().split(",")) {
            entry = entry.trim();
            if (!entry.isEmpty() && (entry.equals(mail) || (entry.startsWith("@") && mail.endsWith(entry)))) { //NO I18N
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the sender as a requester named by the sender name (else the address before "@");
     * returns the new user's id, or null when it cannot be added. The recipients are not used.
     */
    public Long getAddedUserID(String fromAddress, String recipients, String senderName) throws Exception {
        String name = senderName != null && !senderName.trim().isEmpty() ? senderName.trim() : fromAddress.split("@")[0]; //NO I18N
        return UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(new JSONObject().put("name", name).put("email_id", fromAddress), false); //NO I18N
    }

    /** Whether the sender may create new requests (not in RestrictNewRequestFrom). */
    public boolean checkNewRequestRestriction(String fromAddress, String subject) throws Exception {
        // The subject is not used; only the RestrictNewRequestFrom list decides.
        return !isListed("RestrictNewRequestFrom", fromAddress); //NO I18N
    }

    /** Tells the sender that no request is created from the mail. */
    public void sendRequestRejectionMail(IncomingMail mail) {
        reply(mail, "sdp.mail.request.rejected"); //NO I18N
    }

    /** Tells an unknown sender that mail from new addresses is not taken. */
    public void notifyNewUserOnMailRejection(IncomingMail mail) {
        reply(mail, "sdp.mail.newuser.rejected"); //NO I18N
    }

    /** Replies to the sender with the text of the key; a failure is logged. */
    private static void reply(IncomingMail mail, String key) {
        try {
            SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
            // The reply goes to the sender with "Re: " before the original subject. The bundle
            // text gets the subject as its argument, and the mail's Message-ID is passed as the
            // last argument.
            NotificationFactory.getInstance().sendMailNotification(mail.getFromAddress(), "Re: " + mail.subject, //NO I18N
                    bundle.getString(key, new Object[] {mail.subject}), null, null, null, null, null, mail.getMessageId());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot reply to " + mail.getFromAddress(), ex); //NO I18N
        }
    }

    /**
     * Marks a reply whose sender is a blind-copy recipient of the request it replies to.
     */
    public void replyFromBCCRecipient(IncomingMail mail) throws Exception {
        // The mail bean must already hold a RequestMail. A reply with no parent request or no
        // sender leaves the flag as it was.
        Long parentId = ((RequestMail) mail.moduleBean).parentId;
        if (parentId == null || mail.getFromAddress() == null) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), parentId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "BCC", 0)) //NO I18N
                .and(new Criteria(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"), mail.getFromAddress().toLowerCase(), 0)); //NO I18N
        // The sender address is lower-cased before it is compared with the stored recipient
        // addresses of the request.
        mail.isMailFromBCCRecipient = !DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit).isEmpty(); //NO I18N
    }

    /**
     * The support groups (active ones) whose mail address is among the recipients, in group id
     * order.
     */
    public ArrayList<Long> getQueueIdsForEmail(String to, String cc, String bcc) throws Exception {
        String recipients = ("," + to + "," + cc + "," + bcc + ",").toLowerCase().replace(" ", ""); //NO I18N
        ArrayList<Long> queues = new ArrayList<>();
        DataObject dobj = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        // An empty result gives an empty iterator, so having no support groups gives an empty list
        // rather than an error.
        for (Iterator it = dobj.isEmpty() ? new ArrayList<Row>().iterator() : dobj.getRows("QueueDefinition"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            String address = (String) row.get("EMAILID"); //NO I18N
            if (address != null && !address.trim().isEmpty() && recipients.contains("," + address.trim().toLowerCase() + ",")) { //NO I18N
                queues.add((Long) row.get("QUEUEID")); //NO I18N
            }
        }
        // The ids are sorted in natural order. Each row is checked once, so a group whose address
        // appears in several lists is still added only once.
        queues.sort(null);
        return queues;
    }

    /** Fills the request bean from the e-mail commands of the mail's body. */
    public void parseEmailCommands(IncomingMail mail, WorkOrder bean) throws Exception {
        // The plain-text body is preferred, and the HTML body is used only when there is no plain
        // text. A mail with neither leaves the bean untouched.
        String content = mail.plainTextContent != null ? mail.plainTextContent : mail.htmlContent;
        if (content != null) {
            RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(content, bean, mail.userId);
        }
    }

    /** The subject without the e-mail command keyword. */
    public String getParserStringReplacedSubject(IncomingMail mail) throws Exception {
        String keyword = EmailCommandConfig.getEmailCommandConfig().getParseString();
        // Every occurrence of the keyword is removed and the ends are then trimmed, so keyword
        // "[cmd]" and subject "[cmd] Printer down" give "Printer down".
        return mail.subject == null || keyword == null || keyword.isEmpty() ? mail.subject : mail.subject.replace(keyword, "").trim();
    }

    /** Writes a mail fetching entry to the system log. */
    public void populateMailLog(String message, String details, int logType, int operation) {
        // The message is also logged at INFO level on this class's logger before the system log
        // entry is written.
        LOGGER.log(Level.INFO, message);
        ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Mail Fetching", message, details, logType, operation); //NO I18N
    }

    /** The text of addresses given as HTML (such as mailto links). */
    public String removeHTMLInMailAddress(String value) {
        return value == null ? null : Jsoup.parse(value).text();
    }
}
