/*
 * Tests for the request and task worklog endpoints and the mail parser settings, run through the
 * API of a TestServer. Each test makes its own request with the two helpers below, then posts JSON
 * bodies as the technician, administrator or requester. It checks the answer's status code and
 * fields, and reads or changes tables directly with exec where the API cannot set the case up.
 * Tests that change shared rows, such as the default template or a role, put them back in a
 * finally block so later tests find them as before.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.api;
import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.row;
import static com.calvodex.servicedesk.server.TestServer.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The request worklogs and the mail parser settings through the API. */
@ExtendWith(TestServer.class)
class WorklogHandlerTest {

    /**
     * A fixed start in milliseconds, so that end times derived by the server can be checked
     * exactly against START plus a time spent.
     */
    private static final long START = 1700000000000L;

    /**
     * Creates a request straight in the tables and returns its id. The WorkOrder row already
     * carries its WORKORDERID before it is added. The states row reuses that id, with owner 2, and
     * both rows go in with one add call.
     */
    private static long request(String title) throws Exception {
        Row wo = row("WorkOrder", "TITLE", title, "CREATEDTIME", START, "HELPDESKID", 1L);
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L, "OWNERID", 2L));
        return (Long) wo.get("WORKORDERID");
    }

    /**
     * Wraps the given members in a request_worklog body owned by user 2. The fields are pasted
     * after a comma, so they must be a non-empty list of JSON members, or the body is not valid
     * JSON.
     */
    private static String worklog(String fields) {
        return "{\"request_worklog\":{\"owner\":{\"id\":2}," + fields + "}}";
    }

    /**
     * Checks a worklog add that relies on derived values, a template and mark_first_response, and
     * then checks the summary over both worklogs.
     */
    @Test
    void worklogAddedWithDerivedTimesTemplateAndFirstResponse() throws Exception {
        long id = request("Worklog first response");
        JSONObject added = api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"description\":\"Cleaned<br/>the <b>drum</b>\","
                + "\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2,\"minutes\":30},\"other_cost\":5,\"mark_first_response\":true"))
                .getJSONObject("request_worklog");
        // 2 hours and 30 minutes is 9,000,000 ms, so the end is computed as the start plus the
        // time spent.
        assertEquals(START + 9000000L, added.getJSONObject("end_time").getLong("value"));
        // The short description keeps the line break, written as <br />, and drops the bold tags
        // but not their text.
        assertEquals("Cleaned<br />the drum", added.getString("short_description"));
        // No template was given, so the default worklog template is applied.
        assertEquals("Default worklog", added.getJSONObject("template").getString("name"));
        assertEquals(5, added.getDouble("other_cost"));
        // mark_first_response has set responded_time on the request itself.
        assertTrue(api("GET", "technician", "/requests/" + id, null).getJSONObject("request").has("responded_time"));

        // The template's JSON gives the description and the other cost. The worklog posted with it
        // gives neither, so both values come from the template.
        Row template = row("TemplateDefinition", "NAME", "Onsite visit", "ENTITY_ID", 10L, "TEMPLATEJSON", "{\"description\":\"Onsite visit\",\"other_cost\":20}");
        TestServer.add(template);
        JSONObject fromTemplate = api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"template\":{\"id\":" + template.get("TEMPLATE_ID")
                + "},\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 3600000L) + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog");
        assertEquals("Onsite visit", fromTemplate.getString("description"));
        assertEquals(20, fromTemplate.getDouble("other_cost"));

        // The summary sums both worklogs: 2h30 plus 1h is 3 hours and 30 minutes, with the minutes
        // reported apart from the hours.
        JSONObject summary = api("GET", "technician", "/requests/" + id + "/worklogs/_summary", null).getJSONObject("worklog_summary");
        assertEquals(2, summary.getInt("count"));
        assertEquals(3, summary.getJSONObject("time_spent").getInt("hours"));
        assertEquals(30, summary.getJSONObject("time_spent").getInt("minutes"));
    }

    /**
     * Checks how time spent, start and end must agree on add, on the _get_time_spent call and on
     * edit.
     */
    @Test
    void timeRulesOfWorklogs() throws Exception {
        long id = request("Worklog times");
        String path = "/requests/" + id + "/worklogs";
        // An end only 45,000 ms (45 seconds) after the start gives a time spent under a minute,
        // which is rejected.
        assertEquals(4001, statusCode(api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 45000L) + "}"))));
        assertEquals(4012, statusCode(api("POST", "technician", path, "{\"request_worklog\":{\"time_spent\":{\"hours\":1}}}")));
        // 5,400,000 ms is 1 hour 30 minutes, so the time spent derived from start and end shows 30
        // minutes.
        JSONObject derived = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 5400000L) + "}"));
        assertEquals(30, derived.getJSONObject("request_worklog").getJSONObject("time_spent").getInt("minutes"));
        // Without an end, it ends now: a time spent given as none is under a minute.
        assertEquals(4001, statusCode(api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":0}"))));
        // The computed time spent comes back under the key worklog, not request_worklog.
        JSONObject spent = api("GET", "technician", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 5400000L) + "}"));
        assertEquals(30, spent.getJSONObject("worklog").getJSONObject("time_spent").getInt("minutes"));
        // A start one millisecond after the end is rejected.
        assertEquals(4001, statusCode(api("GET", "technician", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + (START + 1) + "},\"end_time\":{\"value\":" + START + "}"))));
        assertEquals(4012, statusCode(api("GET", "technician", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + START + "}"))));

        long worklogId = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2}"))
                .getJSONObject("request_worklog").getLong("id");
        JSONObject updated = api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":1,\"minutes\":15}}}")
                .getJSONObject("request_worklog");
        // On edit the start is kept and the end is recomputed: 1h15 is 4,500,000 ms after START.
        assertEquals(START + 4500000L, updated.getJSONObject("end_time").getLong("value"));
        // A zero time spent is rejected on edit as well as on add.
        assertEquals(4001, statusCode(api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":0}}}")));
    }

    /**
     * Without an end time, the server takes the current time as the end and sets the start back
     * from it by the time spent.
     */
    @Test
    void worklogAddedWithoutEndTimeEndsNowAndStartsBackByItsTimeSpent() throws Exception {
        long id = request("Worklog without end");
        // The end must fall between this reading and the one taken after the call, since the
        // server reads the clock in between.
        long before = System.currentTimeMillis();
        JSONObject added = api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"time_spent\":{\"hours\":2,\"minutes\":30},\"description\":\"fixed\""))
                .getJSONObject("request_worklog");
        long end = added.getJSONObject("end_time").getLong("value");
        assertTrue(end >= before && end <= System.currentTimeMillis());
        // The start is at least 2h30, which is 9,000,000 ms, before the end.
        assertTrue(added.getJSONObject("start_time").getLong("value") <= end - 9000000L);
        assertEquals(30, added.getJSONObject("time_spent").getInt("minutes"));
    }

    /**
     * Checks how the worklog's own history records a time_spent edit, as hours and minutes.
     */
    @Test
    void timeSpentEditInTheWorklogHistoryAsHoursAndMinutes() throws Exception {
        String path = "/requests/" + request("Worklog time history") + "/worklogs";
        long worklogId = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2}")).getJSONObject("request_worklog").getLong("id");
        api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":3,\"minutes\":15}}}");
        // The newest history entry is taken first. Its diff is searched for the time_spent field,
        // and the test returns as soon as the field is found.
        for (Object diff : api("GET", "technician", path + "/" + worklogId + "/_history", null).getJSONArray("history").getJSONObject(0).getJSONArray("diff")) {
            if ("time_spent".equals(((JSONObject) diff).getJSONObject("field").getString("name"))) {
                // Both values are stored as strings: the 2 hours added become "2" hours and "0"
                // minutes.
                assertEquals("{\"hours\":\"2\",\"minutes\":\"0\"}", ((JSONObject) diff).getJSONObject("previous_value").toString());
                assertEquals("{\"hours\":\"3\",\"minutes\":\"15\"}", ((JSONObject) diff).getJSONObject("current_value").toString());
                return;
            }
        }
        // Reached only when no diff of the newest entry names time_spent.
        throw new AssertionError("no time_spent in the worklog's history");
    }

    /**
     * Checks that owner and total costs are shown and searchable only by a caller who may see
     * costs, and that the requester gets no worklog list.
     */
    @Test
    void costFieldsOnlyForThoseWhoMaySeeCosts() throws Exception {
        long id = request("Worklog costs");
        String path = "/requests/" + id + "/worklogs";
        api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1},\"other_cost\":7"));
        // fields_required asks for both cost fields explicitly.
        String costs = "{\"list_info\":{\"fields_required\":[\"owner_cost\",\"total_cost\"]}}";
        JSONObject seenByTechnician = api("GET", "technician", path, costs).getJSONArray("worklogs").getJSONObject(0);
        // The technician does not get total_cost even when the field is asked for.
        assertFalse(seenByTechnician.has("total_cost"));
        // The total of 7 equals the other cost alone, so owner 2 adds no owner cost here.
        assertEquals(7, api("GET", "administrator", path, costs).getJSONArray("worklogs").getJSONObject(0).getDouble("total_cost"));
        String search = "{\"list_info\":{\"search_criteria\":{\"field\":\"total_cost\",\"condition\":\"is\",\"value\":7}}}";
        // A technician cannot search on total_cost; the administrator's search finds the one
        // worklog.
        assertEquals(4001, statusCode(api("GET", "technician", path, search)));
        assertEquals(1, api("GET", "administrator", path, search).getJSONArray("worklogs").length());
        // The form metainfo hides owner_cost from the technician and gives the owner field a
        // default of id 2.
        JSONObject meta = api("GET", "technician", path + "/_metainfo", "{\"for\":\"form\"}").getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(meta.has("owner_cost"));
        assertEquals(2, meta.getJSONObject("owner").getJSONObject("default_value").getLong("id"));
        assertEquals(4002, statusCode(api("GET", "requester", path, null)));
    }

    /** Without a default worklog template a worklog is added without one. */
    @Test
    void worklogAddedWhenNoTemplateIsTheDefault() throws Exception {
        long id = request("Worklog without template");
        // Template 1 is unset as the default and reset in the finally, so the other tests still
        // get "Default worklog".
        exec("UPDATE TemplateDefinition SET IS_DEFAULT = FALSE WHERE TEMPLATE_ID = 1");
        try {
            JSONObject added = api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"));
            assertEquals(2000, statusCode(added));
            // The add still succeeds, with a null template.
            assertTrue(added.getJSONObject("request_worklog").isNull("template"));
        } finally {
            exec("UPDATE TemplateDefinition SET IS_DEFAULT = TRUE WHERE TEMPLATE_ID = 1");
        }
    }

    /** A technician without ModifyRequests reads a request's worklogs but adds none. */
    @Test
    void worklogAddNeedsModifyRequests() throws Exception {
        String path = "/requests/" + request("Worklog roles") + "/worklogs";
        // The role row is removed only for this test and inserted again in the finally, whether
        // the asserts pass or fail.
        exec("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 2 AND ROLE_ID = 16");
        try {
            assertEquals(4002, statusCode(api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"))));
            assertEquals(2000, statusCode(api("GET", "technician", path, null)));
        } finally {
            exec("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 16)");
        }
    }

    /**
     * Checks that a task's worklog can be reached under both its task and its request, that its
     * add is mailed to the task owner, and that the request's delete query leaves it out.
     */
    @Test
    void worklogOfATaskIsServedUnderItsTaskAndRequestAndMailsTheTaskOwner() throws Exception {
        long id = request("Task worklog");
        long taskId = api("POST", "technician", "/requests/" + id + "/tasks", "{\"request_task\":{\"title\":\"Replace roller\",\"owner\":{\"id\":2}}}")
                .getJSONObject("request_task").getLong("id");
        String taskPath = "/requests/" + id + "/tasks/" + taskId + "/worklogs";
        // Under a task the body and answer use the key base_worklog instead of request_worklog.
        long worklogId = api("POST", "technician", taskPath, "{\"base_worklog\":{\"owner\":{\"id\":2},\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}}}")
                .getJSONObject("base_worklog").getLong("id");
        assertEquals(worklogId, api("GET", "technician", taskPath, null).getJSONArray("worklogs").getJSONObject(0).getLong("id"));
        String path = "/requests/" + id + "/worklogs/" + worklogId;
        // The same worklog id answers under the request path too, and can be edited there as a
        // request_worklog.
        assertEquals(2000, statusCode(api("GET", "technician", path, null)));
        assertEquals("Roller", api("PUT", "technician", path, "{\"request_worklog\":{\"description\":\"Roller\"}}").getJSONObject("request_worklog").getString("description"));
        // The notification row is polled for up to 50 times 100 ms, about 5 seconds; exec answers
        // null until a matching row exists. The assert below would fail if it ran before the row
        // was written.
        for (int i = 0; i < 50 && exec("SELECT NOTIFICATIONID FROM Notification WHERE NOTIFICATIONTYPE = 'Notify_Task_Worklog' AND RECIPIENTID = 2") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("A worklog was added to task Replace roller", exec("SELECT NOTIFICATIONTITLE FROM Notification WHERE NOTIFICATIONTYPE = 'Notify_Task_Worklog'"));
        // The worklogs deleted with a request leave out those of its tasks (TaskToCharge of the help desk).
        long own = api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"))
                .getJSONObject("request_worklog").getLong("id");
        // Builds the table description the handler uses to select the records it deletes with a
        // request, here ChargesTable keyed by CHARGEID.
        EntityBeanObject table = new EntityBeanObject(Entity.getByName("request_worklog"), new JSONObject().put("table_name", "ChargesTable").put("column_name", "CHARGEID"));
        DataObject deleted = DataAccessUtil.getInstance().get(((WorklogHandler) Entity.getByName("request_worklog").getHandlerInstance()).getSelectQueryForSubEntityRecordsDelete(null, table));
        // The selection holds the request's own worklog but not the worklog posted under its task.
        assertNotNull(deleted.getRow("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), own, 0)));
        assertNull(deleted.getRow("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, 0)));
    }

    /**
     * Checks that adding, editing and deleting a worklog each leave an entry in the request's
     * history.
     */
    @Test
    void worklogAddEditAndDeleteShowInTheRequestHistory() throws Exception {
        long id = request("Worklog history");
        String path = "/requests/" + id + "/worklogs";
        long worklogId = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog").getLong("id");
        api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":2}}}");
        api("DELETE", "technician", path + "/" + worklogId, null);
        List<String> operations = new ArrayList<>();
        for (Object history : api("GET", "technician", "/requests/" + id + "/_history", null).getJSONArray("history")) {
            operations.add(((JSONObject) history).getString("operation"));
        }
        // The request history lists the newest first: delete, then edit, then add.
        assertEquals(List.of("request_worklog_delete", "request_worklog_edit", "request_worklog_add"), operations);
    }

    /**
     * Checks the owners offered for a task's worklog.
     */
    @Test
    void worklogOfATaskOffersTheTechniciansAsOwners() throws Exception {
        long id = request("Task worklog owners");
        long taskId = api("POST", "technician", "/requests/" + id + "/tasks", "{\"request_task\":{\"title\":\"Owners\"}}").getJSONObject("request_task").getLong("id");
        List<Long> owners = new ArrayList<>();
        for (Object owner : api("GET", "technician", "/requests/" + id + "/tasks/" + taskId + "/worklogs/owner/_allowed_values", null).getJSONArray("owner")) {
            owners.add(((JSONObject) owner).getLong("id"));
        }
        // Technicians only: neither System (1) nor the requester (3).
        assertTrue(owners.contains(2L) && !owners.contains(1L) && !owners.contains(3L));
    }

    /**
     * Checks that a description edit is recorded both in the worklog's own history and in the
     * request's history.
     */
    @Test
    void worklogDescriptionEditRecordedByTheWorklogHistoryHooks() throws Exception {
        long id = request("Worklog description history");
        String path = "/requests/" + id + "/worklogs";
        long worklogId = api("POST", "technician", path, worklog("\"description\":\"Cleaned\",\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"))
                .getJSONObject("request_worklog").getLong("id");
        api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"description\":\"Replaced the <b>drum</b>\"}}");
        // The worklog's own newest entry holds one diff, for the description only.
        JSONArray own = api("GET", "technician", path + "/" + worklogId + "/_history", null).getJSONArray("history").getJSONObject(0).getJSONArray("diff");
        assertEquals(1, own.length());
        assertEquals("description", own.getJSONObject(0).getJSONObject("field").getString("name"));
        // The request's newest entry names the field Description and holds two diffs.
        JSONArray request = api("GET", "technician", "/requests/" + id + "/_history", null).getJSONArray("history").getJSONObject(0).getJSONArray("diff");
        assertEquals("Description", request.getJSONObject(0).getJSONObject("field").getString("name"));
        assertEquals(2, request.length());
    }

    /**
     * Checks that only a worklog posted with add_time_for_linked_requests is copied to the linked
     * request.
     */
    @Test
    void worklogCopiedToTheLinkedRequests() throws Exception {
        long id = request("Linking request");
        long linked = request("Linked request");
        // Marks the first request as having linked requests and links the second one to it, the
        // setup the copy needs.
        exec("UPDATE WorkOrderStates SET HASLINKEDREQUEST = TRUE WHERE WORKORDERID = ?", id);
        exec("UPDATE WorkOrderStates SET LINKEDWORKORDERID = ? WHERE WORKORDERID = ?", id, linked);
        api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1},\"add_time_for_linked_requests\":true"));
        api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2}"));
        JSONArray copies = api("GET", "technician", "/requests/" + linked + "/worklogs", null).getJSONArray("worklogs");
        // Only the 1-hour worklog posted with add_time_for_linked_requests is copied; the 2-hour
        // one is not.
        assertEquals(1, copies.length());
        assertEquals(1, copies.getJSONObject(0).getJSONObject("time_spent").getInt("hours"));
    }

    /**
     * Checks the owner cost derived from the owner's hourly cost, and that summed costs keep their
     * fractions.
     */
    @Test
    void ownerCostForThoseWhoMaySeeCostsAndSummedCostsKeepTheirFractions() throws Exception {
        // User 4 costs 60 per hour, so a 2-hour worklog has an owner cost of 120. This update is
        // not undone afterwards.
        exec("UPDATE PortalUsers SET COSTPERHOUR = 60 WHERE USERID = 4");
        long id = request("Worklog owner cost");
        String path = "/requests/" + id + "/worklogs";
        String twoHours = "{\"request_worklog\":{\"owner\":{\"id\":4},\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2},\"other_cost\":7.5}}";
        assertEquals(120, api("POST", "administrator", path, twoHours).getJSONObject("request_worklog").getDouble("owner_cost"));
        api("POST", "technician", path, twoHours);
        // Two worklogs with 7.5 other cost each sum to 15, not 14 or 16. The total is 2 × (120 +
        // 7.5) = 255, which includes the worklog added by the technician.
        JSONObject summary = api("GET", "administrator", path + "/_summary", null).getJSONObject("worklog_summary");
        assertEquals(15, summary.getDouble("other_cost"));
        assertEquals(255, summary.getDouble("total_cost"));
    }

    /** No owner or total cost to a technician in the answers to his add and edit or in the histories. */
    @Test
    void noOwnerOrTotalCostToATechnicianInAnswersOrHistories() throws Exception {
        long id = request("Worklog costs in histories");
        String path = "/requests/" + id + "/worklogs";
        JSONObject added = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1},\"other_cost\":5"))
                .getJSONObject("request_worklog");
        // The add answer, the edit answer and both histories are joined into one string, so one
        // match covers them all.
        String seen = added + "" + api("PUT", "technician", path + "/" + added.getLong("id"), "{\"request_worklog\":{\"other_cost\":7}}")
                + api("GET", "technician", path + "/" + added.getLong("id") + "/_history", null) + api("GET", "technician", "/requests/" + id + "/_history", null);
        // (?s) lets the dot match line breaks, so a cost name anywhere in the text fails the test,
        // and the text is shown as the message.
        assertFalse(seen.matches("(?s).*(owner_cost|total_cost|Tech_charge|Total_charge).*"), seen);
        // The administrator's request history does hold Total_charge, so its absence for the
        // technician is not just an empty history.
        assertTrue(api("GET", "administrator", "/requests/" + id + "/_history", null).toString().contains("Total_charge"));
    }

    /** The owner's cost is stored whoever adds or edits the worklog. */
    @Test
    void ownerCostStoredWhenATechnicianAddsOrEditsAWorklog() throws Exception {
        // With 60 per hour, the 2-hour worklog's owner cost is 120 and its total with the other
        // cost of 5 is 125. Both values are stored even though a technician added the worklog and
        // edited only its description.
        exec("UPDATE PortalUsers SET COSTPERHOUR = 60 WHERE USERID = 4");
        String path = "/requests/" + request("Worklog costs by a technician") + "/worklogs";
        long worklogId = api("POST", "technician", path, "{\"request_worklog\":{\"owner\":{\"id\":4},\"start_time\":{\"value\":" + START
                + "},\"time_spent\":{\"hours\":2},\"other_cost\":5}}").getJSONObject("request_worklog").getLong("id");
        api("PUT", "technician", path + "/" + worklogId, "{\"request_worklog\":{\"description\":\"Checked\"}}");
        JSONObject stored = api("GET", "administrator", path + "/" + worklogId, null).getJSONObject("request_worklog");
        assertEquals(120, stored.getDouble("owner_cost"));
        assertEquals(125, stored.getDouble("total_cost"));
    }

    /**
     * Checks the summary asked by module and module id, without owner costs for a technician.
     */
    @Test
    void summaryByModuleWithoutOwnerCostsForThoseWhoMayNotSeeCosts() throws Exception {
        long id = request("Worklog summary by module");
        api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1},\"other_cost\":7"));
        // Only the other cost of 7 is summed for the technician; the owner and total costs are
        // left out.
        JSONObject summary = api("GET", "technician", "/worklogs/_summary", "{\"module\":\"request\",\"moduleId\":" + id + "}").getJSONObject("worklog_summary");
        assertEquals(7, summary.getDouble("other_cost"));
        assertFalse(summary.has("owner_cost") || summary.has("total_cost"));
        // The requester is refused this summary.
        assertEquals(4002, statusCode(api("GET", "requester", "/worklogs/_summary", "{\"module\":\"request\",\"moduleId\":1}")));
    }

    /** The summary by module answers only when the caller may get the module's record. */
    @Test
    void summaryByModuleOfARequestOutsideTheTechniciansScopeRefused() throws Exception {
        // Unlike request(), this request has requester 4 and no owner in its states row, which is
        // what places it outside the technician's scope.
        Row wo = row("WorkOrder", "TITLE", "Summary not in his scope", "REQUESTERID", 4L, "CREATEDTIME", START, "HELPDESKID", 1L);
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L));
        assertEquals(4002, statusCode(api("GET", "technician", "/worklogs/_summary", "{\"module\":\"request\",\"moduleId\":" + wo.get("WORKORDERID") + "}")));
    }

    /** No owner or total cost to a technician, in a list without fields_required or a GET by id. */
    @Test
    void noOwnerOrTotalCostToATechnicianWhateverTheFieldsAsked() throws Exception {
        // The worklog is added by the administrator, and the technician then reads it without
        // asking for any fields.
        String path = "/requests/" + request("Worklog costs unasked") + "/worklogs";
        long worklogId = api("POST", "administrator", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog").getLong("id");
        JSONObject listed = api("GET", "technician", path, null).getJSONArray("worklogs").getJSONObject(0);
        JSONObject got = api("GET", "technician", path + "/" + worklogId, null).getJSONObject("request_worklog");
        assertFalse(listed.has("owner_cost") || listed.has("total_cost") || got.has("owner_cost") || got.has("total_cost"));
        // other_cost is still listed for the technician, and the administrator still gets
        // total_cost, so the hiding depends on the caller.
        assertTrue(listed.has("other_cost") && api("GET", "administrator", path + "/" + worklogId, null).getJSONObject("request_worklog").has("total_cost"));
    }

    /** A task's worklog summary sums the worklogs of the task (TaskToCharge). */
    @Test
    void summaryOfATasksWorklogs() throws Exception {
        // Besides the task's 1-hour worklog, a 2-hour worklog is posted on the request itself. The
        // task summary must count only the task's one worklog and its 1 hour.
        long id = request("Task worklog summary");
        String task = "/requests/" + id + "/tasks/" + api("POST", "technician", "/requests/" + id + "/tasks", "{\"request_task\":{\"title\":\"Summed\"}}")
                .getJSONObject("request_task").getLong("id") + "/worklogs";
        api("POST", "technician", task, "{\"base_worklog\":{\"owner\":{\"id\":2},\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}}}");
        api("POST", "technician", "/requests/" + id + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2}"));
        JSONObject summary = api("GET", "technician", task + "/_summary", null).getJSONObject("worklog_summary");
        assertEquals(1, summary.getInt("count"));
        assertEquals(1, summary.getJSONObject("time_spent").getInt("hours"));
    }

    /** The worklog history of a request holds only the history of its own worklogs. */
    @Test
    void theWorklogHistoryOfARequestHoldsOnlyItsWorklogs() throws Exception {
        String path = "/requests/" + request("Worklog history list") + "/worklogs";
        // Another request's worklog, added by the administrator, must not appear in this request's
        // worklog history.
        api("POST", "administrator", "/requests/" + request("Another's worklogs") + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"));
        long own = api("POST", "technician", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog").getLong("id");
        JSONArray history = api("GET", "technician", path + "/_history", null).getJSONArray("history");
        assertEquals(1, history.length());
        assertEquals(own, history.getJSONObject(0).getLong("record_id"));
    }

    /** A deleted worklog's or task's history answers only under the request that held it. */
    @Test
    void aDeletedRecordsHistoryOnlyUnderItsRequest() throws Exception {
        // Both paths are built in one declaration. other is a second request that never held the
        // records.
        String path = "/requests/" + request("Deleted records' history"), other = "/requests/" + request("Not their request");
        long worklog = api("POST", "technician", path + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog").getLong("id");
        long task = api("POST", "technician", path + "/tasks", "{\"request_task\":{\"title\":\"Deleted\"}}").getJSONObject("request_task").getLong("id");
        for (String record : List.of("/worklogs/" + worklog, "/tasks/" + task)) {
            api("DELETE", "technician", path + record, null);
            // After the delete, the record's history has two entries under its own request and
            // none under the other one; the record path is the assert message.
            assertEquals(2, api("GET", "technician", path + record + "/_history", null).getJSONArray("history").length(), record);
            assertEquals(0, api("GET", "technician", other + record + "/_history", null).getJSONArray("history").length(), record);
        }
    }

    /** A task's worklog answers its history under its task and its request, after its delete too, and none under another task. */
    @Test
    void aTaskWorklogsHistoryUnderItsTaskAndItsRequest() throws Exception {
        // A task worklog's history is reached under its task and its request, both for the record
        // and for the list, before and after its delete.
        String path = "/requests/" + request("Task worklog history");
        String task = path + "/tasks/" + api("POST", "technician", path + "/tasks", "{\"request_task\":{\"title\":\"Holds it\"}}").getJSONObject("request_task").getLong("id");
        String other = path + "/tasks/" + api("POST", "technician", path + "/tasks", "{\"request_task\":{\"title\":\"Not its task\"}}").getJSONObject("request_task").getLong("id");
        long id = api("POST", "technician", task + "/worklogs", "{\"base_worklog\":{\"owner\":{\"id\":2},\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}}}").getJSONObject("base_worklog").getLong("id");
        // Before the delete, the request path already shows the one history entry of the task
        // worklog.
        assertEquals(1, api("GET", "technician", path + "/worklogs/" + id + "/_history", null).getJSONArray("history").length());
        api("DELETE", "technician", task + "/worklogs/" + id, null);
        // After the delete each of the four paths shows two entries.
        for (String under : List.of(task + "/worklogs/" + id, task + "/worklogs", path + "/worklogs/" + id, path + "/worklogs")) {
            assertEquals(2, api("GET", "technician", under + "/_history", null).getJSONArray("history").length(), under);
        }
        // A task of the same request that does not hold the worklog shows no history for it.
        assertEquals(0, api("GET", "technician", other + "/worklogs/" + id + "/_history", null).getJSONArray("history").length());
    }

    /** What lies under a task answers only under the request that holds the task; else as an unknown id. */
    @Test
    void worklogsOfATaskUnderAnotherRequestAnswerAsAnUnknownId() throws Exception {
        // A task asked under a request that does not hold it answers as if its id were unknown.
        long id = request("Holds the task");
        long taskId = api("POST", "administrator", "/requests/" + id + "/tasks", "{\"request_task\":{\"title\":\"Not 1's\"}}").getJSONObject("request_task").getLong("id");
        // The task belongs to request id, not to request 1, so both the list and the add under
        // request 1 are answered 4001, like the made-up task 99999 below.
        String under = "/requests/1/tasks/" + taskId + "/worklogs";
        assertEquals(4001, statusCode(api("GET", "administrator", under, null)));
        assertEquals(4001, statusCode(api("POST", "technician", under, "{\"base_worklog\":{\"owner\":{\"id\":2},\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}}}")));
        assertEquals(4001, statusCode(api("GET", "administrator", "/requests/" + id + "/tasks/99999/worklogs/_summary", null)));
        assertEquals(2000, statusCode(api("GET", "administrator", "/requests/" + id + "/tasks/" + taskId + "/worklogs/_summary", null)));
    }

    /**
     * Checks the values the mail parser settings accept, how they are stored, and who may change
     * them.
     */
    @Test
    void mailParserSettingsChecked() throws Exception {
        String path = "/zia_parsers/1";
        // A subject with this command text is rejected.
        assertEquals(4001, statusCode(api("PUT", "administrator", path, "{\"zia_parser\":{\"subject\":\"EMAIL command\"}}")));
        JSONObject refused = api("PUT", "administrator", path, "{\"zia_parser\":{\"excluded_actions\":\"add_note,<fly>\"}}");
        // The unsupported action is named in the message, HTML-escaped.
        assertEquals("Unsupported actions - &lt;fly&gt;", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals(4001, statusCode(api("PUT", "administrator", path, "{\"zia_parser\":{\"included_fields\":\"subject,id\"}}")));
        // The space after the comma is dropped in the stored action list, and enabled is saved.
        JSONObject saved = api("PUT", "administrator", path, "{\"zia_parser\":{\"excluded_actions\":\"add_note, close_request\",\"included_fields\":\"subject\",\"enabled\":true}}")
                .getJSONObject("zia_parser");
        assertEquals("add_note,close_request", saved.getString("excluded_actions"));
        assertTrue(saved.getBoolean("enabled"));
        // A second parser for moduleid 2 is created, and enabling it is answered 4004.
        long other = api("POST", "administrator", "/zia_parsers", "{\"zia_parser\":{\"moduleid\":2,\"subject\":\"Parse change\"}}").getJSONObject("zia_parser").getLong("id");
        assertEquals(4004, statusCode(api("PUT", "administrator", "/zia_parsers/" + other, "{\"zia_parser\":{\"enabled\":true}}")));
        // With no included fields and every listed action excluded, the parser is reported as
        // disabled, though the body does not set enabled.
        JSONObject nothing = api("PUT", "administrator", path, "{\"zia_parser\":{\"included_fields\":\"\",\"excluded_actions\":\"add_request,edit_request,close_request,pickup_request,add_note\"}}");
        assertFalse(nothing.getJSONObject("zia_parser").getBoolean("enabled"));
        // A technician cannot change parser settings.
        assertEquals(4002, statusCode(api("PUT", "technician", path, "{\"zia_parser\":{\"enabled\":true}}")));
    }

    /** A request outside the technician's scope refuses to him its worklogs, their owners and its history; not to the administrator. */
    @Test
    void aRequestOutsideTheTechniciansScopeRefusesWhatLiesUnderIt() throws Exception {
        Row wo = row("WorkOrder", "TITLE", "Not in his scope", "REQUESTERID", 4L, "CREATEDTIME", START, "HELPDESKID", 1L);
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L));
        String path = "/requests/" + wo.get("WORKORDERID");
        assertEquals(2000, statusCode(api("POST", "administrator", path + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"))));
        // The request itself answers 4001 to the technician, while each path under it answers
        // 4002.
        assertEquals(4001, statusCode(api("GET", "technician", path, null)));
        for (String under : List.of("/worklogs", "/worklogs/_summary", "/worklogs/owner/_allowed_values", "/_history", "/notes")) {
            assertEquals(4002, statusCode(api("GET", "technician", path + under, null)), under);
        }
        assertEquals(4002, statusCode(api("POST", "technician", path + "/worklogs", worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1}"))));
        // An unknown request id answers 4002 here as well, not 4001.
        assertEquals(4002, statusCode(api("GET", "technician", "/requests/99999/worklogs/owner/_allowed_values", null)));
        // The administrator still sees the one worklog, so the refusals above depend on the
        // caller, not on an empty request.
        assertEquals(1, api("GET", "administrator", path + "/worklogs", null).getJSONArray("worklogs").length());
    }
}
