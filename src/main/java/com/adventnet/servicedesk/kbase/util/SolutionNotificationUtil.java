/*
 * Picks which solution notifications to raise from a solution's approval status and passes them to
 * the shared notification framework. It also maps past notification recipients to user ids and
 * names, and stores the review and expiry notify-before-days settings. When settings are saved,
 * recipient ids are checked first, the generic notification settings are saved next, and then the
 * SolutionGlobalConfig rows are updated by category. For escalation, the enabled review and expiry
 * types are collected, sent for one solution, and then recorded as flags on that solution's row.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * SolutionNotificationUtil
 * Gets the solution updated details and trigger notification.
 */
public class SolutionNotificationUtil {
	private static Logger logger = Logger.getLogger(SolutionNotificationUtil.class.getName());
	/**
	 * Shared instance, created on the first getInstance call and reused by every later call,
	 * including notifyEscalatedSolution.
	 */
	private static SolutionNotificationUtil solutionNotificationUtil = null; 

	/**
	 * This Method is to get SolutionNotificationUtil instance
	 * @return SolutionNotificationUtil instance
	 */
	public static SolutionNotificationUtil getInstance() throws Exception {
		if(solutionNotificationUtil == null){
			solutionNotificationUtil = new SolutionNotificationUtil();
		}
		return solutionNotificationUtil;
	}

	/**
	 * This method will trigger all the solution notifications.
	 * Notify Add/Update Solution - Triggers #when Solution status is not Approval Pending#
	 * Notify New Approved Solution - Trigger #when Solution status is Approved#
	 * Acknowledge User Solution - Trigger #when Solution Status is Approved/Rejected#
	 */
	public void triggerSolutionNotifications(SolutionForm solutionForm) throws Exception{
		Long statusId   = solutionForm.getApprovalStatusID();
		// These status lookups sit outside the try block, so a failure here reaches the caller
		// instead of only being logged.
		Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"); 
		Long approvalPendingStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
		Long rejectedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
		try{
			ArrayList notTypes = new ArrayList();
			// Worked cases: Approved gives NotifyAdd_UpdateSolution, Notify_NewApprovedSolution
			// and AcknowledgeUserSolution. Rejected gives NotifyAdd_UpdateSolution and
			// AcknowledgeUserSolution. Approval Pending gives an empty list, which is still passed
			// on.
			if(!statusId.equals(approvalPendingStatus)){
				notTypes.add("NotifyAdd_UpdateSolution");
			}

			if( statusId.equals(approveStatus) || statusId.equals(rejectedStatus) ){
				if(statusId.equals(approveStatus)){
					notTypes.add("Notify_NewApprovedSolution");
					}
				notTypes.add("AcknowledgeUserSolution");
			}
			// The solution id is passed with the solution job type alongside the form and the
			// chosen types.
			NotifyUtil.getInstance().triggerNotification(solutionForm, "Solution", notTypes,JobExecutorEnum.SOLUTION_NOTIFICATION_JOB,solutionForm.getSolutionID());
		}catch(Exception exp){
			// Every failure inside the try, including a null status at the equals calls, is logged
			// here and not rethrown.
			logger.log(Level.SEVERE, "Notification sending failed",exp);
		}
	}

	/**
	 * Returns the query to get notify details for solution
	 * @param solutionID
	 * @return SelectQuery
	 * @throws Exception
	 */
	public SelectQuery getNotifyRecipientsDetailsQuery(Long solutionID) throws Exception
	{
		SelectQuery solutionNotifQuery = new SelectQueryImpl(Table.getTable("Notify_Solution"));
		// Chains Notify_Solution to Notification to Notification_Recipients on NOTIFICATIONID, so
		// each fetched recipient row can be traced back to a solution.
		Join join = new Join("Notify_Solution","Notification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},"Notify_Solution","Notification",1);
		solutionNotifQuery.addJoin(join);
		join = new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},"Notification","Notification_Recipients",1);
		solutionNotifQuery.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("Notify_Solution","SOLUTIONID"),solutionID,0);
		solutionNotifQuery.setCriteria(criteria);
		solutionNotifQuery.addSelectColumn(Column.getColumn("Notification","NOTIFICATIONID"));
		solutionNotifQuery.addSelectColumn(Column.getColumn("Notification","NOTIFICATIONDATE"));
		// All recipient columns are selected so that RECIPIENT_EMAIL is available later to
		// loadUserDetailsInHash.
		solutionNotifQuery.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
		solutionNotifQuery.addSelectColumn(Column.getColumn("Notify_Solution","SOLUTIONID"));
		return solutionNotifQuery;
	}


	/**
	 *This Method is to get the notified user details.
	 */

	public Hashtable getNotifiedUserDetails(DataObject recipientsDOB,Row commentHistoryRow,Long lastUpdatedTime,HashMap solutionApprList)throws Exception{
		Hashtable userDetailsHash = new Hashtable();
		// Filters on a Notification column, so recipientsDOB must also hold the joined
		// Notification rows, as fetched with getNotifyRecipientsDetailsQuery. The date is bounded
		// by the history row's OPERATIONTIME and by lastUpdatedTime.
		Criteria criteria = new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE"),commentHistoryRow.get("OPERATIONTIME"),6);
		criteria = criteria.and(new Criteria(Column.getColumn("Notification","NOTIFICATIONDATE"),lastUpdatedTime,5));
		Iterator recipientsIter = recipientsDOB.getRows("Notification_Recipients",criteria);
		while(recipientsIter.hasNext()){
			// The same table is passed in and returned each time, so entries from all recipients
			// build up in one result.
			userDetailsHash = loadUserDetailsInHash((Row)recipientsIter.next(),solutionApprList,userDetailsHash);
		}
		return userDetailsHash;
	}

	/**
	 * A recipient email found in solutionApprList is stored with element 1 as the key and element
	 * 0 as the value. Any other email is resolved to a user id key and a user name value. An email
	 * that matches no user is skipped. A repeated key overwrites the earlier entry, so each user
	 * appears once.
	 */
	private Hashtable loadUserDetailsInHash(Row userRow,HashMap solutionApprList,Hashtable userDetailsHash)throws Exception{
		String[] temp = (String[])solutionApprList.get(userRow.get("RECIPIENT_EMAIL"));
		if(temp != null){
			userDetailsHash.put(temp[1], temp[0]);
		}else{
			Long userid = ServiceDeskUtil.getInstance().getUserIdForMail((String)userRow.get("RECIPIENT_EMAIL"));
			if(userid != null){
				String userName = ServiceDeskUtil.getInstance().getUserName(userid);
				userDetailsHash.put(userid,userName);
			}
		}
		return userDetailsHash;
	}

	/**
	 * This method will update solution global configuration table for solution review noty days and expiry noty days.
	 * @param request
	 */
	public void updateNotificationDetails(HttpServletRequest request) throws Exception{
		// Recipients are validated before anything is written, so one non-technician id aborts the
		// whole save.
		validateSolutionRecipientIds(request);
		NotificationUtil.getInstance().updateNotificationDetails(request,"Solution");
		// Written only when the checkbox is "on" and the day count is a non-negative integer. For
		// example, "7" is stored as the string "7", while "-3" or "abc" leaves the existing value
		// unchanged.
		if("on".equals(request.getParameter("NotifySolutionOwner_ReviewDate")) && request.getParameter("reviewnotifybeforedays") != null && isIntegerValue(request.getParameter("reviewnotifybeforedays"))){
			Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "ReviewDate", 0);
			UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
			uql.setCriteria(crit);
			uql.setUpdateColumn("PARAMVALUE",request.getParameter("reviewnotifybeforedays"));
			ResourcesUtil.getInstance().update(uql);
		}
		// Same rule as the review setting, applied to the ExpiryDate category row.
		if("on".equals(request.getParameter("NotifySolutionOwner_ExpiryDate")) && request.getParameter("expirynotifybeforedays") != null && isIntegerValue(request.getParameter("expirynotifybeforedays"))){
			Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "ExpiryDate", 0);
			UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
			uql.setCriteria(crit);
			uql.setUpdateColumn("PARAMVALUE", request.getParameter("expirynotifybeforedays"));
			ResourcesUtil.getInstance().update(uql);
		}
	}

	/**
	 * Runs only when add/update notification is switched on and a user list is sent. Blank entries
	 * are skipped, so "5, ,8" checks ids 5 and 8. A non-numeric entry makes Long.valueOf throw,
	 * which also aborts the save.
	 */
	private void validateSolutionRecipientIds(HttpServletRequest request) throws Exception{
		String addUpdateSolution = request.getParameter("NotifyAdd_UpdateSolution");
		if(!"on".equals(addUpdateSolution)){
			return;
		}

		String userIds = request.getParameter("NotifyAdd_UpdateSolution_USERS");
		if(userIds == null){
			return;
		}

		for(String userId : userIds.split(",")){
			String normalizedUserId = userId == null ? null : userId.trim();
			if(normalizedUserId == null || normalizedUserId.isEmpty()){
				continue;
			}

			Long recipientId = Long.valueOf(normalizedUserId);
			if(!ServiceDeskUtil.getInstance().isTechnicianCheck(recipientId)){
				logger.log(Level.WARNING, "Rejecting non-technician user id in Solution notification recipients: {0}", recipientId);
				throw new Exception("Only technician IDs are allowed for solution notification recipients");
			}
		}
	}

	/**
	 * Returns true for zero and for positive values that fit in an int. Null, empty, non-numeric,
	 * negative or out-of-range input returns false instead of throwing.
	 */
	public boolean isIntegerValue(String value)throws Exception{
		try{
			logger.log(Level.INFO,"isIntegerValue - value::",value);
			int valueInt = Integer.parseInt(value);
			if(valueInt < 0){
				logger.log(Level.INFO,"isIntegerValue - negative");
				return false;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"isIntegerValue - Exception");
			return false;
		}
		logger.log(Level.INFO,"isIntegerValue - true");
		return true;
	}

	/**
	 * This method will return the genCode to be displayed for solution notifications.
	 * @param pageContext
	 * @return
	 * @throws Exception
	 */
	public String getNotificationDetailsForSolution(PageContext pageContext) throws Exception{
		// The module's generated markup comes from the generic helper. The two day values are
		// exposed as page attributes for the page to read.
		String genCode = NotificationUtil.getInstance().getDetailsForModule("Solution",pageContext);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "*"));
		DataObject sgcDO = DataAccessUtil.getInstance().get(sq);
		// Both categories are read from a single fetch of the whole SolutionGlobalConfig table.
		String reviewNotifyBeforeDays = (String)sgcDO.getValue("SolutionGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("SolutionGlobalConfig","CATEGORY"), "ReviewDate", 0));
		String expiryNotifyBeforeDays = (String)sgcDO.getValue("SolutionGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("SolutionGlobalConfig","CATEGORY"), "ExpiryDate", 0));
		pageContext.setAttribute("reviewNotifyBeforeDays", reviewNotifyBeforeDays);
		pageContext.setAttribute("expiryNotifyBeforeDays", expiryNotifyBeforeDays);
		return genCode;
	}

	public ArrayList getSolutionEscalationEnabledNotifyTypes() throws Exception{
		ArrayList notifyTypes = new ArrayList();
		Boolean solutionReviewNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ReviewDate");
		Boolean solutionExpiryNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ExpiryDate");
		// Returns zero, one or both owner notification types, in the order review then expiry.
		if(solutionReviewNotify){
			notifyTypes.add("NotifySolutionOwner_ReviewDate");
		}
		if(solutionExpiryNotify){
			notifyTypes.add("NotifySolutionOwner_ExpiryDate");
		}
		return notifyTypes;
	}

	public void notifyEscalatedSolution(Long solutionID, ArrayList notifyTypes) throws Exception{
		// Order matters here: details are loaded, the notification is sent, and only then is the
		// solution marked. If sending throws, the flags stay unset.
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID, true);
		NotifyUtil.getInstance().sendNotification(solForm, notifyTypes);
		getInstance().markSolutionAsNotified(solutionID, notifyTypes);
	}

	/**
	 * For the matching SolutionInfo row, sets REVIEW_NOTIFIED and/or EXPIRY_NOTIFIED to true,
	 * depending on which owner types are in notifyTypes.
	 */
	public void markSolutionAsNotified(Long solutionID, ArrayList notifyTypes) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("SolutionInfo");
		updateQuery.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionID, 0));
		if(notifyTypes.contains("NotifySolutionOwner_ReviewDate")){
			updateQuery.setUpdateColumn("REVIEW_NOTIFIED", true);
		}
		if(notifyTypes.contains("NotifySolutionOwner_ExpiryDate")){
			updateQuery.setUpdateColumn("EXPIRY_NOTIFIED", true);
		}
		DataAccessUtil.getInstance().update(updateQuery);
	}
}
