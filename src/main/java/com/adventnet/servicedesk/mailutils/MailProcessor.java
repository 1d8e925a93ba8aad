package com.adventnet.servicedesk.mailutils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.ModuleHandler;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailProcessor {
	
	private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

	private static MailProcessor mp = new MailProcessor();

	private static final MailAPI MAIL_API = MailAPI.getInstance();
	private static final ModuleHandler MODULE_HANDLER = ModuleHandler.getInstance();
	
	private MailProcessor() {
		
	}
	public static MailProcessor getInstance() {
		return mp;
	}

	/**
	 * Order matters. The content choice must run before the spam check, which reads htmlContent.
	 * The contact check sets userId and processMailFromNewUser before the mail reaches the module
	 * handler. Every rejection ends in a FetcherException.
	 */
	public void processEMail(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		
		// Clearing existing map in threadlocal before the mail is processed
		clearMailPropertiesInThreadLocal();
		
		logger.log(Level.INFO, "Mail processing starts");

		ProcessMessageHandler pmm = ProcessMessageHandler.getInstance();
		pmm.loadProperties(scheduleBean);

		// Skip the message if From address in the mail is null
		if (this.validateFromAddress(incomingMail.getFromAddress())) {
			if (this.validateExistingContactInfo(incomingMail)) {
				// Pick the content to be used for the mail
				this.processMailContent(incomingMail);

				// Apply mail filters for spam rules.
				if (this.checkSpamFilterMatch(incomingMail)) {
					MODULE_HANDLER.handleMailObject(incomingMail);
				} else {
					// Skip as this message matches with one of our spam filter
					// properties
					String msg = " Mail Filter condition matched. Hence not processing this mail.";
					throw new FetcherException(msg,
							null, false, true, null, 1, 2);

				}
			} else {
				String msg = "Email is received from a new mail id : "+ incomingMail.getFromAddress() +"."
						+ "  Configuration is set as NOT to receive email from new email addresses. Hence, not going to create request for this mail";
				MAIL_API.populateMailLog( msg , null, 2 , 1);
				MAIL_API.notifyNewUserOnMailRejection(incomingMail);
				// The thrown message leaves out the address; only the mail log entry above
				// includes it.
				msg = "Email is received from a new mail id."
						+ "  Configuration is set as NOT to receive email from new email addresses. Hence, not going to create request for this mail";
				throw new FetcherException(msg, null, false,
						false);

			}
		} else {
			// Skip the message as the from address is BLANK
			String str = "From address is empty in the e-mail. <br>"
					+ " Hence request is not getting generated out of the e-mail.";
			throw new FetcherException(str, null, false, true, null,
					1, 2);
		}
	}


	// Clear mail fetching related map in thread local
	private void clearMailPropertiesInThreadLocal() {
		logger.log(Level.FINE,"sdpthreadlocal map entry ::{0}", SDPThreadLocal.get());
		// Removes the bounce flags left by the previous mail handled on this thread, so they don't
		// carry over to this one.
		SDPThreadLocal.get().remove("isBouncedMail");
		SDPThreadLocal.get().remove("bouncedMailSubject");
		logger.log(Level.FINE,"sdpthreadlocal map exit ::{0}", SDPThreadLocal.get());
	}

	/*
	 * Checks if from address is blank, if it is then ignore processing the
	 * message
	 */
	public boolean validateFromAddress(String fromAddress) {
		logger.log(Level.INFO, "validating from address");
		return !MailUtilities.isNullOrEmptyString(fromAddress);
	}

	/*
	 * Validates whether from address already exists in aaacontact info which
	 * means from email id exists for evaluating further actions to export the
	 * mail to module.. If the email id is not yet exists, the determine whether
	 * the mail can be processed or ignored based on the rule added in
	 * configuration parameter.
	 */
	public boolean validateExistingContactInfo(IncomingMail incomingMail) throws FetcherException {
		try {
			// Side effect: the mail's userId is set here, and stays null for an unknown sender.
			incomingMail.userId = MAIL_API.getExistingUserId(incomingMail.getFromAddress());// check for mail id exists
		}
		catch (Exception ex) {
			throw new FetcherException("Exception occurred while getting the user id", ex);
		}
		if (incomingMail.userId != null) {
			return true;// email id exists and it can be processed.
		}
		try {
			// Checks run in this order: the new-user setting, then blocked users, then rejected
			// users. The rejected check applies only when isMSPOrSCP and the unapproved-requester
			// setting are both on.
			if (!MAIL_API.processEmailFromNewUser()) {
				return false; // do not process mail from new users.
			}
			if(MAIL_API.isBlockedUserMail(incomingMail.getFromAddress())) {
				String message="Email is received from a blocked user : "+incomingMail.getFromAddress()+". ";
				logger.log(Level.SEVERE, message);
				return false;// do not process mail from Blocked users.
			}
			//rejected user should be rejected mails if approval is enabled
			if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
				if(MAIL_API.isRejectedUserMail(incomingMail.getFromAddress())) {
					String message="Email is received from a rejected user : "+incomingMail.getFromAddress()+". ";
					logger.log(Level.SEVERE, message);
					return false;// do not process mail from rejected users.
				}
			}
			// Set only after every check passes. A known sender returns earlier with the flag
			// untouched.
			incomingMail.processMailFromNewUser = true;
			return true;// email id does not exist and a rule has been configured to process mail and this can be treated as request from a new user.
		} catch (Exception ex) {
			throw new FetcherException("Exception occurred while checking whether the mail can be processed from new user or not", ex);
		}
	}
	
	public void processMailContent(IncomingMail incomingMail) {
		String htmlMailContentTrimmedString = null;
		String htmlMailContent = incomingMail.htmlContent;

		// If the HTML content has no images and is empty once the tags are
		// stripped, the plain text content is used instead.
		if (htmlMailContent != null) {
			htmlMailContentTrimmedString = StringUtil.getInstance().getUnHTMLTrimmedString(htmlMailContent, 5000);
			htmlMailContentTrimmedString = htmlMailContentTrimmedString.replaceAll("&nbsp;", "");
			htmlMailContentTrimmedString = htmlMailContentTrimmedString.trim();
		}
		// The fallback to plain text is skipped if the HTML contains "<img" or "<embed"
		// (case-sensitive). For example, "<p>&nbsp;</p>" strips to "" and so falls back. If
		// plainTextContent is null, htmlContent becomes null.
		if (htmlMailContent == null || (!htmlMailContent.contains("<img") && !htmlMailContent.contains("<embed")
				&& (htmlMailContentTrimmedString == null || htmlMailContentTrimmedString.equalsIgnoreCase("") || htmlMailContentTrimmedString.equalsIgnoreCase("...")))) {
			htmlMailContent = incomingMail.plainTextContent;
		}
		incomingMail.htmlContent = htmlMailContent;
	}
	
	/*
	 * Checks Spam Filter, if matches in mail filter then return false, else true.
	 */
	public boolean checkSpamFilterMatch(IncomingMail incomingMail) throws FetcherException {
		String htmlMailContent = incomingMail.htmlContent;
		
		try {
			logger.log(Level.INFO, "checking spam filter");
			DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
			// Builds an unsaved request-shaped DataObject only to run the mail filter. Returns
			// true when no filter matches.
			Row woRow = new Row("WorkOrder");
			woRow.set("TITLE", incomingMail.subject);
			
			Row woDesc = new Row("WorkOrderToDescription");
			htmlMailContent = ProblemAndChangeUtil.getInstance().getModifiedDescription(
					htmlMailContent);
			String woDescription = htmlMailContent;
			if (woDescription != null) {
				// The description is capped at 500 characters, while FULLDESCRIPTION keeps the
				// whole modified content.
				woDescription = StringUtil.getInstance()
						.getUnHTMLTrimmedString(woDescription, 500);
			}
			
			woRow.set("DESCRIPTION", woDescription);
			woDesc.set("FULLDESCRIPTION", htmlMailContent);
			woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
			dataObj.addRow(woDesc);
			dataObj.addRow(woRow);

			// Add default contact
			Row contactRow = new Row("AaaContactInfo");
			contactRow.set("EMAILID", incomingMail.getFromAddress());
			dataObj.addRow(contactRow);

			// Add recipient entries to the data object
			RequestMailUtil.getInstance().addWorkOrder_RecipientsEntries(
					incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), dataObj);

			return HdServiceDeskUtil.getInstance().checkMailFilter(dataObj);
		} catch (Exception ex) {
			// Any failure, including a null subject or content, stops the schedule instead of
			// skipping this mail.
			throw new FetcherException("Exception occurred while checking the spam filter. Hence, stopping the mail fetching schedule.", ex);
		}
	}
}
