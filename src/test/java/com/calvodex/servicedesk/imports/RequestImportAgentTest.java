/*
 * Imports a three-row CSV through ProcessMappedFields with a RequestImportAgent, then reads each
 * added request back through the v3 API to check how fields and times were stored. The Properties
 * map each request field name to a CSV column header. The result JSON lists the ids of added
 * requests and the row numbers of failed ones, and the test reads both.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/** Requests imported from spreadsheet rows with the request import agent. */
class RequestImportAgentTest {

    @BeforeAll
    static void open() throws Exception {
        Database.open();
    }

    @Test
    void rowsBecomeRequestsWithConsistentTimes() throws Exception {
        // Row one has a quoted two-line detail and a completion time before its creation time. Row
        // two names a requester that does not exist. Row three is Cancelled and gives its date
        // only in dd-MMM-yyyy form.
        String csv = "Title,Details,By,State,Created,Completed\n"
                + "Old jam,\"Paper jam\non floor 2\",Requester,Closed,2026-01-10 09:00,2026-01-09 10:00\n"
                + "Dropped,Nothing,Nobody Known,Closed,2026-02-01 09:00,\n"
                + "Withdrawn,Never mind,Requester,Cancelled,01-Feb-2026,\n";
        Properties mappings = new Properties();
        for (String[] m : new String[][] {{"subject", "Title"}, {"description", "Details"}, {"requester", "By"}, {"status", "State"}, {"created_time", "Created"},
            {"completed_time", "Completed"}}) {
            mappings.setProperty(m[0], m[1]);
        }
        JSONObject result = new ProcessMappedFields().process(new RequestImportAgent("request"), csv, mappings, 1L);
        assertEquals(2, result.getJSONArray("added").length());
        // Two rows are added, and the failed entry reports row 2, the row with the unknown
        // requester.
        assertEquals(2, result.getJSONArray("failed").getJSONObject(0).getInt("row"));

        JSONObject old = get(result.getJSONArray("added").getLong(0));
        // The newline inside the quoted CSV field is stored as a <br> in the description.
        assertEquals("Paper jam<br>on floor 2", old.getString("description"));
        // The completion time, earlier than creation in the CSV, is stored equal to the creation
        // time, and the resolved time follows it. The responded time stays 0.
        long created = old.getJSONObject("created_time").getLong("value");
        assertEquals(created, old.getJSONObject("completed_time").getLong("value"));
        assertEquals(created, old.getJSONObject("resolved_time").getLong("value"));
        assertEquals(0L, old.getJSONObject("responded_time").getLong("value"));
        JSONObject withdrawn = get(result.getJSONArray("added").getLong(1));
        // A Cancelled status from the sheet ends up as Open.
        assertEquals("Open", withdrawn.getJSONObject("status").getString("name"));
        // In the help desk's date format (GlobalConfig DATE_FORMAT dd-MMM-yyyy).
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse("01-Feb-2026").getTime(), withdrawn.getJSONObject("created_time").getLong("value"));
    }

    private static JSONObject get(long id) throws Exception {
        // Runs a GET as user 1 with no bean and unwraps the response data as the request's JSON.
        return (JSONObject) SDPAPIUtil.invokeAPICall("request", id, EntityOperation.GET, (com.calvodex.sdpod.v3api.bean.EntityBeanObject) null, null, null, Boolean.TRUE, 1L,
                Boolean.FALSE, null).er.getData();
    }
}
