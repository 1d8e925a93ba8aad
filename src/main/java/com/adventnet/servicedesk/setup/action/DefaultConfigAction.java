/*
 * Serves the admin page for default request settings and notification rules. Without a submit
 * value it reads DefaultConfigValue, PurchaseConfigValue, GlobalConfig, NotificationContent and
 * scheduled-task rows into a DefaultConfigForm and request attributes; with one it writes the
 * posted checkboxes and recipient lists back to those tables. Checkboxes arrive as "on" or null
 * and are stored as Boolean columns, "true"/"false" strings or "on"/"off" strings depending on the
 * setting. While saving, execute and its helpers append readable lines to the shared notifBuf,
 * which execute clears first and then sends to the system log. Both paths forward to the
 * defConfigPage path with the module as task.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.DefaultConfigForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps two instance fields that the methods below share: strUtil, used to turn id lists into
 * strings and back, and notifBuf, the change summary built up while a save runs.
 */
public class DefaultConfigAction{

	private static Logger logger = Logger.getLogger(DefaultConfigAction.class.getName());

	private StringUtil strUtil = new StringUtil();
	/**
	 * Filled by the save path and its helpers in call order, one line per setting, such as a line
	 * ending in Email requester on request closing: "true"; emptied at the top of execute so a
	 * save logs only its own changes.
	 */
	private StringBuffer notifBuf = new StringBuffer();	


	/**
	 * Single entry point for both the display and save flows. The form's submit field picks the
	 * path, the defModule parameter picks which group of settings is saved, and in both cases the
	 * dropdown lists go into the request first. Returns AuthError for a submit, or a token-bearing
	 * notDefconfig request, that is not a POST. Returns null after the ESM login-info save, and
	 * otherwise a new forward built from defConfigPage.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {	

		String defModule = request.getParameter("defModule");
		String requestMethod = request.getMethod();
		// A notDefconfig request made by any method other than POST is turned away if it carries
		// sdpcsrfparam, before any logging, form work or database read happens.
		if("notDefconfig".equals(defModule) && !requestMethod.equalsIgnoreCase("POST")){
			String isCsrf = request.getParameter("sdpcsrfparam");
			if(isCsrf != null)
			{
				return mapping.findForward("AuthError");
			}
		}
		logger.log(Level.INFO," Inside DefaultConfigAction .......... ");

		// The buffer is a field, not a local, so text left by an earlier call on this instance
		// would otherwise be written into this save's system-log entry.
		notifBuf.delete(0, notifBuf.length());
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		DefaultConfigForm dcf = (DefaultConfigForm) form;
		String submit = dcf.getSubmit();

		// Failures while loading the status, priority and other lookup lists are only logged, so
		// the page still renders, just without those dropdown attributes.
		try {
			setConfigurationValues(dcf, request);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to get configuration values : {0}",e);
		}

		logger.log(Level.INFO,"defModule : {0}",defModule);

		// Only a non-empty parameter is copied to the form and the request. The save branches
		// below test the local defModule, so a request without the parameter saves neither the
		// purchase nor the notification settings; only the untouched DefaultConfigValue row is
		// written back.
		if(defModule != null && !defModule.equals("")) {
			dcf.setDefModule(defModule);
			request.setAttribute("defModule",defModule);
		}	

		if(dcf.getDefModule()!=null && dcf.getDefModule().equals("")) {
			request.setAttribute("defModule",dcf.getDefModule());
		}

		// A non-null submit means the form was posted back. Saving is refused for any method other
		// than POST; the else branch at the bottom only reads and displays.
		if(submit!=null) {
			if(!"POST".equalsIgnoreCase(requestMethod)) {
				return mapping.findForward("AuthError");
			}
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			logger.log(Level.INFO," Inside submit != null ");
			// Maps each audited field name to a [category, parameter] pair. org.json stores the
			// list as a JSONArray, which the loop and getJsonForGlobalConfig read back. With its
			// single entry, the loop yields one criterion built by
			// getGlobalConfigCriteria("EmailSystemError", "SystemErrorNotification"), index 1
			// first and index 0 second. Any further entries would be OR-ed onto it.
			JSONObject gcFields = new JSONObject();
			gcFields.put("email_system_error", Arrays.asList("SystemErrorNotification", "EmailSystemError"));

			Criteria aahCriteria = null;
			for(String category : gcFields.keySet()){
				JSONArray keyValue = (JSONArray) gcFields.get(category);
				if(aahCriteria!=null){
					aahCriteria = aahCriteria.or(GlobalConfigUtil.getInstance().getGlobalConfigCriteria(keyValue.getString(1), keyValue.getString(0)));
				}else{
					aahCriteria = GlobalConfigUtil.getInstance().getGlobalConfigCriteria(keyValue.getString(1), keyValue.getString(0));
				}
			}

			// Snapshot taken before any write, so the audit step after the save can diff it
			// against a fresh read made with the same criteria.
			DataObject oldDo = ResourcesUtil.getInstance().get("GlobalConfig", aahCriteria);
			// Every posted field is read once here. The branches below overwrite some of these
			// locals, turning "on" into "true"/"false" or "on"/"off" before storing them.
			String property1 = dcf.getProperty1();
			String property2 = dcf.getProperty2();
			String property3 = dcf.getProperty3();
			String property4 = dcf.getProperty4();
			String property5 = dcf.getProperty5();
			String property6 = dcf.getProperty6();
			String property7 = dcf.getProperty7();
			String property8 = dcf.getProperty8();
			String property9 = dcf.getProperty9();
			String property12 = dcf.getProperty12();
			String property15 = dcf.getProperty15();
			String property16 = dcf.getProperty16();
			String property19 = dcf.getProperty19();
			String property20 = dcf.getProperty20();
			String property22 = dcf.getProperty22();
			String emailTechNewReq = dcf.getEmailTechNewReq();
			String smsTechNewReq = dcf.getSmsTechNewReq();
			String selected = dcf.getSelected();
			String selectedError = dcf.getSelectedError();
			String emailReqOnUpdate = dcf.getEmailReqOnUpdate();
			String emailReqOnLoginInfo = dcf.getEmailReqOnLoginInfo();
			String emailReqOnThread = dcf.getEmailReqOnThread();
			String emailTechOnThread = dcf.getEmailTechOnThread();
			boolean emailTechOnRequesterEdit = dcf.getEmailTechOnRequesterEdit();
			String emailTechOnUnpickedQReq = dcf.getEmailTechOnUnpickedQReq();
			String emailTechOnQAdd = dcf.getEmailTechOnQAdd();
			String emailTechOnQEdit = dcf.getEmailTechOnQEdit();
			String emailCCUserRecReceived = dcf.getEmailCCUserRecReceived();
			String emailCCUserRecResolved = dcf.getEmailCCUserRecResolved();
			String emailCCUserRecClosed = dcf.getEmailCCUserRecClosed();	
			String terms = dcf.getTerms();
			String signAuth = dcf.getSigningAuthority();
			String group = dcf.getGroupProperty();
			String impact = dcf.getDefaultImpact();
			String requestType = dcf.getDefaultRequestType();
			String urgency = dcf.getDefaultUrgency();
			String emailGroupAppOnLeave = dcf.getLeaveApplyGroupNotify();
			String emailGroupCanOnLeave = dcf.getLeaveCancelGroupNotify();
			String emailShareTech = dcf.getEmailShareTech();
			String emailShareUser = dcf.getEmailShareUser();


			// For notDefEsm under an MDH setup, an SDOrgAdmin user saves only the requester
			// login-info flag and gets a null forward. The other settings, the system-log entry
			// and the GlobalConfig audit diff are all skipped on this path. If the module, setup
			// or role test fails, the request falls through to the general save below.
			if ("notDefEsm".equals(defModule) && MDHSettings.getInstance().isMDHSetup() && request.isUserInRole("SDOrgAdmin")) {
				if("POST".equals(request.getMethod())) {
					setEMailRequesterOnLoginInfo(emailReqOnLoginInfo);
					return null;
				}
				else return mapping.findForward("AuthError");
			}

			try{
				// Only the first DefaultConfigValue row is edited. If that table is absent,
				// nothing is written and the success message is still added.
				DataObject dcvDO = DBUtilities.getInstance().getRows("DefaultConfigValue",null);

				if (dcvDO.containsTable("DefaultConfigValue")) {

					Row row = dcvDO.getFirstRow("DefaultConfigValue");
					
					// Purchase settings: of the posted purchase fields, only TERMS and
					// SIGNAUTHORITY reach the row, and each is skipped when null, the literal text
					// "null" or "0".
					if(defModule!=null && defModule.equals("purDefconfig")) {
						DataObject dpcDO = DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
						Row pcvRow = dpcDO.getFirstRow("PurchaseConfigValue");
						if(property6!=null && !property6.equals("") && !property6.equals("null") && !property6.equals("0") )
						{

						}

						if(property6!=null && !property6.equals("") && property6.equals("0"))
						{

						}
						if(property7 != null && property7.equals("on")) {
							property7="true";
						} else {
							property7="false";
						}
						if(property8!=null && !property8.equals("null")&& !property8.equals("0") )
						{

						}

						if(property9!=null && !property9.equals("null")&& !property9.equals("0") )
						{

						}

						if(terms!=null && !terms.equals("null")&& !terms.equals("0") )
						{
							pcvRow.set("TERMS", terms);
						}

						if(signAuth!=null && !signAuth.equals("null")&& !signAuth.equals("0") )
						{
							pcvRow.set("SIGNAUTHORITY", signAuth);
						}
						// The purchase row is updated in its own DataObject and merged into dcvDO,
						// so the single update of dcvDO after the branches persists both tables.
						dpcDO.updateRow(pcvRow);
						dcvDO.merge(dpcDO);
					}else if(defModule!=null && defModule.equals("notDefconfig")) {

						// Each checkbox follows one pattern: exactly "on" means true, and anything
						// else, null included, means false. The flag goes into notifBuf and into a
						// Boolean column. new Boolean(String) is true only for "true", ignoring
						// case, so the rewrite here is what makes a ticked "on" store as true.
						if(property15 != null && property15.equals("on")) {                            
							property15="true";
							notifBuf.append("\nEmail requester on request closing: \"true\"");
						}
						else {
							property15="false";
							notifBuf.append("\nEmail requester on request closing: \"false\"");        
						}
						row.set("EMAILREQONCLOSE",new Boolean(property15));

						if(property16 != null && property16.equals("on")) {
							property16="true";
							notifBuf.append("\nEmail tech on request assign: \"true\"");
						}
						else {
							property16="false";
							notifBuf.append("\nEmail tech on request assign: \"false\"");                    
						}                        
						row.set("EMAILTECHONASSIGN",new Boolean(property16));

						if(property19 != null && property19.equals("on")) {
							property19="true";
							notifBuf.append("\nSMS tech on request assign: \"true\"");
						}
						else {
							property19="false";
							notifBuf.append("\nSMS tech on request assign: \"false\"");
						}                        
						row.set("SMSTECHONASSIGN",new Boolean(property19));

						if(property20 != null && property20.equals("on")) {
							property20="true";
							notifBuf.append("\nEmail requester on new request: \"true\"");
						}
						else {
							property20="false";
							notifBuf.append("\nEmail requester on new request: \"false\"");
						}                  
						row.set("EMAILREQONCREATE",new Boolean(property20));
												
						logger.log(Level.FINE," property22 {0}",property22);
						
						// property22 drives ADMIN_STATUS of the PurchaseNotificationTemplate
						// scheduled task: 3 when ticked and 4 otherwise. The display path maps 3
						// back to "on" and 4 to unchecked. The task is updated only if it exists
						// with a Task_Input row.
						Integer taskState = 4;
						if(property22 != null && property22.equals("on")) {
							taskState =3;
						}
						else {
							taskState =4;
						}
						DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
						if(!doObject.isEmpty() && doObject.containsTable("Task_Input")){
							Row row1 = doObject.getFirstRow("Task_Input");
							row1.set("ADMIN_STATUS",taskState);   
							doObject.updateRow(row1);
							ResourcesUtil.getInstance().update(doObject);
						}

						if(emailTechNewReq != null && emailTechNewReq.equals("on")) {
							emailTechNewReq="true";
							notifBuf.append("\nEmail tech on new request: \"true\"");
						}
						else {
							emailTechNewReq="false";
							notifBuf.append("\nEmail tech on new request: \"false\"");
						}                        
						row.set("EMAILADMINFORNEWREQ",new Boolean(emailTechNewReq));

						if(smsTechNewReq != null && smsTechNewReq.equals("on")) {
							smsTechNewReq="true";
							notifBuf.append("\nSMS tech on new request: \"true\"");
						}
						else {
							smsTechNewReq="false";
							notifBuf.append("\nSMS tech on new request: \"false\"");
						}                        
						row.set("SMSADMINFORNEWREQ",new Boolean(smsTechNewReq));

						// Recipients are replaced, not merged. Every EscalateToN row for this
						// row's ESCALATETOID is deleted first, so an empty selection leaves the
						// rule with no recipients.
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), row.get("ESCALATETOID"), 0));			
						Vector notifyList = new Vector();
						if (selected != null && !selected.equals(""))
						{
							// selected is a comma-separated id list split by makeVector. Under an
							// MSP licence, the entries "200" and "-1" become ORGROLEID values for
							// the point-of-contact and account-manager roles; every other entry
							// must parse as a Long user id, or NumberFormatException reaches the
							// generic handler. For example, "12,200" on MSP gives one USERID 12
							// row and one role row. The new rows ride in dcvDO and are saved with
							// it at the end.
							notifyList = strUtil.makeVector(selected, ",");
							if ( notifyList.size() > 0 ) {
								for ( int j = 0; j < notifyList.size(); j++ ) {
									Row escalateToNRow = new Row("EscalateToN");
									escalateToNRow.set("ESCALATETOID", row.get("ESCALATETOID"));
									if(ServiceDeskUtil.isMSPLicense() && notifyList.get(j).equals(String.valueOf(200)))
										escalateToNRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
									else if(ServiceDeskUtil.isMSPLicense() && notifyList.get(j).equals("-1"))
										escalateToNRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
									else
										escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));

									dcvDO.addRow(escalateToNRow);
								}
								logger.log(Level.FINE," escalateToNRow ---> dcvDO {0}",dcvDO);

							}
							notifBuf.append("\nTechs to be notified: \""+selected+"\"");
						}
						// Saves the system-error email flag and recipients in their own
						// GlobalConfig rows, adding a FieldDiff to the list when the recipient ids
						// change. It catches its own exceptions, so a failure there does not stop
						// the rest of this save.
						populateErrorNotifyList(dcf,fieldDiffArrayList);

						if(emailReqOnUpdate != null && emailReqOnUpdate.equals("on")) {
							emailReqOnUpdate="true";
							notifBuf.append("\nEmail requester on request update: \"true\"");
						}
						else {
							emailReqOnUpdate="false";
							notifBuf.append("\nEmail requester on request update: \"false\"");
						}
						row.set("EMAILREQONUPDATE", new Boolean(emailReqOnUpdate));							
						
						// Under an MDH setup, the login-info flag is saved only through the
						// notDefEsm path above, so it is not written here.
						if(!MDHSettings.getInstance().isMDHSetup()) {
							setEMailRequesterOnLoginInfo(emailReqOnLoginInfo);
						}

						if(emailReqOnThread != null && emailReqOnThread.equals("on")) {

							emailReqOnThread="true";
							notifBuf.append("\nEmail requester on email reply: \"true\"");
						}
						else {

							emailReqOnThread="false";
							notifBuf.append("\nEmail requester on email reply: \"false\"");
						}
						logger.log(Level.INFO,"Ack requester on thread : {0}",emailReqOnThread);

						// GlobalConfig flags use an upsert that avoids needless writes. With no
						// row, one is inserted only for "true", since a missing row already reads
						// as unchecked on display. With a row, it is updated only when PARAMVALUE
						// differs. For example, stored "false" with the box ticked gives an update
						// to "true"; no row with the box unticked writes nothing.
						Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
						Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterAck_Thread_E-Mail",2);
						c = c.and(c1);
						DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);

						if(dObject.isEmpty()) {

							if (!emailReqOnThread.equalsIgnoreCase("false")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","EMailNotification");
								globalRow.set("PARAMETER","RequesterAck_Thread_E-Mail");
								globalRow.set("PARAMVALUE",emailReqOnThread);
								dObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(dObject);
							}
						}else{

							Row globalRow = dObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailReqOnThread)) {

								globalRow.set("PARAMVALUE",emailReqOnThread);
								dObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(dObject);
							}
						}                       

						if(emailTechOnThread != null && emailTechOnThread.equals("on")) {

							emailTechOnThread="true";
							notifBuf.append("\nEmail tech on reply from requester: \"true\"");
						}
						else {

							emailTechOnThread="false";
							notifBuf.append("\nEmail tech on reply from requester: \"false\"");
						}
						logger.log(Level.INFO,"Notify tech on thread : {0}",emailTechOnThread);

						// Same lookup-then-insert-or-update rule as the requester reply flag, here
						// for the technician reply flag; c, c1 and dObject are reused.
						c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
						c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Technician_Thread_E-Mail",2);
						c = c.and(c1);
						dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);

						if(dObject.isEmpty()) {

							if (!emailTechOnThread.equalsIgnoreCase("false")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","EMailNotification");
								globalRow.set("PARAMETER","Technician_Thread_E-Mail");
								globalRow.set("PARAMVALUE",emailTechOnThread);
								dObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(dObject);
							}
						}else{

							Row globalRow = dObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailTechOnThread)) {

								globalRow.set("PARAMVALUE",emailTechOnThread);
								dObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(dObject);
							}
						}
						// This flag is a boolean on the form and is passed to
						// addOrUpdateGlobalConfig as "true" or "false". The display path reads it
						// back with getGlobalConfigParamValueAsBooleanLiteral.
						notifBuf.append("\nEmail tech on request edit by requester: \" "+emailTechOnRequesterEdit+"\"");
						ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("EMailNotification","Technician_RequesterEdit_E-Mail",Boolean.toString(emailTechOnRequesterEdit));

						if(emailTechOnQAdd != null && emailTechOnQAdd.equals("on")) {
							emailTechOnQAdd="true";
							notifBuf.append("\nEmail group on new request: \"true\"");
						}
						else {
							emailTechOnQAdd="false";
							notifBuf.append("\nEmail group on new request: \"false\"");
						}
						logger.log(Level.INFO,"Email tech on request addition to queue : {0}",emailTechOnQAdd);

						// Group-on-new-request flag, stored under EMail_Tech_On_ReqAddToQ with the
						// same insert-only-when-true, update-only-on-change rule.
						Criteria qc = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
						Criteria qc1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_ReqAddToQ",2);
						qc = qc.and(qc1);
						DataObject qAddDObject = DataAccessUtil.getInstance().get("GlobalConfig",qc);

						if(qAddDObject.isEmpty()) {

							if (!emailTechOnQAdd.equalsIgnoreCase("false")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","EMailNotification");
								globalRow.set("PARAMETER","EMail_Tech_On_ReqAddToQ");
								globalRow.set("PARAMVALUE",emailTechOnQAdd);
								qAddDObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(qAddDObject);
							}
						}else{

							Row globalRow = qAddDObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailTechOnQAdd)) {

								globalRow.set("PARAMVALUE",emailTechOnQAdd);
								qAddDObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(qAddDObject);
							}
						}

						if(emailTechOnQEdit != null && emailTechOnQEdit.equals("on")) {

							emailTechOnQEdit="true";
							notifBuf.append("\nEmail group on editing request: \"true\"");
						}
						else {

							emailTechOnQEdit="false";
							notifBuf.append("\nEmail group on editing request: \"false\"");
						}
						logger.log(Level.INFO,"Email queue tech while request updation : {0}",emailTechOnQEdit);

						// Group-on-edit flag, stored under EMail_Tech_On_ReqEditToQ with the same
						// rule.
						Criteria editQc = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
						Criteria editQc1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_ReqEditToQ",2);
						editQc = editQc.and(editQc1);
						DataObject qEditDObject = DataAccessUtil.getInstance().get("GlobalConfig",editQc);

						if(qEditDObject.isEmpty()) {

							if (!emailTechOnQEdit.equalsIgnoreCase("false")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","EMailNotification");
								globalRow.set("PARAMETER","EMail_Tech_On_ReqEditToQ");
								globalRow.set("PARAMVALUE",emailTechOnQEdit);
								qEditDObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(qEditDObject);

							}
						}else{

							Row globalRow = qEditDObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailTechOnQEdit)) {

								globalRow.set("PARAMVALUE",emailTechOnQEdit);
								qEditDObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(qEditDObject);
							}
						}
						if(emailTechOnUnpickedQReq != null && emailTechOnUnpickedQReq.equals("on")) {
							emailTechOnUnpickedQReq="true";
							notifBuf.append("\nEmail group on unpicked request: \"true\"");
						}
						else {
							emailTechOnUnpickedQReq="false";
							notifBuf.append("\nEmail group on unpicked request: \"false\"");
						}
						logger.log(Level.INFO,"Email tech on request addition to queue : {0}",emailTechOnUnpickedQReq);

						// Unpicked-request flag, stored under EMail_Tech_On_UnpickedReqInQ with
						// the same rule; its log message reuses the queue-addition wording.
						Criteria unpickqc = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
						Criteria unpickqc1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_UnpickedReqInQ",2);
						unpickqc = unpickqc.and(unpickqc1);
						DataObject unpickedDObject = DataAccessUtil.getInstance().get("GlobalConfig",unpickqc);

						if(unpickedDObject.isEmpty()) {

							if (!emailTechOnUnpickedQReq.equalsIgnoreCase("false")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","EMailNotification");
								globalRow.set("PARAMETER","EMail_Tech_On_UnpickedReqInQ");
								globalRow.set("PARAMVALUE",emailTechOnUnpickedQReq);
								unpickedDObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(unpickedDObject);
							}
						}else{
							Row globalRow = unpickedDObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailTechOnUnpickedQReq)) {

								globalRow.set("PARAMVALUE",emailTechOnUnpickedQReq);
								unpickedDObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(unpickedDObject);
							}
						}

						// Group leave notifications are stored as "on"/"off" rather than
						// "true"/"false", and a missing row is created only for "on". The display
						// path compares with "on", so the two spellings must stay in step.
						if(emailGroupAppOnLeave != null && emailGroupAppOnLeave.equals("on")) {
							emailGroupAppOnLeave="on";
							notifBuf.append("\nEmail on Adding leave for group: \"true\"");
						}
						else {
							emailGroupAppOnLeave="off";
							notifBuf.append("\nEmail on Adding leave for group: \"false\"");
						}
						logger.log(Level.INFO,"Notify group on leave : {0}",emailGroupAppOnLeave);

						c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"LeaveQueueNotification",2);
						c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"QueueApplyLeave",2);
						c = c.and(c1);
						dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);

						if(dObject.isEmpty()) {

							if (emailGroupAppOnLeave.equalsIgnoreCase("on")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","LeaveQueueNotification");
								globalRow.set("PARAMETER","QueueApplyLeave");
								globalRow.set("PARAMVALUE",emailGroupAppOnLeave);
								dObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(dObject);
							}
						}else{
							Row globalRow = dObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailGroupAppOnLeave)) {
								globalRow.set("PARAMVALUE",emailGroupAppOnLeave);
								dObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(dObject);
							}
						}

						if(emailGroupCanOnLeave != null && emailGroupCanOnLeave.equals("on")) {
							emailGroupCanOnLeave="on";
							notifBuf.append("\nEmail on Cancelling leave for group: \"true\"");
						}
						else {
							emailGroupCanOnLeave="off";
							notifBuf.append("\nEmail on Cancelling leave for group: \"false\"");
						}
						logger.log(Level.INFO,"Notify group on leave cancellation : {0}",emailGroupCanOnLeave);

						// Cancellation counterpart of the leave flag, under parameter
						// QueueCancelLeave, with the same "on"/"off" values and the same rule.
						c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"LeaveQueueNotification",2);
						c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"QueueCancelLeave",2);
						c = c.and(c1);
						dObject = DataAccessUtil.getInstance().get("GlobalConfig",c);

						if(dObject.isEmpty()) {

							if (emailGroupCanOnLeave.equalsIgnoreCase("on")) {
								Row globalRow = new Row("GlobalConfig");
								globalRow.set("CATEGORY","LeaveQueueNotification");
								globalRow.set("PARAMETER","QueueCancelLeave");
								globalRow.set("PARAMVALUE",emailGroupCanOnLeave);
								dObject.addRow(globalRow);
								ResourcesUtil.getInstance().add(dObject);
							}
						}else{
							Row globalRow = dObject.getFirstRow("GlobalConfig");
							if (!((String)globalRow.get("PARAMVALUE")).equals(emailGroupCanOnLeave)) {
								globalRow.set("PARAMVALUE",emailGroupCanOnLeave);
								dObject.updateRow(globalRow);
								ResourcesUtil.getInstance().update(dObject);
							}
						}
						// Technician leave lists live in their own LeaveListNotification rows and
						// recipient set, handled by populateLeaveList.
						populateLeaveList(dcf);

						// Rebuilds each notification rule's enabled state from the request.
						// Without an MSP licence all columns are fetched. With one, only the id,
						// recipient link, type and enabled flag are fetched, and an extra
						// NOTIFICATIONTYPE criterion on the pattern "BusinessRule_*" is AND-ed on.
						SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));

						if(!ServiceDeskUtil.isMSPLicense()) {
							sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
						}
						else {
							sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
							sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
							sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
							sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
						}

						// Only rules whose MODULE is Request or General are touched on save, while
						// the display path reads without a module filter.
						Criteria crit = new Criteria(Column.getColumn("NotificationContent","MODULE"),"Request",0);
						crit = crit.or(new Criteria(Column.getColumn("NotificationContent","MODULE"),"General",0));

						if(ServiceDeskUtil.isMSPLicense()) {

							Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"BusinessRule_*",3,false);
							crit = crit.and(businessRule_exclude_criteria);
						}
						sql.setCriteria(crit);
						DataObject daob = DataAccessUtil.getInstance().get(sql);
						Iterator nots = daob.getRows("NotificationContent");
						while(nots.hasNext())
						{
							// handleNotificationRow reads this rule's checkbox and any recipient
							// list from the request. It may write escalation rows and GlobalConfig
							// on its own, and returns the row with ISENABLED, and possibly
							// ESCALATETOID, changed. All rows are then saved in one update.
							Row currRow = (Row)nots.next();
							currRow =  handleNotificationRow(currRow,request);
							daob.updateRow(currRow);
						}
						DataObject upDO = ResourcesUtil.getInstance().update(daob);
						logger.log(Level.FINE,"updated do is:{0}", upDO);


						// Requester-approval notification is handled only when the product is MSP
						// or SCP, unapproved requesters are enabled, and
						// DEFAULT_REQUESTER_APPROVAL under SSP_TERNARY_VIEW is set and not "0".
						// The rule's row is fetched by its type.
						if( ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() )
						{
							String requesterApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");

							if(requesterApproval!=null && !"0".equals(requesterApproval)){	
								String emailTechOnNewUser = dcf.getEmailTechOnNewUser();
								Criteria approvalCrit =  new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Approval_Tech_Notification",0);
								DataObject dobj = DataAccessUtil.getInstance().get("NotificationContent", approvalCrit);
								Row approvalRow = dobj.getRow("NotificationContent");
								Long escalateToId = (Long) approvalRow.get("ESCALATETOID");
								// When ticked, existing recipients under the old ESCALATETOID are
								// deleted. If the comma-separated list is non-empty, a new
								// EscalateToMediator row is added, and its ESCALATETOID is given
								// to every EscalateToN row and to the notification row, so the
								// update below saves them together. With an empty list, the old
								// recipients are still deleted and ISENABLED is left as it was.
								if("on".equals(emailTechOnNewUser)){
									if(escalateToId!=null){
										approvalCrit =  new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToId,0);
										ResourcesUtil.getInstance().delete(approvalCrit );
									}
									String tech4RequesterApproval= dcf.getApproveRequesterNotif();
									if(!"".equals(tech4RequesterApproval)){
										String[] techIds = tech4RequesterApproval.split(",");
										int len = techIds.length;
										approvalRow.set("ISENABLED",Boolean.TRUE);
										Row escMedrow = new Row("EscalateToMediator");
										dobj.addRow(escMedrow);
										for(int i=0;i < len;i++){
											String userId = techIds[i];
											Row escalateToNRow = new Row("EscalateToN");
											escalateToNRow.set("ESCALATETOID", escMedrow.get("ESCALATETOID"));
											escalateToNRow.set("USERID", new Long(userId));
											dobj.addRow(escalateToNRow);
										}
										approvalRow.set("ESCALATETOID",escMedrow.get("ESCALATETOID"));
									}
									dcf.setApproveRequesterNotif(tech4RequesterApproval);
									notifBuf.append("\nEmail to technician when unapproved requester is added : \"true\"");
								}else{
									approvalRow.set("ISENABLED",Boolean.FALSE);
									notifBuf.append("\nEmail to technician when unapproved requester is added : \"false\"");

								}
								dobj.updateRow(approvalRow);
								DataAccessUtil.getInstance().update(dobj);
							}
						}



						// The collected summary becomes one Admin / Request Notification entry in
						// the system log. The purchase branch never reaches this call.
						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Notification",notifBuf.toString(),"",2,2);
						// Read back after handleNotificationRow may have rewritten the
						// approval-action users, so the re-rendered form shows the saved value.
						dcf.setUsersToNotifyOnApprAction(GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action"));		
					}

					// Runs for every module. The notification branch changed this row and added
					// EscalateToN rows to dcvDO, and the purchase branch merged its row in.
					dcvDO.updateRow(row);
					ResourcesUtil.getInstance().update(dcvDO);
				}


				// Reached only when nothing above threw. Each catch instead adds a failure
				// message, and the method carries on to the audit step.
				HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
			}catch(ServiceDeskException se) {
				logger.log(Level.SEVERE,"ServiceDesk exception :",se);
				HdServiceDeskUtil.addFailureMessage(request, se.getMessage(), false);
			}catch(DataAccessException dae) {
				logger.log(Level.SEVERE,"Exception occurred.",dae);
				// Messages for a DataAccessException are chosen by handleException from this
				// table, which holds a missing-referenced-row text and a default text.
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));
				handleException(dae.getErrorCode(),request,ht);
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while trying to add values for Default Configuration table",e);
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
			}
			// Re-reads the same GlobalConfig rows after the save, whether or not it succeeded.
			// Their differences, mapped to audit field names through gcFields, are added to any
			// recipient diff from populateErrorNotifyList.
			DataObject newDo = ResourcesUtil.getInstance().get("GlobalConfig", aahCriteria);
			fieldDiffArrayList.addAll(AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, AdminAuditHistoryUtil.getJsonForGlobalConfig(gcFields)));
			Long entityID;
			// Each diff is written as its own audit entry. The recipient-list and system-error
			// diffs use fixed entity ids. Any other field name is matched against the PARAMETER of
			// a re-read row, and that row's GLOBALCONFIGID is used.
			for(int index = 0; index < fieldDiffArrayList.size(); index++){
				FieldDiff historyEntry = fieldDiffArrayList.get(index);
					if (historyEntry.getFieldOrColName().equals("email_system_error_escalate_to_ids")) {
						entityID = 2022L;		
						}
                                        else if (historyEntry.getFieldOrColName().equals("email_system_error")) {
                                        entityID = 613L;
                                        }
				    else {
				    		Criteria historyRecordCriteria = new Criteria(new Column("GlobalConfig", "PARAMETER"), historyEntry.getFieldOrColName(), 2);
        					Row historyRow = newDo.getRow("GlobalConfig", historyRecordCriteria);
        					entityID = (Long)historyRow.get("GLOBALCONFIGID");
				}
				ArrayList<FieldDiff> individualFieldDiff = new ArrayList<>();
				individualFieldDiff.add(historyEntry);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(individualFieldDiff, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "request_notification_rule", entityID, null));				//NO I18N
			}
			// Clears submit so that a form kept for the next view is not taken for another save.
			dcf.setSubmit(null);
			}
		else {  // submit is null , GUI

			logger.log(Level.INFO, " Inside submit == null "); //No I18N
			try {
				// Fills the system-error flag, selected ids and names before the rest; it logs and
				// swallows its own errors.
				checkSystemErrorNotification(dcf);
				Criteria criteria = null;
				DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue",criteria);
				DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
				// Default impact, urgency and request type come from GlobalConfig rows in category
				// DefaultITILRequestValues, and a missing row shows as "0".
				Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"DefaultITILRequestValues",0);
				DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig",defaultITILcr);
				Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultImpactValue",0);
				Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultUrgencyValue",0);
				Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultRequestTypeValue",0);
				Row impRow = defItilDO.getRow("GlobalConfig",defImpCr);
				Row urgRow = defItilDO.getRow("GlobalConfig",defUrgenCr);
				Row reqTypRow = defItilDO.getRow("GlobalConfig",defReqTypCr);
				if(impRow!=null) {
					dcf.setDefaultImpact((String)impRow.get("PARAMVALUE"));
				}else{
					dcf.setDefaultImpact("0");
				}
				if(urgRow!=null) {
					dcf.setDefaultUrgency((String)urgRow.get("PARAMVALUE"));
				}else{
					dcf.setDefaultUrgency("0");
				}
				if(reqTypRow!=null) {
					dcf.setDefaultRequestType((String)reqTypRow.get("PARAMVALUE"));
				}else{
					dcf.setDefaultRequestType("0");
				}

				// The Boolean columns are unboxed from the first DefaultConfigValue row, and each
				// true becomes "on" for its checkbox further down.
				if (dcvDO.containsTable("DefaultConfigValue")) {


					Row row = dcvDO.getFirstRow("DefaultConfigValue");

					Long reqStatus = (Long) row.get("REQSTATUS");
					Long reqPriority = (Long) row.get("REQPRIORITY");
					Long reqCategory = (Long) row.get("REQCATEGORY");
					Long reqLevel = (Long) row.get("REQLEVEL");
					Long reqMode = (Long) row.get("REQMODE");
					Long reqGroup = (Long) row.get("REQGROUP");
					boolean notifyReqEmail = (Boolean)row.get("EMAILREQONCLOSE");
					boolean notifyTechEmail = (Boolean)row.get("EMAILTECHONASSIGN");
					boolean notifyReqCreateEmail = (Boolean) row.get("EMAILREQONCREATE");			
					boolean notifyTechSMS = (Boolean) row.get("SMSTECHONASSIGN");
					boolean emailTechNewReq = (Boolean) row.get("EMAILADMINFORNEWREQ");
					boolean smsTechNewReq = (Boolean) row.get("SMSADMINFORNEWREQ");
					boolean emailReqOnUpdate = (Boolean) row.get("EMAILREQONUPDATE");

					// GlobalConfig flags stored as "true"/"false" read back as "on" only for
					// "true", in any case. Any other value, or a missing row, clears the checkbox.
					// Each flag that follows uses the same mapping.
					Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Requester_On_Login_Info",2);
					c = c.and(c1);

					DataObject dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailReqOnLoginInfo = (String)globalRow.get("PARAMVALUE");
						if(emailReqOnLoginInfo.equalsIgnoreCase("true")){
							dcf.setEmailReqOnLoginInfo("on");
						}else{
							dcf.setEmailReqOnLoginInfo(null);
						}
					}else{
						dcf.setEmailReqOnLoginInfo(null);
					}
					c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterAck_Thread_E-Mail",2);
					c = c.and(c1);

					dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailReqOnThread = (String)globalRow.get("PARAMVALUE");
						if(emailReqOnThread.equalsIgnoreCase("true")){
							dcf.setEmailReqOnThread("on");
						}else{
							dcf.setEmailReqOnThread(null);
						}
					}else{
						dcf.setEmailReqOnThread(null);
					}
					c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Technician_Thread_E-Mail",2);
					c = c.and(c1);

					dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailTechOnThread = (String)globalRow.get("PARAMVALUE");
						if(emailTechOnThread.equalsIgnoreCase("true")){
							dcf.setEmailTechOnThread("on");
						}else{
							dcf.setEmailTechOnThread(null);
						}
					}else{
						dcf.setEmailTechOnThread(null);
					}
					// Only ever sets true; a false or missing value leaves the form's existing
					// value.
					if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail")){
						dcf.setEmailTechOnRequesterEdit(true);
					}
					c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_UnpickedReqInQ",2);
					c = c.and(c1);

					dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailTechOnUnpickedReqInQ = (String)globalRow.get("PARAMVALUE");
						if(emailTechOnUnpickedReqInQ.equalsIgnoreCase("true")){
							dcf.setEmailTechOnUnpickedQReq("on");
						}else{
							dcf.setEmailTechOnUnpickedQReq(null);
						}
					}else{
						dcf.setEmailTechOnUnpickedQReq(null);
					}

					c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_ReqAddToQ",2);
					c = c.and(c1);

					dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailTechOnAddReqInQ = (String)globalRow.get("PARAMVALUE");
						if(emailTechOnAddReqInQ.equalsIgnoreCase("true")){
							dcf.setEmailTechOnQAdd("on");
						}else{
							dcf.setEmailTechOnQAdd(null);
						}
					}else{
						dcf.setEmailTechOnQAdd(null);
					}

					c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
					c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Tech_On_ReqEditToQ",2);
					c = c.and(c1);

					dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
					if(!dObject.isEmpty()){
						Row globalRow = dObject.getFirstRow("GlobalConfig");
						String emailTechOnEditReqInQ = (String)globalRow.get("PARAMVALUE");
						if(emailTechOnEditReqInQ.equalsIgnoreCase("true")){
							dcf.setEmailTechOnQEdit("on");
						}else{
							dcf.setEmailTechOnQEdit(null);
						}
					}else{
						dcf.setEmailTechOnQEdit(null);
					}
					// Group leave flags are read from the cached GlobalConfig DataObject rather
					// than a fresh query, and compared with "on" as saved. A missing row leaves
					// its form field untouched, and an empty cache clears both.
					dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
					if(!dObject.isEmpty()){                
						c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"LeaveQueueNotification",2);
						c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"QueueApplyLeave",2);

						Row queueLeaveApplyRow = dObject.getRow("GlobalConfig",c.and(c1));
						if(queueLeaveApplyRow != null){
							String emailGroupOnLeaveApp = (String)queueLeaveApplyRow.get("PARAMVALUE");
							if(emailGroupOnLeaveApp.equalsIgnoreCase("on")){
								dcf.setLeaveApplyGroupNotify("on");
							}else{
								dcf.setLeaveApplyGroupNotify(null);
							}
						}
						c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"LeaveQueueNotification",2);
						c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"QueueCancelLeave",2);

						Row queueLeaveCancelRow = dObject.getRow("GlobalConfig",c.and(c1));
						if(queueLeaveCancelRow != null){
							String emailGroupOnLeaveCan = (String)queueLeaveCancelRow.get("PARAMVALUE");
							if(emailGroupOnLeaveCan.equalsIgnoreCase("on")){
								dcf.setLeaveCancelGroupNotify("on");
							}else{
								dcf.setLeaveCancelGroupNotify(null);
							}
						}
					}else{
						dcf.setLeaveApplyGroupNotify(null);
						dcf.setLeaveCancelGroupNotify(null);
					}
					// Fills the technician leave flags and recipients from the same cache.
					checkLeaveList(dcf);

					Double taxRate = null;
					boolean taxShipping = false;
					String shipAddress = null;
					String billAddress = null;
					String currency = (String) row.get("CURRENCY");
					boolean showWS = (Boolean)row.get("SHOWWSOFREQINSS");
					Long escToID = (Long)row.get("ESCALATETOID");

					// ESCALATETOID links the row to its recipients. getNotifyUsers returns their
					// ids, which makeString joins into the selection, and getUserNameStr looks up
					// their first names for display. With no recipients, both form fields are set
					// to null.
					Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
					String escUser = null;
					String userNameStr = null;
					if (hash.size() > 0) {
						escUser = strUtil.makeString(hash);
						logger.log(Level.FINE," escUser {0}",escUser);
						userNameStr = getUserNameStr(hash);
					}

					dcf.setSelected( escUser);
					dcf.setNotifyList( userNameStr);
					if(reqStatus != null) {
						dcf.setProperty1(reqStatus.toString());       			  
					}
					if(reqPriority != null) {
						dcf.setProperty2(reqPriority.toString());
					}
					if(reqCategory != null) {
						dcf.setProperty3(reqCategory.toString());
					}
					if(reqLevel != null) {
						dcf.setProperty4(reqLevel.toString());
					}
					if(reqMode != null) {
						dcf.setProperty5(reqMode.toString());
					}
					if(reqGroup != null) {
						dcf.setGroupProperty(reqGroup.toString());
					}
					if(taxRate != null) 
						dcf.setProperty6(taxRate.toString());        		  
					if(taxShipping)
						dcf.setProperty7("on");
					else
						dcf.setProperty7(null);
					dcf.setProperty8(shipAddress);
					dcf.setProperty9(billAddress);
					// Purchase terms and signing authority are shown only when the table and the
					// value exist; otherwise the form keeps its prior values.
					if(pcvDO.containsTable("PurchaseConfigValue")) {
						Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
						String terms = (String) pcvRow.get("TERMS");
						if(terms != null) {
							dcf.setTerms(terms);
						}
						String signingAuthority = (String) pcvRow.get("SIGNAUTHORITY");
						if(signingAuthority != null) {
							dcf.setSigningAuthority(signingAuthority);
						}
					}
					if(notifyReqEmail)
						dcf.setProperty15("on");
					else
						dcf.setProperty15(null);
					if(notifyTechEmail)
						dcf.setProperty16("on");
					else
						dcf.setProperty16(null);
					if(notifyTechSMS)
						dcf.setProperty19("on");
					else
						dcf.setProperty19(null);
					if(notifyReqCreateEmail)
						dcf.setProperty20("on");
					else
						dcf.setProperty20(null);
					if(emailTechNewReq)
						dcf.setEmailTechNewReq("on");
					else
						dcf.setEmailTechNewReq(null);

					if(smsTechNewReq)
						dcf.setSmsTechNewReq("on");
					else
						dcf.setSmsTechNewReq(null);
					if(showWS)
						dcf.setProperty12("on");
					else
						dcf.setProperty12(null);
					if(emailReqOnUpdate)
						dcf.setEmailReqOnUpdate("on");
					else
						dcf.setEmailReqOnUpdate(null);


				}


				// Display query: without an MSP licence every NotificationContent row and column
				// is read. With one, only four columns are read, filtered on the "BusinessRule_*"
				// pattern as on save.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));

				if(!ServiceDeskUtil.isMSPLicense()) {
					sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
				}
				else {
					sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
					sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
					sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
					sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));	
					Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"BusinessRule_*",3,false);
					sql.setCriteria(businessRule_exclude_criteria);		
				}


				DataObject daob = DataAccessUtil.getInstance().get(sql);
				Iterator nots = daob.getRows("NotificationContent");
				while(nots.hasNext())
				{
					Row currRow = (Row) nots.next();
					// Translates the stored type into the form property name; for example,
					// "Task_Close" becomes "taskClose". Types with no mapping keep their stored
					// name, which the branches below match directly. This mapping differs in
					// places from handleNotificationRow's, which builds request parameter names
					// instead.
					String notName = (String)currRow.get("NOTIFICATIONTYPE");
					if(notName.equals("RequestResolved_E-Mail")) {
						notName = "emailRequesterOnResolved";
					}
					else if(notName.equals("RequestReOpened_E-Mail")) {
						notName = "emailTechOnReqReopen";
					}
					else if(notName.equals("RequestCloseTechNotify_E-Mail")) {
						notName = "emailTechOnReqClose";
					}
					else if(notName.equals("EmailCCUsers_NewRequest_E-Mail")) {
						notName = "emailCCUserRecReceived";
					}
					else if(notName.equals("EmailCCUsers_ReqResolved_E-Mail")) {
						notName = "emailCCUserRecResolved";
					}
					else if(notName.equals("EmailCCUsers_ReqClosed_E-Mail")) {
						notName = "emailCCUserRecClosed";
					}
					else if(notName.equals("Auto_IM_RequestWaiting_Editor")) {
						notName = "waitingEditor";
					}
					else if(notName.equals("RequestAssignReqrNotify_E-Mail")) {
						notName = "emailReqOnAssignTech";
					}
					else if(notName.equals("Auto_IM_RequestWaiting_Requester")) {
						notName = "waitingRequester";
					}
					else if(notName.equals("Auto_IM_RequestUpdated_Requester")) {
						notName = "updatedRequester";
					}
					else if(notName.equals("Auto_IM_RequestUpdated_Technician")) {
						notName = "updatedTechnician";
					}
					else if(notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")) {
						notName = "modifiedRequester";
					}
					else if(notName.equals("Auto_IM_RequestWaiting_EditorCancelled")) {
						notName = "cancelledEditor";
					}
					else if(notName.equals("Auto_IM_RequestWaiting_EditorModified")) {
						notName = "modifiedEditor";
					}
					else if(notName.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
						notName = "notifyReqOnTechMail";
					}
					else if(notName.equals("Task_Assign")) {
						notName = "taskAssign";
					}
					else if(notName.equals("Task_Close")) {
						notName = "taskClose";
					}
					else if(notName.equals("TaskCloseDepNotify_E-Mail")) {
						notName = "emaildeptaskclose";
					}
					else if(notName.equals("DCTaskUpdate")) {
						notName = "updateDCTask";
					}
					else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED && notName.equals("EmailCCUsers_ReqReply_E-Mail")) {
						notName = "emailCCReqReply";
					}
					else if(notName.equals("Share_Tech_E-Mail")) {
						notName = "emailShareTech";
					}
					else if(notName.equals("Share_User_E-Mail")) {
						notName = "emailShareUser";
					}
					else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && notName.equals("Approval_Tech_Notification")) {
						notName = "emailTechOnNewUser";
					}
					else if(notName.equals("ApproveAction_Request")) {
						notName = "notifyOnApprAction";
					}
					else if("NotifyOnOrgRoleUnResolved_Email".equals(notName))
					{
						notName = "NotifyOnOrgRoleUnResolved";
					}
					else if(notName.equals("ServiceSLAUpdate_Requester_E-Mail")) {
						notName = "reqServiceSLAUpdate";
					}
					else if(notName.equals("ServiceSLAUpdate_Technician_E-Mail")) {
						notName = "techServiceSLAUpdate";
					}

					// Only enabled rules touch the form; disabled ones leave their checkboxes at
					// whatever the form already holds.
					Boolean isChecked = (Boolean) currRow.get("ISENABLED");
					if(isChecked)
					{
						logger.log(Level.INFO,"NotificationContent >> notification-name:{0} enabled: {1}",new Object[]{notName, isChecked});

						// These notifications map to string setters on the form, invoked by name
						if(notName.equals("emailRequesterOnResolved") || notName.equals("emailTechOnReqReopen") || notName.equals("taskAssign") || notName.equals("taskClose") || notName.equals("emailTechOnReqClose") || notName.equals("emaildeptaskclose") || notName.equals("updateDCTask")
								|| notName.equals("emailCCUserRecReceived") || notName.equals("emailCCUserRecResolved") || notName.equals("emailCCUserRecClosed") || notName.equals("waitingRequester") || notName.equals("waitingEditor") 
								|| notName.equals("emailReqOnAssignTech") || notName.equals("updatedRequester") || notName.equals("updatedTechnician") || notName.equals("cancelledEditor") || notName.equals("modifiedEditor") || notName.equals("modifiedRequester") || notName.equals("notifyReqOnTechMail") 
								|| (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED && notName.equals("emailCCReqReply")) || notName.equals("emailShareTech") || notName.equals("emailShareUser") || notName.equals("notifyOnApprAction") || notName.equals("NotifyReqOnRequestApproveOrReject") 
								|| "NotifyOnOrgRoleUnResolved".equals(notName) || notName.equals("reqServiceSLAUpdate") || notName.equals("techServiceSLAUpdate") || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && notName.equals("emailTechOnNewUser")) || notName.equals("notifyReqOnRequestMove"))
						{
							// Builds the setter name by upper-casing the first letter: "taskClose"
							// gives setTaskClose, which is looked up with one String parameter and
							// called with "on". An unmapped type in the list, such as
							// NotifyReqOnRequestApproveOrReject, gives
							// setNotifyReqOnRequestApproveOrReject. A missing setter or a failed
							// call is only logged.
							String methodName = "set" + notName.substring(0,1).toUpperCase() + notName.substring(1,notName.length());
							try {
								Method mthd = dcf.getClass().getMethod(methodName, new String().getClass());
								mthd.invoke(dcf, "on");


							}catch(NoSuchMethodException nsme) {
								logger.log(Level.SEVERE, "no such method {0} found name"+methodName+" found ",nsme);
							}catch(Exception invExp) {
								logger.log(Level.SEVERE,"Excepting invoking the method "+methodName+"\n",invExp);
							}
						}
						else if(notName.equals("ReqOnRequestingCancel_E-Mail")){
							// These cancellation and clarification rules have boolean form
							// properties and are matched by their stored type names.
							dcf.setNotifyReqOnRequestingCancel(true);
						}
						else if(notName.equals("ReqOnRevertCancel_E-Mail")){
							dcf.setNotifyReqOnRevokeCancel(true);
						}
						else if(notName.equals("ReqOnCancelled_E-Mail")){
							dcf.setNotifyReqOnRequestCanceled(true);
						}
						else if(notName.equals("TechOnRequestingCancel_E-Mail")){
							dcf.setNotifyTechOnRequestingCancel(true);
						}
						else if(notName.equals("TechOnRevokeCancel_E-Mail")){
							dcf.setNotifyTechOnRevokeCancel(true);
						}
						else if(notName.equals("TechOnCancelled_E-Mail")){
							dcf.setNotifyTechOnRequestCanceled(true);
						}
						else if(notName.equals("RequestingForCancelAll_E-Mail")){
							dcf.setEmailTechsOnReqCancel(true);
						}
						else if(notName.equals("RevertCancelRequestAll_E-Mail")){
							dcf.setEmailTechsOnRevertReqCancel(true);
						}
						else if(notName.equals("TechsOnRequestCancelled_E-Mail")){
							dcf.setEmailTechsOnCancelled(true);
						}
						else if("NotifyReqOnApprovalClarificationAdd".equals(notName)){
							dcf.setNotifyReqOnApprovalClarificationAdd(true);
						}
						else if("NotifyApprOnApprovalClarificationReply".equals(notName)){
							dcf.setNotifyApprOnApprovalClarificationReply(true);
						}
						else if("NotifyReqOnApprovalClarificationReply".equals(notName)){
							dcf.setNotifyReqOnApprovalClarificationReply(true);
						}
						else if("NotifyNewReqOnPendingClarification".equals(notName)){
							dcf.setNotifyNewReqOnPendingClarification(true);
						}
						else
						{
							// Any other enabled rule is shown through a request attribute named
							// after it, with the value "checked".
							request.setAttribute(notName,"checked");
						}
						// Five rules carry their own recipient lists. Their ids fill a selected
						// field, and their first names fill a display list joined with a
						// quote-comma-quote separator. The final else serves
						// TechsOnRequestCancelled_E-Mail, the only remaining type the condition
						// lets in.
						Long escToID = (Long)currRow.get("ESCALATETOID");

						if(escToID != null && ("emailTechOnReqClose".equals(notName) || "NotifyOnOrgRoleUnResolved".equals(notName) || notName.equals("RequestingForCancelAll_E-Mail") || notName.equals("RevertCancelRequestAll_E-Mail") || notName.equals("TechsOnRequestCancelled_E-Mail")) )
						{

							Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
							String escUser = null;
							String userNameStr = null;
							if (hash.size() > 0) {
								escUser = strUtil.makeString(hash);
								logger.log(Level.FINE," escUser {0}",escUser);
								Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
								userNameStr = strUtil.makeSeparatedString(userName,"\", \"");

							}
							if("emailTechOnReqClose".equals(notName)){
								dcf.setSelectedCloseNotify(escUser);
								dcf.setRequestCloseNotifyList(userNameStr);
							}
							else if("NotifyOnOrgRoleUnResolved".equals(notName)){
								dcf.setSelectedUnResolvedNotify(escUser);
								dcf.setUnResolvedRoleNotifyList(userNameStr);
							}
							else if(notName.equals("RequestingForCancelAll_E-Mail")){
								dcf.setSelectedReqCancelNotify(escUser);
								dcf.setReqCancelNotifyList(userNameStr);
							}
							else if(notName.equals("RevertCancelRequestAll_E-Mail")){
								dcf.setSelectedRevertCancelNotify(escUser);
								dcf.setReqRevertCancelNotifyList(userNameStr);
							}
							else {
								dcf.setSelectedReqCancelledNotify(escUser);
								dcf.setReqCancelledNotifyList(userNameStr);
							}
						}
						else if(notName.equals("notifyOnApprAction")){
							dcf.setUsersToNotifyOnApprAction(GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action"));
						}
						else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && notName.equals("emailTechOnNewUser") && !"0".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW"))){
							Boolean isEnabled = (Boolean) currRow.get("ISENABLED");
							if(escToID!=null){
								Vector vec = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
								String ids ="";
								for(int i =0;i< vec.size();i++){
									ids = ids+","+vec.get(i);
								}
								if("".equals(ids)){
									dcf.setApproveRequesterNotif(ids);
								}else{
									dcf.setApproveRequesterNotif(ids.substring(1));
								}
								dcf.setEmailTechOnNewUser(isEnabled.toString());
							}
						}
					}

				}
				// Maps the scheduled task's ADMIN_STATUS back to the checkbox: 3 gives "on", 4
				// clears it, and any other value leaves property22 as it was.
				DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
				if(!doObject.isEmpty() && doObject.containsTable("Task_Input")){
					Integer operStatus = (Integer)doObject.getFirstValue("Task_Input","ADMIN_STATUS");
					if(operStatus==3){
						dcf.setProperty22("on");
					}else if(operStatus==4){
						dcf.setProperty22(null);
					}
				}
				// A user holding ReportConfigAdmin but neither SDAdmin nor HelpdeskConfig gets a
				// Notification_Module attribute with the reports header text.
				if(request.isUserInRole("ReportConfigAdmin") && !request.isUserInRole("SDAdmin") && !request.isUserInRole("HelpdeskConfig")) //No I18N
				{
					request.setAttribute("Notification_Module",new SDResourceBundle(request).getString("sdp.header.reports")); //No I18N
				}
				Boolean agingEnabled = WorkOrderUtil.getInstance().isAgingEnabled();
				request.setAttribute("AgingEnabled", agingEnabled);

			} catch(DataAccessException dae){
				logger.log(Level.SEVERE,"Exception occurred.",dae);
				Hashtable ht = new Hashtable();
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"));
				handleException(dae.getErrorCode(),request,ht);
			}catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while trying to get values from Default Configuration table",e);
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"), true);
			}
		}

		// A new forward is built from the mapping's path so the task query parameter can be
		// appended. defModule is first stripped of directory-traversal characters and then
		// URL-encoded.
		ActionForward af = mapping.findForward("defConfigPage");

		String str = af.getPath();
		str = str+"?task="+XSSEncoder.getInstance().encodeURL(SecurityUtil.getInstance().removeDirectoryTraversalChars(defModule));

		logger.log(Level.FINE," str : {0}",str);
		return new ActionForward(str);

	}

	/**
	 * Puts each lookup list into the request under a fixed attribute name for the page's
	 * dropdowns; the last list is built in place from three fixed values.
	 */
	private void setConfigurationValues(DefaultConfigForm f, HttpServletRequest request) throws Exception {

		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(),request,"statusArrayList");
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(),request,"priorityArrayList");       
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(),request,"categoryArrayList"); 
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(),request,"levelArrayList");  
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(),request,"modeArrayList");
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition(),request,"groupArrayList"); 
		HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(),request,"urgencyArrayList");  
		HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(),request,"impactArrayList");
		HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(),request,"requestTypeArrayList"); 
		Vector unReadHash = new Vector();
		unReadHash.add("NONE"); //NO I18N 
		unReadHash.add("ANALYST"); //NO I18N 
		unReadHash.add("TECHNICIAN");  //NO I18N 
		HdServiceDeskUtil.getAsArrayList(unReadHash,request,"unReadArrayList");

	}         
	
	/**
	 * Fetches a scheduled task by TASK_NAME, joined to its Task_Input rows on TASK_ID. The result
	 * may be empty or lack Task_Input, which both callers check before they read or update
	 * ADMIN_STATUS.
	 */
	protected DataObject getScheduleTask(String taskName) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task","*"));
		sq.addSelectColumn(Column.getColumn("Task_Input","*"));
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),taskName,0);
		sq.setCriteria(c);
		String[] column1= {"TASK_ID"};
		String[] column2= {"TASK_ID"};
		Join j1 = new Join("TaskEngine_Task","Task_Input",column1,column2,2);
		sq.addJoin(j1);
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		return doObject;		
	}

	/**
	 * Reports a DataAccessException error code through HdServiceDeskUtil using the message table.
	 * If that throws, it falls back to the generic resource-bundle message, and if even that
	 * fails, to a fixed English message, so the user still sees an error.
	 */
	private void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {            
		try {
			HdServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
		}catch(Exception innerE) {
			logger.log(Level.SEVERE,"Exception while handling exception.",innerE);
			try {                        
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
			}catch(Exception e) {
				HdServiceDeskUtil.addFailureMessage(request, "Database exception setting default configuration.", true);
				e.printStackTrace();
			}            
		}        
	}

	/**
	 * Saves the system-error email flag ("on" or "off") and its recipients under GlobalConfig
	 * category SystemErrorNotification. On the first save, one add creates an EscalateToMediator
	 * row, a GlobalConfig ESCALATETOID row pointing at it, the EmailSystemError row and one
	 * EscalateToN row per selected id. Later saves update the flag, replace the recipients, and
	 * record a FieldDiff when the id lists differ. All exceptions are logged and swallowed.
	 */
	private void populateErrorNotifyList(DefaultConfigForm setting,ArrayList<FieldDiff> fieldDiffArrayList) {

		String toNotify  = setting.getEmailSystemError();
		
		String notificationList = setting.getErrorNotifyList();
		String selectedError = setting.getSelectedError();
		logger.log(Level.FINE,"tontify : {0} :: notificationList : {1} :: selected : {2}",new Object[]{toNotify ,notificationList, selectedError});
		try {
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0); //No I18N
			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);

			// Unlike most flags, this one stays "on" when ticked and becomes "off" otherwise;
			// checkSystemErrorNotification copies the stored text straight back to the form.
			if(toNotify != null && toNotify.equals("on")) {
				notifBuf.append("Email on application error: \"true\"");
			}
			else {
				toNotify = "off";
				notifBuf.append("Email on application error: \"false\"");
			}
			if(globalconfDO.isEmpty())
			{
				logger.log(Level.INFO,"Inside empty globalconfDO");
				Row escmedrow = new Row("EscalateToMediator");
				globalconfDO.addRow(escmedrow);
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY","SystemErrorNotification");
				nameRow.set("PARAMETER","ESCALATETOID");  //No I18N
				// PARAMVALUE holds the mediator's ESCALATETOID, which later saves parse back with
				// new Long(String).
				nameRow.set("PARAMVALUE", escmedrow.get("ESCALATETOID"));
				globalconfDO.addRow(nameRow);
				Row eserow = new Row("GlobalConfig");
				eserow.set("CATEGORY","SystemErrorNotification");
				eserow.set("PARAMETER","EmailSystemError");  //No I18N
				eserow.set("PARAMVALUE",toNotify);
				globalconfDO.addRow(eserow);
				Vector notifyList = new Vector();
				if (selectedError != null && !selectedError.equals(""))
				{
					notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
					if ( notifyList.size() > 0 ) {
						for ( int j = 0; j < notifyList.size(); j++ ) {
							Row escalateToNRow = new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID", escmedrow.get("ESCALATETOID"));
							escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
							globalconfDO.addRow(escalateToNRow);
						}
					}

				}
				// The mediator, config and recipient rows all go to the store in this one add
				// call.
				DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
				logger.log(Level.FINE,"addDO {0}",addDO);

			}else{
				logger.log(Level.INFO,"globalconfDO not empty");
				Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0); //No I18N
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"EmailSystemError",0); //No I18N
				cr1 = cr1.and(cr2);
				Row resultRow = globalconfDO.getRow("GlobalConfig",cr1);
				resultRow.set("PARAMVALUE", toNotify);
				globalconfDO.updateRow(resultRow);
				criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0);
				Row gcrow = globalconfDO.getRow("GlobalConfig",criteria); 
				// The old recipient ids are captured before their rows are deleted, so the audit
				// diff can compare them with the new selection.
				Criteria getNotifyUsersFromTable = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long((String)gcrow.get("PARAMVALUE")), 0);
				DataObject oldNotifyUsers = ResourcesUtil.getInstance().get("EscalateToN", getNotifyUsersFromTable);
				JSONArray oldNotifyUsersArray = new JSONArray();
				Iterator it = oldNotifyUsers.getRows("EscalateToN");
				while(it.hasNext()){
					Row userRecord = (Row)it.next();
					oldNotifyUsersArray.put(userRecord.get("USERID"));
				}
				ResourcesUtil.getInstance().delete(getNotifyUsersFromTable);
				Vector notifyList = new Vector();
				JSONArray newNotifyUsersArray = new JSONArray();
				if (selectedError != null && !selectedError.equals(""))
				{
					notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
					if ( notifyList.size() > 0 ) {
						for ( int j = 0; j < notifyList.size(); j++ ) {
							Long userid = new Long((String)notifyList.get(j));
							Row escalateToNRow = new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID", new Long((String)gcrow.get("PARAMVALUE")));
							escalateToNRow.set("USERID", userid);
							globalconfDO.addRow(escalateToNRow);
							newNotifyUsersArray.put(userid);
						}
					}

				}
				DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
				logger.log(Level.FINE,"updateDO {0}",updateDO);
				// JSONArray.similar compares element by element in order, so the same ids in a
				// different order also count as a change; for example, [5, 9] against [9, 5]
				// records a diff.
				if(!oldNotifyUsersArray.similar(newNotifyUsersArray)){
					fieldDiffArrayList.add(new FieldDiff("email_system_error_escalate_to_ids", oldNotifyUsersArray, newNotifyUsersArray));
				}
			}
		}
		catch(Exception ssen) {
			logger.log(Level.SEVERE,"Exception while setting system error notification {0}",ssen);
		}       
	}
	/**
	 * Reads the system-error settings into the form for display. An empty category clears the
	 * flag, the selected ids and the names. Otherwise the flag takes the stored "on"/"off" text,
	 * and the recipients come through the ESCALATETOID row, with ids joined by makeString and
	 * first names joined with ", ". Errors are logged and can leave the form partly filled.
	 */
	public void checkSystemErrorNotification(DefaultConfigForm setting) {
		try {
			logger.log(Level.INFO,"checkSystemErrorNotification called");
			Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0); //No I18N
			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);
			if(globalconfDO.isEmpty()) {
				setting.setEmailSystemError(null);
				setting.setSelectedError(null);
				setting.setErrorNotifyList(null);
			}
			else {
				cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"EmailSystemError",0); //No I18N
				Row result = globalconfDO.getRow("GlobalConfig",cr);
				if(result != null) {
					String notify = (String)result.get("PARAMVALUE");
					setting.setEmailSystemError(notify);
				}
				else {
					setting.setEmailSystemError(null);
				}
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0); //No I18N
				cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0); //No I18N
				result = globalconfDO.getRow("GlobalConfig",cr2);
				// The stored id is text and is parsed to a Long before getNotifyUsers resolves the
				// recipients.
				Long escToID = new Long((String)result.get("PARAMVALUE"));
				Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
				String escUser = null;
				String userNameStr = null;
				if (hash.size() > 0) {
					escUser = StringUtil.getInstance().makeString(hash);
					Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
					userNameStr = StringUtil.getInstance().makeSeparatedString(userName,", ");

				}
				setting.setSelectedError(escUser);
				setting.setErrorNotifyList(userNameStr);
			}
		}catch(Exception csen) {
			logger.log(Level.SEVERE,"Exception while checking System Error Notification {0}",csen);
		}
	}
	/**
	 * Saves the technician-leave flags CancelLeave and ApplyLeave ("on" or "off") and their
	 * recipient list under GlobalConfig category LeaveListNotification. On the first save, one add
	 * creates the mediator, ESCALATETOID, flag and EscalateToN rows. Later saves update both flags
	 * and replace the recipients. No audit diff is recorded, and exceptions are logged at INFO and
	 * swallowed.
	 */
	private void populateLeaveList(DefaultConfigForm setting) {
		String toNotifyC  = setting.getLeaveCancelAdminNotify();
		String toNotifyA  = setting.getLeaveApplyAdminNotify();
		String notificationList = setting.getLeaveList();
		String selectedLeave = setting.getSelectedLeave();
		logger.log(Level.FINE,"tonotify : {0} :: notificationList : {1} :: selected : {2}",new Object[]{toNotifyA ,toNotifyC,notificationList, selectedLeave});
		try {
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification",0);
			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
			if(toNotifyC != null && toNotifyC.equals("on")) {
				notifBuf.append("\nEmail on Canceling leave for tech list: \"true\"");
			}
			else {
				toNotifyC = "off";
				notifBuf.append("\nEmail on Canceling leave for tech list: \"false\"");
			}
			if(toNotifyA != null && toNotifyA.equals("on")) {
				notifBuf.append("\nEmail on Adding leave for tech list: \"true\"");
			}
			else {
				toNotifyA = "off";
				notifBuf.append("\nEmail on Adding leave for tech list: \"false\"");
			}
			if(globalconfDO.isEmpty())
			{
				logger.log(Level.INFO,"Inside empty globalconfDO");
				Row escmedrow = new Row("EscalateToMediator");
				globalconfDO.addRow(escmedrow);
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY","LeaveListNotification");
				nameRow.set("PARAMETER","ESCALATETOID");  //No I18N
				nameRow.set("PARAMVALUE", escmedrow.get("ESCALATETOID"));
				globalconfDO.addRow(nameRow);

				Row elcrow = new Row("GlobalConfig");
				elcrow.set("CATEGORY","LeaveListNotification");
				elcrow.set("PARAMETER","CancelLeave");  //No I18N
				elcrow.set("PARAMVALUE",toNotifyC);
				globalconfDO.addRow(elcrow);

				Row elarow = new Row("GlobalConfig");
				elarow.set("CATEGORY","LeaveListNotification");
				elarow.set("PARAMETER","ApplyLeave");  //No I18N
				elarow.set("PARAMVALUE",toNotifyA);
				globalconfDO.addRow(elarow);

				Vector notifyList = new Vector();
				if (selectedLeave != null && !selectedLeave.equals(""))
				{
					notifyList = StringUtil.getInstance().makeVector(selectedLeave, ",");
					if ( notifyList.size() > 0 ) {
						for ( int j = 0; j < notifyList.size(); j++ ) {
							Row escalateToNRow = new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID", escmedrow.get("ESCALATETOID"));
							escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
							globalconfDO.addRow(escalateToNRow);
						}
					}

				}
				DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
				logger.log(Level.FINE,"addDO {0}",addDO);

			}else{
				logger.log(Level.INFO,"globalconfDO not empty");

				// Both flag lookups AND the category criterion cr1 with a parameter criterion, so
				// only this category's CancelLeave and ApplyLeave rows match.
				Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification",0);
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"CancelLeave",0);
				cr2 = cr1.and(cr2);
				Row resultRowC = globalconfDO.getRow("GlobalConfig",cr2);
				resultRowC.set("PARAMVALUE",toNotifyC);
				globalconfDO.updateRow(resultRowC);
				cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ApplyLeave",0);
				cr2 = cr1.and(cr2);
				Row resultRowA = globalconfDO.getRow("GlobalConfig",cr2);
				resultRowA.set("PARAMVALUE",toNotifyA);
				globalconfDO.updateRow(resultRowA);

				criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0);
				Row gcrow = globalconfDO.getRow("GlobalConfig",criteria);
				// Recipients are replaced wholesale: every EscalateToN row for the stored
				// ESCALATETOID is deleted before the current selection is added back.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long((String)gcrow.get("PARAMVALUE")), 0));			
				Vector notifyList = new Vector();
				if (selectedLeave != null && !selectedLeave.equals(""))
				{
					notifyList = StringUtil.getInstance().makeVector(selectedLeave, ",");
					if ( notifyList.size() > 0 ) {
						for ( int j = 0; j < notifyList.size(); j++ ) {
							Row escalateToNRow = new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID", new Long((String)gcrow.get("PARAMVALUE")));
							escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
							globalconfDO.addRow(escalateToNRow);
						}
					}

				}

				DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
				logger.log(Level.FINE,"updateDO {0}",updateDO);
			}
		}
		catch(Exception ssen) {
			logger.log(Level.INFO,"Exception while setting Leave Cancel notification {0}",ssen);
		}       
	}

	/**
	 * Fills the technician-leave fields from the cached GlobalConfig DataObject. An empty cache
	 * clears all four fields. Otherwise each flag takes its stored text or null, and recipients
	 * come through the ESCALATETOID row, staying null when that row or its users are missing.
	 * Though declared to throw, it logs every exception at FINE and returns.
	 */
	public void checkLeaveList(DefaultConfigForm setting) throws Exception {
		try {
			DataObject globalconfDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			logger.log(Level.INFO,"checkLeaveList called");
			logger.log(Level.FINE,"globalconfDO is {0}",globalconfDO);

			if(globalconfDO.isEmpty()) {
				setting.setLeaveCancelAdminNotify(null);
				setting.setLeaveApplyAdminNotify(null);
				setting.setSelectedLeave(null);
				setting.setLeaveList(null);
			}
			else {
				Criteria crc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification",0);
				crc = crc.and(Column.getColumn("GlobalConfig", "PARAMETER"),"CancelLeave",0);
				Row result = globalconfDO.getRow("GlobalConfig",crc);
				if(result != null) {
					String notify = (String)result.get("PARAMVALUE");
					setting.setLeaveCancelAdminNotify(notify);
				}
				else {
					setting.setLeaveCancelAdminNotify(null);
				}

				Criteria cra = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification",0);
				cra = cra.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ApplyLeave",0);
				Row result1 = globalconfDO.getRow("GlobalConfig",cra);
				if(result1 != null) {
					String notify = (String)result1.get("PARAMVALUE");
					setting.setLeaveApplyAdminNotify(notify);
				}
				else {
					setting.setLeaveApplyAdminNotify(null);
				}

				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification",0);
				cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0);
				result = globalconfDO.getRow("GlobalConfig",cr2);
				String escUser = null;
				String userNameStr = null;
				if (result != null) {
					Long escToID = new Long((String)result.get("PARAMVALUE"));
					Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
					if (hash.size() > 0) {
						escUser = StringUtil.getInstance().makeString(hash);
						logger.log(Level.FINE," escUser {0}",escUser);
						Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
						userNameStr = StringUtil.getInstance().makeSeparatedString(userName,", ");
					}
				}
				setting.setSelectedLeave(escUser);
				setting.setLeaveList(userNameStr);
			}
		}catch(Exception csen) {
			logger.log(Level.FINE,"Exception while checking Leave Cancel Notification {0}",csen);
		}
	}

	/**
	 * Sets one NotificationContent row from the request during a save. The stored type is renamed
	 * to the request parameter the page posts; for example, "ReqOnCancelled_E-Mail" becomes
	 * "notifyReqOnRequestCanceled". Five types also name a parameter that holds their recipient
	 * ids. A present parameter enables the rule and may replace its recipients or approval-action
	 * users; an absent one disables it. The row is returned unsaved, and the caller updates all
	 * rows together.
	 */
	protected Row handleNotificationRow(Row currRow,HttpServletRequest request) throws Exception
	{
		String notName = (String)currRow.get("NOTIFICATIONTYPE");
		String usersListParamName = null;
		if(notName.equals("RequestResolved_E-Mail")) {
			notName = "emailRequesterOnResolved";
		}
		else if(notName.equals("RequestReOpened_E-Mail")) {
			notName = "emailTechOnReqReopen";
		}
		else if(notName.equals("RequestCloseTechNotify_E-Mail")) {
			notName = "emailTechOnReqClose";
			usersListParamName = "selectedCloseNotify";
		}
		else if(notName.equals("EmailCCUsers_NewRequest_E-Mail")) {
			notName = "emailCCUserRecReceived";
		}
		else if(notName.equals("EmailCCUsers_ReqResolved_E-Mail")) {
			notName = "emailCCUserRecResolved";
		}
		else if(notName.equals("EmailCCUsers_ReqClosed_E-Mail")) {
			notName = "emailCCUserRecClosed";
		}
		else if(notName.equals("Auto_IM_RequestWaiting_Editor")) {
			notName = "waitingEditor";
		}
		else if(notName.equals("RequestAssignReqrNotify_E-Mail")) {
			notName = "emailReqOnAssignTech";
		}
		else if(notName.equals("Auto_IM_RequestWaiting_Requester")) {
			notName = "waitingRequester";
		}
		else if(notName.equals("Auto_IM_RequestUpdated_Requester")) {
			notName = "updatedRequester";
		}
		else if(notName.equals("Auto_IM_RequestUpdated_Technician")) {
			notName = "updatedTechnician";
		}
		else if(notName.equals("Auto_IM_RequestWaiting_EditorCancelled")) {
			notName = "cancelledEditor";
		}
		else if(notName.equals("Auto_IM_RequestWaiting_EditorModified")) {
			notName = "modifiedEditor";
		}
		else if(notName.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
			notName = "notifyReqOnTechMail";
		}
		else if(notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")) {
			notName = "modifiedRequester";
		}
		else if(notName.equals("Task_Assign")) {
			notName = "taskAssign";
		}
		else if(notName.equals("Task_Close")) {
			notName = "taskClose";
		}
		else if(notName.equals("TaskCloseDepNotify_E-Mail")) {
			notName = "emaildeptaskclose";
		}
		else if(notName.equals("DCTaskUpdate")) {
			notName = "updateDCTask";
		}
		else if(notName.equals("Auto_IM_RequestUpdated_Technician")) {
			notName = "updatedTechnician";
		}
		else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED && notName.equals("EmailCCUsers_ReqReply_E-Mail")) {
			notName = "emailCCReqReply";
		}
		else if(notName.equals("Share_Tech_E-Mail")) {
			notName = "emailShareTech";
		}
		else if(notName.equals("Share_User_E-Mail")) {
			notName = "emailShareUser";
		}
		else if(notName.equals("ApproveAction_Request")) {
			notName = "notifyOnApprAction";
		}
		else if(notName.equals("NotifyReqOnRequestApproveOrReject"))
		{
			notName = "notifyReqOnRequestApproveOrReject";
		}
		else if(notName.equals("ServiceSLAUpdate_Requester_E-Mail")) {
			notName = "reqServiceSLAUpdate";
		}
		else if(notName.equals("ServiceSLAUpdate_Technician_E-Mail")) {
			notName = "techServiceSLAUpdate";
		}
		else if("NotifyOnOrgRoleUnResolved_Email".equals(notName))
		{
			notName = "notifyOnOrgRoleUnResolved";
			usersListParamName = "selectedUnResolvedNotify";
		}
		else if(notName.equals("ReqOnRequestingCancel_E-Mail"))
		{
			notName = "notifyReqOnRequestingCancel";
		}
		else if(notName.equals("ReqOnRevertCancel_E-Mail"))
		{
			notName = "notifyReqOnRevokeCancel";
		}
		else if(notName.equals("ReqOnCancelled_E-Mail"))
		{
			notName = "notifyReqOnRequestCanceled";
		}
		else if(notName.equals("TechOnRequestingCancel_E-Mail"))
		{
			notName = "notifyTechOnRequestingCancel";
		}
		else if(notName.equals("TechOnRevokeCancel_E-Mail"))
		{
			notName = "notifyTechOnRevokeCancel";
		}
		else if(notName.equals("TechOnCancelled_E-Mail"))
		{
			notName = "notifyTechOnRequestCanceled";
		}
		else if(notName.equals("RequestingForCancelAll_E-Mail")){
			notName = "emailTechsOnReqCancel";
			usersListParamName = "selectedReqCancelNotify";
		}
		else if(notName.equals("RevertCancelRequestAll_E-Mail")){
			notName = "emailTechsOnRevertReqCancel";
			usersListParamName = "selectedRevertCancelNotify";
		}
		else if(notName.equals("TechsOnRequestCancelled_E-Mail")){
			notName = "emailTechsOnCancelled";
			usersListParamName = "selectedReqCancelledNotify";
		}
		else if("NotifyApprOnApprovalClarificationReply".equals(notName)){
			notName = "notifyApprOnApprovalClarificationReply";
		}
		else if("NotifyReqOnApprovalClarificationAdd".equals(notName)){
			notName = "notifyReqOnApprovalClarificationAdd";
		}
		else if("NotifyReqOnApprovalClarificationReply".equals(notName)){
			notName = "notifyReqOnApprovalClarificationReply";
		}
		else if("NotifyNewReqOnPendingClarification".equals(notName)){
			notName = "notifyNewReqOnPendingClarification";
		}

		// Any value counts as ticked; only the absence of the parameter disables the rule.
		String isChecked = request.getParameter(notName);
		logger.log(Level.FINE,"Notificationcontent::: notification-type >> {0} checked = {1}",new Object[]{notName, isChecked});

		if (isChecked!=null) {
			currRow.set("ISENABLED",Boolean.TRUE);
			request.setAttribute(notName,"checked");
			notifBuf.append("\n"+notName+": \"true\"");
			if(usersListParamName != null)
			{
				// Recipients are replaced only when the list parameter is posted; a ticked rule
				// without it keeps its current ESCALATETOID.
				if(request.getParameter(usersListParamName) != null)
				{

					// The new EscalateToMediator row is added on its own first, so the returned
					// DataObject carries its ESCALATETOID for the EscalateToN rows to point at.
					// Under an MSP licence, "200" and "-1" become the point-of-contact and
					// account-manager role ids, and other entries become Long user ids:
					// "12,200,-1" gives one user row and two role rows.
					DataObject dataObject = new WritableDataObject();
					Row escRow = new Row("EscalateToMediator");
					dataObject.addRow(escRow);
					dataObject = ResourcesUtil.getInstance().add(dataObject);
					String userIds = request.getParameter(usersListParamName);
					String[] userList = userIds.split(",");
					for(int cnt=0; cnt<userList.length; cnt++) {
						Row usrRow = new Row("EscalateToN");
						usrRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
						if(ServiceDeskUtil.isMSPLicense() && userList[cnt].equals(String.valueOf(200))) {
							usrRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
						}
						else if(ServiceDeskUtil.isMSPLicense() && userList[cnt].equals("-1")) {
							usrRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
						}
						else {
							usrRow.set("USERID", new Long(userList[cnt]));
						}
						dataObject.addRow(usrRow);
					}
					ResourcesUtil.getInstance().update(dataObject);
					// Once the row points at the new mediator, the previous mediator row, if any,
					// is deleted by its id; the notification row itself is saved by the caller.
					Long prevValue = (Long)currRow.get("ESCALATETOID");
					currRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
					if(prevValue != null) {
						Criteria cr =  new Criteria(Column.getColumn("EscalateToMediator","ESCALATETOID"),prevValue,0);
						ResourcesUtil.getInstance().delete(cr);
					}
				}
			}
			else if("notifyOnApprAction".equals(notName) && request.getParameter("usersToNotifyForApprAction") != null){
				// All posted values are trimmed and comma-joined: " 3" and "7 " give "3,7". The
				// result is stored in GlobalConfig UsersToNotify /
				// Notification_For_Approval_Action and noted in the summary.
				String[] usersToNotify = request.getParameterValues("usersToNotifyForApprAction");
				String usersToNotifyStr = null;
				for(int i=0;i<usersToNotify.length;i++){
					usersToNotifyStr = (usersToNotifyStr == null) ? usersToNotify[i].trim() : usersToNotifyStr+","+usersToNotify[i].trim();
				}
				notifBuf.append("\t Users to Notify:" + usersToNotifyStr);
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action",usersToNotifyStr);
			}
		}else{

			currRow.set("ISENABLED",Boolean.FALSE);
			// Unticking the resolved-request email also turns off request aging when aging is on;
			// a failure there is logged and the save carries on.
			if(notName.equals("emailRequesterOnResolved") && WorkOrderUtil.getInstance().isAgingEnabled()){
				try{
					WorkOrderUtil.getInstance().disableAging();
				}catch(Exception eda) {
					logger.log(Level.SEVERE, "Exception occured while disabling Request Aging",eda);
				}
			}
			else{
				// Unticking the approval-action rule empties its stored user list.
				if("notifyOnApprAction".equals(notName)){
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action","");
				}
			}
		}
		return currRow;
	}

	/**
	 * Saves the self-service login-details flag as "true" or "false" in GlobalConfig
	 * EMailNotification / EMail_Requester_On_Login_Info. A row is inserted only for "true", and an
	 * existing row is updated only on change. A change to an existing row is also written to admin
	 * audit history; a first insert is not.
	 */
	private void setEMailRequesterOnLoginInfo(String emailReqOnLoginInfo) throws Exception {

		if(emailReqOnLoginInfo != null && emailReqOnLoginInfo.equals("on")) {
			emailReqOnLoginInfo="true";
			notifBuf.append("\nSelf-service login details: \"true\"");
		}
		else {
			emailReqOnLoginInfo="false";
			notifBuf.append("\nSelf-service login details: \"false\"");
		}
		logger.log(Level.INFO,"Email requester on login entry value : {0}",emailReqOnLoginInfo);

		Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);

		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMail_Requester_On_Login_Info",2);
		c = c.and(c1);
		DataObject dObject =DataAccessUtil.getInstance().get("GlobalConfig",c);
		logger.log(Level.FINE,"Data for Requester e mail notification : {0}",dObject);
		if(dObject.isEmpty()){
			if (!emailReqOnLoginInfo.equalsIgnoreCase("false")) {
				Row globalRow = new Row("GlobalConfig");
				globalRow.set("CATEGORY","EMailNotification");
				globalRow.set("PARAMETER","EMail_Requester_On_Login_Info");
				globalRow.set("PARAMVALUE",emailReqOnLoginInfo);
				dObject.addRow(globalRow);
				ResourcesUtil.getInstance().add(dObject);
			}
		}else{
			Row globalRow = dObject.getFirstRow("GlobalConfig");
			String oldEmailReqOnLoginInfo = (String)globalRow.get("PARAMVALUE");
			if(!oldEmailReqOnLoginInfo.equals(emailReqOnLoginInfo)){
				globalRow.set("PARAMVALUE",emailReqOnLoginInfo);
				dObject.updateRow(globalRow);
				ResourcesUtil.getInstance().update(dObject);

				// ESM directories record the change under esm_notification_rule and set the
				// isCommonNotification thread-local info for the audit call. The finally block
				// removes that info so it does not carry into later work on the same thread. Audit
				// errors are printed and not rethrown, so the saved value stands.
				Boolean isESM = MDHThreadLocal.isESMDirectory();
				try {
					ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
					fieldDiffArrayList.add(new FieldDiff("email_requester_on_login_info", oldEmailReqOnLoginInfo, emailReqOnLoginInfo));
					HashMap<String,Object> paraMap = new HashMap<>();
					paraMap.put("entityId", globalRow.get("GLOBALCONFIGID"));
					if(isESM) {
						paraMap.put("module", "esm_notification_rule"); //No I18N
						MDHThreadLocal.setAdditionalInfo("isCommonNotification","true"); //No I18N
					}
					else {
						paraMap.put("module", "request_notification_rule"); //No I18N
					}
					paraMap.put("operation", "edit");
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paraMap);
				} catch(Exception exception) {
					exception.printStackTrace();
				} finally {
					if(isESM) {
						MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
					}
				}
			}
		}
	}

	/**
	 * Looks up FIRST_NAME in AaaUser for each USER_ID in hash and joins the names with a
	 * quote-comma-quote separator for the displayed notify list.
	 */
	protected String getUserNameStr(Vector hash) throws Exception {
		Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
		String userNameStr = strUtil.makeSeparatedString(userName,"\", \"");
		return userNameStr;
	}

}
