/*
 * Tests the mobile push settings kept by the MobileNotificationUtil singleton: which notification
 * types the settings page lists, and how saved checkboxes decide what is pushed. The second test
 * changes settings that are shared across the database, so its finally block saves every type as
 * ticked again before the last check.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class MobileNotificationUtilTest {

    /**
     * Every mobile type a form can tick. Both the test setup and the restore step tick all of
     * these by building "MobNotif_" + type keys.
     */
    private static final List<String> TYPES = List.of("req-new", "req-assigned", "req-notes", "req-escalation-fr", "req-escalation-1",
            "req-escalation-2", "req-escalation-3", "req-escalation-4", "unapproved_requester", "task-assigned", "approval-pending");

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    @Test
    void plainEditionListsTheTypesWithoutEscalationsInOrder() throws Exception {
        List<String> types = MobileNotificationUtil.getInstance().getMobileNotificationsList().stream()
                .map(MobileNotificationUtil.MobileNotificationItem::getNotification).collect(Collectors.toList());
        // The expected list is alphabetical. It leaves out all req-escalation-* types and
        // unapproved_requester, although TYPES has them.
        assertEquals(List.of("approval-pending", "req-assigned", "req-new", "req-notes", "task-assigned"), types);
    }

    @Test
    void savedCheckboxesDecideWhatIsPushedAndAreAudited() throws Exception {
        MobileNotificationUtil util = MobileNotificationUtil.getInstance();
        Map<String, String> params = new HashMap<>();
        // Every type is ticked except req-notes, which is removed next. Only req-new also gets its
        // "_force" box.
        TYPES.forEach(t -> params.put("MobNotif_" + t, "on"));
        params.remove("MobNotif_req-notes");
        params.put("MobNotif_req-new_force", "on");
        try {
            util.updateMobileNotifications(TestServer.servletRequest(params));
            // With the second argument true, only a forced type passes: req-new does and
            // req-assigned does not. With false, any ticked type passes: req-assigned does, and
            // the unticked req-notes does not.
            assertFalse(util.isMessageSendable("req-notes", false));
            assertTrue(util.isMessageSendable("req-new", true));
            assertFalse(util.isMessageSendable("req-assigned", true));
            assertTrue(util.isMessageSendable("req-assigned", false));
            // The page script re-ticks the saved force box by element id, so a reloaded form shows
            // the stored state.
            assertTrue(util.getNotificationSelectionScript().contains("getElementById('MobNotif_req-new_force').checked = true;"));
            // Comparator 0 matches equality and comparator 2 matches a wildcard pattern. The audit
            // row must mention req_notes, with an underscore, in its DIFF.
            Criteria audit = new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), "mobile_app_notification_rule", 0)
                    .and(new Criteria(Column.getColumn("EntityHistory", "DIFF"), "*req_notes*", 2));
            assertEquals("edit", DBUtilities.getInstance().getResultObject("EntityHistory", audit, "OPERATION"));
        } finally {
            // The restore runs even when an assertion fails, so the shared settings go back to all
            // ticked with nothing forced before other tests run.
            params.remove("MobNotif_req-new_force");
            TYPES.forEach(t -> params.put("MobNotif_" + t, "on"));
            util.updateMobileNotifications(TestServer.servletRequest(params));
        }
        assertTrue(util.isMessageSendable("req-notes", false));
    }
}
