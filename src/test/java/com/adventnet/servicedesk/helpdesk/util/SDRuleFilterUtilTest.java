/*
 * Tests the Criteria that SDRuleFilterUtil.getRuleCriteria builds from a comma-separated rule
 * string: a field code followed by values, plus a condition code and a module name. Each result is
 * combined with OWN_ROWS and run against three requests seeded once for the class. The matching
 * titles are compared as sorted sets. The rule's outcome is checked through the rows it selects,
 * never through the shape of the Criteria it returns.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class SDRuleFilterUtilTest {

    /**
     * Comparator 2 is a wildcard match. It restricts every query to the titles seeded here, so
     * other requests in the database cannot change the results.
     */
    private static final Criteria OWN_ROWS = new Criteria(Column.getColumn("WorkOrder", "TITLE"), "SRF-*", 2);

    @BeforeAll
    static void addRequests() throws Exception {
        // The database is opened before seeding because the seed rows go through TestServer.add.
        Database.open();
        addRequest("SRF-Printer jam", 1L);
        addRequest("SRF-Laptop on hold", 2L);
        // This request still gets a WorkOrderStates row, with a null STATUSID. The inner join in
        // titles would otherwise drop it.
        addRequest("SRF-No status", null);
    }

    private static void addRequest(String title, Long status) throws Exception {
        Row wo = row("WorkOrder", "TITLE", title);
        // The state row reuses the WORKORDERID generated for the work order row, so the two rows
        // are added together as one request.
        TestServer.add(wo, row("WorkOrderStates", "WORKORDERID", wo.get("WORKORDERID"), "STATUSID", status));
    }

    private static TreeSet<String> titles(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.setCriteria(criteria);
        // A TreeSet sorts and removes duplicates, so the results compare equal regardless of the
        // order the rows come back in.
        TreeSet<String> titles = new TreeSet<>();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("WorkOrder"); it.hasNext();) {
            titles.add((String) ((Row) it.next()).get("TITLE"));
        }
        return titles;
    }

    @Test
    void statusRuleWithNoneSelectsTheStatusAndRequestsWithoutOne() throws Exception {
        // Field 13 with the values 2 and -3 selects the request with status 2 and the request
        // whose status is null. The request with status 1 is left out.
        Criteria crit = SDRuleFilterUtil.getRuleCriteria("13,2,-3", OWN_ROWS, true, "1", "request");
        assertEquals(new TreeSet<>(List.of("SRF-Laptop on hold", "SRF-No status")), titles(crit));
    }

    @Test
    void titleRulesMatchByWildcards() throws Exception {
        // Condition "5" with the values SRF-P and SRF-L matches the titles that begin with either
        // value. Condition "2" with jam and hold keeps only the title that contains neither.
        Criteria begins = SDRuleFilterUtil.getRuleCriteria("4,SRF-P,SRF-L", OWN_ROWS, true, "5", "request");
        assertEquals(new TreeSet<>(List.of("SRF-Printer jam", "SRF-Laptop on hold")), titles(begins));
        Criteria lacks = SDRuleFilterUtil.getRuleCriteria("4,jam,hold", OWN_ROWS, true, "2", "request");
        assertEquals(new TreeSet<>(List.of("SRF-No status")), titles(lacks));
    }

    @Test
    void titleIsNotRuleWithADashThreeInAValueKeepsItsValues() throws Exception {
        // The value "Model X-3" ends in -3 but is still treated as an ordinary title value. Only
        // the title equal to "SRF-Printer jam" is excluded.
        Criteria lacks = SDRuleFilterUtil.getRuleCriteria("4,SRF-Printer jam,Model X-3", OWN_ROWS, true, "4", "request");
        assertEquals(new TreeSet<>(List.of("SRF-Laptop on hold", "SRF-No status")), titles(lacks));
    }

    @Test
    void ruleWithoutValuesOrFieldLeavesTheCriteria() throws Exception {
        // A rule with no values, an unknown field 99, and field 5 under the change module all
        // return the very same Criteria object unchanged.
        assertSame(OWN_ROWS, SDRuleFilterUtil.getRuleCriteria("13", OWN_ROWS, true, "1", "request"));
        assertSame(OWN_ROWS, SDRuleFilterUtil.getRuleCriteria("99,1", OWN_ROWS, true, "1", "request"));
        assertSame(OWN_ROWS, SDRuleFilterUtil.getRuleCriteria("5,1", OWN_ROWS, true, "1", "change"));
    }
}
