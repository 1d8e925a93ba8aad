/*
 * Tests two list views over HTTP. SolutionToRequest lists the requests linked to a solution, or
 * the solutions linked to a request, from active or archived tables. DependencyRequests and
 * IncidentRequests build Title links that depend on the archive flag and the viewer's roles. The
 * tests rely on seeded requests, solutions and role rows. The archived rows and the removed role
 * row are put back or deleted at the end of each test.
 */
package com.adventnet.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.server.TestServer;

/** The list views of the list-view table: solution-to-request links and request links in incident lists. */
@ExtendWith(TestServer.class)
class SolutionToRequestListViewControllerTest {

    @Test
    void listsTheRequestsOfASolutionActiveOrArchivedForTechniciansWithBothRoles() throws Exception {
        // Adds an archived request 7001 linked to solution 2. Only the associatedArcRequests
        // operation below reads it.
        TestServer.add(TestServer.row("Arc_WorkOrder", "WORKORDERID", 7001L, "TITLE", "Archived jam", "SITENAME", "Default Site"),
                TestServer.row("Arc_SolutionToRequest", "MAPPINGID", 7001L, "SOLUTIONID", 2L, "REQUESTID", 7001L));

        // Solution 1 is linked to exactly one seeded request, and request 1 links back to the
        // solution titled "Clearing a printer jam".
        JSONArray rows = TestServer.get("technician", "/views/SolutionToRequest?solutionID=1").getJSONArray("rows");
        assertEquals(1, rows.length());
        assertEquals("Printer is jammed", rows.getJSONObject(0).getJSONObject("WorkOrderTitle").getString("VALUE"));
        assertEquals("Clearing a printer jam", TestServer.get("technician", "/views/SolutionToRequest?requestID=1")
                .getJSONArray("rows").getJSONObject(0).getJSONObject("SolutionTitle").getString("VALUE"));
        JSONArray archived = TestServer.get("technician", "/views/SolutionToRequest?solutionID=2&operation=associatedArcRequests").getJSONArray("rows");
        assertEquals("Archived jam", archived.getJSONObject(0).getJSONObject("WorkOrderTitle").getString("VALUE"));
        // A non-numeric solutionID yields an empty row list, not an error.
        assertEquals(0, TestServer.get("technician", "/views/SolutionToRequest?solutionID=x").getJSONArray("rows").length());

        // A requester gets no rows, and the reply's operation_status reports "failed".
        JSONObject refused = TestServer.get("requester", "/views/SolutionToRequest?solutionID=1");
        assertEquals(0, refused.getJSONArray("rows").length());
        assertEquals("failed", refused.getJSONArray("operation_status").getJSONObject(0).getJSONObject("status").getString("status"));
        DataAccess.delete(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), 7001L, 0));
    }

    @Test
    void incidentLinksOpenTheRequestOrItsPreviewAndNeedViewRequests() throws Exception {
        JSONObject view = TestServer.get("technician", "/views/DependencyRequests?woID=2");
        // The DependencyRequests view has no RequestLink column. Its Title link opens the request
        // in viewWO mode and has no TARGET.
        assertFalse(view.getJSONArray("columns").toString().contains("RequestLink"));
        JSONObject title = view.getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertEquals("WorkOrder.do?woMode=viewWO&woID=1&", title.getString("LINK"));
        assertFalse(title.has("TARGET"));

        // With ISARCHIVE=true, the Title opens the archived print view in PreviewFrame. Without
        // it, the link goes to WOPrintPreview.jsp.
        JSONObject archived = TestServer.get("technician", "/views/IncidentRequests?woID=1&ISARCHIVE=true").getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertEquals("SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar&woID=1&", archived.getString("LINK"));
        assertEquals("PreviewFrame", archived.getString("TARGET"));
        JSONObject preview = TestServer.get("technician", "/views/IncidentRequests?woID=1").getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertTrue(preview.getString("LINK").startsWith("/workorder/WOPrintPreview.jsp?"));
        // Removing role 15 from account 3 takes away the requester's Title link. The row is
        // inserted again afterwards so later tests see the seeded roles.
        TestServer.exec("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 3 AND ROLE_ID = 15");
        assertFalse(TestServer.get("requester", "/views/IncidentRequests?woID=1").getJSONArray("rows").getJSONObject(0).getJSONObject("Title").has("LINK"));
        TestServer.exec("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (3, 15)");
    }
}
