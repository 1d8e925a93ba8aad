package com.adventnet.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.TestServer;

/** The list views of the list-view table: solution-to-request links and request links in incident lists. */
class SolutionToRequestListViewControllerTest {

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
    }


    @Test
    void listsTheRequestsOfASolutionActiveOrArchivedForTechniciansWithBothRoles() throws Exception {
        TestServer.start();
        DataObject dobj = new WritableDataObject();
        Row arc = new Row("Arc_WorkOrder");
        arc.set("WORKORDERID", 7001L);
        arc.set("TITLE", "Archived jam");
        arc.set("SITENAME", "Default Site");
        dobj.addRow(arc);
        Row link = new Row("Arc_SolutionToRequest");
        link.set("MAPPINGID", 7001L);
        link.set("SOLUTIONID", 2L);
        link.set("REQUESTID", 7001L);
        dobj.addRow(link);
        DataAccess.add(dobj);

        JSONArray rows = TestServer.get("technician", "/views/SolutionToRequest?solutionID=1").getJSONArray("rows");
        assertEquals(1, rows.length());
        assertEquals("Printer is jammed", rows.getJSONObject(0).getJSONObject("WorkOrderTitle").getString("VALUE"));
        assertEquals("Clearing a printer jam", TestServer.get("technician", "/views/SolutionToRequest?requestID=1")
                .getJSONArray("rows").getJSONObject(0).getJSONObject("SolutionTitle").getString("VALUE"));
        JSONArray archived = TestServer.get("technician", "/views/SolutionToRequest?solutionID=2&operation=associatedArcRequests").getJSONArray("rows");
        assertEquals("Archived jam", archived.getJSONObject(0).getJSONObject("WorkOrderTitle").getString("VALUE"));
        assertEquals(0, TestServer.get("technician", "/views/SolutionToRequest?solutionID=x").getJSONArray("rows").length());

        JSONObject refused = TestServer.get("requester", "/views/SolutionToRequest?solutionID=1");
        assertEquals(0, refused.getJSONArray("rows").length());
        assertEquals("failed", refused.getJSONArray("operation_status").getJSONObject(0).getJSONObject("status").getString("status"));
        DataAccess.delete(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), 7001L, 0));
    }

    @Test
    void incidentLinksOpenTheRequestOrItsPreviewAndNeedViewRequests() throws Exception {
        JSONObject view = TestServer.get("technician", "/views/DependencyRequests?woID=2");
        assertFalse(view.getJSONArray("columns").toString().contains("RequestLink"));
        JSONObject title = view.getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertEquals("WorkOrder.do?woMode=viewWO&woID=1&", title.getString("LINK"));
        assertFalse(title.has("TARGET"));

        JSONObject archived = TestServer.get("technician", "/views/IncidentRequests?woID=1&ISARCHIVE=true").getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertEquals("SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar&woID=1&", archived.getString("LINK"));
        assertEquals("PreviewFrame", archived.getString("TARGET"));
        JSONObject preview = TestServer.get("technician", "/views/IncidentRequests?woID=1").getJSONArray("rows").getJSONObject(0).getJSONObject("Title");
        assertTrue(preview.getString("LINK").startsWith("/workorder/WOPrintPreview.jsp?"));
        assertFalse(TestServer.get("requester", "/views/IncidentRequests?woID=1").getJSONArray("rows").getJSONObject(0).getJSONObject("Title").has("LINK"));
    }
}
