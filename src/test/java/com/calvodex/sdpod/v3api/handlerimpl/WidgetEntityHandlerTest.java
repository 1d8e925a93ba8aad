package com.calvodex.sdpod.v3api.handlerimpl;

import static com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTaskTest.exec;
import static com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTaskTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dashboard widgets through the API of a running server. */
class WidgetEntityHandlerTest {

    private static ServiceDeskServer server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServiceDeskServer();
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JSONObject api(String method, String path, String user, String inputData) throws Exception {
        String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/api/v3" + path + query).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The status code of the failure (4002 not authorized), or 2000. */
    private static int status(JSONObject reply) {
        Object status = reply.get("response_status");
        JSONObject first = status instanceof JSONArray ? ((JSONArray) status).getJSONObject(0) : (JSONObject) status;
        return first.has("messages") ? first.getJSONArray("messages").getJSONObject(0).getInt("status_code") : first.getInt("status_code");
    }

    @Test
    void widgetRightsFollowOwnerDashboardAndSharing() throws Exception {
        assertEquals(2000, status(api("GET", "/widgets/102", "technician", null)));
        assertEquals(4002, status(api("GET", "/widgets/102", "administrator", null)));
        assertEquals(2000, status(api("GET", "/widgets/101", "technician", null)));

        exec("INSERT INTO DashboardDetails (DASHBOARDID, DASHBOARDNAME, OWNERID) VALUES (900401, 'Mine', 2)");
        String shared = "{\"widget\": {\"name\": \"Shared\", \"module\": \"request\", \"dashboard_id\": \"900401\", \"share_info\": {\"share_type\": \"Shared\", \"shared_to\": [{\"id\": 1}]}}}";
        assertEquals(4002, status(api("POST", "/widgets", "technician", shared)));
        assertEquals(4002, status(api("POST", "/widgets", "technician", shared.replace("\"request\"", "\"nothing\""))));
        JSONObject added = api("POST", "/widgets", "technician", "{\"widget\": {\"name\": \"Private\", \"module\": \"request\", \"dashboard_id\": \"900401\"}}");
        long id = added.getJSONObject("widget").getLong("id");
        assertEquals(2L, exec("SELECT OWNERID FROM Widget WHERE WIDGETID = ?", id));
        assertEquals("ADD", exec("SELECT OPERATION FROM UserAuditLog WHERE CATEGORY = 'widget' AND INFO = 'Private'"));
        assertEquals(4002, status(api("DELETE", "/widgets/" + id, "administrator", null)));
        assertEquals(2000, status(api("DELETE", "/widgets/" + id, "technician", null)));
    }

    @Test
    void projectAdminsPlacePublicWidgetsOnTheProjectHome() throws Exception {
        String widget = "{\"widget\": {\"name\": \"Projects\", \"module\": \"request\", \"dashboard_id\": \"2\", \"is_public\": %s, \"share_info\": {\"share_type\": \"%s\", \"shared_to\": []}}}";
        assertEquals(4002, status(api("POST", "/widgets", "technician", String.format(widget, "true", "Public"))));
        Row role = new Row("SDUserProjectRoles");
        role.set("USERID", 2L);
        role.set("PROJECTROLEID", 1L);
        DataObject roles = DataAccess.constructDataObject();
        roles.addRow(role);
        DataAccess.add(roles);
        try {
            assertEquals(4002, status(api("POST", "/widgets", "technician", String.format(widget, "false", "Private"))));
            JSONObject added = api("POST", "/widgets", "technician", String.format(widget, "true", "Public"));
            assertEquals(2000, status(added));
            assertEquals("", added.getJSONObject("widget").get("dashboard_id"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), 2L, 0));
        }
    }

    @Test
    void widgetDataCountsRequests() throws Exception {
        long onHold = request(900401, 2, null);
        JSONObject data = api("GET", "/widgets/_table_graph_data", "requester", "{\"table_graph_data\": {\"module\": \"request\", \"group_by\": \"status\","
                + " \"search_criteria\": [{\"field\": \"id\", \"condition\": \"is\", \"value\": " + onHold + "}]}}").getJSONObject("table_graph_data");
        assertEquals(1, data.getInt("total"));
        assertEquals("On Hold", data.getJSONArray("data").getJSONObject(0).get("name"));
        assertEquals(4001, status(api("GET", "/widgets/_table_graph_data", "requester", "{\"table_graph_data\": {\"group_by\": \"colour\"}}")));

        exec("INSERT INTO WO_Group_OLA_Info (WORKORDERID, QUEUEID, IS_CURRENT_GROUP, IS_VIOLATED) VALUES (?, 2, TRUE, TRUE)", onHold);
        exec("INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, 2, 0)", onHold);
        JSONArray violated = api("GET", "/widgets/6/_widget_data", "technician", "{}").getJSONObject("widget_data").getJSONArray("data");
        assertTrue(violated.toString().contains("\"name\":\"Network\""), violated.toString());
        assertEquals(4002, status(api("GET", "/widgets/6/_widget_data", "requester", "{}")));
    }

    @Test
    void requesterListViewFiltersOfTheFirstPage() throws Exception {
        exec("INSERT INTO CustomFilterDetails (FILTERID, FILTERMODULE, FILTERNAME, INTERNALNAME, CREATEDBY, SCOPEID) VALUES (900401, 'request', 'Shop views', 'Shop_Requester', 1, 2)");
        JSONArray filters = api("GET", "/widgets/_get_request_user_filters", "requester", "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"is\", \"value\": \"Shop views\"}}}")
                .getJSONArray("request_user_filters");
        assertEquals(1, filters.length());
        assertEquals("Shop views (User)", filters.getJSONObject(0).get("display_name"));
        assertEquals(0, api("GET", "/widgets/_get_request_user_filters", "requester", "{\"list_info\": {\"start_index\": 2}}").getJSONArray("request_user_filters").length());
    }
}
