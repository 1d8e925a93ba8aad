/*
 * Lists and reads announcements through the API as requester, technician and administrator, using
 * the seed data. The ids helper turns each list reply into ids in reply order, so each assertion
 * fixes both the set and the order. The tests cover visibility by user group, filters by showing
 * time, and the view role. One test removes the technician's role and puts it back, so later tests
 * see the seed again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.api;
import static com.calvodex.servicedesk.server.TestServer.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The announcements API (seed announcements 1-6; the requester is in user group 1). */
@ExtendWith(TestServer.class)
class AnnouncementHandlerTest {

    private static List<Long> ids(JSONObject list) {
        List<Long> ids = new ArrayList<>();
        // optJSONArray returns null when the key is missing, so a reply without announcements
        // gives an empty list.
        JSONArray records = list.optJSONArray("announcements");
        for (int i = 0; records != null && i < records.length(); i++) {
            ids.add(records.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    @Test
    void requestersSeePublicAnnouncementsOfNoGroupOrOfTheirGroups() throws Exception {
        assertEquals(List.of(1L, 3L, 4L, 5L), ids(api("GET", "requester", "/announcements", null)));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), ids(api("GET", "technician", "/announcements", null)));
        assertEquals("New expense tool", api("GET", "requester", "/announcements/3", null).getJSONObject("announcement").getString("title"));
        // Announcement 6, which the requester may not see, is answered as an unknown id.
        assertEquals(4001, statusCode(api("GET", "requester", "/announcements/6", null)));
    }

    @Test
    void filtersSelectByShowingTime() throws Exception {
        // Each filter name is put into %s by String.format.
        String filter = "{\"list_info\":{\"filter_by\":{\"name\":\"%s\"}}}";
        assertEquals(List.of(4L), ids(api("GET", "requester", "/announcements", String.format(filter, "already_shown"))));
        assertEquals(List.of(1L, 3L), ids(api("GET", "requester", "/announcements", String.format(filter, "currently_showing"))));
        assertEquals(List.of(5L), ids(api("GET", "requester", "/announcements", String.format(filter, "to_be_shown"))));
        // An unknown filter name is ignored and returns the unfiltered list.
        assertEquals(List.of(1L, 3L, 4L, 5L), ids(api("GET", "requester", "/announcements", String.format(filter, "unknown"))));
    }

    @Test
    void technicianNeedsTheViewRoleAndActionMetainfoHidesReadOnlyFields() throws Exception {
        // Comparator 0 is equality; together the two criteria select only role 33 of account 2.
        Criteria role = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), 2L, 0).and(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), 33L, 0));
        DataAccess.delete(role);
        try {
            assertEquals(4002, statusCode(api("GET", "technician", "/announcements/1", null)));
        } finally {
            // The role is restored even when the assertion fails, so other tests keep the seeded
            // role.
            TestServer.add(TestServer.row("SDAuthorizedRole", "ACCOUNT_ID", 2L, "ROLE_ID", 33L));
        }
        assertTrue(api("GET", "technician", "/announcements/1", null).has("announcement"));
        // For sdp_action the metainfo lists only editable fields; read-only ones such as id and
        // created_time are left out.
        JSONObject fields = api("GET", "administrator", "/announcements/_metainfo", "{\"for\":\"sdp_action\"}").getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(fields.has("title"));
        assertFalse(fields.has("id") || fields.has("has_user_group") || fields.has("created_time"));
    }
}
