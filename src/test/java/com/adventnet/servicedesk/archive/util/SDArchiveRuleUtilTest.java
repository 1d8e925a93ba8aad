package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;

/** The exception rules turned into criteria, and the department list of the rule pop-up. */
class SDArchiveRuleUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    @Test
    void departmentsCarryTheirSiteName() throws Exception {
        Map depts = SDArchiveRuleUtil.getInstance().getDepartmentsForArchiveConfig();
        assertEquals("Finance, Default Site", depts.get(1L));
    }

    @Test
    void archivedPriorityRuleKeepsOnlyRequestsOutsideTheNamedPriorities() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        String[][] archived = {{"9001", "Low"}, {"9002", "High"}, {"9003", null}, {"9004", "Urgent"}};
        for (String[] a : archived) {
            Row row = new Row("Arc_WorkOrder");
            row.set("WORKORDERID", Long.valueOf(a[0]));
            row.set("PRIORITYNAME", a[1]);
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
        Hashtable tables = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        // An exception "priority is Low or Urgent": the requests to delete are the others, and
        // those without a priority.
        sq.setCriteria(SDArchiveRuleUtil.getInstance().getCriteria("PRIORITYID", "IS", "1,4", tables, true));
        Set<Object> ids = new TreeSet<>();
        for (Iterator it = DataAccess.get(sq).get("Arc_WorkOrder", "WORKORDERID"); it.hasNext();) {
            ids.add(it.next());
        }
        assertEquals(Set.of(9002L, 9003L), ids);
        assertEquals(Set.of("Arc_WorkOrder"), tables.keySet());
    }

    @Test
    void unknownRuleAndBadValuesAreRejected() {
        SDArchiveRuleUtil util;
        try {
            util = SDArchiveRuleUtil.getInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertThrows(NumberFormatException.class, () -> util.getCriteria("NO_SUCH_COLUMN", "IS", "1", new Hashtable(), false));
        assertThrows(NumberFormatException.class, () -> util.getCriteria("PRIORITYID", "IS", "high", new Hashtable(), false));
    }
}
