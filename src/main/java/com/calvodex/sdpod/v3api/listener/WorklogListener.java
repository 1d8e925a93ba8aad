/*
 * Hooks worklog saves on both sides of the database write. Before an add or update it derives
 * short_description from the HTML description, and before an MSP/SCP delete with timesheets on it
 * hands the event to the timesheet delete check. After the write it queues or sends task
 * notifications for task worklogs, stamps the request's first response time, copies new request
 * worklogs onto linked requests when asked, and passes the event to timesheet handling when
 * timesheets are configured on.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogListener implements EntityListener {

  private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

  @Override
  public void beforeDBEvent(EntityEvent event) throws Exception {
    WorklogBean worklogBean = (WorklogBean) event.new_beanobj;
    if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
      String description = worklogBean.optString("description");
      // A missing description reads as "" here, so short_description is left untouched.
      if (!"".equals(description)) {
        // Line breaks are swapped for a br2br marker so HTML stripping keeps them, then restored:
        // "a<br/>b" becomes "abr2brb", then "a<br />b".
        String shortDescription =
            StringUtil.getInstance()
                .getUnHTMLTrimmedString(description.replaceAll("<br\\s*/?>", "br2br"), 0);
        shortDescription = shortDescription.replaceAll("br2br", "<br />");
        worklogBean.put("short_description", shortDescription);
      }
    }
    if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && event.getType().equals(EventType.DELETE)) {
       TimesheetUtil.getInstance().isAllowedToDeleteWorklog(event);
    }
  }

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    NavigationInfo navigationInfo = event.getNavigationInfo();
    String parentEntityName = navigationInfo.getParentEntity().getName();
    WorklogBean worklogBean  = (WorklogBean) event.new_beanobj;

    if (event.getType().equals(EventType.ADD)) {
      // Any entity descending from base_task counts as a task parent and gets the task worklog
      // notification.
      if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {

        ArrayList<String> notifyTypes = new ArrayList<String>();
        notifyTypes.add("Notify_Task_Worklog");
        EntityBeanObject taskEntityBeanObject = (EntityBeanObject) worklogBean.getParentObject(parentEntityName);
        triggerJobExecutor(taskEntityBeanObject, notifyTypes);
      } else if ("request".equals(parentEntityName)) {
        updateRequestRespondedTime(navigationInfo, worklogBean);
        // Copy the worklog to each linked request when asked to
        if(navigationInfo.getParentBean().optBoolean("has_linked_requests") && worklogBean.optBoolean("add_time_for_linked_requests")){
          // Fetches the parent request's links through an internal GET on its _link_requests path,
          // run as the current API user.
          APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/_link_requests", EntityOperation.GET, null, APIContext.getAPIRequest().userId, "link_requests", null, true, true, false, false, null, Boolean.FALSE);
          JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
          for (int i = 0; i < linkedReqArr.length; i++) {
            Long linkedReqID = linkedReqArr[i].getJSONObject("linked_request").getLong("id");
            try{
              HashMap forLinkedReq = new HashMap();
              // The isFromLinkedRequest flag travels in the extra map of each copied add.
              forLinkedReq.put("isFromLinkedRequest", true);
              // The same bean is reused, its request id overwritten for each linked request, so
              // after the loop it points at the last one.
              worklogBean.putOpt("request", new JSONObject().put("id", linkedReqID));
              SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + linkedReqID + "/worklogs", worklogBean, null, false, false, false, false, forLinkedReq, false, false);
            }
            catch(SDPAPIException ex){
              // Error 4002 is logged and that request skipped; any other error stops the remaining
              // copies by rethrowing.
              if(4002 == ex.getErrorCode()){
                LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID : {0}", linkedReqID);
              }
              else{
                throw ex;
              }
            }
          }
        }
      }
    } else if (event.getType().equals(EventType.UPDATE)) {
      if ("request".equals(parentEntityName)) {
        updateRequestRespondedTime(navigationInfo,  worklogBean);
      }
    }
    if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
      // Post-write timesheet handling needs both the MSP/SCP timesheet flag and the is_enabled
      // timesheet setting equal to the string "true".
      if ("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
        TimesheetUtil.getInstance().handleTimeSheetPostWorklogDBEvent(event, navigationInfo, parentEntityName, worklogBean);
      }
    }
  }

  /**
   * Sets the request's responded_time to the current epoch milliseconds only if the worklog asks
   * for mark_first_response, the Respondedtime_Through_WorkLog setting for Request is "true" in
   * any case, and the request has no responded_time yet, so an earlier response is never
   * overwritten.
   */
  private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception {
    if (inputJSON.optBoolean("mark_first_response")) {
      if (GlobalConfigUtil.getInstance()
          .getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request")
          .equalsIgnoreCase("true")) {
        JSONObject respondedTime =
            (JSONObject)
                ((JSONObject) inputJSON.getParentObject("request"))
                    .opt("responded_time");
        if (respondedTime == null) {
          JSONObject inputData = new JSONObject();
          JSONObject dateValue = new JSONObject();
          dateValue.put("value", System.currentTimeMillis());
          inputData.put("responded_time", dateValue);
          SDPAPIUtil.invokeAPICall(
              "request",
              navigationInfo.getParentId(),
              EntityOperation.UPDATE,
              inputData,
              null,
              true,
              null);
        }
      }
    }
  }

  /**
   * When the job scheduler is running, queues a one-time task notification job carrying the task
   * bean and notify types in an object store; otherwise sends the notification directly, and only
   * when the task's owner value is non-null. Exceptions are printed and swallowed so a
   * notification failure never fails the worklog save.
   */
  private void triggerJobExecutor(EntityBeanObject eob, ArrayList<String> notTypes) {
    try {
      if (JobScheduler.isJobSchedulerRunning()) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ENTITY_NAME", "Worklog");
        jsonObject.put("NOTIFY_FROM", "WorklogAPI");
        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
        jobInputObjectStore.addObject("task_eob", eob);
        jobInputObjectStore.addObject("notTypes", notTypes);
        JobInput jobInput = new JobInput(jsonObject);
        JobQueue.addOneTimeJobToQueue(
            jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
      } else {
        if (eob.get("owner") != null) {
          NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
