/*
 * Sends reminder emails for approvals and approval clarifications that are still pending across
 * requests, changes, releases, purchase orders and purchase requests, and keeps the
 * ApprovalReminder rows in step. The DataObject returned by a pending...ApprovalDo method is what
 * the get...PendingApprover and update...ReminderCount methods read. The map the PendingApprover
 * methods return feeds the addHistoryFor methods, whose keys other than "Contact" are module ids.
 * Queries, templates and history operations all depend on the reminder_module and helpdesk values
 * held in MDHThreadLocal, which must be set on the calling thread first. A missing reminder_module
 * is treated as an ordinary approval reminder. Remind times come from SLAUtil offsets of a
 * configured number of days, or of one day when an existing reminder is moved forward.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class ApprovalReminderUtil extends AEApprovalReminderUtil {

    /**
     * Shared instance handed out by getInstance; it is created lazily on the first call and then
     * reused.
     */
    private static ApprovalReminderUtil apprRem = null;
    /**
     * Per-instance logger; every failure this class swallows is logged at INFO level.
     */
    private Logger logger = Logger.getLogger(ApprovalReminderUtil.class.getName());

    public ApprovalReminderUtil() throws Exception {
    }

    /**
     * Lazily builds the shared instance on the first call and returns the same object afterwards.
     */
    public static ApprovalReminderUtil getInstance() throws Exception {
        if (apprRem == null) {
            apprRem = new ApprovalReminderUtil();
        }
        return apprRem;
    }

    /**
     * Returns {subject, content} of the "ApprovalReminder" notification template, or two empty
     * strings when no template details are found.
     */
    public String[] getApprovalReminderNotification() throws Exception {
        String approvalDesc[] = {"", ""};
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
        if (dob != null && !dob.isEmpty()) {
            Row nRow = dob.getRow("NotificationContent");
            approvalDesc[0] = (String) nRow.get("SUBJECT");
            approvalDesc[1] = (String) nRow.get("CONTENT");
        }
        return approvalDesc;
    }

    /**
     * Same as getApprovalReminderNotification but reads the "ApprovalClarificationReminder"
     * template; returns {"", ""} when it is absent.
     */
    public String[] getApprovalClarificationReminderNotification() throws Exception {
        String approvalDesc[] = {"", ""};
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalClarificationReminder");
        if (dob != null && !dob.isEmpty()) {
            Row nRow = dob.getRow("NotificationContent");
            approvalDesc[0] = (String) nRow.get("SUBJECT");
            approvalDesc[1] = (String) nRow.get("CONTENT");
        }
        return approvalDesc;
    }

    /**
     * Mails each address in contactList, a list of email strings such as the "Contact" entry of a
     * PendingApprover map, and returns true if at least one send returned a non-null result. Any
     * failure while preparing the template is logged, and the method returns the flag gathered so
     * far.
     */
    public boolean sendReminderMail(ArrayList contactList) throws Exception {
        boolean isApprovalRemMailSent = false;
        try {
            // The thread-local reminder_module picks the template: "Clarification" selects the
            // clarification template, and any other value or null selects the approval one.
            String reminder_module = MDHThreadLocal.getAdditionalInfo("reminder_module") != null ? (String) MDHThreadLocal.getAdditionalInfo("reminder_module") : "Approval";
            String notification_template = "Clarification".equals(reminder_module) ? "ApprovalClarificationReminder" : "ApprovalReminder";
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notification_template);
            Row nRow = dob.getRow("NotificationContent");
            String subject = (String) nRow.get("SUBJECT");
            String desc = (String) nRow.get("CONTENT");
            // The link is the scheme plus the helpdesk web URL plus the home view path, e.g.
            // "https" + "://" + host + "/ui/home?view_type=my_view".
            StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://")
                    .append(HdServiceDeskUtil.getInstance().getSDWebUrl());
            link.append("/ui/home?view_type=my_view");
            String pendingUrl = "<a href=" + "'" + link.toString() + "'" + ">" + link.toString() + "</a>";
            // Placeholders that sit inside an href attribute are replaced first with just the URL.
            // If the bare-placeholder replacements below ran first, an href would end up holding a
            // whole anchor tag.
            desc = desc.replaceAll("href=\"\\$MyPendingApprovalLink\"", "href='" + link.toString() + "'");
            desc = desc.replaceAll("href=\"\\$HomePage\"", "href='" + link.toString() + "'");

            // Any placeholders still left stand in plain text and become a full clickable anchor
            // whose text is the URL itself.
            desc = desc.replaceAll("\\$MyPendingApprovalLink", pendingUrl);
            desc = desc.replaceAll("\\$HomePage", pendingUrl);
            String contenttype = "text/html";
            // The content type follows the helpdesk setting: HTML only when HTML notifications are
            // enabled, otherwise plain text, with the same body either way.
            if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                contenttype = "text/plain";
            }
            String email;
            String tempDesc;
            for (int i = 0, len = contactList.size(); i < len; i++) {
                // tempDesc starts again from the shared template for each recipient, so one
                // person's names are never carried into the next message.
                tempDesc = desc;
                email = (String) contactList.get(i);

                // The user lookup is by email; when several rows match, getRow and getFirstValue
                // use the first one. userId is only used in the failure log.
                DataObject userDO = getUserDO(email);
                Long userId = userDO.getRow("AaaUser") != null ? (Long) userDO.getFirstValue("AaaUser", "USER_ID") : null;
                if (tempDesc.contains("$FullName")) {
                    // Matcher.quoteReplacement makes a name containing '$' or '\' insert literally
                    // instead of being read as a group reference. $FullName comes from
                    // AaaUser.FIRST_NAME, and the other names come from the SDUser row.
                    tempDesc = tempDesc.replaceAll("\\$FullName", Matcher.quoteReplacement(this.getFullName(userDO.getRow("AaaUser"))));
                }
                if (tempDesc.contains("$FirstName")) {
                    tempDesc = tempDesc.replaceAll("\\$FirstName", Matcher.quoteReplacement(this.getFirstName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$MiddleName")) {
                    tempDesc = tempDesc.replaceAll("\\$MiddleName", Matcher.quoteReplacement(this.getMiddleName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$LastName")) {
                    tempDesc = tempDesc.replaceAll("\\$LastName", Matcher.quoteReplacement(this.getLastName(userDO.getRow("SDUser"))));
                }
                // Each send has its own try, so one failing address is logged and the loop goes on
                // to the rest.
                try {
                    if (NotificationFactory.getInstance().sendMailNotification(email, subject, tempDesc, null, contenttype) != null) {
                        if (!isApprovalRemMailSent) {
                            isApprovalRemMailSent = true;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while sending approval reminder to userId:{0}", userId);
                    logger.log(Level.INFO, "Error trace: ", ex);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals..", ex);
        }
        return isApprovalRemMailSent;
    }

    /**
     * Returns AaaUser.FIRST_NAME from the given row, or "" when the row or the value is null, so
     * the result can always be used as a replacement string.
     */
    public String getFullName(Row row) throws Exception {
        String fullName = "";
        if (row != null) {
            fullName = (String) row.get("FIRST_NAME");
        }
        return fullName != null ? fullName : "";
    }

    /**
     * Returns SDUser.FIRSTNAME, or "" when the row or the value is null.
     */
    public String getFirstName(Row row) throws Exception {
        String firstName = "";

        if (row != null) {
            firstName = (String) row.get("FIRSTNAME");
        }
        return firstName != null ? firstName : "";
    }

    /**
     * Returns SDUser.MIDDLENAME, or "" when the row or the value is null.
     */
    public String getMiddleName(Row row) throws Exception {
        String middleName = "";
        if (row != null) {
            middleName = (String) row.get("MIDDLENAME");
        }
        return middleName != null ? middleName : "";
    }

    /**
     * Returns SDUser.LASTNAME, or "" when the row or the value is null.
     */
    public String getLastName(Row row) throws Exception {
        String lastName = "";
        if (row != null) {
            lastName = (String) row.get("LASTNAME");
        }
        return lastName != null ? lastName : "";
    }

    /**
     * Looks up the user owning an email address, together with their AaaUser and SDUser name
     * columns. The address may match either the login contact info or one of the requester's email
     * IDs, because the two email criteria are joined with or.
     */
    public DataObject getUserDO(String emailId) throws Exception {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        // The chain AaaUser to AaaUserContactInfo to AaaContactInfo reaches the contact email, and
        // AaaUser to SDUser to RequesterEMailIDs reaches the requester emails. The name columns
        // are read from AaaUser and SDUser in sendReminderMail.
        Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        userSQImpl.addJoin(userSQjoin);
        Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        userSQImpl.addJoin(userContactSQjoin);
        Join sduserJoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
        userSQImpl.addJoin(sduserJoin);
        Join reqEmailSQjoin = new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, 1);
        userSQImpl.addJoin(reqEmailSQjoin);
        Criteria emailCriteria
                = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
        emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
        userSQImpl.setCriteria(emailCriteria);
        return DataAccessUtil.getInstance().get(userSQImpl);
    }

    /**
     * Writes one change history entry per change id in the map, with the approver list as the new
     * value of CAB_MEMBER. The "Contact" key holds the email list, not a change id, so it is
     * skipped. Any other non-numeric key makes Long.valueOf throw.
     */
    public void addHistoryForChange(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                // Each change gets its own DataObject and its own add call, so a failure partway
                // through leaves the earlier entries stored.
                DataObject stHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "APPROVAL_REMINDER", "Change");
                Object hisId = historyRow.get("HISTORYID");
                stHistoryDO.addRow(historyRow);
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", mailIds, "Change"));
                // The history row and its diff row are stored together so the diff can reference
                // the HISTORYID read just above.
                ResourcesUtil.getInstance().add(stHistoryDO);
            }
        }
    }

    /**
     * Builds request history rows for every request id in the map and stores them in one add call
     * at the end. The operation name follows reminder_module, so clarification reminders are
     * recorded separately from approval reminders.
     */
    public void addHistoryForRequest(HashMap map) throws Exception {
        String reminder_module = MDHThreadLocal.getAdditionalInfo("reminder_module") != null ? (String) MDHThreadLocal.getAdditionalInfo("reminder_module") : "Approval";
        String operation = "Clarification".equals(reminder_module) ? "ApprovalClarificationReminder" : "ApprovalReminder";
        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(Long.valueOf(key), Long.valueOf(1L), operation);
                // DESCRIPTION receives the "Name [email], ..." text built by
                // getModulePendingApprover for that request.
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        ResourcesUtil.getInstance().add(hisdaob);
    }

    /*
     *Which is used to get the reminder time for getting approval reminder 
     *Time is calculated in basis of the days in the approval config value.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId, Long groupId) throws Exception {
        // The config value is whole days turned into milliseconds, e.g. "2" gives 2*24*60*60*1000
        // = 172,800,000 ms. A missing or non-numeric value makes Long.parseLong throw.
        String daysToTake = ApprovalConfigUtil.getInstance().getApprovalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER");
        long dueByDelta = (long) (Long.parseLong(daysToTake) * 24 * 60 * 60 * 1000);
        return getApprovalRemindTime(apprSentTime, siteId, groupId, dueByDelta);
    }

    /**
     * Offsets apprSentTime by dueByDelta through SLAUtil.findTime, using the site and group, so
     * the result follows whatever time rules that calculation applies to them.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId, Long groupId, Long dueByDelta) throws Exception {
        return SLAUtil.getInstance().findTime(apprSentTime, dueByDelta, siteId, groupId, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Same as the three-argument getApprovalRemindTime, but takes the day count from the
     * APPROVAL_CLARIFICATION_REMINDER config.
     */
    public Long getApprovalClarificationRemindTime(Long apprSentTime, Long siteId, Long groupId) throws Exception {
        String daysToTake = ApprovalConfigUtil.getInstance().getApprovalConfigValue("DaysToTakeAction", "APPROVAL_CLARIFICATION_REMINDER");
        long dueByDelta = (long) (Long.parseLong(daysToTake) * 24 * 60 * 60 * 1000);
        return getApprovalRemindTime(apprSentTime, siteId, groupId, dueByDelta);
    }

    /**
     * Returns the configured cap on approval reminders, or null when the limit is not enabled or
     * the config cannot be read or parsed. Null makes getModifiedDOwithApprovalReminder leave out
     * the REMINDER_COUNT filter.
     */
    public Long getReminderCount(Long helpDeskId) {
        Long ReminderCout = null;
        try {
            String reminderLimitEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("NotificationLimitEnabled", "APPROVAL_REMINDER");
            if (reminderLimitEnabled != null && "true".equals(reminderLimitEnabled)) {
                ReminderCout = Long.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("NotificationLimit", "APPROVAL_REMINDER"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Reminder count from db", e);
        }
        return ReminderCout;
    }

    /**
     * Clarification version of getReminderCount, read from the APPROVAL_CLARIFICATION_REMINDER
     * config; it also returns null when the cap is off or unreadable.
     */
    public Long getClarificationReminderCount(Long helpDeskId) {
        Long ReminderCout = null;
        try {
            String reminderLimitEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("NotificationLimitEnabled", "APPROVAL_CLARIFICATION_REMINDER");
            if (reminderLimitEnabled != null && "true".equals(reminderLimitEnabled)) {
                ReminderCout = Long.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("NotificationLimit", "APPROVAL_CLARIFICATION_REMINDER"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Reminder count from db", e);
        }
        return ReminderCout;
    }
    
    /**
     * Each of these wrappers passes its module's base table, primary key column and approval-level
     * mapping table to getModulePendingApprover.
     */
    public HashMap getPRPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "PurchaseRequest", "REQUESTID", "PR_ApprovalLevel");
    }
    
    public HashMap getPOPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "PurchaseOrder", "PURCHASEORDERID", "Purchase_ApprovalLevel");
    }
    
    public HashMap getRequestPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "WorkOrder", "WORKORDERID", "Request_ApprovalLevel");
    }

    public HashMap getChangePendingApprover(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "ChangeDetails", "CHANGEID", "Change_ApprovalLevel");
    }

    /**
     * Returns the pending request approvals whose reminders are due, with their ApprovalReminder
     * rows. On any error it logs and returns the empty DataObject made first, or null if even that
     * could not be built.
     */
    public DataObject pendingReqApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingServiceRequestSql(null, true);
            // When the service catalog module is off, catalog-template requests are left out by
            // adding IS_CATALOG_TEMPLATE = false to the existing criteria.
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                Criteria reqCrit = sq.getCriteria();
                Criteria nonServiceCatCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, 0);
                reqCrit = reqCrit.and(nonServiceCatCrit);
                sq.setCriteria(reqCrit);
            }
            pendingDob = getModifiedDOwithApprovalReminder(sq, "WorkOrder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending Request DO ", e);
        }
        return pendingDob;
    }

    /**
     * Pending change approvals with due reminders; on error it returns the empty DataObject made
     * first.
     */
    public DataObject pendingChangeApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingChangeSql(null, true);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "ChangeDetails");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }
    
    /**
     * Pending purchase order approvals with due reminders, from the purchase repository query; on
     * error it returns the empty DataObject.
     */
    public DataObject pendingPOApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = new PurchaseRepository().pendingPOApprovalSql(null, true);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "PurchaseOrder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending PurchaseOrder DO ", e);
        }
        return pendingDob;
    }
    
    /**
     * Pending purchase request approvals with due reminders; on error it returns the empty
     * DataObject.
     */
    public DataObject pendingPRApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = new PurchaseRepository().pendingPurchaseApprovalSql(null, true);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "PurchaseRequest");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Purchase Request DO ", e);
        }
        return pendingDob;
    }
    
    /*
     *Returns true if ApprovalId is already present in Approval Reminder table
     */

    public boolean checkReminderRowExist(Long approvalid) throws Exception {
        // Only emptiness matters here; the selected columns are never read.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalid, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && !dob.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every ApprovalReminder row for the approval id.
     */
    public void removeApprovalReminder(Long approvalId) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0);
        ResourcesUtil.getInstance().delete(criteria);

    }

    /**
     * Each of these wrappers passes the approval-level mapping table of its module to
     * updateApprovalReminderCounter. Only the request, change and release tables resolve a site
     * and group.
     */
    public void updateReqReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Request_ApprovalLevel");
    }

    public void updateChangeReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Change_ApprovalLevel");
    }
    
    public void updatePOReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Purchase_ApprovalLevel");
    }
    
    public void updatePRReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "PR_ApprovalLevel");
    }

    /**
     * Returns REMINDER_COUNT from the first ApprovalReminder row for the approval, or 0 when there
     * is none.
     */
    public Long getApprovalReminderCount(Long approvalId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && !dob.isEmpty()) {
            return (Long) dob.getFirstValue("ApprovalReminder", "REMINDER_COUNT");
        } else {
            return 0L;
        }
    }

    /**
     * Pending release approvals with due reminders; on error it returns the empty DataObject made
     * first.
     */
    public DataObject pendingReleaseApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingReleaseSql(null, true);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "ReleaseDetails");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending release DO ", e);
        }
        return pendingDob;
    }

    /**
     * Release version of the PendingApprover wrappers; the map it returns feeds
     * addHistoryForRelease.
     */
    public HashMap getReleasePendingApprover(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "ReleaseDetails", "RELEASEID", "ReleaseApprovalLevel");
    }

    public void updateReleaseReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "ReleaseApprovalLevel");
    }

    /**
     * Release history rows, one per release id with the approver text in DESCRIPTION, stored in
     * one add call; the "Contact" key is skipped.
     */
    public void addHistoryForRelease(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                Row hisRow = ReleaseUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "APPROVAL_REMINDER");
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        ResourcesUtil.getInstance().add(hisdaob);
    }

    /**
     * Extends a module's pending-approval query with its ApprovalReminder rows and keeps only
     * reminders that are due now, belong to the current helpdesk and fit the reminder mode, then
     * runs the query. The caller's query object is changed in place.
     */
    private DataObject getModifiedDOwithApprovalReminder(SelectQuery sq, String baseTable) throws Exception {
        Criteria c = sq.getCriteria();
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
        sq.addJoin(j6);
        // The time criterion compares APPR_REMIND_TIME with the clock when the query is built.
        Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
        c = c.and(timeCrit);

        String reminder_module = (String) MDHThreadLocal.getAdditionalInfo("reminder_module");
        Long helpDeskId = MDHThreadLocal.getHelpdesk();
        Criteria helpdesk_crit = new Criteria(Column.getColumn(baseTable, "HELPDESKID"), helpDeskId, 0);
        Criteria clarif_crit = null;
        Long status_id;
        Long reminderCount;
        // Clarification mode needs Pending Clarification status, a reminder tied to a
        // clarification, and a clarification that is not yet resolved. It also joins the
        // clarification recipients that getModulePendingApprover later mails.
        if ("Clarification".equals(reminder_module)) {
            status_id = ApprovalUtil.getInstance().getApprStatusId("Pending Clarification");
            reminderCount = getClarificationReminderCount(helpDeskId);

            Join j7 = new Join("ApprovalReminder", "ApprovalClarification", new String[]{"CLARIFICATIONID"}, new String[]{"COMMENTID"}, 1);
            sq.addJoin(j7);
            Join j8 = new Join("ApprovalClarification", "Clarification_To_User", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 1);
            sq.addJoin(j8);
            sq.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
            sq.addSelectColumn(Column.getColumn("Clarification_To_User", "*"));
            clarif_crit = new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, 1);
            clarif_crit = clarif_crit.and(new Criteria(Column.getColumn("ApprovalClarification", "IS_RESOLVED"), false, 0));
        } else {
            status_id = ApprovalUtil.getInstance().getApprStatusId("Pending Approval");
            reminderCount = getReminderCount(helpDeskId);
            clarif_crit = new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, 0);
        }

        // The level status and the individual approval status must both match, so an approval
        // whose own status has moved on is not reminded even if its level is still pending.
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), status_id, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status_id, 0));
        crit = crit.and(clarif_crit);

        // The count cap is applied only when a limit is configured; with null, reminders go on
        // being sent with no limit.
        if (reminderCount != null) {
            Criteria cr = new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, 7);
            crit = crit.and(cr);
        }
        crit = crit.and(helpdesk_crit);
        c = c != null ? c.and(crit) : crit;
        sq.setCriteria(c);

        return ResourcesUtil.getInstance().get(sq);
    }

    /**
     * Walks each module row and its approval levels and approvals in the DataObject, and collects
     * "Name [email]" entries per module id plus a set of distinct emails stored under "Contact".
     * Returns null for a null or empty DataObject, and a map without "Contact" when no address was
     * found.
     */
    private HashMap getModulePendingApprover(DataObject dob, String moduleBaseTable, String modulePKColumn, String mappingTable) throws Exception {
        String reminder_module = (String) MDHThreadLocal.getAdditionalInfo("reminder_module");
        if (dob != null && !dob.isEmpty()) {
            Iterator moduleItr = dob.getRows(moduleBaseTable);
            // userEmail spans all modules so each address is mailed once, while listOfUserNames is
            // cleared after each module so it only describes that module.
            Set userEmail = new HashSet();
            ArrayList listOfUserNames = new ArrayList();
            HashMap moduleApprovalReminderMap = new HashMap();
            while (moduleItr.hasNext()) {
                Row moduleRow = (Row) moduleItr.next();
                Long moduleid = (Long) moduleRow.get(modulePKColumn);
                Criteria c1 = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleid, 0);
                Join doJoin = new Join("ApprovalLevel", mappingTable, new String[]{"id"}, new String[]{"LevelID"}, 1);
                // Levels are matched to the module through the mapping table's EntityID and
                // LevelID, reading only rows already in the DataObject, so this method runs no
                // queries of its own except the user and status lookups below.
                Iterator levelItr = dob.getRows("ApprovalLevel", c1, doJoin);
                while (levelItr.hasNext()) {
                    Row levelRow = (Row) levelItr.next();
                    Long levelId = (Long) levelRow.get("id");
                    Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0);
                    Iterator emailItr = dob.getRows("ApprovalDetails", c2);
                    String email = "";
                    String userName = "";
                    while (emailItr.hasNext()) {
                        Row emailRow = (Row) emailItr.next();
                        Long approvalId = emailRow.getLong("APPROVALID");
                        // In clarification mode the recipients are the users in
                        // Clarification_To_User for this approval, not the approver.
                        if ("Clarification".equals(reminder_module)) {
                            Criteria cla1 = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalId, 0);
                            Join claJoin = new Join("Clarification_To_User", "ApprovalClarification", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 1);
                            Iterator clarifItr = dob.getRows("Clarification_To_User", cla1, claJoin);
                            // Reset per approval, so a clarification without recipients adds
                            // nothing.
                            email = "";
                            userName = "";
                            while (clarifItr.hasNext()) {
                                Row clarifRow = (Row) clarifItr.next();
                                Long userId = clarifRow.getLong("USER_ID");
                                email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                                if (email != null && !"".equals(email)) {
                                    userName = ServiceDeskUtil.getInstance().getUserName(userId);
                                    userName = (userName != null) && !"".equals(userName.trim()) ? userName + " [" + email + "]" : email;
                                    if (!listOfUserNames.contains(userName)) {
                                        listOfUserNames.add(userName);
                                    }
                                    userEmail.add(email);
                                }
                            }
                        } else {
                            Long approverid = (Long) emailRow.get("APPROVERID");
                            // Requests whose overall approval status is not pending, and approvals
                            // with no approver, are skipped; other modules skip only on a missing
                            // approver.
                            if ((moduleBaseTable.equals("WorkOrder") && !MultiLevelApprovalUtil.pending.equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(moduleid))) || approverid == null) {
                                continue;
                            }
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            if (email != null && !"".equals(email)) {
                                userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                                userName = (userName != null) && !"".equals(userName.trim()) ? userName + " [" + email + "]" : email;
                                if (!listOfUserNames.contains(userName)) {
                                    listOfUserNames.add(userName);
                                }
                                userEmail.add(email);
                            }
                        }
                    }
                }
                if (!listOfUserNames.isEmpty()) {
                    // ArrayList.toString gives "[a, b]"; stripping the first and last characters
                    // leaves "a, b" for the history text.
                    String listStr = listOfUserNames.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    moduleApprovalReminderMap.put(moduleid, listStr);
                }
                listOfUserNames.clear();
            }
            if (!userEmail.isEmpty()) {
                // Stored as an ArrayList because sendReminderMail reads recipients by index.
                moduleApprovalReminderMap.put("Contact", new ArrayList(userEmail));
            }
            return moduleApprovalReminderMap;
        }
        return null;
    }

    /**
     * For each ApprovalReminder row whose approval belongs to this module, moves the remind time
     * forward and increments the count, then writes the whole DataObject in one update. Errors are
     * logged and swallowed, so a failure before the update call stores none of the changes.
     */
    private void updateApprovalReminderCounter(DataObject dob, String moduleMappingTable) throws Exception {
        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                Long approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
                Join doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                // The approval's level is found through ApprovalDetails.approval_level_id; the
                // module mapping row is then looked up from that level id.
                Row r1 = dob.getRow("ApprovalLevel", c1, doJoin1);
                Long approvalLevelId = (Long) r1.get("id");

                Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, 0);
                Join doJoin = new Join("ApprovalLevel", moduleMappingTable, new String[]{"id"}, new String[]{"LevelID"}, 1);
                Row r = dob.getRow(moduleMappingTable, c, doJoin);
                // A null mapping row means the reminder belongs to another module's levels, and it
                // is left unchanged.
                if (r != null) {
                    Long oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    Long siteId = getSIteIdForModule(moduleMappingTable, r.getLong("EntityID"));
                    Long groupId = getGroupIdForModule(moduleMappingTable, r.getLong("EntityID"));
                    // The next reminder is one day after the old remind time, not after now, e.g.
                    // T becomes findTime(T, 86,400,000 ms, site, group). A count of 2 becomes 3,
                    // which the REMINDER_COUNT cap then checks.
                    long dueByDelta = 24L * 60L * 60L * 1000L;
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteId, groupId, dueByDelta));
                    Long count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", Long.valueOf(count + 1l));
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating approval Reminder Count", ex);
        }
    }

    /**
     * Resolves the site of a request, change or release; for any other mapping table, such as the
     * purchase ones, it returns null and findTime gets a null site.
     */
    private Long getSIteIdForModule(String moduleMappingTable, Long entityID) throws Exception {
        Long siteId = null;
        if (moduleMappingTable.equals("Request_ApprovalLevel")) {
            siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(entityID);
        } else if (moduleMappingTable.equals("Change_ApprovalLevel")) {
            siteId = ChangeODAPIUtil.getInstance().getSIteIdForChange(entityID);
        } else if (moduleMappingTable.equals("ReleaseApprovalLevel")) {
            siteId = ReleaseUtil.getInstance().getSIteIdForRelease(entityID);
        }
        return siteId;
    }

    /**
     * Resolves the group: the request queue id, or GROUPID of the change or release. Other mapping
     * tables give null.
     */
    private Long getGroupIdForModule(String moduleMappingTable, Long entityID) throws Exception {
        Long groupId = null;
        if (moduleMappingTable.equals("Request_ApprovalLevel")) {
            groupId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", entityID, "WORKORDERID");
        } else if (moduleMappingTable.equals("Change_ApprovalLevel")) {
            groupId = (Long) DBUtilities.getInstance().getResultObject("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityID, 0), "GROUPID");
        } else if (moduleMappingTable.equals("ReleaseApprovalLevel")) {
            groupId = (Long) DBUtilities.getInstance().getResultObject("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityID, 0), "GROUPID");
        }
        return groupId;
    }
}
