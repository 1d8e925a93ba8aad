/*
 * Tests how SolutionForm splits user groups into available and selected lists. Each group appears
 * as an [id string, name] pair, and setting a solution id moves that solution's groups from the
 * available list to the selected list.
 */
package com.adventnet.servicedesk.kbase.form;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

/** The user groups a solution is published to, as its form lists them. */
class SolutionFormTest {

    @Test
    void listsEveryUserGroupOfASolution() throws Exception {
        Database.open();
        SolutionForm form = new SolutionForm();
        // Before a solution id is set, every seeded group is listed as available.
        assertEquals(List.of(List.of("1", "Finance users"), List.of("2", "Sales users")), form.getDisp_AvailableUserGroupsId());
        Row solution = row("Solution", "TITLE", "Kb solution of two groups");
        TestServer.add(solution, row("SolutionUGMapping", "SOLUTIONID", solution.get("SOLUTIONID"), "USERGROUPID", 1L),
                row("SolutionUGMapping", "SOLUTIONID", solution.get("SOLUTIONID"), "USERGROUPID", 2L));
        // Once the solution has both groups, the selected list holds them and the available list
        // is empty, because selected groups are not offered again.
        form.setSolutionID(solution.get("SOLUTIONID"));
        assertEquals(List.of(List.of("1", "Finance users"), List.of("2", "Sales users")), form.getDisp_SelectedUserGroupId());
        assertEquals(List.of(), form.getDisp_AvailableUserGroupsId());
    }
}
