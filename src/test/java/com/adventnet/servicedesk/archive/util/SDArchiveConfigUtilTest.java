/*
 * Integration tests that run SDArchiveConfigUtil against a database opened once for the class. The
 * first test saves archive settings and exception rules, adds closed requests of different ages,
 * runs the scheduled selection query and reads the settings back into a fresh form. It then turns
 * the schedule off and checks the audit trail. The other tests enable the archive schedule, read
 * or check it, and disable it again. All tests share the one database, so each one undoes the
 * schedule state it changes.
 */
package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

/** The archive and deletion settings, their exception rules and the requests they select. */
class SDArchiveConfigUtilTest {

    /**
     * Runs once before any test; every test relies on the open database.
     */
    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    private static Long addClosedRequest(String title, long completedTime) throws Exception {
        // Sets CREATEDTIME and COMPLETEDTIME to the same time, so an age check on the closed date
        // sees the given time.
        Row wo = TestServer.row("WorkOrder", "REQUESTERID", 3L, "CREATEDBYID", 3L, "CREATEDTIME", completedTime, "COMPLETEDTIME", completedTime, "TITLE", title, "HELPDESKID", 1L);
        // Status 4 has to be one that CLOSED_ONLY selects, or the assertion that the old request
        // is found would fail.
        TestServer.add(wo, TestServer.row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", 4L, "PRIORITYID", 1L));
        return (Long) wo.get("WORKORDERID");
    }

    @Test
    void archiveSelectsOldClosedRequestsExceptThoseHeldBackByARule() throws Exception {
        SDArchiveConfigUtil util = SDArchiveConfigUtil.getInstance();
        SDArchiveConfigForm form = new SDArchiveConfigForm();
        form.setEnableArchiveSchedule("on");
        form.setAllowExceptionForArchive("on");
        form.setStatusCriteria("CLOSED_ONLY");
        form.setDateCriteria("CLOSED_DATE");
        form.setDurationCriteria("2_YEAR");
        Map<String, Object> client = new HashMap<>();
        client.put("IP", "10.0.0.9");
        // The client map with an IP is passed along with the saved settings.
        util.saveArchiveRuleAndSettings(form, client);

        // Both rows are checked, but row 2 has a criterion and no match type or data; the
        // assertions below expect only row 1 to be saved as a rule.
        util.saveArchiveExceptions(TestServer.servletRequest(Map.of("CHECK_BOX", new String[] {"1", "2"}, "RULE_CRITERIA_1", "4", "MATCH_CRITERIA_1", "CONTAIN",
                "SELECT_DATA_1", "legal hold", "RULE_CRITERIA_2", "99", "allowExceptionForArchive", "on")), form);

        List exceptions = SDArchiveRuleUtil.getInstance().getExceptionsList("REQUESTS_ARCHIVE");
        assertEquals(1, exceptions.size());
        Properties rule = (Properties) exceptions.get(0);
        assertEquals("4", rule.getProperty("RULE_STRING"));
        assertEquals("legal hold", rule.getProperty("DISPLAY_VALUE"));

        // Example: 3 × 366 days = 94,867,200,000 ms, more than 2 years; the 3L makes the product
        // long, because it would overflow int.
        long old = System.currentTimeMillis() - 3L * 366 * 24 * 3600 * 1000;
        Long archived = addClosedRequest("Old printer fault", old);
        // Old enough to archive, but its title contains the rule's text "legal hold", so the
        // exception should hold it back.
        Long held = addClosedRequest("Contract - legal hold", old);
        // One second old, so well inside the 2-year duration.
        Long recent = addClosedRequest("Recent printer fault", System.currentTimeMillis() - 1000);
        DataObject found = DataAccess.get(util.getSchedulingSelectQueryForRequests("REQUESTS_ARCHIVE", false));
        List<Object> ids = new ArrayList<>();
        for (Iterator it = found.get("WorkOrder", "WORKORDERID"); it.hasNext();) {
            ids.add(it.next());
        }
        assertTrue(ids.contains(archived), ids.toString());
        // Id 1 is a request this test did not add; it must not be selected either.
        assertTrue(!ids.contains(held) && !ids.contains(recent) && !ids.contains(1L), ids.toString());

        SDArchiveConfigForm loaded = new SDArchiveConfigForm();
        util.setArchiveRuleAndSettings(loaded);
        assertEquals("true", loaded.getEnableArchiveSchedule());
        assertEquals("2_YEAR", loaded.getDurationCriteria());
        // The deletion duration was never set on the form, yet it reads back as "1".
        assertEquals("1", loaded.getDurationCriteriaDel());

        // Turning the archive schedule off drops its exception rules; the audit records the edit.
        form.setEnableArchiveSchedule(null);
        // Saving the same client map again stores the edit; the edit check below accepts more than
        // one row, since the earlier save may also have left history.
        util.saveArchiveRuleAndSettings(form, client);
        Criteria edits = new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), "Data deletion And Archiving", 0)
                .and(new Criteria(Column.getColumn("EntityHistory", "OPERATION"), "edit", 0));
        assertTrue(DataAccess.get("EntityHistory", edits).size("EntityHistory") >= 1);
        assertEquals(0, SDArchiveRuleUtil.getInstance().getExceptionsList("REQUESTS_ARCHIVE").size());
        assertTrue(!util.isDataArchiveScheduleEnabled());
    }

    @Test
    void scheduleIsReadBackIntoTheForm() throws Exception {
        // The interval 48 reads back into the form as "2", as the last test shows.
        SDArchiveConfigUtil.getInstance().enableDataArchvieSchedule("05 Mar 2030 09:05", 48L);
        SDArchiveConfigForm form = new SDArchiveConfigForm();
        SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(form);
        DataObject schedule = com.adventnet.servicedesk.admin.util.AdminUtil.getInstance().getExistingSchedule("DataArchiveTemplate");
        // ADMIN_STATUS is 3 after enabling and 4 after disabling, which shows the schedule was
        // switched both ways.
        assertEquals(3, schedule.getFirstValue("Task_Input", "ADMIN_STATUS"));
        SDArchiveConfigUtil.getInstance().disableDataArchvieSchedule();
        schedule = com.adventnet.servicedesk.admin.util.AdminUtil.getInstance().getExistingSchedule("DataArchiveTemplate");
        assertEquals(4, schedule.getFirstValue("Task_Input", "ADMIN_STATUS"));
    }

    @Test
    void scheduleStartDateTakesEnglishMonthsUnderAnotherLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a German default locale the start date must still be read with English month names
        // such as "Mar".
        Locale.setDefault(Locale.GERMANY);
        SDArchiveConfigForm form = new SDArchiveConfigForm();
        try {
            SDArchiveConfigUtil.getInstance().enableDataArchvieSchedule("05 Mar 2030 09:05", 48L);
            SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(form);
        } finally {
            // Restoring the locale and disabling the schedule in finally keeps other tests
            // unaffected even when a call fails.
            Locale.setDefault(locale);
            SDArchiveConfigUtil.getInstance().disableDataArchvieSchedule();
        }
        // Hours and minutes come back without leading zeros: "09:05" becomes "9" and "5".
        assertEquals(List.of("05 Mar 2030", "9", "5", "2"), List.of(form.getStartDate(), form.getHrs(), form.getMins(), form.getInterval()));
    }
}
