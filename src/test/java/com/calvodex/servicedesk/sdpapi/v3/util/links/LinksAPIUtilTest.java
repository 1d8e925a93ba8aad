/*
 * Checks the link and menu lists that LinksAPIUtil builds for requests. It calls the methods
 * directly and also serves /requests/<id>/_links in-process through TestServer.serve. The
 * technician credential is set once for the class, because serve takes its user id from it. Links
 * are compared through names, which flattens each link to its name and method. One test changes
 * the status of request 2 and restores it in a finally block, because the other test expects
 * request 2 to be on hold.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import static com.calvodex.servicedesk.server.TestServer.row;
import static com.calvodex.servicedesk.server.TestServer.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The links of requests 1 (open) and 2 (on hold) through /requests/<id>/_links. */
class LinksAPIUtilTest {

    @BeforeAll
    static void signIn() throws Exception {
        Database.open();
        AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
    }

    /**
     * Joins each link's name and method with a space, so a link named edit with method put gives
     * "edit put". A link missing either key makes getString throw.
     */
    private static List<String> names(JSONArray links) {
        List<String> names = new ArrayList<>();
        for (Object link : links) {
            names.add(((JSONObject) link).getString("name") + " " + ((JSONObject) link).getString("method"));
        }
        return names;
    }

    @Test
    void aTechnicianMayEditAndDeleteHisOwnNoteOnly() throws Exception {
        // A note by user 2 on request 1. Its NOTESID is generated on add and read from the
        // returned data object.
        Object note = TestServer.add(TestServer.row("WorkOrderNotes", "WORKORDERID", 1L, "USERID", 2L, "NOTESTEXT", "Called", "NOTESDATE", 1700000000000L))
                .getFirstValue("WorkOrderNotes", "NOTESID");
        // Asked as user 2, the note's author: the flag true gives three links, the flag false only
        // one.
        JSONArray links = LinksAPIUtil.getInstance().getNotesLinksDetails(1L, (Long) note, true, 2L);
        assertEquals(3, links.length(), links.toString());
        assertEquals(1, LinksAPIUtil.getInstance().getNotesLinksDetails(1L, (Long) note, false, 2L).length());
        // A note by user 4 on the same request gives user 2 only one link, even with the flag
        // true.
        Object administrators = TestServer.add(TestServer.row("WorkOrderNotes", "WORKORDERID", 1L, "USERID", 4L, "NOTESTEXT", "Ordered", "NOTESDATE", 1700000000000L))
                .getFirstValue("WorkOrderNotes", "NOTESID");
        assertEquals(1, LinksAPIUtil.getInstance().getNotesLinksDetails(1L, (Long) administrators, true, 2L).length());
    }

    @Test
    void timerLinksFollowTheHoldAndARequesterCannotEditACompletedRequest() throws Exception {
        // Request 1 is running, so it offers stop_timer only; request 2 is on hold, so it offers
        // start_timer only.
        List<String> open = names(serve(EntityOperation.GET, "/requests/1/_links", null).getJSONObject("_links").getJSONArray("links"));
        List<String> held = names(serve(EntityOperation.GET, "/requests/2/_links", null).getJSONObject("_links").getJSONArray("links"));
        assertTrue(open.contains("stop_timer put") && !open.contains("start_timer put"));
        assertTrue(held.contains("start_timer put") && !held.contains("stop_timer put"));

        // Moves request 2 to status 3, which the assertions below expect to count as completed.
        // The finally block puts status 2 back.
        DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), 2L, 0));
        Row row = states.getRow("WorkOrderStates");
        row.set("STATUSID", 3L);
        states.updateRow(row);
        DataAccess.update(states);
        try {
            DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 2L, 0));
            // Merging the states row after the update carries the new status into the data object
            // passed below.
            woDO.merge(DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), 2L, 0)));
            // User 3 is the requester of the requests in this data, as TestServer.request also
            // uses REQUESTERID 3.
            JSONArray links = LinksAPIUtil.getInstance().getRequestLinksDetails(2L, false, 3L, woDO, null);
            // If no edit link exists, indexOf gives -1 and getJSONObject throws, so a missing link
            // fails the test as well.
            JSONObject edit = links.getJSONObject(names(links).indexOf("edit put"));
            assertEquals("request_completed", edit.getString("disabled_reason"));
            assertFalse(names(links).contains("tasks get"));
        } finally {
            row.set("STATUSID", 2L);
            states.updateRow(row);
            DataAccess.update(states);
        }
    }

    @Test
    void requestMenusCarryTheirPageAndAppAndTheToolsOfTheIntegratedProduct() throws Exception {
        // Adds two request menus, one loading an HTML page and tied to an app and one asking for
        // tools, plus the integration product name that the tools menu draws on.
        TestServer.add(row("CustomMenu", "MODULE", "Request", "NAME", "Inventory", "DESCRIPTION", "Open the inventory", "HTML_LOAD", "inventory.html",
                        "HTML_FOUND", true, "SERVICEID", 7L, "APP_NAME", "Assets"),
                row("CustomMenu", "MODULE", "Request", "NAME", "Tools", "DESCRIPTION", "Workstation tools", "DC_TOOLS", true),
                row("GlobalConfig", "CATEGORY", "DC_INTEGRATION", "PARAMETER", "PRODUCT_NAME", "PARAMVALUE", "Patch Manager Plus"));
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 1L, 0));
        JSONArray menus = LinksAPIUtil.getInstance().getRequestMenuDetails(null, true, 2L, woDO);
        assertEquals(2, menus.length());
        // The menus' order is not relied on; each is picked out by name.
        JSONObject inventory = menus.getJSONObject(0).getString("name").equals("Inventory") ? menus.getJSONObject(0) : menus.getJSONObject(1);
        JSONObject tools = menus.getJSONObject(0) == inventory ? menus.getJSONObject(1) : menus.getJSONObject(0);
        assertEquals("inventory.html", inventory.getString("html_load"));
        assertTrue(inventory.getBoolean("is_file_exist"));
        assertEquals("Assets 7", inventory.getJSONObject("app").getString("name") + " " + inventory.getJSONObject("app").getLong("id"));
        // The tools menu carries three options, the third being Wake on LAN.
        assertEquals(3, tools.getJSONArray("options").length());
        assertEquals("Wake on LAN", tools.getJSONArray("options").getJSONObject(2).getString("display_value"));
    }
}
