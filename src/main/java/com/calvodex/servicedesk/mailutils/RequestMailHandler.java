/*
 * Turns one fetched mail into a conversation on an existing request, an email-command operation on
 * a request, or one or more new requests made through the internal request API. handleMailObject
 * drives the flow. It wraps the mail in a RequestMail bean stored on incomingMail.moduleBean,
 * which every later private step reads and updates. It then rejects notification loops, resolves
 * the parent request from the subject and the In-Reply-To and References headers, and hands over
 * to processRequestAddition. That method either adds a conversation, runs a parsed command under
 * the sender's loaded credentials, or falls back to a plain add as the system user. Every API call
 * goes through handleAPICallForMailOperation, which attaches files and records the mail's
 * Message-ID so later replies can thread onto the new request.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from its static fields: all per-mail state travels in the IncomingMail and its
 * RequestMail bean, so one shared instance can serve every mail.
 */
public class RequestMailHandler {
	/**
	 * Shared class logger; most branches log their decision here and also write to the product's
	 * error or system log.
	 */
	private static Logger logger = Logger.getLogger(RequestMailHandler.class.getName());

	/**
	 * Eagerly created single instance returned by getInstance; the private constructor keeps
	 * callers from making others.
	 */
	private static RequestMailHandler reqHandler = new RequestMailHandler();

	/**
	 * Mail helper used for subject parsing, queue lookup, user creation, rejection mails and
	 * email-command parsing; fetched once when the class loads.
	 */
	private static final MailAPI MAIL_API = MailAPI.getInstance();

	/**
	 * Private so that getInstance remains the only way to obtain a handler.
	 */
	private RequestMailHandler() {

	}

	/**
	 * Returns the one instance built when the class loaded; no lazy creation or locking is
	 * involved.
	 */
	public static RequestMailHandler getInstance() {
		return reqHandler;
	}

	/**
	 * Entry point for a mail already routed to the request module. It throws FetcherException both
	 * to skip a mail on purpose (notification loop, bounced reopen, restricted sender, no usable
	 * requester) and to report failures. Any other exception is wrapped into one at the end, so
	 * callers only ever see FetcherException.
	 */
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		try {
			// The bean must be attached to incomingMail before anything else, because getParentDO,
			// checkIsAddableRequest and processRequestAddition all read it back by casting
			// moduleBean.
			RequestMail requestMail = new RequestMail(incomingMail);
			incomingMail.moduleBean = requestMail;
			logger.log(Level.INFO, "handlemailobject called:::");
			logger.log(Level.INFO, "module received::{0}", incomingMail.module);

			logger.log(Level.INFO, "IsAddableRequest started before processing incoming mail");

			logger.log(Level.INFO, "getting parent do using messageid/replyid based notificationid");
			// Loads the work orders and notifications matched by the mail's message or reply ids.
			// The same DataObject is reused below both for the loop check and as the fallback
			// parent in getParentDO.
			DataObject parentDataObject = RequestMailUtil.getInstance().getWODOFromHeader(incomingMail);

			// A false result means the mail is this server's own notification with nothing left to
			// add, so it is dropped before any parent id or user lookup is done.
			if (!checkIsAddableRequest(parentDataObject, incomingMail)) {
				throw new FetcherException("Since this is a notification mail sent from ServiceDesk, it is not processed as new request.", null, false, true, null, 1, 2);
			}

			// The module name chooses the subject pattern. Mails already routed to Request use the
			// Request title format, while mails redirected from another module use the older title
			// format. A failure in either lookup is only logged and leaves parentId null, so
			// threading then depends on the headers.
			if ("Request".equals(incomingMail.module)) {
				try {
					requestMail.parentId = MAIL_API.getParentIdFromTitle(incomingMail.subject, "Request");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occured while getting parentid:::", e.getMessage());
				}
			} else {
				try {
					requestMail.parentId = MAIL_API.getParentIdFromOldTitle(incomingMail.subject);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occured while getting parentid from OldTitle:::", e.getMessage());
				}
			}

			// The redirect flag is set from the module as received, before the next line
			// overwrites the module with Request; swapping the two lines would make the flag
			// always false.
			if (incomingMail.module != null && !incomingMail.module.equals("Request")) {
				incomingMail.isRedirectedFromOtherModule = true;
			}
			incomingMail.module = "Request";

			// Decides whether this mail belongs to an existing request. As a side effect it sets
			// isThreaded, parentId and threadedReason on the bean.
			requestMail.parentDO = this.getParentDO(parentDataObject, incomingMail);

			// Everything in this block applies only to replies that matched a parent. It can still
			// turn the mail back into a new request when the parent may not be reopened.
			if (requestMail.isThreaded) {
				Long fromAddrID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
				// Reopen prediction is skipped for bounced mails, for mails already handled by the
				// ZIAPARSER method, and whenever isZiaReopenPredictionRequired returns false. That
				// method returns false only for a technician who is not the request's requester.
				if ( (!incomingMail.isBouncedMail) && !"ZIAPARSER".equals(incomingMail.parsingMethod) && isZiaReopenPredictionRequired(requestMail.parentDO,fromAddrID)) {
					JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(requestMail.parentDO, incomingMail.htmlContent, true, fromAddrID);
					// Only a successful prediction stores the predicted status, which
					// checkRequestReopenOption then uses. SDPThreadLocal.set replaces the whole
					// thread-local map here, so these keys must be written before
					// setStopNotificationVariable, which merges into the existing map.
					if (ziaResult.getBoolean("isZiaPredicted")) {
						requestMail.contentBasedReopenStatus = ziaResult.getString("reopenPrediction");
						HashMap reopenMap = new HashMap();
						reopenMap.put("reopenprediction", requestMail.contentBasedReopenStatus);
						reopenMap.put("reopenprediction_mode", ziaResult.getString("mode"));
						SDPThreadLocal.set(reopenMap);
					}
				}
				// Applies the reopen setting to the matched parent; it can return false, in which
				// case the mail is handled as a new request from here on.
				requestMail.isThreaded = RequestMailUtil.getInstance().checkRequestReopenOption(requestMail.isThreaded, requestMail.parentId,requestMail.contentBasedReopenStatus);
				// BCC handling runs only for mails that remain threaded after the reopen check.
				if (requestMail.isThreaded) {
					MAIL_API.replyFromBCCRecipient(incomingMail);
				}
				// A bounced mail that would otherwise reopen a resolved or closed request as a new
				// one is instead recorded as a note on the parent, and then the mail is skipped.
				if (!requestMail.isThreaded && incomingMail.isBouncedMail) {
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String noteContent = "";
					// A Return-Path of "<>" picks the bounce wording and an Auto-Submitted header
					// picks the automatic-reply wording. If neither header is present the note is
					// added with empty content.
					if (incomingMail.getAllHeaders().containsKey("return-path") && "<>".equals(String.valueOf(incomingMail.getAllHeaders().get("return-path")))) {
						noteContent = bnd.getString("sdp.request.bounce.mail.info") + "<br><br>"
								+ bnd.getString("sdp.request.note.mail.title") + "<br><br>"
								+ bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>"
								+ bnd.getString("sdp.admin.schedule.time") + " "
								+ ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),
										incomingMail.getSentDate(), "N/A");

					} else if (incomingMail.getAllHeaders().get("auto-submitted") != null) {
						// Same layout as the bounce note, plus the sender address, so the
						// technician can see who produced the automatic reply.
						noteContent = bnd.getString("sdp.request.auto.mail.info") + "<br><br>"
								+ bnd.getString("sdp.request.note.mail.title") + "<br><br>"
								+ bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>"
								+ bnd.getString("sdp.itil.common.from") + " " + incomingMail.getFromAddress() + "<br>"
								+ bnd.getString("sdp.admin.schedule.time") + " "
								+ ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),
										incomingMail.getSentDate(), "N/A");
					}
					// The note is written as the system user on parentId, the id found from the
					// subject or headers before the reopen check changed isThreaded.
					RequestNotesAPIUtil.getInstance().addNotes(requestMail.parentId, noteContent,
							ServiceDeskUtil.getInstance().getSystemUser(), "true", "on", Boolean.FALSE, Boolean.FALSE);
					// The exception carries false/false flags, unlike the loop rejection, so the
					// fetcher can treat this as a handled skip rather than a failure.
					throw new FetcherException("This is a bounced mail and tried to reopen the already resolved / closed request. " + "Hence, a notes has been to the request and proceed to the next mail", null, false, false);
				}
			}

			// The restriction check applies only to mails that would create a new request; replies
			// to existing requests are never blocked here.
			if (!requestMail.isThreaded && !MAIL_API.checkNewRequestRestriction(incomingMail.getFromAddress(), incomingMail.subject)) {
				// A plain mail from a restricted sender is rejected at once with a rejection mail.
				// A mail carrying parser commands is only flagged, so commands such as close or
				// edit on an existing request can still run, and any add is refused later in
				// processInformationForRequestAdd.
				if (incomingMail.parsingMethod.isEmpty()) {
					MAIL_API.sendRequestRejectionMail(incomingMail);
					throw new FetcherException("No new request creation is allowed from this mail address. " + "Hence, moving to the next mail", null, false, true, null, 1, 2);
				}
				requestMail.restrictNewRequest = true;
			}

			// Runs only when the sender is not yet a known user and creating users from mail is
			// enabled; a known sender skips this whole block.
			if(incomingMail.userId == null && incomingMail.processMailFromNewUser){// adding user
				String address = incomingMail.getToAddress();
				// In the MSP or SCP case the To and Cc lists are joined with a comma, skipping
				// empty and "Not Provided" values. For example, To = A and Cc = B gives "A,B", and
				// To = "Not Provided" with Cc = B gives "B". Other editions pass the To value
				// unchanged.
				if(ServiceDeskUtil.isMSPOrSCP()){
					StringBuffer toAddressBuffer = new StringBuffer();
					if(address != null && !address.equalsIgnoreCase("Not Provided")){
						toAddressBuffer.append(address);

					}
					address = incomingMail.getCcAddress();
					if(address != null && !address.equalsIgnoreCase("Not Provided")){
						if(toAddressBuffer.length() != 0){
							toAddressBuffer.append(",");
						}
						toAddressBuffer.append(address);
					}
					address = toAddressBuffer.toString();
				}			
				// The recipient list is passed along with the sender so getAddedUserID can decide
				// from it where the new user belongs.
				incomingMail.userId = MAIL_API.getAddedUserID(incomingMail.getFromAddress(),address,incomingMail.getSenderName());
				// When no user can be created, the mail is still processed as the system user, and
				// a localized notice naming the real sender is prepended to the HTML body so it
				// ends up in the request description.
				if(incomingMail.userId == null){
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
					logger.log(Level.FINE, "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");
					incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
					requestMail.isSystemRequester = true;
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String systemString = bnd.getString("mdh.mail.system.requester", new Object[] { incomingMail.getFromAddress() });
					incomingMail.htmlContent = systemString + (String)incomingMail.htmlContent;
				}	
				// Second check after the fallback: it throws only if even the system user id came
				// back null, and ends processing of this mail.
				if(incomingMail.userId == null){
					String msg = "Contact availability check failed. Mail not processed further";
					logger.log(Level.INFO, msg);
					throw new FetcherException(msg, null, false, true, null, 1, 2);
				}			
			}
			// Reached only when the mail was not dropped above; the RequestMail flags set so far
			// (isThreaded, restrictNewRequest, isSystemRequester) decide what this call does.
			this.processRequestAddition(incomingMail);
		} catch (FetcherException me) {
			throw me;
		} catch (Exception ex) {
			throw new FetcherException("Exception occurred in RequestMailHandler : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Tries parent-matching rules in a fixed order: subject id, In-Reply-To outside the helpdesk
	 * id ranges, notification for the reply id, References header, notification for the reference
	 * id, and finally In-Reply-To without a range check. Each later rule runs only while
	 * isThreaded is still false, so the first match wins and sets parentId and threadedReason. The
	 * returned DataObject is the parent's data, or parentDataObject when a notification rule was
	 * tried; otherwise it may be null.
	 */
	private DataObject getParentDO(DataObject parentDataObject, IncomingMail incomingMail) throws Exception {
		RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
		DataObject dataO = null;

		// A subject id counts only if the work order actually loads and is non-empty; otherwise
		// parentId stays set but isThreaded stays false for the header checks below.
		if (requestMail.parentId != null) {
			dataO = RequestMailUtil.getInstance().getWODOFromParentID(requestMail.parentId, incomingMail);
			if (dataO != null && !dataO.isEmpty()) {
				requestMail.isThreaded = true;
				requestMail.threadedReason = MailThreadedReason.SUBJECT;
			}
		}

		logger.log(Level.INFO, "isThreadedReq (after mail subject check) :: {0} ", requestMail.isThreaded);

		// When header-based matching is disabled, only the subject rule above can thread the mail.
		if (incomingMail.canCheckInReplyToForConversation) {

			if (!requestMail.isThreaded) {
				if (incomingMail.canCheckInReplyToForConversation) {
					//check parentId Range 
					Long parentID = (requestMail.parentId != null) ? requestMail.parentId : MAIL_API.getIDFromTitle(incomingMail.subject, "Request");
					// The candidate id comes from the bean or is parsed again from the subject
					// with getIDFromTitle. A null id skips this rule, leaving In-Reply-To to the
					// last rule of the method.
					if (parentID != null) {
						boolean isParentIdInHelpdeskRange = false;
						// Each map entry is an inclusive start-to-end range. With the range 1000
						// to 1999, id 1500 is inside and this lookup is skipped, while id 2500 is
						// outside and the lookup runs.
						Map<Long, Long> rangeMap = MDHSettings.getInstance().getAllowedRange();
						// Stops at the first range that contains the id; the order of the ranges
						// does not change the result.
						for (Long start : rangeMap.keySet()) {
							Long end = rangeMap.get(start);
							if (parentID >= start && parentID <= end) {
								isParentIdInHelpdeskRange = true;
								break;
							}
						}
						// Looks up the In-Reply-To message id in WO_TO_MESSAGEID, joined to
						// WorkOrder and limited to rows whose ISPARENT is true. These rows are
						// written by populateMessageID when a request is created from a mail.
						if (incomingMail.getInReplyTo() != null && !isParentIdInHelpdeskRange) {
							SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
							sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
							Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
							sq.addJoin(woJoin);
							Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), incomingMail.getInReplyTo(), 0);
							crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
							sq.setCriteria(crit);
							DataObject dobj = DataAccessUtil.getInstance().get(sq);
							// Only the first matching row is used; the parent data is then
							// reloaded by work order id rather than taken from the join.
							if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
								Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
								dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
								requestMail.isThreaded = true;
								requestMail.parentId = woId;
								requestMail.threadedReason = MailThreadedReason.IRT_PARENT;
							}
						} 
					}

					logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the wo_to_messageid table) :: {0}", requestMail.isThreaded);
				}
			}

			// Uses the notification that the In-Reply-To header pointed to, and reads the work
			// order id from Notify_WorkOrder in parentDataObject.
			if (!requestMail.isThreaded) {
				// The notification id was resolved earlier, from the same header lookup that
				// produced parentDataObject, so that object must be non-null whenever this id is
				// set.
				if (incomingMail.notificationIdForReplyId != null) {
					dataO = parentDataObject;
					Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, 0);
					// The WorkOrder row must also be present in the same DataObject; a null row
					// leaves the bean untouched.
					Long woId = (Long) dataO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
					Criteria woCri = new Criteria(new Column("WorkOrder", "WORKORDERID"), woId, 0);
					Row woRow = dataO.getRow("WorkOrder", woCri);
					logger.log(Level.FINE, "WO Row for notificationID {0},{1}", new Object[] { incomingMail.notificationIdForReplyId, woRow });
					if (woRow != null) {
						requestMail.parentId = woId;
						// parentId is set as soon as the row exists, but the mail is marked
						// threaded only when checkTrash returns true for that id.
						if (WorkOrderUtil.getInstance().checkTrash(woId)) {
							requestMail.isThreaded = true;
							requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
						}
					}
				}

				logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the notification table) ::: {0}", requestMail.isThreaded);
			}

			// References can hold several message ids; this rule needs both the header and the
			// canCheckReferencesAgainstParentEntity setting.
			if (!requestMail.isThreaded && incomingMail.getReferencesHeader() != null) {
				if (incomingMail.canCheckReferencesAgainstParentEntity) {
					// An empty parsed list skips the query, leaving isThreaded false.
					ArrayList<String> referenceMsgIdList =  MailAPI.getInstance().parseReferencesHeader(incomingMail.getReferencesHeader());
					if (!referenceMsgIdList.isEmpty()) {
						SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
						sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
						Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
						sq.addJoin(woJoin);
						// All parsed reference ids go into one criteria on MESSAGEID, again
						// restricted to parent work orders.
						Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), 8);
						crit =  crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
						sq.setCriteria(crit);
						DataObject dobj = DataAccessUtil.getInstance().get(sq);
						if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
							// With more than one match, rows are sorted on WORKORDERID with the
							// sort flag false before the first row is taken, so the choice depends
							// on that order rather than on storage order.
							if (dobj.size("WO_TO_MESSAGEID") > 1) {
								SortColumn sc = new SortColumn(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), false);
								dobj.sortRows("WO_TO_MESSAGEID", new SortColumn[] { sc });
							}
							// The chosen id is accepted only if its work order data loads
							// non-empty; parentId is otherwise left as it was, though the log line
							// below still prints it.
							Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
							dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
							// Unlike the In-Reply-To rules, this one checks that the reloaded work
							// order exists before marking the mail threaded.
							requestMail.isThreaded = !(dataO.isEmpty());
							if (requestMail.isThreaded) {
								requestMail.parentId = woId;
								requestMail.threadedReason = MailThreadedReason.REF_PARENT;
							}
							logger.log(Level.INFO, "Parent woId in Reference Header : {0}", requestMail.parentId);
						}
					}
				}
				logger.log(Level.INFO, "isThreadedReq (after mail Reference Header check in wo_to_messageid table) ::: {0}", requestMail.isThreaded);
			}

			// Mirror of the reply-id notification rule for the References header, except that
			// parentId is changed only together with isThreaded, when the row exists and
			// checkTrash returns true.
			if (!requestMail.isThreaded && incomingMail.notificationIdForReferenceId != null) {
				dataO = parentDataObject;
				Long woId = (Long) dataO.getValue("Notify_WorkOrder", "WORKORDERID", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), incomingMail.notificationIdForReferenceId, 0));
				Row woRow = dataO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
				logger.log(Level.FINE, "WO Row for notificationID {0} -> {1}", new Object[] { incomingMail.notificationIdForReferenceId, woRow });
				// Both conditions must hold; a failing check leaves parentId and isThreaded
				// unchanged.
				if ((woRow != null) && WorkOrderUtil.getInstance().checkTrash(woId)) {
					requestMail.parentId = woId;
					requestMail.isThreaded = true;
					requestMail.threadedReason = MailThreadedReason.REF_NOTIFY;
				}

				logger.log(Level.INFO, "isThreadedReq (after references mail header check in the notification table) ::: {0}", requestMail.isThreaded);
			}

			// Last rule: the same WO_TO_MESSAGEID lookup as the range-gated one above, without the
			// range condition. It therefore also covers ids inside the helpdesk ranges and mails
			// whose subject held no id.
			if (!requestMail.isThreaded && incomingMail.getInReplyTo() != null) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
				sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
				Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
				sq.addJoin(woJoin);
				Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), incomingMail.getInReplyTo(), 0);
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
				sq.setCriteria(crit);
				DataObject dobj = DataAccessUtil.getInstance().get(sq);
				if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
					Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
					dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
					requestMail.isThreaded = true;
					requestMail.parentId = woId;
					requestMail.threadedReason = MailThreadedReason.IRT_PARENT;
				}
			}
		} else {
			// With the setting off, only the subject match made earlier in this method can have
			// threaded the mail.
			logger.log(Level.INFO, "isThreadedReq :: false - since in-reply-to based conversation addition is disabled");
		}

		// The caller stores this as requestMail.parentDO, and isZiaReopenPredictionRequired later
		// reads REQUESTERID from it.
		return dataO;
	}

	/**
	 * Returns false when the mail is a notification this server sent that needs no new request. It
	 * also stores on the bean the queue ids taken from the recipients, which
	 * handleRequestCreateOperation later uses to make one request per queue. Any failure is
	 * wrapped in a FetcherException.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkIsAddableRequest(DataObject parentDO, IncomingMail incomingMail) throws FetcherException {
		try {
			RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
			// The sdp-system-mail header marks a product notification. It is skipped only when its
			// sdp-instance-id equals this instance's id; one from another instance goes on to the
			// queue checks.
			if (incomingMail.getAllHeaders().containsKey("sdp-system-mail")) {
				logger.log(Level.INFO, "This is a notification mail from the SDP application matched based on sdp-system-mail header.");
				logger.log(Level.INFO, "Going to check whether the notification is from same application instance");
				String instanceIdHeaderValue = (String) incomingMail.getAllHeaders().get("sdp-instance-id");
				String currentInstanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
				logger.log(Level.INFO, "sdp-instance-id header value :: {0}", incomingMail.getAllHeaders().get("sdp-instance-id"));
				logger.log(Level.INFO, "current instance id :: {0}", currentInstanceId);
				// currentInstanceId is the receiver, so a missing instance header simply compares
				// unequal instead of throwing.
				if (currentInstanceId.equals(instanceIdHeaderValue)) {
					logger.log(Level.INFO, "This notification mail is from the same application instance. Hence, not going to process this mail");
					return false;
				}
				logger.log(Level.INFO, "This notification mail is from different application instance. Hence, going to process this mail");
			}

			// Resolves the queue ids whose addresses appear in To, Cc or Bcc; this list drives the
			// per-queue creation loop later on.
			ArrayList<Long> queueList = MAIL_API.getQueueIdsForEmail(incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress());
			boolean isAddableRequest = true;
			Long remove_queue_id = null;
			// When the mail's Message-ID maps to a notification, the sending queue is read from
			// the loaded data: first the work order of that notification, then that work order's
			// QUEUEID. parentDO must be non-null whenever notificationIdForMessageId is set.
			if (incomingMail.notificationIdForMessageId != null && !parentDO.isEmpty()) {
				//get workorderId from notification
				Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), incomingMail.notificationIdForMessageId, 0);
				Long woId = (Long) parentDO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
				//get senderqueue for  workrorder
				Criteria queueCri = new Criteria(new Column("WorkOrder_Queue", "WORKORDERID"), woId, 0);
				// Stays null if the work order has no queue row, which the check at the end of
				// this method treats as a plain notification.
				remove_queue_id = (Long) parentDO.getValue("WorkOrder_Queue", "QUEUEID", queueCri);

			}			
			// A notification from a known sender queue starts as not addable, and threading is
			// cleared so it cannot be added as a conversation either.
			if (remove_queue_id != null) {
				isAddableRequest = false;		
				requestMail.isThreaded = false;
				if(queueList.contains(remove_queue_id)){
					// remove is given a Long, so it removes the matching queue id by value, not by
					// index. Example: recipients [10, 20] with sender queue 10 leave [20], and a
					// request is still made for queue 20.
					queueList.remove(remove_queue_id);
					logger.log(Level.INFO, "This is a notification mail from this server but this mail contains same sender queue recepient. So no need to add that as a new request . Notification for {0}", remove_queue_id);
				}else{
					logger.log(Level.INFO, "This is a notification mail from this server but this mail  doesn't contains same sender & Recepient queue . Notification for {0}", remove_queue_id);
				}
			}
			//if queue size is more than one still  request add happens - one remain queue.
			if (queueList.size() > 0) {
				// Any queue left after dropping the sender queue makes the mail addable again.
				// With recipients [10] and sender queue 10 the list is empty and the result stays
				// false.
				logger.log(Level.INFO, "This mail contains more than one queue recepient . Notification for {0}", remove_queue_id);				
				isAddableRequest = true;				
			}  
			//This will be notification mail but some how mail not added sender queue recepient list
			if (remove_queue_id == null && incomingMail.notificationIdForMessageId != null) {
				// This check comes after the queue-count check on purpose: a notification whose
				// sender queue is unknown is never addable, even if other queues remain.
				logger.log(Level.INFO, "This is a notification mail from this server but this mail not contains queue recepient .So check for normol notification check ");
				isAddableRequest = false;				
			}
			// The trimmed list is stored even when false is returned, though in that case the
			// caller throws before it is used.
			requestMail.queueList = queueList;
			return isAddableRequest;
		} catch (Exception ex) {
			throw new FetcherException("Exception occurred while checking for the notification mail", ex);
		}
	}

	/**
	 * Chooses one outcome for the mail, in order: conversation on the parent, ZIAPARSER handler,
	 * parsed command (close, pickup, edit, add), and finally a plain new request. Each command
	 * branch returns on success; any failure, missing role or exception inside the parser block
	 * falls through to the plain add at the end. The finally block flushes the loaded user
	 * credentials on every exit from that block, including the returns.
	 */
	private void processRequestAddition(IncomingMail incomingMail) throws FetcherException {
		try {
			RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
			// Both flags start true; the edit branch later switches inline images off, and
			// handleAPICallForMailOperation reads them to decide what to attach.
			requestMail.setCanIncludeAttachmentsForProcessing(true);
			requestMail.setCanIncludeInlineImgsForProcessing(true);
			Long emailModeID = null;
			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			// Finds the mode whose internal name is "E-Mail", ignoring case. If none exists,
			// emailModeID stays null and requests are created without a mode.
			Hashtable modes = woUtil.modeDefinition(null, false, "internal_name");
			Iterator iter = modes.keySet().iterator();
			while (iter.hasNext()) {
				Long modeId = (Long) iter.next();
				String modeName = (String) modes.get(modeId);
				if ("E-Mail".equalsIgnoreCase(modeName)) {
					emailModeID = modeId;
					break;
				}
			}

			// Bounced mails set thread-local flags before any request is made, so later code
			// running on the same thread can suppress notifications.
			if (incomingMail.isBouncedMail) {
				this.setStopNotificationVariable(incomingMail);
			}

			// Stays true unless the mail carries an operation or parser commands. A threaded mail
			// carrying commands is therefore not simply added as a conversation.
			boolean parseAsConversation = true;
			WorkOrder requestMailPropertyBean = null;

			if (!incomingMail.parsingMethod.isEmpty()) {
				// Email commands are parsed into a separate bean so they do not mix with the
				// plain-add bean built below.
				if ("EMAILCOMMAND".equals(incomingMail.parsingMethod)) {
					requestMailPropertyBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
					MAIL_API.parseEmailCommands(incomingMail, requestMailPropertyBean); //parse email commands

					if (MailUtilities.getInstance().isMailDebugEnabled()) {
						logger.log(Level.INFO, "MAIL_DEBUG::Email command fields parsed from mail: {0}", requestMailPropertyBean);
					}

					String woDescription = requestMailPropertyBean.getDescription();
					// A description given by command replaces the mail body, so inline images in
					// the body would never be used and the flag is cleared.
					if (woDescription != null && !woDescription.equals("") && incomingMail.hasInline) {
						incomingMail.hasInline = false; //if description is added, then no inline processing actually happens
					}

					// optString yields an empty string when no operation key is present, and then
					// a threaded mail still goes to the conversation flow.
					String operation = requestMailPropertyBean.optString("operation");
					parseAsConversation = operation.isEmpty();
				} else {
					JSONObject parserCommands = incomingMail.getEmailCommands();
					// For other parsing methods, the mail is treated as a command mail only when
					// it has parser properties or parser operations.
					if(parserCommands != null){
						boolean hasParserCommands = incomingMail.hasZiaParserProperties() || incomingMail.hasZiaParserOperations();
						parseAsConversation = !hasParserCommands;
					}
				}
			}

			// All three conditions are needed: a matched parent, a known parentId, and no commands
			// to run.
			if (requestMail.isThreaded && requestMail.parentId != null && parseAsConversation) {
				// Normal conversation addition flow
				RequestMailUtil.getInstance().addConversationViaAPI(incomingMail, Boolean.TRUE);
				return;
			}

			// Bean for the plain-add fallback; it starts with the mail subject, cleaned
			// description and email mode.
			WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

			// The transient objects carry flags the request API reads. The same pair is reused by
			// the command branches through transientMap.
			WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
			WorkFlowTransientObject wfTrans = new WorkFlowTransientObject();
			// Mail-created requests skip template mandatory-field and template-validity checks,
			// ignore invalid requester fields, run as an internal call, and may use a technician
			// as requester.
			woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);

			// Raw map keyed by the transient object names; handleAPICallForMailOperation looks up
			// WORKORDER_TRANSIENT_OBJECT in it.
			HashMap transientMap = new HashMap();
			woTrans.setIsFromMail(Boolean.TRUE);
			woTrans.setIgnoreInvalidFieldsForRequester(Boolean.TRUE);
			woTrans.setSkipValidTemplateCheck(Boolean.TRUE);
			woTrans.setIsInternalAPICall(Boolean.TRUE);
			if (incomingMail.isBouncedMail) {
				woTrans.setIsCreatedFromBouncedMail(Boolean.TRUE);
			}

			woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
			// Both objects are put in the map now and again after the later steps change them; the
			// map holds references, so the re-puts store the same objects.
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
			transientMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTrans);

			woBean.setSubject(incomingMail.subject);
			// The body is cleaned with getCleanHTML before it becomes the description; an empty
			// body leaves the description unset.
			String mailDescription = new String(incomingMail.htmlContent);
			if (mailDescription != null && !"".equals(mailDescription)) {
				mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
				woBean.setDescription(mailDescription);
			}
			// Set even when null, in which case the add request carries no mode.
			woBean.setModeID(emailModeID);

			// Plain adds are made through the API as the system user, not the sender; the sender
			// stays the requester through incomingMail.userId.
			Long userIdForAddAPI = ServiceDeskUtil.getInstance().getSystemUser();
			logger.log(Level.INFO, "Going to check email parsing of content...");
			Long emailUserId = incomingMail.userId;

			// Only mails with a parsing method enter this block. All others flush credentials and
			// go straight to the plain add.
			if (!incomingMail.parsingMethod.isEmpty()) {
				Row loginRow = null;
				
				String loginName = null, domainName = null;
				try {
					// The sender needs a login row; without one, the sender's credentials cannot
					// be loaded and commands cannot run.
					loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(incomingMail.userId);
					logger.log(Level.INFO, "User id : {0} ", new Object[] { incomingMail.userId });
					logger.log(Level.INFO, "Going to replace the parse string with empty string");
					// The parser keyword is removed from the subject before any branch, so even
					// the fallback add uses the cleaned subject.
					incomingMail.subject = MAIL_API.getParserStringReplacedSubject(incomingMail);

					// Each of these checks only logs and falls through to the plain add: no login,
					// or an EMAILCOMMAND mail with no parsed keys.
					if (loginRow == null) {
						String errorStr = "Though the email parser is enabled and email subject contains parser string, login is not enabled for the email requester , hence going to process as normal email";
						logger.log(Level.SEVERE, errorStr);
						HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
					} else if ("EMAILCOMMAND".equalsIgnoreCase(incomingMail.parsingMethod) && (requestMailPropertyBean == null || requestMailPropertyBean.isEmpty())) {
						String errorStr = "Though email parser is enabled, user has login, email subject contains parse string, there is no parseable keys present in the email.  Hence proceeding with normal email processing.";
						logger.log(Level.SEVERE, errorStr);
						HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
					} else {
						// A null domain is replaced by "-" before loading credentials, the value
						// used here for users without a domain.
						loginName = (String) loginRow.get("NAME");
						domainName = (String) loginRow.get("DOMAINNAME");
						if (domainName == null) {
							domainName = "-";
						}
						// Loads the sender's credentials into the current thread, so the role and
						// permission checks below, and the API calls, run as the sender.
						HdSDAuthorizationUtil.getInstance().loadUserCredential(loginName, domainName);

						// No credential means commands cannot run as the sender, so the mail falls
						// back to the plain add.
						if (AuthUtil.getUserCredential() == null) {
							String errorStr = "No credential present for the user.  Hence processing mail in normal mode";
							logger.log(Level.SEVERE, errorStr);
							HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
						} else {
							logger.log(Level.INFO, "Credential for user got loaded");

							// The ZIAPARSER handler receives a clone of the plain-add bean, so its
							// changes do not affect the fallback bean used if it fails.
							if ("ZIAPARSER".equals(incomingMail.parsingMethod)) {
								long start = System.currentTimeMillis();
								WorkOrder clonedBean = (WorkOrder) woBean.clone();
								// True means the handler already completed the mail, so this
								// method returns at once and the finally block flushes
								// credentials.
								boolean ziaParserCommandsExecuted = ZiaParser.getInstance("request").handleZiaParserCommandsForMail(incomingMail,transientMap, clonedBean);
								logger.log(Level.INFO, "zia parser commands completed in {0} ms", (System.currentTimeMillis() - start));
								if(ziaParserCommandsExecuted) {
									return;
								} else {
									// The thrown exception is caught by the catch at the end of
									// the parser block, which logs it, so the mail continues to
									// the plain add.
									throw new Exception("Failed to execute zia parser. So, proceeding with normal flow");
								}
							}

							// A missing operation defaults to AddRequest. A given one is removed
							// from the bean so it is not sent to the API as a request field.
							String operation = (String) requestMailPropertyBean.opt("operation");
							if (operation == null) {
								operation = "AddRequest";
							} else {
								requestMailPropertyBean.remove("operation");
							}

							// Close uses the id from the workOrderID key, or else the threaded
							// parentId. Without the ClosingRequest role, the mail is added to that
							// request as a conversation instead.
							if (operation.equalsIgnoreCase("CloseRequest")) {
								String woId = null;
								if (requestMailPropertyBean.has("workOrderID")) {
									woId = requestMailPropertyBean.getString("workOrderID");
								}
								if (woId == null && requestMail.parentId != null) {
									woId = requestMail.parentId.toString();
								}
								// The role check runs against the credentials loaded above, that
								// is, against the sender.
								if (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
									if (woId!=null && (!"".equals(woId.trim()))) {
										requestMail.parentId = new Long(woId);
										requestMail.parentId = WorkOrderUtil.getInstance().checkParentRequest(requestMail.parentId);
										// Only closure_info and is_fcr are kept for the close
										// call. Keys are gathered first and removed afterward, so
										// the bean is not changed while its key iterator is in
										// use.
										ArrayList<String> keyList = new ArrayList();
										Iterator it = requestMailPropertyBean.keys();
										while (it.hasNext()) {
											String key = (String) it.next();
											if ("closure_info".equalsIgnoreCase(key) || "is_fcr".equalsIgnoreCase(key)) {
												continue;
											}
											keyList.add(key);
										}
										for (String key : keyList) {
											requestMailPropertyBean.remove(key);
										}
										// A start entry is written to the system log before the
										// permission check, so attempts are recorded even when
										// they fail.
										String result = "Request : " + woId + " is tried to get closed through email";
										logger.log(Level.INFO, result);
										ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email.", result, 2, 2);

										// The permission check and the close call both use parentId
										// after mapping a child to its parent.
										boolean permissionGranted = requestMail.parentId != null && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestMail.parentId);
										// checkParentRequest may return null for an unknown id,
										// and then permission is treated as denied.
										if (permissionGranted) {
											JSONObject resultJson = this.handleAPICallForMailOperation(requestMailPropertyBean, null, EntityOperation.UPDATE,incomingMail.userId, "Close Request", "e-mail", Boolean.TRUE,requestMail.parentId, WOConvenienceOperations.CLOSE.getURLString(),Boolean.TRUE, incomingMail, requestMail);
											// The close convenience operation returns the raw
											// result; a result without status_code counts as
											// success.
											if (resultJson != null && !resultJson.has("status_code")) {
												result = "Request : " + woId + " successfully closed through email.";
												logger.log(Level.INFO, result);
												ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email success.", result, 2, 2);
												return;
											}
											// A failed close is logged and the mail falls through
											// to the plain add.
											result = "Failed to close the request : " + woId + " through email. Failure reason : " + resultJson.optString("message");
											logger.log(Level.INFO, result);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email failed.", result);
										} else {
											result = "User does not have enough permission to perform the Close operation over the request " + woId + ".  Going to proceed with normal mail processing";
											logger.log(Level.SEVERE, result);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Close operation through email failed.", result);
										}
									} else {
										String result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
										logger.log(Level.SEVERE, result);
										HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
									}
								} else {
									// Credentials are flushed before adding the conversation, so
									// the note is not added as the sender's loaded user.
									String result = "User does not have permission to close the request.  Hence going to process as normal email";
									logger.log(Level.SEVERE, result);
									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
									logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
									AuthUtil.flushCredentials();
									// With a usable id the mail becomes a conversation on that
									// request with reason EMAIL_COMMAND; otherwise it falls
									// through to the plain add.
									if ((woId!=null) && (!"".equals(woId.trim()))) {
										//add as a note
										requestMail.parentId = new Long(woId);
										requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
										RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
										return;
									}
									result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
									logger.log(Level.SEVERE, result);
									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
								}
							} else {
								// Pickup has the same structure as close but needs the
								// AssigningTechnician role, and it sends no bean, only the PICKUP
								// convenience operation.
								if (operation.equalsIgnoreCase("PickupRequest")) {
									String woId = null;
									if (requestMailPropertyBean.has("workOrderID")) {
										woId = requestMailPropertyBean.getString("workOrderID");
									}
									if (woId == null && requestMail.parentId != null) {
										woId = requestMail.parentId.toString();
									}
									// A missing role turns the mail into a conversation on the
									// given request, as in the close branch.
									if (ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
										if ((woId!=null) && (!"".equals(woId.trim()))) {
											requestMail.parentId = new Long(woId);
											String result = "Request : " + woId + " is tried to get picked up through email from email address : " + incomingMail.getFromAddress();
											logger.log(Level.INFO, result);
											ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email.", result, 2, 2);

											// Unlike close, the id is not mapped to a parent
											// request before this permission check.
											boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)));
											if (isPermissionGranted) {
												// transientMap is passed so the pickup runs with the
												// mail flags set on woTrans.
												JSONObject resultJson = this.handleAPICallForMailOperation(null,transientMap, EntityOperation.UPDATE, incomingMail.userId,"Pickup Request", "e-mail", Boolean.valueOf(true),new Long(woId), WOConvenienceOperations.PICKUP.getURLString(),Boolean.TRUE, incomingMail, requestMail);

												String apiResult = "";
												// Success means a result without status_code; any
												// other result is logged and the mail falls through
												// to the plain add.
												if (resultJson != null && !resultJson.has("status_code")) {
													apiResult = "Request : " + woId + " is pickedup successfully through email.";
													logger.log(Level.INFO, apiResult);
													ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email success.", apiResult, 2, 2);
													return;
												}
												apiResult = "Failed to pickup Request : " + woId+ " through email. Going for normal email processing. Reason : " + resultJson.optString("message");
												logger.log(Level.SEVERE, apiResult);
												ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Request pickup operation through email failed.",apiResult);
											} else {
												result = "User does not have enough permission to perform the pickup operation over the request " + woId+ ".  Going to proceed with normal mail processing";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", result);
											}
										} else {
											String result = "Invalid request id " + woId+ " passed in email parsing.  Hence going to process as normal email";
											logger.log(Level.SEVERE, result);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
										}
									} else {
										// Same fallback as close: flush credentials, then add a
										// conversation if an id is known.
										String result = "User does not have permission to pickup the request.  Hence going to process as normal email";
										logger.log(Level.SEVERE, result);
										HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
										logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
										AuthUtil.flushCredentials();
										if ((woId!=null) && (!"".equals(woId.trim()))) {
											//add as a note
											requestMail.parentId = new Long(woId);
											requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
											RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
											return;
										}
										result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
										logger.log(Level.SEVERE, result);
										HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
									}
								} else {
									// Edit takes workOrderID out of the command bean, resolves the
									// id to its parent request, checks modify rights, access
									// permission and closed-status rights, filters fields the
									// sender may not change, and then runs an update. A sender who
									// cannot modify the request has the mail added as a
									// conversation instead.
									if (operation.equalsIgnoreCase("EditRequest")) {
										String requestIdStr = null;
										// The key is removed here and put back at 706 with the
										// resolved id, so a child id sent by mail never reaches
										// the update.
										if (requestMailPropertyBean.has("workOrderID")) {
											requestIdStr = (String) requestMailPropertyBean.get("workOrderID");
											requestMailPropertyBean.remove("workOrderID");
										}
										if (requestIdStr == null && requestMail.parentId != null) {
											requestIdStr = requestMail.parentId.toString();
										}
										logger.log(Level.INFO, "Going to update the request : {0} through email", new Object[] { requestIdStr });
										if (requestIdStr != null) {
											Long requestId = null;
											// A non-numeric id is logged and leaves requestId
											// null, which skips the update; the mail then falls
											// through to the plain add.
											try {
												requestId = new Long(requestIdStr);
												requestMail.parentId = requestId;
											} catch (Exception e) {
												logger.log(Level.SEVERE, "Improper request id passed in email parsing.  Hence going to process as normal email : {0}",requestIdStr);
											}
											if (requestId != null) {
												// A child id is swapped for its parent. Example:
												// mail id 205 whose parent is 200 gives requestIdNew
												// 200, and 200 is updated. A null result means
												// neither id exists.
												Long requestIdNew = WorkOrderUtil.getInstance().checkParentRequest(requestId);
												if (requestIdNew != null) {
													if (!requestIdNew.equals(requestId)) {
														logger.log(Level.SEVERE, "The request id received in the email is that of child request : {0}.  Hence changing the request id to parent request : {1}", new Object[] { requestId, requestIdNew });
														requestId = requestIdNew;
													}
													// Modify rights are checked before access
													// permission; failing modify rights leads to a
													// conversation, while failing permission leads to
													// the plain add.
													if (HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)) {
														boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
														if (isPermissionGranted) {
															// The update reason records the request id and the
															// whole parsed bean, with any memo given by the
															// sender placed first and separated by two line
															// breaks.
															String updatedMemo = "The request with request id : " + requestId + " is updated through email.";
															updatedMemo = updatedMemo + "Content received in email : " + requestMailPropertyBean + ".";
															if (requestMailPropertyBean.has("memo")) {
																String memo = requestMailPropertyBean.getString("memo");
																updatedMemo = memo + "<br><br>" + updatedMemo;
															}
															requestMailPropertyBean.put("workOrderID", requestId);
															// Removes fields that may not be sent for this
															// operation before the bean goes to the API.
															RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation,incomingMail);
															requestMailPropertyBean.setUpdateReason(updatedMemo);

															transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
															// The status is read as a string id and compared
															// with the Closed status id in string form.
															String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
															// Editing a closed request needs the
															// EditClosedRequest role. Without it the method
															// returns here, so the mail makes neither an update
															// nor a new request.
															if ((oldStatus != null) && (oldStatus.equals(String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Closed"))))) {
																if (ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
																	// Allowed to update the request
																} else {
																	logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
																	AuthUtil.flushCredentials();
																	logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
																	return;
																}
															}
															// Due-by and first-response-due times are dropped
															// unless the sender has the ModifyingDueTime role;
															// the other fields are kept.
															if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) && (requestMailPropertyBean.has("due_by_time"))) {
																requestMailPropertyBean.remove("due_by_time");
															}
															if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) && (requestMailPropertyBean.has("first_response_due_by_time"))) {
																requestMailPropertyBean.remove("first_response_due_by_time");
															}
															// JSONObject.NULL.equals treats a Java null as
															// equal, so an absent or non-object status skips the
															// status checks and goes to the closure_info branch.
															JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
															if(!JSONObject.NULL.equals(statusJson)){
																Long statusId = null;
																// An id takes precedence over a name. optLong gives
																// 0 for a non-numeric id, and a name that is not
																// found leaves statusId null.
																if(statusJson.has("id") && statusJson.opt("id") != null){
																	statusId = statusJson.optLong("id");
																}
																else if(statusJson.has("name") && statusJson.optString("name") != null){
																	String statusName = statusJson.optString("name");
																	Object serviceDeskId  = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
																	if(serviceDeskId != null){
																		statusId = (Long) serviceDeskId;																	
																	}
																}								
																// An unresolved status is dropped from the bean, so
																// the update keeps the current status.
																if(statusId == null){
																	requestMailPropertyBean.remove("status");
																}else{
																	// Resolved needs the ResolvingRequest role and
																	// Closed needs ClosingRequest; without the role,
																	// only the status field is dropped and the rest of
																	// the update goes on.
																	if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))) || ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")))) {
																		requestMailPropertyBean.remove("status");
																	}else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {																			
																		if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
																			if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures","AllowToCancelDirectly")) {
																				requestMailPropertyBean.remove("status");
																			}
																		} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
																			requestMailPropertyBean.remove("status");
																		} else if ((oldStatus != null)&& (!HdServiceDeskUtil.getInstance().getIsPending(new Long(oldStatus)))) {
																			requestMailPropertyBean.remove("status");
																		}
																	} else if ((HdServiceDeskUtil.getInstance().getIsPending(statusId)) && (HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))&& (!ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer"))) {
																		// A pending status that stops the clock needs the
																		// DisablingStopTimer role.
																		requestMailPropertyBean.remove("status");
																	} else{
																		// Moving a request from a non-pending status to a
																		// pending one counts as reopening, and needs the
																		// ReOpeningRequest role.
																		Long oldStatusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", requestId, "WORKORDERID");
																		if (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ReOpeningRequest")) {
																			requestMailPropertyBean.remove("status");
																		}	
																	}								
																}				
															}else if(oldStatus !=null && (requestMailPropertyBean.has("closure_info") && !JSONObject.NULL.equals(requestMailPropertyBean.optJSONObject("closure_info")))){
																// Runs only when no status was sent:
																// requester_ack_resolution is removed from
																// closure_info so a mail cannot set it.
																JSONObject closureInfo  = requestMailPropertyBean.optJSONObject("closure_info");
																if(closureInfo.has("requester_ack_resolution")){
																	closureInfo.remove("requester_ack_resolution");
																}
															}

															// Validates the bean's site, group and technician
															// fields before the update is sent.
															WorkOrderAPIUtil.getInstance().validateSGT(requestMailPropertyBean);
															// Edits attach the mail's files but skip inline
															// images, so the request description is not replaced
															// by the mail body.
															requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
															requestMail.setCanIncludeInlineImgsForProcessing(Boolean.FALSE);
															// Adds the template's default task ids for an edit
															// of this request to the transient object.
															RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "edit", requestId);																
															RequestMailUtil.getInstance().setFlowBuilderConfigurationsBasedOnOperation("EditRequest", wfTrans);
															transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
															transientMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTrans);

															// The update is sent with skipAuthorization false,
															// unlike the close and pickup calls, so the API runs
															// its own permission checks as the sender.
															JSONObject resultJson = this.handleAPICallForMailOperation(requestMailPropertyBean, transientMap,EntityOperation.UPDATE, incomingMail.userId,"Request Edit", "e-mail", Boolean.TRUE, requestId,null,Boolean.valueOf(false),incomingMail,requestMail);
															
															// Success returns at once. On failure status_code is
															// parsed as an integer, so the result must carry a
															// numeric code.
															if (resultJson != null && !resultJson.has("status_code")) {
																logger.log(Level.INFO,"Request updated successfully using Email commands.");
																String result = "Request : " + requestId + " is updated successfully through email";
																ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result, 2, 2);
																return;
															}else{
																String result = "Failed to update Request : " + requestId + " through email. Going for normal email processing.Reason : " + resultJson.optString("message");
																ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result);
																// A FGA_FAILED code means some field may not be
																// changed by this user; the mail is then kept as a
																// conversation rather than becoming a new request.
																if(Integer.parseInt(resultJson.optString("status_code"))== APICodes.CodeEnum.FGA_FAILED.getCode()){ //case to do note
																	logger.log(Level.SEVERE,"User does not have permission to update certain field of the request, hence adding as conversation.");
																	RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
																	requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
																	return;																		
																}
																logger.log(Level.INFO,"Flushing the credentials in the thread ( if present )");
																AuthUtil.flushCredentials();
															}																

														} else {
															String result = "User does not have enough permission to perform the Update operation over the request " + requestId + ".  Going to proceed with normal mail processing";
															logger.log(Level.SEVERE, result);
															HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Update operation through email failed.", result);
														}
													} else {
														// Without modify rights, credentials are flushed and
														// the mail goes onto the request as a conversation.
														logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
														AuthUtil.flushCredentials();
														logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
														requestMail.threadedReason = MailThreadedReason.EMAIL_COMMAND;
														RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
														return;
													}
												} else {
													logger.log(Level.SEVERE,"Seems the request id : {0} or its parent request does not exist in the application.  Hence parsing request as normal email",requestIdStr);
												}
											} else {
												logger.log(Level.SEVERE, "Request id : {0} is not valid one.  Processing the request as a normal one.", requestIdStr);
											}
										}
									} else if (("AddRequest".equalsIgnoreCase(operation)) && (!requestMail.restrictNewRequest)) {
										// Add by command runs only when the sender is not
										// restricted (checked in the branch condition) and holds
										// the CreateRequests role. Without the role the branch
										// ends silently and the plain add runs.
										if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
											Long requesterID = null;
											// MSP editions may fill extra properties, such as the
											// account, from the mail before the field clean-up.
											if (ServiceDeskUtil.isMSPLicense()) {
												RequestMailUtil.getInstance().setAdditionalPropertiesInWOBean(requestMailPropertyBean,incomingMail);
											}
											RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail);
											// An explicit requester in the commands wins;
											// otherwise the sender is used, and stays unset if the
											// sender has no id.
											if (!requestMailPropertyBean.has("requester")) {
												if (incomingMail.userId != null) {
													requestMailPropertyBean.setRequesterID(incomingMail.userId);
													requesterID = incomingMail.userId;
												}
											} else {
												requesterID = requestMailPropertyBean.getRequesterID();
											}

											// When no asset is given, setAssetForRequestAdd may
											// attach the requester's first asset.
											if (!requestMailPropertyBean.has("assets")) {
												this.setAssetForRequestAdd(requestMailPropertyBean, requesterID);
											}

											// Subject priority: command subject, then the trimmed
											// mail subject, then the text "Not Provided" when both
											// are empty.
											String woTitle = requestMailPropertyBean.getSubject();
											if ((incomingMail.subject != null)&& ((woTitle == null) || ("".equals(woTitle)))) {
												woTitle = incomingMail.subject;
												woTitle = woTitle.trim();
											}
											if ((woTitle == null) || ("".equals(woTitle))) {
												woTitle = "Not Provided";
											}
											requestMailPropertyBean.setSubject(woTitle);

											// An empty command description is replaced by the
											// cleaned mail body built above.
											String woDescription = requestMailPropertyBean.getDescription();
											if ((woDescription == null) || ("".equals(woDescription))) {
												requestMailPropertyBean.setDescription(mailDescription);
											}
											// Same due-time filtering as in the edit branch.
											if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) && (requestMailPropertyBean.has("due_by_time"))) {
												requestMailPropertyBean.remove("due_by_time");
											}
											if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) && (requestMailPropertyBean.has("first_response_due_by_time"))) {
												requestMailPropertyBean.remove("first_response_due_by_time");
											}
											// Same status resolution as in edit, with stricter
											// rules: Resolved and Closed need their roles, and a
											// Cancelled status is always dropped for a new
											// request.
											JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
											if(!JSONObject.NULL.equals(statusJson)){
												Long statusId = null;
												if(statusJson.has("id") && statusJson.opt("id") != null){
													statusId = statusJson.optLong("id");
												}
												else if(statusJson.has("name") && statusJson.optString("name") != null){
													String statusName = statusJson.optString("name");
													Object serviceDeskId  = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
													if(serviceDeskId != null){
														statusId = (Long) serviceDeskId;																	
													}
												}								
												if(statusId == null){
													requestMailPropertyBean.remove("status");
												}else{
													if (((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))) || (((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")))) {
														requestMailPropertyBean.remove("status");
													}else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
														// New requests are never created as cancelled; the
														// status is dropped and the API default applies.
														logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
														requestMailPropertyBean.remove("status");
													}							
												}
											}


											// The email mode is used only if the commands did not
											// set a mode.
											if (!requestMailPropertyBean.has("mode")) {
												requestMailPropertyBean.setModeID(emailModeID);
											}

											// Passes null as the request id because the request
											// does not exist yet; only template defaults for an
											// add are applied.
											RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "add",null);
											RequestMailUtil.getInstance().setFlowBuilderConfigurationsBasedOnOperation("AddRequest", wfTrans);
											transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
											transientMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTrans);
											// The parsing method is copied to the bean before the
											// add; it is cleared at 902 if the add fails, so the
											// following plain add does not carry it.
											requestMail.parsingMethod = incomingMail.parsingMethod;
											// The add runs as the sender (incomingMail.userId),
											// not the system user, and goes through the per-queue
											// creation in handleRequestCreateOperation.
											JSONObject resultJson = this.processInformationForRequestAdd(requestMail, incomingMail, requestMailPropertyBean, incomingMail.userId, transientMap);
											// Success means a non-null result without status_code;
											// a failed add is logged and then the plain add runs.
											if (resultJson != null && !resultJson.has("status_code")) {
												logger.log(Level.INFO, "Request Successfully created via Email-Command");

												return;
											}

											requestMail.parsingMethod = "";
											String errorStr = "Error occurred while adding request via email command.  Hence processing mail in normal mode.Reason : " + resultJson;
											logger.log(Level.SEVERE, errorStr);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Adding Request via Email command failed", errorStr);
										}
									} else {
										// Reached for unknown operations and for AddRequest from a
										// restricted sender; both fall through to the plain add.
										String result = "Unknown operation " + operation + " in email parsing or user : " + loginName + " does not have permission to create request or this could be a threaded request. Hence proceeding with normal email processing.";
										logger.log(Level.SEVERE, result);
										ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request operation through email.", result);
									}
								}
							}
						}
					}
				} catch (Exception ee) {
					// Any exception in the parser block, including the ZIAPARSER failure, is
					// logged with the mail's Message-ID and subject and does not stop processing.
					String errorStr = "Exception [ " + ee + " ] occurred while parsing email with message id : " + incomingMail.getMessageId() + " , subject : " + incomingMail.subject + " based on email parser.  Going to process email in normal mode";
					logger.log(Level.SEVERE, errorStr, ee);
					HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
				} finally {
					// Runs on every exit from the parser block, including the returns, so no
					// command path leaves the sender's credentials loaded.
					logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
					AuthUtil.flushCredentials();
				}
			} else {
				// Plain mails reach the fallback directly; the flush clears any credentials still
				// held by this thread.
				logger.log(Level.SEVERE, "Email subject does not contain the email parser string.  Hence processing as normal email request.");
				logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
				AuthUtil.flushCredentials();
			}

			// Plain-add fallback: reached when no conversation was added, no command finished, or
			// a command failed.
			RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "add", null);
			RequestMailUtil.getInstance().setFlowBuilderConfigurationsBasedOnOperation("AddRequest", wfTrans);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
			transientMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTrans);

			// Site is chosen before the add: the template site first, then the requester's site.
			this.setAppropriateSiteInBean(woBean, incomingMail);
			// Runs as the system user. For a restricted sender processInformationForRequestAdd
			// sends the rejection mail instead.
			JSONObject errorMsg = this.processInformationForRequestAdd(requestMail, incomingMail, woBean, userIdForAddAPI, transientMap);
			// Turns an error result into a FetcherException; a null result or one without
			// status_code passes silently.
			this.handleMailExceptionForAPICall(errorMsg);
		} catch (FetcherException me) {
			// Skip exceptions thrown inside keep their flags; others are wrapped with this method
			// named in the message.
			throw me;
		} catch (Exception ex) {
			throw new FetcherException("Exception occurred in processRequestAddition method", ex);
		}
	}

	/**
	 * Throws only when errorMsg carries a status_code. A null errorMsg passes, because
	 * JSONObject.NULL.equals(null) is true.
	 */
	private void handleMailExceptionForAPICall(JSONObject errorMsg) throws FetcherException {
		try {
			// Writes the failure message to the error log before deciding how to throw.
			if (!JSONObject.NULL.equals(errorMsg) && errorMsg.has("status_code") && errorMsg.optString("status_code") != null) {
				logger.log(Level.INFO, "Exception occurred while adding requests via mail : {0}", new Object[] { errorMsg });
				HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request ADD operation through email failed.Reason : ", errorMsg.optString("message"));
				// status_code must parse as an integer; a parse failure is caught below and
				// wrapped as a generic FetcherException.
				int errorCode = Integer.parseInt(errorMsg.optString("status_code"));
				String errorMessage = "Failed to add request => error response message :: " + errorMsg.toString();
				// Code 4510 and the flow-builder negate code get false/false flags; other codes
				// use the two-argument form.
				if ((errorCode == 4510) || (errorCode == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode())) {
					throw new FetcherException(errorMessage, null, false, false);
				}
				// The throws above are caught by the FetcherException catch in this same try,
				// which wraps them again while copying isStopMailFetching and doPopulateSystemLog,
				// so the chosen flags reach the caller.
				throw new FetcherException(errorMessage, null);
			}
		} catch (FetcherException e) {
			throw new FetcherException("Error while adding request via mail ", e, e.isStopMailFetching(), e.doPopulateSystemLog());
		} catch (Exception e) {
			throw new FetcherException("Error while adding request via mail", e);
		}
	}

	/**
	 * Picks the site for a plain add. Any exception is logged and swallowed, leaving the site
	 * unset.
	 */
	private void setAppropriateSiteInBean(WorkOrder woBean, IncomingMail incomingMail) throws Exception {
		try {
			// A bean without a template uses the default template, so a template site can still
			// apply.
			Long templateId = woBean.getTemplateID();
			if (templateId == null) {
				templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}

			// A site tied to the template wins over every other source.
			Long templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateId);
			if (templateSite != null) {
				woBean.setSiteID(templateSite);
			} else if ((!ServiceDeskUtil.isMSPLicense()) || (!(RequestMailUtil.getInstance().handledAccountForNormalMail(woBean, incomingMail)))) {
				// Reached outside MSP, or in MSP when the account was not handled for this mail.
				// The requester falls back to the sender when the bean has none.
				Long requesterId = woBean.getRequesterID();
				requesterId = (requesterId == null) ? incomingMail.userId : requesterId;

				Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
				// Null and -1 are both treated as no site, so the bean's site stays unset.
				if ((requesterSite != null) && (!(requesterSite.equals(-1L)))) {
					woBean.setSiteID(requesterSite);
				}
			}
		} catch (Exception e) {
			// Failures here never stop the add; the request is created without an explicit site.
			logger.log(Level.SEVERE, "Error inside setAppropriateSiteInBean method ");
			e.printStackTrace();
		}
	}

	/**
	 * Marks the current thread as handling a bounced mail and keeps the subject, merging into any
	 * map already there, so the reopen keys set in handleMailObject survive.
	 */
	private void setStopNotificationVariable(IncomingMail incomingMail) {
		// A fresh map is used only when none exists; putting into an existing map keeps its
		// earlier keys.
		HashMap threadLocalMap = SDPThreadLocal.get();
		if (threadLocalMap == null) {
			threadLocalMap = new HashMap();
		}
		// The flag is stored as the string "true"; code reading it must compare strings.
		threadLocalMap.put("isBouncedMail", "true");
		threadLocalMap.put("bouncedMailSubject", incomingMail.subject);
		SDPThreadLocal.set(threadLocalMap);
	}

	/**
	 * Completes the bean for a new request and hands it to handleRequestCreateOperation.
	 * Restricted senders get a rejection mail instead. Other exceptions are logged and turn into a
	 * null result, which callers treat as no error.
	 */
	public JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail,WorkOrder woBean, Long userIdForAddAPI, HashMap transientMap) throws Exception{
		JSONObject resultJson = null;
		try {
			// This is where a restricted sender that was allowed through for parser commands is
			// finally stopped from creating a request.
			if (requestMail.restrictNewRequest) {
				MAIL_API.sendRequestRejectionMail(incomingMail);
				throw new FetcherException("No new request creation is allowed from this mail address. "+ "Hence, moving to the next mail", null, false, true, null, 1, 2);
			}
			// The sender becomes requester only when the bean has no requester key; a
			// command-given requester stays.
			if (!woBean.has("requester")) {
				woBean.setRequesterID(incomingMail.userId);
			}

			// In SCP editions a requester who is a sales rep user type, or a technician when
			// organization users are not contacts, is replaced by the system user, and the real
			// sender is named in front of the description.
			if(ServiceDeskUtil.isSCPLicense()){
				Long contactID = woBean.getRequesterID();
				// Both checks are made on the bean's requester, so a requester set by command is
				// checked too.
				if (contactID!= null && (ServiceDeskUtil.getInstance().isSalesRepSDUserType(contactID) || (!UserAPIUtil.getInstance().isOrganizationUserAsContact() && ServiceDeskUtil.getInstance().isTechnicianCheck(contactID)))) {
					logger.log(Level.SEVERE, (ServiceDeskUtil.getInstance().isTechnicianCheck(incomingMail.userId))?"Technicians cannot be set as a requester.":(ServiceDeskUtil.getInstance().isSalesRepSDUserType(incomingMail.userId))?"Account Managers cannot be set as a requester.":"");
					logger.log(Level.SEVERE, "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");					
					incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
					requestMail.isSystemRequester = true;
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					// The localized notice is prepended to any description already in the bean; an
					// absent description contributes nothing.
					String systemString = bnd.getString("mdh.mail.system.requester", new Object[] { incomingMail.getFromAddress() })+((woBean.getDescription() != null) ?woBean.getDescription():""); 
					woBean.setRequesterID(incomingMail.userId);
					woBean.setDescription(systemString);
				}
			}
			// Address strings are split on commas into JSON arrays with no trimming, so "A, B"
			// gives "A" and " B". The text "Not Provided" means there are no addresses.
			if ((incomingMail.getCcAddress() != null) && (!incomingMail.getCcAddress().equalsIgnoreCase("Not Provided"))) {
				// CC, BCC and TO are each set only when present, so the API keeps its defaults for
				// the others.
				woBean.setEmailCC(new JSONArray(incomingMail.getCcAddress().split(",")));
			}

			if ((incomingMail.getBccAddress() != null) && (!incomingMail.getBccAddress().equalsIgnoreCase("Not Provided"))) {
				woBean.setEmailBCC(new JSONArray(incomingMail.getBccAddress().split(",")));
			}

			JSONArray toAddr = null;
			// The To list goes through a variable but follows the same rule as CC and BCC.
			if ((incomingMail.getToAddress() != null) && (!incomingMail.getToAddress().equalsIgnoreCase("Not Provided"))) {
				toAddr = new JSONArray(incomingMail.getToAddress().split(","));
			}

			if(toAddr != null){
				woBean.setEmailTO(toAddr);
			}

			// Same asset defaulting as the add command, based on the sender id.
			if (!woBean.has("assets")) {
				this.setAssetForRequestAdd(woBean, incomingMail.userId);
			}
			// trackKeys is always TRUE from this method.
			resultJson = this.handleRequestCreateOperation(woBean, transientMap, userIdForAddAPI, Boolean.TRUE,requestMail,incomingMail);
		} catch (Exception e) {
			// The exception is printed and swallowed; resultJson stays null when the failure came
			// before the call.
			logger.log(Level.SEVERE, "Error occurred inside processInformationForRequestAdd method");
			e.printStackTrace();
		}
		return resultJson;
	}

	/**
	 * Creates the request once per active queue group found in the recipients, each on its own
	 * copy of the bean and work order transient object. Without any group it makes a single add.
	 * It returns the result of the last add tried; earlier results are not kept.
	 */
	private JSONObject handleRequestCreateOperation(WorkOrder woBean, HashMap transientMap, Long userId, Boolean trackKeys, RequestMail requestMail, IncomingMail incomingMail) throws Exception{
		JSONObject resultJson = null;
		// Removes groups whose site is inactive; the list comes from checkIsAddableRequest.
		ArrayList<Long> activeGrpList = this.removeInactiveSiteGroups(requestMail.queueList);
		if (activeGrpList != null && activeGrpList.size() > 0) {
			// One iteration per group. Example: groups [10, 20] give two requests, each with its
			// own group and site.
			for (int prloop = 0; prloop < activeGrpList.size(); prloop++) {
				try {
					// Clones keep per-group changes (group, site, technician) from leaking into
					// the next iteration; the workflow transient object, by contrast, is shared by
					// all iterations.
					WorkOrder newWOBean = (WorkOrder) woBean.clone();
					WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
					// The work order transient object is cloned because
					// handleAPICallForMailOperation sets per-call mail properties on it.
					WorkOrderTransientObject newWOTrans = (WorkOrderTransientObject) woTrans.clone();
					HashMap newTransientMap = new HashMap();
					newTransientMap.put("WORKORDER_TRANSIENT_OBJECT", newWOTrans);
					newTransientMap.put("WORKFLOW_TRANSIENT_OBJECT", transientMap.get("WORKFLOW_TRANSIENT_OBJECT"));
					logger.log(Level.INFO, "Inside For loop prloop{0}", Integer.valueOf(prloop));
					Long groupId = activeGrpList.get(prloop);
					/* if it is automated mail or bounced mail, then mail notifications shouldn't be sent for this request */
					if (incomingMail.isBouncedMail) {
						// Only logs that notifications will be suppressed; the suppression itself
						// relies on the thread-local flag from setStopNotificationVariable.
						logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + newWOBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
					}

					// Each copy is assigned to the current group before its site is chosen,
					// because the site comes from the group.
					newWOBean.setGroupID(groupId);
					// The group's site wins. Outside MSP, when the group has none, a site given in
					// the bean by id or by name is considered.
					Long siteId = RequestMailUtil.getInstance().getSiteFromGroup(groupId, newWOBean);
					if ((siteId == null) && !ServiceDeskUtil.isMSPLicense()) {
						Long sitePresentInBean = newWOBean.getSiteID();
						if ((sitePresentInBean == null) && (newWOBean.has("site")) && (!JSONObject.NULL.equals(newWOBean.optJSONObject("site")))) {
							JSONObject siteJSON = newWOBean.optJSONObject("site");
							if (siteJSON.has("name") && siteJSON.optString("name") != null) {
								sitePresentInBean = ServiceDeskUtil.getInstance().getSiteId(siteJSON.optString("name"));
							}
						}
						Long reqSite = sitePresentInBean; //adding site from workorder bean.
						// The bean's site is used only when getReferedSiteID returns null for it;
						// otherwise siteId stays null and no site is set.
						reqSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSite, 4);
						// A site name that does not resolve leaves sitePresentInBean null, which
						// also leaves siteId null.
						if (reqSite == null) {
							siteId = sitePresentInBean;
						}
					}
					// The raw site object is always removed, so only the resolved site id, if any,
					// reaches the API.
					newWOBean.remove("site");
					if (siteId != null) {
						newWOBean.setSiteID(siteId);
					}
					/*
					 * Removing technician if the group and technician are not associated
					 */
					if (newWOBean.has("technician")) {
						// A technician given by name is dropped when not mapped to this group; a
						// technician without a name, or with an unknown name, is kept.
						Long technicianId = null;
						JSONObject techJSON = newWOBean.optJSONObject("technician");
						if ((techJSON != null && techJSON.has("name") && techJSON.opt("name") != null)) {
							technicianId = ServiceDeskUtil.getInstance().getUserID((techJSON.optString("name")));
						}
						// checkGroupTechMap takes both ids as strings.
						if (technicianId != null && !WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), technicianId.toString())) {
							newWOBean.remove("technician");
						}
					}
					logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[] { newWOBean });
					// Each group's add stores the mail's Message-ID and records the new id, so
					// every created request can thread later replies.
					resultJson = this.handleAPICallForMailOperation(newWOBean, newTransientMap, EntityOperation.ADD,userId, "Request Addition", "e-mail",trackKeys,Boolean.TRUE,incomingMail,requestMail);
				} catch (Exception e) {
					// A failure for one group is logged and the loop moves on, so the other groups
					// still get their requests.
					logger.log(Level.SEVERE, "Unknown error occurred while adding request by email");
					e.printStackTrace();
				}
			}

		} else {
			// If there is no proper queueHeaders found/ Queue details not provided properly, adding request in normal mode.
			logger.log(Level.INFO, "Going to add mail in normal mode");
			/* if it is automated mail or bounced mail, then mail notifications shouldn't be sent for this request */
			if (incomingMail.isBouncedMail) {
				logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + woBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
			}

			// Only this single-add path validates the bean here; per-group copies skip this call.
			WorkOrderAPIUtil.getInstance().validateSGT(woBean);
			logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[] { woBean });
			// Uses the caller's transientMap directly, since no copies are needed for a single
			// add.
			resultJson = this.handleAPICallForMailOperation(woBean, transientMap, EntityOperation.ADD,userId, "Request Addition", "e-mail",trackKeys,Boolean.TRUE,incomingMail,requestMail);
		}
		return resultJson;
	}

	/**
	 * Overload for adds and plain updates: it passes null for the entity id and the convenience
	 * operation.
	 */
	public JSONObject handleAPICallForMailOperation(WorkOrder woBean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode,Boolean trackKeys, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception{
		return this.handleAPICallForMailOperation(woBean, inputData, operation, userId, logType, mode,trackKeys,null,null,skipAuthorization, incomingMail, requestMail);
	}

	/**
	 * Makes one request API call for mail processing. It attaches the mail's files and processed
	 * inline images, passes the mail context through the transient object, stores the Message-ID
	 * after an add, and turns failures into an error JSON. It returns the request JSON on success,
	 * the raw result for convenience operations, the error JSON for coded failures, and null
	 * otherwise, including on any exception.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject handleAPICallForMailOperation(WorkOrder woBean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode, Boolean trackKeys, Long entityID, String convenienceOperation,Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) {
		try {
			// Marks the transient data as a mail-fetching add or update before the call; the
			// returned map replaces the input, so inputData may be a new map after this line.
			inputData = WorkFlowRuleUtil.setInternalEventInTransientObject(operation == EntityOperation.ADD ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_ADD_REQUEST:WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_UPDATE_REQUEST,inputData);
			WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
			// Without a WORKORDER_TRANSIENT_OBJECT entry, a fresh object is used and never put
			// back into the map.
			if (inputData != null && inputData.containsKey("WORKORDER_TRANSIENT_OBJECT")) {
				woTrans = (WorkOrderTransientObject) inputData.get("WORKORDER_TRANSIENT_OBJECT");
			}
			HashMap requestMailProperties = new HashMap();
			requestMailProperties.put("userId", incomingMail.userId);
			requestMailProperties.put("hasInline", incomingMail.hasInline);
			// Attachment details already set on the bean take precedence. Otherwise the mail's own
			// attachment ids are used, if the bean allows attachments.
			ArrayList<Long> attachIds = requestMail.getAttachmentDetails();
			if(attachIds == null){
				// Attachments fetched from the mail are linked to the request.
				if(incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size()>0 && requestMail.getCanIncludeAttachmentsForProcessing()){
					// The mail attachments are moved to the request module first. An add lists
					// them in the bean as {id} objects, while an update passes the ids through the
					// mail properties.
					attachIds = incomingMail.attachmentIdList;
					AttachmentAPIUtil.getInstance().updateAttachmentModule(attachIds,"request",userId);
					if (operation == EntityOperation.ADD) {
						JSONArray attachList = new JSONArray();
						for (Long attachID : attachIds) {
							attachList.put(new JSONObject().put("id", attachID));
						}
						woBean.setAttachments(attachList);
					} else if (operation == EntityOperation.UPDATE) {
						requestMailProperties.put("attachmentIDList", attachIds);
					}					
				}
			} else {
				// For an add, existing attachment ids are copied into new request attachments, and
				// attachment history is skipped for them.
				if (operation == EntityOperation.ADD) {
					JSONArray newAttachments = new JSONArray();
					WorkOrderAPIUtil.getInstance().copyAttachmentsToRequest(attachIds, newAttachments, SDPAPIUtil.getNavigationInfo("/requests"), userId, null, "request");
					woBean.setAttachments(newAttachments);
					// Attachment details on the bean with an update operation attach nothing.
					woTrans.setSkipAttachmentHistory(true);
				}
			}
			// Inline images are processed only when the mail had them and the bean allows it;
			// edits switch this off.
			if (incomingMail.hasInline && requestMail.getCanIncludeInlineImgsForProcessing()) {
				String woDescription = incomingMail.htmlContent;
				if ((woDescription != null) && (!"".equals(woDescription))) {
					// An HTML body the bean has already processed is reused; otherwise inline
					// media in the raw body is moved to the request module now.
					if (requestMail.getHTMLContent()!=null) {
						woDescription = requestMail.getHTMLContent(); //content with inline images already processed
					} else {
						woDescription = InlineImageUtil.getInstance().updateInlineMediaModule(woDescription, "/requests", userId);
					}
					woDescription = StringUtil.getInstance().getCleanHTML(woDescription);
					woBean.setDescription(woDescription);
				}
			}
			// The API layer reads the sender id, the inline flag, any update attachment ids, the
			// RequestMail bean and the BCC flag from the transient object.
			woTrans.setRequestMailProperties(requestMailProperties);
			woTrans.setRequestMail(requestMail);
			woTrans.setBccMail(incomingMail.isBccMail);
			// In MSP editions the account-selection reason is passed along so the created request
			// can record it.
			if(ServiceDeskUtil.isMSPLicense()){
				JSONObject accountReason = RequestMailUtil.getInstance().getRequestAccountReason();
				if(accountReason !=null){
					inputData.put("MSP_REQUEST_ACCOUNT_REASON", accountReason);
				}
			}
			// All mail operations go through the internal API entry with entity "request";
			// entityID and convenienceOperation are null for adds.
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", entityID, operation, woBean, null, convenienceOperation,skipAuthorization, userId, trackKeys, inputData);
			// On success only the "e-mail" mode builds a result; other modes fall through to
			// return null.
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				if (mode.equalsIgnoreCase("e-mail")) {
					JSONObject resultJson = apiRequest.er.getResultJSON(operation);
					// Close and pickup results are returned raw, without reading the "request"
					// object or recording an id.
					if (convenienceOperation != null) {
						return resultJson;
					}
					// A success response without a "request" object or without its id returns
					// null.
					resultJson = resultJson.optJSONObject("request");
					if ((resultJson != null) && (resultJson.has("id"))) {
						String woId = resultJson.optString("id");
						if ((woId != null) && (!("".equals(woId)))) {
							// Only adds store the mail's Message-ID. getParentDO later looks it up
							// in WO_TO_MESSAGEID to thread replies onto this request.
							if (EntityOperation.ADD.equals(operation)) {
								this.populateMessageID(Long.parseLong(woId), incomingMail);
							}
							logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[] { operation, woId });
							// Each updated or added id is recorded on the bean; per-queue adds
							// record each of their requests.
							requestMail.addInAddedRequestList(Long.parseLong(woId), null, incomingMail);
						}
						return resultJson;
					}
				}
			} else {
				// Converts the API failure into a message JSON. Without status_code, null is
				// returned, which callers handle as no error.
				JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
				logger.log(Level.SEVERE, "Error occurred while adding request via Email : {0}", new Object[] { errMsg });
				// A null return here is indistinguishable from an exception or an empty success to
				// callers.
				if (!errMsg.has("status_code")) {
					return null;
				}
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));
				// Codes other than 4510 and the flow-builder negate code are returned as is for
				// the caller to log.
				if ((errorCode != 4510) && (errorCode != APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode())) {
					return errMsg;
				}
				try {
					if(requestMail.parentId != null && operation == EntityOperation.ADD && "New".equals(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption())) { //Only when the request re-open option is set to New
						DataObject dobj = WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder","WORKORDERID",requestMail.parentId.toString());
						// The message is extended only when the sender is the parent request's
						// requester. Failure to load the parent is logged as a warning and does
						// not change the result.
						if (!dobj.isEmpty() &&  incomingMail.userId != null && incomingMail.userId.equals(dobj.getFirstValue("WorkOrder", "REQUESTERID"))) {
							String errorMsg = errMsg.optString("message")+". \nMail as reply to requestID: "+requestMail.parentId+" which has to get created as new ticket based on SSP settings, failed.";
							errMsg.putOpt("message",errorMsg);
						}
					}
				} catch(Exception e) {
					logger.log(Level.WARNING,"Couldn't find WorkOrder details for workorderID: {0}",requestMail.parentId);
				}
				// Negated calls are also written to the system log with the operation name before
				// the error is returned.
				this.handleAPINegateResponse("MAIL_FETCHING", errMsg, logType, operation.toString());
				return errMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in handleAPICallForMailOperation");
		}
		return null;
	}

	/**
	 * Returns a copy of queueList without groups whose site is inactive; groups without a site are
	 * kept. Failures are logged and the copy built so far is returned.
	 */
	private ArrayList<Long> removeInactiveSiteGroups(ArrayList<Long> queueList) throws Exception {
		// A copy is trimmed so that the loop can walk queueList by index while entries are dropped
		// from the copy.
		ArrayList<Long> activeGrpList = (ArrayList) queueList.clone();
		try {
			if ((queueList != null) && (queueList.size() > 0)) {
				logger.log(Level.INFO, "Group Ids formed from mail headers : {0}", new Object[] { queueList });
				for (int i = 0; i < queueList.size(); ++i) {
					Long groupId = queueList.get(i);
					// A group without a site is always treated as active.
					Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);

					if (siteId != null) {
						// If the site is inactive, it should not be looped
						if (!(SiteUtil.getInstance().isActiveSite(siteId))) {
							// groupId is a Long, so remove drops the first equal entry by value
							// rather than by index.
							activeGrpList.remove(groupId);
						}
					}
				}
				logger.log(Level.INFO, "List after removing inactive group ids : {0}", new Object[] { activeGrpList });
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to remove inactive site groups from list");
			e.printStackTrace();
		}
		// The list may be shorter than the input, or empty, in which case the caller makes a
		// single add.
		return activeGrpList;
	}

	/**
	 * Links the new request to the mail's Message-ID in WO_TO_MESSAGEID, the table that the
	 * In-Reply-To and References rules in getParentDO query. A failure is only logged, so the
	 * request stays but later replies may not thread by header.
	 */
	public void populateMessageID(Long woID, IncomingMail incomingMail) throws Exception {
		try {

			DataObject woMsgIdDO = DataAccessUtil.getInstance().constructDataObject();
			// One row per call; the per-queue adds call this once for each created request with
			// the same Message-ID.
			Row woMessageIdRow = new Row("WO_TO_MESSAGEID");
			woMessageIdRow.set("WORKORDERID", woID);
			woMessageIdRow.set("MESSAGEID", incomingMail.getMessageId());
			woMsgIdDO.addRow(woMessageIdRow);
			ResourcesUtil.getInstance().add(woMsgIdDO);
		} catch (Exception e) {
			// The exception is logged with the request id and not rethrown.
			logger.log(Level.SEVERE, "Exception occured while adding messageId for Request {0}  ##### {1}", new Object[] { woID, e });
		}
	}

	/**
	 * Writes a negated API call to the system log, using a category number picked from the
	 * operation name. Failures are printed and swallowed.
	 */
	public void handleAPINegateResponse(String module, JSONObject errMsg, String logType, String operation) throws Exception {
		try {
			int errorCode;
			// The name is matched in lower case, so "ADD" and "add" map alike; unknown names fall
			// to the default value.
			switch(operation.toLowerCase()) {
			case "add":
				errorCode = 1;
				break;
			case "update":
				errorCode = 2;
				break;
			case "delete":
				errorCode = 3;
				break;
			default:
				errorCode = 4;
			}
			logger.log(Level.INFO, "Operation : {0} : {1} ", new Object[] { operation, errMsg.optString("message") });
			// The API message becomes the log description with "Negate Action" as its title; the
			// number chosen above is the last argument.
			ServiceDeskUtil.getInstance().populateSystemLog(module, logType, errMsg.optString("message"), "Negate Action", 1, errorCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while constructing negate response for API call");
		}
	}

	/**
	 * Sets the requester's first asset on the bean when automatic asset assignment is on. Nothing
	 * is set if the setting is off, the list is empty, or any call fails; errors are only logged.
	 */
	public void setAssetForRequestAdd(WorkOrder woBean, Long requesterID) throws Exception {
		try {
			Long assetId = null;
			// Both the automatic-assignment setting and canSetAsset must allow it before the asset
			// list is queried.
			if (HdServiceDeskUtil.getInstance().autoResourceAssignEnabled() && WorkOrderUtil.getInstance().canSetAsset()) {
				String urlPath = "/requests/assets";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
				JSONObject listInfo = new JSONObject();
				JSONObject searchCrit = new JSONObject();
				JSONArray searchCriteriaArr = new JSONArray();
				// Lists assets whose user.id equals the requester. A null requester is still sent
				// as the search value.
				searchCrit.put("field", "user.id");
				searchCrit.put("condition", "is");
				searchCrit.put("value", requesterID);
				searchCrit.put("logical_operator", "and");
				searchCriteriaArr.put(searchCrit);

				listInfo.put("search_criteria", searchCriteriaArr);
				listInfo.put("sort_field", "name");
				listInfo.put("sort_order", "desc");
				// Sorted by name descending with one row, so the asset with the last name in that
				// order is picked. For example, laptop-b wins over laptop-a.
				listInfo.put("row_count", "1");
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, Boolean.FALSE, Boolean.FALSE, "allowed_values", null, null, Boolean.valueOf(false));
				JSONObject allowedValues = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();
				// An empty "assets" array means no asset is set.
				if ((allowedValues != null) && (allowedValues.getJSONArray("assets").length() > 0)) {
					JSONArray asset_array = allowedValues.getJSONArray("assets");
					JSONObject asset = asset_array.getJSONObject(0);
					assetId = asset.getLong("id");
				}
			}
			// The asset is stored as a one-element array of {id}, the same shape used for
			// attachments.
			if (assetId != null) {
				JSONObject asset = new JSONObject();
				asset.put("id", assetId);
				JSONArray assetArray = new JSONArray();
				assetArray.put(asset);
				woBean.put("assets", assetArray);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred inside setAssetForRequestAdd method");
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether reopen prediction should run for a reply. Any non-technician sender always
	 * gets it, while a technician gets it only when they are the parent request's requester, that
	 * is, when replying to their own request.
	 */
	private boolean isZiaReopenPredictionRequired(DataObject parentDO, Long userID) throws Exception{
		// The user type is compared ignoring case; any type other than Technician, requesters
		// included, goes to the else branch.
		if (ServiceDeskUtil.getInstance().getUserType(userID).equalsIgnoreCase("Technician")) {
			Long requesterID = (Long) parentDO.getFirstValue("WorkOrder", "REQUESTERID");
			if (requesterID.equals(userID)) {
				return true;
			}
			return false;
		} else {
			// Non-technician replies always go through prediction before the reopen setting is
			// applied.
			return true;
		}
	}
}
