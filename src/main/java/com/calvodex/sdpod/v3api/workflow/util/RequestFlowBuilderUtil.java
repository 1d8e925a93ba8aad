/*
 * Answers the workflow questions asked about requests through one stateless shared instance. Every
 * workflow gets the same state list from StatusDefinition, so the valid next states are that list
 * minus the current status. Approval and template lookups query Request_ApprovalLevel and
 * RequestTemplate_List, and every database method passes DataAccessException up.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflows requests follow. A workflow allows every status (StatusDefinition row) as a
 * state; a request resumes in the Open status.
 */
public class RequestFlowBuilderUtil {

    private static final RequestFlowBuilderUtil INSTANCE = new RequestFlowBuilderUtil();

    public static RequestFlowBuilderUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the request's approvals come from its workflow: it follows one and has approval
     * levels (Request_ApprovalLevel rows).
     */
    public Boolean isWorkFlowApproval(Long workOrderId, WorkOrder bean) throws DataAccessException {
        // The bean is checked first, so no query runs for a request without a workflow. The query
        // uses workOrderId rather than the bean's own id, so both must name the same request.
        return bean != null && bean.getFlowID() != null
                && !DataAccessUtil.getInstance().get("Request_ApprovalLevel", new Criteria(Column.getColumn("Request_ApprovalLevel", "ENTITYID"), workOrderId, 0)).isEmpty(); //NO I18N
    }

    /** The statuses of the workflow's states. */
    public ArrayList<Long> getAllStateIds(WorkOrder bean, Long flowId) throws DataAccessException {
        // The bean and flowId are not read, so every workflow gets the same list; a new ArrayList
        // is returned, so callers may change it.
        return new ArrayList<>(DBUtilities.getInstance().getResultVector("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0), "STATUSID")); //NO I18N
    }

    /** The statuses the workflow lets the request move to from the status: its other states. */
    public List<Long> getValidStateIdsFromBuilder(WorkOrder bean, Long statusId, Object extra, Long flowId, boolean flag, Object extra2) throws DataAccessException {
        List<Long> ids = getAllStateIds(bean, flowId);
        // statusId is a Long, so remove(Object) removes that value rather than an index. States
        // [1, 2, 3] with status 2 give [1, 3], and a status that is not in the list leaves it
        // unchanged.
        ids.remove(statusId);
        return ids;
    }

    /** The workflow of the request template (RequestTemplate_List.WORKFLOWID), or null. */
    public Long getWorkFlowIDFromTemplate(Long templateId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), "WORKFLOWID"); //NO I18N
    }

    /** Whether the request is in a state of its workflow: it follows one and has a status. */
    public boolean isStateValuePresentInWorkflow(WorkOrder bean) {
        // Reads only the bean and never the database; a null bean throws NullPointerException.
        return bean.getFlowID() != null && bean.optJSONObject("status") != null; //NO I18N
    }

    /** The status a request of the workflow resumes in: Open. */
    public Long getNextResumeNodeEntityID(Long statusId, WorkOrder bean, Long flowId) throws DataAccessException {
        // All arguments are ignored, and the Open status id is looked up by name on every call.
        return HdServiceDeskUtil.getInstance().getStatusID("Open"); //NO I18N
    }
}
