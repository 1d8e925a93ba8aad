/*
 * Sets or clears the closure code and closure comments of a work order, then records any changed
 * value in the work order history. execute reads the form fields and grants access only when the
 * user can see the request, holds the ClosingRequest or ResolvingRequest role, and the request is
 * Resolved or Closed; otherwise it forwards to AuthError. When mode is "add", it reads the current
 * WorkOrderStates row, updates it, sets the attributes shown on the closure code page, and adds
 * one history row with a diff row per changed field. Errors inside the update are logged and
 * reported through a "failed" status attribute.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.AddClosureCodeForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AddClosureCodeAction  {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(AddClosureCodeAction.class.getName());

           /**
            * Any mode other than "add", and any failed update, still forwards to
            * showClosureCodePage once access is granted; only a denied check or the aging rule
            * below forwards to AuthError.
            */
           public ActionForward execute(ActionMapping ActionMapping, ActionForm ActionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

               AddClosureCodeForm acccodeform = (AddClosureCodeForm) ActionForm;
               String woId = acccodeform.getWorkorderID();
               String closureCode = acccodeform.getClosureCode();
               String ClosureComments = acccodeform.getClosureComments();
		   	 String mode = request.getParameter("mode");
				request.setAttribute("workorderID",woId);
				logger.log(Level.INFO,"woId{0}closureCode{1}ClosureComments{2}Mode{3}",new Object[]{woId ,closureCode ,ClosureComments  ,mode});
		   	 // Both checks must pass: the role check can only set hasAccess true, and the status
		   	 // check can only set it back to false.
		   	 Boolean hasAccess = false;
		   	// woId must parse as a long; a null or non-numeric value throws here, outside the try
		   	// block, so the exception leaves execute.
		   	DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woId),null,null,null,false);
            Boolean requestAccess = (woDO !=null);
    		 // With no access the data object is null, String.valueOf gives "null", and this
    		 // matches neither status ID, so hasAccess stays false.
    		 String statusValue = String.valueOf(woDO != null ? woDO.getFirstValue("WorkOrderStates","STATUSID") : null);
			if(requestAccess && (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest") || ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")))
				hasAccess = true;
			if(!(statusValue.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())  || statusValue.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())  ))
				hasAccess = false;
		   	
		   	
	if(hasAccess) {
		 if(("add").equals(mode)) 
		 {
			 try{

					// The same criteria selects the row read for the old values and the row that
					// the update query later changes.
					Criteria crt =new  Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(woId),0);
					  DataObject daob = DataAccessUtil.getInstance().get("WorkOrderStates", crt);
						 String statusID=null;
					 String prevClosureCode = null;
					 // The old code and comments are read before the update so that history can
					 // compare them with the new values.
					 if(daob.getFirstValue("WorkOrderStates", "CLOSURECODEID") != null)
									{
									  prevClosureCode = daob.getFirstValue("WorkOrderStates", "CLOSURECODEID").toString();
									}
						 
							statusID = daob.getFirstValue("WorkOrderStates","STATUSID").toString();
                            Row row = null;
                            // A Resolved request can be edited only when the AgingDays global
                            // config row exists; a Closed request is not checked here.
                            row=GlobalConfigUtil.getInstance().getGlobalConfigRow("RequestAgingConfiguration","AgingDays");
                        if(row == null && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())){
                              SDResourceBundle bundle = new SDResourceBundle(request);
		        			  request.setAttribute("ErrorMsg",bundle.getString("sdp.request.invalidoperation.autherror"));
       						  return ActionMapping.findForward("AuthError");              
                        }
						 
					
					        String prevClosureComm = null;
					
							if(daob.getFirstValue("WorkOrderStates", "CLOSURECOMMENTS") != null)
							{
								prevClosureComm = daob.getFirstValue("WorkOrderStates", "CLOSURECOMMENTS").toString();
							}
					
	           		         UpdateQuery uquery = new UpdateQueryImpl("WorkOrderStates");
							 uquery.setCriteria(crt);
							 // Both an empty string and the literal "null" become null, so blank
							 // input clears the column and compares equal to an empty previous
							 // value.
							 if(ClosureComments!=null && ClosureComments.equals(""))
							{
							 ClosureComments =null;
							}
							else if("null".equals(ClosureComments))
							{
							 ClosureComments =null;
							}
	           				if(closureCode!=null && closureCode.equals("null"))
							{
							 closureCode =null;
							}
							 uquery.setUpdateColumn("CLOSURECOMMENTS",ClosureComments);
	                         // The display defaults are the not-assigned text for the code name
	                         // and "-" for the comments.
	                         String closureName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
							
							 String closurecc = "-";
	                      	if(closureCode != null) {

	                       	// A non-numeric closure code throws here and is caught below, which
	                       	// sets the status to failed.
	                       	Long ccId = new Long(closureCode);
							uquery.setUpdateColumn("CLOSURECODEID",ccId);
						    closureName = WorkOrderUtil.getInstance().requestClosureCodes(ccId).get(ccId).toString();
	      					}
	                       	else 
	                       			uquery.setUpdateColumn("CLOSURECODEID",closureCode);
	
	                       request.setAttribute("closurecodename",closureName);
	               		if(ClosureComments!=null)
	               		 closurecc = ClosureComments;
	               		 request.setAttribute("closurecodeid",closureCode);
	               		 request.setAttribute("closurecomments",closurecc);
	
					// The request attributes are set before this update runs, so they show the
					// submitted values even if the update fails.
					ResourcesUtil.getInstance().update(uquery);

							// The history flag is set only when the code changed; for example, old
							// "3" and new null adds a diff, while old "3" and new "3" does not.
							boolean addhis = true;
							if(prevClosureCode == null && closureCode ==null)
							{
								addhis = false;
							}
							if(prevClosureCode !=null && closureCode !=null)
							{
								if (prevClosureCode.equals(closureCode))
								{
									addhis = false;
								}
							}

							boolean addhis1 = true;
							if(prevClosureComm == null && ClosureComments ==null)
							{
								addhis1 = false;
							}
							if(prevClosureComm !=null && ClosureComments !=null)
							{
								if (prevClosureComm.equals(ClosureComments))
								{
									addhis1 = false;
								}
							}

							WritableDataObject dataObject = new WritableDataObject();
							Row historyRow = null;
							// A single history row is created when either field changed, and both
							// diff rows refer to its HISTORYID.
							if(addhis || addhis1)
							{
								Long UserID = HdServiceDeskUtil.getInstance().getUserId();
								historyRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(woId), UserID, "UPDATE");
								dataObject.addRow(historyRow);
							}
							if(addhis)
							{
							  	Row historydiff1Row = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSURECODEID", prevClosureCode, closureCode);
						   		dataObject.addRow(historydiff1Row);
			   				}
			   	
							if(addhis1)
			   				{
			    				Row historydiff2Row = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSURECOMMENTS", prevClosureComm, ClosureComments);
					   			dataObject.addRow(historydiff2Row);
		   					 }
			    			// When neither field changed, an empty data object is passed here.
			    			ResourcesUtil.getInstance().add(dataObject);

                   	
	                       	request.setAttribute("status","Success");
	               		
	               	}
	  				catch(Exception e)
	  				{
	    				// If the history insert fails after the update succeeded, the update is
	    				// kept and the status is still set to failed.
	    				logger.log(Level.SEVERE, "Exception during closure code update for woId=" + woId, e);
						request.setAttribute("status","failed");
					}
				
	  			}//end add
		return ActionMapping.findForward("showClosureCodePage");
	}//end hasAccess
		 return ActionMapping.findForward("AuthError");
      }
}
