/*
 * Holds one knowledge-base solution as a form bean. Setters take loosely typed input (request
 * strings, Long or Boolean values, JSON array text) and normalise it into typed fields, mostly
 * skipping empty and "0" values so defaults or earlier values survive. Getters return the raw
 * value, a display variant (localisation key, formatted date, user name) or a value fetched
 * through the utility singletons on first use and cached in the field. getSolutionFieldsMap and
 * getSolutionFormAsJSON assemble display values, while getAttributeGettersMap names the getter
 * behind each API attribute. Set the solution ID before any lazy getter runs, and set the created
 * time before the updated time.
 */
package com.adventnet.servicedesk.kbase.form;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most setters share one rule: a non-empty String is parsed or stored, a value of the field's own
 * type is taken as is, and anything else, including null, leaves the current value alone. Only a
 * few setters clear their field on null.
 */
public class SolutionForm extends SDPBaseForm {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only when adding image tokens to the description fails.
	 */
	private static Logger logger = Logger.getLogger(SolutionForm.class.getName());

	private String siteID = null;

	/**
	 * Only a non-empty String is stored. Null or any other type keeps the earlier site.
	 */
	public void setSite(Object siteID) {
		if ((siteID instanceof String) && (!"".equals(siteID))) {
			this.siteID = (String) siteID;
		}
	}

	public String getSite() {
		 return siteID;
	}
	
	private String comment = null;

	public void setComment(Object comment) {
		if ((comment != null) && (comment instanceof String) && (!"".equals(comment))) {
			this.comment = (String) comment;
		}
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Returns the same raw text as getComment, with no formatting.
	 */
	public String getDisp_Comment() throws Exception {
		return comment;
	}

	/**
	 * Queries the comment history for the current solution ID on every call; nothing is cached on
	 * the form.
	 */
	public ArrayList getSolutionComments() throws Exception {
		return SolutionCommentsUtil.getInstance().getSolutionCommentsHistory(getSolutionID());
	}

	/**
	 * Starts as "Solution". The setter can only switch it to "WorkAround", so no setter call can
	 * switch it back.
	 */
	private String solutionType = "Solution";

	/**
	 * Any casing of "workaround" stores the fixed spelling "WorkAround". Every other input,
	 * including "Solution", is ignored.
	 */
	public void setSolutionType(Object solutionType) {
		if ((solutionType != null) && (solutionType instanceof String) && (!"".equals(solutionType)) && (solutionType.toString().equalsIgnoreCase("WORKAROUND"))) {
			this.solutionType = "WorkAround";
		}
	}

	/**
	 * Compares without case, so the stored "WorkAround" selects the workaround key.
	 */
	public String getDisplay_SolutionType() {
		if("WORKAROUND".equalsIgnoreCase(getSolutionType())){
			return "sdp.problem.workaround";
		}else{
			return "sdp.problem.solutiontab";
		}
	}

	public String getSolutionType() {
		return solutionType;
	}

	public String getDisp_SolutionType() {
		return solutionType;
	}

	private Long approvalStatusID = null;

	/**
	 * A String is parsed with new Long, so non-numeric text throws NumberFormatException. "0" and
	 * 0L are ignored and leave the field null, which makes the getter fall back.
	 */
	public void setApprovalStatusID(Object approvalStatusID)
			throws Exception {
		if ((approvalStatusID != null) && (approvalStatusID instanceof String) && (!"".equals(approvalStatusID)) && (!"0".equals(approvalStatusID))) {
			this.approvalStatusID = new Long((String) approvalStatusID);
		} else if ((approvalStatusID != null) && (approvalStatusID instanceof Long)
				&& (!"0".equals(approvalStatusID.toString()))) {
			this.approvalStatusID = (Long) approvalStatusID;
		}
	}

	/**
	 * When nothing was set, this looks up the ID of the "UnApproved" status and caches it, so
	 * later calls return that ID without another query.
	 */
	public Long getApprovalStatusID() throws Exception {
		if (approvalStatusID == null) {
			approvalStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		}
		return approvalStatusID;
	}

	public String getDisp_ApprovalStatus() throws Exception {
		return SolutionDetailsUtil.getInstance().getSolutionStatusName(getApprovalStatusID());
	}

	/**
	 * Matches the trimmed status name exactly, with case. Any name not listed, including
	 * "UnApproved", falls through to the unapproved key.
	 */
	public String getDisp_ApprovalStatusKey() throws Exception {
		String statusString = getDisp_ApprovalStatus().trim();
		if(statusString.equals("Approved")){
			return "sdp.purchase.status.approved";
		}
		else if(statusString.equals("Rejected")){
			return "sdp.purchase.status.rejected";
		}
		else if(statusString.equals("Approval Pending")){
			return "sdp.solution.status.approvalpending";
		}
		else{
			return "sdp.solution.status.unapproved";
		}
	}

	/**
	 * Uses the same name matching as getDisp_ApprovalStatusKey but returns an icon name. Unmatched
	 * names get the unapproved icon.
	 */
	public String getApprovalStatusIcon() throws Exception {
		String statusString = getDisp_ApprovalStatus().trim();
		if(statusString.equals("Approved")){
			return "listapprove";
		}
		else if(statusString.equals("Rejected")){
			return "listreject";
		}
		else if(statusString.equals("Approval Pending")){
			return "listapp_pending";
		}
		else{
			return "listunapprove";
		}
	}

	/**
	 * Stays false until setisUserSelfApprover runs. That setter takes the request and asks the
	 * permission utility, passing this form.
	 */
	Boolean isUserSelfApprover = false;

	public Boolean getisUserSelfApprover() {
		return isUserSelfApprover;
	}

	public void setisUserSelfApprover(SDRequestWrapper request) throws Exception {
		isUserSelfApprover = SolutionPermissionUtil.getInstance().getSolutionSelfApprove(request, this);
	}

	private Long createdTime = -1l;

	/**
	 * A String is read as a date in the current user's time format, while a Long is taken as
	 * milliseconds. Either way the result is then capped at the current time, so a future date
	 * becomes "now". The cap runs even when the input was ignored, so the default -1 stays -1.
	 */
	public void setCreatedTime(Object createdTime) throws Exception {
		if ((createdTime instanceof String) && (!"".equals(createdTime)) && (!"0".equals(createdTime))) {
			String DateFormat = SDUtil.getTimeFormatForUser(HdServiceDeskUtil.getInstance().getUserId());
			String date = (String) createdTime;
			this.createdTime = new Long(SDUtil.getDateStringAsLong(date,DateFormat));
		} else if ((createdTime instanceof Long) && (!createdTime.equals(0L))) {
			this.createdTime = (Long) createdTime;
		}
		if (this.createdTime > System.currentTimeMillis()) {
			this.createdTime = Long.valueOf(System.currentTimeMillis());
		}
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public String getdisp_CreatedTime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getCreatedTime());
	}
	
	/**
	 * -1 means no expiry date. The display getter prints "-" for it.
	 */
	private Long expiryDate = -1l;

	/**
	 * Unlike setCreatedTime, a String here is parsed as a plain millisecond number, not as a
	 * formatted date, so "2024-01-01" would throw NumberFormatException.
	 */
	public void setExpiryDate(Object expiryDate) {
		if ((expiryDate != null) && (expiryDate instanceof String) && (!"".equals(expiryDate)) && (!"0".equals(expiryDate))) {
			this.expiryDate = new Long((String) expiryDate);
		} else if ((expiryDate != null) && (expiryDate instanceof Long)
				&& (!"0".equals(expiryDate.toString()))) {
			this.expiryDate = (Long) expiryDate;
		}
	}

	public Long getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Any value below 1, such as the default -1, is shown as "-"; others are formatted as a date.
	 */
	public String getdisp_ExpiryDate() throws Exception {
		if((getExpiryDate() != null) && (getExpiryDate() >= 1)){
			return CommonUtil.getInstance().getDispDateFromLong(getExpiryDate());
		}
		else{
			return "-";
		}
	}
	
	

	private Boolean expiryNotified = false;

	/**
	 * "on" or "true" (any case) sets true, "false" sets false, and a Boolean is copied. Any other
	 * string, such as "off" or "no", leaves the flag unchanged.
	 */
	public void setExpiryNotified(Object expiryNotified) {
		if ((expiryNotified != null) && (expiryNotified instanceof String) && (!"".equals(expiryNotified)) && ((expiryNotified.toString().equalsIgnoreCase("on")) || (expiryNotified.toString().equalsIgnoreCase("true")))) {
			this.expiryNotified = true;
		} else if ((expiryNotified != null) && (expiryNotified instanceof String) && (!"".equals(expiryNotified)) && (expiryNotified.toString().equalsIgnoreCase("false"))) {
			this.expiryNotified = false;
		} else if ((expiryNotified != null) && (expiryNotified instanceof Boolean)) {
			this.expiryNotified = (Boolean) expiryNotified;
		}
	}

	public Boolean getExpiryNotified() {
		return expiryNotified;
	}
	
	/**
	 * Same convention as expiryDate: -1 means unset, and a String input must be a plain
	 * millisecond number.
	 */
	private Long reviewDate = -1l;

	public void setReviewDate(Object reviewDate)
			{
		if ((reviewDate != null) && (reviewDate instanceof String) && (!"".equals(reviewDate)) && (!"0".equals(reviewDate))) {
			this.reviewDate = new Long((String) reviewDate);
		} else if ((reviewDate != null) && (reviewDate instanceof Long)
				&& (!"0".equals(reviewDate.toString()))) {
			this.reviewDate = (Long) reviewDate;
		}
	}

	public Long getReviewDate() {
		return reviewDate;
	}

	/**
	 * As with the expiry date, values below 1 display as "-".
	 */
	public String getdisp_ReviewDate() throws Exception {
		if((getReviewDate() != null) && (getReviewDate() >= 1)){
			return CommonUtil.getInstance().getDispDateFromLong(getReviewDate());
		}
		else{
			return "-";
		}
	}
	
	private Boolean reviewNotified = false;

	/**
	 * Same parsing as setExpiryNotified: only "on", "true", "false" or a Boolean change the flag.
	 */
	public void setReviewNotified(Object reviewNotified) {
		if ((reviewNotified != null) && (reviewNotified instanceof String) && (!"".equals(reviewNotified)) && ((reviewNotified.toString().equalsIgnoreCase("on")) || (reviewNotified.toString().equalsIgnoreCase("true")))) {
			this.reviewNotified = true;
		} else if ((reviewNotified != null) && (reviewNotified instanceof String) && (!"".equals(reviewNotified)) && (reviewNotified.toString().equalsIgnoreCase("false"))) {
			this.reviewNotified = false;
		} else if ((reviewNotified != null) && (reviewNotified instanceof Boolean)) {
			this.reviewNotified = (Boolean) reviewNotified;
		}
	}

	public Boolean getReviewNotified() {
		return reviewNotified;
	}

	/**
	 * Holds owner IDs as strings. The owner getters parse each one with Long.valueOf, so every
	 * entry must be numeric.
	 */
	private String[] solutionOwnerID = null;

	public String[] getSolutionOwnerID() throws Exception{
		return solutionOwnerID;
	}

	/**
	 * A String[] is taken as given. A String not starting with "[" is wrapped in brackets and then
	 * parsed as a JSON array, so "5" becomes ["5"] and "5,7" becomes ["5","7"]. A blank string
	 * fails the trim check, is not wrapped and stores nothing.
	 */
	public void setSolutionOwnerID(Object solutionOwnerID) throws Exception {
		if ((solutionOwnerID != null) && (solutionOwnerID instanceof String[]) && (!"".equals(solutionOwnerID))) {
			this.solutionOwnerID = (String[]) solutionOwnerID;
		}
		if ((solutionOwnerID != null) && (solutionOwnerID instanceof String) && (!"".equals(solutionOwnerID))) {
			if((solutionOwnerID.toString().trim().length() > 0) && (!("" + solutionOwnerID.toString().charAt(0)).equals("["))){
				solutionOwnerID = "[" + solutionOwnerID.toString() + "]";
			}
			if (("" + solutionOwnerID.toString().charAt(0)).equals("[")) {
				JSONArray solutionOwners = new JSONArray(solutionOwnerID.toString());
				this.solutionOwnerID = new String[solutionOwners.length()];
				for(int i = 0; i < solutionOwners.length(); i ++){
					this.solutionOwnerID[i] = solutionOwners.get(i).toString();
				}
			}
			
		}
	}
	
	/**
	 * Loads the owners for the solution ID on first use and caches them in the field. Each owner
	 * ID is looked up among technicians with edit permission and skipped if absent, so the name
	 * array can be shorter than the owner list. Returns null, not an empty array, when there are
	 * no owners.
	 */
	public JSONArray getSelectedSolutionOwnerName() throws Exception {
		if(solutionOwnerID == null){
			solutionOwnerID =  SolutionUtil.getInstance().getSolutionOwnersFromDB(getSolutionID());
		}
		String[] selectedSolutionOwner = solutionOwnerID;
		
		if ((selectedSolutionOwner == null) || (selectedSolutionOwner.length == 0)) {
			return null;
		} else {
			LinkedHashMap<Long,HashMap> techMap =  SolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermission();
			JSONArray solutionOwnerNameArray = new JSONArray();
			for (String  solutionOwner : selectedSolutionOwner) {
				if(techMap.containsKey(Long.valueOf(solutionOwner))){
					solutionOwnerNameArray.put((String)techMap.get(Long.valueOf(solutionOwner)).get("name"));
				}
			}
			return solutionOwnerNameArray;
		}
	}
	
	/**
	 * Same lazy load and caching as getSelectedSolutionOwnerName. Returns every owner ID as a Long
	 * in a JSON array, or null when there are none.
	 */
	public JSONArray getAPISelectedSolutionOwnerId() throws Exception {
		if(solutionOwnerID == null){
			solutionOwnerID =  SolutionUtil.getInstance().getSolutionOwnersFromDB(getSolutionID());
		}
		String[] selectedSolutionOwner = solutionOwnerID;
		
		if ((selectedSolutionOwner == null) || (selectedSolutionOwner.length == 0)) {
			return null;
		} else {
			
			JSONArray solutionOwnerNameArray = new JSONArray();
			for (String  solutionOwner : selectedSolutionOwner) {
				solutionOwnerNameArray.put(Long.valueOf(solutionOwner));
			}
			return solutionOwnerNameArray;
		}
	}

	/**
	 * Same as getAPISelectedSolutionOwnerId but returns a plain List of Long IDs.
	 */
	public List getDispSelectedSolutionOwnerId() throws Exception {
		if(solutionOwnerID == null){
			solutionOwnerID =  SolutionUtil.getInstance().getSolutionOwnersFromDB(getSolutionID());
		}
		String[] selectedSolutionOwner = solutionOwnerID;

		if ((selectedSolutionOwner == null) || (selectedSolutionOwner.length == 0)) {
			return null;
		} else {
			java.util.List returnArray = new ArrayList();
			for (String  solutionOwner : selectedSolutionOwner) {
				returnArray.add(Long.valueOf(solutionOwner));
			}
			return returnArray;
		}
	}

	private Long remaindMeBeforeDays = null;

	/**
	 * A String that is not a whole number throws NumberFormatException before any value is stored.
	 * "0" and 0L keep the earlier value.
	 */
	public void setRemaindMeBeforeDays(Object remaindMeBeforeDays) {
		if ((remaindMeBeforeDays != null) && (remaindMeBeforeDays instanceof String) && (!"".equals(remaindMeBeforeDays)) && (!"0".equals(remaindMeBeforeDays))) {
			this.remaindMeBeforeDays = new Long((String) remaindMeBeforeDays) * 24L * 60L * 60L * 1000L;
		} else if ((remaindMeBeforeDays != null) && (remaindMeBeforeDays instanceof Long) && ((!"0".equals(remaindMeBeforeDays.toString())))) {
			this.remaindMeBeforeDays = (Long) remaindMeBeforeDays * 24L * 60L * 60L * 1000L;
		}
		// The given day count is stored in milliseconds. For example, 3 days becomes 3 * 24 * 60 *
		// 60 * 1000 = 259,200,000. A null or empty input clears the field.
		if ((remaindMeBeforeDays == null) || "".equals(remaindMeBeforeDays)) {
			this.remaindMeBeforeDays = null;
		}
	}

	public Long getRemaindMeBeforeDays() {
		return remaindMeBeforeDays;
	}

	public String getdisp_remaindMeBeforeDays() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getRemaindMeBeforeDays());
	}

	private String techniciansToNotify = null;

	/**
	 * A non-empty String is stored and null clears the field. An empty string or any other type
	 * keeps the previous value.
	 */
	public void setTechniciansToNotify(Object techniciansToNotify) {
		if ((techniciansToNotify != null) && (techniciansToNotify instanceof String) && (!"".equals(techniciansToNotify))) {
			this.techniciansToNotify = (String) techniciansToNotify;
		}
		if (techniciansToNotify == null) {
			this.techniciansToNotify = null;
		}
	}

	/**
	 * The field starts null, so a value must be set first. The split treats "and" as a regex on
	 * the stored text, so "12and34" yields {"12", "34"}.
	 */
	public String[] getTechniciansToNotify() {
		String[] Technicians = techniciansToNotify.split("and");
		return Technicians;
	}

	private Long updatedTime = -1l;

	/**
	 * A String is parsed as plain milliseconds and the result is capped at the current time. If
	 * the created time is later, the method calls itself with the created time so updated never
	 * precedes created. For example, created 1000 with input "500" ends at 1000, and the second
	 * call stops because the times are then equal.
	 */
	public void setUpdatedTime(Object updatedTime) {
		if ((updatedTime instanceof String) && (!"".equals(updatedTime)) && (!"0".equals(updatedTime))) {
			this.updatedTime = new Long((String) updatedTime);
		} else if ((updatedTime instanceof Long) && (!updatedTime.equals(0L))) {
			this.updatedTime = (Long) updatedTime;
		}
		if (this.updatedTime > System.currentTimeMillis()) {
			this.updatedTime = Long.valueOf(System.currentTimeMillis());
		}
		if (getCreatedTime() > getUpdatedTime()) {
			this.setUpdatedTime(getCreatedTime());
		}
	}

	public Long getUpdatedTime() {
		return updatedTime;
	}

	public String getDisp_UpdatedTime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getUpdatedTime());
	}

	/**
	 * Stays null until a non-zero topic ID is set. getDisp_Topic passes that null straight to the
	 * topic lookup.
	 */
	private Long topic = null;

	public void setTopic(Object topic) {
		if ((topic != null) && (topic instanceof String) && (!"".equals(topic)) && (!"0".equals(topic))) {
			this.topic = new Long((String) topic);
		} else if ((topic != null) && (topic instanceof Long) && ((!"0".equals(topic.toString())))) {
			this.topic = (Long) topic;
		}
	}

	public Long getTopic() {
		return topic;
	}

	public String getDisp_Topic() throws Exception {
		return TopicUtil.getInstance().getTopicName(getTopic());
	}

	/**
	 * Starts at 0. Because "0" and 0L are ignored, the setter cannot put a count back to zero.
	 */
	private Long viewCount = 0L;

	public void setViewCount(Object viewCount) {

		if ((viewCount != null) && (viewCount instanceof String) && (!"".equals(viewCount)) && (!"0".equals(viewCount))) {
			this.viewCount = new Long((String) viewCount);
		} else if ((viewCount != null) && (viewCount instanceof Long) && ((!"0".equals(viewCount.toString())))) {
			this.viewCount = (Long) viewCount;
		}
	}

	public Long getViewCount() {
		return viewCount;
	}

	private Long craetedBy = null;

	public void setCreatedBy(Object craetedBy) {
		if ((craetedBy != null) && (craetedBy instanceof String) && (!"".equals(craetedBy)) && (!"0".equals(craetedBy))) {
			this.craetedBy = new Long((String) craetedBy);
		} else if ((craetedBy != null) && (craetedBy instanceof Long) && ((!"0".equals(craetedBy.toString())))) {
			this.craetedBy = (Long) craetedBy;
		}
	}

	/**
	 * When no creator was set, this records the current user's ID and keeps it, so the value stays
	 * fixed even if the current user later changes.
	 */
	public Long getCreatedBy() throws Exception {
		if (craetedBy == null) {
			craetedBy = ServiceDeskUtil.getInstance().getUserId();
		}
		return craetedBy;
	}

	public String getDisp_CreatedBy() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getCreatedBy());
	}

	/**
	 * The lazy loaders for comments, owners, user groups, associated problems and links all read
	 * this ID. It should be set before any of them runs.
	 */
	private Long solutionID = null;

	public void setSolutionID(Object solutionID) {
		if ((solutionID != null) && (solutionID instanceof String) && (!"".equals(solutionID)) && (!"0".equals(solutionID))) {
			this.solutionID = new Long((String) solutionID);
		} else if ((solutionID != null) && (solutionID instanceof Long) && ((!"0".equals(solutionID.toString())))) {
			this.solutionID = (Long) solutionID;
		}
	}

	public Long getSolutionID() {
		return solutionID;
	}

	private Long requestID = null;

	public void setRequestID(Object requestID) {
		if ((requestID != null) && (requestID instanceof String) && (!"".equals(requestID)) && (!"0".equals(requestID))) {
			this.requestID = new Long((String) requestID);
		} else if ((requestID != null) && (requestID instanceof Long) && ((!"0".equals(requestID.toString())))) {
			this.requestID = (Long) requestID;
		}
	}

	public Long getRequestID() {
		return requestID;
	}

	private Long wOStatusID = null;

	public void setWOStatusID(Object wOStatusID) {
		if ((wOStatusID != null) && (wOStatusID instanceof String) && (!"".equals(wOStatusID)) && (!"0".equals(wOStatusID))) {
			this.wOStatusID = new Long((String) wOStatusID);
		} else if ((wOStatusID != null) && (wOStatusID instanceof Long) && ((!"0".equals(wOStatusID.toString())))) {
			this.wOStatusID = (Long) wOStatusID;
		}
	}

	public Long getWOStatusID() {
		return wOStatusID;
	}

	private Long problemID = null;

	public void setProblemID(Object problemID) {
		if ((problemID != null) && (problemID instanceof String) && (!"".equals(problemID)) && (!"0".equals(problemID))) {
			this.problemID = new Long((String) problemID);
		} else if ((problemID != null) && (problemID instanceof Long) && ((!"0".equals(problemID.toString())))) {
			this.problemID = (Long) problemID;
		}
	}

	public Long getProblemID() {
		return problemID;
	}

	private Long lastModifiedBy = null;

	public void setLastModifiedBy(Object lastModifiedBy) {
		if ((lastModifiedBy != null) && (lastModifiedBy instanceof String) && (!"".equals(lastModifiedBy)) && (!"0".equals(lastModifiedBy))) {
			this.lastModifiedBy = new Long((String) lastModifiedBy);
		} else if ((lastModifiedBy != null) && (lastModifiedBy instanceof Long) && ((!"0".equals(lastModifiedBy.toString())))) {
			this.lastModifiedBy = (Long) lastModifiedBy;
		}
	}

	/**
	 * Falls back to getCreatedBy, which may itself fall back to the current user. The result is
	 * cached here.
	 */
	public Long getLastModifiedBy() throws Exception {
		if (lastModifiedBy == null) {
			lastModifiedBy = getCreatedBy();
		}
		return lastModifiedBy;
	}

	public String getDisp_LastModifiedBy() throws Exception {
		return CommonUtil.getInstance().getDispUserName(getLastModifiedBy());
	}

	/**
	 * Always the creator, resolved through the same fallback as getCreatedBy.
	 */
	public Long getAcknowledgeUser() throws Exception {
		return this.getCreatedBy();
	}

	private String title = null;

	/**
	 * Besides empty input, the literal text "null" is also rejected, so a serialised null does not
	 * become a title.
	 */
	public void setTitle(Object title) {
		if ((title != null) && (title instanceof String) && (!"".equals(title)) && (!"null".equals(title))) {
			this.title = (String) title;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDisp_Title() {
		return title;
	}

	private String description = null;

	/**
	 * The text passes through removeMSHtmlComment before it is stored, so both plain getters
	 * return the cleaned text.
	 */
	public void setDescription(Object description) throws Exception {
		if ((description != null) && (description instanceof String) && (!"".equals(description))) {
			this.description = StringUtil.getInstance().removeMSHtmlComment((String) description);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getDisp_Description() {
		return description;
	}
	
	/**
	 * Adds image tokens for the "solution" entity using this solution ID and the current user. Any
	 * exception is logged and the plain description is returned instead.
	 */
	public String getDetails_Description() {
		String desc = getDescription();
		
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			return InlineImageUtil.getInstance().appendImageToken(desc,"solution",this.solutionID,userId);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE ,"Exception while appending image Token", e);
		}
		return desc;
	}

	private String keywords = null;

	/**
	 * Text starting with "[" loses its first and last characters and all double quotes, so
	 * ["a","b"] becomes a,b. Other non-empty text is kept as is. A String[] is joined with commas,
	 * and null or empty input clears the field.
	 */
	public void setKeywords(Object keywords) {
		if ((keywords != null) && (keywords instanceof String) && ((keywords.toString()).startsWith("[")) && ((keywords.toString().length()) > 1)) {
			String keywordsListString = keywords.toString().substring(1, keywords.toString().length()-1);
			this.keywords = keywordsListString.replaceAll("\"", "");
		} else if ((keywords != null) && (keywords instanceof String) && (!"".equals(keywords))) {
			this.keywords = (String) keywords;
		} else if (keywords instanceof String[]) {
			String keyWords = "";
			for (String key : (String[])keywords) {
				// Adds a comma only once something has been collected, so {"x","y"} gives "x,y"
				// with no leading comma.
				keyWords = "".equals(keyWords) ? keyWords : keyWords+",";
				keyWords = keyWords + key;
			}
			this.keywords = keyWords;
		}
		if ((keywords == null) || "".equals(keywords)) {
			this.keywords = null;
		}
	}

	public String getKeywords() {
		return keywords;
	}

	/**
	 * Splits the stored text on commas only, so spaces after commas stay in the items. Returns
	 * null when no keywords are set.
	 */
	public String[] getKeyWordsAsArray() {
		return keywords!=null?keywords.split(","):null;
	}

	private Boolean isPublic = false;

	/**
	 * Same parsing as the notification flags: "on", "true", "false" (any case) or a Boolean; other
	 * strings change nothing.
	 */
	public void setIsPublic(Object isPublic) {
		if ((isPublic != null) && (isPublic instanceof String) && (!"".equals(isPublic)) && ((isPublic.toString().equalsIgnoreCase("on")) || (isPublic.toString().equalsIgnoreCase("true")))) {
			this.isPublic = true;
		} else if ((isPublic != null) && (isPublic instanceof String) && (!"".equals(isPublic)) && (isPublic.toString().equalsIgnoreCase("false"))) {
			this.isPublic = false;
		} else if ((isPublic != null) && (isPublic instanceof Boolean)) {
			this.isPublic = (Boolean) isPublic;
		}
	}

	public Boolean getIsPublic() {
		return isPublic;
	}

	/**
	 * Returns plain English labels, while getDisplay_IsPublic returns localisation keys for the
	 * same two states.
	 */
	public String getDisp_IsPublic() {
		if (getIsPublic()) {
			return "Public";
		} else {
			return "Private";
		}
	}

	public String getDisplay_IsPublic() {
		if (getIsPublic()) {
			return "sdp.dashboard.common.public";
		} else {
			return "sdp.dashboard.common.private";
		}
	}

	private String[] attachmentsSizes = null;

	public String[] getAttId() {
		return attId;
	}

	/**
	 * A String[] is stored as given, and a single String is wrapped in a one-element array. Null
	 * or other types keep the earlier IDs.
	 */
	public void setAttId(Object attId) {
		
		if ((attId != null) && (attId instanceof String[]) && (!"".equals(attId))) {
			this.attId = (String[]) attId;
		}
		if ((attId != null) && (attId instanceof String) && (!"".equals(attId))) {
		    this.attId = new String[1];
			this.attId[0] = (String) attId;
		}
	
	}

	private String[] attId = null;

	public String[] getExistingattIds() {
		return existingattIds;
	}

	/**
	 * Same wrapping as setAttId. These IDs count toward getHasAttahments along with the new ones.
	 */
	public void setExistingattIds(Object existingattIds) {
		
		if ((existingattIds != null) && (existingattIds instanceof String[]) && (!"".equals(existingattIds))) {
			this.existingattIds = (String[]) existingattIds;
		}
		if ((existingattIds != null) && (existingattIds instanceof String) && (!"".equals(existingattIds))) {
		    this.existingattIds = new String[1];
			this.existingattIds[0] = (String) existingattIds;
		}
	
	}

	private String[] existingattIds = null;

	private String component = null;

	public void setComponent(Object component) {
		if ((component != null) && (component instanceof String) && (!"".equals(component))) {
			this.component = (String) component;
		}
	}

	public String getComponent() {
		return component;
	}

	private String[] availableUserGroupsId = null;

	/**
	 * Same rule as setAttId: an array is stored as is, and a single string becomes a one-element
	 * array.
	 */
	public void setAvailableUserGroupsId(Object availableUserGroupsId) {

		if ((availableUserGroupsId != null) && (availableUserGroupsId instanceof String[]) && (!"".equals(availableUserGroupsId))) {
			this.availableUserGroupsId = (String[]) availableUserGroupsId;
		}
		if ((availableUserGroupsId != null) && (availableUserGroupsId instanceof String) && (!"".equals(availableUserGroupsId))) {
		    this.availableUserGroupsId = new String[1];
			this.availableUserGroupsId[0] = (String) availableUserGroupsId;
		}
	}

	public String[] getAvailableUserGroupsId() {
		return availableUserGroupsId;
	}

	/**
	 * Fetches the groups for this solution ID, or for null when no ID is set yet. Each map entry
	 * becomes a two-element list [key, value], in the TreeMap's key order. Each entry is removed
	 * from the fetched map through the iterator after it is copied.
	 */
	public java.util.ArrayList getDisp_AvailableUserGroupsId() throws Exception {
		java.util.TreeMap availablableUG = null;
		java.util.ArrayList availablableUGAL = new java.util.ArrayList();
		if (getSolutionID() != null) {
			availablableUG = com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getUserGroupList(getSolutionID().toString(), "Solution");
		} else {
			availablableUG = com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
		}

		Set set = availablableUG.entrySet();
		Iterator i = set.iterator();
		
		while (i.hasNext()) {
			java.util.ArrayList list = new java.util.ArrayList();
			Map.Entry entry = (Map.Entry) i.next();
			list.add(entry.getKey());
			list.add(entry.getValue());
			if (!ServiceDeskUtil.isMSPOrSCP()) {
				i.remove();
			} else {
				i.remove();
			}
			availablableUGAL.add(list);
		}
		return availablableUGAL;
	}

	private String[] selectedUserGroupsId = null;

	/**
	 * Text starting with "[" is parsed as a JSON array, so "[3,4]" becomes {"3","4"}. Any other
	 * non-empty text becomes one element, for example "3" gives {"3"}. Null clears the field,
	 * while an empty string keeps the old value.
	 */
	public void setSelectedUserGroupsId(Object selectedUserGroupsId) throws Exception {
		if ((selectedUserGroupsId != null) && (selectedUserGroupsId instanceof String[]) && (!"".equals(selectedUserGroupsId))) {
			this.selectedUserGroupsId = (String[]) selectedUserGroupsId;
		}
		if ((selectedUserGroupsId != null) && (selectedUserGroupsId instanceof String) && (!"".equals(selectedUserGroupsId))) {
			if (("" + selectedUserGroupsId.toString().charAt(0)).equals("[")) {
				JSONArray userGroups = new JSONArray(selectedUserGroupsId.toString());
				this.selectedUserGroupsId = new String[userGroups.length()];
				for(int i = 0; i < userGroups.length(); i ++){
					this.selectedUserGroupsId[i] = userGroups.get(i).toString();
				}
			}else{
				this.selectedUserGroupsId = new String[1];
				this.selectedUserGroupsId[0] = (String) selectedUserGroupsId;
			}
		} 
		if(selectedUserGroupsId == null){
			this.selectedUserGroupsId = null;
		}
	}

	public String[] getSelectedUserGroupsId() throws Exception{
		return selectedUserGroupsId;
	}

	/**
	 * When no groups were set and the licence is not MSP, the selected groups are loaded for the
	 * solution and their keys are cached as a String[]. Arrays.copyOf with String[].class throws
	 * ArrayStoreException if a key is not a String. Returns null when there are no groups.
	 */
	public JSONArray getAPISelectedUserGroupsId() throws Exception {
		
		if(selectedUserGroupsId == null && !ServiceDeskUtil.getInstance().isMSPLicense()){
			TreeMap selectedUserGroupTeeeMap = com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getSelectedUserGroupsList(getSolutionID(), "Solution");
			if(selectedUserGroupTeeeMap != null){
				Object[] userGroupsArray = selectedUserGroupTeeeMap.keySet().toArray();
				selectedUserGroupsId = Arrays.copyOf(userGroupsArray, userGroupsArray.length, String[].class);
			}
		}
		
		String[] selectedUserGroups = selectedUserGroupsId;
		if ((selectedUserGroups == null) || (selectedUserGroups.length == 0)) {
			return null;
		} else {
			JSONArray returnArray = new JSONArray();
			for (String  userGroup : selectedUserGroups) {
				returnArray.put(userGroup);
			}
			return returnArray;
		}
	}

	public ArrayList getDisp_SelectedUserGroupId() throws Exception{
		ArrayList selectedUserGroup = new ArrayList();
		// Always queries the selected groups afresh instead of reading the selectedUserGroupsId
		// field. Each entry becomes a [key, value] pair.
		java.util.TreeMap selectedUserGroupTeeeMap = com.calvodex.servicedesk.utils.UserGroupUtil.getInstance().getSelectedUserGroupsList(getSolutionID(), "Solution");

		int count = 0;
		Set set = selectedUserGroupTeeeMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			ArrayList list = new ArrayList();
			Map.Entry entry = (Map.Entry) i.next();
			list.add(entry.getKey());
			list.add(entry.getValue());
			if (!ServiceDeskUtil.isMSPOrSCP()) {
				i.remove();
			} else {
				i.remove();
			}
			selectedUserGroup.add(list);
		}

		return selectedUserGroup;

	}

	Boolean hasSolutionHaveUG = Boolean.FALSE;

	public Boolean getHasSolutionHaveUG() {
		// Once the solution is public and has selected groups, the flag turns true and stays true
		// on later calls, even if those conditions change.
		if (hasSolutionHaveUG == Boolean.FALSE && isPublic && (selectedUserGroupsId != null) ){
			hasSolutionHaveUG = Boolean.TRUE;
		}
		
		return hasSolutionHaveUG;
	}

	public void setHasSolutionHaveUG(Object hasSolutionHaveUG) {
		// Only "on" (any case) or a Boolean changes the flag. Any other string, including "false",
		// leaves it as it was.
		if ((hasSolutionHaveUG != null) && (hasSolutionHaveUG instanceof String) && (!"".equals(hasSolutionHaveUG)) && (hasSolutionHaveUG.toString().equalsIgnoreCase("on"))) {
			this.hasSolutionHaveUG = true;
		} else if ((hasSolutionHaveUG != null) && (hasSolutionHaveUG instanceof Boolean)) {
			this.hasSolutionHaveUG = (Boolean) hasSolutionHaveUG;
		}
	}

	Boolean hasAttahments = Boolean.FALSE;

	/**
	 * After setIsUpdateViewCount, the stored flag is returned without looking at attachment IDs.
	 * Otherwise it turns true when new or existing attachment IDs are present and is never reset
	 * to false here.
	 */
	public Boolean getHasAttahments() throws Exception {
		if(isUpdateViewcount)
		{
			return hasAttahments;
		}
		else
		{
		// && binds tighter than ||, so this reads as (new IDs present) or (existing IDs present).
		if (getAttId()!=null && getAttId().length > 0 || (getExistingattIds()!=null && getExistingattIds().length>0)){
			hasAttahments = Boolean.TRUE;
		}
		return hasAttahments;
		}
	}

	public void setHasAttahments(Object hasAttahments) {
		// Only "true" (any case) or a Boolean changes the flag. A string "false" is ignored.
		if ((hasAttahments != null) && (hasAttahments instanceof String) && (!"".equals(hasAttahments)) && (hasAttahments.toString().equalsIgnoreCase("true"))) {
			this.hasAttahments = Boolean.TRUE;
		} else if ((hasAttahments != null) && (hasAttahments instanceof Boolean)) {
			this.hasAttahments = (Boolean) hasAttahments;
		}
	}

	/**
	 * Builds one HTML anchor per associated problem, linking to its detail view, with commas only
	 * between anchors. IDs [4, 9] give two links separated by ","; an empty list gives "".
	 */
	public String getDisp_AssociatedProblemID() throws Exception {
		ArrayList<Long> associatedProblems= SolutionDetailsUtil.getInstance().getAssociatedProblems(getSolutionID());
		String associatedProblemsLink = "";
		int count = 0;
		while(count < associatedProblems.size()){
			associatedProblemsLink = associatedProblemsLink + "<a class='text-link' href=/ui/problems?mode=detail&entity_id="+String.valueOf(associatedProblems.get(count))+">"+String.valueOf(associatedProblems.get(count))+"</a>";
			count++;
			if(count < associatedProblems.size()){
				associatedProblemsLink = associatedProblemsLink + ",";
			}
		}
		return associatedProblemsLink;
	}
	
	/**
	 * Shared cache for the most recent comment. Element 0 is read as the commenter (String) and
	 * element 1 as the time (Long).
	 */
	private ArrayList recentComment = null;
	
	/**
	 * Runs the query only while the cache is null, so the three comment getters share one lookup
	 * per form.
	 */
	private void loadRecentCommentDetails() throws Exception {
		if (recentComment == null) {
			recentComment = SolutionDetailsUtil.getInstance().getLatestSolutionComment(getSolutionID());
		}
	}

	public String getRecentComment() throws Exception {
		loadRecentCommentDetails();
		return SolutionDetailsUtil.getInstance().constructRecentComment(recentComment);
	}

	public String getCommentedBy() throws Exception {
		loadRecentCommentDetails();
		// Returns "-" when no comment exists.
		if (recentComment.size() > 0) {
			return (String) recentComment.get(0);
		}
		return "-";
	}

	public Long getCommentedTime() throws Exception {
		loadRecentCommentDetails();
		// Returns null when the comment data has fewer than two elements. getDisp_CommentedTime
		// passes that null to the formatter.
		if (recentComment.size() > 1) {
			return (Long) recentComment.get(1);
		}
		return null;
	}

	public String getDisp_CommentedTime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getCommentedTime());
	}
	
	public String getSolutionLink() throws Exception{
		String url = CommonUtil.getInstance().getBaseServerURL();
		// The portal ID comes from the per-thread helpdesk value, so the link matches the helpdesk
		// of the current request thread.
		return url + "/ui/solutions?entity_id="+getSolutionID()+"&mode=detail&PORTALID="+MDHThreadLocal.getHelpdesk();
	}

	public ArrayList getAllTechsIDsToNotify() throws Exception {
		// Collects every key of the technician table, cast to Long. Hashtable key order is not
		// defined, so the list order is arbitrary.
		Hashtable userID_NameHash = ServiceDeskUtil.getInstance().getAllTechnician();
		ArrayList userIDs = new ArrayList();
		for (Object userID : userID_NameHash.keySet()) {
			userIDs.add((Long)userID);
		}
		return userIDs;
	}
	/**
	 * Can only be switched on. While set, getHasAttahments returns the stored flag instead of
	 * checking attachment IDs.
	 */
	Boolean isUpdateViewcount = Boolean.FALSE;

	public void setIsUpdateViewCount() {
		this.isUpdateViewcount = Boolean.TRUE;
	}

	public Boolean getIsUpdateViewCount() {
		return this.isUpdateViewcount;
	}
	
	/**
	 * Can only be switched on; no method here resets it to false.
	 */
	Boolean isUpdateAttachmentStatus = Boolean.FALSE;

	public void setIsUpdateAttachmentStatus() {
		this.isUpdateAttachmentStatus = Boolean.TRUE;
	}

	public Boolean getIsUpdateAttachmentStatus() {
		return this.isUpdateAttachmentStatus;
	}

	public String getEmailSignature() throws Exception {
		// Reads the current user's signature and converts it for the HTML editor area before
		// returning it.
		String emailsignature = ServiceDeskUtil.getUserSignature(ServiceDeskUtil.getInstance().getUserId().toString());
		emailsignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailsignature);
		return emailsignature;
	}

	String operation = null;

	/**
	 * "addSolution" and "addResolution" map to "Created", "updateSolution" maps to "Edited", and
	 * both XLS import names map to "Imported From XLS". The two attachment operations are kept in
	 * the caller's casing. Any other name leaves the earlier value, which starts as null.
	 */
	public void setOperation(Object operation) {
		if ((operation != null) && (operation instanceof String) && (!"".equals(operation))) {
			if ((operation.toString().equalsIgnoreCase("addSolution")) || (operation.toString().equalsIgnoreCase("addResolution"))) {
				this.operation = "Created";
			} else if (operation.toString().equalsIgnoreCase("updateSolution")) {
				this.operation = "Edited";
			} else if ((operation.toString().equalsIgnoreCase("Added Attachment")) || (operation.toString().equalsIgnoreCase("Deleted Attachment"))) {
				this.operation = operation.toString();
			} else if ((operation.toString().equalsIgnoreCase("importXLSSolutionCheck")) || (operation.toString().equalsIgnoreCase("importXLSSolution"))) {
				this.operation = "Imported From XLS";
			}
		}
	}

	public String getOperation() {
		return operation;
	}
	
	/**
	 * Starts true. The setter's String branch only accepts "true", so just a Boolean false can
	 * turn it off.
	 */
	Boolean isNotificationRequireed = Boolean.TRUE;

	public void setIsNotificationRequired(Object isNotificationRequireed) {
		if((isNotificationRequireed != null) && (isNotificationRequireed instanceof String) && (!"".equals(isNotificationRequireed)) && (isNotificationRequireed.toString().equalsIgnoreCase("true"))) {
			this.isNotificationRequireed = Boolean.TRUE;
		}else if((isNotificationRequireed != null) && (isNotificationRequireed instanceof Boolean)) {
			this.isNotificationRequireed = (Boolean) isNotificationRequireed;
		}
	}
	public Boolean getIsNotificationRequired() {
		return isNotificationRequireed;
	}
	
	/**
	 * Each requested name picks a value from getSolutionFieldsMap. "trimmeddescription" in any
	 * case is written under the key "description", but the value is looked up with the name
	 * exactly as given, so only the lower-case spelling finds the trimmed text. If both names are
	 * requested, the later one wins. Returns null when the field map could not be built.
	 */
	public JSONObject getSolutionFormAsJSON(String [] fields) throws Exception{
		try{
			HashMap solutionFieldsHashMap = getSolutionFieldsMap();
			if(solutionFieldsHashMap == null){
				return null;
			}
			JSONObject solJsonObj = new JSONObject();
			for(int i=0;i<fields.length;i++)
			{
				String fieldname = fields[i];
				if(fields[i].equalsIgnoreCase("trimmeddescription")){
					fieldname = "description";
				}
				solJsonObj.put(fieldname,solutionFieldsHashMap.get(fields[i]));
			}
			return solJsonObj;
		}
		catch(Exception e)
		{
			throw e;
		}		
	}
	
		/**
		 * Every value is a display string. Any exception, such as a null solution ID failing at
		 * toString, makes the whole map null rather than a partial map.
		 */
		public HashMap getSolutionFieldsMap() {
		try {
			HashMap solutionFields = new HashMap();

			solutionFields.put("id", getSolutionID().toString());
			solutionFields.put("title", getDisp_Title());
			solutionFields.put("description", getDisp_Description());
			solutionFields.put("topic", getDisp_Topic());
			solutionFields.put("keywords", getKeywords());
			solutionFields.put("views", getViewCount().toString());
			solutionFields.put("createdby", getDisp_CreatedBy());
			solutionFields.put("updatedby", getDisp_LastModifiedBy());
			solutionFields.put("createdon", getdisp_CreatedTime());
			solutionFields.put("updatedon", getDisp_UpdatedTime());
			solutionFields.put("reviewDate", getdisp_ReviewDate());
			solutionFields.put("expiryDate", getdisp_ExpiryDate());

			//Strip HTML from the description and trim it to 200 characters
			String trimdesc = StringUtil.getInstance().getUnHTMLTrimmedString(getDisp_Description(), 200);
			// When the helper's result is still over 200 characters, the first 200 are kept and
			// "..." is added, so a 250-character result becomes 203 characters.
			if(trimdesc.length()>200)
				trimdesc = trimdesc.substring(0, 200)+"...";
			
			solutionFields.put("trimmeddescription", trimdesc);

			return solutionFields;
		}
		catch(Exception e) {
			return null;
		}			
	}
		
	/**
	 * Checks that the current user holds the "ModifySolutions" role. Deleting an attachment uses
	 * the same check.
	 */
	public Boolean isAllowedToAddAttachment() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions");
	}
		
	public Boolean isAllowedToDeleteAttachment() throws Exception {
		return this.isAllowedToAddAttachment();
	}
	
	/**
	 * Passes this form to the permission utility, so the answer can depend on the form's own
	 * fields.
	 */
	public boolean isSolutionViewable() throws Exception {
		return (SolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", this));
	}
	
	/**
	 * Values are names of getters in this class, so renaming a listed getter means changing its
	 * entry here. Several listed getters load and cache data on first call (comment, owners, user
	 * groups, approval status, creator, last modifier), so reading them changes the form's state.
	 */
	public Map getAttributeGettersMap() throws Exception{
		HashMap attributesMap = new HashMap();
			attributesMap.put("id", "getSolutionID");
			attributesMap.put("title", "getTitle");
			attributesMap.put("description", "getDescription");
			attributesMap.put("topic", "getTopic");
			attributesMap.put("key_words", "getKeyWordsAsArray");
			attributesMap.put("comment", "getRecentComment");
			attributesMap.put("public", "getIsPublic");
			attributesMap.put("solution_owner", "getAPISelectedSolutionOwnerId");
			attributesMap.put("user_groups", "getAPISelectedUserGroupsId");
			attributesMap.put("approval_status", "getApprovalStatusID");
			attributesMap.put("view_count", "getViewCount");
			attributesMap.put("has_attachments", "getHasAttahments");
			attributesMap.put("created_by", "getCreatedBy");
			attributesMap.put("last_updated_by", "getLastModifiedBy");
			attributesMap.put("created_time", "getCreatedTime");
			attributesMap.put("last_updated_time", "getUpdatedTime");
			attributesMap.put("expiry_date", "getExpiryDate");
			attributesMap.put("review_date", "getReviewDate");
			attributesMap.put("expiry_notified", "getExpiryNotified");
			attributesMap.put("review_notified", "getReviewNotified");
		return attributesMap;
	}

}
