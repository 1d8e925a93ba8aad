/*
 * Exercises NotificationUtil against a test database opened once for the class. The helpers insert
 * NotificationContent templates linked to a new EscalateToMediator row and read templates and
 * recipient user ids back through getNotificationDetails. Tests that add a template delete it by
 * id in finally, so later tests see the original data. Credentials set during a test are flushed
 * after it.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notification rules, template variables, links and the template API helpers. */
class NotificationUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    @AfterEach
    void signOut() {
        // Clears the user credential that the template API test sets, so no later test runs as
        // that user.
        AuthUtil.flushCredentials();
    }

    private static Long addTemplate(String type, String module) throws Exception {
        Row mediator = new Row("EscalateToMediator");
        // The template takes ESCALATETOID from the mediator row added with it; the returned
        // generated NOTIFICATIONCONTENTID is what the tests delete in cleanup.
        return (Long) TestServer.add(mediator, row("NotificationContent", "NOTIFICATIONTYPE", type, "MODULE", module, "SUBJECT", "Old subject", "ESCALATETOID", mediator.get("ESCALATETOID")))
                .getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");
    }

    private static Row template(String type) throws Exception {
        return NotificationUtil.getInstance().getNotificationDetails(type).getRow("NotificationContent");
    }

    private static List<Long> recipients(String type) throws Exception {
        // Ids are kept in EscalateToN row order, which the assertions compare as ordered lists.
        List<Long> ids = new ArrayList<>();
        Iterator it = NotificationUtil.getInstance().getNotificationDetails(type).getRows("EscalateToN");
        while (it.hasNext()) {
            ids.add((Long) ((Row) it.next()).get("USERID"));
        }
        return ids;
    }

    @Test
    void problemRuleFormSetsRecipientsOfTechniciansOnlyKeepsMentionsAndIsAudited() throws Exception {
        Long id = addTemplate("Problem_TestRule", "Problem");
        Map<String, String> params = new HashMap<>();
        // "on" enables the rule and the _USERS value lists recipient ids separated by commas.
        params.put("Problem_TestRule", "on");
        params.put("Problem_TestRule_USERS", "4,2");
        try {
            NotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(params), "Problem");
            // Recipients are stored in the submitted order, 4 then 2.
            assertEquals(List.of(4L, 2L), recipients("Problem_TestRule"));
            // The mention template stays enabled although the form never names it.
            assertEquals(Boolean.TRUE, template("Problem_Notes_Mention").get("ISENABLED"));
            Criteria audit = new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), "problem_notification_rule", 0)
                    .and(new Criteria(Column.getColumn("EntityHistory", "RECORDID"), id, 0));
            // The update is audited as an EntityHistory row for this template whose DIFF names the
            // recipient change.
            assertTrue(((String) DBUtilities.getInstance().getResultObject("EntityHistory", audit, "DIFF")).contains("escalate_to_ids"));

            params.put("Problem_TestRule_USERS", "2,3");
            // The list "2,3" is rejected, and the next assertion shows the earlier recipients are
            // left unchanged.
            assertThrows(Exception.class, () -> NotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(params), "Problem"));
            assertEquals(List.of(4L, 2L), recipients("Problem_TestRule"));

            // An empty form disables the rule but still leaves the mention template enabled.
            NotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(new HashMap<>()), "Problem");
            assertEquals(Boolean.FALSE, template("Problem_TestRule").get("ISENABLED"));
            assertEquals(Boolean.TRUE, template("Problem_Notes_Mention").get("ISENABLED"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), id, 0));
        }
    }

    @Test
    void singleTemplateEditSavesRecipientsAndTextForPlainTextMail() throws Exception {
        Long id = addTemplate("Test_SingleEdit", "General");
        try {
            // Arguments are template type, subject, content, recipient ids as text and a flag;
            // only recipients and subject are checked.
            NotificationUtil.getInstance().updateNotificationDetails("Test_SingleEdit", "New subject", "New content", "2", Boolean.TRUE);
            assertEquals(List.of(2L), recipients("Test_SingleEdit"));
            assertEquals("New subject", template("Test_SingleEdit").get("SUBJECT"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), id, 0));
        }
    }

    @Test
    void changeVariablesAreReplacedByNamesAndEncoded() throws Exception {
        DataObject change = new WritableDataObject();
        // The title holds HTML to check encoding, and the id columns are resolved to names from
        // the test database.
        change.addRow(row("ChangeDetails", "CHANGEID", 7L, "TITLE", "<b>Patch</b>", "WFSTATUSID", 3L, "PRIORITYID", 3L, "SITEID", 1L, "SLAID", 1L,
                "TECHNICIANID", 2L, "CHANGETYPEID", 2L, "RISKID", 2L));
        change.addRow(row("Change_Fields", "UDF_CHAR1", "one", "UDF_CHAR10", "ten"));
        String text = "$ChangeTitle $StatusName $Priority $Site, $siteAddress, $siteCity $SLAName $Technician $UDF_CHAR1|$UDF_CHAR10 $ChangeType $Risk $Item";
        String replaced = NotificationUtil.getInstance().getReplacedString(text, change, NotificationUtil.getInstance().getReplaceListForChange(), true);
        // The title is HTML-escaped, "$UDF_CHAR1|$UDF_CHAR10" gives "one|ten", so the shorter name
        // is not replaced inside the longer one, and $Item, with no value, becomes empty, leaving
        // the trailing space.
        assertEquals("&lt;b&gt;Patch&lt;/b&gt; Approved High Default Site, 12 Main Street Near the station, Springfield Change SLA Technician one|ten Standard Medium ", replaced);
    }

    @Test
    void linksAreMadeAbsolute() throws Exception {
        String base = ServiceDeskUtil.getWebURL();
        // The $ChangeLink variable with id 42 becomes the absolute detail URL built on the web
        // URL.
        assertEquals("see " + base + "/ui/changes?mode=detail&entity_id=42&PORTALID=1", NotificationUtil.getInstance().replaceLink("see $ChangeLink", 42L, "Change"));
        // The relative href gets the web URL prefix while the absolute one is left unchanged.
        assertEquals("<a href=\"" + base + "/ui/x\">x</a> <a href=\"https://example.org/\">y</a>",
                NotificationUtil.getInstance().relativeToAbsoluteURL("<a href=\"/ui/x\">x</a> <a href=\"https://example.org/\">y</a>"));
    }

    @Test
    void templateApiHelpersReadAndDeleteAsTheAdministrator() throws Exception {
        assertEquals("Announcement_Notify", NotificationUtil.getNotificationTemplateDetails(201L).getString("name"));
        // An unknown template id gives null rather than an exception.
        assertNull(NotificationUtil.getNotificationTemplateDetails(999999L));
        Long id = addTemplate("Test_ApiDelete", "General");
        AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        // The technician's delete is refused without a success status, so the template is still
        // there for the administrator's delete, after which it is gone.
        assertFalse(NotificationUtil.deleteNotificationTemplate(id).getResultJSON(null).toString().contains("\"success\""));
        AuthUtil.setUserCredential(AuthUtil.getCredential("administrator", "administrator"));
        assertTrue(NotificationUtil.deleteNotificationTemplate(id).getResultJSON(null).toString().contains("\"success\""));
        assertNull(template("Test_ApiDelete"));
    }
}
