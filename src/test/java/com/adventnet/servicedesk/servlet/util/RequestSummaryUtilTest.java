/*
 * Checks the summary panes of a request, and the request API, for each kind of user on a running
 * test server. The helper request inserts a request with its state, a public note, a private note
 * and a change. ownChange decides whether that change is linked to the new request or to request
 * 1. summary cuts each response down to its attributes object. The tests then compare what the
 * technician, the requester and the administrator each get, for counts, assets, remote-control
 * tools, request scope and task access.
 */
package com.adventnet.servicedesk.servlet.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.TestServer;

/** The summary panes of a request (/RequestSummary.do): counts, associations and what the requester may see. */
@ExtendWith(TestServer.class)
class RequestSummaryUtilTest {

    /** A request of the requester, assigned to the technician, with a public and a private note and the change it initiated (one of the requester's). */
    private static Long request(boolean ownChange) throws Exception {
        // HASCHANGE is set on the request whether or not the change is actually linked to it. The
        // change is linked to this request only when ownChange is true, and otherwise to request
        // 1.
        Row wo = row("WorkOrder", "TITLE", "Kb summary", "REQUESTERID", 3L, "SITEID", 1L, "HASCHANGE", true);
        Row change = row("ChangeDetails", "TITLE", "Kb new printer", "INITIATORID", 2L);
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L, "OWNERID", 2L),
                row("WorkOrderNotes", "WORKORDERID", wo.get("WORKORDERID"), "NOTESTEXT", "seen", "ISPUBLIC", true),
                row("WorkOrderNotes", "WORKORDERID", wo.get("WORKORDERID"), "NOTESTEXT", "internal", "ISPUBLIC", false),
                change, row("ChangeToWorkOrder", "CHANGEID", change.get("CHANGEID"), "WORKORDERID", ownChange ? wo.get("WORKORDERID") : 1L));
        return (Long) wo.get("WORKORDERID");
    }

    private static JSONObject summary(String user, String query) throws Exception {
        return TestServer.get(user, "/RequestSummary.do?" + query).getJSONObject("attributes");
    }

    @Test
    void techniciansSeeEveryCountRequestersThePublicNotesAndTheirChanges() throws Exception {
        Long wo = request(true);
        JSONObject tech = summary("technician", "operation=summary&woID=" + wo).getJSONObject("result");
        // The technician counts both notes, the public one and the private one. The request has no
        // tasks, so task_total_count is 0.
        assertEquals(2, tech.getJSONObject("request_summary").getInt("note_count"));
        assertEquals(0, tech.getJSONObject("request_summary").getInt("task_total_count"));
        assertEquals("Kb new printer", tech.getJSONObject("request_associations").getJSONObject("request_initiated_change").getJSONObject("change").getString("title"));

        JSONObject requester = summary("requester", "operation=summary&woID=" + wo).getJSONObject("result");
        // The requester's request_summary holds only note_count, and that count includes just the
        // public note.
        assertEquals(1, requester.getJSONObject("request_summary").length());
        assertEquals(1, requester.getJSONObject("request_summary").getInt("note_count"));
        assertTrue(requester.getJSONObject("request_associations").has("request_initiated_change"));
    }

    /** The technician gets the id of an asset in use and only the name of one out of use. */
    @Test
    void assetsOfTheRequestFollowTheirOwnState() throws Exception {
        Long wo = request(true);
        Row inUse = row("Resources", "RESOURCENAME", "Kb laptop");
        TestServer.add(inUse, row("WorkOrderToAsset", "WORKORDERID", wo, "ASSETID", inUse.get("RESOURCEID")));
        Row disposed = row("Resources", "RESOURCENAME", "Kb old laptop", "ISACTIVE", false);
        TestServer.add(disposed, row("WorkOrderToAsset", "WORKORDERID", wo, "ASSETID", disposed.get("RESOURCEID")));
        Map<Object, Object> ids = new HashMap<>();
        // Each asset entry's name maps to its id. opt gives null when the entry has no id, so the
        // disposed asset is stored with a null value and containsKey still finds it.
        for (Object asset : summary("technician", "operation=summary&woID=" + wo).getJSONObject("result").getJSONArray("asset_list")) {
            ids.put(((JSONObject) asset).get("name"), ((JSONObject) asset).opt("id"));
        }
        // The id comes back as a JSON number, so it is widened to long before being compared with
        // the stored RESOURCEID.
        assertEquals(inUse.get("RESOURCEID"), ((Number) ids.get("Kb laptop")).longValue());
        assertTrue(ids.containsKey("Kb old laptop") && ids.get("Kb old laptop") == null);
    }

    /** With a remote-control tool set up (GlobalConfig RemoteControlTools), an active asset offers it to the technician. */
    @Test
    void anActiveAssetOffersTheRemoteControlToolsSetUp() throws Exception {
        Long wo = request(true);
        Row asset = row("Resources", "RESOURCENAME", "Kb desktop 7", "RESOURCETYPE", "Windows Workstation");
        TestServer.add(asset, row("WorkOrderToAsset", "WORKORDERID", wo, "ASSETID", asset.get("RESOURCEID")));
        // The GlobalConfig row 900901 sets up the tool. Its id comes back as the option's id, and
        // its value comes back as the display name.
        TestServer.exec("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (900901, 'RemoteControlTools', 'UEM Product', 'Remote Control')");
        try {
            JSONObject tool = summary("technician", "operation=summary&woID=" + wo).getJSONObject("result").getJSONArray("asset_list")
                    .getJSONObject(0).getJSONArray("rdsOptions").getJSONObject(0);
            assertEquals(900901L, tool.getLong("id"));
            assertEquals("Remote Control", tool.getString("dispName"));
            // The URL carries the asset name form-encoded, with spaces as +, followed by the
            // request id.
            assertTrue(tool.getString("url").contains("dcaction=remotecontrol&wsName=Kb+desktop+7&requestId=" + wo), tool.getString("url"));
            // Two more settings turn on the integration, after which the administrator's first
            // asset reports dcTools as true. The finally block deletes all three rows, whether or
            // not the assertions pass.
            TestServer.exec("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (900902, 'APP_INTEGRATION', 'UEM Products', 'true'), (900903, 'MEAppIntegration', 'PluginMode', 'true')");
            assertTrue(summary("administrator", "operation=summary&woID=" + wo).getJSONObject("result").getJSONArray("asset_list").getJSONObject(0).getBoolean("dcTools"));
        } finally {
            TestServer.exec("DELETE FROM GlobalConfig WHERE GLOBALCONFIGID IN (900901, 900902, 900903)");
        }
    }

    /** A technician sees the requests of his scope: with ViewScopedReq his own, with ViewQueueReq also his groups'; the administrator all. */
    @Test
    void aTechnicianSeesTheRequestsOfHisScopeOnly() throws Exception {
        TestServer.exec("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (900401, 'Facilities', 1)");
        String[] paths = new String[2];
        // Two requests of user 3, both owned by user 4, go to different groups: group 1 and the
        // new queue 900401. paths[0] holds the group-1 request and paths[1] the other one.
        for (long group : new long[] {1L, 900401L}) {
            Row wo = row("WorkOrder", "TITLE", "Scoped", "REQUESTERID", 3L, "SITEID", 1L);
            TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L, "OWNERID", 4L),
                    row("WorkOrder_Queue", "WORKORDERID", wo.get("WORKORDERID"), "QUEUEID", group));
            paths[group == 1L ? 0 : 1] = "/RequestSummary.do?operation=summary&woID=" + wo.get("WORKORDERID");
        }
        // At first, the technician is refused the group-1 request, while the administrator reads
        // the request in the new queue.
        assertEquals("AuthError", TestServer.get("technician", paths[0]).get("forward"));
        assertTrue(TestServer.get("administrator", paths[1]).getJSONObject("attributes").has("result"));
        // Removing role 28 from account 2 swaps the outcome: the group-1 request becomes readable
        // and the other is refused. The finally block puts the role back so later tests start from
        // the same rights.
        TestServer.exec("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 2 AND ROLE_ID = 28");
        try {
            assertTrue(TestServer.get("technician", paths[0]).getJSONObject("attributes").has("result"));
            assertEquals("AuthError", TestServer.get("technician", paths[1]).get("forward"));
        } finally {
            TestServer.exec("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 28)");
        }
    }

    /** The request list (visibleRequests) and GET of the API hold a technician's scope as the summary does; the administrator's all. */
    @Test
    void theRequestListAndGetOfTheAPIFollowTheScope() throws Exception {
        Row wo = row("WorkOrder", "TITLE", "Not his", "REQUESTERID", 4L, "SITEID", 1L);
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L, "OWNERID", 4L));
        // visibleRequests returns the subset of the given ids that the caller may see. The new
        // request, owned and raised by user 4, drops out and leaves [1].
        assertEquals("[1]", summary("technician", "operation=visibleRequests&ids=1," + wo.get("WORKORDERID")).getJSONArray("result").toString());
        // For the technician, the API answers this request with status code 4001, while the
        // administrator gets its subject.
        assertEquals(4001, TestServer.statusCode(TestServer.api("GET", "technician", "/requests/" + wo.get("WORKORDERID"), null)));
        assertEquals("Not his", TestServer.api("GET", "administrator", "/requests/" + wo.get("WORKORDERID"), null).getJSONObject("request").getString("subject"));
    }

    /** A requester lists and gets his own requests, their tasks that their template shows him and their links; not another's. */
    @Test
    void aRequesterReadsHisOwnRequestsTheirTasksAndLinksInTheAPI() throws Exception {
        // The template's SHOW_TASKS_TO_REQUESTER flag is what lets the requester read the task
        // attached to his own request.
        Row template = row("RequestTemplate_List", "TEMPLATENAME", "Kb tasks shown", "SHOW_TASKS_TO_REQUESTER", true);
        Row wo = row("WorkOrder", "TITLE", "Kb own", "REQUESTERID", 3L, "SITEID", 1L, "TEMPLATEID", template.get("TEMPLATEID"));
        Row task = row("TaskDetails", "TITLE", "Kb step", "MODULE", "request");
        Row other = row("WorkOrder", "TITLE", "Kb not his", "REQUESTERID", 4L, "SITEID", 1L);
        TestServer.add(template, wo, other, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L), task,
                row("WorkOrderToTaskDetails", "TASKID", task.get("TASKID"), "WORKORDERID", wo.get("WORKORDERID")));
        String path = "/requests/" + wo.get("WORKORDERID");
        // The search_criteria on subject in list_info finds exactly one request, the requester's
        // own.
        assertEquals(1, TestServer.api("GET", "requester", "/requests", "{\"list_info\":{\"search_criteria\":{\"field\":\"subject\",\"value\":\"Kb own\"}}}").getJSONArray("requests").length());
        assertEquals("Kb own", TestServer.api("GET", "requester", path, null).getJSONObject("request").getString("subject"));
        assertEquals("Kb step", TestServer.api("GET", "requester", path + "/tasks", null).getJSONArray("tasks").getJSONObject(0).getString("title"));
        assertEquals(2000, TestServer.statusCode(TestServer.api("GET", "requester", path + "/_links", null)));
        // The tasks of another user's request are refused with 4002, even though the requester
        // reads his own request's tasks and links (2000).
        assertEquals(4002, TestServer.statusCode(TestServer.api("GET", "requester", "/requests/" + other.get("WORKORDERID") + "/tasks", null)));
    }

    @Test
    void aRequesterMayNotSeeAChangeHeIsNotPartOf() throws Exception {
        Long wo = request(false);
        // When the change hangs on request 1, the requester's change pane is an empty object and
        // the summary leaves out the association.
        assertEquals("{\"request_initiated_change\":{}}", summary("requester", "operation=change&woID=" + wo + "&module=request_initiated_change")
                .getJSONObject("result").toString());
        assertFalse(summary("requester", "operation=summary&woID=" + wo).getJSONObject("result").getJSONObject("request_associations").has("request_initiated_change"));
        // Ids that match no request, such as 999999, are simply left out of the visible list.
        assertEquals("[1,2]", summary("technician", "operation=visibleRequests&ids=1,2,999999").getJSONArray("result").toString());
    }

    @Test
    void visibleRequestsAreThoseOfTheViewGiven() throws Exception {
        long open = TestServer.request(900611, 1, null);
        long closed = TestServer.request(900612, 4, null);
        // Both new requests are given to owner 2, the technician, so that only the filter_by view
        // decides which ids pass.
        TestServer.exec("UPDATE WorkOrderStates SET OWNERID = 2 WHERE WORKORDERID IN (?, ?)", open, closed);
        String ids = "operation=visibleRequests&ids=1," + open + "," + closed + "&filter_by=";
        // My_Pending keeps request 1 and the request made with status 1, but drops the one made
        // with status 4.
        assertEquals("[1," + open + "]", summary("technician", ids + "My_Pending").getJSONArray("result").toString());
        // All requests, for a user without the privilege those of the last three months.
        assertEquals("[" + open + "," + closed + "]", summary("technician", ids + "All_Requests").getJSONArray("result").toString());
    }
}
