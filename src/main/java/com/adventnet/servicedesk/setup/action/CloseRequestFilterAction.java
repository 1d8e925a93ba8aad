/*
 * Saves and displays the admin rules for closing service-desk requests. On a POST with the save
 * button, execute applies the settings in a fixed sequence. It saves request aging through
 * updateRequestAgingConf and close-on-denial through updateCloseOnDenialConf, then the close
 * form's mandatory-field flags in Form_Customizer and several GlobalConfig switches, building one
 * text summary that goes to the system log. Both helpers share the RequestAgingTemplate schedule:
 * each resumes it when its configuration is first inserted, and suspends it on removal only when
 * the other feature's GlobalConfig value is absent. Without the save button, execute only copies
 * stored GlobalConfig values into the form. An exception at any step skips the remaining steps,
 * and the catch block reports failure.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.CloseRequestFilterForm;
import com.adventnet.servicedesk.setup.form.Filter;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state besides the shared logger, so one instance can serve concurrent
 * requests.
 */
public class CloseRequestFilterAction
{

    private static Logger logger = Logger.getLogger(CloseRequestFilterAction.class.getName());

    /**
     * Executes the action.
     *
     * @param mapping  the <code>ActionMapping</code> used to select this instance.
     * @param form     the <code>ActionForm</code> containing the form data for this action.
     * @param request  the request object.
     * @param response the response object.
     * @return the <code>ActionForward</code> that controls which view is rendered.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The whole body sits in one try so any failure, including a bad number in the form,
        // renders the same closerequestfilter view with a failure message instead of propagating.
        try
        {
            CloseRequestFilterForm aform = (CloseRequestFilterForm) form;
            StringBuffer msg = new StringBuffer();

            // A non-null save button value selects the save path; null means the page is only
            // being shown, and the else branch fills the form from stored values.
            String saved = aform.getSaveButton();

            logger.log(Level.FINE, "saved :{0}", saved);
            if (saved != null)
            {
                // A save submitted by any method other than POST is sent to AuthError before
                // anything is read or written.
                if ((!"POST".equalsIgnoreCase(request.getMethod())))
                    return mapping.findForward("AuthError");
                String requestAging = aform.getRequestAge();
                // Boolean.parseBoolean returns false for null or any text other than "true" in any
                // case, so an unticked or missing auto-close field turns aging off below.
                Boolean autoClose = Boolean.parseBoolean(aform.getAutoClose());
                logger.log(Level.FINE, "requestAge : {0}  autoClose : {1}", new Object[] {requestAging, autoClose});
                // Age "0" is the value updateRequestAgingConf treats as "delete the aging row and
                // suspend its schedule" unless close-on-denial is configured.
                if (autoClose.equals(new Boolean("false")))
                    requestAging = "0";
                msg.append("Request Closing Details - \n");
                msg.append((new StringBuilder()).append("AutoClose: \"").append(autoClose).append("\"Age: \"").append(requestAging).append("\"").toString());

                // Aging is written before the close-on-denial fields are validated, so a bad days
                // or hours value further down still leaves the new aging setting in place.
                updateRequestAgingConf(requestAging);
                
                // Only the exact form value "denial" enables the feature; null or any other value
                // gives "false", which later nulls the days and makes updateCloseOnDenialConf
                // remove the stored configuration.
                String enableCloseOnDenial = "denial".equals(aform.getEnableCloseOnDenial()) ? "true" : "false";
                String daysStr = aform.getCloseOnDenialDays();
                String hoursStr = aform.getCloseOnDenialHours();
                
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric value,
				// which the outer catch turns into the failure message, just like the explicit
				// range checks. For example, "11" days or "24" hours is rejected, while "10" and
				// "23" pass.
				int days = Integer.parseInt(daysStr);
                if(days < 0 || days > 10){ 
                	throw new Exception("Invalid days");
                }
                
                int hours = Integer.parseInt(hoursStr);
                if(hours < 0 || hours > 23){ 
                	throw new Exception("Invalid hours");
                }
                
                // Re-formatting the parsed ints stores the canonical number, so an input like "05"
                // is saved as "5".
                String closeOnDenialDays = String.valueOf(days);
                String closeOnDenialHours = String.valueOf(hours);
                String closeOnDenialCode = aform.getCloseOnDenialCode();
                String closeOnDenialComments = aform.getCloseOnDenialComments();
                String closeOnDenialResolution = aform.getCloseOnDenialResolution();
                String deleteTasksOnClose = aform.getDeleteTasksOnClose() == null?"false" : aform.getDeleteTasksOnClose();
                String closeOnDenialTaskStatus = aform.getCloseOnDenialTaskStatus();
                
                // An empty or null task status skips the check. Otherwise the id must parse as a
                // long and resolve to a non-empty status name, or the save fails.
                if ((closeOnDenialTaskStatus != null && !closeOnDenialTaskStatus.isEmpty()))
                {
                	String taskStatus;
                	taskStatus = SDUtil.getStatusName(Long.parseLong(closeOnDenialTaskStatus), "");
                	if("".equals(taskStatus))
                	{
                		throw new Exception("Invalid status");
                	}
                }
                
                logger.log(Level.FINE, "enableCloseOnDenial : {0} closeOnDenialDays : {1} closeOnDenialHours : {2}  closeOnDenialCode : {3} closeOnDenialComments : {4} closeOnDenialResolution : {5} deleteTasksOnClose : {6} closeOnDenialTaskStatus : {7}", new Object[] {enableCloseOnDenial, closeOnDenialDays, closeOnDenialHours, closeOnDenialCode, closeOnDenialComments, closeOnDenialResolution, deleteTasksOnClose, closeOnDenialTaskStatus});
                
                // A null days value is the signal updateCloseOnDenialConf uses to delete the whole
                // CLOSE_REQUEST_ON_DENIAL category, so disabling discards the other entered
                // values.
                if("false".equals(enableCloseOnDenial)) {
                	closeOnDenialDays = null;
                }
                
                // Comments are cut to at most 250 characters and the resolution to at most 500;
                // for a 300-character comment, commentsLength is min(300, 250) = 250, so substring
                // keeps characters 0 to 249.
                int commentsLength = closeOnDenialComments.length()<250?closeOnDenialComments.length():250;
                closeOnDenialComments = closeOnDenialComments.substring(0,commentsLength);
                int resolutionLength = closeOnDenialResolution.length()<500?closeOnDenialResolution.length():500;
                closeOnDenialResolution = closeOnDenialResolution.substring(0,resolutionLength);
                
                msg.append((new StringBuilder()).append("\nClose requests automatically if approval is denied: \"").append(enableCloseOnDenial).append("\" Days: \"").append(closeOnDenialDays).append("\" Hours: \"").append(closeOnDenialHours).append("\" Closure code: \"").append(closeOnDenialCode).append("\" Delete pending tasks: \"").append(deleteTasksOnClose).append("\" Change status of pending tasks to: \"").append(closeOnDenialTaskStatus).append("\"").toString());
                
                // The client address and user agent are passed down only so
                // updateCloseOnDenialConf can attach them to the admin audit history entry.
                Map<String, Object> requestMap = new HashMap<String, Object>();
                
            	requestMap.put("IP", request.getRemoteAddr());
            	requestMap.put("useragent", request.getHeader("USER-AGENT"));
                updateCloseOnDenialConf(requestMap, closeOnDenialDays, closeOnDenialHours, closeOnDenialCode, closeOnDenialComments, closeOnDenialResolution, deleteTasksOnClose, closeOnDenialTaskStatus);

                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                // dobj starts empty and collects only new Form_Customizer rows, while crDO holds
                // the rows already stored for the CloseRequest form; the two are persisted
                // separately after the loop.
                DataObject dobj = rUtil.constructDataObject();
                Boolean mandatoryForClose;
                
                Iterator iter = aform.getCloseFilter().getFilters().iterator();
                aform.getCloseFilter().getFormName();
                String formName = "CloseRequest";
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
                // Existing rows are loaded once before the loop, and each filter is matched
                // against this in-memory set by field name rather than queried again.
                DataObject crDO = rUtil.get("Form_Customizer", closeReqCrit);
                while (iter.hasNext()) {
                    Filter fl = (Filter) iter.next();
                    String fName = fl.getFieldName();
                    mandatoryForClose = fl.getMandatory().booleanValue();
                    logger.log(Level.FINE, "field name : {0}  mandatoryForClose : {1}", new Object[] {fName, mandatoryForClose});
                    Criteria searchCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fName, 0);
                    Row searchRow = crDO.getRow("Form_Customizer", searchCriteria);
                    // A field with no stored row gets a new one, with its mandatory flag set and
                    // edit and viewable both false. An existing row only has MANDATORY changed, so
                    // its other flags are kept.
                    if (searchRow == null) {
                        searchRow = new Row("Form_Customizer");
                        searchRow.set("FORM_NAME", formName);
                        searchRow.set("FIELD_NAME", fName);
                        searchRow.set("MANDATORY", mandatoryForClose);
                        searchRow.set("EDIT", Boolean.valueOf(false));
                        searchRow.set("VIEWABLE", Boolean.valueOf(false));
                        logger.log(Level.FINE, "Adding new row");
                        dobj.addRow(searchRow);
                    } else {
                        searchRow.set("MANDATORY", mandatoryForClose);
                        logger.log(Level.FINE, "Updating existing row");
                        crDO.updateRow(searchRow);
                    }
                    msg.append((new StringBuilder()).append("\nField: \"").append(fName).append("\", MandatoryClose: \"").append(mandatoryForClose).append("\",").toString());
                }

                // The close-comment requirement lives in a separate CloseRequest_Opt form row and
                // is updated with a direct update query rather than through the filter list.
                UpdateQueryImpl uql = new UpdateQueryImpl("Form_Customizer");
                Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", 0);
                crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", 0));
                uql.setCriteria(crit);
                // This value comes from the raw request parameter, not the form bean; a checkbox
                // posts "on" when ticked and nothing when not, so any other value, including null,
                // stores false.
                String closeComment = request.getParameter("CloseComment");

                if ("on".equals(closeComment))
                    uql.setUpdateColumn("MANDATORY", new Boolean(true));
                else
                    uql.setUpdateColumn("MANDATORY", new Boolean(false));
                msg.append((new StringBuilder()).append("\nCloseComment:\"").append(closeComment).append("\"").toString());
                // The update query runs first, then the new Form_Customizer rows are inserted, and
                // finally the modified existing rows are saved.
                ResourcesUtil.getInstance().update(uql);
                dobj = rUtil.add(dobj);
                rUtil.update(crDO);
                logger.log(Level.FINE, "updating DO : {0}{1}", new Object[] {dobj, crDO});
                // Only the presence of the field matters. Any non-null value, whatever its text,
                // is stored as "true" and null as "false", and the same pattern is used for the
                // checklist, dependency and child-pending switches below.
                String closeParentRequest = aform.getCloseParentRequest() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLOSEPARENTREQUEST", "Task", closeParentRequest);
                String closeRequestStatus = aform.getCloseRequestStatus();
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLOSEREQUESTSTATUS", "Task", closeRequestStatus);
                // new Long throws NumberFormatException if the status is not numeric. The
                // CLOSEREQUESTSTATUS value has already been stored by then, and the outer catch
                // still reports failure.
                msg.append((new StringBuilder()).append("\nClose parent request when all tasks are closed : \"").append(closeParentRequest).append("\", ").append("Request status : \"").append(CommonUtil.getInstance().getDispStatusName(new Long(closeRequestStatus))).append("\"").toString());
                
                String closeParentRequestFromChecklist = aform.getCloseParentRequestFromChecklist() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLOSEPARENTREQUESTFROMCHECKLIST", "Checklist", closeParentRequestFromChecklist);
                // The checklist line of the summary repeats the task closing status because both
                // rules share it.
                msg.append((new StringBuilder()).append("\nClose parent request when all checklists are verified : \"").append(closeParentRequestFromChecklist).append("\", ").append("Request status : \"").append(CommonUtil.getInstance().getDispStatusName(new Long(closeRequestStatus))).append("\"").toString());
                
                String closeDependentRequest = aform.getCloseDependentRequest() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CloseDependentRequests", "RequestFeatures", closeDependentRequest);
                msg.append((new StringBuilder()).append("\nRequest should be completed only if its dependency requests are completed: \"").append(closeDependentRequest).append("\"").toString());
                
                aform.getAgingConf();
                aform.getAutoCloseConf();
                String restrictParentClosureIfChildPending = aform.getRestrictParentClosureIfChildPending() == null ? "false" : "true";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("RestrictParentClosureIfChildPending", "RequestFeatures", restrictParentClosureIfChildPending);
                msg.append((new StringBuilder()).append("\nParent Request should be completed only if its child requests are completed: \"").append(restrictParentClosureIfChildPending).append("\"").toString());
                HdServiceDeskUtil.getInstance();
                HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.request.close.rule.update.success.msg"));
                ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
                String details = msg.toString();
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                // The summary accumulated in msg across all steps is written as a single system
                // log entry only after every step has succeeded.
                serviceDeskUtil.populateSystemLog("Admin", "Request Closing Rule", details, "", 2, 2);
                request.setAttribute("success", "true");
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            } else
            {
                // Each stored value overwrites the form only when present, so settings that were
                // never saved keep whatever defaults the form bean holds.
                String closeParentRequest = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task");
                if (closeParentRequest != null)
                    aform.setCloseParentRequest(closeParentRequest);
                String closeRequestStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task");
                if (closeRequestStatus != null)
                    aform.setCloseRequestStatus(closeRequestStatus);
                
                
                String closeDependentRequest = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests", "RequestFeatures");
                if (closeDependentRequest != null)
                    aform.setCloseDependentRequest(closeDependentRequest);
                // Close-on-denial is shown as enabled whenever a CLOSE_DELAY_DAYS value exists,
                // because disabling it deletes the whole category, including that row.
                String closeOnDenialDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL");
                if (closeOnDenialDays != null)
                    aform.setEnableCloseOnDenial("true");
                String restrictParentClosureIfChildPending = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending", "RequestFeatures");
                if (restrictParentClosureIfChildPending != null)
                    aform.setRestrictParentClosureIfChildPending(restrictParentClosureIfChildPending);
                
                String closeParentRequestFromChecklist = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUESTFROMCHECKLIST", "Checklist");
                if (closeParentRequestFromChecklist != null)
                    aform.setCloseParentRequestFromChecklist(closeParentRequestFromChecklist);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "CloseRequestFilterAction: in exception block #######\n{0}", e);
            HdServiceDeskUtil.getInstance();
            // The failure message and the system log entry record only e.toString(); the full
            // stack trace is kept only in the SEVERE logger line above.
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.request.close.rule.update.failure.msg"), false);
            ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
            String errorText = e.toString();
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            serviceDeskUtil.populateSystemLog("Admin", "Request Closing Rule", "Error while updating Request Closing Rule", errorText, 1, 3);
            request.setAttribute("operationState", "failed");
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // Success and failure forward to the same view; the page tells them apart by the
            // success or operationState request attribute.
            return mapping.findForward("closerequestfilter");
        }
        return mapping.findForward("closerequestfilter");
    }

    /**
     * An age of "0" means aging is off. An existing row is deleted and the RequestAgingTemplate
     * schedule is suspended unless close-on-denial is configured. Any other value updates the
     * existing row, or inserts one, resumes the
     * schedule and enables the RequestResolved_E-Mail notification.
     */
    private void updateRequestAgingConf(String requestAge)
    {
        // Receives "0" from execute whenever auto-close is off, otherwise the form's age string
        // unchanged.
        logger.log(Level.FINE, "in updateRequestAgingConf:  requestAge={0}", requestAge);
        try
        {
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
            cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
            // At most the one RequestAgingConfiguration/AgingDays row is expected here, and
            // containsTable tells whether any row came back.
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", cr);

            if (dobj.containsTable("GlobalConfig"))
            {
                Row gbcRow = dobj.getRow("GlobalConfig");
                if (requestAge.equals("0"))
                {
                    logger.log(Level.FINE, "deleting Global config row for RequestAgingConfiguration");
                    // The row is deleted at once, so the GlobalConfig check for close-on-denial on
                    // the next line is unaffected by it.
                    ResourcesUtil.getInstance().delete(gbcRow);
                    if (AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate") && GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL") == null)
                        AdminUtil.getInstance().suspendTask("RequestAgingTemplate");
                } else
                {
                    gbcRow.set("PARAMVALUE", requestAge);
                    dobj.updateRow(gbcRow);
                    logger.log(Level.FINE, "aging configuration DO to be updated{0}", dobj);
                    // The notification change comes back as a DataObject and is merged so it is
                    // saved in the same update call as the new age.
                    DataObject notDO = HdNotificationUtil.getInstance().updateNotificationStatus("RequestResolved_E-Mail", true, false, null);
                    dobj.merge(notDO);
                    ResourcesUtil.getInstance().update(dobj);
                }
            } else
            if (!requestAge.equals("0"))
            {
                Row gbcRow = new Row("GlobalConfig");
                gbcRow.set("CATEGORY", "RequestAgingConfiguration");
                gbcRow.set("PARAMETER", "AgingDays");
                gbcRow.set("PARAMVALUE", requestAge);
                dobj.addRow(gbcRow);
                logger.log(Level.FINE, "aging configuration DO to be added {0}", dobj);
                ResourcesUtil.getInstance().add(dobj);
                // Inserting a first aging row resumes the schedule without checking whether it is
                // already running.
                AdminUtil.getInstance().resumeTask("RequestAgingTemplate", null, null);
                HdNotificationUtil.getInstance().updateNotificationStatus("RequestResolved_E-Mail", true, true, null);
            }
        }
        catch (Exception exp)
        {
            // Exceptions are logged and swallowed, so execute goes on to the close-on-denial
            // settings and still reports success.
            logger.log(Level.SEVERE, "exception while updating Request Aging Configuration", exp);
        }
    }

    /**
     * A null days value deletes the whole category and suspends the RequestAgingTemplate schedule
     * unless request aging is configured.
     * Otherwise the seven parameter rows are either all updated or all inserted, with an audit
     * entry built from the IP and user-agent map. Exceptions are logged and swallowed, so the
     * caller still reports success.
     */
    private void updateCloseOnDenialConf(Map<String, Object> request, String days, String hours, String code, String comments, String resolution, String deleteTasks, String taskStatus)
    {
        logger.log(Level.INFO, "in updateCloseOnDenialConf");
        try
        {
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CLOSE_REQUEST_ON_DENIAL", 2);
            // All rows of the category are loaded together, so one containsTable check decides
            // between the update, delete and insert paths.
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", cr);
            Row daysRow, hoursRow, codeRow, commentsRow, resRow, tasksRow, taskStatusRow;
            
            if (dobj.containsTable("GlobalConfig"))
            {
                
                if (days == null)
                {
                    logger.log(Level.FINE, "deleting Global config rows for CLOSE_REQUEST_ON_DENIAL");
                    // Deleting by the category criteria removes every CLOSE_REQUEST_ON_DENIAL row
                    // in one call, not only the rows loaded above.
                    ResourcesUtil.getInstance().delete(cr);
                    // The aging lookup here checks the value that updateRequestAgingConf has
                    // already written or removed earlier in the same save.
                    if (AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate") && GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration") == null)
                        AdminUtil.getInstance().suspendTask("RequestAgingTemplate");
                } else
                {
                    // The update path expects all seven parameter rows to exist. It reads each one
                    // by PARAMETER within the loaded set, sets its value, and marks it updated on
                    // the same DataObject.
                    daysRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_DAYS", 2));
                	daysRow.set("PARAMVALUE", days);
                    dobj.updateRow(daysRow);
                	
                    hoursRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_HOURS", 2));
                	hoursRow.set("PARAMVALUE", hours);
                    dobj.updateRow(hoursRow);
                    
                    codeRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_CODE", 2));
                	codeRow.set("PARAMVALUE", code);
                    dobj.updateRow(codeRow);
                    
                    commentsRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_COMMENTS", 2));
                	commentsRow.set("PARAMVALUE", comments);
                    dobj.updateRow(commentsRow);
                    
                    resRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_RESOLUTION", 2));
                	resRow.set("PARAMVALUE", resolution);
                    dobj.updateRow(resRow);
                    
                    tasksRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_DELETE_TASKS", 2));
                	tasksRow.set("PARAMVALUE", deleteTasks);
                    dobj.updateRow(tasksRow);
                    
                    taskStatusRow = dobj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSURE_TASK_STATUS", 2));
                	taskStatusRow.set("PARAMVALUE", taskStatus);
                    dobj.updateRow(taskStatusRow);
                    
                    // Audit details and the per-parameter diff are attached to the DataObject
                    // before it is saved, so they are stored by the same update call as the
                    // changed rows.
                    dobj = com.calvodex.servicedesk.utils.CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dobj, "edit", "request_closing_rule", "GlobalConfig", "GLOBALCONFIGID",  null);
                    dobj = com.calvodex.servicedesk.utils.CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dobj,"edit", "GlobalConfig","PARAMETER",true);
                    
                    logger.log(Level.FINE, "DO to be updated{0}", dobj);
                    ResourcesUtil.getInstance().update(dobj);
                }
            } else if (days != null)
            {
                // Each inserted row gets a DESCRIPTION, which the update path never changes, so
                // the texts set here persist across later edits.
                daysRow = new Row("GlobalConfig");
                daysRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                daysRow.set("PARAMETER", "CLOSE_DELAY_DAYS");
                daysRow.set("PARAMVALUE", days);
                daysRow.set("DESCRIPTION", "No. of days after which the request should be closed");
                dobj.addRow(daysRow);
                
                hoursRow = new Row("GlobalConfig");
                hoursRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                hoursRow.set("PARAMETER", "CLOSE_DELAY_HOURS");
                hoursRow.set("PARAMVALUE", hours);
                hoursRow.set("DESCRIPTION", "No. of hours after which the request should be closed");
                dobj.addRow(hoursRow);
                
                codeRow = new Row("GlobalConfig");
                codeRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                codeRow.set("PARAMETER", "CLOSURE_CODE");
                codeRow.set("PARAMVALUE", code);
                codeRow.set("DESCRIPTION", "Request Closure Code to be set while closing request on denial");
                dobj.addRow(codeRow);
                
                commentsRow = new Row("GlobalConfig");
                commentsRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                commentsRow.set("PARAMETER", "CLOSURE_COMMENTS");
                commentsRow.set("PARAMVALUE", comments);
                commentsRow.set("DESCRIPTION", "Request Closure Comments to be set while closing request on denial");
                dobj.addRow(commentsRow);
                
                resRow = new Row("GlobalConfig");
                resRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                resRow.set("PARAMETER", "CLOSURE_RESOLUTION");
                resRow.set("PARAMVALUE", resolution);
                resRow.set("DESCRIPTION", "Request Resolution to be set while closing request on denial");
                dobj.addRow(resRow);
                
                
                tasksRow = new Row("GlobalConfig");
                tasksRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                tasksRow.set("PARAMETER", "CLOSURE_DELETE_TASKS");
                tasksRow.set("PARAMVALUE", deleteTasks);
                tasksRow.set("DESCRIPTION", "When request is closed on denial - if this param is true, tasks will be deleted; if false, status of tasks will be changed");
                dobj.addRow(tasksRow);
                
                
                taskStatusRow = new Row("GlobalConfig");
                taskStatusRow.set("CATEGORY", "CLOSE_REQUEST_ON_DENIAL");
                taskStatusRow.set("PARAMETER", "CLOSURE_TASK_STATUS");
                taskStatusRow.set("PARAMVALUE", taskStatus);
                taskStatusRow.set("DESCRIPTION", "The status to which tasks should be changed to when request is closed on denial");
                dobj.addRow(taskStatusRow);
                
                
                logger.log(Level.FINE, "DO to be added {0}", dobj);
                // The insert path records an "add" audit entry but, unlike the edit path, adds no
                // per-parameter diff.
                dobj = com.calvodex.servicedesk.utils.CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dobj, "add", "request_closing_rule", "GlobalConfig", "GLOBALCONFIGID",  null);
                ResourcesUtil.getInstance().add(dobj);
                // This is the same schedule name the aging configuration suspends and resumes.
                // Enabling either feature resumes it, and disabling one suspends it only when the
                // other is also off.
                if (!AdminUtil.getInstance().isScheduleEnabled("RequestAgingTemplate"))
                    AdminUtil.getInstance().resumeTask("RequestAgingTemplate", null, null);
            }
        }
        catch (Exception exp)
        {
            // As with aging, a failure here is only logged, and execute continues and shows its
            // success message.
            logger.log(Level.SEVERE, "exception while updating close request on denial configuration", exp);
        }
    }

}
