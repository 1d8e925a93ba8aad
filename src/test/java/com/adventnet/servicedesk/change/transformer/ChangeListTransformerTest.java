/*
 * Runs the ChangeList view through the running test server as different logins and inspects the
 * returned JSON. The JSON carries a "rows" array of cells keyed by column and a "columns" array of
 * column descriptors. The tests check the cell contents, that a requester sees only the changes he
 * takes part in, and that the Edit and Notes columns depend on rights and on the trash view.
 */
package com.adventnet.servicedesk.change.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.calvodex.servicedesk.server.TestServer;

/** The change list view: its cells and which columns each user and view gets. */
@ExtendWith(TestServer.class)
class ChangeListTransformerTest {

    private static JSONObject view(String login, String query) throws Exception {
        // The query string is appended as given, so an empty string asks for the default view.
        return TestServer.get(login, "/views/ChangeList" + query);
    }

    /**
     * Collects the "name" of each column descriptor in display order.
     */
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
        // The first row is change 1, as its detail link shows.
        JSONObject change = view.getJSONArray("rows").getJSONObject(0);
        assertEquals("1", change.getJSONObject("PROBLEMS").getString("VALUE"));
        assertTrue(change.getJSONObject("TASKS").getString("VALUE").contains("<em>1/1</em>"));
        assertEquals("/ui/changes?entity_id=1&mode=detail", change.getJSONObject("TITLE").getString("LINK"));
        JSONObject notes = change.getJSONObject("Notes");
        // The Notes cell links to "/" and opens its dialog through the handler in LINK_ATTR.
        assertEquals("/", notes.getString("LINK"));
        assertTrue(notes.getString("LINK_ATTR").contains("data-handler=\"showConversationInDialog("));
        assertTrue(columns(view).contains("Edit"));
        // The serialized column list must contain this exact header text for the owner column.
        assertTrue(view.getJSONArray("columns").toString().contains("\"header\":\"Change Owner\""));
    }

    @Test
    void aRequesterSeesTheChangesHeTakesPartIn() throws Exception {
        // This change is initiated and owned by user 1, so the requester takes no part in it.
        Object other = TestServer.add(TestServer.row("ChangeDetails", "TITLE", "Move the printers", "INITIATORID", 1L, "TECHNICIANID", 1L, "SITEID", 1L))
                .getFirstValue("ChangeDetails", "CHANGEID");
        List<String> requesters = changeIds(view("requester", ""));
        assertTrue(requesters.contains("1") && !requesters.contains(other.toString()), requesters.toString());
        assertTrue(changeIds(view("administrator", "")).contains(other.toString()));
    }

    /**
     * Reads the CHANGEID cell of every row as a string.
     */
    private static List<String> changeIds(JSONObject view) {
        List<String> ids = new ArrayList<>();
        for (Object row : view.getJSONArray("rows")) {
            ids.add(((JSONObject) row).getJSONObject("CHANGEID").getString("VALUE"));
        }
        return ids;
    }

    @Test
    void editAndNotesColumnsFollowRightsAndTrash() throws Exception {
        List<String> technician = columns(view("technician", ""));
        // The technician lacks the edit right but keeps the Notes column.
        assertTrue(!technician.contains("Edit") && technician.contains("Notes"), technician.toString());
        // In the trash view even the administrator gets neither column.
        List<String> trash = columns(view("administrator", "?trashView=true"));
        assertTrue(!trash.contains("Edit") && !trash.contains("Notes"), trash.toString());
    }
}
