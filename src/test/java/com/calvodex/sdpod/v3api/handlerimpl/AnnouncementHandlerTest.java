package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The announcements API (seed announcements 1-6; the requester is in user group 1). */
class AnnouncementHandlerTest {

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

    private static JSONObject get(String user, String path, String inputData) throws Exception {
        String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/api/v3" + path + query).openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        int status = con.getResponseCode();
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static List<Long> ids(JSONObject list) {
        List<Long> ids = new ArrayList<>();
        JSONArray records = list.optJSONArray("announcements");
        for (int i = 0; records != null && i < records.length(); i++) {
            ids.add(records.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    @Test
    void requestersSeePublicAnnouncementsOfNoGroupOrOfTheirGroups() throws Exception {
        assertEquals(List.of(1L, 3L, 4L, 5L), ids(get("requester", "/announcements", null)));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), ids(get("technician", "/announcements", null)));
        assertEquals("New expense tool", get("requester", "/announcements/3", null).getJSONObject("announcement").getString("title"));
        JSONObject hidden = get("requester", "/announcements/6", null).getJSONObject("response_status");
        assertEquals(4001, hidden.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void filtersSelectByShowingTime() throws Exception {
        String filter = "{\"list_info\":{\"filter_by\":{\"name\":\"%s\"}}}";
        assertEquals(List.of(4L), ids(get("requester", "/announcements", String.format(filter, "already_shown"))));
        assertEquals(List.of(1L, 3L), ids(get("requester", "/announcements", String.format(filter, "currently_showing"))));
        assertEquals(List.of(5L), ids(get("requester", "/announcements", String.format(filter, "to_be_shown"))));
        assertEquals(List.of(1L, 3L, 4L, 5L), ids(get("requester", "/announcements", String.format(filter, "unknown"))));
    }

    @Test
    void technicianNeedsTheViewRoleAndActionMetainfoHidesReadOnlyFields() throws Exception {
        Criteria role = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), 2L, 0).and(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), 33L, 0));
        DataAccess.delete(role);
        try {
            assertEquals(4002, get("technician", "/announcements/1", null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        } finally {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("SDAuthorizedRole");
            row.set("ACCOUNT_ID", 2L);
            row.set("ROLE_ID", 33L);
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
        assertTrue(get("technician", "/announcements/1", null).has("announcement"));
        JSONObject fields = get("administrator", "/announcements/_metainfo", "{\"for\":\"sdp_action\"}").getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(fields.has("title"));
        assertFalse(fields.has("id") || fields.has("has_user_group") || fields.has("created_time"));
    }
}
