/*
 * Reads and writes a solution's history trail and updates its status.
 * getSolutionCommentsHistoryQuery builds the history query, and getSolutionCommentsHistory runs it
 * and turns each history row into a positional list of display fields. For approval submissions it
 * attaches the users who were notified, using a time window that starts at the solution's creation
 * time and moves forward with each entry. updateSolutionComments inserts one history row,
 * updateSolutionStatus rewrites the Solution status and can trigger notifications, and
 * updateSolutionCommentsandStatus calls the two in that order.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SolutionCommentsUtil {

    /**
     * Shared instance, created lazily on the first getInstance call.
     */
    private static SolutionCommentsUtil solutionCommentsUtil = null;

    public static SolutionCommentsUtil getInstance() throws Exception {

        if (solutionCommentsUtil == null) {
            solutionCommentsUtil = new SolutionCommentsUtil();
        }
        return solutionCommentsUtil;
    }

    /**
     * The left joins keep history rows whose owner or status has no match. Rows are sorted
     * ascending by OPERATIONTIME, so the history loop walks the entries from oldest to newest.
     */
    public SelectQuery getSolutionCommentsHistoryQuery(Long solutionID) throws Exception{
        SelectQuery solutionCommentsQuery  = new SelectQueryImpl(Table.getTable("SolutionHistory"));
        Join join = new Join("SolutionHistory", "AaaUser", new String[]{"OPERATIONOWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        solutionCommentsQuery.addJoin(join);
        join = new Join("SolutionHistory", "Sol_StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN);
        solutionCommentsQuery.addJoin(join);
        solutionCommentsQuery.addSelectColumn(Column.getColumn("SolutionHistory","*"));
        solutionCommentsQuery.addSelectColumn(Column.getColumn("Sol_StatusDefinition","*"));
        solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        solutionCommentsQuery.addSortColumn(new SortColumn(Column.getColumn("SolutionHistory", "OPERATIONTIME"), true));
        solutionCommentsQuery.setCriteria(new Criteria(Column.getColumn("SolutionHistory", "SOLUTIONID"), solutionID, QueryConstants.EQUAL));
        return solutionCommentsQuery;
    }

    public ArrayList getSolutionCommentsHistory(Long solutionId) throws Exception{
        ArrayList commentshistory = new ArrayList();
        DataObject solutionCommentsDOB = DataAccessUtil.getInstance().get(getSolutionCommentsHistoryQuery(solutionId));
        Iterator solutionCommentsIter = solutionCommentsDOB.getRows("SolutionHistory");

        // lastUpdatedTime starts at the creation time and becomes each row's OPERATIONTIME after
        // that row is processed. For example, if the solution was created at 1000, edited at 2000
        // and submitted at 3000, the submission at 3000 is paired with 2000.
        Long lastUpdatedTime = getCreationTime(solutionId);
        // The approver map and the recipient DataObject are fetched once, before the loop, and
        // shared by every submission entry.
        HashMap solutionApprList = HdServiceDeskUtil.getInstance().getTechsWithRole("SolutionsApprove","Email");
        SelectQuery recipientsQuery =  SolutionNotificationUtil.getInstance().getNotifyRecipientsDetailsQuery(solutionId);
        // The recipient query's own criteria are kept and narrowed to Notify_ApproveSolution
        // notifications.
        recipientsQuery.setCriteria(recipientsQuery.getCriteria().and(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "Notify_ApproveSolution", QueryConstants.EQUAL)));
        DataObject recipientsDOB = DataAccessUtil.getInstance().get(recipientsQuery);

        while(solutionCommentsIter.hasNext()) {
            ArrayList commentDetails = new ArrayList();
            Row commentHistoryRow= (Row)solutionCommentsIter.next();
            // The status name and owner name are read from the DataObject already fetched through
            // the joins, matched by STATUSID and OPERATIONOWNERID, so no query runs per row.
            Criteria statusCrit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"), commentHistoryRow.get("STATUSID"), QueryConstants.EQUAL);
            String status =(String) solutionCommentsDOB.getValue("Sol_StatusDefinition", "STATUSNAME", statusCrit);
            Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), commentHistoryRow.get("OPERATIONOWNERID"), QueryConstants.EQUAL);
            // Stored status names are relabelled for display: "UnApproved" becomes "Edited" and
            // "Approval Pending" becomes "Submitted for Approval"; any other name is kept as it
            // is.
            if(status.equals("UnApproved")){
                status = "Edited";
            }
            else if(status.equals("Approval Pending")){
                status="Submitted for Approval";
            }
            String operation = (String)commentHistoryRow.get("OPERATION");
            // Each entry holds, in order: status, owner first name, OPERATIONTIME as a string,
            // description, owner id, operation i18n key, and, for submissions only, a seventh
            // element with the notified users.
            commentDetails.add(status);
            commentDetails.add((String)solutionCommentsDOB.getValue("AaaUser","FIRST_NAME", cri));
            commentDetails.add(""+commentHistoryRow.get("OPERATIONTIME"));
            String description = (String)commentHistoryRow.get("DESCRIPTION");
            // Attachment add and delete entries with a null or empty description take their text
            // from the ATTACHMENTNAME CURRENT_VALUE in SolutionHistoryDiff for the same HISTORYID.
            if((operation.equals("attachment_add") || operation.equals("attachment_delete"))  && (description == null || description.equals(""))){
                Long historyId = (Long)commentHistoryRow.get("HISTORYID");
                Criteria crit = new Criteria(Column.getColumn("SolutionHistoryDiff", "HISTORYID"),historyId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("SolutionHistoryDiff", "COLUMNNAME"),"ATTACHMENTNAME", QueryConstants.EQUAL));
                DataObject daob = DataAccessUtil.getInstance().get("SolutionHistoryDiff", crit);
                description = (String)daob.getFirstValue("SolutionHistoryDiff", "CURRENT_VALUE");

            }
            commentDetails.add(description);
            commentDetails.add((Long)commentHistoryRow.get("OPERATIONOWNERID"));
            // The i18n key is looked up by the raw OPERATION value, not by the relabelled status.
            commentDetails.add(getCommentOperationI18NKey(operation));
            if(status.equals("Submitted for Approval")){
                commentDetails.add(SolutionNotificationUtil.getInstance().getNotifiedUserDetails(recipientsDOB, commentHistoryRow,lastUpdatedTime,solutionApprList));
            }
            commentshistory.add(commentDetails);
            lastUpdatedTime = (Long)commentHistoryRow.get("OPERATIONTIME");
        }

        return commentshistory;
        
    }
    
   /**
    * The map is rebuilt on every call; an operation that is not in it yields null.
    */
   private String getCommentOperationI18NKey(String operation) throws Exception{
        HashMap commentOperation_I18NKeyMap = new HashMap();
        commentOperation_I18NKeyMap.put("Approved","sdp.purchase.status.approved");
        commentOperation_I18NKeyMap.put("Edited","sdp.solution.commentoperation.edit");
        commentOperation_I18NKeyMap.put("Created","sdp.requests.history.created");
        commentOperation_I18NKeyMap.put("Rejected","sdp.purchase.status.rejected");
        commentOperation_I18NKeyMap.put("Submitted for Approval","sdp.solution.commentoperation.submitapproval");
        commentOperation_I18NKeyMap.put("attachment_add","sdp.solutions.attachments.addedby");
        commentOperation_I18NKeyMap.put("attachment_delete","sdp.solutions.attachments.deletedby");
        commentOperation_I18NKeyMap.put("Imported From XLS","sdp.solutions.xls.imported");
       
        return (String)commentOperation_I18NKeyMap.get(operation);
    } 

    public void updateSolutionComments(Long solutionId, Long statusId, String comments, String operation) throws Exception {
        
        // A null statusId defaults to the id of the "UnApproved" status.
        if (statusId == null) {
            statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A "System_Process_Schedule_Verification" operation (matched ignoring case) is recorded
        // under the system user and stored as "Edited".
        if ("System_Process_Schedule_Verification".equalsIgnoreCase(operation)) {
             userId = ServiceDeskUtil.getInstance().getSystemUser();
             operation = "Edited";
        }
        DataObject solutionCommentDOB = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SolutionHistory");
        row.set("SOLUTIONID", solutionId);
        row.set("OPERATIONOWNERID", userId);
        row.set("STATUSID", statusId);
        row.set("DESCRIPTION", comments);
        row.set("OPERATIONTIME",System.currentTimeMillis());
        row.set("OPERATION", operation);
        solutionCommentDOB.addRow(row);
        ResourcesUtil.getInstance().add(solutionCommentDOB);
    }
    /**
     * The status is defaulted here as well so that the history row and the Solution row get the
     * same id. The history row is written before the status is updated.
     */
    public void updateSolutionCommentsandStatus(Long solutionId, Long statusId, String comments, String operation,Boolean isNotificationRequired) throws Exception{
         if (statusId == null) {
             statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
         }
         updateSolutionComments( solutionId, statusId,  comments, operation);
         updateSolutionStatus(solutionId, statusId, operation, isNotificationRequired);
    }
    public void updateSolutionStatus(Long solutionId, Long statusId, String operation,Boolean isNotificationRequired) throws Exception{
        UpdateQuery solutionStatusQuery = new UpdateQueryImpl("Solution");
        solutionStatusQuery.setUpdateColumn("STATUSID",statusId);
        solutionStatusQuery.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        // The status is updated before the solution details are loaded, so the form passed to
        // notifications reflects the new status.
        ResourcesUtil.getInstance().update(solutionStatusQuery);
        SolutionForm solutionForm;
        // The schedule-verification operation loads details through the two-argument form with
        // true; every other operation uses the one-argument form.
        if ("System_Process_Schedule_Verification".equalsIgnoreCase(operation)) {
            solutionForm = SolutionUtil.getInstance().getSolutionDetails(solutionId, true);
        } else {
            solutionForm = SolutionUtil.getInstance().getSolutionDetails(solutionId);
        }
        // isNotificationRequired is unboxed here, so it must not be null.
        if(isNotificationRequired){
            SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
        }
    }
    
    public Long getCreationTime(Long solutionID) throws Exception{
        Criteria createCrit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        // Reads CREATEDTIME from the SolutionInfo row for the solution; this value seeds the first
        // time window in getSolutionCommentsHistory.
        Long createdOn = (Long) DBUtilities.getInstance().getResultObject("SolutionInfo", createCrit, "CREATEDTIME");
        return createdOn;
    }
}
