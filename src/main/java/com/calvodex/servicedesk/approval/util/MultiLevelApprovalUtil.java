package com.calvodex.servicedesk.approval.util;

/**
 * Approvals in several levels.
 */
public class MultiLevelApprovalUtil {

    /** The overall approval status of a record whose current level waits for approval. */
    public static final String pending = "Pending Approval"; //NO I18N
}
