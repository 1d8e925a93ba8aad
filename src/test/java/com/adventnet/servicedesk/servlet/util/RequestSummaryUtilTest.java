package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.TestServer;

/** The summary panes of a request (/RequestSummary.do): counts, associations and what the requester may see. */
class RequestSummaryUtilTest {

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
    }

    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** A request of the requester with a public and a private note and the change it initiated (one of the requester's). */
    private static Long request(boolean ownChange) throws Exception {
        TestServer.start();
        DataObject dobj = new WritableDataObject();
        Row wo = row("WorkOrder", "TITLE", "Kb summary", "REQUESTERID", 3L, "SITEID", 1L, "HASCHANGE", true);
        dobj.addRow(wo);
        dobj.addRow(row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 1L));
        dobj.addRow(row("WorkOrderNotes", "WORKORDERID", wo.get("WORKORDERID"), "NOTESTEXT", "seen", "ISPUBLIC", true));
        dobj.addRow(row("WorkOrderNotes", "WORKORDERID", wo.get("WORKORDERID"), "NOTESTEXT", "internal", "ISPUBLIC", false));
        Row change = row("ChangeDetails", "TITLE", "Kb new printer", "INITIATORID", 2L);
        dobj.addRow(change);
        dobj.addRow(row("ChangeToWorkOrder", "CHANGEID", change.get("CHANGEID"), "WORKORDERID", ownChange ? wo.get("WORKORDERID") : 1L));
        return (Long) DataAccess.add(dobj).getFirstValue("WorkOrder", "WORKORDERID");
    }

    private static JSONObject summary(String user, String query) throws Exception {
        return TestServer.get(user, "/RequestSummary.do?" + query).getJSONObject("attributes");
    }

    @Test
    void techniciansSeeEveryCountRequestersThePublicNotesAndTheirChanges() throws Exception {
        Long wo = request(true);
        JSONObject tech = summary("technician", "operation=summary&woID=" + wo).getJSONObject("result");
        assertEquals(2, tech.getJSONObject("request_summary").getInt("note_count"));
        assertEquals(0, tech.getJSONObject("request_summary").getInt("task_total_count"));
        assertEquals("Kb new printer", tech.getJSONObject("request_associations").getJSONObject("request_initiated_change").getJSONObject("change").getString("title"));

        JSONObject requester = summary("requester", "operation=summary&woID=" + wo).getJSONObject("result");
        assertEquals(1, requester.getJSONObject("request_summary").length());
        assertEquals(1, requester.getJSONObject("request_summary").getInt("note_count"));
        assertTrue(requester.getJSONObject("request_associations").has("request_initiated_change"));
    }

    @Test
    void aRequesterMayNotSeeAChangeHeIsNotPartOf() throws Exception {
        Long wo = request(false);
        assertEquals("api.validation.unauthorised", summary("requester", "operation=change&woID=" + wo + "&module=request_initiated_change")
                .getJSONObject("result").getString("error"));
        assertFalse(summary("requester", "operation=summary&woID=" + wo).getJSONObject("result").getJSONObject("request_associations").has("request_initiated_change"));
        assertEquals("[1,2]", summary("technician", "operation=visibleRequests&ids=1,2,999999").getJSONArray("result").toString());
    }
}
