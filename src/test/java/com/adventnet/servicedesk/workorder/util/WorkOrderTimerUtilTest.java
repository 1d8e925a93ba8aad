/*
 * Checks working-time arithmetic against a site that has one holiday. Start times, SLA and hold
 * rows are stored through TestServer.add, and the results are compared in milliseconds. The
 * once-per-class setup fixes start and site, and every test measures from them. The due-time test
 * also reads the calculation log that getDueByTime leaves in the APIContext thread-local, so that
 * map is cleared before the call. An OLA case then builds its work order in memory and feeds it,
 * together with a queried assessment, to updateRequestOLAInfo.
 */
package com.adventnet.servicedesk.workorder.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkOrderTimerUtilTest {

    private static final long HOUR = 3600000L;

    private static final long DAY = 24 * HOUR;

    /**
     * One shared instance is used by every test.
     */
    private static final WorkOrderTimerUtil TIMER = WorkOrderTimerUtil.getInstance();

    /** A site of these tests, with a holiday on the second day after START. */
    private static long site;

    /** Midnight, local time, some day in 2030. */
    private static long start;

    /** Adds the row; its generated key. */
    private static Long add(Row row) throws Exception {
        TestServer.add(row);
        // The key is read from the row's first column, which the tables added here fill after
        // TestServer.add.
        return (Long) row.get(row.getColumns().get(0));
    }

    @BeforeAll
    static void siteWithAHoliday() throws Exception {
        Database.open();
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, including the hour, so the time set below is local midnight.
        day.clear();
        day.set(2030, Calendar.MARCH, 4);
        start = day.getTimeInMillis();
        site = add(row("SDOrganization", "NAME", "Timer site"));
        // At 01:00 on the day after start, the holiday's date is that second day and not the
        // first.
        add(row("HolidayDefinition", "HOLIDAYDATE", new java.sql.Date(start + DAY + HOUR), "SITEID", site));
    }

    @Test
    void operationalTimeSkipsTheSiteHolidayUnlessOverridden() throws Exception {
        // Three days less the one holiday leaves 2 DAY. With the sixth argument true the holiday
        // still counts, and site 1L has no holiday in this range.
        assertEquals(2 * DAY, TIMER.getOperationalHours(start, start + 3 * DAY, site, null, false, false, false));
        assertEquals(3 * DAY, TIMER.getOperationalHours(start, start + 3 * DAY, site, null, false, true, false));
        assertEquals(3 * DAY, TIMER.getOperationalHours(start, start + 3 * DAY, 1L, null, false, false, false));
    }

    @Test
    void dueTimeAddsTheSlaAndHoldTimeInWorkingTimeAndLogsIt() throws Exception {
        // One day plus two hours gives 26 hours of SLA time.
        Long slaId = add(row("SLADefinition", "SLANAME", "Timer SLA", "DUEBYDAYS", 1L, "DUEBYHOURS", 2L, "DUEBYMINUTES", 0L));
        Long woId = add(row("WorkOrder", "TITLE", "Timer", "CREATEDTIME", start, "SITEID", site, "SLAID", slaId, "HELPDESKID", 1L));
        // A finished hold from 02:00 to 05:00 adds 3 hours.
        add(row("RequestOnHold", "WORKORDERID", woId, "STARTTIME", start + 2 * HOUR, "ENDTIME", start + 5 * HOUR));
        // The log is read back from this thread-local, so it is emptied first and can only hold
        // what the next call writes.
        APIContext.getThreadLocal().clear();
        // 26 hours of SLA and 3 on hold, the holiday (day two) not counted: day three at 05:00.
        long due = TIMER.getDueByTime(slaId, start, site, null, woId, "SLA", null, false, "add");
        // 26 plus 3 gives 29 working hours. Day one supplies 24 of them, day two is skipped, and
        // the other 5 end at 05:00 on day three.
        assertEquals(start + 2 * DAY + 5 * HOUR, due);
        DataObject log = (DataObject) APIContext.getThreadLocal().get("DUEBYTIME_LOG");
        assertEquals(due, log.getFirstValue("DueByTimeLog", "DUEBYTIME"));
        JSONObject logJSON = new JSONObject(log.getFirstValue("DueByTimeLog", "LOGJSON").toString());
        // The logged SLA time leaves the hold out and stays at 26 hours.
        assertEquals(26 * HOUR, logJSON.getLong("sla_time_without_onhold"));
        assertEquals("3 Hrs 0 Mins", logJSON.getJSONObject("onHold_calculation").getString("total_hold_time"));
        // The same SLA asked for as "FR_SLA" gives -1, the no-due-time result, just like the
        // unknown id in a later test.
        assertEquals(-1L, TIMER.getDueByTime(slaId, start, site, null, woId, "FR_SLA", null, false, null));
        // One day from start, less the 3-hour hold, gives 21 hours spent.
        assertEquals(DAY - 3 * HOUR, TIMER.getTimeSpentOnReq(start, start + DAY, woId, site, null, slaId));
        assertEquals(slaId, TIMER.getWorkOrderSlaID(woId));
        HashMap escalation = new HashMap();
        escalation.put("escAfterDays", 1L);
        escalation.put("escAfterHrs", 0L);
        escalation.put("escAfterMins", 30L);
        // Escalation is 1 day 30 minutes after the due time. Day four is a working day, so nothing
        // is skipped and the result is due + DAY + 30 minutes.
        assertEquals(due + DAY + 30 * 60000L, TIMER.getSLAEscalationNotificationTime(escalation, due, site, null, false));
    }

    @Test
    void runningHoldCountsWithinARangeAndAnUnknownSlaGivesNoDueTime() throws Exception {
        Long woId = add(row("WorkOrder", "TITLE", "Running hold", "CREATEDTIME", start, "SITEID", site, "HELPDESKID", 1L));
        // ENDTIME 0 leaves this hold still running.
        add(row("RequestOnHold", "WORKORDERID", woId, "STARTTIME", start + 2 * HOUR, "ENDTIME", 0L));
        // The open hold is cut off at the end of the range, so 02:00 to 05:00 counts as 3 hours.
        assertEquals(3 * HOUR, TIMER.getTotalOnHoldTime(woId, null, site, null, true, true, true, start, start + 5 * HOUR, null));
        // SLA id -5 does not exist and gives no due time.
        assertEquals(-1L, TIMER.getDueByTime(-5L, start, site, null, woId, "SLA", null, false, null));
    }

    @Test
    void olaViolatedWhenTheGroupWorkedLongerThanAllowed() throws Exception {
        Long slaId = add(row("SLADefinition", "SLANAME", "OLA SLA"));
        // The OLA allows queue 1 one hour.
        Long olaId = add(row("OLADefinition", "SLAID", slaId, "QUEUEID", 1L, "DUEBYHOURS", 1L));
        DataObject woDO = DataAccessUtil.getInstance().constructDataObject();
        // This work order exists only in the DataObject passed below; updateRequestOLAInfo writes
        // its OLA info and status into it.
        Row wo = row("WorkOrder", "WORKORDERID", 99L, "SITEID", 1L, "SLAID", slaId, "IS_CATALOG_TEMPLATE", false, "CREATEDTIME", start);
        woDO.addRow(wo);
        woDO.addRow(row("WorkOrderStates", "WORKORDERID", 99L));
        woDO.addRow(row("WorkOrder_Queue", "WORKORDERID", 99L, "QUEUEID", 1L, "CREATEDTIME", start));
        TestServer.request(99L, 1L, null);
        Row assessment = row("WO_Assessment", "WORKORDERID", 99L, "EXECUTEDTIME", start);
        // Group 1 worked from the assessment at start until 02:00.
        TestServer.add(assessment, row("WO_Group_Info", "ASSESSMENTID", assessment.get("ASSESSMENTID"), "GROUPID", 1L, "ENDTIME", start + 2 * HOUR));
        SelectQuery groupWork = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        // The inner join keeps only assessments that have group info.
        groupWork.addJoin(new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN));
        // Hold periods are a left join, so the assessment is still returned when it has no holds,
        // as here.
        groupWork.addJoin(new Join("WO_Assessment", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"WO_Assessment", "WO_Group_Info", "Hold_Period_Group"}) {
            groupWork.addSelectColumn(Column.getColumn(table, "*"));
        }
        groupWork.setCriteria(new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), 99L, 0));
        DataObject assess = DataAccessUtil.getInstance().get(groupWork);
        DataObject history = DataAccessUtil.getInstance().constructDataObject();

        // At 03:00, the group's 2 hours exceed the allowed hour, so the violation time is the
        // start plus one hour.
        long violation = TIMER.updateRequestOLAInfo(99L, woDO, olaId, 1L, start + 3 * HOUR, null, assess, true, history, false);
        assertEquals(start + HOUR, violation);
        Row info = woDO.getRow("WO_Group_OLA_Info");
        assertNotNull(info);
        assertEquals(Boolean.TRUE, info.get("IS_VIOLATED"));
        // TIMESPENT runs from the assessment at start to the group's end time, which is 2 hours.
        assertEquals(2 * HOUR, info.get("TIMESPENT"));
        assertEquals(HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), woDO.getFirstValue("WorkOrderStates", "OLA_STATUS"));
        // The history DataObject receives the OLA_VIOLATION entry that the call adds.
        assertEquals("OLA_VIOLATION", history.getFirstValue("WorkOrderHistory", "OPERATION"));
        assertTrue(((String) history.getFirstValue("WorkOrderHistory", "DESCRIPTION")).length() > 0);
    }
}
