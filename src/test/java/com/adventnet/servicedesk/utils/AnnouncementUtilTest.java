/*
 * Checks AnnouncementUtil against seed announcements 1 to 6. It covers which announcements a
 * requester may see, the trimmed and full details, the announcement mail, and the system log entry
 * for an edit. The mail test reads the outbox captured once for the class and expects a single
 * file in it. One test inserts a long announcement and deletes it again before its later
 * assertions.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.AnnouncementHandler;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Announcements for requesters, their details, mail and log (seed announcements 1-6). */
class AnnouncementUtilTest {

    private static File outbox;

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
        outbox = TestServer.outbox();
    }

    @Test
    void requesterSeesPublicCurrentAnnouncementsOfHisGroupsUpToTheCount() {
        // The input is unordered and holds 1 twice. The result has no duplicates and is sorted by
        // id, and the passed list itself is cut down to the same ids, so callers see their
        // argument changed.
        ArrayList<Long> ids = new ArrayList<>(Arrays.asList(6L, 1L, 3L, 1L, 2L, 4L, 5L));
        assertEquals(List.of(1L, 3L), AnnouncementUtil.getInstance().getViewableAnnounceIdsForRequester(ids, 10, 3L));
        assertEquals(List.of(1L, 3L), ids);
        // A count of 1 keeps only the lowest viewable id: from 3 and 1, it keeps 1.
        assertEquals(List.of(1L), AnnouncementUtil.getInstance().getViewableAnnounceIdsForRequester(new ArrayList<>(Arrays.asList(3L, 1L)), 1, 3L));
    }

    @Test
    void detailsAreTrimmedTextOrFullWithDates() throws Exception {
        JSONObject trimmed = AnnouncementUtil.getInstance().getAnnouncementDetails(new ArrayList<>(List.of(1L)), true);
        assertEquals("The office is closed on Friday.", trimmed.getJSONObject("key1").getString("description"));
        DataObject longDO = DataAccess.constructDataObject();
        Row longOne = new Row("Announcement");
        longOne.set("TITLE", "Long office note");
        // The message is "office closed " repeated 20 times, 14 characters each, for 280
        // characters inside p tags. The trimmed description drops the tags and keeps the first 200
        // characters, followed by "...".
        longOne.set("MESSAGE", "<p>" + "office closed ".repeat(20) + "</p>");
        longDO.addRow(longOne);
        Long longId = (Long) DataAccess.add(longDO).getFirstValue("Announcement", "ANNOUNCEID");
        String cut = AnnouncementUtil.getInstance().getAnnouncementDetails(new ArrayList<>(List.of(longId)), true).getJSONObject("key" + longId).getString("description");
        assertEquals("office closed ".repeat(20).substring(0, 200) + "...", cut);
        // The long announcement is deleted so that the seed set stays as the other tests expect.
        DataAccess.delete(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), longId, 0));
        JSONObject full = AnnouncementUtil.getInstance().getAnnouncementDetails(new ArrayList<>(List.of(1L, 4L)), false);
        // Announcement 1 has no "to" value and shows "N/A". Announcement 4 must show a real value.
        assertEquals("N/A", full.getJSONObject("key1").getString("to"));
        assertNotEquals("N/A", full.getJSONObject("key4").getString("to"));
        // An unknown id gives null rather than an empty object.
        assertEquals(null, AnnouncementUtil.getInstance().getAnnouncementDetails(new ArrayList<>(List.of(999L)), true));
        // The link carries the announcement id and portal id 1 as query parameters.
        assertTrue(new AnnouncementHandler(Entity.getByName("announcement")).getLink(5L).endsWith("/ui/home?view_type=allAnnouncement&announcementId=5&portal_id=1"));
    }

    @Test
    void announcementIsMailedWithItsValuesAndLogged() throws Exception {
        // A null to_date must appear as "-" in the mail, and the service category names are joined
        // by a comma with no space.
        JSONObject ann = new JSONObject().put("title", "Network down").put("content", "VPN is down.")
                .put("from_date", new JSONObject().put("display_value", "1 Jan")).put("to_date", JSONObject.NULL)
                .put("created_by", new JSONObject().put("name", "Admin")).put("priority", new JSONObject().put("name", "High"))
                .put("announcement_type", new JSONObject().put("name", "Outage"))
                .put("service_category", new JSONArray().put(new JSONObject().put("name", "Mail")).put(new JSONObject().put("name", "VPN")));
        // Both addresses go into one mail, listed in a single To header.
        AnnouncementUtil.getInstance().mailUser(new JSONArray().put("a@x.local").put("b@x.local"), ann);
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        String mail = Files.readString(mails[0].toPath());
        assertTrue(mail.contains("Subject: Announcement: Network down") && mail.contains("To: a@x.local, b@x.local"), mail);
        assertTrue(mail.contains("VPN is down.") && mail.contains("from 1 Jan to - (High, Outage), by Admin") && mail.contains("Services: Mail,VPN"), mail);

        DataObject annDO = DataAccess.get("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), 2L, 0));
        // The edit must leave a SystemLog entry from source Announcements whose message names the
        // title and the requester visibility. The test expects its OPERATION to be 2.
        AnnouncementUtil.getInstance().addSystemLogMsg(annDO, "edit");
        Criteria log = new Criteria(Column.getColumn("SystemLog", "SOURCE"), "Announcements", 0)
                .and(new Criteria(Column.getColumn("SystemLog", "MESSAGE"), "*Server maintenance tonight' updated successfully*Show to Requester: No*", 2));
        assertEquals(2, DBUtilities.getInstance().getResultObject("SystemLog", log, "OPERATION"));
    }
}
