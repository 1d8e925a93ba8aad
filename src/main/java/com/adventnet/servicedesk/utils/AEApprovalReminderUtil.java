/*
 * Fixes the order of a reminder run and leaves each step to a subclass. For each module it fetches
 * the pending approvals and gets their recipients as a map, then mails the map's Contact list;
 * history and reminder counts change only when mail went out. The mode reaches the subclass
 * methods through thread-local additional info rather than as an argument, so they must run on the
 * thread that calls sendApprovalReminders.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;

import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The approval reminders of the current helpdesk: for requests, changes, releases, purchase
 * orders and purchase requests, in the approval mode and then the clarification mode (the
 * thread-local reminder_module), the approvals due for a reminder are found, their recipients
 * mailed, the reminder recorded in the records' history and the next reminder moved on. The
 * steps of each module are the subclass's.
 */
public abstract class AEApprovalReminderUtil {

    protected AEApprovalReminderUtil() throws Exception {
    }

    public abstract DataObject pendingReqApprovalDo();

    public abstract DataObject pendingChangeApprovalDo();

    public abstract DataObject pendingReleaseApprovalDo();

    public abstract DataObject pendingPOApprovalDo();

    public abstract DataObject pendingPRApprovalDo();

    public abstract HashMap getRequestPendingApprovers(DataObject dob) throws Exception;

    public abstract HashMap getChangePendingApprover(DataObject dob) throws Exception;

    public abstract HashMap getReleasePendingApprover(DataObject dob) throws Exception;

    public abstract HashMap getPOPendingApprovers(DataObject dob) throws Exception;

    public abstract HashMap getPRPendingApprovers(DataObject dob) throws Exception;

    public abstract boolean sendReminderMail(ArrayList contactList) throws Exception;

    public abstract void addHistoryForRequest(HashMap map) throws Exception;

    public abstract void addHistoryForChange(HashMap map) throws Exception;

    public abstract void addHistoryForRelease(HashMap map) throws Exception;

    public abstract void updateReqReminderCount(DataObject dob) throws Exception;

    public abstract void updateChangeReminderCount(DataObject dob) throws Exception;

    public abstract void updateReleaseReminderCount(DataObject dob) throws Exception;

    public abstract void updatePOReminderCount(DataObject dob) throws Exception;

    public abstract void updatePRReminderCount(DataObject dob) throws Exception;

    /** Sends the reminders of the current helpdesk (see the class). */
    public void sendApprovalReminders() throws Exception {
        // Approval runs before Clarification, and the whole set of modules is repeated for each
        // mode.
        for (String mode : new String[]{"Approval", "Clarification"}) { //NO I18N
            MDHThreadLocal.setAdditionalInfo("reminder_module", mode); //NO I18N
            try {
                // The same DataObject goes to the approver lookup and to the count update, so the
                // counts move on for exactly the approvals that were looked up.
                DataObject dob = pendingReqApprovalDo();
                HashMap map = getRequestPendingApprovers(dob);
                // History and counts change only when mail was sent. If no mail goes out or the
                // map has no Contact list, those approvals are left as they were for the next run.
                if (remind(map)) {
                    addHistoryForRequest(map);
                    updateReqReminderCount(dob);
                }
                dob = pendingChangeApprovalDo();
                map = getChangePendingApprover(dob);
                if (remind(map)) {
                    addHistoryForChange(map);
                    updateChangeReminderCount(dob);
                }
                dob = pendingReleaseApprovalDo();
                map = getReleasePendingApprover(dob);
                if (remind(map)) {
                    addHistoryForRelease(map);
                    updateReleaseReminderCount(dob);
                }
                // Purchase orders and purchase requests record no history here, only their
                // reminder counts.
                dob = pendingPOApprovalDo();
                if (remind(getPOPendingApprovers(dob))) {
                    updatePOReminderCount(dob);
                }
                dob = pendingPRApprovalDo();
                if (remind(getPRPendingApprovers(dob))) {
                    updatePRReminderCount(dob);
                }
            } finally {
                // This is removed even when a step throws, so code that runs later on this thread
                // never sees a stale mode. An exception still ends the run, skipping the remaining
                // modules and any mode not yet run.
                MDHThreadLocal.removeAdditionalInfo("reminder_module"); //NO I18N
            }
        }
    }

    /** Mails the recipients of the map (its "Contact" list); whether any mail was sent. */
    private boolean remind(HashMap map) throws Exception {
        // The short-circuit keeps a null map or a missing Contact list from reaching
        // sendReminderMail. The list is cast to ArrayList, so a value of any other type fails
        // here.
        return map != null && map.get("Contact") != null && sendReminderMail((ArrayList) map.get("Contact")); //NO I18N
    }
}
