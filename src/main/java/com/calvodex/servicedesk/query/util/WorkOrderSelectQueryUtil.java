/*
 * Builds a grouped query that counts the pending requests each listed technician owns, for picking
 * the least busy one. Only the query is built here. Callers run it and read OWNERID and the count
 * in the sort order it sets. One shared instance is reached through getInstance.
 */
package com.calvodex.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.Vector;

/**
 * Queries over the requests.
 */
public class WorkOrderSelectQueryUtil {

    private static final WorkOrderSelectQueryUtil INSTANCE = new WorkOrderSelectQueryUtil();

    private WorkOrderSelectQueryUtil() {
    }

    public static WorkOrderSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The load of the technicians: each technician of the ids that owns open requests (in a
     * status in progress; when stopTimerConsidered, not one that stops the clock) with their
     * number, least loaded first. Columns: OWNERID, the count.
     */
    public SelectQuery getSelectQueryForLoadBalancing(Vector techIds, boolean stopTimerConsidered) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderStates")); //NO I18N
        sq.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
        Column owner = Column.getColumn("WorkOrderStates", "OWNERID"); //NO I18N
        Column count = Column.getColumn("WorkOrderStates", "WORKORDERID").count(); //NO I18N
        sq.addSelectColumn(owner);
        sq.addSelectColumn(count);
        // techIds must not be null. Requests in a status whose ISPENDING is not true are never
        // counted.
        Criteria crit = new Criteria(owner, techIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)); //NO I18N
        // Statuses that stop the clock are excluded only when asked, so their requests then add no
        // load.
        if (stopTimerConsidered) {
            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0)); //NO I18N
        }
        sq.setCriteria(crit);
        // Grouping by owner yields one row per technician. A technician with no matching requests
        // gets no row at all, rather than a zero count.
        sq.addGroupByColumn(owner);
        sq.addSortColumn(new SortColumn(count, true));
        // The owner id breaks ties, which keeps the order stable across runs. Example: counts 3,
        // 3, 5 for owners 9, 4, 2 come back in the order 4, 9, 2.
        sq.addSortColumn(new SortColumn(owner, true));
        return sq;
    }
}
