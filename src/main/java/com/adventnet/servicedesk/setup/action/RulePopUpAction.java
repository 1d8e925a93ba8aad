/*
 * Resolves what the value input of a rule-criteria popup should show for one selected field code
 * (selVal), and routes the request to the matching view. execute reads selVal plus the element1,
 * element2, from, mode and siteID parameters. It then picks a localized criteria label and usually
 * a map of options; when the code falls in the select ranges, that map is published as the
 * itemArrayList request attribute. The popup name stays "textBox" unless a branch switches it to
 * "selectBox". In "forautoaction" mode the results go into a values map and the ruleDiv forward;
 * otherwise the popup forward's path gets criteria and urlStr appended. getAllCustomFunction fills
 * the option map for custom functions, following the list API's pages.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveRuleUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RulePopUpAction
{
	private static final Logger LOGGER = Logger.getLogger(RulePopUpAction.class.getName());
	/**
	 * Both helpers are filled once by the constructor and reused on every call to execute; sdUtil
	 * serves departments and technicians, and actionUtil resolves a module implementation for
	 * non-request modules.
	 */
	private HdServiceDeskUtil sdUtil = null;
	private ActionExecutionUtil actionUtil = null;
	
	/**
	 * Both getInstance calls run here, so any exception they throw propagates and the action is
	 * not created.
	 */
	public RulePopUpAction() throws Exception
	{
		this.sdUtil = HdServiceDeskUtil.getInstance();
		this.actionUtil = ActionExecutionUtil.getInstance();
	}

	/**
	 * The lookup runs inside one try block and only sets criteria, popup, urlStr and request
	 * attributes. The routing after that block always runs, even when a lookup throws partway
	 * through.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		LOGGER.log(Level.FINE, "Inside RulePopUpAction ......... ");
		RulePopUpForm f = (RulePopUpForm)form;

		String selVal = f.getSelVal();
		LOGGER.log(Level.FINE, " selVal : {0}", selVal);
		String criteria = null;
		// Holds the forward name used at the end; branches switch it to "selectBox" when an option
		// list applies.
		String popup="textBox";
		String critId = (String)request.getParameter("critId");
		String module = (String)request.getParameter("module");
		boolean isArchive = false;
		boolean isTechAutoAssign = false;
		// Only the module branch can change this flag; it is passed to getAsArrayList when the
		// hash map is rendered.
		boolean isSortingNeeded = true;
		boolean showAllSites = false;
		if("true".equals(request.getParameter("isArchive")))
		{
			isArchive = true;
		}
		if("true".equals(request.getParameter("isTechAutoAssign")))
		{
			isTechAutoAssign = true;
		}
		if(isTechAutoAssign || isArchive)
		{
			showAllSites = true;
		}
		String element1 = (String)request.getParameter("element1");
		String element2 = (String)request.getParameter("element2");
		String from = (String)request.getParameter("from");
		String mode = (String)request.getParameter("mode");
		String siteIDStr = (String)request.getParameter("siteID");
		String forBR = (String)request.getParameter("forBR");
		// This flag is one of the conditions for the SLA branch that handles udf_ fields outside
		// forautoaction mode.
		boolean isFromSla = element1 != null && element1.contains("SLADefForm");
		Long siteID=null;
		// The strings "null" and "-1" count as absent. Any other value must parse as a long, and
		// this parse sits outside the try blocks in this method.
		if(siteIDStr != null && !siteIDStr.equals("null") && !siteIDStr.equals("-1"))
		{
			siteID= new Long(siteIDStr);
		}
		else
		{
			// If the default lookup fails, siteID stays null and the site-scoped lookups below
			// receive null.
			try
			{
				siteID= ServiceDeskUtil.getInstance().getDefaultSiteId();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "RulePopUpAction - Unable to get default site id - {0}", e.getMessage());
			}
		}
		// Each value passes through encodeParam, so an absent parameter is sent as the text null.
		// For example, element1 "a b" becomes element1=a+b. urlStr reaches the forward path only
		// when criteria is non-null.
		String urlStr = "&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode);
		LOGGER.log(Level.FINE, " urlStr - {0}", urlStr);
		
		try
		{
			// A null or empty selVal skips all lookups: criteria stays null and popup stays
			// textBox, so the plain textBox forward is returned.
			if(selVal != null && !selVal.equals(""))
			{
				// A non-numeric selVal such as "UDF..." or "custom_function" parses to 0. That
				// skips every numeric branch and lets the string branches below match.
				int selValInt = 0;
				try
				{
					selValInt = (new Integer(selVal)).intValue();
				}
				catch(Exception e)
				{
					selValInt = 0;
				}
				LOGGER.log(Level.FINE, " selValInt : {0}", new Integer(selValInt));
				// Starts as an empty Hashtable, so null keys or values cannot be put into it. Most
				// branches replace it with a returned map, while codes 57 and 73 and
				// custom_function add entries directly.
				Map hash = new Hashtable();
				SDResourceBundle bundle = new SDResourceBundle(request);

				// For a module whose name does not contain "request", the module implementation
				// supplies the values map, the label and the sort flag. The flag is unboxed, so it
				// must be a non-null Boolean. A later numeric branch can still overwrite both map
				// and label; for example, code 102 keeps the module's values and becomes a
				// selectBox through the range check further down.
				if(module != null && !module.contains("request")){	//No i18N
					Map changeObj = this.actionUtil.getModuleImpl(module).getValuesForGivenField(selValInt);
					hash = (Map)changeObj.get("values");
					criteria=(String)changeObj.get("criteria");
					isSortingNeeded=(Boolean)changeObj.get("isSortingNeeded");
				}
				// The two UDF scans below read this vector by position at indexes 1, 3, 5, 7 and
				// 8; the other branches ignore it.
				Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR(MDHSettings.getInstance().getDynamicTableName("Request_Additional_fields_1"));
				// Codes 1 to 5 set only a label and leave the map empty, and the select range
				// check excludes them, so they stay textBox. Codes 58 and 59 behave the same way
				// but also set a request attribute.
				if( (selValInt > 0 && selValInt < 16) || (selValInt >= 49 && selValInt <= 59)){
					if(selValInt == 1){
						criteria = bundle.getString("sdp.admin.rule.addrule.criteria.sender"); 
					}
					else if(selValInt == 2){
						criteria = bundle.getString("sdp.common.mail.to"); 
					}
					else if(selValInt == 3){
						criteria = bundle.getString("sdp.admin.rule.addrule.criteria.cc"); 
					}
					else if(selValInt == 4){
						criteria = bundle.getString("sdp.requests.common.title");  
					}
					else if(selValInt == 5){
						criteria = bundle.getString("sdp.requests.common.desc");  
					}
					else if(selValInt == 6){ 
						// Collects requesters of the user's sites. -1 is appended to the site ids
						// when access is unrestricted or the user holds the
						// ViewRequestsNotInAnySite role.
						Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
						{
							vec.add(new Long("-1"));
						}
						hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
						criteria = bundle.getString("sdp.requests.common.reqname");
					}
					else if(selValInt == 7){
						// Archive rules take departments from the archive configuration; every
						// other caller gets departments scoped to siteID.
						if(!isArchive)
						{
							hash = this.sdUtil.getDepartmentsForSLA(siteID); 
						}
						else
						{
							hash = SDArchiveRuleUtil.getInstance().getDepartmentsForArchiveConfig();
						}
						criteria = bundle.getString("sdp.requests.common.dept"); 
					}
					else if(selValInt == 8){
						hash = AssetUtil.getInstance().getAllAsset();
						criteria = bundle.getString("sdp.helpdesk.common.cis"); 
					}
					else if(selValInt == 9){
						hash =  WorkOrderUtil.getInstance().priorityDefinition();
						criteria = bundle.getString("sdp.requests.common.priority");
					}
					else if(selValInt == 10){
						hash =  WorkOrderUtil.getInstance().categoryDefinition();
						criteria = bundle.getString("sdp.requests.common.category"); 
					}
					else if(selValInt == 11){
						hash =  WorkOrderUtil.getInstance().levelDefinition();
						criteria = bundle.getString("sdp.requests.common.level");  
					}
					else if(selValInt == 12){
						hash =  WorkOrderUtil.getInstance().modeDefinition();
						criteria = bundle.getString("sdp.requests.common.mode");
					}
					else if(selValInt == 13){
						hash =  WorkOrderUtil.getInstance().statusDefinition();
						criteria = bundle.getString("sdp.requests.common.status");
						Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
						// The Cancelled status is removed only for the ruleaction caller, and only
						// when its id was found.
						if("ruleaction".equals(from) && cancelStatusId != null)
						{
							hash.remove(cancelStatusId);
						}
					}
					else if(selValInt == 14){
						// Archive and forautoaction callers see queues of all sites; others see
						// only queues for siteID.
						if(isArchive || "forautoaction".equals(mode))
					    {
					    	hash = QueueUtil.getInstance().getAllQueuesWithSite();
					    }
						else
						{
							hash =  QueueUtil.getInstance().getAllQueues(siteID);
						}
						criteria =  bundle.getString("sdp.requests.common.queue");
					}
					else if(selValInt == 15){	//MSP
						// Technicians of every site are listed for forautoaction; otherwise only
						// those for siteID.
						if("forautoaction".equals(mode))
						{
							hash = this.sdUtil.getAllTechnician();
						}
						else
						{
							hash = this.sdUtil.getAllTechnician(siteID); 
						}
						// An extra entry keyed 200 with the $POINT_OF_CONTACT$ text is added only
						// under isMSPLicense and when from is rulenotification.
						if(ServiceDeskUtil.getInstance().isMSPLicense() && (from !=null && from.equals("rulenotification")))  //No I18N
    				 	   {
    				 		 hash.put(200L, "$POINT_OF_CONTACT$");
    				 		}  
						criteria = bundle.getString("sdp.requests.common.technician");
					}
					else if(selValInt == 49){
						hash =  WorkOrderUtil.getInstance().popupSubCategoryDefinition();
						criteria =  bundle.getString("sdp.common.subcategory"); 
					}
					else if(selValInt == 50){
						criteria =  bundle.getString("sdp.common.item"); 
						hash = WorkOrderUtil.getInstance().popupItemDefinition();
					}
					else if(selValInt == 51){
						criteria = bundle.getString("sdp.itil.common.urgency");
						hash = SDUtil.urgencyDefinition();
					}
					
					else if(selValInt == 52){
						criteria = bundle.getString("sdp.problem.impact"); 
						hash = SDUtil.impactDefinition();
					}
					else if(selValInt == 53)
					{
						criteria = bundle.getString("sdp.requests.common.requesttype");
						hash = SDUtil.requestTypeDefinition();
					}
					else if(selValInt == 54)
					{
						// Under isMSPLicense, the current siteID is put into the map before the
						// map is rebuilt by getSiteHashWithAccountName, so that site appears even
						// if it is not in the active list.
						hash = ServiceDeskUtil.getInstance().getAllActiveSites(); 
						String site = null;
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							if(siteID != null)
							{
								site = ServiceDeskUtil.getInstance().getSiteName(siteID);
								hash.put(siteID,site);
							}
							hash = MSPFactory.getAccountUtil().getSiteHashWithAccountName(hash);
						}
						criteria = bundle.getString("sdp.requests.common.site");
						LOGGER.log(Level.FINE, "site list : {0}", hash);
					}
					else if(selValInt == 55)
					{
						criteria = bundle.getString("sdp.request.serviceaffected");
						hash = (Map)SDUtil.serviceDefinition(null, Boolean.TRUE);
					}
					else if(selValInt == 56){ //No I18N
						Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
						if(!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
						{
							vec.add(new Long("-1")); //No I18N
						}
						hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
						criteria = bundle.getString("sdp.common.obouser"); //No I18N
					}
					else if(selValInt == 57){ 
						criteria = bundle.getString("sdp.admin.requesterDef.vipuser");
						// The two options are keyed by Boolean.TRUE and Boolean.FALSE, with
						// localized yes and no labels.
						hash.put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
						hash.put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
					}
					else if(selValInt == 58){
					    criteria = bundle.getString("sdp.admin.rule.addrule.action.negate.message");
					    // Codes 58 and 59 return no options; the view only receives a flag
					    // attribute and a text input.
					    request.setAttribute("negateAction", "true");
					}
					
					else if(selValInt == 59)
					{
					    criteria = bundle.getString("sdp.request.externalaction.executor.run");
					    request.setAttribute("scriptAction","true");
					}
				}
				else if(ServiceDeskUtil.isMSPOrSCP() && selValInt==201) 
				 {
				   popup = "selectBox";
				   criteria=bundle.getString("sdp.approve.apprstatus");
				   HdServiceDeskUtil.getAsArrayList(ApprovalUtil.getInstance().getApprStatusMap(),request,"itemArrayList"); 
			    }
				else if(selVal.equalsIgnoreCase("custom_function"))
				{
					criteria = bundle.getString("dre.function.run");
					JSONObject listInfo = new JSONObject();
					listInfo.put("start_index", "1");
					listInfo.put("row_count", "100");
					JSONObject searchFields = new JSONObject();
					searchFields.put("module", "request");
					searchFields.put("function_type","customaction");
					searchFields.put("is_active","true");
					listInfo.put("search_fields", searchFields);
					getAllCustomFunction(hash, listInfo);
				}

				else if(selVal.startsWith("UDF")){ 

					LOGGER.log(Level.FINE, " udfVec - {0}", udfVec);

					// The vectors are parallel: entry i of each describes the same field, so
					// selValueVec must hold at least as many entries as aliasVec.
					Vector aliasVec = (Vector)udfVec.get(1);
					Vector columnVec = (Vector)udfVec.get(3);
					Vector fieldTypeVec = (Vector)udfVec.get(5);
					Map colNameVsPickListValues = (Map)udfVec.get(7);
					Vector selValueVec = (Vector)udfVec.get(8);

					LOGGER.log(Level.FINE, " selValInt {0}", new Integer(selValInt));
					for(int i=0;i<aliasVec.size();i++)
					{
						String temp_str = (String)selValueVec.get(i);
						LOGGER.log(Level.FINE, " tempInt {0}", temp_str);
						String fieldType = (String)fieldTypeVec.get(i);
						LOGGER.log(Level.FINE, " fieldType {0}", fieldType);
						// The first entry whose select value equals selVal, ignoring case,
						// supplies the label; the break stops the scan there. If no entry matches,
						// criteria stays null.
						if(temp_str.equalsIgnoreCase(selVal))
						{
							criteria = (String)aliasVec.get(i);
							LOGGER.log(Level.FINE, " criteria {0}", criteria);
							if(fieldType.equals("Pick List") || fieldType.equals("Radio"))
							{
								String colName = (String)columnVec.get(i);
								Vector pickListVec = (Vector)colNameVsPickListValues.get(colName); 
								if(pickListVec != null && pickListVec.size()>0)
								{
									String temp = (String)pickListVec.get(0);   
									// A leading "-" entry is dropped from the shared vector before
									// it is rendered as options.
									if(temp!=null && temp.equals("-"))
									{
										pickListVec.remove(0);
									}
								}

								popup = "selectBox";
								if("forautoaction".equals(mode))
								{
									popup = "textBox";
								}
								if(pickListVec != null && pickListVec.size() >0){
									HdServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
								}
							}
							else if(fieldType.equals("Numeric Field"))
							{
								// A numeric field tells the view to treat the input as long; a
								// decimal field tells it to treat the input as double.
								urlStr = urlStr + "&propType=long" ;
								LOGGER.log(Level.FINE, " urlStr - {0} ", urlStr);
							}
							else if(fieldType.equals("Decimal Field"))
							{
								urlStr = urlStr + "&propType=double"; 
								LOGGER.log(Level.FINE, " urlStr - {0} ", urlStr);
							}

							break;
						}
					}
				}
				else if("forautoaction".equals(mode) && selVal.startsWith("udf_"))
				{
					String[] udfColumns = selVal.split("_");
					if(udfColumns.length == 3)	// third part is the column alias id
					{
						Long columnAliasId = new Long(udfColumns[2]);

						DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
						Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);			//No I18N
						Row udfRow = udfDO.getRow("ColumnAliases", crit);

						if(udfRow != null)
						{
							// FIELD_TYPE must be non-null, since equals is called on it.
							String type = (String)udfRow.get("FIELD_TYPE");		//No I18N
							String tableName = (String)udfRow.get("TABLENAME");	//No I18N
							String columnName = (String)udfRow.get("COLUMNNAME");		//No I18N
							// Options come from UDF_PickListValues for the same table and column,
							// ordered by VALUE_INDEX. The value text serves as both the id and the
							// name of each option.
							if(type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")){		//No I18N
								SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));		//No I18N
								pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));		//No I18N

								Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0);		//No I18N
								plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0));		//No I18N
								pickSQL.setCriteria(plCR);
								pickSQL.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX",true));		//No I18N

								DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);

								LOGGER.log(Level.FINE, "uplvDO - {0}", uplvDO);

								Iterator plRows = uplvDO.getRows("UDF_PickListValues");		//No I18N

								ArrayList optionsList = new ArrayList();
								while(plRows.hasNext()){
									Row plRow = (Row)plRows.next();

									String val = (String)plRow.get("VALUE");	// No I18N

									CommonListForm form1 = new CommonListForm();
									form1.setId(val);
									form1.setName(val);
									optionsList.add(form1);
								}
								request.setAttribute("itemArrayList", optionsList);
								// The options are always published, but the popup becomes a
								// selectBox only when element1 is "3" or "4".
								if("3".equals(element1) || "4".equals(element1))
								{
									popup = "selectBox";
								}
							}
							else
							{
								if(type.equals("Numeric")){		//No I18N
									urlStr = urlStr + "&propType=long" ;
									LOGGER.log(Level.FINE, " urlStr - {0}", urlStr);
								}
								else if(type.equals("Decimal"))		//No I18N
								{
									urlStr = urlStr + "&propType=double"; 
									LOGGER.log(Level.FINE, " urlStr - {0}", urlStr);
								}
							}
						}
					}
					// This scan runs whether or not the alias row was found. A matching Pick List
					// or Radio entry resets popup to textBox, because mode is forautoaction here.
					LOGGER.log(Level.FINE, " udfVec - {0}", udfVec);

					Vector aliasVec = (Vector)udfVec.get(1);
					Vector columnVec = (Vector)udfVec.get(3);
					Vector fieldTypeVec = (Vector)udfVec.get(5);
					Map colNameVsPickListValues = (Map)udfVec.get(7);
					Vector selValueVec = (Vector)udfVec.get(8);

					LOGGER.log(Level.FINE, " selValInt {0}", new Integer(selValInt));
					for(int i=0;i<aliasVec.size();i++)
					{
						String temp_str = (String)selValueVec.get(i);
						LOGGER.log(Level.FINE, " tempInt {0}", temp_str);
						String fieldType = (String)fieldTypeVec.get(i);
						LOGGER.log(Level.FINE, " fieldType {0}", fieldType);
						if(temp_str.equalsIgnoreCase(selVal))
						{
							criteria = (String)aliasVec.get(i);
							LOGGER.log(Level.FINE, " criteria {0}", criteria);
							if(fieldType.equals("Pick List") || fieldType.equals("Radio"))
							{
								String colName = (String)columnVec.get(i);
								Vector pickListVec = (Vector)colNameVsPickListValues.get(colName); 
								if(pickListVec != null && pickListVec.size()>0)
								{
									String temp = (String)pickListVec.get(0);   
									if(temp!=null && temp.equals("-"))
									{
										pickListVec.remove(0);
									}
								}

								popup = "selectBox";
								if("forautoaction".equals(mode))
								{
									popup = "textBox";
								}
								if(pickListVec != null && pickListVec.size() >0){
									HdServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
								}
							}
							else if(fieldType.equals("Numeric Field"))
							{
								urlStr = urlStr + "&propType=long" ;
								LOGGER.log(Level.FINE, " urlStr - {0} ", urlStr);
							}
							else if(fieldType.equals("Decimal Field"))
							{
								urlStr = urlStr + "&propType=double"; 
								LOGGER.log(Level.FINE, " urlStr - {0} ", urlStr);
							}

							break;
						}
					}

				}
				else if(ServiceDeskUtil.isMSPOrSCP() && isFromSla && FeatureConfigurator.IS_REQ_ADD_FIELDS_IN_SLA__ENABLED && selVal.startsWith("udf_"))
				{
					String[] udfColumns = selVal.split("_");
					if(udfColumns.length == 3)	// third part is the column alias id
					{
						Long columnAliasId = new Long(udfColumns[2]);

						DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
						Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);			//No I18N
						Row udfRow = udfDO.getRow("ColumnAliases", crit);

						if(udfRow != null)
						{
							// Here the label comes from the alias row itself rather than from the
							// udfVec scan.
							criteria = udfRow.getString("ALIASNAME");		//No I18N
							String type = (String)udfRow.get("FIELD_TYPE");		//No I18N
							String tableName = (String)udfRow.get("TABLENAME");	//No I18N
							String columnName = (String)udfRow.get("COLUMNNAME");		//No I18N

							// Unlike the forautoaction branch, each option's id is its PickListID
							// and its name is the value text. Options are ordered by PickListID,
							// and any selectable type always gets a selectBox.
							if(RequestUDFUtil.selectableUDFTypes.contains(type))
							{
								SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));		//No I18N
								pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));		//No I18N
								pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));		//No I18N

								Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "TABLENAME"), tableName, 0);		//No I18N
								plCR = plCR.and(new Criteria(Column.getColumn("Request_UDF_PickListValues", "COLUMNNAME"), columnName, 0));		//No I18N
								pickSQL.setCriteria(plCR);
								pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues","PickListID",true));		//No I18N

								DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);

								LOGGER.log(Level.FINE, "uplvDO - {0}", uplvDO);

								Iterator plRows = uplvDO.getRows("Request_UDF_PickListValues");		//No I18N

								ArrayList optionsList = new ArrayList();
								while(plRows.hasNext()){
									Row plRow = (Row)plRows.next();

									String val = (String)plRow.get("VALUE");	// No I18N
									Long id = plRow.getLong("PickListID");	// No I18N

									CommonListForm form1 = new CommonListForm();
									form1.setId(id.toString());
									form1.setName(val);
									optionsList.add(form1);
								}
								request.setAttribute("itemArrayList", optionsList);
								popup = "selectBox";
							}
							else
							{
								if(type.equals("Numeric")){		//No I18N
									urlStr = urlStr + "&propType=long" ;
									LOGGER.log(Level.FINE, " urlStr - {0}", urlStr);
								}
								else if(type.equals("Decimal"))		//No I18N
								{
									urlStr = urlStr + "&propType=double"; 
									LOGGER.log(Level.FINE, " urlStr - {0}", urlStr);
								}
							}
						}
					}
				}
				else if(selValInt == 73){
					DataObject templatesDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
					Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),"Default Service Item" , 1, false);
					cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"), Boolean.FALSE , 0));
					cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"), "INACTIVE" , 1));
					Iterator iter = templatesDO.getRows("RequestTemplate_List",cri);
					while(iter.hasNext()){
						Row row = (Row)iter.next();
						hash.put((Long)row.get("TEMPLATEID"), (String)row.get("TEMPLATENAME"));
					}
					criteria = bundle.getString("sdp.admin.requesttemplate.template");
				}
				// These codes always get a selectBox, even with no options. For example, code 9
				// loads priorities and renders them sorted or unsorted per isSortingNeeded. Codes
				// 101 to 104 get options only from the module branch, and an empty map publishes
				// no itemArrayList.
				if( (selValInt == 73) || (selValInt >= 6 && selValInt <= 15) || (selValInt >= 49 && selValInt <= 57) || (selValInt >= 101 && selValInt <= 104) || selVal.equalsIgnoreCase("custom_function") ){
					popup = "selectBox";
					if(hash.size() >0){
						HdServiceDeskUtil.getAsArrayList(hash,request,"itemArrayList",isSortingNeeded);
					}
				}
				LOGGER.log(Level.FINE, " criteria : {0}", criteria);
			}
		}
		catch(Exception e)
		{
			// The error is logged and execution continues to routing with whatever criteria and
			// popup were set before the failure.
			String message = "Error occured while trying to get "+criteria+"list.";

			LOGGER.log(Level.SEVERE, message, e);
		}
		
		// In this mode urlStr, including any propType suffix, is not passed on; the view reads
		// everything from the values attribute.
		if("forautoaction".equals(mode))
		{
			HashMap attrVals = new HashMap();
			attrVals.put("criteria", criteria);
			attrVals.put("critId", critId);
			attrVals.put("selVal", selVal);
			attrVals.put("element1", element1);
			attrVals.put("element2", element2);
			attrVals.put("from", from);
			attrVals.put("mode", mode);
			attrVals.put("popup", popup);
			
			request.setAttribute("values", attrVals);
			return mapping.findForward("ruleDiv");
		}
		else
		{
			// The forward named by popup must exist in the mapping, since its path is read
			// directly. For example, popup selectBox and criteria "Priority" give the path
			// "<selectBox path>?criteria=Priority&element1=...".
			ActionForward af = mapping.findForward(popup);
			String path = af.getPath();
        	// When criteria is null, urlStr and any propType added to it are not appended.
        	if(criteria != null)
			{
        		try
				{
        			// UTF-8 is a charset every Java platform must support, so the raw fallback
        			// below is not expected to run.
        			path = path+"?criteria="+URLEncoder.encode(criteria, "UTF-8")+urlStr;
				}
				catch(UnsupportedEncodingException use)
				{
					path = path+"?criteria="+criteria+urlStr;
				}
			}

        	// A new forward is built from the extended path; the one looked up from the mapping is
        	// only read.
        	ActionForward newAF = new ActionForward(path);
			return newAF;
		}
	}

	/**
	 * String.valueOf turns a null parameter into the text "null" before encoding. An empty string
	 * is returned only if the encoding is rejected.
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch(UnsupportedEncodingException use)
		{
			return "";
		}
	}

	/**
	 * Puts id to name for every listed function that has both fields. When list_info reports
	 * has_more_rows, it advances start_index by 100 in the same listInfo object and recurses, so
	 * the pages run 1, 101, 201 and so on. A failed status or a missing array ends the walk
	 * without error.
	 */
	private void getAllCustomFunction(Map hash,JSONObject listInfo) throws Exception
	{
		boolean hasMore = false;
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("custom_function", listInfo, null, null, true, false);
		if (apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
			JSONObject responseObject = apiRequest.er.getResultJSON(EntityOperation.GET);
			if (responseObject != null && responseObject.has("custom_functions")) {
				JSONArray cfArr = responseObject.optJSONArray("custom_functions");
				if (cfArr != null) {
					for (int i = 0; i < cfArr.length(); i++) {
						JSONObject cfObject = cfArr.optJSONObject(i);
						if (cfObject != null && cfObject.has("name") && cfObject.has("id")) {
							hash.put(cfObject.optString("id"),cfObject.optString("name"));
						}
					}
					// list_info is dereferenced without a check, so a response that carries
					// custom_functions must also carry list_info.
					hasMore = responseObject.optJSONObject("list_info").optBoolean("has_more_rows");
					if (hasMore)
					{
						listInfo.put("start_index",  listInfo.optInt("start_index") + 100);
						getAllCustomFunction(hash,listInfo);
					}
				}
			}
		}
	}
}
