/*
 * Handles admin requests that customize the requester home page: saving, discarding and publishing
 * a draft widget layout, creating, updating and removing widget entries and HTML snippets,
 * toggling the page header, listing widgets, and loading the customization page. Every handler
 * except getDashboard writes a JSON body straight to the response and returns null. getDashboard
 * instead sets request attributes and forwards to "view". Drafts are saved per user under
 * "ssp_draft", while the published layout under "ssp_published" is saved without a user id. The
 * write handlers that check MDHSettings throw DataAccessException before any permission check when
 * helpdesk DB operations are disallowed.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SelfServiceAction {

	private static Logger logger = Logger.getLogger(SelfServiceAction.class.getName());

	/**
	 * Saves the Requester Listing Widget draft
	 */
	public ActionForward saveDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Any method other than POST gets a 400 status and the AuthError forward, so a draft
		// cannot be changed through a GET link.
		if(!"post".equalsIgnoreCase(request.getMethod())){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		} 
		// Only SDAdmin may save a draft. Other callers fall through to the null return with
		// nothing written to the body.
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if (isAdmin) {
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			// The configuration is stored under this user's id and the "ssp_draft" key. Whatever
			// string saveConfiguration returns is echoed to the client unchanged.
			String dummyVsActualId = SelfServiceUtil.getInstance().saveConfiguration(request, sdUserId, "ssp_draft" , request.getParameter("new_config"));
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize","basic","Update","Save Draft",null);

			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			// The attachment disposition makes the JSON arrive as a file named response.json. The
			// same pattern recurs in the other handlers with their own file names.
			response.setHeader("Content-Disposition", "attachment; filename=response.json");

			pw.println(dummyVsActualId);

			pw.close();
		}
		return null;
	}	

	/**
	 * Discards the Requester Listing Widget draft
	 */
	public ActionForward removeDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!"post".equalsIgnoreCase(request.getMethod())){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		} 
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if (isAdmin) {

			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			// The user's draft is deleted first, and then the published layout is read, so the
			// client gets back the layout that is currently live.
			SelfServiceUtil.getInstance().removeWidgetInfo(sdUserId, "ssp_draft");
			String sspInfo = SelfServiceUtil.getInstance().getWidgetsInfo("ssp_published");

			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize","basic","Update","Remove Draft",null);

			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");

			pw.println(sspInfo);

			pw.close();
		}
		return null;
	}	
	
	/**
	 * Publishes the Requester Listing Widget draft
	 */
	public ActionForward publishDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!"post".equalsIgnoreCase(request.getMethod())){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		} 
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if (isAdmin) {
			SelfServiceUtil ssu = SelfServiceUtil.getInstance();
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			// This overload takes no user id, so the published layout is shared. The draft is
			// removed only after the save, so if saving throws, the draft survives.
			String dummyVsActualId = ssu.saveConfiguration(request,"ssp_published" , request.getParameter("new_config"));
			// Only the publishing user's draft is removed. Drafts saved by other admins stay in
			// place.
			ssu.removeWidgetInfo(sdUserId, "ssp_draft");
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName()+" published configuration to requester home page", "", 2, 2);
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize","basic","Update","Publish",null);

			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");

			pw.println(dummyVsActualId);

			pw.close();
		}
		return null;
	}	
	
	/**
	 * From ZC, creates or updates an external widget entry
	 */
	public ActionForward externalWidgetEntryZC(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String view = "";
		String category = "";
		// In an MDH setup where the thread-local helpdesk id is negative (for example -1), entries
		// go to the "esm_published" view and the ESM audit category. Otherwise they go to the
		// requester home page view.
		if (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() < 0) {
			view ="esm_published";	
			category = "ESM Customization - Advanced";
		}else {
			view ="ssp_published";	
			category = "Requester Homepage - Advanced";
		}
		
		// This check runs before the role check, so even callers without admin roles get the
		// exception on a retired or expired instance.
		if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		// Either SDAdmin or SDOrgAdmin is accepted here, which is broader than the draft handlers
		// that allow only SDAdmin.
		if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")
				|| ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDOrgAdmin")) {
			String dummyId = request.getParameter("dummyId"); 
			String title = request.getParameter("title");       
			String widgetId = request.getParameter("updateId");

			SelfServiceUtil util= SelfServiceUtil.getInstance();
			JSONObject resp;
			String auditInfo;
			String operation;

			// The mere presence of updateId selects an update, so even an empty string is treated
			// as an update. The update passes an empty type argument.
			if(widgetId != null) { // for update
				resp = util.updateWidgetEntryZC(dummyId,title,widgetId,"");
				auditInfo = "File Upload - "+widgetId;
				operation="update";
			}
			else {  // for creation
				resp= util.addWidgetEntryZC(dummyId,title,view);
				// The audit text uses the id created by addWidgetEntryZC. If the result lacks a
				// numeric "widgetId", getLong throws JSONException after the entry already exists.
				auditInfo="File Upload - "+resp.getLong("widgetId");
				operation = "add";
			}
			DashBoardUtil.getInstance().addUserAuditLog("Widget", category, operation, auditInfo,null);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=externalWidgetEntry.json");
			response.setCharacterEncoding("UTF-8");

			PrintWriter pw = response.getWriter();
			pw.println(resp);
			pw.close();
		}
		return null;
	}

	public ActionForward saveHTMlWidgetContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if (isAdmin) {
			String content = request.getParameter("html_content");
			String widgetId = request.getParameter("id");

			// The snippet is saved under a file name built from the current time in milliseconds
			// plus ".html". The returned path then takes the place of the dummy id in the widget
			// entry.
			String filePath = SelfServiceUtil.getInstance().SaveContent(request,content,"ssp_html_snippet",String.valueOf(new Date().getTime())+".html");

			JSONObject respData;
			if(widgetId != null) {// for update
				// An update is tagged with the type "HtmlSnippet", while a creation goes to the
				// "ssp_html_snippet" view. Both use the fixed title "Untitled Widget".
				respData = SelfServiceUtil.getInstance().updateWidgetEntryZC(filePath,"Untitled Widget",widgetId,"HtmlSnippet");
			} else {//for creation
				respData = SelfServiceUtil.getInstance().addWidgetEntryZC(filePath,"Untitled Widget","ssp_html_snippet");
			}
			// The title and url keys are stripped, so the client receives only the remaining
			// fields of the entry result.
			respData.remove("widgetTitle");
			respData.remove("url");

			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=saveHTMlWidgetContent.json");

			pw.println(respData);
			pw.close();
		}
		return null;
	}

	public ActionForward removeHTMlWidgetContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")
				|| ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDOrgAdmin")) {
			String widgetId = request.getParameter("id");
			// A missing id raises an exception rather than returning JSON.
			if(widgetId == null) throw new Exception("widget ID is null");
			JSONObject respData = new JSONObject();
			boolean isDelete = true;

			// Usage is checked only when verifyIsUsed parses as true, case-insensitively. Any
			// other value, or none, skips straight to deletion.
			if(Boolean.parseBoolean(request.getParameter("verifyIsUsed"))) {// verify from whether the widget/RelatedList used in canvas, if so then will not allow to delete
				// Dashboards are matched on their STRUCTURE text using comparator 12 and the
				// pattern widgetsId="<id>", or htmlViewId="<id>" on the next line. For id 42 the
				// pattern is widgetsId="42". Either match blocks deletion.
				Criteria widgetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),"widgetsId=\""+widgetId+"\"",12,false);
				Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),"htmlViewId=\""+widgetId+"\"",12,false);
				String isEsm=request.getParameter("esmDirectory");
				DataObject dobj;
				// With no esmDirectory parameter, CreatorDashboard is checked. When the parameter
				// parses as true, ESM related lists are checked. Any other value runs neither
				// check, and the widget is deleted.
				if(isEsm==null) {
					dobj = DataAccessUtil.getInstance().get("CreatorDashboard",widgetSelectedCri.or(snippetSelectedCri));
					if(dobj.containsTable("CreatorDashboard")) {
						isDelete = false;
					}
				}
				else if (isEsm != null && Boolean.parseBoolean(isEsm)) {

					SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CrmViewComponents"));
					select.addSelectColumn(Column.getColumn("CrmViewComponents", "VIEWCOMPONENTID"));
					select.addSelectColumn(Column.getColumn("CrmViewComponents", "COMPONENTTYPE"));
					select.addSelectColumn(Column.getColumn("CrmViewComponents", "PROPERTIES"));
					// Only view components whose COMPONENTTYPE matches "relatedlist" are loaded,
					// with comparator 0, for the scan below.
					Criteria esmCanvasCri = new Criteria(Column.getColumn("CrmViewComponents", "COMPONENTTYPE"),"relatedlist",0,false);
					select.setCriteria(esmCanvasCri);
					dobj = DataAccessUtil.getInstance().get(select);
					if(dobj.containsTable("CrmViewComponents")) {
						Iterator it = dobj.getRows("CrmViewComponents");
						while(it.hasNext()) {
							Row row = (Row) it.next();
							JSONObject rowObj = row.getAsJSON();
							// Each row's "properties" column holds JSON text whose "id" is
							// compared with "custom_rl_" plus the widget id; for id 42 that is
							// "custom_rl_42". The first match stops the scan. A row without these
							// keys makes getString throw JSONException.
							JSONObject props = new JSONObject(rowObj.getString("properties"));
							String rl = props.getString("id");
							if(rl.equals("custom_rl_"+widgetId)) {
								isDelete = false;
								break;
							}
						}
					}
				}
			}
			// When deletion is blocked, respData stays the empty object, so the client sees only
			// {"isDeleted":false}.
			if(isDelete) {
				respData = SelfServiceUtil.getInstance().deleteWidgetEntryZC(widgetId);
			}
			respData.put("isDeleted",isDelete);
			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=removeHTMlWidgetContent.json");

			pw.println(respData);
			pw.close();
		}
		return null;
	}


	/**
	 * Configure showing header and navigation menu in requester homepage
	 */
	public ActionForward saveHeaderPreferenceZC(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if (isAdmin) {
			String needHeader = request.getParameter("needHeader");
			// The raw parameter is stored as the global config value. The message below reports
			// "enabled" only for the exact string "true".
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_PAGE_HEADER_ENABLED","HOMEPAGE_CONFIG",needHeader);
			// The entry for this helpdesk, keyed by its id as a string, is dropped from
			// zcRequesterHompage so that it cannot keep a value from before the setting changed.
			ServiceDeskUtil.zcRequesterHompage.remove(String.valueOf(MDHThreadLocal.getHelpdesk()));
			String message = "Header & navigation menu "+(needHeader.equals("true")?"enabled":"disabled");
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", "Update", message, null);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requester HomePage", message, "INFO", 2, 2);
			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=saveHeaderPreference.json");
			JSONObject needHead = new JSONObject();
			needHead.put("needHeader", needHeader);
			
			pw.println(needHead);
			pw.close();
		}
		return null;
	}

	public ActionForward getAllwidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDAuthorizationUtil sdUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		// This read-only listing has no POST or DB-operation check. It still needs SDAdmin or
		// SDOrgAdmin.
		if(sdUtil.isUserPermitted(request, "SDAdmin") || sdUtil.isUserPermitted(request, "SDOrgAdmin")) {
			SelfServiceUtil util = SelfServiceUtil.getInstance();
			JSONObject resp = util.fetchWidgets();
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=getAllwidgets.json");
			response.setCharacterEncoding("UTF-8");

			PrintWriter pw = response.getWriter();
			pw.println(resp);
			pw.close();
		}
		return null;
	}
	
	/**
	 * Loads the requester home page customizing page
	 */
	public ActionForward getDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String.valueOf(MDHThreadLocal.getHelpdesk());
		// These attributes are set for every caller, including callers without admin rights.
		request.setAttribute("isNewPage", "true");       
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin) {
			SelfServiceUtil ssu = SelfServiceUtil.getInstance();
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "ssp_draft");
			// The attribute is set to true in advance and reset to false only when the method
			// falls back to the published layout.
			request.setAttribute("isFromDraft", true);
			// A result shorter than three characters, such as "{}" or "[]", counts as no draft, so
			// the shared published layout is shown instead.
			if(widgetDetailsJSONString.length()<3) {
				widgetDetailsJSONString = ssu.getWidgetsInfo("ssp_published");
				request.setAttribute("isFromDraft", false);
			}
			request.setAttribute("widgetDetailsJSON", widgetDetailsJSONString);
		}
		// The method forwards to "view" whatever the caller's role. Non-admins simply get no
		// widgetDetailsJSON attribute.
		return mapping.findForward("view");
	}
}
