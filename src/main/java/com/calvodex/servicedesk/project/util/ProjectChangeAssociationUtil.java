/*
 * Mails the owner of each project linked to a change, using the notification template chosen by
 * type. notifyProjectOwner reads the template first and stops if the template is missing or
 * disabled. It then loads the ProjectDetails rows joined through ChangeToProjects and loads the
 * change's details once. For each owner it fills the subject and content from the template and
 * hands them to NotificationFactory. Callers reach the single shared instance through getInstance.
 */
package com.calvodex.servicedesk.project.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

/**
 * The changes of projects (ChangeToProjects).
 */
public class ProjectChangeAssociationUtil {

    /**
     * Eager singleton; the private constructor keeps other code from making more instances.
     */
    private static final ProjectChangeAssociationUtil INSTANCE = new ProjectChangeAssociationUtil();

    private ProjectChangeAssociationUtil() {
    }

    public static ProjectChangeAssociationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Mails the owner of each project the change belongs to the notification's template, when it
     * is enabled: $ProjectTitle and the change's placeholders filled.
     */
    public void notifyProjectOwner(Long changeId, String notificationType) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        Row template = factory.getNotificationDetails(notificationType).getRow("NotificationContent"); //NO I18N
        // ISENABLED must be exactly Boolean.TRUE. A null value or any other object counts as
        // disabled, so no project query is run.
        if (template == null || !Boolean.TRUE.equals(template.get("ISENABLED"))) { //NO I18N
            return;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeToProjects")); //NO I18N
        sq.addJoin(new Join("ChangeToProjects", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, 0)); //NO I18N
        DataObject projects = DataAccessUtil.getInstance().get(sq);
        // No linked project means nobody to mail, so the change's details are never loaded.
        if (projects.isEmpty()) {
            return;
        }
        // The change's data object and the replacement column list are loaded once, outside the
        // loop, and every project's mail shares them.
        DataObject changeDO = CMQueryUtil.getInstance().getChangeDetailsTableDO(changeId);
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        java.util.ArrayList columns = NotificationUtil.getInstance().getReplaceListForChange();
        for (Iterator it = projects.getRows("ProjectDetails"); it.hasNext();) { //NO I18N
            Row project = (Row) it.next();
            String to = factory.getNotifyToAddress((Long) project.get("OWNERID"), "E-Mail"); //NO I18N
            // An owner with no e-mail address is skipped, and the remaining owners still get their
            // mail.
            if (to == null) {
                continue;
            }
            // quoteReplacement escapes backslashes and dollar signs so replaceAll inserts the
            // title literally. Without it, a title such as "Cost $5" would be read as a group
            // reference and fail. A null title becomes the text "null".
            String title = java.util.regex.Matcher.quoteReplacement(String.valueOf(project.get("TITLE"))); //NO I18N
            // $ProjectTitle is replaced before the change's placeholders are filled. SUBJECT and
            // CONTENT must be non-null strings, or the cast and replaceAll fail before any mail
            // goes out.
            String subject = cmUtil.getReplacedString(((String) template.get("SUBJECT")).replaceAll("\\$ProjectTitle", title), changeDO, columns, null, false); //NO I18N
            String content = cmUtil.getReplacedString(((String) template.get("CONTENT")).replaceAll("\\$ProjectTitle", title), changeDO, columns, null, false); //NO I18N
            factory.sendMailNotification(to, subject, content, null);
        }
    }
}
