/*
 * Validates and prepares worklog beans before they are saved, working from the current bean, the
 * field diff and the request in APIContext. validateAndPreProcess drops cost keys on update and
 * hands off to the parent pipeline unless the request carries an "isFromLinkedRequest" transient
 * value. doFieldValidation rejects cost fields where the parent entity does not support them,
 * normalises time_spent and a null start_time, and rejects empty or sub-minute entries on add.
 * preProcess applies a template on add, reconciles start, end and time spent when one of them
 * changed, runs timesheet checks where enabled, and recomputes charges.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogValidator extends TemplatingEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(WorklogValidator.class.getName());
	
	public WorklogValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiReq = APIContext.getAPIRequest();
		if (apiReq.operation == EntityOperation.UPDATE) {
			// Cost fields are recalculated, not taken from the request
			newBean.getTrackedJSONKeys().remove("owner_cost");
			newBean.getTrackedJSONKeys().remove("total_cost");
		}
		// Skip validation and preprocessing for worklogs coming from a linked request
		if(apiReq.getTransientValue("isFromLinkedRequest") == null)
		    super.validateAndPreProcess(oldBean, newBean); 
	}
	@Override
	public boolean doFieldValidation(Map<String,FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		// Throws when other_cost was sent by the client but the include_cost_fields config is off
		// for the worklog's parent entity.
		if(currentBean.isUserGivenField("other_cost") && !WorklogUtil.getInstance().isConfigSupported("include_cost_fields", apiRequest.navigationInfo.getParentEntity().getName(), "worklogs")) {
			throw new SDPAPIException("unsupported.field", APICodes.CodeEnum.UNSUPPORTED_FIELD.getCode(),"cost fields");
		}
		// A time_spent key holding something other than an object, such as a null or a plain
		// number, is replaced by the display JSON for zero, so later duration reads see a zero
		// value rather than failing.
		if (currentBean.has("time_spent") && currentBean.optJSONObject("time_spent")==null) {
			worklogBean.setTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0L, entity.getFieldByName("time_spent")));
		}
				
		// An explicit null start_time is never stored: with no diff the key is dropped, and when
		// the diff has start_time its old value is put back.
		if (currentBean.has("start_time") && currentBean.get("start_time") == JSONObject.NULL) {
			if (diff == null) {
				currentBean.remove("start_time");
			} else if (diff.containsKey("start_time")) {
				currentBean.put("start_time", diff.get("start_time").getOldValue());
			}
		}
		if (apiRequest.operation == EntityOperation.ADD && !WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean)) {
			// Entries shorter than one minute are rejected; a time spent left out (read as 0) is
			// derived from start and end later.
			boolean invalid = (worklogBean.getStartTimeValue()!= null && worklogBean.getEndTimeValue() != null 
					&& (Math.abs(worklogBean.getStartTimeValue() - worklogBean.getEndTimeValue()) < 60000L
					|| (worklogBean.has("time_spent") && worklogBean.getTimeSpentMilliSec() < 60000L)));
			// By Java precedence this reads (no start, or start equal to end, with zero time
			// spent) or invalid, so an entry with no duration to derive is rejected too.
			if ((worklogBean.getStartTimeValue() == null || worklogBean.getStartTimeValue().equals(worklogBean.getEndTimeValue()))
					&& worklogBean.getTimeSpentMilliSec().equals(0L) || invalid)
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject worklogTemplate = currentBean.optJSONObject("template");
		if(apiRequest.operation.equals(EntityOperation.ADD) && worklogTemplate != null) {
			ProjectUtil.getInstance().addFromTemplate(currentBean, ((EntityBeanObject) worklogTemplate).getId(), "worklog_template", apiRequest);
		}
		// Runs with no diff or when any timing field changed, so unrelated updates keep stored
		// times untouched.
		if (isTimeCalculationNeeded(diff, currentBean)) {
			handleTimeFields(diff, currentBean);
		}
		// The timesheet check needs all three: an MSP or SCP setup, the timesheet flag and an
		// "is_enabled" config value that parses as true.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
			TimesheetUtil.getInstance().checkIsAllowedToAddOrUpdateWorklog(currentBean, diff);
		}
		calculateTotalCharge(currentBean, apiRequest);
	}
	
	protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		Long endTime = worklogBean.getEndTimeValue();
		Long startTime = worklogBean.getStartTimeValue();
		Long timeSpent = worklogBean.getTimeSpentMilliSec();
		boolean includeNonOpHrs = worklogBean.getInclueNonOprHours();
		// The owner's site and group feed every time calculation below, together with the flag for
		// counting non-operational hours.
		HashMap<String, Long> siteGrpMap = WorklogUtil.getInstance().getParentSiteAndGroupID((((WorklogBean) currentBean).getOwnerID()));
		Long parentSiteID = siteGrpMap.get("site");
		Long parentGrpId = siteGrpMap.get("group");
		// With no diff the missing value is derived: for example start 09:00, end 11:00 and zero
		// time spent gives a computed time spent, two hours if the whole span counts.
		if (diff == null) {
			// Neither start nor time spent: the entry becomes zero length at the end time.
			if(startTime == null && timeSpent.equals(0L)) {
				startTime = endTime;
			}
			else if (startTime!=null && timeSpent.equals(0L)) {
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID, parentGrpId);
			} else if (startTime!=null && !timeSpent.equals(0L)) {
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID, parentGrpId);
				// When both are given but disagree, time spent wins and the end time is moved to
				// match it.
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID, parentGrpId);
				}
			} else if(!timeSpent.equals(0L)) {
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID, parentGrpId);
			}
		} else {
			// On update a time_spent the client did not send is always recomputed from the start
			// and end.
			if (!worklogBean.isUserGivenField("time_spent")) {
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID, parentGrpId);
			} else if (worklogBean.isUserGivenField("time_spent") && worklogBean.isUserGivenField("end_time") && !worklogBean.isUserGivenField("start_time")) {
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID, parentGrpId);
			}
			else if (worklogBean.isUserGivenField("time_spent") && !worklogBean.isUserGivenField("start_time") && !worklogBean.isUserGivenField("end_time") && timeSpent.equals(0L)) {
				endTime = startTime;
			}
			else {
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID, parentGrpId);
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID, parentGrpId);
				}
			}
			// After reconciling an update, a zero duration is rejected unless null time entries
			// are allowed for this bean.
			if (!WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean) && timeSpent.equals(0L))
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
		}
		// The reconciled values are written back, replacing what the client sent.
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON(timeSpent);
		currentBean.put("start_time", startTime);
		currentBean.put("end_time", endTime);
		currentBean.put("time_spent", timeSpentJSON);
	}

	protected void calculateTotalCharge(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		Double techCharge = 0D, otherCharge = worklogBean.getOtherCharge();
		// Tech charge is computed only in MSP or SCP setups, or when owner_cost is among the
		// permitted fields; otherwise it stays 0 and the total equals the other charge.
		if (ServiceDeskUtil.isMSPOrSCP() || (apiRequest.getTransientValue("permitted_fields")!= null && ((Map) apiRequest.getTransientValue("permitted_fields")).containsKey("owner_cost"))) {
			JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON();
			Long timeSpentHrs = 0L, timeSpentMins = 0L;
			if (timeSpentJSON.has("hours")) {
				timeSpentHrs = timeSpentJSON.getLong("hours");
			}
			if (timeSpentJSON.has("minutes")) {
				timeSpentMins = timeSpentJSON.getLong("minutes");
			}
			Long techID = worklogBean.getOwnerID();
			Double techChargePerHr = (Double) CommonUtil.getInstance().getUserCostMap(new ArrayList<>(Arrays.asList(techID))).get(techID);
			// Example: 2 hours 30 minutes at 40 per hour gives 2*40 + 30*(40/60) = 80 + 20 = 100.
			techCharge = (timeSpentHrs * techChargePerHr) + (timeSpentMins * (techChargePerHr / 60D));
			worklogBean.setTechCharge(techCharge);
		}
		Double totalCharge = techCharge + otherCharge;
		worklogBean.setTotalCharge(totalCharge);
	}
	
	protected boolean isTimeCalculationNeeded(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
		if (diff == null || diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("include_nonoperational_hours")) {
			return true;
		}
		return false;
	}
	
}
