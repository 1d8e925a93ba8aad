/*
 * Builds the JSON parts of a request's summary view: counts of tasks, notes, links, dependencies
 * and purchase records, the linked requests, the associated change, problem and project, and the
 * asset list with remote-control options. Callers pass a work order id and often a personality
 * DataObject whose WorkOrder and WorkOrderStates rows carry Boolean flags; hasEntity reads those
 * flags so that a lookup runs only when its flag is set. Several methods write their result under
 * a fixed key into a JSONObject the caller supplies. What is shown depends on the user type,
 * enabled modules and roles, read through a ServiceDeskUtil kept in a static field. For
 * non-technicians, a change is exposed only after isUserAllowedToViewChange confirms the user is
 * associated with it.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSummaryUtil
{
	/**
	 * Lazily filled by getInstance; because it starts null, the first call creates the shared
	 * instance.
	 */
	private static RequestSummaryUtil reqSummaryUtil=null;
	/**
	 * Shared by every instance and assigned by the constructor, so each new RequestSummaryUtil
	 * overwrites it. populateRequestSummary and getWOAssociatedChanges read it without refreshing
	 * it first.
	 */
	private static ServiceDeskUtil sdUtil=null;
	private static Logger logger = Logger.getLogger(RequestSummaryUtil.class.getName());
    
	/**
	 * Keys written into the "request_summary" object. A key is present only when its count was
	 * computed for the user's type and roles, so consumers should read these keys as optional.
	 */
	public static final String TASK_COMPLETED_COUNT = "task_completed_count";
	public static final String TASK_TOTAL_COUNT = "task_total_count";
	public static final String PURCHASE_ORDER_COUNT = "purchase_order_count";
	public static final String PURCHASE_REQUEST_COUNT = "purchase_request_count";
	public static final String LINK_REQUEST_COUNT = "link_request_count";
	public static final String NOTE_COUNT = "note_count";
	public static final String DEPENDENCY_COUNT = "dependency_count";

	/**
	 * Builds the instance on the first call and returns that same object afterwards; building it
	 * also sets sdUtil.
	 */
	public static RequestSummaryUtil getInstance() throws Exception
	{
		if(reqSummaryUtil==null)
		{
			reqSummaryUtil=new RequestSummaryUtil();
		}
		return reqSummaryUtil;
	}
    
	public RequestSummaryUtil() throws Exception 
	{
		sdUtil =  ServiceDeskUtil.getInstance();
	}
    
	/**
	 * Technicians get task, linked-request, note and dependency counts, with notes counted using
	 * getAll=true. Purchase counts are added only when the personality's IS_CATALOG_TEMPLATE flag
	 * is set, the Purchase module is enabled and the user holds the matching view role. Any other
	 * user type gets only the note count, with getAll=false. The object is always stored under
	 * "request_summary", even when the note count is its only entry.
	 */
	public void populateRequestSummary(Long woID, JSONObject resultJson, DataObject personalityDO) throws Exception
	{
		JSONObject reqSummaryJson = new JSONObject();
		if("Technician".equals(sdUtil.getUserType()))
		{
			JSONObject tasksJSON = getAssociatedTasksCount(woID);
			// optInt returns 0 when "completedTasks" or "allTasks" is absent from the task
			// summary, so a missing key reads as zero tasks.
			reqSummaryJson.put(TASK_COMPLETED_COUNT, tasksJSON.optInt("completedTasks"));
			reqSummaryJson.put(TASK_TOTAL_COUNT, tasksJSON.optInt("allTasks"));
			reqSummaryJson.put(LINK_REQUEST_COUNT, getLinkedRequestCount(woID));
			reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID, true));
			reqSummaryJson.put(DEPENDENCY_COUNT, getDependencyCount(woID));
			if(hasEntity("IS_CATALOG_TEMPLATE", personalityDO, "WorkOrder"))
			{
				if(sdUtil.isModuleEnabled("Purchase"))
				{
					if(sdUtil.isUserContainsRole("ViewPR"))
					{
						reqSummaryJson.put(PURCHASE_REQUEST_COUNT, getAssociatedPRCount(woID));
					}
					if(sdUtil.isUserContainsRole("ViewPurchaseOrder"))
					{
						reqSummaryJson.put(PURCHASE_ORDER_COUNT, getAssociatedPOCount(woID));
					}
				}
			}
		}
		else
		{
			reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID, false));
		}
		resultJson.put("request_summary", reqSummaryJson);
	}
	
	public JSONObject getAssociatedTasksCount(Long woID) throws Exception
	{
		JSONObject taskCntJson = new JSONObject();
		taskCntJson = TaskSummaryUtils.getInstance().getTaskCntAsJson(woID,"request");
		return taskCntJson;
	}
	
	/**
	 * The PO map carries a "purchaseStatus" entry next to the purchase orders. That entry is
	 * removed before counting: a map holding two purchase orders plus "purchaseStatus" yields 2,
	 * not 3.
	 */
	public int getAssociatedPOCount(Long woID) throws Exception
	{
		int poCnt = 0;
		Map poMap = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
		poMap.remove("purchaseStatus");
		poCnt = poMap.size();
		return poCnt;
	}
	
	public int getAssociatedPRCount(Long woID) throws Exception
	{
		int prCnt = 0;
        prCnt = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);
		return prCnt;
	}
	
	public int getLinkedRequestCount(Long woID) throws Exception
	{
		int linkedReqCnt = 0;
		linkedReqCnt = WorkOrderUtil.getInstance().getLinkedRequestCount(woID);
		return linkedReqCnt;
	}
	
    /**
     * Returns the size of the collection that getWONotes gives back. The getAll flag is passed
     * straight through; populateRequestSummary sets it to true for technicians and false for other
     * users.
     */
    public int getAssociatedNotesCount(Long woID, Boolean getAll) throws Exception
	{
		int noteCnt = WorkOrderUtil.getInstance().getWONotes(woID, getAll).size();
		return noteCnt;
	}
	
	public int getDependencyCount(Long woID) throws Exception
	{
		int dependencyCnt=0;
		dependencyCnt=RequestDependencyUtil.getInstance().getReqDependencyCnt(woID);
		return dependencyCnt;
	}
    
	/**
	 * Always writes "link_requests"; the array is empty when the HASLINKEDREQUEST flag on
	 * WorkOrderStates is not set or the query returns no model. Each element has the shape
	 * {"linked_request":{"id","subject"},"comments"}.
	 */
	public void getLinkedRequestsDetails(Long woId,DataObject personalityDO,JSONObject resultJson) throws Exception
	{
	 JSONArray linkReqArray = new JSONArray();
     JSONObject linkReq = new JSONObject();
     JSONObject linkedReq = new JSONObject();
     if(hasEntity("HASLINKEDREQUEST", personalityDO,"WorkOrderStates"))
     {
    	SelectQuery sqlImpl = WorkOrderUtil.getInstance().getBaseSelectQueryForRequest();
    	// The base request query's own criteria are kept by AND-ing them onto the linked-id
    	// condition, so any restrictions the base query applies still hold.
    	Criteria c=sqlImpl.getCriteria();

        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
	    sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
	    sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
	    sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
	    // The loop reads cells by position, so it depends on the column order of this model.
	    // Changing the addSelectColumn calls above changes which value lands in id, comments and
	    // subject.
	    CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
	    ArrayList al = new ArrayList();
       if(model!=null)
       {
           int count = model.getRowCount();
           for(int i=0; i<count; i++)
           {
            linkedReq = new JSONObject();
            linkReq = new JSONObject();
            Long id = (Long)model.getValueAt(i,0);
            String subject  = (String) model.getValueAt(i,2);
            String comments  = (String) model.getValueAt(i,1);
            al.add(id);
             linkedReq.put("id",id);
             linkedReq.put("subject",subject);
             linkReq.put("linked_request", linkedReq);
             linkReq.put("comments",comments);
             linkReqArray.put(linkReq);
           }
        }
		}
	   resultJson.put("link_requests",linkReqArray);
 	}
	 
	/**
	 * A module of "causedbychange" (any case) selects the HASCAUSEDBYCHANGE flag; any other value
	 * uses HASCHANGE. Returns {} when there is no match, or {"change":{"id","title"}} when the
	 * change DataObject has a ChangeDetails row.
	 */
	public JSONObject getWOAssociatedChange(String woID,String module,DataObject personalityDO) throws Exception
	{
		JSONObject woAssociatedChange = new JSONObject();
		JSONObject changeDetails = new JSONObject();
	    // Starts from a newly constructed DataObject, so constructAssociationsJSON still has an
	    // object to inspect when the flag is off.
	    DataObject chgDO = DataAccessUtil.getInstance().constructDataObject();
		String columnName = "HASCHANGE"; 
		if("causedbychange".equalsIgnoreCase(module))
		{
			columnName = "HASCAUSEDBYCHANGE";
		}
		if(hasEntity(columnName, personalityDO,"WorkOrder"))
		{
		 chgDO = AccessTheChange.getInstance().getChangeDOforWOID(woID,module);
		}
		constructAssociationsJSON(chgDO, "ChangeDetails", "CHANGEID", changeDetails);
		if(changeDetails.length()>0)
		{
			woAssociatedChange.put("change",changeDetails);
		}
		return woAssociatedChange;
	}

	/**
	 * Writes "problem" as {} when the HASPROBLEM flag is unset or no Problem row matches;
	 * otherwise it wraps the id and title under an inner "problem" key.
	 */
	public void getWOAssociatedProblem(Long woID,String module,DataObject personalityDO,JSONObject resultJson) throws Exception
	{
		JSONObject woAssociatedProblem = new JSONObject();
		if(hasEntity("HASPROBLEM", personalityDO,"WorkOrder"))
		{
			JSONObject problemDetails = new JSONObject();
			DataObject prblmDO = getAssociatedDOforWOID(woID,module);
			constructAssociationsJSON(prblmDO, "Problem", "PROBLEMID", problemDetails);
			if(problemDetails.length()>0)
			{
				woAssociatedProblem.put("problem",problemDetails);
			}
		}
		resultJson.put("problem",woAssociatedProblem);
	}
	
	/**
	 * Works the same way as the problem variant, using the HASPROJECT flag and ProjectDetails
	 * rows, and writes under "project".
	 */
	public void getWOAssociatedProject(Long woID,String module,DataObject personalityDO,JSONObject resultJson) throws Exception
	{
		JSONObject woAssociatedProject = new JSONObject();
		if(hasEntity("HASPROJECT",personalityDO, "WorkOrder"))
		{
			JSONObject projectDetails = new JSONObject();
			DataObject projDO = getAssociatedDOforWOID(woID,module);
			constructAssociationsJSON(projDO, "ProjectDetails", "PROJECTID", projectDetails);
			if(projectDetails.length()>0)
			{
				woAssociatedProject.put("project",projectDetails);
			}
		}
		resultJson.put("project",woAssociatedProject);
	}

	/**
	 * Re-reads ServiceDeskUtil into the shared static field before checking the user type.
	 * Technicians get both change kinds when the change module and the ViewChanges role allow it.
	 * They get the problem only for requests that are not service requests, and the project only
	 * when the projects tab is viewable. All results go under "request_associations".
	 */
	public void getWOAssociation(String woID,JSONObject resultJson,DataObject personalityDO) throws Exception
	{
		sdUtil =  ServiceDeskUtil.getInstance();
		String utype = sdUtil.getUserType();
	    JSONObject woAssociations = new JSONObject();
		if("Technician".equals(utype))
		{
			if(sdUtil.isModuleEnabled("ChangeModule") && sdUtil.isUserContainsRole("ViewChanges"))
			{
				woAssociations.put("request_initiated_change",getWOAssociatedChange(woID,"change",personalityDO));
                woAssociations.put("request_caused_by_change",getWOAssociatedChange(woID,"causedbychange",personalityDO));
			}
			if(!ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(woID)) && sdUtil.isModuleEnabled("ProblemModule") && sdUtil.isUserContainsRole("ViewProblems"))
			{
				getWOAssociatedProblem(Long.valueOf(woID),"problem",personalityDO,woAssociations);
			}
			if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())
			{
				getWOAssociatedProject(Long.valueOf(woID),"project",personalityDO,woAssociations);
			}
		}
		else
		{
		    // Requesters only see changes they are associated with
		    if(sdUtil.isModuleEnabled("ChangeModule"))
		    {
		    	JSONObject changeJson = getWOAssociatedChange(woID,"change",personalityDO);
		    	JSONObject causedChangeJson = getWOAssociatedChange(woID,"causedbychange",personalityDO);
		        if(changeJson!=null){
		            // The change id comes from the nested "change" object. An empty result has no
		            // id, so the permission check is skipped and the key is not added.
		            Object changeId = parseChangeJson(changeJson);
		            if(changeId!=null && isUserAllowedToViewChange(changeId)){
		            woAssociations.put("request_initiated_change",changeJson);
		            }
		        }
		        if(causedChangeJson!=null){
		            Object changeId = parseChangeJson(causedChangeJson);
		            if(changeId!=null && isUserAllowedToViewChange(changeId)){
		            woAssociations.put("request_caused_by_change",causedChangeJson);
		            }
		        }
		    }
		    // Requesters see the project only when both the projects-tab permission and the
		    // requester-visibility setting allow it; technicians need only the first.
		    if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && sdUtil.showProjAssociationtoRequester())
		    {
		    	getWOAssociatedProject(Long.valueOf(woID),"project",personalityDO,woAssociations);
		    }
		}
        resultJson.put("request_associations",woAssociations);
	}

	/**
	 * The module value picks the lookup: "request_initiated_change" uses the initiated change, and
	 * anything else uses the caused-by change. The same value is also the output key. Technicians
	 * receive the result without an association check.
	 */
	public void getWOAssociatedChanges(String woID,String module,JSONObject resultJson,DataObject personalityDO) throws SDPAPIException, Exception
	{
		String utype = sdUtil.getUserType();
		JSONObject changeJson = new JSONObject();
		if("request_initiated_change".equals(module))
		{
		    changeJson = getWOAssociatedChange(woID,"change",personalityDO);	
		}
		else
		{
		    changeJson = getWOAssociatedChange(woID,"causedbychange",personalityDO);			
		}
		if("Technician".equalsIgnoreCase(utype))
		{
			resultJson.put(module,changeJson);
		}
		else 
		{
            // getWOAssociatedChange never returns null; with no associated change, changeId is
            // null and the empty object is written without a permission check.
            if(changeJson != null){
            Object changeId = parseChangeJson(changeJson);
            String errorMessage = "api.validation.unauthorised";
            if(changeId != null && !isUserAllowedToViewChange(changeId)){
                // A non-technician asking for a change they are not associated with gets an
                // exception built from the "api.validation.unauthorised" message key, and nothing
                // is written to resultJson.
                throw MessageUtil.getInstance().constructSDException(errorMessage);
            }
            resultJson.put(module,changeJson);
            }
		}
	}

	 /**
	  * With the default module this selects Problem joined to ProblemToIncidentMapping on
	  * PROBLEMID. A "project" module (any case) switches to ProjectDetails joined to WOToProjects
	  * on PROJECTID. In both cases rows are filtered by the mapping table's WORKORDERID and all
	  * columns of both tables are fetched.
	  */
	 public DataObject getAssociatedDOforWOID(Long workorderId, String module) throws Exception 
	 {
		String tableName = "Problem";
		String pkColName = "PROBLEMID";
		String mapTableName = "ProblemToIncidentMapping";
		String mapColName = "PROBLEMID";
		if("project".equalsIgnoreCase(module))
		{
			tableName = "ProjectDetails";
			pkColName = "PROJECTID";
			mapTableName = "WOToProjects";
			mapColName = "PROJECTID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		String[] pkCol = {pkColName};
		sql.addSelectColumn(Column.getColumn(mapTableName, "*"));
		sql.addJoin(new Join(tableName, mapTableName, pkCol, new String[]{mapColName}, 1));
		Criteria crit = new Criteria(Column.getColumn(mapTableName, "WORKORDERID"), workorderId, 0);
		sql.setCriteria(crit);
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);
		return dataObject;
	}
	
	/**
	 * Returns false when the personality lacks the table or the column value is null; otherwise it
	 * returns the stored Boolean. For example, a WorkOrder row with HASPROBLEM=true yields true,
	 * and a missing WorkOrderStates table yields false.
	 */
	public Boolean hasEntity(String entity, DataObject personalityDO,String tableName) throws Exception
    {
    	Boolean hasEntity = false;
	    if(personalityDO.containsTable(tableName))
		{
		    Row woRow = personalityDO.getRow(tableName);
		    if(woRow.get(entity) != null)
		    {
			   hasEntity = (Boolean)woRow.get(entity);
		    }
		}
		return hasEntity;
	 }

	 /**
	  * Copies the id and TITLE of the first row of the named table into resultJson. The object is
	  * left untouched when the table or row is missing, which is why callers test length()>0
	  * before nesting it.
	  */
	 private void constructAssociationsJSON(DataObject assoDO,String tableName,String colName,JSONObject resultJson) throws Exception
	 {
		if(assoDO.containsTable(tableName))
		{
			Row associatedRow  = assoDO.getFirstRow(tableName);
		    if(associatedRow != null)
		    {
		        resultJson.put("id", (Long) associatedRow.get(colName));
		        resultJson.put("title",associatedRow.get("TITLE").toString());
		    }
		}
	}
	 
	 /**
	  * Asks AccessTheChange about a one-element list for the current user. The result is true only
	  * when the returned map has an entry for this id whose value is TRUE. The Long cast matches
	  * the ids that constructAssociationsJSON stores.
	  */
	 public Boolean isUserAllowedToViewChange(Object changeId) throws Exception
     {
        Boolean isUserAllowed = false; 
        ArrayList<Long> changeArrays = new ArrayList<>();
        changeArrays.add((Long)changeId);
        HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeArrays,ServiceDeskUtil.getInstance().getUserId());
        if(permissionCheck != null && !permissionCheck.isEmpty() && permissionCheck.containsKey(changeId) && (Boolean)permissionCheck.get(changeId))
        {
            isUserAllowed = true;
        }
        return isUserAllowed;
     }
	 /**
	  * Returns the "id" inside the nested "change" object, or null when either is absent, as
	  * happens for the {} result of getWOAssociatedChange.
	  */
	 public Object parseChangeJson(JSONObject changeDetails)throws Exception {
	        JSONObject changeJson = null;
	        Object changeId = null;
	        changeJson = changeDetails.optJSONObject("change");
	        if(changeJson!=null && changeJson.opt("id")!=null){
	            changeId = changeJson.opt("id");
	        }
	        return changeId;
	    }
	 
	 /**
	  * The User-Agent header is passed to the asset lookup. Returns {} when the Assets module is
	  * disabled; otherwise "asset_list" is always present, even when empty. "toolsAllowed" is
	  * added only when at least one asset exists and the UEM integration is active.
	  */
	 public JSONObject getAssetDetails(HttpServletRequest request,Long woID) throws Exception {
		 String clientOS = request.getHeader("User-Agent");
		 JSONObject assetJson = new JSONObject();
		 String userType = ServiceDeskUtil.getInstance().getUserType();
		 Boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		  if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
	        {
	            JSONArray assetList = new JSONArray();
	            ArrayList<HashMap<String,Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(woID, clientOS);

	            if(ciList!=null && !ciList.isEmpty())
		    {
		    	for(HashMap<String,Object> itrObj : ciList) 
		    	{
		    	    JSONObject assetObj = new JSONObject();
		    	    String ciName = itrObj.get("ASSETNAME").toString();
		    		assetObj.put("name",ciName);
		    		Boolean isAssetActive = (Boolean)itrObj.get("ISACTIVE");
		    		// Every asset gets its name, but id, resource_id and remote options are added
		    		// only for an active asset viewed by a technician holding ViewInventoryWS.
		    		if(isAssetActive && userType.equalsIgnoreCase("Technician") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
		    		{
		    		      Long resourceId = (Long) itrObj.get("RESOURCEID");
			    		  assetObj.put("id", resourceId);
			    		  assetObj.put("resource_id",resourceId);
			    		  if((Boolean)itrObj.get("ISREMOTEENABLED"))
				    		  {
				    			  ArrayList rdsList = (ArrayList) itrObj.get("rdsOptions");
				    			  
				    			  
				    			  if(rdsList != null && !rdsList.isEmpty()) {
				    				  JSONArray rdsOptions = new JSONArray();
				    				  for(int rdsItr=0;rdsItr<rdsList.size();rdsItr++) {
				    					  	// Each list element is a Hashtable from a Long option
				    					  	// id to Properties holding "name" and "dispName".
				    					  	// Every entry in it becomes one rdsOption object.
				    					  	Hashtable rdsMap = (Hashtable)rdsList.get(rdsItr);
				    					  	if(rdsMap != null && !rdsMap.isEmpty()) {
				    					  		for (Enumeration e = rdsMap.keys(); e.hasMoreElements();) 
				    					  		 {
				    					  			JSONObject rdsOption = new JSONObject();
				    								Long key = (Long)e.nextElement();
				    								Properties props 	= (Properties)rdsMap.get(key);	
				    								
				    								String rdsName 		= (String)props.get("name");
				    								
				    								String dispName 	= (String)props.get("dispName");
								    				rdsOption.put("id", key);
								    				rdsOption.put("name", rdsName);
								    				rdsOption.put("dispName", dispName);
								    				String url;
						    						// The fixed external link is used only when the
						    						// integration is inactive, the option's name equals
						    						// the checked label and the user is SDAdmin. Every
						    						// other case gets a javascript call that opens the
						    						// tools action with the URL-encoded asset name and
						    						// the request id.
						    						if(!isDCIntegrated && rdsName.equals("UEM Product") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
						    						{
						    							url = "https://www.vendor.example/products/service-desk/desktop-central-system-tools-plugin.html?sdprds";
						    						}
						    						else {
						    						 url ="javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName="+XSSEncoder.getInstance().encodeURL(ciName)+"&requestId="+woID+"','Remote_Control','1100','650','no','center');";
						    						}
								    				rdsOption.put("url", url);
								    				rdsOptions.put(rdsOption);
				    					  		 }
				    					  	}
					    					  
				    				  }
				    				  assetObj.put("rdsOptions", rdsOptions);
				    			  }
				    			  if (isDCIntegrated) {
				    					String isDCPluginMode = DCUtil.getDCPluginOption();
				    					if (request.isUserInRole("DCAdmin")) {	
				    						// dcTools is set only when the plugin option is the
				    						// string "true" (any case), the user has the DCAdmin
				    						// role and the resource is a Windows workstation.
				    						if (isDCPluginMode!=null && isDCPluginMode.equalsIgnoreCase("true") && AssetUtil.getInstance().isWindowsWorkstation(resourceId)) {
				    							assetObj.put("dcTools",true);
				    						}
				    					}
				    				}
				    			
				    			  
			    		}
		    		}
		    		assetList.put(assetObj);
		    	}
		    	if(isDCIntegrated) {
		    		JSONObject tools = new JSONObject();
		    		String productName = DCBundlingUtil.getInstance().getIntegProdName();
		    		JSONArray powerOptions = new JSONArray();
		    		// The integrated product's name picks the allowed power actions. The first
		    		// case allows six actions and the chat flag, and the others allow fewer. A
		    		// name matching no case leaves powerOptions empty, but the key is still
		    		// written.
		    		switch (productName) {
					case "Endpoint Central":
						powerOptions.put("ShutDown");
						powerOptions.put("Restart");
						powerOptions.put("wakeonlan");
						powerOptions.put("lock");
						powerOptions.put("StandBy");
						powerOptions.put("Hibernate");
						tools.put("showChatSysManager",true);
						break;	
					case "Patch Manager Plus":
						powerOptions.put("ShutDown");
						powerOptions.put("Restart");
						powerOptions.put("wakeonlan");
						break;
					case "Remote Access Plus":
						powerOptions.put("ShutDown");
						powerOptions.put("wakeonlan");
						tools.put("showChatSysManager",true);
						break;
					case "Vulnerability Manager Plus":
						powerOptions.put("ShutDown");
						powerOptions.put("Restart");
						break;
					

					default:
						break;
					}
		    		tools.put("powerOptions",powerOptions);
		    		assetJson.put("toolsAllowed",tools);
		    	}
		    }
	            assetJson.put("asset_list", assetList);
		 }
		
		return assetJson;
	 }
	 
	    // Returns the subset of the given request ids that the request list API returns for the current user
	    public ArrayList<Long> validateSummaryAPIForRequests(ListInfo inputdata, ArrayList<Long> requestIds) throws Exception{

	        // The list call asks for rows 1 to 100 and only the id field, and skips the total
	        // count. At most 100 of the requested ids can therefore come back.
	        JSONObject listInfo = new JSONObject();
	        listInfo.put("start_index",1);
	        listInfo.put("end_index",100);
	        listInfo.put("row_count",100);
	        listInfo.put("get_total_count",false);

	        JSONObject searchCriteria = new JSONObject();
	        searchCriteria.put("field","id");
	        // An "in" condition on id limits the listing to the given ids. The API then applies
	        // the current user's view, together with any filter_by from the input.
	        searchCriteria.put("values",requestIds.toArray());
	        searchCriteria.put("condition","in");
	        searchCriteria.put("logical_operator","and");

	        listInfo.put("search_criteria",searchCriteria);
	        listInfo.put("fields_required",new JSONArray(new String[]{"id"}));
	        if(inputdata.getFilterBy() != null) {
	            listInfo.put("filter_by", inputdata.getFilterBy());
	        }

	        APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, false, true);
	        JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);

	        JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            ArrayList<Long> requestIdsList = new ArrayList<>();
	        if(Optional.of(jsonArray).isPresent()){
                // Each returned id arrives as a string and is parsed to Long. If ids [5, 7, 9] are
                // requested and the API returns rows 5 and 9, the method returns [5, 9].
                jsonArray.forEach(requestData -> {
                    requestIdsList.add(Long.valueOf(((JSONObject)requestData).getString("id")));
                });
            }

	        return requestIdsList;
	    }
}
