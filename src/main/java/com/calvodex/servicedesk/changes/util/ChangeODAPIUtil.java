/*
 * Builds the API view of changes and the text and mail helpers around them. getChange reads the
 * change's rows, scope-checked through ChangeApprovalListener on request, and maps them to an
 * entity record whose references are id/name objects. getCloseMandFields applies the mandatory
 * closure rules only when a change is at, or moving into, the Close stage. The two replace methods
 * substitute role placeholders in template text. getUsersToBeNotified resolves recipients that
 * notifyUsingTemplate can then mail. The singleton keeps no state between calls.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;

/**
 * Changes as the API shows them, their close checks, role placeholders and template mails.
 */
public class ChangeODAPIUtil {

    private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

    private ChangeODAPIUtil() {
    }

    public static ChangeODAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The change's site (ChangeDetails.SITEID), or null. */
    public Long getSIteIdForChange(Long changeId) throws DataAccessException {
        // The value comes back as Object and is cast, so it is null both when no ChangeDetails row
        // matches and when SITEID is empty.
        return (Long) DBUtilities.getInstance().getResultObject("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0), "SITEID"); //NO I18N
    }

    /** Whether changes of the type are approved beforehand (false for no type). */
    public Boolean isChangePreApproved(Long changeTypeId) throws Exception {
        // No query runs for a null type. Boolean.TRUE.equals turns null, false and any non-Boolean
        // value into false, so the result is never null.
        Object preApproved = changeTypeId == null ? null : DBUtilities.getInstance().getResultObject("ChangeTypeDefinition", //NO I18N
                new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0), "ISPREAPPROVED"); //NO I18N
        return Boolean.TRUE.equals(preApproved);
    }

    private static JSONObject ref(Object id, Object name) {
        // A null id gives null rather than an object. A null name is stored as JSONObject.NULL
        // because org.json drops a key put with plain null, and that would leave the object
        // without "name".
        return id == null ? null : new JSONObject().put("id", id).put("name", name == null ? JSONObject.NULL : name); //NO I18N
    }

    /**
     * The change as a record of the change entity: id, title, description, stage, status,
     * workflow, change_type, technician and site; with associations, its configuration_items
     * (its assets) too. With checkScope, a change out of the current user's scope fails.
     */
    public JSONObject getChange(Long changeId, boolean withAssociations, boolean checkScope) throws Exception {
        // The scoped path throws ServiceDeskException for a change outside the user's scope. The
        // id goes through toString and is parsed again there.
        DataObject dobj = checkScope ? ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString())
                : CMQueryUtil.getInstance().getChangeDetailsTableDO(changeId);
        Row row = dobj.getRow("ChangeDetails"); //NO I18N
        // Reached on the unscoped path when no ChangeDetails row has this id.
        if (row == null) {
            throw new IllegalArgumentException("No change " + changeId); //NO I18N
        }
        ChangeAdminUtil admin = ChangeAdminUtil.getInstance();
        Long stage = (Long) row.get("WFSTAGEID"); //NO I18N
        Long status = (Long) row.get("WFSTATUSID"); //NO I18N
        Long type = (Long) row.get("CHANGETYPEID"); //NO I18N
        Long tech = (Long) row.get("TECHNICIANID"); //NO I18N
        Long site = (Long) row.get("SITEID"); //NO I18N
        EntityBeanObject change = new EntityBeanObject(Entity.getByName("change")); //NO I18N
        change.put("id", changeId); //NO I18N
        change.put("title", row.get("TITLE")); //NO I18N
        // The full description table wins when the loaded rows include it; otherwise the
        // ChangeDetails DESCRIPTION column is used.
        change.put("description", dobj.containsTable("ChangeToDescription") ? dobj.getFirstValue("ChangeToDescription", "FULL_DESCRIPTION") : row.get("DESCRIPTION")); //NO I18N
        // Null ids are written as JSONObject.NULL, not as ref's null, so "stage" and the keys
        // below stay present in the record with a null value.
        change.put("stage", stage == null ? JSONObject.NULL : ref(stage, admin.getStageDisplayName(stage))); //NO I18N
        change.put("status", status == null ? JSONObject.NULL : ref(status, admin.getStatusDisplayName(status, true))); //NO I18N
        // The workflow reference carries only its id, with no name lookup.
        change.put("workflow", row.get("WFID") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("WFID"))); //NO I18N
        change.put("change_type", type == null ? JSONObject.NULL : ref(type, admin.getChangeTypeForID(type).get("name"))); //NO I18N
        change.put("technician", tech == null ? JSONObject.NULL : ref(tech, ServiceDeskUtil.getInstance().getUserName(tech))); //NO I18N
        change.put("site", site == null ? JSONObject.NULL : ref(site, HdServiceDeskUtil.getInstance().getSiteName(site))); //NO I18N
        if (withAssociations) {
            JSONArray items = new JSONArray();
            // Each asset is read as a Map whose "id" and "text" become the item's id and name.
            for (Object asset : AccessTheChange.getInstance().getAssetsForChange(changeId)) {
                java.util.Map a = (java.util.Map) asset;
                items.put(ref(a.get("id"), a.get("text"))); //NO I18N
            }
            // The key appears only with associations, and it holds an empty array when the change
            // has no assets.
            change.put("configuration_items", items); //NO I18N
        }
        return change;
    }

    /**
     * When the change goes to the Close stage (its stage is Close, or the next status is one of
     * Close's), the mandatory closing fields (Change_ClosureRules) it has not filled: column to
     * display name. Empty otherwise.
     */
    public JSONObject getCloseMandFields(Long changeId, Long stageId, boolean hasNext, Long nextStatusId) throws Exception {
        JSONObject missing = new JSONObject();
        Long close = ChangeAdminUtil.getInstance().getStageId("Close"); //NO I18N
        // The next status's stage is looked up only when a next status is given; otherwise
        // nextStage stays null and only the current stage decides.
        Object nextStage = hasNext && nextStatusId != null ? DBUtilities.getInstance().getResultObject("Change_StatusDefinition", //NO I18N
                new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSID"), nextStatusId, 0), "STAGEID") : null; //NO I18N
        // Example: current stage Review, next status belongs to Close, so the rules are checked.
        // Current stage Review with no next status returns the empty object at once.
        if (!close.equals(stageId) && !close.equals(nextStage)) {
            return missing;
        }
        Row change = CMQueryUtil.getInstance().getCmCoCrDO(changeId).getRow("ChangeDetails"); //NO I18N
        // Only rules flagged mandatory are read, and each rule's COLUMNNAME is used directly as a
        // ChangeDetails column name.
        Iterator it = DataAccessUtil.getInstance().get("Change_ClosureRules", new Criteria(Column.getColumn("Change_ClosureRules", "ISMANDATORY"), Boolean.TRUE, 0)).getRows("Change_ClosureRules"); //NO I18N
        while (it.hasNext()) {
            Row rule = (Row) it.next();
            String column = (String) rule.get("COLUMNNAME"); //NO I18N
            Object value = change.get(column);
            // An empty string counts as missing, just like null; values such as 0 or false count
            // as filled.
            if (value == null || "".equals(value)) {
                // Entries are keyed by column, so two rules on the same column leave one entry.
                missing.put(column, rule.get("DISPLAYNAME")); //NO I18N
            }
        }
        return missing;
    }

    /**
     * Fills $&lt;role&gt;Users (such as $CABUsers) with the names of the users and groups given the
     * change role, comma-separated ("-" for none).
     */
    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        // The role mapping is loaded once and filtered per role below.
        DataObject mapping = CMQueryUtil.getInstance().getChangeRoleUserMappingDO(changeId);
        // A null criteria reads every Change_Roles row.
        Iterator roles = DataAccessUtil.getInstance().get("Change_Roles", (Criteria) null).getRows("Change_Roles"); //NO I18N
        while (roles.hasNext()) {
            Row role = (Row) roles.next();
            // For example, INTERNALNAME CAB gives the placeholder $CABUsers.
            String variable = "$" + role.get("INTERNALNAME") + "Users"; //NO I18N
            // Roles whose placeholder is absent from the text are skipped, so no names are looked
            // up for them.
            if (!text.contains(variable)) {
                continue;
            }
            StringJoiner names = new StringJoiner(", "); //NO I18N
            // With no mapping rows at all, the iterator is empty and the placeholder becomes "-".
            Iterator users = mapping.isEmpty() ? new ArrayList().iterator()
                    : mapping.getRows("ChangeRoleUserMapping", new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), role.get("ROLEID"), 0)); //NO I18N
            while (users.hasNext()) {
                Row user = (Row) users.next();
                // A row with a USERID names the user; otherwise its GROUPID is looked up as a
                // queue name.
                names.add(user.get("USERID") != null ? ServiceDeskUtil.getInstance().getUserName((Long) user.get("USERID")) //NO I18N
                        : QueueUtil.getInstance().getQueueName((Long) user.get("GROUPID"), null)); //NO I18N
            }
            // The leading backslash makes the $ literal, and \b stops $CABUsersList from matching.
            // quoteReplacement keeps a $ or \ inside a name from being read as a group reference.
            // Example: "Ann, Ops" turns "$CABUsers." into "Ann, Ops.".
            text = text.replaceAll("\\" + variable + "\\b", Matcher.quoteReplacement(names.length() == 0 ? "-" : names.toString())); //NO I18N
        }
        return text;
    }

    /** Fills $ChangeRequester, $ChangeOwner and $ChangeManager with the users' names ("-" for none). */
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
        // With no ChangeDetails row, every placeholder below becomes "-".
        Row change = CMQueryUtil.getInstance().getCmCoCrDO(changeId).getRow("ChangeDetails"); //NO I18N
        // Each pair maps a placeholder name to the ChangeDetails column that holds the user id.
        String[][] roles = {{"ChangeRequester", "INITIATORID"}, {"ChangeOwner", "TECHNICIANID"}, {"ChangeManager", "CHANGEMANAGERID"}}; //NO I18N
        for (String[] role : roles) {
            Long userId = change == null ? null : (Long) change.get(role[1]);
            String name = userId == null ? "-" : ServiceDeskUtil.getInstance().getUserName(userId); //NO I18N
            // \b leaves $ChangeManagerUsers alone, because a letter follows "Manager". This keeps
            // the role-group placeholder intact whichever replace method runs first. An unknown
            // user name also falls back to "-".
            text = text.replaceAll("\\$" + role[0] + "\\b", Matcher.quoteReplacement(name == null ? "-" : name)); //NO I18N
        }
        return text;
    }

    /** The users the notification is configured to go to (its EscalateToN rows). */
    public ArrayList<Long> getUsersToBeNotified(String notificationType) throws Exception {
        ArrayList<Long> users = new ArrayList<>();
        // The notification type's content row gives an escalation id. Without that row the list
        // stays empty.
        Object escalateTo = DBUtilities.getInstance().getResultObject("NotificationContent", //NO I18N
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0), "ESCALATETOID"); //NO I18N
        if (escalateTo != null) {
            Iterator it = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateTo, 0)).getRows("EscalateToN"); //NO I18N
            while (it.hasNext()) {
                // Rows without a USERID are skipped. Duplicates are kept, in row order.
                Object user = ((Row) it.next()).get("USERID"); //NO I18N
                if (user != null) {
                    users.add((Long) user);
                }
            }
        }
        return users;
    }

    /**
     * Mails the users the notification's template, its change placeholders filled from the change
     * (with its latest status comments and who set them), when the notification is enabled.
     */
    public void notifyUsingTemplate(ArrayList<Long> userIds, Long changeId, String notificationType, DataObject changeDO, Object extra) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        Row template = factory.getNotificationDetails(notificationType).getRow("NotificationContent"); //NO I18N
        // A missing or disabled template sends nothing and skips the comment query.
        if (template == null || !Boolean.TRUE.equals(template.get("ISENABLED"))) { //NO I18N
            return;
        }
        DataObject comments = DataAccessUtil.getInstance().get("ChangeStatusComments", new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0)); //NO I18N
        Row latest = null;
        if (!comments.isEmpty()) {
            // With ascending off, the first row has the highest COMMENTID, which is taken as the
            // latest status comment.
            comments.sortRows("ChangeStatusComments", new SortColumn[]{new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTID"), false)}); //NO I18N
            latest = comments.getFirstRow("ChangeStatusComments"); //NO I18N
        }
        String comment = latest == null ? null : (String) latest.get("COMMENTS"); //NO I18N
        Long setBy = latest == null ? null : (Long) latest.get("USERID"); //NO I18N
        boolean html = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        ArrayList columns = NotificationUtil.getInstance().getReplaceListForChange();
        // The subject is always filled as plain text; the content is filled as HTML only when HTML
        // notifications are enabled.
        String subject = cmUtil.getReplacedString((String) template.get("SUBJECT"), changeDO, columns, comment, setBy, false); //NO I18N
        String content = cmUtil.getReplacedString((String) template.get("CONTENT"), changeDO, columns, comment, setBy, html); //NO I18N
        // Only the "content" entry of the result is kept; the subject is used as filled above.
        content = (String) cmUtil.replaceLink(subject, content, null, changeId).get("content"); //NO I18N
        for (Long userId : userIds) {
            // Users with no e-mail address are skipped without error, and every other user gets
            // the same subject and content.
            String to = factory.getNotifyToAddress(userId, "E-Mail"); //NO I18N
            if (to != null) {
                if (html) {
                    factory.sendMailNotificationAsHtml(to, subject, content, null, null, null);
                } else {
                    factory.sendMailNotification(to, subject, content, null);
                }
            }
        }
    }
}
