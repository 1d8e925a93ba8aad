/*
 * Builds approval queries and lookups. The request, change and release variants differ only in the
 * base table, id column and mapping table they pass to one shared query builder, which joins
 * record, mapping row, ApprovalLevel and ApprovalDetails. Status names become ids through
 * ApprovalStatusDefinition, so the pending filter depends on a status named "Pending Approval".
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Approvals: a record's approval levels (ApprovalLevel, linked to the record by the module's
 * mapping table: LEVELID, ENTITYID) and each level's approvers (ApprovalDetails).
 */
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
public class ApprovalUtil {

    private static final ApprovalUtil INSTANCE = new ApprovalUtil();

    public static ApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the approval status of this name (ApprovalStatusDefinition), or null. */
    public Long getApprStatusId(String statusName) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, 0), "STATUSID"); //NO I18N
    }

    /** The approvals of requests (WorkOrder), as getPendingApprovalSql. */
    public SelectQuery getPendingServiceRequestSql(Object approverId, boolean anyStatus) throws DataAccessException {
        return getPendingApprovalSql("WorkOrder", "WORKORDERID", "Request_ApprovalLevel", approverId, anyStatus); //NO I18N
    }

    /** The approvals of changes (ChangeDetails), as getPendingApprovalSql. */
    public SelectQuery getPendingChangeSql(Object approverId, boolean anyStatus) throws DataAccessException {
        return getPendingApprovalSql("ChangeDetails", "CHANGEID", "Change_ApprovalLevel", approverId, anyStatus); //NO I18N
    }

    /** The approvals of releases (ReleaseDetails), as getPendingApprovalSql. */
    public SelectQuery getPendingReleaseSql(Object approverId, boolean anyStatus) throws DataAccessException {
        return getPendingApprovalSql("ReleaseDetails", "RELEASEID", "ReleaseApprovalLevel", approverId, anyStatus); //NO I18N
    }

    /**
     * The query of the module's records with their approval levels and the approvers of each:
     * those of the approver (of any approver when null), waiting for his approval unless anyStatus.
     */
    public SelectQuery getPendingApprovalSql(String baseTable, String idColumn, String mappingTable, Object approverId, boolean anyStatus) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
        // All joins are inner, so records without a level, or levels without an approver, are left
        // out.
        sq.addJoin(new Join(baseTable, mappingTable, new String[]{idColumn}, new String[]{"ENTITYID"}, Join.INNER_JOIN)); //NO I18N
        sq.addJoin(new Join(mappingTable, "ApprovalLevel", new String[]{"LEVELID"}, new String[]{"ID"}, Join.INNER_JOIN)); //NO I18N
        sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"ID"}, new String[]{"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN)); //NO I18N
        // Every column of all four tables is selected so the fetched DataObject holds rows of each
        // table.
        for (String table : new String[]{baseTable, mappingTable, "ApprovalLevel", "ApprovalDetails"}) { //NO I18N
            sq.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
        }
        // A null approver changes the comparison operator, so the condition no longer selects a
        // single approver.
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, approverId == null ? 1 : 0); //NO I18N
        if (!anyStatus) {
            // The pending status id is looked up by name on every call.
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), 0)); //NO I18N
        }
        sq.setCriteria(crit);
        return sq;
    }

    /** The approval statuses (ApprovalStatusDefinition rows), id to name. */
    public Map getApprStatusMap() throws DataAccessException {
        // LinkedHashMap keeps the order in which the rows are read.
        Map statuses = new LinkedHashMap();
        // A null criteria loads every status row.
        for (Iterator it = DataAccessUtil.getInstance().get("ApprovalStatusDefinition", (Criteria) null).getRows("ApprovalStatusDefinition"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            statuses.put(row.get("STATUSID"), row.get("STATUSNAME")); //NO I18N
        }
        return statuses;
    }

    /** The approval status's name, or the default for none or an unknown status. */
    public static String getApprStatusName(Long statusId, String defaultValue) throws DataAccessException {
        // A null id returns the default without a lookup.
        return statusId == null ? defaultValue : HdServiceDeskUtil.getInstance().getApprStatusName(statusId, defaultValue);
    }

    /**
     * Whether approvals may be asked for completed requests too (GlobalConfig Approval /
     * SHOW_ALL_PENDING "true").
     */
    public boolean showAllPendingApproval() throws DataAccessException {
        // Only the exact lowercase "true" enables this; "TRUE" or a missing value give false.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_ALL_PENDING", "Approval")); //NO I18N
    }
}
