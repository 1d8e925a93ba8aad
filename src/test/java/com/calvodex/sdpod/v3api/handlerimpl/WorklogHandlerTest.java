package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request worklogs and the mail parser settings through the API. */
class WorklogHandlerTest {

    private static final long START = 1700000000000L;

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

    private static JSONObject call(String login, String method, String path, String inputData) throws Exception {
        String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/api/v3" + path + query).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.UTF_8)));
        int status = con.getResponseCode();
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int failure(JSONObject reply) {
        return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    private static long request(String title) throws Exception {
        Row wo = new Row("WorkOrder");
        wo.set("TITLE", title);
        wo.set("CREATEDTIME", START);
        wo.set("HELPDESKID", 1L);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", wo.get("WORKORDERID"));
        states.set("STATUSID", 1L);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(wo);
        dobj.addRow(states);
        DataAccessUtil.getInstance().add(dobj);
        return (Long) wo.get("WORKORDERID");
    }

    private static String worklog(String fields) {
        return "{\"request_worklog\":{\"owner\":{\"id\":2}," + fields + "}}";
    }

    @Test
    void worklogAddedWithDerivedTimesTemplateAndFirstResponse() throws Exception {
        long id = request("Worklog first response");
        JSONObject added = call("technician", "POST", "/requests/" + id + "/worklogs", worklog("\"description\":\"Cleaned<br/>the <b>drum</b>\","
                + "\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2,\"minutes\":30},\"other_cost\":5,\"mark_first_response\":true"))
                .getJSONObject("request_worklog");
        assertEquals(START + 9000000L, added.getJSONObject("end_time").getLong("value"));
        assertEquals("Cleaned<br />the drum", added.getString("short_description"));
        assertEquals("Default worklog", added.getJSONObject("template").getString("name"));
        assertEquals(5, added.getDouble("total_cost"));
        assertTrue(call("technician", "GET", "/requests/" + id, null).getJSONObject("request").has("responded_time"));

        Row template = new Row("TemplateDefinition");
        template.set("NAME", "Onsite visit");
        template.set("ENTITY_ID", 10L);
        template.set("TEMPLATEJSON", "{\"description\":\"Onsite visit\",\"other_cost\":20}");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(template);
        DataAccessUtil.getInstance().add(dobj);
        JSONObject fromTemplate = call("technician", "POST", "/requests/" + id + "/worklogs", worklog("\"template\":{\"id\":" + template.get("TEMPLATE_ID")
                + "},\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 3600000L) + "},\"time_spent\":{\"hours\":1}")).getJSONObject("request_worklog");
        assertEquals("Onsite visit", fromTemplate.getString("description"));
        assertEquals(20, fromTemplate.getDouble("other_cost"));

        JSONObject summary = call("technician", "GET", "/requests/" + id + "/worklogs/_summary", null).getJSONObject("worklog_summary");
        assertEquals(2, summary.getInt("count"));
        assertEquals(3, summary.getJSONObject("time_spent").getInt("hours"));
        assertEquals(30, summary.getJSONObject("time_spent").getInt("minutes"));
    }

    @Test
    void timeRulesOfWorklogs() throws Exception {
        long id = request("Worklog times");
        String path = "/requests/" + id + "/worklogs";
        assertEquals(4001, failure(call("technician", "POST", path, worklog("\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 45000L) + "}"))));
        assertEquals(4012, failure(call("technician", "POST", path, "{\"request_worklog\":{\"time_spent\":{\"hours\":1}}}")));
        JSONObject spent = call("technician", "GET", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + START + "},\"end_time\":{\"value\":" + (START + 5400000L) + "}"));
        assertEquals(30, spent.getJSONObject("worklog").getJSONObject("time_spent").getInt("minutes"));
        assertEquals(4001, failure(call("technician", "GET", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + (START + 1) + "},\"end_time\":{\"value\":" + START + "}"))));
        assertEquals(4012, failure(call("technician", "GET", path + "/_get_time_spent", worklog("\"start_time\":{\"value\":" + START + "}"))));

        long worklogId = call("technician", "POST", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":2}"))
                .getJSONObject("request_worklog").getLong("id");
        JSONObject updated = call("technician", "PUT", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":1,\"minutes\":15}}}")
                .getJSONObject("request_worklog");
        assertEquals(START + 4500000L, updated.getJSONObject("end_time").getLong("value"));
        assertEquals(4001, failure(call("technician", "PUT", path + "/" + worklogId, "{\"request_worklog\":{\"time_spent\":{\"hours\":0}}}")));
    }

    @Test
    void costFieldsOnlyForThoseWhoMaySeeCosts() throws Exception {
        long id = request("Worklog costs");
        String path = "/requests/" + id + "/worklogs";
        call("technician", "POST", path, worklog("\"start_time\":{\"value\":" + START + "},\"time_spent\":{\"hours\":1},\"other_cost\":7"));
        String costs = "{\"list_info\":{\"fields_required\":[\"owner_cost\",\"total_cost\"]}}";
        JSONObject seenByTechnician = call("technician", "GET", path, costs).getJSONArray("worklogs").getJSONObject(0);
        assertFalse(seenByTechnician.has("total_cost"));
        assertEquals(7, call("administrator", "GET", path, costs).getJSONArray("worklogs").getJSONObject(0).getDouble("total_cost"));
        String search = "{\"list_info\":{\"search_criteria\":{\"field\":\"total_cost\",\"condition\":\"is\",\"value\":7}}}";
        assertEquals(4001, failure(call("technician", "GET", path, search)));
        assertEquals(1, call("administrator", "GET", path, search).getJSONArray("worklogs").length());
        JSONObject meta = call("technician", "GET", path + "/_metainfo", "{\"for\":\"form\"}").getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(meta.has("owner_cost"));
        assertEquals(2, meta.getJSONObject("owner").getJSONObject("default_value").getLong("id"));
        assertEquals(4002, failure(call("requester", "GET", path, null)));
    }

    @Test
    void mailParserSettingsChecked() throws Exception {
        String path = "/zia_parsers/1";
        assertEquals(4001, failure(call("administrator", "PUT", path, "{\"zia_parser\":{\"subject\":\"EMAIL command\"}}")));
        JSONObject refused = call("administrator", "PUT", path, "{\"zia_parser\":{\"excluded_actions\":\"add_note,<fly>\"}}");
        assertEquals("Unsupported actions - &lt;fly&gt;", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals(4001, failure(call("administrator", "PUT", path, "{\"zia_parser\":{\"included_fields\":\"subject,id\"}}")));
        JSONObject saved = call("administrator", "PUT", path, "{\"zia_parser\":{\"excluded_actions\":\"add_note, close_request\",\"included_fields\":\"subject\",\"enabled\":true}}")
                .getJSONObject("zia_parser");
        assertEquals("add_note,close_request", saved.getString("excluded_actions"));
        assertTrue(saved.getBoolean("enabled"));
        long other = call("administrator", "POST", "/zia_parsers", "{\"zia_parser\":{\"moduleid\":2,\"subject\":\"Parse change\"}}").getJSONObject("zia_parser").getLong("id");
        assertEquals(4004, failure(call("administrator", "PUT", "/zia_parsers/" + other, "{\"zia_parser\":{\"enabled\":true}}")));
        JSONObject nothing = call("administrator", "PUT", path, "{\"zia_parser\":{\"included_fields\":\"\",\"excluded_actions\":\"add_request,edit_request,close_request,pickup_request,add_note\"}}");
        assertFalse(nothing.getJSONObject("zia_parser").getBoolean("enabled"));
        assertEquals(4002, failure(call("technician", "PUT", path, "{\"zia_parser\":{\"enabled\":true}}")));
    }
}
