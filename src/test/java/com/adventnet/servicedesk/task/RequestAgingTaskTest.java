/*
 * Checks that RequestAgingTask closes resolved requests and denied requests only once GlobalConfig
 * holds the aging and close-on-denial settings, and only when they are old enough. Requests and
 * settings use ids from 900201 up, so the clean-up after all tests can delete exactly the settings
 * rows the test added.
 */
package com.adventnet.servicedesk.task;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class RequestAgingTaskTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    @AfterAll
    static void dropSettings() throws Exception {
        // Removes the settings rows so later tests run without aging or denial settings.
        exec("DELETE FROM GlobalConfig WHERE GLOBALCONFIGID BETWEEN 900201 AND 900209");
    }

    /** A request resolved this long ago. */
    private static long resolved(long id, long age) throws Exception {
        // Status 3 is the state that the closing history later shows as the previous value.
        request(id, 3, null);
        // Back-dating RESOLVEDTIME by the age sets how long ago the request counts as resolved.
        exec("UPDATE WorkOrder SET RESOLVEDTIME = ? WHERE WORKORDERID = ?", System.currentTimeMillis() - age, id);
        return id;
    }

    /** An open request whose approval was denied this long ago. */
    private static long denied(long id, long age) throws Exception {
        request(id, 1, null);
        exec("INSERT INTO ApprovalLevel (ID, STATUS_ID) VALUES (?, 3)", id);
        exec("INSERT INTO Request_ApprovalLevel (LEVELID, ENTITYID) VALUES (?, ?)", id, id);
        // The denial's age comes from ACTEDON, which is back-dated on an approval details row with
        // status 3.
        exec("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, STATUSID, ACTEDON) VALUES (?, 1, 3, ?)", id, System.currentTimeMillis() - age);
        return id;
    }

    @Test
    void closesAgedResolvedAndDeniedRequests() throws Exception {
        // With AgingDays 2, the resolution from 3 days ago closes and the one from 1 day ago stays
        // open. With a denial delay of 0 days and 23 hours, the 2-day-old denial closes and the
        // 20-hour-old one stays open.
        long oldResolved = resolved(900201, 3 * DAY);
        long newResolved = resolved(900202, DAY);
        long oldDenied = denied(900203, 2 * DAY);
        long newDenied = denied(900204, 20 * 3600_000L);

        new RequestAgingTask().executeTask(null);
        // Without the settings nothing is closed.
        assertEquals(3L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", oldResolved));
        assertEquals(1L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", oldDenied));

        exec("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (900201, 'RequestAgingConfiguration', 'AgingDays', '2'),"
                + " (900202, 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_DAYS', '0'), (900203, 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_HOURS', '23'),"
                + " (900204, 'CLOSE_REQUEST_ON_DENIAL', 'CLOSURE_COMMENTS', 'Approval denied')");
        new RequestAgingTask().executeTask(null);

        // Each closed request is expected in status 4, and its CLOSE history records the prior
        // status "3".
        assertEquals(4L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", oldResolved));
        assertEquals("3", exec("SELECT d.PREV_VALUE FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = ? AND h.OPERATION = 'CLOSE'", oldResolved));
        assertEquals(3L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", newResolved));
        assertEquals(4L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", oldDenied));
        // A close on denial also stores the configured closure comment and sets CLOSEDBYDENIAL.
        assertEquals("Approval denied", exec("SELECT CLOSURECOMMENTS FROM WorkOrderStates WHERE WORKORDERID = ?", oldDenied));
        assertEquals(Boolean.TRUE, exec("SELECT CLOSEDBYDENIAL FROM WorkOrder WHERE WORKORDERID = ?", oldDenied));
        assertEquals(1L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", newDenied));
    }
}
