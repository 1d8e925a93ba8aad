/*
 * Exercises the solutions API over HTTP on a running test server. A helper writes a solution with
 * its info and owner rows straight into the database, and the tests then read it as different
 * users and take it through submission and approval. The approval test also plants approval
 * notifications for this solution and for another one, so the comment history can be checked to
 * name only this solution's recipient. It then polls the database for the acknowledgement mail,
 * which may be written only after the approve call has answered.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.api;
import static com.calvodex.servicedesk.server.TestServer.row;
import static com.calvodex.servicedesk.server.TestServer.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.server.TestServer;

/** Solutions through the API: reading them as their form gives them, approval and its history and mail. */
@ExtendWith(TestServer.class)
class SolutionHandlerTest {

    /**
     * Adds one Solution row together with its SolutionInfo and SolutionOwners rows in a single
     * add, linked through the SOLUTIONID the Solution row already holds, and returns that id as
     * read back from the added data; every solution starts with STATUSID 1 and keywords "a,b", and
     * is created and owned by user 2.
     */
    private static Long solution(String title) throws Exception {
        Row sol = row("Solution", "TITLE", title, "TOPICID", 3L, "STATUSID", 1L, "KEYWORDS", "a,b", "ISPUBLIC", false);
        return (Long) TestServer.add(sol, row("SolutionInfo", "SOLUTIONID", sol.get("SOLUTIONID"), "CREATEDBYID", 2L, "CREATEDTIME", 1000L),
                row("SolutionOwners", "SOLUTIONID", sol.get("SOLUTIONID"), "OWNERID", 2L)).getFirstValue("Solution", "SOLUTIONID");
    }

    /**
     * Sends a PUT as the given user with a body of the form {"solution":{"comment":...}}, the
     * shape the approval actions take.
     */
    private static JSONObject put(String user, String path, String comment) throws Exception {
        return api("PUT", user, path, new JSONObject().put("solution", new JSONObject().put("comment", comment)));
    }

    @Test
    void readsASolutionOnlyForThoseWhoMayViewIt() throws Exception {
        Long id = solution("Kb readable");
        JSONObject sol = api("GET", "technician", "/solutions/" + id, null).getJSONObject("solution");
        assertEquals("Kb readable", sol.getString("title"));
        // The comma-separated KEYWORDS value "a,b" comes back split into a two-element key_words
        // array.
        assertEquals(new JSONArray("[\"a\",\"b\"]").toString(), sol.getJSONArray("key_words").toString());
        assertEquals(2L, sol.getJSONArray("solution_owner").getLong(0));
        // The seeded STATUSID 1 is what approval_status reports.
        assertEquals(1L, sol.getLong("approval_status"));
        assertEquals(4002, statusCode(api("GET", "requester", "/solutions/" + id, null)));
    }

    @Test
    void approvalIsRecordedWithItsApproversAndTheAuthorIsMailed() throws Exception {
        Long id = solution("Kb approved");
        Long other = solution("Kb other");
        // Submitting moves approval_status from the seeded 1 to 2.
        assertEquals(2L, put("technician", "/solutions/" + id + "/_submit_for_approval", "Please check").getJSONObject("solution").getLong("approval_status"));
        // The technician who submitted cannot approve his own submission; the response status is
        // "failed".
        assertEquals("failed", put("technician", "/solutions/" + id + "/_approve", "Mine").getJSONObject("response_status").getString("status"));
        // Time of the solution's first history entry, the one its submission wrote; the planted
        // notifications are dated one unit before it.
        Long submitted = (Long) DataAccess.get("SolutionHistory", new Criteria(Column.getColumn("SolutionHistory", "SOLUTIONID"), id, 0)).getFirstValue("SolutionHistory", "OPERATIONTIME");
        DataObject sent = new WritableDataObject();
        // One approval-request notification per pair: this solution to the administrator and the
        // other solution to the requester, so that the check on the "notified" map can show that
        // only this solution's recipient is listed.
        for (Object[] n : new Object[][] {{id, "administrator@helpdesk.local"}, {other, "requester@helpdesk.local"}}) {
            Row notification = row("Notification", "NOTIFICATIONTYPE", "Notify_ApproveSolution", "NOTIFICATIONDATE", submitted - 1);
            sent.addRow(notification);
            sent.addRow(row("Notification_Recipients", "NOTIFICATIONID", notification.get("NOTIFICATIONID"), "RECIPIENT_EMAIL", n[1]));
            sent.addRow(row("Notify_Solution", "SOLUTIONID", n[0], "NOTIFICATIONID", notification.get("NOTIFICATIONID")));
        }
        DataAccess.add(sent);
        // The administrator's approval moves approval_status to 3.
        assertEquals(3L, put("administrator", "/solutions/" + id + "/_approve", "Fine").getJSONObject("solution").getLong("approval_status"));

        JSONArray comments = api("GET", "administrator", "/solutions/" + id + "/_comments", null).getJSONObject("solution").getJSONArray("comments");
        assertEquals("Submitted for Approval", comments.getJSONObject(0).getString("status"));
        // The notified map holds only user 4, the administrator, and not the requester mailed
        // about the other solution.
        assertEquals("{\"4\":\"administrator\"}", comments.getJSONObject(0).getJSONObject("notified").toString());
        assertEquals("Fine", comments.getJSONObject(1).getString("description"));
        Criteria ack = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "AcknowledgeUserSolution", 0)
                .and(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTITLE"), "Your solution \"Kb approved\" is Approved", 0));
        // Polls up to 50 times at 100 ms, about five seconds, before the acknowledgement
        // notification must be present.
        for (int i = 0; i < 50 && DataAccess.get("Notification", ack).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(DataAccess.get("Notification", ack).isEmpty());
    }
}
