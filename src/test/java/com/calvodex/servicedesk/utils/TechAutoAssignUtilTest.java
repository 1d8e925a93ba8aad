/*
 * Tests TechAutoAssignUtil's round-robin and load-balancing models, its leave handling, and the
 * saving and reading back of its settings against the test database. The group and request helpers
 * build a fresh group with new technicians and new requests, so each test counts only its own
 * rows. One fixed timestamp, NOW, serves as every request's creation time and as the current time
 * passed to the util, so leave days derived from it line up with the requests. The settings test
 * puts back a baseline configuration in finally.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TechAutoAssignUtilTest {

    /**
     * Fixed epoch milliseconds, used both as the creation time and as "now", so the results do not
     * depend on the clock.
     */
    private static final long NOW = 1800000000000L;

    private static TechAutoAssignUtil taa;

    @BeforeAll
    static void open() throws Exception {
        Database.open();
        taa = TechAutoAssignUtil.getInstance();
    }

    /** Adds the rows; the generated key of the first. */
    private static Object add(Row... rows) throws Exception {
        // Returns whatever the first row holds in its first listed column after the add; this is
        // the generated key only where that column holds it.
        TestServer.add(rows);
        return rows[0].get(rows[0].getColumns().get(0));
    }

    /** A new group with new technicians; returns the group id then the technicians' ids. */
    private static long[] group(String name, int techs) throws Exception {
        // Slot 0 is the group id and slots 1 to techs are the technicians; for example, group("X",
        // 3) returns four ids.
        long[] ids = new long[techs + 1];
        ids[0] = (Long) add(row("QueueDefinition", "QUEUENAME", name, "SITEID", 1L));
        for (int i = 1; i <= techs; i++) {
            Row user = row("AaaUser", "FIRST_NAME", name + i);
            add(user);
            ids[i] = (Long) user.get("USER_ID");
            Row portal = row("PortalUsers", "USERID", ids[i], "HELPDESKID", 1L);
            // Links the technician to help desk 1 through PortalUsers and PortalTechnicians, and
            // to the group through Queue_Technician.
            add(row("SDUser", "USERID", ids[i], "FIRSTNAME", name + i), portal, row("PortalTechnicians", "ID", portal.get("ID"), "USERID", ids[i]),
                    row("Queue_Technician", "QUEUEID", ids[0], "TECHNICIANID", ids[i]));
        }
        return ids;
    }

    /** The stored request (WorkOrder, WorkOrderStates and WorkOrder_Queue rows) of a new request in the group. */
    private static DataObject request(long group, Long owner, long statusId) throws Exception {
        // Created at NOW on site and help desk 1; a null owner passed to request() leaves the
        // request unassigned.
        Row wo = row("WorkOrder", "TITLE", "TAA", "CREATEDTIME", NOW, "DUEBYTIME", -1L, "SITEID", 1L, "HELPDESKID", 1L);
        add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", statusId, "OWNERID", owner),
                row("WorkOrder_Queue", "WORKORDERID", wo.get("WORKORDERID"), "QUEUEID", group, "CREATEDTIME", NOW));
        // Reads the request back joined across all three tables, so the util gets the same shape
        // it sees for a stored request.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        for (String table : new String[] {"WorkOrder", "WorkOrderStates", "WorkOrder_Queue"}) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), wo.get("WORKORDERID"), 0));
        return DataAccessUtil.getInstance().get(sq);
    }

    @Test
    void roundRobinGivesUnassignedTechniciansFirstThenTheOldestAndSkipsLeave() throws Exception {
        long[] g = group("RoundRobin", 3);
        // The technicians are new and have never been assigned, so the first three requests go to
        // g1, g2 and g3 in turn; the 2 ms sleeps keep their recorded assign times distinct, so
        // "oldest" is well defined.
        assertEquals(g[1], taa.applyRoundRobin(request(g[0], null, 1L), NOW));
        Thread.sleep(2);
        assertEquals(g[2], taa.applyRoundRobin(request(g[0], null, 1L), NOW));
        Thread.sleep(2);
        DataObject third = request(g[0], null, 1L);
        assertEquals(g[3], taa.applyRoundRobin(third, NOW));
        // The chosen owner is also written into the DataObject that was passed in, not only
        // returned.
        assertEquals(g[3], third.getFirstValue("WorkOrderStates", "OWNERID"));
        assertNotNull(DataAccessUtil.getInstance().get("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), g[3], 0)).getRow("Tech_Last_Assign_Time"));
        // The first technician is on leave on the day the request was created: the next oldest is given it.
        onLeaveToday(g[1]);
        // After three assignments g1 is the oldest, but g1 is on leave on NOW's day, so g2, the
        // next oldest, gets the request.
        assertEquals(g[2], taa.applyRoundRobin(request(g[0], null, 1L), NOW));
        // Leave does not take the technician out of the group.
        assertTrue(taa.getQueueForTech(g[1]).contains(g[0]));
    }

    /** The technician is on leave on the day of NOW. */
    private static void onLeaveToday(long technicianId) throws Exception {
        // Truncates NOW to midnight in the default time zone, which is the form LEAVEDATE is
        // stored in.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(NOW);
        day.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        Row leave = row("TechUnavailability", "TECHNICIANID", technicianId);
        add(leave, row("DateUnAvailability", "LEAVEID", leave.get("LEAVEID"), "LEAVEDATE", day.getTimeInMillis()));
    }

    @Test
    void requestWithoutDueByIsGivenPastTheTechnicianOnLeave() throws Exception {
        long[] g = group("NoDueBy", 2);
        onLeaveToday(g[1]);
        DataObject wo = request(g[0], null, 1L);
        // Clears the due-by only in memory (nothing is saved), so the leave check has only the
        // creation day to go on.
        wo.getRow("WorkOrder").set("DUEBYTIME", null);
        assertEquals(new Vector<>(java.util.List.of(g[2])), taa.getEligibleTechs(wo, g[0], null, NOW));
    }

    @Test
    void loadBalancingGivesTheTechnicianWithFewestOpenRequests() throws Exception {
        long[] g = group("Load", 2);
        // g1 now has one open request and g2 none, so g2 is chosen.
        request(g[0], g[1], 1L);
        assertEquals(g[2], taa.applyLoadBalancing(request(g[0], null, 1L), NOW));
        request(g[0], g[2], 1L);
        request(g[0], g[2], 1L);
        // Requests on hold (a status that stops the clock) are not load.
        request(g[0], g[1], 2L);
        request(g[0], g[1], 2L);
        DataObject next = request(g[0], null, 1L);
        // g1 holds 1 open request plus 2 on status 2, and g2 holds at least the 2 added above.
        // Only if the status-2 requests are left out does g1 (1) come before g2 (2 or more).
        assertEquals(g[1], taa.applyLoadBalancing(next, NOW));
        assertEquals(g[1], next.getFirstValue("WorkOrderStates", "OWNERID"));
    }

    @Test
    void settingsSavedReadBackAndApplied() throws Exception {
        long[] g = group("Settings", 2);
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("field", "priority").put("values", new JSONArray().put(new JSONObject().put("id", "2"))).put("logical_operator", "and"))
                .put(new JSONObject().put("field", "group").put("values", new JSONArray().put("Network")).put("logical_operator", "or"));
        // EXCLUDE with a techarray holding g2 takes g2 out of the candidates.
        JSONObject input = new JSONObject().put("ENABLE_TECH_AUTO_ASSIGN", true).put("AUTO_ASSIGN_MODEL", "Round Robin").put("APPLY_TAA_WHILE", "Created and Edited")
                .put("APPLY_TAA_WHILE_ADD_TO", "UNASSIGNED").put("TECHNICIAN_CRITERIA", "EXCLUDE").put("ALLOW_EXCEPTIONS", true).put("rules", rules)
                .put("EXCLUDE_FEW_TECHS", true).put("techarray", new JSONArray().put(new JSONObject().put("id", g[2])));
        assertTrue(taa.updateTAASettings(input, new HashMap<>()));
        try {
            JSONObject settings = taa.getTAASettings();
            assertEquals("Created and Edited", settings.getString("APPLY_TAA_WHILE"));
            // The id was stored as a long but is read back as a string.
            assertEquals(String.valueOf(g[2]), settings.getJSONArray("techArray").getJSONObject(0).getString("id"));
            JSONArray read = settings.getJSONArray("rules");
            assertEquals("priority", read.getJSONObject(0).getString("field"));
            assertEquals("or", read.getJSONObject(1).getString("logical_operator"));
            String criteria = taa.getTAAExceptionCriteria().toString();
            // The second rule's "or" shows up as an OR in the built criteria, alongside the
            // priority and group columns.
            assertTrue(criteria.contains("PRIORITYID") && criteria.contains("QUEUEID") && criteria.contains(" OR "), criteria);
            // With g2 excluded, only g1 is eligible.
            assertEquals(new Vector<>(java.util.List.of(g[1])), taa.getEligibleTechs(request(g[0], null, 1L), g[0], null, NOW));
            assertTrue(taa.isTechAutoAssignEnabled());
            // An owner set by hand on a new request: auto assign is skipped and the owner is recorded.
            assertFalse(taa.canDoTAAAfterApplyToCheck(request(g[0], g[1], 1L), "ADD"));
            assertNotNull(DataAccessUtil.getInstance().get("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), g[1], 0)).getRow("Tech_Last_Assign_Time"));
            // Saving the settings writes an EntityHistory row whose DIFF names the changed keys.
            Row audit = DataAccessUtil.getInstance().get("EntityHistory", new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), "technician_auto_assign", 0)).getRow("EntityHistory");
            assertTrue(((String) audit.get("DIFF")).contains("ENABLE_TECH_AUTO_ASSIGN"));
        } finally {
            // Puts back settings with no rules and no excluded technicians, even when an assertion
            // above fails.
            assertTrue(taa.updateTAASettings(new JSONObject().put("ENABLE_TECH_AUTO_ASSIGN", true).put("AUTO_ASSIGN_MODEL", "Round Robin")
                    .put("APPLY_TAA_WHILE", "Created").put("ALLOW_EXCEPTIONS", true), new HashMap<>()));
        }
        // With no rules saved, there are no exception criteria at all (null).
        assertEquals(null, taa.getTAAExceptionCriteria());
    }
}
