/*
 * Exercises the widget API over HTTP as the seeded administrator, technician and requester: who
 * may read, add, rename and delete widgets, which widgets each user lists, support-group choices
 * per site, public widgets on the project home, and the counts behind table graphs and widget
 * data. Several tests first insert rows with exec or TestServer.add (a dashboard, a project role,
 * group OLA and queue records, custom field values, a custom filter) and then call the API. The
 * project-role row is removed in a finally block so that it cannot change the rights seen by other
 * tests. ids turns a widget listing into its widget ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.api;
import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.request;
import static com.calvodex.servicedesk.server.TestServer.row;
import static com.calvodex.servicedesk.server.TestServer.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Dashboard widgets through the API of a running server. */
@ExtendWith(TestServer.class)
class WidgetEntityHandlerTest {

    @Test
    void widgetRightsFollowOwnerDashboardAndSharing() throws Exception {
        // Seeded widget 102 is readable by the technician and refused to the administrator with
        // 4002; widget 101 is readable by the technician.
        assertEquals(2000, statusCode(api("GET", "technician", "/widgets/102", null)));
        assertEquals(4002, statusCode(api("GET", "administrator", "/widgets/102", null)));
        assertEquals(2000, statusCode(api("GET", "technician", "/widgets/101", null)));

        // A dashboard owned by the technician, user 2, to add widgets to.
        exec("INSERT INTO DashboardDetails (DASHBOARDID, DASHBOARDNAME, OWNERID) VALUES (900401, 'Mine', 2)");
        String shared = "{\"widget\": {\"name\": \"Shared\", \"module\": \"request\", \"dashboard_id\": \"900401\", \"share_info\": {\"share_type\": \"Shared\", \"shared_to\": [{\"id\": 1}]}}}";
        // Sharing to user 1 is refused with 4002, and so is the same widget with the unknown
        // module "nothing".
        assertEquals(4002, statusCode(api("POST", "technician", "/widgets", shared)));
        assertEquals(4002, statusCode(api("POST", "technician", "/widgets", shared.replace("\"request\"", "\"nothing\""))));
        // A private widget on the technician's own dashboard is accepted.
        JSONObject added = api("POST", "technician", "/widgets", "{\"widget\": {\"name\": \"Private\", \"module\": \"request\", \"dashboard_id\": \"900401\"}}");
        long id = added.getJSONObject("widget").getLong("id");
        assertEquals(2L, exec("SELECT OWNERID FROM Widget WHERE WIDGETID = ?", id));
        // The add is written to the user audit log under category widget with the widget's name as
        // INFO.
        assertEquals("ADD", exec("SELECT OPERATION FROM UserAuditLog WHERE CATEGORY = 'widget' AND INFO = 'Private'"));
        assertEquals("Renamed", api("PUT", "technician", "/widgets/" + id, "{\"widget\": {\"name\": \"Renamed\", \"dashboard_id\": \"900401\"}}").getJSONObject("widget").getString("name"));
        // The administrator may not delete the technician's widget; its owner may.
        assertEquals(4002, statusCode(api("DELETE", "administrator", "/widgets/" + id, null)));
        assertEquals(2000, statusCode(api("DELETE", "technician", "/widgets/" + id, null)));
    }

    @Test
    void listShowsTheWidgetsTheUserMayGet() throws Exception {
        List<Long> administrators = ids(api("GET", "administrator", "/widgets", null));
        // The administrator's list holds 101 but not 102, while the technician's holds 102,
        // matching the read rights above.
        assertTrue(administrators.contains(101L) && !administrators.contains(102L), administrators.toString());
        assertTrue(ids(api("GET", "technician", "/widgets", null)).contains(102L));
    }

    @Test
    void supportGroupChoicesAreThoseOfTheSiteGiven() throws Exception {
        // Site 1's support groups include Network; site 900 has none, which gives an empty array
        // rather than an error.
        JSONArray groups = api("GET", "technician", "/widgets/support_group/_allowed_values", "{\"site\": {\"id\": 1}}").getJSONArray("support_group");
        assertTrue(groups.toString().contains("\"Network\""), groups.toString());
        assertEquals(0, api("GET", "technician", "/widgets/support_group/_allowed_values", "{\"site\": {\"id\": 900}}").getJSONArray("support_group").length());
    }

    /**
     * Collects the id of each widget in the "widgets" array, in listed order.
     */
    private static List<Long> ids(JSONObject list) {
        List<Long> ids = new ArrayList<>();
        for (Object widget : list.getJSONArray("widgets")) {
            ids.add(((JSONObject) widget).getLong("id"));
        }
        return ids;
    }

    @Test
    void projectAdminsPlacePublicWidgetsOnTheProjectHome() throws Exception {
        // Format string taking is_public and share_type, for a widget placed on dashboard 2.
        String widget = "{\"widget\": {\"name\": \"Projects\", \"module\": \"request\", \"dashboard_id\": \"2\", \"is_public\": %s, \"share_info\": {\"share_type\": \"%s\", \"shared_to\": []}}}";
        assertEquals(4002, statusCode(api("POST", "technician", "/widgets", String.format(widget, "true", "Public"))));
        // Gives user 2 project role 1.
        TestServer.add(row("SDUserProjectRoles", "USERID", 2L, "PROJECTROLEID", 1L));
        try {
            // Even with the role, a private widget is refused; only the public one is accepted.
            assertEquals(4002, statusCode(api("POST", "technician", "/widgets", String.format(widget, "false", "Private"))));
            JSONObject added = api("POST", "technician", "/widgets", String.format(widget, "true", "Public"));
            assertEquals(2000, statusCode(added));
            // The accepted public widget comes back with an empty dashboard_id instead of the
            // requested 2.
            assertEquals("", added.getJSONObject("widget").get("dashboard_id"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), 2L, 0));
        }
    }

    @Test
    void widgetDataCountsRequests() throws Exception {
        long onHold = request(900401, 2, null);
        // Searched by id and grouped by status, the requester counts one request whose group is
        // named On Hold.
        JSONObject data = api("GET", "requester", "/widgets/_table_graph_data", "{\"table_graph_data\": {\"module\": \"request\", \"group_by\": \"status\","
                + " \"search_criteria\": [{\"field\": \"id\", \"condition\": \"is\", \"value\": " + onHold + "}]}}").getJSONObject("table_graph_data");
        assertEquals(1, data.getInt("total"));
        assertEquals("On Hold", data.getJSONArray("data").getJSONObject(0).get("name"));
        // Grouping by the unknown field colour is refused with 4001.
        assertEquals(4001, statusCode(api("GET", "requester", "/widgets/_table_graph_data", "{\"table_graph_data\": {\"group_by\": \"colour\"}}")));

        // Makes the request a violated OLA entry of queue 2's current group, puts it in queue 2
        // and gives it to user 2 so the technician's scope includes it.
        exec("INSERT INTO WO_Group_OLA_Info (WORKORDERID, QUEUEID, IS_CURRENT_GROUP, IS_VIOLATED) VALUES (?, 2, TRUE, TRUE)", onHold);
        exec("INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, 2, 0)", onHold);
        exec("UPDATE WorkOrderStates SET OWNERID = 2 WHERE WORKORDERID = ?", onHold); // in the technician's scope
        // Widget 6's data includes a group named Network; the requester is refused this widget
        // with 4002.
        JSONArray violated = api("GET", "technician", "/widgets/6/_widget_data", "{}").getJSONObject("widget_data").getJSONArray("data");
        assertTrue(violated.toString().contains("\"name\":\"Network\""), violated.toString());
        assertEquals(4002, statusCode(api("GET", "requester", "/widgets/6/_widget_data", "{}")));
        assertEquals("status", api("GET", "technician", "/widgets/1/_widget_data", "{}").getJSONObject("widget_data").get("group_by"));
    }

    @Test
    void widgetCountsTheCallersRequestListWithItsSearch() throws Exception {
        // Two requests get the custom value 'Counted', but only 900403 is then given to the
        // technician, and the total counted for him is 1.
        for (long id : new long[] {request(900402, 1, null), request(900403, 1, null)}) {
            exec("INSERT INTO WorkOrder_Fields (WORKORDERID, UDF_CHAR1) VALUES (?, 'Counted')", id);
        }
        exec("UPDATE WorkOrderStates SET OWNERID = 2 WHERE WORKORDERID = 900403");
        // Searches the API field udf_singleline_1 for the value written into UDF_CHAR1.
        String search = "{\"table_graph_data\": {\"search_criteria\": [{\"field\": \"udf_singleline_1\", \"condition\": \"is\", \"value\": \"Counted\"}]}}";
        assertEquals(1, api("GET", "technician", "/widgets/_table_graph_data", search).getJSONObject("table_graph_data").getInt("total"));
    }

    @Test
    void requesterListViewFiltersOfTheFirstPage() throws Exception {
        // A custom request filter named Shop views, created by user 1 with SCOPEID 2.
        exec("INSERT INTO CustomFilterDetails (FILTERID, FILTERMODULE, FILTERNAME, INTERNALNAME, CREATEDBY, SCOPEID) VALUES (900401, 'request', 'Shop views', 'Shop_Requester', 1, 2)");
        // Searched by name, the requester gets this one filter, displayed with the suffix "
        // (User)".
        JSONArray filters = api("GET", "requester", "/widgets/_get_request_user_filters", "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"is\", \"value\": \"Shop views\"}}}")
                .getJSONArray("request_user_filters");
        assertEquals(1, filters.length());
        assertEquals("Shop views (User)", filters.getJSONObject(0).get("display_name"));
        // Starting at index 2, the list of request user filters is empty.
        assertEquals(0, api("GET", "requester", "/widgets/_get_request_user_filters", "{\"list_info\": {\"start_index\": 2}}").getJSONArray("request_user_filters").length());
        // The seed's requester views are the system user's (user 1), those the handler reads.
        String seeded = api("GET", "requester", "/widgets/_get_request_user_filters", "{\"list_info\": {}}").getJSONArray("request_user_filters").toString();
        assertTrue(seeded.contains("\"All_Requests_Requester\"") && seeded.contains("\"All_Pending_Requester\""), seeded);
    }
}
