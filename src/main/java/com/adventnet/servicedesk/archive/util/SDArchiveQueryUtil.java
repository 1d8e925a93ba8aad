/*
 * Builds the select queries that pick requests for scheduled archiving or deletion.
 * getExceptionRuleSelectQuery combines the criteria of every stored Archive_Exceptions rule of a
 * type with AND. getArchiveRuleSelectQuery combines the configured status and duration criteria
 * with an optional nested exception query, such as the one the first method builds, or null. Both
 * pass the tables they need to getRequestQuery, which builds a distinct-id query over WorkOrder,
 * or over Arc_WorkOrder when isArchiveDelete is true.
 */
package com.adventnet.servicedesk.archive.util;

import java.util.Hashtable;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The queries of the scheduled archiving and deletion: the requests that pass every stored
 * exception rule of a type, and the requests that the status and age settings select.
 */
public class SDArchiveQueryUtil {

    private static final SDArchiveQueryUtil INSTANCE = new SDArchiveQueryUtil();

    public static SDArchiveQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the requests (archived ones when isArchiveDelete) that no exception rule of the
     * type keeps back; null when the type allows no exceptions or has none.
     */
    public SelectQuery getExceptionRuleSelectQuery(String type, Boolean isArchiveDelete) throws Exception {
        // Any type other than the deletion exception type reads the archive category, so an
        // unknown type is handled as archiving.
        String category = SDArchiveConfigUtil.DELETIONEXCEPTIONTYPE.equals(type) ? SDArchiveConfigUtil.DELETIONCATEGORY : SDArchiveConfigUtil.ARCHIVECATEGORY;
        // Exceptions are honoured only when the flag is exactly the string true; a missing or
        // differently cased value turns them off.
        if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(SDArchiveConfigUtil.ALLOWEXCEPTIONPARAMETER, category))) { //NO I18N
            return null;
        }
        // tablesToJoin is passed to every rule's getCriteria, and its keys later become the joins
        // that getRequestQuery adds.
        Hashtable tablesToJoin = new Hashtable();
        Criteria crit = null;
        Iterator it = DataAccessUtil.getInstance().get("Archive_Exceptions", new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), type, 0)).getRows("Archive_Exceptions"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Criteria c = SDArchiveRuleUtil.getInstance().getCriteria((String) row.get("RULE_STRING"), (String) row.get("CONDITION_STRING"), (String) row.get("VALUE"), tablesToJoin, isArchiveDelete); //NO I18N
            // Rules are combined with AND, so a request passes only when it meets all of them;
            // with no rows crit stays null.
            crit = crit == null ? c : crit.and(c);
        }
        if (crit == null) {
            return null;
        }
        SelectQuery sq = getRequestQuery(tablesToJoin, isArchiveDelete);
        sq.setCriteria(crit);
        return sq;
    }

    /**
     * The ids of the requests to archive or delete: those of the status and age settings of the
     * type, within the exception query's requests when there is one.
     */
    public SelectQuery getArchiveRuleSelectQuery(SelectQuery exceptionQuery, String type, Boolean isArchiveDelete) throws Exception {
        // Reads the DURATION_CRITERIA and STATUS_CRITERIA entries prepared for the type; either
        // one may be absent.
        Hashtable criteria = SDArchiveConfigUtil.getInstance().getArchiveRuleCriteriaTable(type, isArchiveDelete);
        Hashtable tablesToJoin = new Hashtable();
        String base = isArchiveDelete ? "Arc_WorkOrder" : "WorkOrder"; //NO I18N
        Criteria crit = (Criteria) criteria.get("DURATION_CRITERIA"); //NO I18N
        Criteria status = (Criteria) criteria.get("STATUS_CRITERIA"); //NO I18N
        if (status != null) {
            crit = crit == null ? status : crit.and(status);
            // For live requests WorkOrderStates is joined whenever there are status criteria; for
            // archived requests no table is added.
            if (!isArchiveDelete) {
                tablesToJoin.put("WorkOrderStates", "WorkOrderStates"); //NO I18N
            }
        }
        if (exceptionQuery != null) {
            // When there are neither duration nor status criteria, this test alone selects the
            // requests; when all three parts are absent, crit stays null.
            Criteria passes = new Criteria(Column.getColumn(base, "WORKORDERID"), new DerivedColumn("WORKORDERID", exceptionQuery), 8); //NO I18N
            crit = crit == null ? passes : crit.and(passes);
        }
        SelectQuery sq = getRequestQuery(tablesToJoin, isArchiveDelete);
        sq.setCriteria(crit);
        return sq;
    }

    /** A query of the distinct request ids, the tables joined by the request id (sender mail by the requester). */
    private SelectQuery getRequestQuery(Hashtable tablesToJoin, Boolean isArchiveDelete) {
        // isArchiveDelete is unboxed here, so it must not be null; true builds the query over the
        // archive table.
        String base = isArchiveDelete ? "Arc_WorkOrder" : "WorkOrder"; //NO I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable(base));
        sq.addSelectColumn(Column.getColumn(base, "WORKORDERID").distinct()); //NO I18N
        for (Object t : tablesToJoin.keySet()) {
            String table = (String) t;
            // The base table is skipped because it is already the query's main table; the name
            // match ignores case.
            if (table.equalsIgnoreCase(base)) {
                continue;
            }
            // AaaContactInfo is reached through the requester instead of the request id:
            // REQUESTERID joins AaaUserContactInfo.USER_ID, which then joins by CONTACTINFO_ID.
            if ("AaaContactInfo".equals(table)) { //NO I18N
                sq.addJoin(new Join(base, "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN)); //NO I18N
                sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN)); //NO I18N
            } else {
                // Left joins keep the requests that have no row in the joined table.
                sq.addJoin(new Join(base, table, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            }
        }
        return sq;
    }

    /** The base query of the archived requests (incidents) a list joins to: Arc_WorkOrder with its id. */
    public SelectQuery getAssociatedIndicentsSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder")); //NO I18N
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID")); //NO I18N
        return query;
    }
}
