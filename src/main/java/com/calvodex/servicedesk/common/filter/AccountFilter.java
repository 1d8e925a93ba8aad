/*
 * Servlet filter that, under an MSP license, chooses the account each request runs in, stores it
 * in a thread-local for the rest of the chain and clears it afterwards. Non-requester users pick
 * the account by ACCOUNTID parameter, header or, outside pure REST calls, cookie; requesters are
 * bound to their own requester account. The request proceeds when the ID is 0, the user is
 * authorized for it, or skipAccountFilterValidation lets an MSP-organization user through certain
 * API paths; otherwise it is redirected to an error page. Without an MSP license the request
 * passes straight on.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AccountFilter implements Filter {
	private static Logger logger = Logger.getLogger(AccountFilter.class
			.getName());
	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httprequest = (HttpServletRequest) request;
		HttpServletResponse httpresponse = (HttpServletResponse) response;

		Long userId = null;
		// "0" is the fallback account for anonymous calls and anything unresolved.
		String accId = "0";
		String requestURI = null;
		Long userAccountID  = null;
		boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
		if (ServiceDeskUtil.isMSPLicense()) {
			try {
				userId = ServiceDeskUtil.getInstance().getUserId();
				requestURI = httprequest.getRequestURI();
				userAccountID = userId == null ? null : MSPFactory.getAccountUtil().getRequesterAccount(userId);
				logger.info("Default accId value is used for Non-login APIs");
				// With no logged-in user the default "0" is kept.
				if (userId == null) {
				} else if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
					if (httprequest.getParameter("ACCOUNTID") != null) {
						accId = httprequest.getParameter("ACCOUNTID");
					} else if (httprequest.getHeader("ACCOUNTID") != null) {
						accId = httprequest.getHeader("ACCOUNTID");
					} else if(! isRestAPIcall){
						accId = getCookieValue(httprequest, "ACCOUNTID");
					}
				} else {
					try {
						// Requesters on project associated_changes or associated_requests paths
						// keep "0"; other requester calls use their own account.
						if ((requestURI != null)
								&& (requestURI.startsWith("/api/v3/projects"))
								&& ((requestURI.indexOf("associated_changes") > 0) 
										|| (requestURI.indexOf("associated_requests") > 0))) {

						} else {
							 accId = String.valueOf(userAccountID);
						}
					} catch (Exception ex) {
						accId = "0";
					}
				}
				// A null or blank value, such as an absent cookie, is normalized to "0".
				if ((accId == null) || ("".equals(accId))) {
					accId = "0";
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while setting accountid in threadlocal {0}",e);
			} finally {
				// Runs in finally, so even after an exception above the resolved accId is still
				// validated; "0" short-circuits before the authorization lookup.
				if (("0".equals(accId))
						|| (MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accId))
						|| skipAccountFilterValidation(userAccountID, requestURI, httprequest)) {
					AccountThreadLocal.setAccountId(Long.valueOf(accId));
					if(! isRestAPIcall){
						// A session cookie (max age -1) on path "/" remembers the chosen account
						// for later browser calls that fall back to it.
						Cookie cookie = new Cookie("ACCOUNTID", AccountThreadLocal.getAccountId().toString());
						cookie.setPath("/");
						cookie.setMaxAge(-1);
						httpresponse.addCookie(cookie);
					}

					logger.log(Level.INFO, "ACCOUNTID :" + AccountThreadLocal.getAccountId());
					try {
						chain.doFilter(request, response);
					} finally {
						// Cleared in finally so a reused thread never carries this account into
						// another request.
						AccountThreadLocal.remove();
					}
				} else {
					httpresponse.sendRedirect("/jsp/AuthError.jsp");
				}
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Returns the first cookie with the given name whose value is not the literal "undefined", or
	 * null.
	 */
	private String getCookieValue(HttpServletRequest request,String cookieName) {
		String ans = null;
		if ((request != null) && (cookieName != null)) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie obj : cookies) {
					if ((cookieName.equals(obj.getName()))
							&& (!"undefined".equals(obj.getValue()))) {
						return obj.getValue();
					}
				}
			}
		}
		return ans;
	}

	public void init(FilterConfig filterConfig) throws ServletException {

	}

	/**
	 * Both patterns are used with matches(), so the whole URI must fit: "/api/v3/projects/5"
	 * passes, while the worklog pattern allows only /api/v3/worklogs, /summary and /metainfo.
	 */
	private static final Pattern AUTH_EXCLUSION_PATTERN = Pattern.compile("/api/v3/(projects|changes|operational_hours|holidays|chats|user_notifications|personalizations|backup_approvers/backup_user).*");
	private static final Pattern WORKLOG_EXCLUSION_PATTERN = Pattern.compile("/api/v3/worklogs(/(summary|metainfo))?");
	/**
	 * Only a user whose requester account equals the MSP organization can skip validation; a null
	 * account never does. Worklog paths also need input_data JSON whose "for" is projectTimesheet
	 * or milestoneTimesheet, ignoring case. Bad JSON or other exceptions are logged at FINE and
	 * give false.
	 */
	private boolean skipAccountFilterValidation(Long userAccountID, String requestURI,HttpServletRequest request) {
		try {
			if(!MSPFactory.getAccountUtil().getMSPOrganization().equals(userAccountID)) {
				return false;
			}
			if(AUTH_EXCLUSION_PATTERN.matcher(requestURI).matches()) {
				return true;
			}
			else if(WORKLOG_EXCLUSION_PATTERN.matcher(requestURI).matches()) {
				String inputData = request.getParameter("input_data");
				if(inputData == null) {
					return false;
				}
				String forAttrValue = new JSONObject(inputData).optString("for", null);
				if("projectTimesheet".equalsIgnoreCase(forAttrValue) || "milestoneTimesheet".equalsIgnoreCase(forAttrValue)) {
					return true;
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.FINE, "Exception in skipAccountFilterValidation\n", ex);
		}
		return false;
	}
}
