/*
 * Sends admin setup forms to a running test server and checks the rows they write, the audit
 * entries they add and the pages they return. The pages covered are holidays, closure codes,
 * request-closing rules, notification rules and the rule popup. post always sends as the
 * administrator, and other users are used only to show refusals. Each test that changes shared
 * settings or schedules restores them in a finally block, because later tests read the same
 * GlobalConfig and Task_Input rows.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.get;
import static com.calvodex.servicedesk.server.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.calvodex.servicedesk.server.TestServer;

/** The admin setup pages and the closure-code popup, through the action table of a running server. */
@ExtendWith(TestServer.class)
class SetupActionsTest {

    private static JSONObject post(String path, String params) throws Exception {
        return TestServer.post("administrator", path, params);
    }

    @Test
    void holidaysAreAddedEditedUpdatedAndDeletedWithAudit() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        // The date is reformatted to the dd-MMM-yyyy form that the page takes, with the month
        // abbreviation in the default locale. The edit page then shows it in the same form.
        String eve = format.format(new SimpleDateFormat("yyyy-MM-dd").parse("2031-12-24"));
        // siteID is sent as the text null, and the holiday is stored under site 1.
        assertEquals("Success", post("/HolidayDef.do", "mode=add&date=" + eve + "&description=Eve&siteID=null&isRecurring=on").getJSONObject("attributes").get("result"));
        Long id = (Long) exec("SELECT HOLIDAYDEFINITIONID FROM HolidayDefinition WHERE DESCRIPTION = 'Eve'");
        assertEquals(1L, exec("SELECT SITEID FROM HolidayDefinition WHERE HOLIDAYDEFINITIONID = ?", id));
        assertEquals("add", exec("SELECT OPERATION FROM EntityHistory WHERE ENTITYNAME = 'holiday' AND RECORDID = ?", id));
        assertTrue(post("/HolidayDef.do", "mode=edit&itemID=" + id).getJSONObject("attributes").getString("HolidayDetails").contains("<div id='HDATE'>" + eve + "</div>"));

        String newYear = format.format(new SimpleDateFormat("yyyy-MM-dd").parse("2031-12-31"));
        // The description is sent as encoded HTML. The edit page later shows it escaped, as
        // &lt;b&gt;.
        post("/HolidayDef.do", "mode=update&itemID=" + id + "&date=" + newYear + "&description=%3Cb%3ENew%3C%2Fb%3E&siteID=1");
        assertEquals(java.sql.Date.valueOf("2031-12-31"), exec("SELECT HOLIDAYDATE FROM HolidayDefinition WHERE HOLIDAYDEFINITIONID = ?", id));
        String diff = (String) exec("SELECT DIFF FROM EntityHistory WHERE ENTITYNAME = 'holiday' AND OPERATION = 'edit' AND RECORDID = ?", id);
        // The edit audit names holiday_date and holds the new date as epoch milliseconds from
        // java.sql.Date, that is, in the default time zone.
        assertTrue(diff.contains("\"field\":\"holiday_date\"") && diff.contains(String.valueOf(java.sql.Date.valueOf("2031-12-31").getTime())), diff);
        assertTrue(post("/HolidayDef.do", "mode=edit&itemID=" + id).getJSONObject("attributes").getString("HolidayDetails").contains("&lt;b&gt;New&lt;/b&gt;"));

        // Writes need POST, and a technician without the admin role gets no page at all.
        assertEquals("AuthError", get("administrator", "/HolidayDef.do?mode=delete&holidayID=" + id).get("forward"));
        assertEquals("AuthError", get("technician", "/HolidayDef.do").get("forward"));

        post("/HolidayDef.do", "mode=delete&holidayID=" + id);
        assertNull(exec("SELECT HOLIDAYDATE FROM HolidayDefinition WHERE HOLIDAYDEFINITIONID = ?", id));
        // Deleting the same id a second time gives one failure message and no success message.
        JSONObject again = post("/HolidayDef.do", "mode=delete&holidayID=" + id).getJSONObject("attributes");
        assertFalse(again.has("successMessages"));
        assertEquals(1, again.getJSONArray("failureMessages").length());
    }

    @Test
    void closureCodeOfResolvedRequestNeedsAgingAndAKnownCode() throws Exception {
        long resolved = request(900301, 3, null);
        long open = request(900302, 1, null);
        // Before any aging setting exists, even the administrator is refused with AuthError and an
        // ErrorMsg.
        JSONObject denied = post("/AddClosureCode.do", "mode=add&workorderID=" + resolved + "&closureCode=1&closureComments=done");
        assertEquals("AuthError", denied.get("forward"));
        assertTrue(denied.getJSONObject("attributes").has("ErrorMsg"));
        try {
            // This GlobalConfig row turns on aging for the rest of the test. The finally block
            // removes it again.
            exec("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (900301, 'RequestAgingConfiguration', 'AgingDays', '3')");
            // The saved code 2 comes back with its name, Failed. It is stored on the request's
            // state and recorded in the history diff as the text "2".
            JSONObject saved = post("/AddClosureCode.do", "mode=add&workorderID=" + resolved + "&closureCode=2&closureComments=done").getJSONObject("attributes");
            assertEquals("Success", saved.get("status"));
            assertEquals("Failed", saved.get("closurecodename"));
            assertEquals(2L, exec("SELECT CLOSURECODEID FROM WorkOrderStates WHERE WORKORDERID = ?", resolved));
            assertEquals("2", exec("SELECT d.CURRENT_VALUE FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                    + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'CLOSURECODEID'", resolved));

            // An unknown code fails and leaves the earlier comments, done, unchanged.
            assertEquals("failed", post("/AddClosureCode.do", "mode=add&workorderID=" + resolved + "&closureCode=99&closureComments=x").getJSONObject("attributes").get("status"));
            assertEquals("done", exec("SELECT CLOSURECOMMENTS FROM WorkOrderStates WHERE WORKORDERID = ?", resolved));
            // The request made with status 1 is refused, and so is the requester, even for the
            // resolved request.
            assertEquals("AuthError", post("/AddClosureCode.do", "mode=add&workorderID=" + open + "&closureCode=1").get("forward"));
            assertEquals("AuthError", TestServer.post("requester", "/AddClosureCode.do", "mode=add&workorderID=" + resolved + "&closureCode=1").get("forward"));
        } finally {
            exec("DELETE FROM GlobalConfig WHERE GLOBALCONFIGID = 900301");
        }
    }

    @Test
    void closingRulesAreSavedAndTurnedOff() throws Exception {
        // Existing rules are removed first so that the count of seven rows below holds only what
        // this save writes.
        exec("DELETE FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')");
        // 300 characters are sent but 250 are stored, as checked further down.
        String comments = "c".repeat(300);
        try {
            JSONObject view = post("/CloseRequestFilter.do", "saveButton=Save&requestAge=5&autoClose=true&enableCloseOnDenial=denial&closeOnDenialDays=2&closeOnDenialHours=3"
                    + "&closeOnDenialCode=1&closeOnDenialComments=" + comments + "&closeOnDenialResolution=r&closeRequestStatus=4&closeFilter.filters[5].mandatory=true&CloseComment=on");
            assertEquals("true", view.getJSONObject("attributes").get("success"));
            JSONObject priority = view.getJSONObject("form").getJSONObject("closeFilter").getJSONArray("filters").getJSONObject(5);
            assertEquals("priority", priority.get("fieldName"));
            assertEquals(Boolean.TRUE, exec("SELECT MANDATORY FROM Form_Customizer WHERE FORM_NAME = 'CloseRequest' AND FIELD_NAME = 'priority'"));
            assertEquals(Boolean.TRUE, exec("SELECT MANDATORY FROM Form_Customizer WHERE FORM_NAME = 'CloseRequest_Opt' AND FIELD_NAME = 'CloseComment'"));
            assertEquals("5", exec("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'RequestAgingConfiguration' AND PARAMETER = 'AgingDays'"));
            assertEquals(250, ((String) exec("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'CLOSE_REQUEST_ON_DENIAL' AND PARAMETER = 'CLOSURE_COMMENTS'")).length());
            assertEquals(7L, exec("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'CLOSE_REQUEST_ON_DENIAL'"));
            assertEquals("add", exec("SELECT OPERATION FROM EntityHistory WHERE ENTITYNAME = 'request_closing_rule' ORDER BY HISTORYID DESC LIMIT 1"));

            // Out-of-range days fail the save, though the aging change before the check stays.
            view = post("/CloseRequestFilter.do", "saveButton=Save&requestAge=6&autoClose=true&enableCloseOnDenial=denial&closeOnDenialDays=11&closeOnDenialHours=3"
                    + "&closeOnDenialComments=x&closeOnDenialResolution=r&closeRequestStatus=4");
            assertEquals("failed", view.getJSONObject("attributes").get("operationState"));
            assertEquals("6", exec("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'RequestAgingConfiguration' AND PARAMETER = 'AgingDays'"));

            // With autoClose false and closing on denial off, every row of both categories is
            // deleted and the aging schedule is set to 4. The finally block sets it back to 3.
            post("/CloseRequestFilter.do", "saveButton=Save&requestAge=6&autoClose=false&closeOnDenialDays=0&closeOnDenialHours=0&closeOnDenialComments=&closeOnDenialResolution=&closeRequestStatus=4");
            assertEquals(0L, exec("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')"));
            assertEquals(4, exec("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'RequestAgingTemplate'"));
            assertEquals("false", get("administrator", "/CloseRequestFilter.do").getJSONObject("form").get("autoClose"));
        } finally {
            exec("DELETE FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')");
            exec("UPDATE Task_Input SET ADMIN_STATUS = 3 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'RequestAgingTemplate')");
        }
    }

    /** Turning aging off keeps the shared schedule running while closing on denial stays on. */
    @Test
    void agingTurnedOffKeepsClosingOnDenialScheduled() throws Exception {
        // The string ends with autoClose= so that each call can add true or false.
        String denial = "saveButton=Save&requestAge=5&enableCloseOnDenial=denial&closeOnDenialDays=2&closeOnDenialHours=3&closeOnDenialComments=c&closeOnDenialResolution=r&closeRequestStatus=4&autoClose=";
        exec("DELETE FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')");
        try {
            post("/CloseRequestFilter.do", denial + "true");
            post("/CloseRequestFilter.do", denial + "false");
            // Closing on denial keeps its six rows and the aging row also remains, seven in all.
            // The shared schedule keeps status 3 rather than being switched off.
            assertEquals(7L, exec("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')"));
            assertEquals(3, exec("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'RequestAgingTemplate'"));
        } finally {
            exec("DELETE FROM GlobalConfig WHERE CATEGORY IN ('RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL')");
            exec("UPDATE Task_Input SET ADMIN_STATUS = 3 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'RequestAgingTemplate')");
        }
    }

    @Test
    void notificationRulesAreShownAndSaved() throws Exception {
        // Saves ISENABLED of eight notification rows in the order of the ids, so the finally block
        // can restore each by index.
        JSONArray enabled = new JSONArray();
        for (long id : new long[] {1, 2, 3, 101, 102, 103, 301, 302}) {
            enabled.put(exec("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", id));
        }
        try {
            JSONObject form = get("administrator", "/DefaultConfig.do?defModule=notDefconfig").getJSONObject("form");
            assertEquals("1", form.get("property1"));
            // A GET with submit=Save is refused, because saving needs POST.
            assertEquals("AuthError", get("administrator", "/DefaultConfig.do?defModule=purDefconfig&submit=Save").get("forward"));

            JSONObject view = post("/DefaultConfig.do", "defModule=notDefconfig&submit=Save&property15=on&emailTechNewReq=on&selected=2&emailSystemError=on&selectedError=1"
                    + "&emailReqOnThread=on&emailTechOnReqClose=on&selectedCloseNotify=2&property22=on");
            assertEquals("defaultConfig?task=notDefconfig", view.get("path"));
            assertEquals(Boolean.TRUE, exec("SELECT EMAILREQONCLOSE FROM DefaultConfigValue WHERE DEFAULTCONFIGID = 1"));
            assertEquals(Boolean.FALSE, exec("SELECT EMAILTECHONASSIGN FROM DefaultConfigValue WHERE DEFAULTCONFIGID = 1"));
            // The recipient id sent as selected=2 is stored as USERID 2 in the first escalation
            // list.
            assertEquals(2L, exec("SELECT USERID FROM EscalateToN WHERE ESCALATETOID = 1"));
            assertEquals("true", exec("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'EMailNotification' AND PARAMETER = 'RequesterAck_Thread_E-Mail'"));
            // RequestResolved_E-Mail was not sent in the form, so saving turns it off.
            assertEquals(Boolean.FALSE, exec("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = 'RequestResolved_E-Mail'"));
            assertEquals(2L, exec("SELECT n.USERID FROM EscalateToN n JOIN NotificationContent c ON c.ESCALATETOID = n.ESCALATETOID WHERE c.NOTIFICATIONTYPE = 'RequestCloseTechNotify_E-Mail'"));
            assertEquals(3, exec("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'PurchaseNotificationTemplate'"));
            // The system-error switch is audited under its fixed record id.
            assertTrue(((String) exec("SELECT DIFF FROM EntityHistory WHERE ENTITYNAME = 'request_notification_rule' AND RECORDID = 613")).contains("\"current_value\":\"on\""));

            // A recipient that is not a user id fails the save after the old recipients are gone.
            JSONObject failed = post("/DefaultConfig.do", "defModule=notDefconfig&submit=Save&selected=abc").getJSONObject("attributes");
            assertEquals(1, failed.getJSONArray("failureMessages").length());
            assertNull(exec("SELECT USERID FROM EscalateToN WHERE ESCALATETOID = 1"));

            post("/DefaultConfig.do", "defModule=purDefconfig&submit=Save&terms=Net+30&signingAuthority=0");
            assertEquals("Net 30", exec("SELECT TERMS FROM PurchaseConfigValue WHERE PURCHASECONFIGID = 1"));
            // A signing authority of 0 is stored as null.
            assertNull(exec("SELECT SIGNAUTHORITY FROM PurchaseConfigValue WHERE PURCHASECONFIGID = 1"));
        } finally {
            long[] ids = {1, 2, 3, 101, 102, 103, 301, 302};
            for (int i = 0; i < ids.length; i++) {
                // enabled.get(i) matches ids[i] because both were filled in the same order.
                exec("UPDATE NotificationContent SET ISENABLED = ? WHERE NOTIFICATIONCONTENTID = ?", enabled.get(i), ids[i]);
            }
        }
    }

    @Test
    void rulePopUpGivesTheCriterionLabelAndItsValues() throws Exception {
        // Criterion 9 gives the Priority select box, with the element names passed through in the
        // path and four values.
        JSONObject priority = post("/RulePopUp.do", "selVal=9&element1=e1&element2=e2");
        assertTrue(priority.getString("path").startsWith("ruleSelectBox?criteria=Priority&element1=e1&element2=e2"));
        assertEquals(4, priority.getJSONObject("attributes").getJSONArray("itemArrayList").length());

        JSONArray floors = post("/RulePopUp.do", "selVal=UDF_CHAR2&element1=e1").getJSONObject("attributes").getJSONArray("itemArrayList");
        // The values of UDF_CHAR2 are reduced to their names, in the order they are returned.
        assertEquals("[\"Ground floor\",\"First floor\"]", new JSONArray(floors.toList().stream().map(o -> ((java.util.Map) o).get("name")).toArray()).toString());

        // In forautoaction mode, the answer forwards to ruleDiv and carries the criterion label of
        // critId 3.
        JSONObject auto = post("/RulePopUp.do", "selVal=57&element1=e1&mode=forautoaction&critId=3");
        assertEquals("ruleDiv", auto.get("forward"));
        assertEquals("VIP User", auto.getJSONObject("attributes").getJSONObject("values").get("criteria"));
        // An empty criterion falls back to a plain text box.
        assertEquals("ruleTextBox", post("/RulePopUp.do", "selVal=&element1=e1").get("path"));
    }

    @Test
    void rulePopUpListsTheActiveCustomActionsOfRequests() throws Exception {
        // Four functions are inserted, but only the one that is active, belongs to the request
        // module and has type customaction appears in the list.
        exec("INSERT INTO CustomFunction (NAME, MODULE, FUNCTION_TYPE, IS_ACTIVE) VALUES ('Escalate', 'request', 'customaction', TRUE), ('Old', 'request', 'customaction', FALSE),"
                + " ('Of changes', 'change', 'customaction', TRUE), ('Validate', 'request', 'validation', TRUE)");
        JSONObject functions = post("/RulePopUp.do", "selVal=custom_function&element1=e1");
        assertTrue(functions.getString("path").startsWith("ruleSelectBox?criteria=Custom+function"));
        JSONArray items = functions.getJSONObject("attributes").getJSONArray("itemArrayList");
        assertEquals(1, items.length());
        assertEquals("Escalate", items.getJSONObject(0).get("name"));
    }
}
