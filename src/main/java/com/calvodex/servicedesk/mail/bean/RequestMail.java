/*
 * Holds the request module's state for one incoming mail: the threading result, the sender's
 * restrictions, the matched support groups and attachment flags. The list of requests the mail
 * created or updated is private. That list drives how later requests from the same mail reuse what
 * the first one stored: the attachment ids and the description holding the stored inline images.
 */
package com.calvodex.servicedesk.mail.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * The request module's state of one mail: the request it replies to, why, and what it created.
 */
public class RequestMail {

    private final IncomingMail incomingMail;

    /** The request the mail replies to or names, or null. */
    public Long parentId;

    /** Whether the mail is taken as a reply to parentId. */
    public boolean isThreaded;

    public MailThreadedReason threadedReason;

    /** The parent request's rows. */
    public DataObject parentDO;

    /** The reopen outcome an AI prediction gave for the reply, or null. */
    public String contentBasedReopenStatus;

    /** Whether the sender may not create new requests. */
    public boolean restrictNewRequest;

    /** Whether the system user stands in for a sender who could not be added. */
    public boolean isSystemRequester;

    /** The support groups whose mail addresses are among the recipients. */
    public ArrayList<Long> queueList = new ArrayList<>();

    /** The parsing method of a request created by an e-mail command. */
    public String parsingMethod = ""; //NO I18N

    private boolean includeAttachments = true;
    private boolean includeInlineImages = true;

    /**
     * Each entry holds "request" and, when present, "notification" and "message_id", in the order
     * they were added.
     */
    private final List<JSONObject> added = new ArrayList<>();

    public RequestMail(IncomingMail incomingMail) {
        this.incomingMail = incomingMail;
    }

    public void setCanIncludeAttachmentsForProcessing(boolean include) {
        includeAttachments = include;
    }

    public boolean getCanIncludeAttachmentsForProcessing() {
        return includeAttachments;
    }

    public void setCanIncludeInlineImgsForProcessing(boolean include) {
        includeInlineImages = include;
    }

    public boolean getCanIncludeInlineImgsForProcessing() {
        return includeInlineImages;
    }

    /**
     * The attachments already stored with an earlier request of this mail, to be copied to the
     * next; null while no request took the mail's attachments.
     */
    public ArrayList<Long> getAttachmentDetails() {
        // Returns null until a request has been recorded or when the mail has no attachments. It
        // otherwise returns the mail's own list, which callers share.
        return added.isEmpty() || incomingMail.attachmentIdList.isEmpty() ? null : incomingMail.attachmentIdList;
    }

    /**
     * The HTML with the inline images already stored for an earlier request of this mail: that
     * request's description; null while the mail added no request.
     */
    public String getHTMLContent() throws DataAccessException {
        if (added.isEmpty()) {
            return null;
        }
        // The first recorded request supplies the description, so every later request reuses that
        // first request's HTML.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), added.get(0).get("request"), 0); //NO I18N
        return (String) DBUtilities.getInstance().getResultObject("WorkOrder", crit, "DESCRIPTION"); //NO I18N
    }

    /**
     * Records a request the mail created or updated, or a conversation it added to a request.
     */
    public void addInAddedRequestList(Long workOrderId, Long notificationId, IncomingMail mail) {
        // putOpt skips a null notification id or message id, so the entry leaves out those keys
        // instead of holding nulls.
        added.add(new JSONObject().put("request", workOrderId).putOpt("notification", notificationId).putOpt("message_id", mail.getMessageId())); //NO I18N
    }

    @Override
    public String toString() {
        return added.toString();
    }
}
