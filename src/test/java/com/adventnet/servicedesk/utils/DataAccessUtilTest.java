/*
 * Checks DataAccessUtil and ResourcesUtil against the test database. It covers a joined query with
 * criteria, sort and range, generated keys shared across rows in one add, a failing add with a
 * duplicate key, update and delete by primary key, and cache entries dropped when a table is
 * written. Rows built in memory receive their generated ids in place after add, so callers read
 * keys from the same Row objects they added. A successful add clears the DataObject's pending
 * operations, while a failed one keeps them.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.servicedesk.server.Database;

class DataAccessUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    /**
     * The WorkOrder row receives its generated WORKORDERID in place during add, so the id is read
     * from the same Row object.
     */
    private static Long addRequest(String title) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("TITLE", title);
        dobj.addRow(wo);
        ResourcesUtil.getInstance().add(dobj);
        return (Long) wo.get("WORKORDERID");
    }

    @Test
    void queryJoinsFiltersSortsAndPages() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        // The join to PortalTechnicians is a left join, so users without a PortalTechnicians row
        // still come back. One of the two users returned has such a row.
        sq.addJoin(new Join("AaaUser", "PortalTechnicians", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        Column login = Column.getColumn("AaaLogin", "NAME");
        Criteria names = new Criteria(login, "*ADMIN*", 2, false)
                .or(new Criteria(login, "tech", 10))
                .or(new Criteria(login, new String[] {"requester"}, 8));
        // The three name alternatives are combined with or. They are then combined with and with
        // the user-id and excluded-name criteria, so a row must pass all three parts.
        sq.setCriteria(names.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 4L, 6)).and(new Criteria(login, "nobody", 1)));
        sq.addSortColumn(new SortColumn(login, false));
        // The criteria, the sort on login name and the range together must leave users 3 and 4, in
        // that order.
        sq.setRange(new Range(2, 2));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);

        List<Object> users = new ArrayList<>();
        for (Iterator it = dobj.getRows("AaaUser"); it.hasNext();) {
            users.add(((Row) it.next()).get("USER_ID"));
        }
        assertEquals(Arrays.asList(3L, 4L), users);
        assertEquals(1, dobj.size("PortalTechnicians"));
        // The in-memory lookup matches "REQUESTER" against the stored login only when the
        // criteria's case flag is false. Without that flag it finds nothing.
        assertNotNull(dobj.getRow("AaaLogin", new Criteria(login, "REQUESTER", 0, false)));
        assertNull(dobj.getRow("AaaLogin", new Criteria(login, "REQUESTER", 0)));
    }

    @Test
    void addSharesTheGeneratedKeyAcrossRows() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("TITLE", "Printer jam");
        Row states = new Row("WorkOrderStates");
        // The states row copies the WorkOrder key before any id exists, and is even added first.
        // After add, both rows hold the same generated id.
        states.set("WORKORDERID", wo.get("WORKORDERID"));
        states.set("STATUSID", 1L);
        dobj.addRow(states);
        dobj.addRow(wo);

        ResourcesUtil.getInstance().add(dobj);

        Long id = (Long) wo.get("WORKORDERID");
        assertTrue(id >= 1001);
        assertEquals(id, states.get("WORKORDERID"));
        // ISPARENT was never set, yet it reads TRUE after the insert.
        assertEquals(Boolean.TRUE, wo.get("ISPARENT"));
        // A successful add leaves no pending operations in the DataObject.
        assertTrue(dobj.getOperations().isEmpty());
        DataObject read = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, 0));
        assertEquals(1L, read.getFirstValue("WorkOrderStates", "STATUSID"));
    }

    @Test
    void duplicateKeyFailsWithItsCodeAndLeavesTheKeyUnset() throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row login = new Row("AaaLogin");
        // User 4 is given a login that the test expects to collide with an existing one.
        login.set("USER_ID", 4L);
        login.set("NAME", "administrator");
        dobj.addRow(login);

        DataAccessException e = assertThrows(DataAccessException.class, () -> ResourcesUtil.getInstance().add(dobj));

        assertEquals(-9999, e.getErrorCode());
        // After the failure, LOGIN_ID is still the placeholder value rather than an id, and the
        // pending operation stays in the DataObject.
        assertTrue(login.get("LOGIN_ID") instanceof Row.UniqueValueHolder);
        assertEquals(1, dobj.getOperations().size());
    }

    @Test
    void updateAndDeleteWorkOnThePrimaryKey() throws Exception {
        Long id = addRequest("Old title");
        addRequest("Other request");
        Criteria byId = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0);
        DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder", byId);
        Row row = dobj.getRow("WorkOrder");
        row.set("TITLE", "New title");
        dobj.updateRow(row);
        // The row keeps its original title until the update is written.
        assertEquals("Old title", row.getOriginalValue("TITLE"));
        // The update operation identifies the row by its primary key.
        assertTrue(dobj.getOperations().get(0).toString().startsWith("<UPDATE><WorkOrder_PK"));

        ResourcesUtil.getInstance().update(dobj);

        assertEquals("New title", DataAccessUtil.getInstance().get("WorkOrder", byId).getFirstValue("WorkOrder", "TITLE"));
        dobj.deleteRow(row);
        // The delete also goes by primary key: only this request disappears, and the other request
        // added above stays.
        DataAccessUtil.getInstance().update(dobj);
        assertTrue(DataAccessUtil.getInstance().get("WorkOrder", byId).isEmpty());
        assertFalse(DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), "Other request", 0)).isEmpty());
    }

    @Test
    void writingATableDropsTheKeysCachedWithIt() throws Exception {
        CacheRepository cache = CacheManager.getCacheRepository();
        // Each cache entry is registered against the table whose writes should drop it.
        cache.addToCache("GC_TEST", "cached", Arrays.asList("GlobalConfig"));
        cache.addToCache("STATUS_TEST", "kept", Arrays.asList("StatusDefinition"));
        UpdateQuery uq = new UpdateQueryImpl("GlobalConfig");
        uq.setUpdateColumn("PARAMVALUE", "x");
        // The update only touches rows of category NoSuchCategory. The checks below need the
        // GlobalConfig entry dropped and the StatusDefinition entry kept.
        uq.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "NoSuchCategory", 0));

        DataAccessUtil.getInstance().update(uq);

        assertNull(cache.getFromCache("GC_TEST"));
        assertNotNull(cache.getFromCache("STATUS_TEST"));
    }
}
