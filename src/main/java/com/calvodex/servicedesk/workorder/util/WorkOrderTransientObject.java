/*
 * A mutable bag of flags, lists and mail data that a caller fills in before a request operation
 * and passes along with it. Every boolean starts false, so a flag that is never set leaves the
 * normal behaviour in place. Only the task list, checklist list and mail properties have getters
 * here; the other values are only stored. clone gives a shallow copy, so one object can serve as
 * the base for a variant without rebuilding it.
 */
package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.HashMap;

import com.calvodex.servicedesk.mail.bean.RequestMail;

/**
 * What a program-made request API call passes along with it (transient value
 * WORKORDER_TRANSIENT_OBJECT).
 */
public class WorkOrderTransientObject implements Cloneable {

    private boolean skipTemplateMandatoryFieldsCheck;
    private boolean canIncludeTechnicianAsRequester;
    private boolean fromMail;
    private boolean ignoreInvalidFieldsForRequester;
    private boolean skipValidTemplateCheck;
    private boolean internalAPICall;
    private boolean createdFromBouncedMail;
    private boolean skipAttachmentHistory;
    private boolean bccMail;
    /**
     * Raw types: nothing checks what the lists and map hold, and readers must cast their elements.
     */
    private ArrayList templateTaskList;
    private ArrayList templateChecklistList;
    /**
     * The setters store the caller's list or map itself, so later changes by the caller show
     * through the getters, and null stays null.
     */
    private HashMap requestMailProperties;
    /**
     * Stored by setRequestMail; this class offers no getter for it.
     */
    private RequestMail requestMail;

    /**
     * Whether the call may leave the request template's mandatory fields empty (the request
     * entity checks no template fields yet).
     */
    public void setSkipTemplateMandatoryFieldsCheck(boolean skip) {
        this.skipTemplateMandatoryFieldsCheck = skip;
    }

    /** Whether a technician may be the requester (in a list of requesters, too). */
    public void setCanIncludeTechnicianAsRequester(boolean include) {
        canIncludeTechnicianAsRequester = include;
    }

    /** Whether the request comes from a fetched mail. */
    public void setIsFromMail(boolean mail) {
        fromMail = mail;
    }

    public void setIgnoreInvalidFieldsForRequester(boolean ignore) {
        ignoreInvalidFieldsForRequester = ignore;
    }

    public void setSkipValidTemplateCheck(boolean skip) {
        skipValidTemplateCheck = skip;
    }

    public void setIsInternalAPICall(boolean internal) {
        internalAPICall = internal;
    }

    /** Whether the request comes from a bounce or an automatic reply (no mail is sent for it). */
    public void setIsCreatedFromBouncedMail(boolean bounced) {
        createdFromBouncedMail = bounced;
    }

    public void setSkipAttachmentHistory(boolean skip) {
        skipAttachmentHistory = skip;
    }

    /** Whether the mail came to the help desk as a blind copy. */
    public void setBccMail(boolean bcc) {
        bccMail = bcc;
    }

    /** The task templates of the request's template, for the tasks the request gets. */
    public void setTemplateTaskList(ArrayList taskIds) {
        // Keeps the given reference; passing null clears the list.
        templateTaskList = taskIds;
    }

    public ArrayList getTemplateTaskList() {
        return templateTaskList;
    }

    /** The checklists of the request's template, which the request gets. */
    public void setTemplateChecklistList(ArrayList checklistIds) {
        templateChecklistList = checklistIds;
    }

    public ArrayList getTemplateChecklistList() {
        return templateChecklistList;
    }

    /** What the mail brings: userId, hasInline and, for an update, attachmentIDList. */
    public void setRequestMailProperties(HashMap properties) {
        requestMailProperties = properties;
    }

    public HashMap getRequestMailProperties() {
        return requestMailProperties;
    }

    public void setRequestMail(RequestMail requestMail) {
        this.requestMail = requestMail;
    }

    /** A copy with the same values (the lists and maps shared). */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // Since the class implements Cloneable, this branch cannot run; wrapping it unchecked
            // spares callers a checked exception.
            throw new IllegalStateException(ex);
        }
    }
}
