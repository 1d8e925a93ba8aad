/*
 * Helpers for help-desk list views: one runs a query into a table model through the custom view
 * manager, one builds the criteria that limit a request list to what the current user may see, and
 * one starts the base query of the All_Requests view. getRestrictionRoleCriteria reads the current
 * user and his roles from ServiceDeskUtil and calls getQueueCriteria for group scope. The
 * resulting pieces are combined with or and and.
 */
package com.adventnet.servicedesk.query.util;

import java.util.Vector;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.HashMap;

/**
 * Runs help-desk queries for views.
 */
public class HdSelectQueryUtil {

    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The query's result as a table model: its values by row and by select column. */
    public Object getTableModel(SelectQuery query) throws Exception {
        // The query runs through the custom view manager for tables; callers receive the model as
        // Object and must cast it.
        return LookUpUtil.getCVManagerForTable().getData(new CustomViewRequest(query)).getModel();
    }

    /** The records (of the table alias) whose group column holds one of the user's groups; none when he has no group. */
    public Criteria getQueueCriteria(Long userId, String tableAlias, String groupColumn) throws Exception {
        Vector groups = TechAutoAssignUtil.getInstance().getQueueForTech(userId);
        // An empty or null group list is replaced by the single id -1, so the criteria is never
        // built with an empty array.
        return new Criteria(Column.getColumn(tableAlias, groupColumn), groups == null || groups.isEmpty() ? new Long[]{-1L} : groups.toArray(), 8);
    }

    /**
     * The requests (by the aliases of WorkOrder, WorkOrderStates and WorkOrder_Queue) the current
     * user may see in a list: a requester his own; a technician with ViewScopedReq those he owns,
     * with ViewQueueReq also those of his groups, and with restricted site access those of his
     * sites; null for no restriction. The view and flag do not change it.
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String view, boolean flag) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // A user who is not a technician sees only requests where he is the requester, and the
        // role and site checks below are not reached.
        if (!sdUtil.isTechnician()) {
            return new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userId, 0); //NO I18N
        }
        Criteria crit = null;
        // ViewScopedReq is checked first, so a technician holding both roles gets only the
        // requests he owns, without those of his groups.
        if (sdUtil.isUserContainsRole("ViewScopedReq")) { //NO I18N
            crit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userId, 0); //NO I18N
        } else if (sdUtil.isUserContainsRole("ViewQueueReq")) { //NO I18N
            crit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userId, 0).or(getQueueCriteria(userId, queueAlias, "QUEUEID")); //NO I18N
        }
        // The site restriction is joined with and onto any role criteria; for a technician with
        // neither role it is the whole restriction. Example: ViewQueueReq plus restricted access
        // gives (owner is the user, or queue in his groups) and site in his sites.
        if (sdUtil.isRestrictedAccess()) {
            Criteria sites = new Criteria(Column.getColumn(woAlias, "SITEID"), sdUtil.getSites(userId).toArray(), 8); //NO I18N
            crit = crit == null ? sites : crit.and(sites);
        }
        return crit;
    }

    /**
     * The base query of a request view: for All_Requests, WorkOrder (aliased wo) with the
     * request's id; the caller adds the view's joins, columns and criteria.
     */
    public SelectQuery getSelectQuery(String viewName, HashMap params) {
        // Any other view name throws IllegalArgumentException.
        if (!"All_Requests".equals(viewName)) { //NO I18N
            throw new IllegalArgumentException("No request view " + viewName); //NO I18N
        }
        // The caller's added joins and columns must refer to the alias wo.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo")); //NO I18N
        query.addSelectColumn(Column.getColumn("wo", "WORKORDERID")); //NO I18N
        return query;
    }
}
