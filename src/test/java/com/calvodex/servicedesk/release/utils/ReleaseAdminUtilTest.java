/*
 * Checks the release administration lookups on the test database: the map of stage ids to names,
 * status ids found within a stage, the default status, a stage's rejected statuses and the fields
 * each stage needs before closure. The database is opened once for the class, since every lookup
 * reads from it.
 */
package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Database;

/** Release stages, statuses and closure rules. */
class ReleaseAdminUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    @Test
    void stagesStatusesAndClosureRules() throws Exception {
        ReleaseAdminUtil util = ReleaseAdminUtil.getInstance();
        // The map is compared through its toString, so this passes only if the map iterates in
        // stage id order.
        assertEquals("{1=Submission, 2=Planning, 3=Implementation, 4=Testing, 5=UAT, 6=Deployment, 7=Training, 8=Review, 9=Close}", util.getAllStageIDWithName().toString());
        assertEquals(7L, util.getStatusId(9, "failed"));
        // Not an internal name: found through the list of the stage's statuses, by display name.
        assertEquals(4L, util.getStatusId(2, "In Progress"));
        assertEquals(1L, util.getDefaultStatus().getLong("id"));
        assertEquals(List.of(7L, 8L), util.getAllRejectedStatuses(9L));
        assertEquals(Map.of("close", List.of("CLOSE_DETAILS")), util.getStageWiseClosureMandateFields());
    }
}
