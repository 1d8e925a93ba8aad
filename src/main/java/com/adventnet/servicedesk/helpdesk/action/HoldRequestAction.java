/*
 * Puts a request (work order) on hold or takes it off hold. execute checks the permission for the
 * woMode parameter, then does nothing more unless the form's addDesc is set. When it is set,
 * execute checks access to the work order and loads four of its tables. It then applies canPermit,
 * rejects requests tied to a flow instance, and runs the hold operation. On success it
 * re-populates SLA escalations on unhold, saves the request, sends notifications, and writes a
 * history entry together with any due-by time log rows. The outcome is reported in the request
 * attribute operationRes. Permission failures forward to AuthError; every other path forwards to
 * success.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.form.HoldRequestForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HoldRequestAction
{
    private static Logger logger = Logger.getLogger(HoldRequestAction.class.getName());

    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String woMode = request.getParameter("woMode");
        // "hold" needs the DisablingStopTimer permission and "unhold" needs ModifyRequests; a
        // missing or other woMode passes this check.
        if ((woMode != null) && (((woMode.equalsIgnoreCase("hold") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DisablingStopTimer")) || (woMode.equalsIgnoreCase("unhold") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))))) {
            return mapping.findForward("AuthError");
        }
        final HoldRequestForm f = (HoldRequestForm)form;
        // Without addDesc the action only forwards to success. When it is set, it is cleared
        // before processing.
        if (f.getAddDesc() != null) {
            f.setAddDesc(null);
            Long woID = null;
            try {
                // A non-numeric id throws here and is caught below, which sets operationRes to
                // Failure.
                woID = new Long(f.getWorkOrderID());  
                boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                if(! canAccess )   {                    
                    return mapping.findForward("AuthError");
                }
                final String mode = f.getMode();
                final String desc = request.getParameter("desc");
                // Only these tables are loaded, all with every column; canPermit and the
                // escalation step read WorkOrderStates and WorkOrder_Queue from this object.
                HashMap<String, List<String>> reqTablesList = new HashMap<>();
                reqTablesList.put("WorkOrder", Arrays.asList(new String[]{"*"}));
                reqTablesList.put("WorkOrderStates", Arrays.asList(new String[]{"*"}));
                reqTablesList.put("WorkOrderToFlowInstance", Arrays.asList(new String[]{"*"}));
                reqTablesList.put("WorkOrder_Queue", Arrays.asList(new String[]{"*"}));
                final DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woID, reqTablesList);
				boolean userRoleCheck = canPermit(woDO);
				if(!userRoleCheck){
					return mapping.findForward("AuthError");
				}
				// A request that has a flow instance is refused.
				if(woDO!=null && woDO.containsTable("WorkOrderToFlowInstance") && woDO.getFirstValue("WorkOrderToFlowInstance", "FLOW_INSTANCE_ID")!=null) {
                   return mapping.findForward("AuthError");
                }
                
                logger.log(Level.FINE, "Existing DO : {0}", woDO);
                // An empty data object is passed to the hold operation, which collects any
                // DueByTimeLog rows into it for the history step.
                DataObject dueByTimeLogDo = DataAccessUtil.getInstance().constructDataObject();
                // When the operation returns false, nothing is saved or logged, yet operationRes
                // is still set to Success.
                if (WorkOrderUtil.getInstance().requestHoldOperation(null, woDO, mode, request, "Status", dueByTimeLogDo)){
                	if (mode.equalsIgnoreCase("unhold")) {
                    	// Escalations are rebuilt only on unhold and only when the request has an
                    	// SLA. They use the request's due-by and first-response due times, site,
                    	// queue, and service-request flag.
                    	Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
                    	if (slaId != null) {
                    		Long dueByTime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
                    		Long frDueByTime = (Long) woDO.getFirstValue("WorkOrder", "FR_DUETIME");
                    		Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                    		Boolean isServiceRequest = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                    		Long groupId = null;
                    		if (woDO.containsTable("WorkOrder_Queue")) {
                    			groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    		}
                    		WorkOrderUtil.getInstance().populateRequestEscalations(woID, slaId, dueByTime, frDueByTime, siteId, groupId, isServiceRequest, Boolean.TRUE, Boolean.FALSE,false);
                    	}
                	}
                	// The work order is saved before the notifications and before the history is
                	// built from woDO.
                	WorkOrderUtil.getInstance().update(woDO);                   
                      WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequesterUpdate", null);
                       if(ServiceDeskUtil.isMSPOrSCP()){
                          WorkOrderUtil.getInstance().notifySalesRep(woID, "SalesRepUpdate");
                         }
                    // Errors while writing history are logged and swallowed, so the saved hold or
                    // unhold stays and operationRes remains Success.
                    final DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                    try {
                        final Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woID);
                        final Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        historyRow.set("OPERATIONOWNERID", userID);
                        historyRow.set("DESCRIPTION", desc);
                        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        if (mode.equals("hold")) {
                            historyRow.set("OPERATION", "REQHOLD");
                        }
                        else if (mode.equals("unhold")) {
                            historyRow.set("OPERATION", "REQUNHOLD");
                        }
                        historyDO.addRow(historyRow);
                        WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);
                        // The generated HISTORYID is copied into the WorkOrderHistory and
                        // WorkOrderHistoryDiff rows, so the diff rows belong to this history
                        // entry.
                        historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                        historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                        if (!dueByTimeLogDo.isEmpty()) {
                            	// Each due-by log row is stamped with the work order id and the
                            	// current version id of the applied operational hours. It is then
                            	// attached to the history and stored on its own.
                            	Iterator itr = dueByTimeLogDo.getRows("DueByTimeLog");
                				while (itr.hasNext()) {
                					Row row = (Row) itr.next();
                					row.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
                					Long ohId = (Long) woDO.getFirstValue("WorkOrder", "APPLIED_OPERATIONAL_HOURS");
                					row.set("VERSIONID", WorkOrderAPIUtil.getInstance().getCurrentVersionID(ohId));
                					dueByTimeLogDo.updateRow(row);
                				}
                				WorkOrderAPIUtil.getInstance().addDueByTimeLogToHistoryDO(dueByTimeLogDo, historyDO);                				
                                DataAccessUtil.getInstance().add(dueByTimeLogDo);

                         }
                        ResourcesUtil.getInstance().add(historyDO);
                        logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
                    }
                    catch (Exception ee) {
                        logger.log(Level.SEVERE, "Exception while creating workorder history.", ee);
                    }
                }
                request.setAttribute("operationRes", "Success");
            }
            catch (Exception e) {
                request.setAttribute("operationRes", "Failure");
                logger.log(Level.SEVERE, " Exception while trying to hold/unhold WorkOrder" + woID + ".", e);
            }
        }
        // Every path past the permission checks forwards to success; callers tell the outcome
        // apart through operationRes.
        return mapping.findForward("success");
    }
	/**
	 * canPermit decides from the current status which transition applies. A pending status that
	 * stops the clock sets reqHold to "hold", which is allowed with the ModifyRequests role. A
	 * pending status that does not stop the clock sets "unhold", which needs DisablingStopTimer
	 * and a current time within the operational hours of the request's site and queue. A status
	 * that is not pending, or ISPARENT false, returns false.
	 */
	public boolean canPermit(DataObject woDO) throws Exception{
		Row wosRow = woDO.getRow("WorkOrderStates");
		Row woRow = woDO.getFirstRow("WorkOrder");
        Boolean isActiveRequest = (Boolean) woRow.get("ISPARENT");
        if(isActiveRequest){
			Long statusID = (Long) wosRow.get("STATUSID");               
            HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
            boolean isPending = sdUtil.getIsPending(statusID);
			Long siteId = (Long) woRow.get("SITEID");
			Long groupId = null;
			if (woDO.containsTable("WorkOrder_Queue")) {
				groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
			}
			String reqHold = null;
            if(isPending){
                if(sdUtil.getStatusStopClock(statusID)){
                    reqHold = "hold";
                } else {
                    reqHold = "unhold";
                }
            }
			return ( ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer") && isPending &&  "unhold".equals(reqHold) && WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, groupId) ) || (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && "hold".equals(reqHold));
		}
		return false;		
	}
}
