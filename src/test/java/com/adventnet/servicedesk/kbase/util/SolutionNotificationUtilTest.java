/*
 * Tests SolutionNotificationUtil: saving the solution notification form, with its recipients and
 * reminder day counts, and marking which reminders a solution has had. Values are checked by
 * reading single columns straight from the tables. The settings test restores the seeded state by
 * saving a form with only SEEDED_ON ticked, and then checks that no escalation types remain
 * enabled.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The solution notification settings and the review and expiry reminders' marks. */
class SolutionNotificationUtilTest {

    /**
     * The solution notification types that are on in the seeded data, which the restore form ticks
     * again.
     */
    private static final List<String> SEEDED_ON = List.of("NotifyAdd_UpdateSolution", "Notify_NewApprovedSolution", "AcknowledgeUserSolution");

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    private static Object value(String table, String column, String keyColumn, Object key) throws Exception {
        // Comparator 0 matches equality. The helper returns the requested column of the row whose
        // key column equals key.
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, 0), column);
    }

    @Test
    void settingsTakeTechnicianRecipientsAndValidDaysOnly() throws Exception {
        List<Object> types = new ArrayList<>();
        for (Iterator it = NotificationUtil.getInstance().getDOForModule("Solution").getRows("NotificationContent"); it.hasNext();) {
            types.add(((Row) it.next()).get("NOTIFICATIONTYPE"));
        }
        // The solution module must list each notification type once. The type list is printed if a
        // duplicate makes the sizes differ.
        assertEquals(new HashSet<>(types).size(), types.size(), types.toString());
        Map<String, String> params = new HashMap<>();
        SEEDED_ON.forEach(t -> params.put(t, "on"));
        params.put("NotifyAdd_UpdateSolution_USERS", "4,3");
        params.put("NotifySolutionOwner_ReviewDate", "on");
        params.put("reviewnotifybeforedays", "5");
        // Recipients 4 and 3 are refused with an exception. The review reminder days then stay at
        // the seeded 7 instead of the submitted 5, so the failed save stores nothing.
        assertThrows(Exception.class, () -> SolutionNotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(params)));
        assertEquals("7", value("SolutionGlobalConfig", "PARAMVALUE", "CATEGORY", "ReviewDate"));
        try {
            params.put("NotifyAdd_UpdateSolution_USERS", "4,2");
            params.put("NotifySolutionOwner_ExpiryDate", "on");
            // With valid recipients the save goes through. The review days become 5, while the
            // expiry value -1 is not stored and ExpiryDate stays 7.
            params.put("expirynotifybeforedays", "-1");
            SolutionNotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(params));
            assertEquals("5", value("SolutionGlobalConfig", "PARAMVALUE", "CATEGORY", "ReviewDate"));
            assertEquals("7", value("SolutionGlobalConfig", "PARAMVALUE", "CATEGORY", "ExpiryDate"));
            // The enabled reminder types come back review first, then expiry.
            assertEquals(List.of("NotifySolutionOwner_ReviewDate", "NotifySolutionOwner_ExpiryDate"), SolutionNotificationUtil.getInstance().getSolutionEscalationEnabledNotifyTypes());
            // The mention template stays enabled, even though the form never sends it.
            assertEquals(Boolean.TRUE, value("NotificationContent", "ISENABLED", "NOTIFICATIONTYPE", "Solution_Notes_Mention"));
        } finally {
            Map<String, String> seeded = new HashMap<>();
            SEEDED_ON.forEach(t -> seeded.put(t, "on"));
            SolutionNotificationUtil.getInstance().updateNotificationDetails(TestServer.servletRequest(seeded));
        }
        assertEquals(new ArrayList<>(), SolutionNotificationUtil.getInstance().getSolutionEscalationEnabledNotifyTypes());
    }

    @Test
    void onlyTheRemindedDatesAreMarked() throws Exception {
        // Only the review reminder is passed, so only REVIEW_NOTIFIED is set and EXPIRY_NOTIFIED
        // stays false.
        SolutionNotificationUtil.getInstance().markSolutionAsNotified(2L, new ArrayList<>(List.of("NotifySolutionOwner_ReviewDate")));
        assertEquals(Boolean.TRUE, value("SolutionInfo", "REVIEW_NOTIFIED", "SOLUTIONID", 2L));
        assertEquals(Boolean.FALSE, value("SolutionInfo", "EXPIRY_NOTIFIED", "SOLUTIONID", 2L));
    }
}
