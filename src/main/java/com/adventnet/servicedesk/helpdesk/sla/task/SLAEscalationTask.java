/*
 * Runs the periodic SLA work for every helpdesk and then applies on-hold schedules whose time has
 * come. executeTask suspends the caller's user transaction and loops over the helpdesk IDs from
 * MDHSettings. For each one it loads that helpdesk into MDHThreadLocal and calls three
 * SLAEscalation checks and then runOnHoldSchedule, in that order. Scheduled request timers then
 * run once after the loop, and the suspended transaction is resumed at the end. runOnHoldSchedule
 * reads due ONHOLDSCHEDULER rows in batches of 1000 and changes each request's status through the
 * v3 API as the system user. Rows that fail or are invalid are removed from the scheduler.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.jobexecutors.TimerActionJobExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.json.JSONObject;

public class SLAEscalationTask implements Task
{
	private Logger logger = Logger.getLogger(SLAEscalationTask.class.getName());

	/**
	 * Shared SLAEscalation instance fetched once in the constructor and reused for every helpdesk
	 * on each run.
	 */
	private SLAEscalation slaEscalation = null;
	public SLAEscalationTask()
	{
		slaEscalation = SLAEscalation.getInstance();
		logger.log(Level.FINE, "Thread name is : {0}",Thread.currentThread().getName());
	}

	/**
	 * Each helpdesk is handled in its own try block, so an exception for one helpdesk is logged
	 * and the loop goes on to the next.
	 */
	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO, "SLAEscalationTask - Started");
		Transaction txn = null;
		try
		{
			// The current user transaction is suspended so the per-helpdesk work does not run
			// inside it. The handle is kept so the finally block can resume it.
			txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
			
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails(); // to get all helpdesk IDs
			Long helpdeskID = null;
			long startTime = System.currentTimeMillis();
		    for (Iterator it = helpdesks.keySet().iterator(); it.hasNext();)
		    {
		    	helpdeskID = (Long) it.next();
		    	// Null keys in the helpdesk map are skipped, so they get no thread-local load and
		    	// no SLA checks.
		    	if (helpdeskID != null)
		    	{ 
		    		try
		    		{
										    	
						// Everything called below reads the helpdesk context from this
						// thread-local, so it must be loaded before the checks run and cleared
						// afterwards.
						MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
						logger.log(Level.INFO, "SLA Escalation started for helpdesk ID {0} : ", new Object[]{helpdeskID});
						long checkSLA_start = System.currentTimeMillis();
						// The three checks and the on-hold run go in a fixed order, each timed on
						// its own. For example, a check taking 2500 ms is logged as "2500 ms / 2.5
						// sec".
						slaEscalation.checkOverDueAndEscalations();
		    			long checkSLA_end = System.currentTimeMillis() - checkSLA_start;
						logger.log(Level.INFO,"Time Metric : checkOverDueAndEscalations processing time : {0} ms / {1} sec",new Object[]{checkSLA_end,(checkSLA_end / 1000.0)});
		    			
						long ola_Start = System.currentTimeMillis();
						slaEscalation.markOLAViolation();
		    			long ola_end = System.currentTimeMillis() - ola_Start;
						logger.log(Level.INFO,"Time Metric : markOLAViolation processing time : {0} ms / {1} sec",new Object[]{ola_end,(ola_end / 1000.0)});
						
						long unpick_Start = System.currentTimeMillis();
						slaEscalation.checkForUnpickedQueueRequest();
		    			long unpick_end = System.currentTimeMillis() - unpick_Start;
						logger.log(Level.INFO,"Time Metric : checkForUnpickedQueueRequest processing time : {0} ms / {1} sec",new Object[]{unpick_end,(unpick_end / 1000.0)});
						
						long onhold_start = System.currentTimeMillis();
						// runOnHoldSchedule catches its own exceptions, so an on-hold failure does
						// not stop this helpdesk's logging. It runs under the same thread-local
						// context as the checks above it.
						runOnHoldSchedule();
		    			long onhold_end = System.currentTimeMillis() - onhold_start;
						logger.log(Level.INFO,"Time Metric : onholdscheduler processing time : {0} ms / {1} sec",new Object[]{onhold_end,(onhold_end / 1000.0)});
						
		    		}
		    		catch(Exception e){
		    			logger.log(Level.SEVERE, "Exception while running SLAEscalationTask. ---> HELPDESKID : "+helpdeskID, e);
		                e.printStackTrace();
		    		}
		    		finally
		    		{
		    			// Clearing the thread-local in finally stops the next helpdesk, or a later
		    			// task on this pooled thread, from inheriting this helpdesk's context,
		    			// even after an exception.
		    			MDHThreadLocal.remove();
		    		}
		    	}
		    }
			long endTime = System.currentTimeMillis();
			// The total is taken before the timer call below, so the logged total leaves out the
			// time spent running scheduled timers.
			long processingTime = endTime - startTime;	
			
			// Do not move this execute timer call to above of the MDH while loop.
			TimerActionJobExecutor.executeScheduledTimers("request", WorkFlowRuleUtil.getModuleId("request"));
			
			logger.log(Level.INFO, "SLAEscalationTask - Ended. Total time : {0} ms / {1} sec",new Object[]{processingTime,(processingTime / 1000.0)});
		}
		catch (Exception txEx)
		{
			txEx.printStackTrace();
			logger.log(Level.SEVERE," Exception while performing the slaEscalation operations", txEx);
		}
		finally
		{
			try
			{
				// The transaction is resumed only if one was actually suspended. A failure to
				// resume is logged and not rethrown.
				if (txn != null)
				{
					logger.log(Level.INFO, "Resuming user transation after SLA Escalation.");
					ResourcesUtil.getInstance().getUserTransaction().resume(txn);
				}
			}
			catch (Exception resumeEx)
			{
				logger.log(Level.SEVERE," Exception while trying to resume the transaction",resumeEx);
			}
		}
	}

	/**
	 * Only logs. A run already in progress is not interrupted.
	 */
	public void stopTask()
	{
		logger.log(Level.INFO, "SLAEscalationTask ---> stopTask() called ... ");
	}
	// Automatically performs the scheduled status changes whose scheduled time has been reached.
	public void runOnHoldSchedule()
	{
		// The current time is fixed once, so every batch in this run is compared against the same
		// moment.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(System.currentTimeMillis());
		try
		{
	        String[] workorderId = {"WORKORDERID"};

			SelectQuery query = new SelectQueryImpl(Table.getTable("ONHOLDSCHEDULER"));
			// Both joins use WORKORDERID, so each scheduler row brings along its request's
			// ISPARENT and HELPDESKID values and its current STATUSID.
			query.addJoin(new Join("ONHOLDSCHEDULER", "WorkOrder", workorderId, workorderId, 2));
			query.addJoin(new Join("ONHOLDSCHEDULER", "WorkOrderStates", workorderId, workorderId, 2));
			query.addSelectColumn(Column.getColumn("ONHOLDSCHEDULER", "*"));
	        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	        query.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
	        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
	        query.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
	        query.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));

			// SCHEDULEDTIME is compared against the current time using operator code 6. The
			// request must also have ISPARENT equal to true.
			Criteria timeCrit = new Criteria(Column.getColumn("ONHOLDSCHEDULER", "SCHEDULEDTIME"), Long.valueOf(date.getTimeInMillis()), 6);
			query.setCriteria(timeCrit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0)));
			int start = 0;
			// start is never changed, so each fetch asks for the first 1000 matching rows, ordered
			// by SCHEDULEDTIME.
			query.setRange(new Range(start, 1000));
			query.addSortColumn(new SortColumn(Column.getColumn("ONHOLDSCHEDULER", "SCHEDULEDTIME"), true));
			DataObject onHoldDataObject = DataAccessUtil.getInstance().get(query);
			logger.log(Level.FINE, "ONHOLD DATA OBJECT IS : {0}", new Object[]{onHoldDataObject});

			// The same query is run again after every batch, and the loop ends only when a fetch
			// returns no scheduler rows. Rows handled in one pass must therefore stop matching, or
			// they will be fetched again.
			while(onHoldDataObject != null && onHoldDataObject.containsTable("ONHOLDSCHEDULER"))
			{
				long size = onHoldDataObject.size("ONHOLDSCHEDULER");
				Iterator iterator = onHoldDataObject.getRows("ONHOLDSCHEDULER");

				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();

					String woId = null;

					// removeSchedule and failureReason decide what the finally block does for this
					// row: no removal, a plain removal, or a removal that records the JSON failure
					// reason.
					boolean removeSchedule = false;
					String failureReason = null;

					try
					{
						if (row != null && row.get("CHANGESTATUSID") != null)
						{
							woId = row.get("WORKORDERID").toString().trim();
							// The status comes from the joined WorkOrderStates row already in the
							// fetched DataObject. If that row is missing, the resulting exception
							// falls to the outer catch, and the entry is removed with a failure
							// reason.
							Row wostatesRow = onHoldDataObject.getRow("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), Long.valueOf(woId), 0));
							Long statusID = (Long) wostatesRow.getLong("STATUSID");

							try
							{
								// Only requests whose current status counts as pending get the
								// scheduled change. Any other status takes the else branch, which
								// removes the entry directly.
								if(HdServiceDeskUtil.getInstance().getIsPending(statusID))
								{
									String changeStatus = row.get("CHANGESTATUSID").toString().trim();
									// The bean carries only the target status and the stored
									// on-hold comments, so the update touches just the status
									// fields.
									WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
									woBean.setStatusID(new Long(changeStatus));
									woBean.setStatusChangeComments((String)row.get("ONHOLDCOMMENTS"));

									WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
									// Template mandatory fields are not checked, and the call is
									// marked as the ONHOLD_SCHEDULER internal event, so workflow
									// rules can tell this change apart from a user edit.
									woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
									HashMap transMap = new HashMap();
				                	transMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
									transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.ONHOLD_SCHEDULER ,transMap);
									// The update is made as the system user. Success is judged by
									// the request's final status, not by an exception.
									APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(woId), EntityOperation.UPDATE, woBean, null, null, Boolean.valueOf(true), HdServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), transMap);
	
									if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS)
									{
										logger.log(Level.SEVERE, "Exception occurred in runOnHoldSchedule. Request : {0} ", new Object[]{woId});
	
										JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
	
										if(errMsg.has("status_code") && errMsg.optString("status_code") != null)
										{
											// A status_code that is not numeric makes parseInt
											// throw. The outer catch then removes the entry and
											// records the failure reason.
											int errorCode = Integer.parseInt(errMsg.optString("status_code"));
	
											/* 	Workflow negate and flow builder negate are logged as negate actions;
											   	any other failure is logged with its failure reason.
											   	The schedule is removed in both cases.
											*/
											if(errorCode == 4510 || errorCode == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode())
											{
												logger.log(Level.INFO, "Operation : runOnHoldSchedule : {0} ", new Object[] {errMsg.optString("message")});

												ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", errMsg.optString("message"), "Negate Action", 1, 2);
												// Negate failures are logged as "Negate Action".
												// They set no failureReason, so the finally block
												// uses the removal without a reason.
												removeSchedule = true;
											}
											else
											{
												String operationMessage = errMsg.optString("message");
												// For example, code 4000 with message "Invalid
												// status" gives "Error code: 4000, message: Invalid
												// status". An empty message gives just "Error code:
												// 4000".
												String errorDetail = "Error code: " + errorCode +
														((operationMessage != null && !operationMessage.isEmpty()) ? ", message: " + operationMessage : "");

												ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", "On-hold scheduled status change failed. " + errorDetail, "Failed", 1, 2);

												// The failure reason is a JSON string holding a
												// message key and the detail text. It is passed to
												// the two-argument removeOnHoldSchedule call.
												failureReason = new JSONObject().put( "key", "sdp.workorder.onholdschedule.schedulefailurereason" ).put("detail", errorDetail).toString();

												logger.log(Level.WARNING, "runOnHoldSchedule: Removing scheduler entry for failed request {0}", new Object[]{woId});
												removeSchedule = true;
											}
	
										}
										else
										{
											String operationMessage = errMsg.optString("message");

											ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", "On-hold scheduled status change failed. " + operationMessage, "Failed", 1, 2);

											// With no status_code, the API message alone becomes
											// the detail.
											failureReason = new JSONObject().put("key", "sdp.workorder.onholdschedule.schedulefailurereason").put("detail", operationMessage).toString();

											logger.log(Level.WARNING, "runOnHoldSchedule: Removing scheduler entry for failed request {0}", new Object[]{woId});
											removeSchedule = true;
										}
									}
								}
								else
								{
									logger.log(Level.INFO, "runOnHoldSchedule: Request {0} is already completed. Removing onhold scheduler entry.", new Object[]{woId});
									// Removed here directly. removeSchedule stays false, so the
									// finally block does not remove the entry a second time.
									WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.valueOf(woId));
								}
								
							}
							catch (ServiceDeskException e)
							{
								String exceptionMessage = e.getMessage();
	
								ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", "On-hold scheduled status change failed with exception: " + exceptionMessage, "Failed", 1, 2);

								// A null exception message is stored as an empty detail, so the
								// JSON always has a detail entry.
								failureReason = new JSONObject().put("key", "sdp.workorder.onholdschedule.schedulefailurereason").put("detail", exceptionMessage != null ? exceptionMessage : "").toString();

								logger.log(Level.SEVERE, "Exception occurs in runOnHoldSchedule method for request : {0}",new Object[] { row.get("WORKORDERID") });
								e.printStackTrace();
								removeSchedule = true;
	
							}// The scheduler row is removed if the status change throws an exception.
	
						}
						else if(row != null && row.get("WORKORDERID") != null)
						{
							// A row with no target status cannot be applied, so it is removed
							// without a failure reason.
							woId = row.get("WORKORDERID").toString().trim();
							logger.log(Level.WARNING, "runOnHoldSchedule: Removing invalid scheduler entry with null CHANGESTATUSID for request {0}", new Object[]{woId});
							removeSchedule = true;
						}
					}
					catch(Exception exp)
					{
						// A row without WORKORDERID cannot be removed, because the removal needs
						// the request ID. It is only logged and stays in the scheduler.
						if(row != null && row.get("WORKORDERID") != null)
						{
							// The exception may have occurred before the WORKORDERID was read, so read it here if needed
							woId = (woId != null) ? woId : row.get("WORKORDERID").toString().trim();

							String exceptionMessage = exp.getMessage();

							ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", "On-hold scheduler processing failed with exception: " +exceptionMessage, "Failed", 1, 2);

							failureReason = new JSONObject().put("key", "sdp.workorder.onholdschedule.schedulefailurereason").put("detail", exceptionMessage != null ? exceptionMessage : "").toString();

							removeSchedule = true;
						}

						logger.log(Level.SEVERE,"EXCEPTION OCCURED IN ONHOLD SCHEDULER (OR) PROPER CONFIGURATION FOR THE STATUS IS NOT AVAILABLE");
						exp.printStackTrace();
					}
					finally
					{
						// Removal needs both the flag and a known request ID. A failureReason
						// picks the variant that records the reason.
						if(removeSchedule && woId != null)
						{
							if(failureReason != null)
							{
								WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.valueOf(woId),failureReason);
							}
							else
							{
								WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.valueOf(woId));
							}
						}
					}
				}

				// A clone of the unchanged query fetches the next batch of due rows that still
				// remain after this pass.
				onHoldDataObject = DataAccessUtil.getInstance().get((SelectQuery) query.clone());
				// size is the row count of the batch just processed, not a running total.
				logger.log(Level.INFO, "Completed onhold status scheduled change for {0} records", new Object[]{size});
			}
		}
		catch(Exception e)
		{
			// Failures outside the per-row handling, such as in the query itself, end the on-hold
			// run for this helpdesk. They are only logged.
			logger.log(Level.SEVERE,"EXCEPTION OCCURED IN ONHOLD SCHEDULER (OR) PROPER CONFIGURATION FOR THE STATUS IS NOT AVAILABLE");
			e.printStackTrace();
		}
	}
}
