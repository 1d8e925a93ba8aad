package com.adventnet.servicedesk.change.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/** The change list view: its cells and which columns each user and view gets. */
class ChangeListTransformerTest {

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

    private static JSONObject view(String login, String query) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/views/ChangeList" + query).openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static List<String> columns(JSONObject view) {
        List<String> names = new ArrayList<>();
        JSONArray columns = view.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            names.add(columns.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    void cellsCarryCountsLinksAndRoleHeaders() throws Exception {
        JSONObject view = view("administrator", "");
        JSONObject change = view.getJSONArray("rows").getJSONObject(0);
        assertEquals("1", change.getJSONObject("PROBLEMS").getString("VALUE"));
        assertTrue(change.getJSONObject("TASKS").getString("VALUE").contains("<em>1/1</em>"));
        assertEquals("/ui/changes?entity_id=1&mode=detail", change.getJSONObject("TITLE").getString("LINK"));
        JSONObject notes = change.getJSONObject("Notes");
        assertEquals("/", notes.getString("LINK"));
        assertTrue(notes.getString("LINK_ATTR").contains("data-handler=\"showConversationInDialog("));
        assertTrue(columns(view).contains("Edit"));
        assertTrue(view.getJSONArray("columns").toString().contains("\"header\":\"Change Owner\""));
    }

    @Test
    void editAndNotesColumnsFollowRightsAndTrash() throws Exception {
        List<String> technician = columns(view("technician", ""));
        assertTrue(!technician.contains("Edit") && technician.contains("Notes"), technician.toString());
        List<String> trash = columns(view("administrator", "?trashView=true"));
        assertTrue(!trash.contains("Edit") && !trash.contains("Notes"), trash.toString());
    }
}
