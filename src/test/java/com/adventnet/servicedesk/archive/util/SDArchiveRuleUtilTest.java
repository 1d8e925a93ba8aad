/*
 * Exercises SDArchiveRuleUtil against the shared test database. One test reads the department map
 * used by archive configuration. The other turns an exception rule into criteria, runs them over
 * four seeded Arc_WorkOrder rows and checks which request ids come back.
 */
package com.adventnet.servicedesk.archive.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

/** An exception rule turned into criteria, and the department list of the rule pop-up. */
class SDArchiveRuleUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        // Both tests read seeded rows, so the database is opened once for the class.
        Database.open();
    }

    @Test
    void departmentsCarryTheirSiteName() throws Exception {
        Map depts = SDArchiveRuleUtil.getInstance().getDepartmentsForArchiveConfig();
        // The map is keyed by the Long department id, and each value is the department name
        // followed by its site name.
        assertEquals("Finance, Default Site", depts.get(1L));
    }

    @Test
    void archivedPriorityRuleKeepsOnlyRequestsOutsideTheNamedPriorities() throws Exception {
        // Four archived requests: 9001 Low, 9002 High, 9003 with no priority, 9004 Urgent.
        TestServer.add(row("Arc_WorkOrder", "WORKORDERID", 9001L, "PRIORITYNAME", "Low"), row("Arc_WorkOrder", "WORKORDERID", 9002L, "PRIORITYNAME", "High"),
                row("Arc_WorkOrder", "WORKORDERID", 9003L), row("Arc_WorkOrder", "WORKORDERID", 9004L, "PRIORITYNAME", "Urgent"));
        // getCriteria records in this table every table its criteria need; the last assertion
        // checks that only Arc_WorkOrder was added.
        Hashtable tables = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        // An exception "priority is Low or Urgent": the requests to delete are the others, and
        // those without a priority.
        sq.setCriteria(SDArchiveRuleUtil.getInstance().getCriteria("PRIORITYID", "IS", "1,4", tables, true));
        // A TreeSet makes the comparison independent of the order in which rows come back.
        Set<Object> ids = new TreeSet<>();
        for (Iterator it = DataAccess.get(sq).get("Arc_WorkOrder", "WORKORDERID"); it.hasNext();) {
            ids.add(it.next());
        }
        // Traced: 9001 (Low) and 9004 (Urgent) match the exception and are dropped, 9002 (High) is
        // kept, and 9003 is kept because a missing priority is not in the exception.
        assertEquals(Set.of(9002L, 9003L), ids);
        assertEquals(Set.of("Arc_WorkOrder"), tables.keySet());
    }
}
