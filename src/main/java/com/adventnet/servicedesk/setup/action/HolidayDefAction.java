/*
 * Handles the admin holiday screen: it checks the caller's roles and site rights, then adds,
 * updates, loads for editing, or deletes HolidayDefinition rows depending on the "mode" request
 * parameter. execute runs the permission gate first, stores the caller's login details in the
 * session, and only then branches on mode; deletes are passed to deleteHoliday one id at a time.
 * Add, update and delete each write an admin audit history entry and a system log line. When a
 * holiday has no site, the change is also carried to referred sites through AdminOperationalUtil,
 * matched by holiday date.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.HolidayDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request action for holiday definitions; it keeps no per-request state in fields, so one instance
 * can serve many requests.
 */
public class HolidayDefAction
{
	private static final Logger LOGGER = Logger.getLogger(HolidayDefAction.class.getName());
	/**
	 * Always returns either the "AuthError" forward or the "holidaysPage" forward. Outcomes for
	 * the page are passed back through request attributes ("result", "HolidayDetails") and success
	 * or failure messages, not through the forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
		// Only SDAdmin, or SDSiteAdmin when the site-admin permitted settings contain 2, may go
		// further; everyone else gets AuthError before any data is read.
		if (!request.isUserInRole("SDAdmin") && !(request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(2))) 
		{
			return mapping.findForward("AuthError");
		}
		// A site admin must also have rights on the site the request touches; a full SDAdmin who
		// is not also a site admin skips this block.
		if(request.isUserInRole("SDSiteAdmin")) 
		{
			// -1L means no site has been found yet; if it is still -1L after the mode checks, the
			// site check below is skipped.
			Long siteId = -1L;
			if (request.getParameter("mode") != null) 
			{
				String modeForVerifyingAuth = request.getParameter("mode");
				if(modeForVerifyingAuth.equals("edit") || modeForVerifyingAuth.equals("update")) 
				{
					// For edit and update, the site comes from the stored holiday and not from the
					// request, so a site admin cannot reach another site's holiday by naming a
					// different site.
					Long holidayId = Long.valueOf(((HolidayDefForm)form).getItemID());
					siteId = getSiteIdOfHoliday(holidayId);
					if (modeForVerifyingAuth.equals("update")) 
					{
						// An update can move a holiday to another site, so the target site in the
						// request must also be permitted, and a missing or "null" target is
						// refused.
						String targetSiteID = request.getParameter("siteID");
						if (targetSiteID == null || targetSiteID.equals("null")) 
						{
							return mapping.findForward("AuthError");
						}
						if (!SiteUtil.getInstance().isTechRestrictedWithSite(Long.valueOf(targetSiteID), 2)) 
						{
							return mapping.findForward("AuthError");
						}
					}
				}
				else if (modeForVerifyingAuth.equals("delete")) 
				{
					// Every id in a bulk delete is checked; one holiday on a site that is not
					// permitted fails the whole request before anything is deleted.
					String[] holidayIds = request.getParameterValues("holidayID");
					for (String holidayId : holidayIds) 
					{
						Long siteID = getSiteIdOfHoliday(Long.parseLong(holidayId));
						if (!SiteUtil.getInstance().isTechRestrictedWithSite(siteID, 2)) 
						{
							return mapping.findForward("AuthError");
						}
					}
				}
				else if (modeForVerifyingAuth.equals("add")) 
				{
					if (request.getParameter("siteID").equals("null")) 
					{
						return mapping.findForward("AuthError");
					}
					else 
					{
						// For add, the site named in the request is the one checked by the shared
						// test below.
						siteId = Long.valueOf(request.getParameter("siteID"));
					}
				}
			}
			// The check runs whenever a site was found, including a null site read from a holiday
			// without one. Example: mode "edit" on a holiday whose SITEID is 4 checks site 4,
			// while a request with no mode keeps -1L and is not checked here.
			if ((siteId == null || siteId != -1L) && !SiteUtil.getInstance().isTechRestrictedWithSite(siteId, 2)) 
			{
				return mapping.findForward("AuthError");
			}
		}
		StringBuffer holidBuf=new StringBuffer();
		try
		{
			// Copies the login name, user id, account id and user type into the session. Any
			// failure here is only printed, and the request carries on.
			Credential cred = AuthUtil.getUserCredential();
			if (cred != null)
			{
				String loginName = cred.getLoginName();
				long userID = cred.getUserId();
				long acctID = cred.getAccountId();
				HttpSession session = request.getSession();
				session.setAttribute("loginName", loginName);
				session.setAttribute("userID", new Long(userID));
				session.setAttribute("accountID", new Long(acctID));
				ServiceDeskUtil.getInstance().getAllTechnician();

				if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID))))
				{

					session.setAttribute("userType","Technician");
				}
				else
				{
					session.setAttribute("userType","Requester");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The same view is returned for every mode; only the request attributes differ.
		String viewPage = "holidaysPage";
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		String date1 = request.getParameter("date");

		String description = request.getParameter("description");
		String siteID = request.getParameter("siteID");

		// Any value of "isRecurring", even an empty one, counts as true; only a missing parameter
		// gives false.
		boolean isRecurring = false;
		if(request.getParameter("isRecurring")!=null)
		{
			isRecurring = true;
		}
		
		String message = null;
		String status = null;
		String dateID = request.getParameter("itemID");
		 String mode  = request.getParameter("mode");
		if(mode != null)
		{
			// The user's own date format is used both to parse the posted date (add, update) and
			// to format the stored date (edit). This lets a date shown in the edit form be posted
			// back unchanged.
			String defaultFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(MDHUsers.getInstance().getUserId());
			SimpleDateFormat format = new SimpleDateFormat(defaultFormat);
			if("add".equals(mode))
			{
				// Changes are only accepted over POST; a GET with mode=add is treated as an
				// authorisation error.
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					return mapping.findForward("AuthError");
				}
				// Parsing happens before the try, so a malformed date raises a ParseException out
				// of execute instead of setting result "Failure".
				Date date = format.parse(date1);

				try
				{

					
						DataObject hdDO = ResourcesUtil.getInstance().constructDataObject();
						Row hdRow = new Row("HolidayDefinition");
						hdRow.set("HOLIDAYDATE",new java.sql.Date(date.getTime()));
						hdRow.set("DESCRIPTION",description);
						// With no site in the request (missing or the string "null"), the holiday
						// is stored under the default site id.
						if(siteID != null && !(siteID.equals("null")))
						{
							hdRow.set("SITEID",new Long(siteID));
						}
						else
						{
							hdRow.set("SITEID",ServiceDeskUtil.getInstance().getDefaultSiteId());
						}
						hdRow.set("ISRECURRING",new Boolean(isRecurring));
						hdDO.addRow(hdRow);
						// holidBuf collects the text for the system log and is only written after
						// the add succeeds.
						holidBuf.append("Holiday Date: "+(new java.sql.Date(date.getTime()))+",");
						holidBuf.append("Description:"+description+",");
						holidBuf.append("IsRecurring"+isRecurring+",");	
						holidBuf.append("SiteID:"+siteID);	
						// A holiday without a site must not share its date with another one without a site
						if(hdDO.getValue("HolidayDefinition","SITEID",null) == null){
							Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition","SITEID"),null,0);
							nullDup = nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),hdDO.getValue("HolidayDefinition","HOLIDAYDATE",null),0));
							// Any matching row means the date is taken. The thrown
							// DataAccessException goes to the catch below, so nothing is added and
							// result becomes "Failure".
							DataObject test=DataAccessUtil.getInstance().get("HolidayDefinition",nullDup);
							if(test.containsTable("HolidayDefinition")){
								throw new DataAccessException("Duplicate entry for key");
							}
						}
						
				
						
						
						
						// The returned DataObject carries the generated HOLIDAYDEFINITIONID, which
						// the audit entry needs.
						DataObject holidayAdded = ResourcesUtil.getInstance().add(hdDO);
						long holidayDefinitionId = holidayAdded.getRow("HolidayDefinition").getLong("HOLIDAYDEFINITIONID");
						Date holidayDefinitionDate = holidayAdded.getRow("HolidayDefinition").getDate("HOLIDAYDATE");
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
						HashMap<String, Object> paramMap = new HashMap<>();
						paramMap.put("entityId", holidayDefinitionId);
						paramMap.put("module", "holiday");
						paramMap.put("operation", "add");
						paramMap.put("previousValue", "");
						// The audit records an add as an empty previous value and the new date in
						// milliseconds, with an empty field-diff list.
						paramMap.put("currentValue", holidayDefinitionDate.getTime());
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
						
						// Holidays added without a site are copied to the referred sites. The copy
						// is found by date, so every holiday on that date is included.
						if((siteID==null)||"null".equals(siteID)) 
							{
								Criteria crit1 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"),holidayAdded.getFirstValue("HolidayDefinition", "HOLIDAYDATE"),0);
								DataObject dob=AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit1);
								AdminOperationalUtil.getInstance().addConfigToReferedSites(dob,"Holidays",crit1);
							} 
						
						HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.success"));

						request.setAttribute("result","Success");
						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(),"",2,1);
				
				}
				catch (DataAccessException dae)
				{	
					// message is set only for error code -9999; every DataAccessException gives
					// result "Failure" without a failure message being added.
					if(dae.getErrorCode() == -9999)
					{
						message = "Exception Duplicate enrty for the Holiday";
					}
					//Updating sites doesn't happen.
					status = "400";			
					request.setAttribute("result","Failure");
				}
				catch (Exception e)
				{
					//Updating sites doesn't happen.
					request.setAttribute("result","Failure");
					// Any other error is logged, shown to the user and written to the system log
					// with the item id; the referred-site copies are not updated.
					LOGGER.log(Level.SEVERE,"Exception while adding the Holiday :",e);
					HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.failure"), false);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday :"+dateID,e.toString(),1,1);
				}
				
				LOGGER.log(Level.FINE, "going out add operation1 ");
			}
			else if("update".equals(mode))
			{
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					return mapping.findForward("AuthError");
				}

				// As with add, a bad date escapes execute instead of reaching the catch below.
				Date date = format.parse(date1);

				DataAccessUtil dau = DataAccessUtil.getInstance();
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
				sqImpl.addSelectColumn(Column.getColumn(null,"*"));
				sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),dateID,0));
				DataObject holidayDO = dau.get(sqImpl);
				// The copy keeps the values from before the change, so getFieldDifference can
				// compare old and new after the update.
				DataObject holidayOldDO = (DataObject)holidayDO.clone();
				DataObject updt = null;
				DataObject holidayBefUpdateDO = null;
				Criteria crit1 =null;
				Criteria crit2 = null;
				// For a holiday without a site in the request, the stored row is read before the
				// update. Its old date is needed later to find the referred-site copies.
				if(siteID == null || "null".equals(siteID)){
					crit1 = new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),dateID,0);
					holidayBefUpdateDO = AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit1);
				}
				
				try
				{
					
					// If no row has this id, no field is set, but the update call below is still
					// reached.
					if(holidayDO.containsTable("HolidayDefinition"))
					{
						holidayDO.set("HolidayDefinition", "HOLIDAYDATE",new java.sql.Date(date.getTime()));
						holidayDO.set("HolidayDefinition", "DESCRIPTION",description);
						
						if(siteID != null && !(siteID.equals("null"))){
							holidayDO.set("HolidayDefinition", "SITEID",new Long(siteID));
						}
						else{
							holidayDO.set("HolidayDefinition", "SITEID",ServiceDeskUtil.getInstance().getDefaultSiteId());
						}
						holidayDO.set("HolidayDefinition", "ISRECURRING",new Boolean(isRecurring));
					}
					
					// A holiday without a site must not share its date with another one without a site
					if(holidayDO.getValue("HolidayDefinition","SITEID",null) == null){
						Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition","SITEID"),null,0);
							nullDup = nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),holidayDO.getValue("HolidayDefinition","HOLIDAYDATE",null),0));
							// This extra condition on the row's own id keeps the row being edited
							// from being counted as its own duplicate.
							nullDup=nullDup.and(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),holidayDO.getValue("HolidayDefinition","HOLIDAYDEFINITIONID",null),1));
							DataObject test=DataAccessUtil.getInstance().get("HolidayDefinition",nullDup);
							if(test.containsTable("HolidayDefinition")){
								throw new DataAccessException("Duplicate entry for key");
							}
					}
					
					// updt holds the values after the update and is the "new" side of the history
					// diff.
					updt = ResourcesUtil.getInstance().update(holidayDO);


					HashMap<String, Object> paramMap = new HashMap<>();
					paramMap.put("entityId", dateID);
					paramMap.put("module", "holiday");
					paramMap.put("operation", "edit");
					Entity entity = Entity.getByName(((String) paramMap.get("module")));
					DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
					// The handler for the "holiday" entity produces one FieldDiff per changed
					// column.
					List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(holidayOldDO , updt);

					// The holiday date is recorded in the history as milliseconds
					Iterator<FieldDiff> itr = historyDiffValues.iterator();
					Date oldDate = null, newDate = null;
					while (itr.hasNext()) 
					{
						FieldDiff fieldDiff = itr.next();
						String colName = fieldDiff.getFieldOrColName();

						if (!colName.equals("holiday_date"))
						{
							continue;
						}
						// Only the holiday_date diff is rewritten with long milliseconds, the same
						// form used by add and delete. The loop breaks right after changing the
						// list, so the iterator is never advanced after the change.
						oldDate = (Date) fieldDiff.getOldValue();
						newDate = (Date) fieldDiff.getNewValue();
						historyDiffValues.remove(fieldDiff);
						historyDiffValues.add(new FieldDiff("holiday_date", oldDate.getTime(), newDate.getTime()));
						break;
					}

					// No history entry is written when nothing changed.
					if(historyDiffValues != null && historyDiffValues.size() > 0)
					{
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null , paramMap);
					}
					
					// crit1 finds the holiday by id and crit2 finds the old date, so referred
					// sites still holding the previous date can be matched and updated.
					if(holidayBefUpdateDO!=null &&	holidayBefUpdateDO.getValue("HolidayDefinition","SITEID",null)==null) 
						{
							crit2=new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"),holidayBefUpdateDO.getFirstValue("HolidayDefinition", "HOLIDAYDATE"),0);
							AdminOperationalUtil.getInstance().updateReferredSitesSettings(holidayBefUpdateDO,"Holidays",crit1,crit2,null);
						} 
						
						
						
						// The log text uses the values from the request, not the ones stored in
						// the database.
						holidBuf.append("Holiday Id:"+dateID+",");
						holidBuf.append("Holiday Date: "+(new java.sql.Date(date.getTime()))+",");
						
						holidBuf.append("Description:"+description+",");
						holidBuf.append("IsRecurring"+isRecurring+",");	
						holidBuf.append("SiteID:"+siteID);						
						
						HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.success"));
						request.setAttribute("result","Success");
						// The last argument is 2 here, 1 for add and 3 for delete.
						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(),"",2,2);
					}
					
					catch (Exception e)
				{
					//Updating sites doesn't happen.
					request.setAttribute("result","Failure");

					LOGGER.log(Level.SEVERE, "Exception while updating Holiday details :", e);
					HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.failure"), false);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+dateID,e.toString(),1,2);
				}
			

			}
			else if("edit".equals(mode))
			{
				// Builds a small HTML fragment of divs (HID, HDATE, HDESC, HSITE, HISR) that the
				// page reads to fill the edit form.
				StringBuffer buffer = new StringBuffer();

				buffer.append("<div id='HID'>");
				buffer.append(XSSEncoder.getInstance().encodeHTML(dateID));
				buffer.append("</div>");
				DataAccessUtil dau = DataAccessUtil.getInstance();

				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
				sqImpl.addSelectColumn(Column.getColumn(null,"*"));
				sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),dateID,0));
				DataObject holidayDO = dau.get(sqImpl);

				try
				{
					if(holidayDO.containsTable("HolidayDefinition"))
					{
						Row hRow = holidayDO.getRow("HolidayDefinition");
						// Formatted with the same user format that update uses to parse, so the
						// round trip through the form works.
						String dateS = format.format((java.sql.Date)hRow.get("HOLIDAYDATE"));


						buffer.append("<div id='HDATE'>"+dateS+"</div>");


						// Text from the database and the request is HTML-encoded; site id and
						// recurring flag are Long and Boolean values written directly.
						buffer.append("<div id='HDESC'>"+XSSEncoder.getInstance().encodeHTML((String)hRow.get("DESCRIPTION"))+"</div>");

						buffer.append("<div id='HSITE'>"+(Long)hRow.get("SITEID")+"</div>");
						buffer.append("<div id='HISR'>"+(Boolean)hRow.get("ISRECURRING")+"</div>");
						
					}

					// Set even when no row matched, in which case the fragment holds only the HID
					// div.
					request.setAttribute("HolidayDetails",buffer);

				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE,"Exception while fetching the Holiday details :",e);
					HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure"), false);
					// status and message are set here but are not passed on to the request.
					status = "400";
					message = "Fail="+e;

				}

			}
			else if(mode.equals("delete"))
			{
				if(!"post".equalsIgnoreCase(request.getMethod()))
				{
					return mapping.findForward("AuthError");
				}
				// Each id is deleted on its own, and message keeps only the last result. Example:
				// ids 5 and 7, where 5 fails and 7 succeeds, leave message as "Success", while
				// each call still adds its own success or failure message.
				String[]holidays = request.getParameterValues("holidayID");
				for(int i=0;i<holidays.length;i++)
				{
					message = deleteHoliday(request,holidays[i]);
				}
			}
		}
		// Only the reference is replaced; the buffer's text was already used by the log calls
		// above.
		holidBuf=new StringBuffer();
		
		return mapping.findForward(viewPage);
	}

	
	/**
	 * Deletes one holiday by id and returns "Success" or a "Fail :" text. Errors are reported on
	 * the request instead of being thrown, so one bad id does not stop the others in a bulk
	 * delete.
	 */
	private String deleteHoliday(HttpServletRequest request,String id) throws Exception
	{
		String message = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"),new Long(id),0);
			// Read before the delete, because once the row is gone its site and date can no longer
			// be found to clean up referred sites.
			DataObject dob=AdminOperationalUtil.getInstance().getHolidayDefDO(null,crit);

			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
			sqImpl.addSelectColumn(Column.getColumn(null,"*"));
			sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),new Long(id),0));
			DataObject holidayDO = DataAccessUtil.getInstance().get(sqImpl);

			// The old date is kept for the audit entry. If the id matches no row, getRow gives
			// nothing and the call fails, and the general catch reports it.
			Date oldDate = holidayDO.getRow("HolidayDefinition").getDate("HOLIDAYDATE");

			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID"),new Long(id),0));
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			HashMap<String, Object> paramMap = new HashMap<>();
			paramMap.put("entityId", new Long(id));
			paramMap.put("module", "holiday");
			paramMap.put("operation", "delete");
			paramMap.put("previousValue", oldDate.getTime());
			paramMap.put("currentValue", "");
			// A delete is audited as the old date in milliseconds with an empty current value.
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
			// Only a holiday without a site has copies on referred sites; they are removed by
			// matching its date.
			if(dob.getFirstValue("HolidayDefinition", "SITEID")==null) 
				{
					crit=new Criteria(Column.getColumn("HolidayDefinition","HOLIDAYDATE"),dob.getFirstValue("HolidayDefinition","HOLIDAYDATE"),0);
					AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"Holidays");
				} 
			HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.deleteholiday.success"));

			message = "Success";
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Deleted the Holiday :"+id,"",2,3);
		}
		catch (DataAccessException dae)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting Holiday : ", dae);
			// Maps error keys to localised messages. handleException picks one using the error
			// code, with Default_Message as the fallback key.
			Hashtable ht = new Hashtable();
			ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.nodata"));
			ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.referenced"));
			ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"));
			HdServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
			message = "Fail :"+dae;
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting Holiday : ", e);
			// Unlike the DataAccessException path, this one also writes a system log entry.
			HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"), true);
			message = "Fail :"+e;
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+id,e.toString(),1,3);
		}
		return message;
	}
	/**
	 * Returns the SITEID of one holiday, which may be null for a holiday without a site. An id
	 * with no matching row throws, which stops the permission check in execute.
	 */
	public Long getSiteIdOfHoliday(Long holidayId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
		sql.addSelectColumn(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"));
		sql.addSelectColumn(Column.getColumn("HolidayDefinition", "SITEID"));
		sql.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), holidayId, 0));
		DataObject holidayDO = DataAccessUtil.getInstance().get(sql);
		Row holidayRow = holidayDO.getRow("HolidayDefinition");
		if (holidayRow != null) {
			return ((Long) holidayRow.get("SITEID"));
		}
		throw new Exception("Invalid Input Passed");
	}
	
}
