/*
 * Calls the REST API over HTTP as different users and checks replies, status codes and
 * permissions. The call helper uses the administrator and adds the HTTP status to the reply JSON,
 * while TestServer.api covers the other users. The tests cover nested subcategory and category
 * data, a feature limited to the web client, unknown or misplaced ids, paths with empty ids, and
 * which requests a requester or technician may read or change.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.servicedesk.server.TestServer;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The extension supplies the running server and the seeded users that every call uses.
 */
@ExtendWith(TestServer.class)
class APIServletTest {

    /** Calls the API as the administrator; the reply JSON gets the HTTP status as "http". */
    private static JSONObject call(String method, String path, JSONObject inputData, boolean webClient) throws Exception {
        // The input data goes into the path, so no body is sent, whatever the method.
        HttpURLConnection con = TestServer.open(method, "administrator", TestServer.apiPath(path, inputData), null);
        if (webClient) {
            // This header marks the call as coming from the web client, which worklog templates
            // require.
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        }
        // Reading the body before the status works for error replies as well, and "http" is added
        // to the parsed reply.
        return new JSONObject(TestServer.body(con)).put("http", con.getResponseCode());
    }

    private static JSONObject listInfo(String field, Object value) {
        JSONObject condition = new JSONObject().put("field", field).put("condition", "is").put("value", value);
        // get_total_count asks for list_info.total_count in the reply.
        return new JSONObject().put("list_info", new JSONObject().put("search_criteria", condition).put("get_total_count", true));
    }

    @Test
    void itemsAndSubcategoriesWithCategoryUnderAllowedValuesOfARequest() throws Exception {
        JSONObject category = call("GET", "/categories", null, false).getJSONArray("categories").getJSONObject(0);
        JSONObject sub = call("POST", "/subcategories", new JSONObject().put("subcategory",
                new JSONObject().put("name", "Docking").put("category", new JSONObject().put("id", category.getLong("id")))), false);
        assertEquals(201, sub.getInt("http"));
        long subId = sub.getJSONObject("subcategory").getLong("id");
        // Getting the subcategory back returns it with its category.
        assertEquals(category.getString("name"), call("GET", "/subcategories/" + subId, null, false).getJSONObject("subcategory").getJSONObject("category").getString("name"));

        JSONObject item = call("POST", "/items", new JSONObject().put("item",
                new JSONObject().put("name", "USB-C dock").put("subcategory", new JSONObject().put("id", subId))), false);
        assertEquals(201, item.getInt("http"));
        // The filter on subcategory.id returns exactly the one new item.
        JSONArray items = call("GET", "/items", listInfo("subcategory.id", subId), false).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Docking", items.getJSONObject(0).getJSONObject("subcategory").getString("name"));
        // A subcategory reached by a request's item field carries its category; elsewhere not.
        assertFalse(items.getJSONObject(0).getJSONObject("subcategory").has("category"));
        JSONObject values = call("GET", "/requests/item/_allowed_values", listInfo("name", "USB-C dock"), false);
        // Through the request's allowed values, the item's subcategory brings its category id, the
        // one from the first call.
        assertEquals(category.getLong("id"), values.getJSONArray("item").getJSONObject(0).getJSONObject("subcategory").getJSONObject("category").getLong("id"));
    }

    @Test
    void worklogTemplatesOnlyForTheWebClient() throws Exception {
        JSONObject refused = call("GET", "/worklog_templates", null, false);
        // Without the web-client header the listing is refused with status code 4002.
        assertEquals(4002, TestServer.statusCode(refused));
        JSONObject list = call("GET", "/worklog_templates", new JSONObject().put("list_info", new JSONObject().put("get_total_count", true)), true);
        // The total count equals the number of rows returned, so the whole list fits on one page.
        assertEquals(list.getJSONArray("worklog_templates").length(), list.getJSONObject("list_info").getInt("total_count"));
    }

    @Test
    void unknownIdAnsweredWithItsErrorCode() throws Exception {
        JSONObject reply = call("GET", "/items/987654", null, false);
        // An unknown id gives HTTP 400, with message 4001 naming the field "id".
        assertEquals(400, reply.getInt("http"));
        JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, message.getInt("status_code"));
        assertEquals("id", message.getString("field"));
    }

    @Test
    void requestWithABlankSubjectIsTitledNotProvided() throws Exception {
        JSONObject reply = call("POST", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "")), false);
        // An empty subject is stored as "Not Provided".
        assertEquals("Not Provided", reply.getJSONObject("request").getString("subject"));
    }

    /** A path with an empty id in it is a wrong URL, to every user. */
    @Test
    void aPathWithAnEmptyIdIsAWrongUrl() throws Exception {
        JSONObject reply = call("GET", "/requests//notes", null, false);
        // A double slash leaves the id empty, which gives 404 with 4007.
        assertEquals(404, reply.getInt("http"));
        assertEquals(4007, TestServer.statusCode(reply));
        assertEquals(4007, TestServer.statusCode(TestServer.api("GET", "requester", "/requests//_history", null)));
        assertEquals(4007, TestServer.statusCode(TestServer.api("GET", "requester", "/requests/2/tasks//worklogs", null)));
        // "/requests/notes" has no id at all and also gives 4007.
        assertEquals(4007, TestServer.statusCode(TestServer.api("GET", "technician", "/requests/notes", null)));
    }

    /** A requester updates his own open request with the fields of his form; not a field it keeps from him, nor his resolved request, nor another's. */
    @Test
    void aRequesterUpdatesHisOwnOpenRequest() throws Exception {
        long open = TestServer.request(88501, 1, null), resolved = TestServer.request(88502, 3, null);
        // Both requests get template 1, whose form sets the fields a requester may edit.
        TestServer.exec("UPDATE WorkOrder SET TEMPLATEID = 1 WHERE WORKORDERID IN (?, ?)", open, resolved);
        JSONObject edit = new JSONObject().put("request", new JSONObject().put("subject", "Kb edited"));
        assertEquals("Kb edited", TestServer.api("PUT", "requester", "/requests/" + open, edit).getJSONObject("request").getString("subject"));
        JSONObject assign = new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 2)));
        // The technician field is outside the requester's form and is refused with 4016.
        assertEquals(4016, TestServer.statusCode(TestServer.api("PUT", "requester", "/requests/" + open, assign)));
        // On the resolved request the same edit is refused with 4002.
        assertEquals(4002, TestServer.statusCode(TestServer.api("PUT", "requester", "/requests/" + resolved, edit)));
        // Once the open request belongs to requester 4, the edit that worked above is refused as
        // well.
        TestServer.exec("UPDATE WorkOrder SET REQUESTERID = 4 WHERE WORKORDERID = ?", open);
        assertEquals(4002, TestServer.statusCode(TestServer.api("PUT", "requester", "/requests/" + open, edit)));
    }

    /** A record by id under a parent that does not hold it answers as an unknown id, its history too. */
    @Test
    void aRecordUnderAnotherParentIsAnUnknownId() throws Exception {
        // The administrator creates a second request so that its note and task belong to a parent
        // other than request 1.
        String other = "/requests/" + call("POST", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "Not 1's")), false).getJSONObject("request").getLong("id");
        long note = call("POST", other + "/notes", new JSONObject().put("request_note", new JSONObject().put("description", "Private").put("show_to_requester", false)), false).getJSONObject("note").getLong("id");
        long task = call("POST", other + "/tasks", new JSONObject().put("request_task", new JSONObject().put("title", "Not 1's")), false).getJSONObject("request_task").getLong("id");
        // The note exists, but not under request 1, so the technician gets 4001 as for an unknown
        // id.
        assertEquals(4001, TestServer.statusCode(TestServer.api("GET", "technician", "/requests/1/notes/" + note, null)));
        // Under the wrong parent the task's history is empty; under its own parent it has the one
        // entry from its creation.
        assertEquals(0, call("GET", "/requests/1/tasks/" + task + "/_history", null, false).getJSONArray("history").length());
        assertEquals(1, call("GET", other + "/tasks/" + task + "/_history", null, false).getJSONArray("history").length());
    }

    /** A conversation by id under a request that does not hold it is an unknown id, to a get, an update and a delete. */
    @Test
    void aConversationUnderAnotherRequestIsAnUnknownId() throws Exception {
        String other = "/requests/" + call("POST", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "Conversing")), false).getJSONObject("request").getLong("id");
        long id = call("POST", other + "/notifications", new JSONObject().put("request_notification", new JSONObject().put("subject", "Not 1's")), false).getJSONObject("notification").getLong("id");
        for (String method : new String[] {"GET", "PUT", "DELETE"}) {
            // The same body is sent with every method. Each answer is 4001, and the method name is
            // added to any failure message.
            assertEquals(4001, TestServer.statusCode(call(method, "/requests/1/notifications/" + id, new JSONObject().put("request_notification", new JSONObject().put("subject", "Changed")), false)), method);
        }
        // The subject is unchanged, so the PUT under request 1 did not write.
        assertEquals("Not 1's", call("GET", other + "/notifications/" + id, null, false).getJSONObject("notification").getString("subject"));
    }

    /** The history of all requests holds only what the caller may read by id: not the administrator's request to the technician, nothing to a requester. */
    @Test
    void theHistoryOfAllRequestsHoldsOnlyWhatTheCallerMayRead() throws Exception {
        // The id is read as a string so it can be compared with each record_id.
        String id = call("POST", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "Kb history")), false).getJSONObject("request").getString("id");
        for (Object record : TestServer.api("GET", "technician", "/requests/_history", null).getJSONArray("history")) {
            assertNotEquals(id, ((JSONObject) record).get("record_id").toString());
        }
        // A requester gets no history of all requests and receives 4002.
        assertEquals(4002, TestServer.statusCode(TestServer.api("GET", "requester", "/requests/_history", null)));
    }

    /** A technician updates, closes or picks up only a request that he may get. */
    @Test
    void aTechnicianUpdatesOnlyARequestHeMayGet() throws Exception {
        String id = call("POST", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "Kb admin")), false).getJSONObject("request").getString("id");
        // The technician cannot get this administrator's request, so both the update and the
        // pickup give 4002.
        assertEquals(4002, TestServer.statusCode(TestServer.api("PUT", "technician", "/requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Kb tech")))));
        assertEquals(4002, TestServer.statusCode(TestServer.api("PUT", "technician", "/requests/" + id + "/_pickup", null)));
        // The subject is still the original one, so the refused update changed nothing.
        assertEquals("Kb admin", call("GET", "/requests/" + id, null, false).getJSONObject("request").getString("subject"));
    }
}
