/*
 * Builds pending-approval queries for purchase orders and purchase requests. Each method hands
 * ApprovalUtil the entity table, its key column and its approval-level table. The approver id and
 * the anyStatus flag pass through unchanged, and the class keeps no state, so any instance serves.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;

/**
 * Queries of purchase orders and purchase requests.
 */
public class PurchaseRepository {

    /** The approvals of purchase orders, as ApprovalUtil.getPendingApprovalSql. */
    public SelectQuery pendingPOApprovalSql(Object approverId, boolean anyStatus) throws DataAccessException {
        return ApprovalUtil.getInstance().getPendingApprovalSql("PurchaseOrder", "PURCHASEORDERID", "Purchase_ApprovalLevel", approverId, anyStatus); //NO I18N
    }

    /** The approvals of purchase requests, as ApprovalUtil.getPendingApprovalSql. */
    public SelectQuery pendingPurchaseApprovalSql(Object approverId, boolean anyStatus) throws DataAccessException {
        return ApprovalUtil.getInstance().getPendingApprovalSql("PurchaseRequest", "REQUESTID", "PR_ApprovalLevel", approverId, anyStatus); //NO I18N
    }
}
