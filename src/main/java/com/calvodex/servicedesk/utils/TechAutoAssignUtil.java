/*
 * Picks a technician for a request and records the choice, using settings stored as GlobalConfig
 * rows under the TECHAUTOASSIGN category. applyRoundRobin and applyLoadBalancing both start from
 * getEligibleTechs. It takes the members of the request's group, or of its site when there is no
 * group, and drops technicians who are on leave, excluded or offline, depending on the settings.
 * The chosen id is then written as OWNERID into the request's WorkOrderStates row. Round robin
 * keeps each technician's last assignment time in the Tech_Last_Assign_Time table and in a shared
 * external-cache map keyed "helpdeskId_techId". Exception rules live as Auto_Assign_Exceptions
 * rows; getTAAExceptionCriteria turns them into query criteria, and getTAASettings and
 * updateTAASettings convert settings and rules to and from the admin JSON.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.query.util.WorkOrderSelectQueryUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which can return a configured subclass instead of this class; the
 * protected constructor and the two empty protected hooks at the end of the class are the points
 * such a subclass can override.
 */
public class TechAutoAssignUtil
{
	/**
	 * Shared instance created lazily by getInstance; it holds either the class registered under
	 * TECHAUTOASSIGN_UTIL or a plain instance of this class.
	 */
	public static TechAutoAssignUtil taaUtilObj =null;  
	public final Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Local fallback for the round-robin map, keyed "helpdeskId_techId" with the last assignment
	 * time in milliseconds. Every reader first fetches the externally cached map and, if one
	 * exists, replaces this field with it, so the field tracks the most recently seen cached copy.
	 */
	private static ConcurrentHashMap<String, Long> techLastAssignedTimeMap = new ConcurrentHashMap<String, Long>();
	/**
	 * External cache key under which the round-robin map is read and written back after every
	 * change.
	 */
	public static final String TECH_AUTO_ASSIGN_MAP ="TECH_AUTO_ASSIGN_MAP";
        /**
         * GlobalConfig CATEGORY shared by all auto-assign settings; each String constant below is
         * a PARAMETER value looked up within this category.
         */
        static final String TAACATEGORY = "TECHAUTOASSIGN";
	static final String ENABLETAAPARAMETER = "ENABLE_TECH_AUTO_ASSIGN";
	static final String EXCLUDE_TECH_PARAM ="EXCLUDE_FEW_TECHS";
	static final String APPLYWHILEADDPARAM = "APPLY_TAA_WHILE_ADD";
	static final String APPLYWHILEEDITPARAM = "APPLY_TAA_WHILE_EDIT";
	static final String APPLYWHILEADDTOPARAM = "APPLY_TAA_WHILE_ADD_TO";
	static final String TAAMODELPARAM = "AUTO_ASSIGN_MODEL";
	static final String ALLOW_EXCEPTION_PARAM = "ALLOW_EXCEPTIONS";
	static final String EXCLUDETECHQIDPARAM ="TAA_EXCLUDE_TECH_QUERYID";
    static final String ASSIGNTOONLINETECHSONLY="ASSIGN_TO_ONLINE_TECHS_ONLY";


	/**
	 * Maps a stored rule column name to its numeric rule code as a string, e.g. "PRIORITYID" to
	 * "9", which getCriteria parses and passes to getCriteriaColumn.
	 */
	static final Map REVRULESTRINGMAP;
	/**
	 * Stored column name to the field name used in the admin JSON, e.g. "QUEUENAME" to "group";
	 * REVERSERFIELDSMAP is used in the other direction when settings are saved.
	 */
	static final Map FIELDSMAP;
	/**
	 * Only the "IS" condition is mapped, because updateTAASettings writes "IS" for every rule.
	 */
	static final Map CONDITIONSMAP;
	/**
	 * Stored operators "AND"/"OR" to the lower-case form shown in JSON; REVERSEOPERATORMAP
	 * converts back when rules are saved.
	 */
	static final Map OPERATORMAP;
	static final Map REVERSERFIELDSMAP;
	static final Map REVERSECONDITIONAMAP;
	static final Map REVERSEOPERATORMAP;
	static{
		Map revRuleStringMap ;
		try{
            // Rule Mapping
			TreeMap ruleStringMap= new TreeMap();
			ruleStringMap.put("9","PRIORITYID");
			ruleStringMap.put("10","CATEGORYID");
			ruleStringMap.put("11","LEVELID");
			ruleStringMap.put("12","MODEID");
			ruleStringMap.put("53", "REQUESTTYPEID");
			ruleStringMap.put("54","SITEID");
			ruleStringMap.put("55","QUEUENAME");
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			// The account rule is only registered on MSP/SCP installations. Its code 32 has no
			// case in getCriteriaColumn of this class, so it reaches the default branch unless a
			// subclass overrides that method.
			if(sdUtil.isMSPOrSCP()){
				ruleStringMap.put("32","ACCOUNTID");
			}
			revRuleStringMap = HdServiceDeskUtil.getInstance().reverseMap(ruleStringMap);
			REVRULESTRINGMAP = Collections.unmodifiableMap(revRuleStringMap);
		} catch(Exception e) {
		    throw new RuntimeException(e);
		}
	
		TreeMap fieldsMap = new TreeMap();
		fieldsMap.put("CATEGORYID","category");
		fieldsMap.put("LEVELID","level");
		fieldsMap.put("PRIORITYID","priority");
		fieldsMap.put("MODEID","mode");
		fieldsMap.put("REQUESTTYPEID","request_type");
        fieldsMap.put("SITEID", "site");
		fieldsMap.put("QUEUENAME","group");
                
		// Keeps FIELDSMAP in step with the ACCOUNTID entry added to the rule map above.
		if(ServiceDeskUtil.isMSPOrSCP()){
			fieldsMap.put("ACCOUNTID","account");
		}
                
		FIELDSMAP =  Collections.unmodifiableMap(fieldsMap);

		fieldsMap = new TreeMap();
		fieldsMap.put("IS","is");
		CONDITIONSMAP =  Collections.unmodifiableMap(fieldsMap);

		fieldsMap = new TreeMap();
		fieldsMap.put("AND","and");
		fieldsMap.put("OR","or");
		OPERATORMAP =  Collections.unmodifiableMap(fieldsMap);

		try{
			REVERSERFIELDSMAP = Collections.unmodifiableMap(HdServiceDeskUtil.getInstance().reverseMap(FIELDSMAP));
			REVERSECONDITIONAMAP = Collections.unmodifiableMap(HdServiceDeskUtil.getInstance().reverseMap(CONDITIONSMAP));

			REVERSEOPERATORMAP = Collections.unmodifiableMap(HdServiceDeskUtil.getInstance().reverseMap(OPERATORMAP));
		} catch(Exception e){
			throw new RuntimeException(e);
		}

	}
	//For Jar extensibility
	protected TechAutoAssignUtil() throws Exception {

	}

	/**
	 * Lazy initialisation: the first call asks ServiceDeskUtil for the class registered as
	 * TECHAUTOASSIGN_UTIL and falls back to this class if none is configured; later calls return
	 * the stored object.
	 */
	public static TechAutoAssignUtil getInstance()  throws Exception
	{
		if(taaUtilObj == null)	{
		    	ServiceDeskUtil.getInstance();
		    	taaUtilObj = (TechAutoAssignUtil)ServiceDeskUtil.getUtilClassInstance("TECHAUTOASSIGN_UTIL",null);
		    	if(taaUtilObj == null){
		    		taaUtilObj = new TechAutoAssignUtil();
		    	}		    	
		}
		return taaUtilObj;
	}

	/**
	 * Loads the technician records for the excluded-technician ids. It returns null when the
	 * exclusion list is empty, and getTAASettings checks for that null before reading AaaUser
	 * rows.
	 */
	public DataObject getExcludedTechDO() throws Exception
	{   
		DataObject dataObj = null;
		ArrayList exclTechArrayList = getExcludedTechCache();

                if(!exclTechArrayList.isEmpty())
		{ 
			int arrayLength = exclTechArrayList.size();
			// The cached list holds Long objects; they are unboxed into a primitive array for the
			// IN criteria.
			long[] eligTechArr = new long[arrayLength];

			for(int i=0;i<arrayLength;i++)
			{
				eligTechArr[i] = (Long)exclTechArrayList.get(i);
			}
			Criteria viewCrit = new Criteria(Column.getColumn("SDUser","USERID"),eligTechArr,QueryConstants.IN);
			SelectQuery sql = AdminSelectQueryUtil.getInstance().getTechSelectQuery(viewCrit,null);
			// The range allows exactly as many rows as there are ids, e.g. 3 excluded ids give
			// Range(0, 3).
			Range range = new Range(0, arrayLength);
			sql.setRange(range);
			// Adds the contact-info id to the columns of the technician query so that the contact
			// table's row comes back as well.
			sql.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
			dataObj = ResourcesUtil.getInstance().get(sql);
		}
		logger.log(Level.FINE,"returning from getExcludedTechDO::{0}",dataObj);
		return dataObj;
	}

        /**
         * Reads every TECHAUTOASSIGN GlobalConfig row straight from the database.
         * updateTAASettings edits these rows and saves them back as one data object.
         */
        public DataObject getTAASettingsFromGC() throws Exception
        {
         Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
         return ResourcesUtil.getInstance().get("GlobalConfig",c);
        }
	
	/**
	 * Stores a persisted select query "PortalTechnicians where USERID in techArr" and returns its
	 * QUERYID. getExcludedTechCache later re-runs this query by id to rebuild the excluded list,
	 * so only the id needs to be kept in GlobalConfig.
	 */
	public Long saveTechsAndGetQueryID(long[] techArr) throws Exception
	{	
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		Criteria queryCriteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), techArr, QueryConstants.IN);
		sqi.setCriteria(queryCriteria);
		DataObject dataobject =  ResourcesUtil.getInstance().constructDataObject();
		Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
		ResourcesUtil.getInstance().add(dataobject);
		// QUERYID is read from the row only after the add call has written the data object.
		Long queryID = (Long)row.get("QUERYID");

		logger.log(Level.FINE,"The queryID to be store is :{0}",queryID);
		return  queryID;
	}

	//Deleting the Entries from the Tech Last Assign Time for the current helpdesk
	public void deleteAllLATEntries() throws Exception
	{
		// Cache keys are prefixed with this helpdesk id, so only this helpdesk's round-robin
		// entries are dropped from the shared map below.
		Long helpdeskID=MDHThreadLocal.getHelpdesk();

		// A NOT_EQUAL null condition selects every row that has a technician id, i.e. the whole
		// Tech_Last_Assign_Time table as this call sees it.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), null, QueryConstants.NOT_EQUAL));
                // The trailing underscore keeps helpdesk 1 from matching keys of helpdesk 12:
                // "12_5" does not start with "1_".
                String helpdeskIdStr = helpdeskID+"_";
                // Prefer the externally cached map and adopt it as the local field; if the cache
                // has none, work on the local map instead.
                ConcurrentHashMap<String, Long> techLastAssignedTimeCacheMap = (ConcurrentHashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache(TECH_AUTO_ASSIGN_MAP);
                if(techLastAssignedTimeCacheMap!=null)
                    techLastAssignedTimeMap = techLastAssignedTimeCacheMap;
                else
                    techLastAssignedTimeCacheMap = techLastAssignedTimeMap;

                if(techLastAssignedTimeCacheMap!=null && !techLastAssignedTimeCacheMap.isEmpty())
		{
                    // Removing entries while iterating is allowed here because ConcurrentHashMap
                    // key iterators are weakly consistent and never throw
                    // ConcurrentModificationException.
                    for (String s : techLastAssignedTimeCacheMap.keySet())
                    {
                        if(s.startsWith(helpdeskIdStr))
                        {
                            techLastAssignedTimeCacheMap.remove(s);
                        }
                    }
                    // Writes the trimmed map back so other nodes that read the external cache see
                    // the removals.
                    ExternalCacheRepositoryImpl.getInstance().addToCache(TECH_AUTO_ASSIGN_MAP, techLastAssignedTimeCacheMap);
		}
	}

	//To get the mode of TAA from GC
	public String getTAAModel()
	{
		String model = "";
		try
		{
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), TAAMODELPARAM, QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row TAAModelRow = globalConfigDO.getRow("GlobalConfig",c);
				if(TAAModelRow != null)
				{
					model = (String) TAAModelRow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE," Exception in getTAAModel {0}",ex);
		}
		logger.log(Level.FINE," TAAModel returning from getTAAModel : {0} ",model);
					
		return model; 
	}

	/**
	 * Round-robin choice. A technician in the eligible list who has no recorded assignment time is
	 * taken first; if every eligible technician has one, the one with the oldest time is chosen.
	 * Example: eligible [4, 7, 9] with recorded [4, 9] gives 7; with [4, 7, 9] all recorded, the
	 * oldest time wins. The choice is written into woDO and the time table, and null is returned
	 * when nobody is eligible.
	 */
	public Long applyRoundRobin(DataObject woDO,Long timeToAssign) throws Exception
	{
		Long queueID = null;
		Long siteID = null;
		Long techID = null;

		// A request group takes precedence; the site is used only when the data object has no
		// WorkOrder_Queue table.
		if(woDO.containsTable("WorkOrder_Queue"))
		{
			Row woQRow = woDO.getRow("WorkOrder_Queue");
			queueID = (Long) woQRow.get("QUEUEID");	
		}
		else if(woDO.containsTable("WorkOrder"))
		{
			Row woRow = woDO.getRow("WorkOrder");
			siteID = (Long)woRow.get("SITEID");
		}

		Vector eligTechs = getEligibleTechs(woDO,queueID,siteID,timeToAssign);
                if(!eligTechs.isEmpty())
                {	  
			Vector techIDs = getTechIDVec(); //To get Vector of TechIDs from Tech_Last_Assign_Time table

			if(!techIDs.isEmpty())
			{
				// The list is cloned because removeAll changes it in place, and
				// getTechWithOldestAssTime still needs the full eligible list.
				Vector eligTechs_clone = (Vector) eligTechs.clone();						
				eligTechs_clone.removeAll(techIDs);

				if(eligTechs_clone.isEmpty())
				{
					techID = getTechWithOldestAssTime(eligTechs);
				}
				else
				{
					// The first eligible technician never assigned before, in the order in which
					// getEligibleTechs returned them.
					techID =(Long) eligTechs_clone.get(0);
				}
			}
			else
			{
				// With no recorded times at all for this helpdesk, the first eligible technician
				// is taken.
				techID = (Long) eligTechs.get(0);
			}			
		}
		if(techID != null)
		{
			assignTechAndUpdateTable(woDO, techID);
		}		
		return techID	;
	}

	//This method updates Tech_Last_Assign_Time table with the TechID and assigned time.
	public synchronized void updateLATTable(Long techID)
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){


	            // Returning here leaves AI-agent technicians out of both the table and the cache,
	            // so they never enter the oldest-time comparison.
	            if(UserAPIUtil.getInstance().isAIAgentTech(techID)) {

	                // AI agent technicians are not tracked in the last assigned time table.
	                return;

	            }

					Long assignedTime = new Long(System.currentTimeMillis());
					Long helpdeskID=MDHThreadLocal.getHelpdesk();
		            String helpdeskID_techID = helpdeskID+"_"+techID;
					DataObject techDO = ResourcesUtil.getInstance().constructDataObject();
					Row newRow = new Row("Tech_Last_Assign_Time");
					newRow.set("TECHNICIANID",techID);
					newRow.set("LASTREQASSIGNEDTIME",assignedTime);
					techDO.addRow(newRow);

					logger.log(Level.FINE,"Updating the LATTable {0}",techDO);

					// Delete-then-add replaces the technician's row, so each technician has at
					// most one row after this pair of calls.
					Criteria crit = new Criteria(Column.getColumn("Tech_Last_Assign_Time","TECHNICIANID"),techID,QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);
					ResourcesUtil.getInstance().add(techDO);
                    ConcurrentHashMap<String, Long> techLastAssignedTimeCacheMap = (ConcurrentHashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache(TECH_AUTO_ASSIGN_MAP);
                    if(techLastAssignedTimeCacheMap!=null)
                        techLastAssignedTimeMap = techLastAssignedTimeCacheMap;
                    else
                        techLastAssignedTimeCacheMap = techLastAssignedTimeMap;
                    // The cache key uses the same "helpdeskId_techId" format that getTechIDVec and
                    // getTechWithOldestAssTime parse and look up.
                    techLastAssignedTimeCacheMap.put(helpdeskID_techID,assignedTime);
                    ExternalCacheRepositoryImpl.getInstance().addToCache(TECH_AUTO_ASSIGN_MAP, techLastAssignedTimeCacheMap);
	        	}
	        	catch(Exception e)
		        {
		            // Failures are only logged; callers such as assignTechAndUpdateTable carry on
		            // with the assignment already made.
		            logger.log(Level.SEVERE, " Exception in updateLATTable :: {0}",e);
		        }
	    	}


	/**
	 * Sets the owner on the request first and then records the time, so a failed assignment (which
	 * is only logged) is still followed by a table update.
	 */
	public void assignTechAndUpdateTable(DataObject woDO,Long techID)
	{
		assignTechToWorkOrder(woDO,techID);
		updateLATTable(techID);
	}

	/**
	 * Sets OWNERID and ASSIGNEDTIME on the WorkOrderStates row held in the given data object; no
	 * database call is made in this method.
	 */
	public void assignTechToWorkOrder(DataObject woDO,Long techID)
	{
		try
		{
			// If the data object has no WorkOrderStates row, getRow returns null and the resulting
			// exception is caught and logged below.
			Row wosRow = woDO.getRow("WorkOrderStates");
			wosRow.set("OWNERID", techID);
			wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
			woDO.updateRow(wosRow);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " Exception in assignTechToWorkOrder:: {0}",ex);		
		}
	}

	//Function to get the Technician,whose a assigned request is oldest from the vector of elligible techs
	public Long getTechWithOldestAssTime(Vector eligTechs)
	{	  
		  Long techId=null;
 		try
		{
                ConcurrentHashMap<String, Long> techLastAssignedTimeCacheMap = (ConcurrentHashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache(TECH_AUTO_ASSIGN_MAP);
                    if(techLastAssignedTimeCacheMap!=null)
                        techLastAssignedTimeMap = techLastAssignedTimeCacheMap;
                    else
                        techLastAssignedTimeCacheMap = techLastAssignedTimeMap;
        		// The starting 0 is never compared; the first technician that has a key sets both
        		// techId and this time in the else branch below.
        		Long oldestAssignedTime =(long) 0;

			for(int i=0;i<eligTechs.size();i++)
			{
				Long eligibleTech = (Long) eligTechs.get(i);
				Long helpdeskID=MDHThreadLocal.getHelpdesk();
                String helpdeskID_eligibleTech = helpdeskID+"_"+eligibleTech;
				if(techLastAssignedTimeCacheMap.containsKey(helpdeskID_eligibleTech))
				{
					if(techId!= null)
					{
                        // Strictly less than, so on equal times the technician met earlier in the
                        // eligible list keeps the spot.
                        if(techLastAssignedTimeCacheMap.get(helpdeskID_eligibleTech)<oldestAssignedTime)
						{
							techId = eligibleTech;
                            oldestAssignedTime = techLastAssignedTimeCacheMap.get(helpdeskID_eligibleTech);
						}
					}
					else
					{
						techId=eligibleTech;
                        oldestAssignedTime = techLastAssignedTimeCacheMap.get(helpdeskID_eligibleTech);
					}
	      			}
	   		}	
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " Exception in getTechWithOldestAssTime :: {0}",ex);		
		}
		logger.log(Level.INFO,"returning TechID from getTechWithOldestAssTime: {0}",techId);
		return techId;
	}

	//This method returns the Vector of TechIDs from Tech_Last_Assign_Time table for that helpdesk only
	public Vector getTechIDVec()
	{
        try
		{
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            String splitStr = "_";
            Vector techIDVec = new Vector();
            
            ConcurrentHashMap<String, Long> techLastAssignedTimeCacheMap = (ConcurrentHashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache(TECH_AUTO_ASSIGN_MAP);
            if(techLastAssignedTimeCacheMap!=null)
                techLastAssignedTimeMap = techLastAssignedTimeCacheMap;
            else
                techLastAssignedTimeCacheMap = techLastAssignedTimeMap;
            
            if(techLastAssignedTimeCacheMap != null && !techLastAssignedTimeCacheMap.isEmpty())
            {
                for(String key : techLastAssignedTimeCacheMap.keySet())
                {
                    String helpdeskStr = helpdeskID+"_";
                    if(key.startsWith(helpdeskStr))
                    {
                        // The id is everything after the first underscore, e.g. key "12_345" gives
                        // "345", parsed to 345.
                        int start_index_value = key.indexOf(splitStr, 0);
                        String techIdStr = key.substring(start_index_value+1);
                        Long techId = new Long(techIdStr);
                        techIDVec.add(techId);
                    }
                }
            }
            else
            {
                // Both the monitor on this instance and the load-balancer lock are held while the
                // cache is rebuilt from the database, the same pair taken by updateLATTable.
                synchronized (this) {
                    try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                        DataObject dataObject = getTechIdAndLastAssignTimeDO();
                        // The query has no helpdesk filter of its own; every row returned is
                        // stored under the current helpdesk's prefix.
                        Iterator techIter = dataObject.getRows("Tech_Last_Assign_Time");

                        while(techIter.hasNext())
                        {
                            Row techRow = (Row) techIter.next();
                            Long techUserID = (Long) techRow.get("TECHNICIANID");
                            techIDVec.add(techUserID);
                            String helpdeskID_techUserID = helpdeskID + "_" + techUserID;
                            techLastAssignedTimeCacheMap.put(helpdeskID_techUserID,(Long)techRow.get("LASTREQASSIGNEDTIME"));
                        }
                        ExternalCacheRepositoryImpl.getInstance().addToCache(TECH_AUTO_ASSIGN_MAP, techLastAssignedTimeCacheMap);
                    }
                }
            }
            logger.log(Level.FINE," getTechIDVec-->> returning TechIDVec : {0}",techIDVec);
            return techIDVec;
			
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " Exception in getTechIDVec,returning null {0}",ex);		
			return null;
		}
       
	}

	//To get the Tech_Last_Assaign_Time Table in A sorted Manner
	public DataObject getTechIdAndLastAssignTimeDO()
	{
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Tech_Last_Assign_Time"));
			SortColumn sc = new SortColumn(Column.getColumn("Tech_Last_Assign_Time","LASTREQASSIGNEDTIME"), true);
			sql.addSortColumn(sc);
			sql.addSelectColumn(Column.getColumn("Tech_Last_Assign_Time","*"));
			DataObject techDO = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE,"  returning TechDO from getTechIdAndLastAssignTimeDO : {0} ",techDO);
			return techDO;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " Exception in getTechIdAndLastAssignTimeDO,returning null {0}",ex);		
			return null;
		}
	}
    
    //Used to return Vector eligible of technicians to be assigned with the req
    
    public Vector getEligibleTechs(DataObject woDO,Long queueID,Long siteID,Long timeToAssign) throws Exception
    {
        Vector eligibleTechs = new Vector();
        if (queueID!=null)
        {
            eligibleTechs = getEliglibleQueueTech(woDO,queueID,timeToAssign);
        }
        else
        {
            eligibleTechs = getEligibleSiteTech(woDO,siteID,timeToAssign);
        }
        // The online filter runs last, on the list that has already been reduced for leave and
        // exclusions.
        if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(TAACATEGORY,ASSIGNTOONLINETECHSONLY))
        {
            eligibleTechs =getOnlineTechsForAutoAssign(eligibleTechs); 
            
        }
        logger.log(Level.INFO,"Returning eligibleTechs from getEligibleTechs : {0}",eligibleTechs);
        return eligibleTechs;
    }
    
    
	// Function to return Vector of eligible technicians that can be assigned based on the site of the request
	public Vector getEligibleSiteTech(DataObject woDO,Long siteID,Long timeToAssign) throws Exception
	{
		HashSet unAvailableTechs = new HashSet();

		if(isAvailabilityConsidered())
		{
			unAvailableTechs = getUnAvailableTechs(woDO,timeToAssign);
		}

		ArrayList excludedTechs = new ArrayList();

		if(isExclusionEnabled())
		{
			excludedTechs = getExcludedTechCache();
		}

		Vector techVector = new Vector();

		Map techsInSite = new HashMap();
		// Copied into a new map so that the removals below do not change the map returned by
		// TechSiteMappingUtil.
		techsInSite.putAll(TechSiteMappingUtil.getInstance().getAssociatedTechNames(siteID));

		if(!unAvailableTechs.isEmpty())
		{
			Iterator unavailItr = unAvailableTechs.iterator();
			while(unavailItr.hasNext())
			{
				techsInSite.remove(unavailItr.next());
			}
		}
		if(!excludedTechs.isEmpty())
		{
			String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", TAACATEGORY);
			// With TECHNICIAN_CRITERIA "EXCLUDE" the listed technicians are removed; with any
			// other value only the listed technicians are kept. Example: site techs {2, 5, 8} and
			// list [5] give {2, 8} under EXCLUDE and {5} otherwise.
			if("EXCLUDE".equals(criteria))
			{
			   for(int i=0;i<excludedTechs.size();i++)
			   {
			      techsInSite.remove((Long)excludedTechs.get(i));
			   }
			}
			else
			{
				// The keys are iterated over a copy, because removing from techsInSite while
				// iterating its own key set would fail.
				Map temp = new HashMap();
				temp.putAll(techsInSite);
				Set s = temp.keySet();
				Iterator value=s.iterator();
				while(value.hasNext())
				{
					Long temp2 = Long.parseLong(value.next().toString());
					if(!excludedTechs.contains(temp2))
					{
						techsInSite.remove(temp2);
					}
				}
			}
		}
		Iterator techsInSiteItr = techsInSite.keySet().iterator();

		while(techsInSiteItr.hasNext())
		{
			techVector.add(techsInSiteItr.next());
		}
		logger.log(Level.INFO,"Returning eligibleSiteTechs from getEligibleSiteTech : {0}",techVector);
		return techVector;
	}


	/**
	 * Same filtering as getEligibleSiteTech, applied to the group's technician list. The result
	 * keeps the list's order, which decides the first pick in round robin and load balancing.
	 */
	public Vector getEliglibleQueueTech(DataObject woDO,Long queueID,Long timeToAssign) throws Exception
	{
		HashSet unAvailableTechs = new HashSet();

		if(isAvailabilityConsidered())
		{
			unAvailableTechs = getUnAvailableTechs(woDO,timeToAssign);
		}

		ArrayList<Long> excludedTechs = new ArrayList<>();

		if(isExclusionEnabled())
		{
			excludedTechs = getExcludedTechCache();
		}

		Vector techVector = new Vector();
		ArrayList<Long> groupTechs = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(queueID);
		if(!unAvailableTechs.isEmpty())
		{
			Iterator it = unAvailableTechs.iterator();
			while(it.hasNext())
			{
				// The iterator yields Object, so List.remove(Object) is chosen and technicians are
				// removed by value, not by index. This changes the list returned by
				// getGroupAssociatedTechs in place.
				groupTechs.remove(it.next());
			}
		}
		if(!excludedTechs.isEmpty())
		{
			String criteria =GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", TAACATEGORY);
			// Same rule as for sites: "EXCLUDE" keeps technicians not in the list, and any other
			// value keeps only technicians in the list.
			if("EXCLUDE".equals(criteria))
			{
				for(Long id: groupTechs){
					if(!excludedTechs.contains(id)){
						techVector.add(id);
					}
				}
			}
			else
			{
				for(Long id: groupTechs){
					if(excludedTechs.contains(id))
					{
						techVector.add(id);
					}
				}
			}
		}
		else
		{
			for(Long id: groupTechs){
				techVector.add(id);
			}
		}
		logger.log(Level.INFO,"Returning eligibleQueueTechs from getEligibleQueueTech:: {0}",techVector);
		return techVector;
	}

	/**
	 * Returns the excluded technician ids. The list is cached under TAA_EXCLUDETECHS and
	 * registered against the GlobalConfig and PortalTechnicians tables. On a cache miss, the
	 * stored exclusion query is re-run and its USERID values are collected.
	 */
	public ArrayList getExcludedTechCache() throws Exception
	{
		List tableNames = new ArrayList();
		String table1 = "GlobalConfig";
		String table2 = "PortalTechnicians";
		tableNames.add(table1);
		tableNames.add(table2);
		ArrayList exclTechList = (ArrayList) CacheUtil.getFromCache("TAA_EXCLUDETECHS",tableNames,true);
		if(exclTechList == null)
		{	
			exclTechList = new ArrayList();
			Long queryID = getExclusionQueryID();
			// updateTAASettings stores -1 when no exclusion list is saved, so a non-positive id
			// caches an empty list.
			if(queryID > 0)
			{			
				SelectQuery sql = QueryUtil.getSelectQuery(queryID);
				DataObject techDO = DataAccessUtil.getInstance().get(sql);
				Iterator itr = techDO.getRows("PortalTechnicians");
				while(itr.hasNext())
				{
					Row techRow = (Row)itr.next();
					exclTechList.add((Long)techRow.get("USERID"));
				}
			}
			CacheUtil.addToCache("TAA_EXCLUDETECHS", exclTechList, tableNames);
		}
		logger.log(Level.FINE,"Returning techids from getExcludedTechCache:: {0}",exclTechList);
		return exclTechList;
	}

	/**
	 * Returns ids of technicians with a TechUnavailability row whose leave date matches the day
	 * chosen by the backup-technician setting. The modes are: due-by day and created day for
	 * "DueByOrCreatedTime"/"CreatedTimeOrDueBy", today for "CurrentTime", and the due-by day
	 * otherwise.
	 */
	public HashSet getUnAvailableTechs(DataObject woDO,Long timeToAssign) throws Exception
	{
		Long dueByTime=  new Long(0);
		Long createdTime =  new Long(0);
		HashSet unAvailableTechs = new HashSet();
		if(woDO.containsTable("WorkOrder")){
			Row woRow = woDO.getRow("WorkOrder");
			// A missing due-by time becomes -1. Without a WorkOrder table, both times stay 0, so
			// the day computed below is the day holding epoch 0.
			dueByTime=woRow.get("DUEBYTIME")!=null?(Long)woRow.get("DUEBYTIME"):-1L;
			createdTime=(Long)woRow.get("CREATEDTIME");
			if(timeToAssign!=null){
				// When the assignment is scheduled later than the due-by time, that later time is
				// used, e.g. due 1000 and timeToAssign 5000 give 5000.
				if(dueByTime!=null && dueByTime!=-1 && dueByTime < timeToAssign){
					dueByTime=timeToAssign;
				}
			}
		}
		DataObject techUnAvailabilityDO = LeaveUtil.getInstance().getDOForTechUnavailability();
		WorkOrderUtil woUtil= WorkOrderUtil.getInstance();
		Criteria LeaveOnCritDate=null;
		String backupTechBehav=woUtil.backupTechValue();
		if (backupTechBehav.equals("DueByOrCreatedTime")|| backupTechBehav.equals("CreatedTimeOrDueBy")){
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(dueByTime);
			int date = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			GregorianCalendar gcal = new GregorianCalendar();
			// set() fills fields down to seconds but leaves the milliseconds of the instant when
			// the calendar was created, so local midnight may carry, for example, 347 ms.
			gcal.set(year, month, date, 0, 0, 0);
			long duebydate= gcal.getTimeInMillis();
			// Integer division drops those milliseconds, e.g. ...000347 becomes ...000000, so the
			// value can equal a stored midnight LEAVEDATE.
			duebydate=(duebydate/1000) * 1000;
			
			Calendar cal1=Calendar.getInstance();
			cal1.setTimeInMillis(createdTime);
			int date1 = cal1.get(Calendar.DAY_OF_MONTH);
			int month1 = cal1.get(Calendar.MONTH);
			int year1 = cal1.get(Calendar.YEAR);
			GregorianCalendar gcal1 = new GregorianCalendar();
			gcal1.set(year1, month1, date1, 0, 0, 0);
			long createddate = gcal1.getTimeInMillis();
			createddate=(createddate/1000) * 1000;
			
			LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),duebydate,QueryConstants.EQUAL);
			LeaveOnCritDate =LeaveOnCritDate.or(new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),createddate,QueryConstants.EQUAL));
		}
		else if(backupTechBehav.equals("CurrentTime"))
		{
			Calendar cal1=Calendar.getInstance();
			Long currentTime=System.currentTimeMillis();
			cal1.setTimeInMillis(currentTime);
			int date1 = cal1.get(Calendar.DAY_OF_MONTH);
			int month1 = cal1.get(Calendar.MONTH);
			int year1 = cal1.get(Calendar.YEAR);
			GregorianCalendar gcal1 = new GregorianCalendar();
			gcal1.set(year1, month1, date1, 0, 0, 0);
			long createddate = gcal1.getTimeInMillis();
			createddate=(createddate/1000) * 1000;
			
			LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),createddate,QueryConstants.EQUAL);
		}else
		{
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(dueByTime);
			int date = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.set(year, month, date, 0, 0, 0);
			long duebydate= gcal.getTimeInMillis();
			duebydate=(duebydate/1000) * 1000;	
			
			LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),duebydate,QueryConstants.EQUAL);
		}
		// The criteria is applied to the rows already loaded in memory, not sent as a new query.
		Iterator techIt = techUnAvailabilityDO.getRows("TechUnavailability",LeaveOnCritDate);
		while(techIt.hasNext())
		{
			Row techIdRow = (Row) techIt.next();
			Long techID = (Long)techIdRow.get("TECHNICIANID");
			unAvailableTechs.add(techID);
		}
		logger.log(Level.INFO,"Returning unavailabletechids from getUnAvailableTechs:: {0}",unAvailableTechs);
		return unAvailableTechs;
	}

	/**
	 * Reads ENABLE_TECH_AUTO_ASSIGN from the cached GlobalConfig. On SCP licences it first returns
	 * false when the TechnicianAutoAssign module is off. A missing row or an error leaves "",
	 * which Boolean.valueOf turns into false.
	 */
	public boolean isTechAutoAssignEnabled()
	{
		String isEnabled = "";
		try
		{
                        if(ServiceDeskUtil.isSCPLicense())
                        {
                            if(!ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign"))
                            {
                                return false;
                            }
                        }
			Criteria param_enableTAA = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_enableTAA = param_enableTAA.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ENABLETAAPARAMETER, QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row enableTAARow = globalConfigDO.getRow("GlobalConfig",param_enableTAA);
				if(enableTAARow != null)
				{
					isEnabled = (String) enableTAARow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isTechAutoAssignEnabled::{0}",ex);
		}
		logger.log(Level.INFO,"Returning isTechAutoAssignEnabled:: {0}",isEnabled);		
		return Boolean.valueOf(isEnabled);
	}

	//To check whether applyTAA For Add or while Edit is enabled
	public boolean isTAAEnabledForThisOp(DataObject woDO,String reqOperation)
	{
		String applyWhileParam = "";
		if(reqOperation != null && reqOperation.equals("ADD"))
		{
			applyWhileParam = APPLYWHILEADDPARAM;
		}
		else if(reqOperation != null && reqOperation.equals("EDIT"))
		{
			applyWhileParam = APPLYWHILEEDITPARAM;
		}
		String isEnabled = "";
		try
		{
			Criteria param_applywhile = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_applywhile = param_applywhile.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), applyWhileParam, QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row applyWhileRow = globalConfigDO.getRow("GlobalConfig",param_applywhile);
				if(applyWhileRow != null)
				{
					isEnabled =(String) applyWhileRow.get("PARAMVALUE");
				}
			}
			// Keeps the rotation accurate even when auto assign is skipped, so a technician picked
			// by hand moves to the back of the round-robin order.
			if(!Boolean.valueOf(isEnabled))
			{
			        Long ownerID= (Long)woDO.getRow("WorkOrderStates").get("OWNERID");
			        Long oldOwnerID= (Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
					if(ownerID != null)
					{
				        if(reqOperation != null && reqOperation.equals("ADD"))
				        {
				        	checkAndUpdateLAT(ownerID);
				        }
				        else if(reqOperation != null && reqOperation.equals("EDIT"))
				        {
				        	if(isTechAssignedByTAA(ownerID,oldOwnerID))
			        		{
				        		checkAndUpdateLAT(ownerID);
			        		}
				        }
					}	
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isTAAEnabledForThisOp:: {0}",ex);
		}
		logger.log(Level.INFO,"Returning isTAAEnabledForThisOp:: {0}",isEnabled);
		return Boolean.valueOf(isEnabled);    	
	}
	/**
	 * Updates the last-assignment time only when the configured model is "Round Robin"; load
	 * balancing keeps no such table.
	 */
	public void checkAndUpdateLAT(Long ownerID)
	{
		try
		{
		        String model = getTAAModel();
		        if(model != null && model.equals("Round Robin"))
		        {
			        updateLATTable(ownerID);
			        logger.log(Level.FINE,"updated table in checkAndUpdateLAT:: {0}",ownerID);
		        }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in checkAndUpdateLAT:: {0}",e);
		}
	}  
	//To check if Applying TAA After Apply to helps to By Pass the TAA
	//If apply to is set to all or the applied technician is not reqested by TAA Exception using TAA or applyTAA is disabled by this method
	public boolean canDoTAAAfterApplyToCheck(DataObject wodo,String reqOperation)
	{
		String applyToParam = "";
		String applyToValue ="";	
		try
		{
			Long ownerID=(Long)wodo.getRow("WorkOrderStates").get("OWNERID");
			if(reqOperation != null && reqOperation.equals("EDIT"))
			{
		        if(ownerID != null){
			        // getOriginalValue gives the owner as loaded, before this edit, so a change
			        // can be detected.
			        Long oldOwnerID=(Long)wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
			        if(isTechAssignedByTAA(ownerID, oldOwnerID))
			        {
			    		checkAndUpdateLAT(ownerID);
			        }
			        logger.log(Level.INFO,"returning canDoTAAAfterApplyToCheck:: {0}","false");
			        return false;
		        }
				logger.log(Level.INFO,"returning canDoTAAAfterApplyToCheck:: {0}","true");
		        return true;
			}else{
				Criteria param_applyto = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
				param_applyto = param_applyto.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), APPLYWHILEADDTOPARAM, QueryConstants.EQUAL));
                                DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				if(!globalConfigDO.isEmpty())
				{
					Row applyToRow = globalConfigDO.getRow("GlobalConfig",param_applyto);
					if(applyToRow != null)
					{
						applyToValue = (String) applyToRow.get("PARAMVALUE");
					}
				}
				// In "UNASSIGNED" mode a request that already has an owner keeps it; that owner is
				// still recorded for round robin.
				if(applyToValue!=null && applyToValue.equals("UNASSIGNED") && ownerID != null)
				{
					checkAndUpdateLAT(ownerID);
					logger.log(Level.INFO,"returning canDoTAAAfterApplyToCheck::{0}","false");
					return false;
				}
			}
			
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in canDoTAAAfterApplyToCheck:: {0}",ex);
		}
		logger.log(Level.INFO,"returning canDoTAAAfterApplyToCheck:: {0}","true");
		return true;    	
	}

	/**
	 * Defaults to "false", so a missing ALLOW_EXCEPTIONS row or an error means exceptions are not
	 * allowed.
	 */
	public boolean isTAAExceptionsAllowed()
	{
		String isAllowed = "false";
		try
		{
			Criteria param_allowExceptions = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_allowExceptions = param_allowExceptions.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ALLOW_EXCEPTION_PARAM, QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row allowExRow = globalConfigDO.getRow("GlobalConfig",param_allowExceptions);
				if(allowExRow != null)
				{
					isAllowed = (String) allowExRow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isTAAExceptionsAllowed:: {0}",ex);
		}
		logger.log(Level.INFO,"returning isTAAExceptionsAllowed:: {0}",isAllowed);
		return Boolean.valueOf(isAllowed);    	
	}

	/**
	 * Defaults to "false": exclusions apply only when EXCLUDE_FEW_TECHS is stored as true.
	 */
	public boolean isExclusionEnabled()
	{
		String isEnabled = "false";
		try
		{
			Criteria param_enableExclusions = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_enableExclusions = param_enableExclusions.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), EXCLUDE_TECH_PARAM, QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row EnableExRow = globalConfigDO.getRow("GlobalConfig",param_enableExclusions);
				if(EnableExRow != null)
				{
					isEnabled = (String) EnableExRow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isExclusionEnabled::{0}",ex);
		}
		logger.log(Level.INFO,"returning isExclusionEnabled:: {0}",isEnabled);
		return Boolean.valueOf(isEnabled);    	
	}  

	/**
	 * Defaults to "false": leave is checked only when CONSIDER_AVAILABILITY is stored as true.
	 */
	public boolean isAvailabilityConsidered()
	{
		String isConsidered = "false";
		try
		{
			Criteria param_considerAvail = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_considerAvail = param_considerAvail.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONSIDER_AVAILABILITY", QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row considerAvailRow = globalConfigDO.getRow("GlobalConfig",param_considerAvail);
				if(considerAvailRow != null)
				{
					isConsidered = (String) considerAvailRow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isAvailabilityConsidered::{0}",ex);
		}
		logger.log(Level.INFO,"returning isAvailabilityConsidered:: {0}",isConsidered);
		return Boolean.valueOf(isConsidered);    	
	}

	/**
	 * Unlike the other flags this defaults to "true", so a missing CONSIDER_STOPTIMER row still
	 * passes true to the load-balancing query.
	 */
	public boolean isStopTimerConsidered()
	{
		String isConsidered = "true";
		try
		{
			Criteria param_considerST = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
			param_considerST = param_considerST.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONSIDER_STOPTIMER", QueryConstants.EQUAL));
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(!globalConfigDO.isEmpty())
			{
				Row considerStRow = globalConfigDO.getRow("GlobalConfig",param_considerST);
				if(considerStRow!=null)
				{
					isConsidered = (String) considerStRow.get("PARAMVALUE");
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in isStopTimerConsidered::{0}",ex);
		}
		logger.log(Level.INFO,"returning isStopTimerConsidered:: {0}",isConsidered);
		return Boolean.valueOf(isConsidered);    	
	} 

	/**
	 * Reads the exclusion query id from the database rather than the GlobalConfig cache. It throws
	 * if the row is missing or its value is not a number; getExcludedTechCache lets that exception
	 * propagate.
	 */
	public Long getExclusionQueryID() throws Exception
	{
		Criteria param_excluQid = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
		param_excluQid = param_excluQid.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), EXCLUDETECHQIDPARAM, QueryConstants.EQUAL));
		DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig",param_excluQid);
		Row ExcQidRow = globalConfigDO.getRow("GlobalConfig");
		Long queryID = Long.parseLong((String)ExcQidRow.get("PARAMVALUE")) ;
		logger.log(Level.FINE,"Returning queryid from getExclusionQueryID::{0}",queryID);
		return  queryID;
	}
        
    /**
     * Load-balancing choice. The load query lists technicians that currently carry load, in its
     * first column. An eligible technician not in that list is preferred; if all have load, the
     * first row of the query result is taken. Example: eligible [3, 6] and loaded [3] give 6.
     * Unlike round robin, no last-assignment time is recorded.
     */
    public Long applyLoadBalancing(DataObject woDO,Long timeToAssign) throws Exception{
        logger.log(Level.INFO,"Inside the applyLoadBalancing method");
        Long queueID = null;
        Long siteID = null;
        Long techID = null;
        if(woDO.containsTable("WorkOrder_Queue")){
            Row woQRow = woDO.getRow("WorkOrder_Queue");
            queueID = (Long) woQRow.get("QUEUEID");	
        }
        else if(woDO.containsTable("WorkOrder")){
            Row woRow = woDO.getRow("WorkOrder");
            siteID = (Long)woRow.get("SITEID");
        }
        Vector eligTechs = getEligibleTechs(woDO,queueID,siteID,timeToAssign);//To get the eligible technicians to be assigned to the request
        HashMap techsLoadMap = new HashMap();
        if(!eligTechs.isEmpty()){
                // isStopTimerConsidered is passed to the query builder, which is where it affects
                // how load is counted.
                SelectQuery sql = WorkOrderSelectQueryUtil.getInstance().getSelectQueryForLoadBalancing(eligTechs,isStopTimerConsidered());
                CVTableModelImpl model=(CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sql);
                Vector techIDs = new Vector();
                if(model!=null){
                int count = model.getRowCount();
                    if(count > 0){
                        for(int i=0;i<count;i++){
                            techIDs.add(model.getValueAt(i,0));
                        }
                    }
                }
                logger.log(Level.INFO,"the TechIds with load are {0}",techIDs);   
                if(!techIDs.isEmpty()){
                // removeAll changes eligTechs in place, leaving only eligible technicians without
                // load.
                eligTechs.removeAll(techIDs);
                logger.log(Level.INFO,"the remaining eligibletechs apart from the Existing load techs are {0}",eligTechs);
                    if(eligTechs.isEmpty()){
                        // The first row of the query result, which may not be one of the eligible
                        // technicians checked above if the query returns others.
                        techID =(Long) model.getValueAt(0,0);
                    }
                    else{
                        techID =(Long) eligTechs.get(0);
                    }			
                }
                else{
                    techID = (Long) eligTechs.get(0);
                }
                if(techID != null)
                {
                    assignTechToWorkOrder(woDO, techID);						
                }
                logger.log(Level.FINE,"the CV Table Model Is {0}",model);	
                logger.log(Level.INFO,"decided Tech is ::{0}",techID);
        }
        return techID;
    }

    /**
     * Defaults to "true": when APPLY_FOR_SERVICECATALOG is absent, auto assign also applies to
     * service requests.
     */
    public boolean isTAAEnabledForServiceRequests()
    {
        String isAllowed = "true";
        try
        {
            Criteria param_allowForSRs = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TAACATEGORY, QueryConstants.EQUAL);
            param_allowForSRs = param_allowForSRs.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "APPLY_FOR_SERVICECATALOG", QueryConstants.EQUAL));
           DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if(!globalConfigDO.isEmpty())
            {
                Row allowTAAForSRRow = globalConfigDO.getRow("GlobalConfig",param_allowForSRs);
                if(allowTAAForSRRow != null)
                {
                    isAllowed = (String) allowTAAForSRRow.get("PARAMVALUE");
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception in isTAAEnabledForServiceRequests:: {0}",ex);
        }
        logger.log(Level.INFO,"returning isTAAEnabledForServiceRequests:: {0}",isAllowed);
        return Boolean.valueOf(isAllowed);
    }

	/**
	 * Parses each String element to a primitive long, e.g. ["5","7"] gives {5, 7}. A non-numeric
	 * element, such as a queue name, throws NumberFormatException.
	 */
	private long[] getLongArray(Vector dataVector) throws Exception{
		long[] resultArray = new long[dataVector.size()];
		for(int i=0; i < dataVector.size(); i++) {
			resultArray[i] = Long.parseLong((String)dataVector.get(i));
			logger.log(Level.FINE, "Added Data @ getLongArray(...) : {0} ", resultArray[i]);
		}
		return resultArray;
	}

	/**
	 * Returns every Auto_Assign_Exceptions row. The data object is cached under
	 * AUTOASSIGNEXCEPTIONSDO and registered against that table, so callers receive the cached
	 * instance.
	 */
	public DataObject getTAAExceptionsDO()throws Exception
	{
		ArrayList tables = new ArrayList(1);
		tables.add("Auto_Assign_Exceptions");
		DataObject expDO = (DataObject)CacheUtil.getFromCache("AUTOASSIGNEXCEPTIONSDO");
		if(expDO == null)
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Auto_Assign_Exceptions"));
			sqi.addSelectColumn(Column.getColumn("Auto_Assign_Exceptions", "*"));
			expDO = DataAccessUtil.getInstance().get(sqi);
			logger.log(Level.FINE,"Adding AUTOASSIGNEXCEPTIONSDO to Cache:: DO is ::{0}",expDO);
			CacheUtil.addToCache("AUTOASSIGNEXCEPTIONSDO",expDO,tables);
		}
		return expDO;
	}

	public void deleteAllExceptions() throws Exception
	{
		DataObject expDO = getTAAExceptionsDO();
		// Works on a clone so that marking the rows deleted does not alter the cached data object
		// before the update is applied.
		expDO = (DataObject) expDO.clone();
		expDO.deleteRows("Auto_Assign_Exceptions",(Criteria) null);
		ResourcesUtil.getInstance().update(expDO);
	}

    /**
     * Chains one criteria per exception row. Each row's OPERATOR joins it to the next row, so the
     * operator applied is the one stored on the previous row. Example: A(AND), B(OR), C(null) give
     * ((A and B) or C). Returns null when there are no rows.
     */
    public Criteria getTAAExceptionCriteria() throws Exception{
        DataObject expDO = getTAAExceptionsDO();
        Criteria mainCriteria = null;
        Iterator itr = expDO.getRows("Auto_Assign_Exceptions");
        String prevOper = null;
        while(itr.hasNext())
        {
            Row row = (Row) itr.next();
            String ruleCriteria =(String) row.get("RULE_STRING");
            String matchCriteria =(String) row.get("CONDITION_STRING");
            String selectData = (String) row.get("VALUE");
            String operator = (String) row.get("OPERATOR");
            logger.log(Level.FINE,"ruleCriteria  @ getTAAExceptionCriteria : {0}",ruleCriteria);
            logger.log(Level.FINE,"matchCriteria  @ getTAAExceptionCriteria : {0}",matchCriteria);
            logger.log(Level.FINE,"selectData @ getTAAExceptionCriteria : {0}",selectData);
            logger.log(Level.FINE,"operator @ getTAAExceptionCriteria : {0}",operator);
            Criteria criteria = getCriteria(ruleCriteria,matchCriteria,selectData);
            if(mainCriteria == null){
                mainCriteria = criteria;
            }else{
                if(prevOper.equals("AND"))
                {
                    mainCriteria =mainCriteria.and(criteria);
                }
                else
                {
                    if(prevOper.equals("OR"))
                    {
                        mainCriteria =mainCriteria.or(criteria);
                    }
                }
            }		
            prevOper =operator;
            logger.log(Level.FINE,"mainCriteria  @ getTAAExceptionCriteria : {0}",mainCriteria);
         }
         logger.log(Level.FINE,"FinalCriteria  @ getTAAExceptionCriteria : {0}",mainCriteria);
         return mainCriteria;
     }
     
     
     /**
      * Converts one stored rule into criteria. The column name selects a rule code through
      * REVRULESTRINGMAP and then a column through getCriteriaColumn. An unmapped ruleStr yields
      * null, and Integer.parseInt(null) throws. Groups are matched by name through a
      * QueueDefinition subquery; all other rules pass their comma-separated ids to
      * constructCriteria.
      */
     public Criteria getCriteria(String ruleStr, String conditionStr, String data) throws Exception{
         Criteria retCriteria = null;
         logger.log(Level.FINE,"ruleStr @ TechAutoAssignUtil.getCriteria(...) : {0}",ruleStr);
         logger.log(Level.FINE,"conditionStr @ TechAutoAssignUtil.getCriteria(...) : {0}",conditionStr);
         logger.log(Level.FINE,"data @ TechAutoAssignUtil.getCriteria(...) : {0}",data);
                    
        String ruleStrVal = (String)REVRULESTRINGMAP.get(ruleStr);
        int rule = Integer.parseInt(ruleStrVal);
        Column column = getCriteriaColumn(rule);
         
        StringUtil strUtil = new StringUtil();
        // Splits the stored value on commas, e.g. "5,7,-3" into three strings.
        Vector dataVector = strUtil.makeVector(data,",");
        logger.log(Level.INFO, "dataVector Length @ TechAutoAssignUtil.getCriteria(...) : {0}", dataVector.size());
        if(column != null){
            if(ruleStr.equals("QUEUENAME"))
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
                // For groups, "-3" matches requests whose group has a null QUEUENAME. Any other
                // value is compared as one whole group name, not split on commas.
                if("-3".equals(data))
                {
                    Object nullObj=null;
                    sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),nullObj,QueryConstants.EQUAL));
                }
                else
                {
                    sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),data,QueryConstants.EQUAL,false));
                }
                DerivedColumn dC = new DerivedColumn("QUEUEID",sq);
                retCriteria = new Criteria(column,dC,QueryConstants.IN);
            }
             else
             {
                retCriteria = constructCriteria(column,dataVector,conditionStr);
             }
             logger.log(Level.FINE,"retCriteria @ TechAutoAssignUtil.getCriteria(...) : {0}",retCriteria);
         } else {
            logger.log(Level.SEVERE,"NULL column  @ TechAutoAssignUtil.getCriteria(...)");
            Exception e = new Exception("NULL column  @ TechAutoAssignUtil.getCriteria(...)");
            throw e;
         }
         return retCriteria;
    }
     /**
      * Only BIGINT columns are supported; any other type throws. The comparator depends on the
      * value count and the condition, e.g. "IS" with ["5","-3"] gives IN {5, -3} OR column = null.
      * A condition other than IS or IS_NOT gives -1, and null is returned.
      */
     private Criteria constructCriteria(Column column, Vector dataVector,String condVal) throws Exception {
            Criteria retCriteria=null;
            logger.log(Level.FINE, "column  @ TechAutoAssignUtil.constructCriteria(...) : {0}", column);
            logger.log(Level.FINE, "dataVector  @ TechAutoAssignUtil.constructCriteria(...) : {0}", dataVector);
            logger.log(Level.FINE, "condVal  @ TechAutoAssignUtil.constructCriteria(...) : {0}", condVal);
            int dataType = column.getType();
            logger.log(Level.FINE, "dataType  @ TechAutoAssignUtil.constructCriteria(...) : {0}", dataType);
            int size = dataVector.size();
            if(dataType == Types.BIGINT) {
                logger.log(Level.FINE, "dataType  @ TechAutoAssignUtil.constructCriteria(...) : BIGINT");
                int comparator = getCriteriaComparator(size,condVal);
                // -1 means no comparator was found for this condition and count, so no criteria is
                // built.
                if(comparator != -1){
                    if(size == 1){
                        Long value = new Long((String)dataVector.get(0));
                        retCriteria = new Criteria(column,value,comparator);
                    } else if(size > 1){
                            long[] values = getLongArray(dataVector);
                            retCriteria = new Criteria(column,values,comparator);
                    }
                    // "-3" in the data stands for an empty value
                    String nullValueStr = "-3";
                    if(dataVector.contains(nullValueStr) && retCriteria !=null){
                        Object nullObj=null;
                        // The null check is only added for the positive conditions; IS_NOT with
                        // "-3" does not add a null branch.
                        if(comparator == QueryConstants.EQUAL || comparator == QueryConstants.IN){
                            Criteria nullCritera = new Criteria(column, nullObj, QueryConstants.EQUAL);
                            retCriteria = retCriteria.or(nullCritera);
                        }
                    }
                }
                logger.log(Level.FINE,"retCriteria  @ TechAutoAssignUtil.constructCriteria(...) : {0}",retCriteria);
                return retCriteria;
            } else {
                logger.log(Level.FINE, "New Data Type  @ TechAutoAssignUtil.constructCriteria(...) : {0}",dataType);
                Exception e = new Exception("New Data Type  @ TechAutoAssignUtil.constructCriteria(...)");
                throw e;
            }
    }
    
    /**
     * Maps a rule code to its request column, e.g. 9 to WorkOrderStates.PRIORITYID and 55 to
     * WorkOrder_Queue.QUEUEID. Unknown codes throw. Protected so a subclass can add codes such as
     * the account rule.
     */
    protected Column getCriteriaColumn(int rule) throws Exception{
         Column returnColumn=null;
         switch(rule){		
             case 9: returnColumn = Column.getColumn("WorkOrderStates","PRIORITYID");
                    break;
             case 10: returnColumn = Column.getColumn("WorkOrderStates","CATEGORYID");
                    break;
             case 11: returnColumn = Column.getColumn("WorkOrderStates","LEVELID");
                    break;
             case 12: returnColumn = Column.getColumn("WorkOrder","MODEID");
                    break;
             case 54 : returnColumn = Column.getColumn("WorkOrder","SITEID");
                    break;
             case 53 : returnColumn = Column.getColumn("WorkOrderStates","REQUESTTYPEID");
                    break;
             case 55 : returnColumn = Column.getColumn("WorkOrder_Queue","QUEUEID");
                    break;   
             default:
                    logger.log(Level.SEVERE,"Unknwon Rule  @ TechAutoAssignUtil.getCriteriaColumn(...) : {0}",rule);
                    Exception e = new Exception("Unknwon Rule @ TechAutoAssignUtil.getCriteriaColumn(...)");
                    throw e;
         }
      String tableName = returnColumn.getTableAlias();    
      // The type is set against the column's table alias before returning; constructCriteria then
      // branches on column.getType().
      QueryUtil.setType(tableName,returnColumn);
      logger.log(Level.FINE,"returnColumn @ TechAutoAssignUtil.getCriteriaColumn(...) : {0}",returnColumn);
      return returnColumn;
   }
    
    /**
     * One value maps to EQUAL or NOT_EQUAL, several values to IN or NOT_IN. A zero count or an
     * unknown condition gives -1.
     */
    private int getCriteriaComparator(int dataCount, String condVal) throws Exception{
        int comparator = -1;
        if(dataCount == 1){
            if(condVal != null && condVal.equals("IS")){
                comparator = QueryConstants.EQUAL;
            }else if(condVal != null && condVal.equals("IS_NOT")){
                comparator = QueryConstants.NOT_EQUAL;
            }
        }else if(dataCount > 1){
            if(condVal != null && condVal.equals("IS")){
                comparator = QueryConstants.IN;
            }else if(condVal != null && condVal.equals("IS_NOT")){
                comparator = QueryConstants.NOT_IN;
            }
        }
        logger.log(Level.FINE,"comparator  @ TechAutoAssignUtil.getStringComparator(...) : {0}",comparator);
      return comparator;
    }
    
    /**
     * True when the two owner ids differ, including when exactly one is null. Examples: (5, 7) is
     * true, (5, null) is true, (5, 5) is false, (null, null) is false. Callers pass the current
     * owner first and the original owner second.
     */
    public boolean isTechAssignedByTAA(Long beforeTAA,Long afterTAA)
	{
    	boolean assignedByTAA = false;
        if(beforeTAA!=null && afterTAA!= null)
        {
		 if(!beforeTAA.equals(afterTAA)) {
			assignedByTAA = true;
		 }
        }
        else if(((beforeTAA==null) && afterTAA!= null) || ((beforeTAA!=null) && (afterTAA==null)))
        {
		assignedByTAA=true;
	    }
	    return assignedByTAA;
	}
        
        
         /**
          * Returns the group ids the technician belongs to. The result is cached per technician in
          * the GROUPS_FOR_TECH LRU cache, which is registered against the Queue_Technician table.
          */
         public Vector getQueueForTech(Long techId) throws Exception
        {
                //To get the groups where the Techs Belong
                Vector queueTechs = (Vector) SDCacheUtil.getFromLRUCache("GROUPS_FOR_TECH", techId);

                if(queueTechs == null)
                {
                	Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL);
                	DataObject queueTechDO = DataAccessUtil.getInstance().get("Queue_Technician", userCrit);
                	Iterator techQueueRows = queueTechDO.getRows("Queue_Technician",userCrit);
					queueTechs = new Vector();
					
					while(techQueueRows.hasNext()){
						Row currRow = (Row)techQueueRows.next();
						queueTechs.add((Long)currRow.get("QUEUEID"));
					}
					List tableLst = new ArrayList(1);
					tableLst.add("Queue_Technician");
					SDCacheUtil.addToLRUCache("GROUPS_FOR_TECH", techId, queueTechs, tableLst);
                }
                
                // Returns a clone so that callers who change the vector do not alter the cached
                // copy.
                return (Vector)queueTechs.clone();
        }
    
    
     /**
      * Keeps only the technicians whose TECHNICIANSTATUS row has the online status, returning
      * their TECHNICIANID values from that table.
      */
     public  Vector getOnlineTechsForAutoAssign(Vector allTechs) throws Exception
    {
        Vector onlineTechsOnly =new Vector();
        Criteria techCrit = new Criteria(Column.getColumn("TECHNICIANSTATUS","TECHNICIANID"),allTechs.toArray(),QueryConstants.IN);
        techCrit=techCrit.and(new Criteria(Column.getColumn("TECHNICIANSTATUS","STATUS"),TechnicianAvailabilityUtil.STATUS_ONLINE,QueryConstants.EQUAL));
        onlineTechsOnly = DBUtilities.getInstance().getResultVector("TECHNICIANSTATUS", techCrit, "TECHNICIANID");
        return onlineTechsOnly;
    }


    /**
     * Builds the admin settings JSON. This includes the flags, the excluded technicians, the
     * hand-built meta_info string describing the rule fields, and the rules list, in which each
     * stored id is resolved to a display name. Any exception is logged and whatever was filled so
     * far is returned.
     */
    public JSONObject getTAASettings() {
            JSONObject resultJSON = new JSONObject();
            try {
                    boolean isSiteEnabled = HdServiceDeskUtil.getInstance().isSiteEnabled();
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    resultJSON.put("ENABLE_TECH_AUTO_ASSIGN", ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(TAACATEGORY, ENABLETAAPARAMETER));
                    resultJSON.put("AUTO_ASSIGN_MODEL", GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_ASSIGN_MODEL", TAACATEGORY));
                    boolean add=ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(TAACATEGORY, APPLYWHILEADDPARAM);
                    boolean edit=ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(TAACATEGORY, APPLYWHILEEDITPARAM);
                    // Two booleans become one label, and updateTAASettings reverses it with
                    // contains("Created") and contains("Edited"). When neither flag is set, the
                    // label is "Edited".
                    if(add && edit) {
                        resultJSON.put("APPLY_TAA_WHILE","Created and Edited");
                        }
                    else if(add) {
                        resultJSON.put("APPLY_TAA_WHILE","Created");
                        }
                    else {
                        resultJSON.put("APPLY_TAA_WHILE","Edited");
                        }
                    resultJSON.put("APPLY_TAA_WHILE_ADD_TO", GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLY_TAA_WHILE_ADD_TO", TAACATEGORY));
                    resultJSON.put("ASSIGN_TO_ONLINE_TECHS_ONLY", ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(TAACATEGORY, ASSIGNTOONLINETECHSONLY));
                    DataObject excludedTechDO = getExcludedTechDO();
                    JSONArray techArray = new JSONArray();
                    // techArray is only added when exclusions exist; getExcludedTechDO returns
                    // null for an empty list.
                    if(excludedTechDO!=null && excludedTechDO.containsTable("AaaUser"))   {
                        Iterator itr = excludedTechDO.getRows("AaaUser");
                        while(itr.hasNext())
                        {
                            Row row = (Row) itr.next();
                            JSONObject techObj = new JSONObject();
                            techObj.put("id", row.get("USER_ID").toString());
                            techObj.put("text", (String) row.get("FIRST_NAME"));
                            techArray.put(techObj);
                        }
                    resultJSON.put("techArray",techArray);                
                    }
                    
                    resultJSON.put("TECHNICIAN_CRITERIA",GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", TAACATEGORY));
                    resultJSON.put("RULES_CRITERIA",GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", TAACATEGORY));
                    resultJSON.put("ALLOW_EXCEPTIONS", isTAAExceptionsAllowed());
                    String rType=bnd.getString("sdp.requests.common.requesttype");
                    String level=bnd.getString("sdp.requests.common.level");
                    String categry=bnd.getString("sdp.requests.common.category");
                    String mde=bnd.getString("sdp.requests.common.mode");
                    String pty=bnd.getString("sdp.requests.common.priority");
                    String ste=bnd.getString("sdp.helpdesk.common.site");
                    String grp=bnd.getString("sdp.requests.viewrequest.listview.queue");
                    String is=bnd.getString("sdp.admin.group.user.addgroup.condition.is");
                    String isempty = bnd.getString("sdp.requests.fieldFormRules.criteria.is_empty");
                    String metainfo ="{\"metainfo\":{";
                    // The hook's text is placed directly before "request_type", so it must be
                    // empty or a JSON fragment ending in a comma; this class returns "".
                    if(ServiceDeskUtil.isMSPOrSCP()){
                    	metainfo += getAccountMetaInfoForTAARules();
                    }
                  
                    metainfo+="\"request_type\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"href\":\"/requests/request_type\",\"display_name\""
                            +":\""+rType+"\",\"type\":\"lookup\"},\"level\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"href\":\"/requests/level\","
                            + "\"display_name\":\""+level+"\",\"type\":\"lookup\"},"
                            + "\"priority\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"href\":\"/requests/priority\","
                            + "\"display_name\":\""+pty+"\",\"type\":\"lookup\"},\"mode\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"href\":\"/requests/mode"
                            + "\",\"display_name\":\""+mde+"\",\"type\":\"lookup\"},\"category\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"href\":\"/requests/category\""
                            + ",\"display_name\":\""+categry+"\",\"type\":\"lookup\"},\"group\":{\"allowed_conditions\":[{\"name\":\"is\","
                            + "\"display_name\":\""+is+"\"},{\"name\":\"is empty\",\"display_name\":\""+isempty+"\"}],\"display_name\":\""+grp+"\",\"type\":\"string\"}";
                    // The site field offers only the "is" condition; a site rule's "-3" is shown
                    // as the -1 "Not associated to any site" entry instead of as "is empty".
                    if(isSiteEnabled){
                        metainfo +=",\"site\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\""+is+"\"}],\"href\":\"/requests/site\",\"display_name\":\""+ste+"\",\"type\":\"lookup\"}";
                    }
                    metainfo += "}}";
                    resultJSON.put("meta_info", metainfo);

                    JSONArray rules = new JSONArray();
                    JSONArray jarry = new JSONArray();
                    DataObject dobj = getTAAExceptionsDO();
                    Iterator itr = dobj.getRows("Auto_Assign_Exceptions");
                    int nullIndex = -1;
                    int count = 0;
                    while(itr.hasNext())
                    {
                        JSONObject obj = new JSONObject();
                        Row r = (Row) itr.next();
                        count++;
                        String rulestring =(String)r.get("RULE_STRING");
                        obj.put("condition", CONDITIONSMAP.get((String)r.get("CONDITION_STRING")));
                        obj.put("field", FIELDSMAP.get(rulestring));
                        String op = (String) r.get("OPERATOR");//Operator for performing by Next Row with the current Row Data
                        // The last stored row has OPERATOR null or "null"; it is shown as AND
                        // here, and the shift below replaces it anyway.
                        if(op == null || op.equalsIgnoreCase("null"))
                        {
                            op = "AND";
                            nullIndex=count-1;
                        }
                        obj.put("logical_operator", OPERATORMAP.get(op));
                        jarry = new JSONArray();
                        String[] ids = ((String) r.get("VALUE")).split(",");
                        ArrayList<String> idslist = new ArrayList<>(Arrays.asList(ids));
                        // For non-site fields, "-3" becomes a separate rule with an empty value
                        // list that the UI shows as "is empty", given "or" when other ids remain.
                        // For sites it becomes id -1.
                        if(idslist.contains("-3"))
                        {
                            if(!rulestring.equals("SITEID"))
                            {
                                JSONObject temp = new JSONObject(obj.toString());
                                if(idslist.size()>1)
                                {
                                    temp.put("logical_operator", "or");
                                }
                                temp.put("value", new JSONArray());
                                
                                rules.put(temp);
                            }
                            else{
                                idslist.add("-1");
                            }
                            idslist.remove("-3");
                        }
                        // A rule that held only "-3" is fully represented by the empty-value rule
                        // added above, so no second rule is emitted.
                        if(idslist.size()==0)
                        {
                            continue;
                        }
                        
                        // Two lookups are used: ht for active definitions and htWithDeleted for
                        // definitions that include deleted ones, so each id can be marked active,
                        // inactive or removed.
                        Hashtable ht = new Hashtable();
                        Hashtable htWithDeleted = new Hashtable();
                        if ("CATEGORYID".equalsIgnoreCase(rulestring)) { 
                            ht = WorkOrderUtil.getInstance().categoryDefinition();
                            htWithDeleted = WorkOrderUtil.getInstance().categoryDefinition(null, true);
                        } else if ("MODEID".equalsIgnoreCase(rulestring)) {            
                            ht = WorkOrderUtil.getInstance().modeDefinition();
                            htWithDeleted = WorkOrderUtil.getInstance().modeDefinition(null, true,"display_name");
                        } else if ("LEVELID".equalsIgnoreCase(rulestring)) {
                            ht = WorkOrderUtil.getInstance().levelDefinition();
                            htWithDeleted = WorkOrderUtil.getInstance().levelDefinition(null,true);
                        } else if ("PRIORITYID".equalsIgnoreCase(rulestring)) {
                            ht = WorkOrderUtil.getInstance().priorityDefinition();
                            htWithDeleted = WorkOrderUtil.getInstance().priorityDefinition(null, true);
                        } else if ("REQUESTTYPEID".equalsIgnoreCase(rulestring)) {
                            ht = SDUtil.requestTypeDefinition();
                            htWithDeleted = SDUtil.requestTypeDefinition(null, true);
                        } else if ("SITEID".equalsIgnoreCase(rulestring)) {
                            Map htMap = WorkOrderUtil.getInstance().siteDefinition();
                            htMap.put(new Long(-1), "Not associated to any site");
                            ht.putAll(htMap);
                            Map htdelMap = WorkOrderUtil.getInstance().siteDefinition(null, true, null);
                            htdelMap.put(new Long(-1), "Not associated to any site");
                            htWithDeleted.putAll(htdelMap);
                        }else if (ServiceDeskUtil.isMSPOrSCP() && "ACCOUNTID".equalsIgnoreCase(rulestring)) {
                        	// In this class the hook does nothing, so account ids find no name and
                        	// fall to the removed-field label below.
                        	handleMapValuesForTAARules(rulestring, ht, htWithDeleted);
                        }      
                       // Group rules store a name, not ids; the whole remaining list is put in as
                       // one element, which updateTAASettings reads back with optString(0).
                       if("QUEUENAME".equals(rulestring))
                        {
                            jarry.put(idslist);
                        }
                        else
                        {
                            for(int i=0;i<idslist.size();i++)
                            {
                                Long id =Long.parseLong(idslist.get(i));
                                String value = "";
                                JSONObject jobj = new JSONObject();
                                // Ids only in the with-deleted table get is_active false; ids in
                                // neither get the removed label and is_deleted true.
                                if(ht.containsKey(id))
                                {
                                    value=(String)ht.get(id);
                                }
                                else if(htWithDeleted.containsKey(id))
                                {
                                    value=(String)htWithDeleted.get(id);
                                    jobj.put("is_active", false);
                                }
                                else 
                                {
                                    value="("+bnd.getString("sdp.requests.fieldFormRules.listview.removedField")+")";
                                    jobj.put("is_deleted", true);
                                }
                                jobj.put("id", id);
                                jobj.put("name", value);
                                jarry.put(jobj);
                            }
                        }
                        obj.put("values", jarry);
                        rules.put(obj);
                    }

                    // Moves each operator one rule later, because stored rows keep the operator
                    // toward the next row while the UI shows it against the previous one. Example:
                    // [and, or, and] becomes [and, and, or]. The loop runs downward so each rule
                    // reads its predecessor before that predecessor is overwritten.
                    for(int i=rules.length()-1;i>0;i--)
                    {
                        rules.getJSONObject(i).put("logical_operator",rules.getJSONObject(i-1).optString("logical_operator"));
                    }
                    resultJSON.put("EXCLUDE_FEW_TECHS",isExclusionEnabled());
                    resultJSON.put("rules", rules);
            } catch (Exception e) {
                    logger.log(Level.SEVERE,e.getMessage(),e);
            }


            return resultJSON;
    }

    /**
     * Saves admin settings. Only GlobalConfig rows that already exist are changed, and most of
     * them only when auto assign is enabled. Exception rules are rebuilt as new rows, the change
     * is added to the admin audit history, the changes are written and a system log entry is made.
     * Returns true on success; any exception is logged and false is returned.
     */
    public boolean updateTAASettings(JSONObject inputdata, Map<String,Object> request)
    {   
        try
        {      
             StringBuffer taaBuf = new StringBuffer();
             DataObject dataObj =getTAASettingsFromGC();
             boolean isTaaEnabled = inputdata.optBoolean("ENABLE_TECH_AUTO_ASSIGN");
            Criteria enableTAACrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ENABLETAAPARAMETER,QueryConstants.EQUAL);
            Row enableTAARow = dataObj.getRow("GlobalConfig", enableTAACrit);
            if(enableTAARow!=null){
                 // PARAMVALUE receives a Boolean here, while the apply-while flags below are
                 // written as "TRUE"/"FALSE" strings.
                 enableTAARow.set("PARAMVALUE", isTaaEnabled);
                 dataObj.updateRow(enableTAARow);
                 taaBuf.append("Technician Auto Assign : "+(isTaaEnabled?"Enabled\n":"Disabled\n"));
            }
             boolean excludeFewTechs = inputdata.optBoolean("EXCLUDE_FEW_TECHS");
             boolean allowExceptions = inputdata.optBoolean("ALLOW_EXCEPTIONS");
            if (isTaaEnabled ) {
	             String autoAssignModel = inputdata.optString("AUTO_ASSIGN_MODEL");
	             String applyTAAWhile= inputdata.optString("APPLY_TAA_WHILE");
	             String applyTAAWhileAddTo= inputdata.optString("APPLY_TAA_WHILE_ADD_TO");
	             boolean assignToOnlineTech = inputdata.optBoolean("ASSIGN_TO_ONLINE_TECHS_ONLY");
	             String techCriteria = inputdata.optString("TECHNICIAN_CRITERIA");
	             String rulesCriteria = inputdata.optString("RULES_CRITERIA");
                     Criteria excludeFewTechsCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),EXCLUDE_TECH_PARAM,QueryConstants.EQUAL);
                     Row excludeFewTechsRow = dataObj.getRow("GlobalConfig",excludeFewTechsCrit);
                     if(excludeFewTechsRow!=null)
                     {
                        excludeFewTechsRow.set("PARAMVALUE",excludeFewTechs);
                        dataObj.updateRow(excludeFewTechsRow);
                     }
                    Criteria allowExceptionsCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ALLOW_EXCEPTION_PARAM,QueryConstants.EQUAL);
                    Row allowExceptionsRow = dataObj.getRow("GlobalConfig",allowExceptionsCrit);
                    if(allowExceptionsRow!=null)
                     {
                        allowExceptionsRow.set("PARAMVALUE",allowExceptions);
                        dataObj.updateRow(allowExceptionsRow);
                     }
                 
                     Criteria taaWhileAddCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),APPLYWHILEADDPARAM,QueryConstants.EQUAL);
                     Row taaWhileAddRow = dataObj.getRow("GlobalConfig",taaWhileAddCrit);
                     if(taaWhileAddRow!=null)
                     {
                        taaWhileAddRow.set("PARAMVALUE",(applyTAAWhile.contains("Created")?"TRUE":"FALSE"));
                        dataObj.updateRow(taaWhileAddRow);
                     }
                     Criteria taaWhileEditCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),APPLYWHILEEDITPARAM,QueryConstants.EQUAL);
                     Row taaWhileEditRow = dataObj.getRow("GlobalConfig",taaWhileEditCrit);
                     if(taaWhileEditRow!=null)
                     {
                        taaWhileEditRow.set("PARAMVALUE",(applyTAAWhile.contains("Edited")?"TRUE":"FALSE"));
                        dataObj.updateRow(taaWhileEditRow);
                     }
                     taaBuf.append("\nExecute techautoassign when a request is:\""+applyTAAWhile+"\"");
                     Criteria taaWhileAddToCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),APPLYWHILEADDTOPARAM,QueryConstants.EQUAL);
                     Row taaWhileAddToRow = dataObj.getRow("GlobalConfig",taaWhileAddToCrit);
                     if(taaWhileAddToRow!=null)
                     {
                        taaWhileAddToRow.set("PARAMVALUE",applyTAAWhileAddTo);
                        dataObj.updateRow(taaWhileAddToRow);
                        taaBuf.append("\nApply TAA While Creating requests To :\""+applyTAAWhileAddTo+"\"");
                     }
                     Criteria modelCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),TAAMODELPARAM,QueryConstants.EQUAL);
                     Row taaModelRow = dataObj.getRow("GlobalConfig", modelCrit);
                     if(taaModelRow!=null)
                     {
                        taaModelRow.set("PARAMVALUE",autoAssignModel);
                        dataObj.updateRow(taaModelRow);
                        taaBuf.append("\nTAA Model :\""+autoAssignModel+"\"");
                        // Round-robin times are cleared whenever the model changes to anything
                        // other than "Round Robin", so returning to round robin starts with an
                        // empty rotation.
                        if(!autoAssignModel.equals("Round Robin"))
                        {
                            deleteAllLATEntries();
                        }
                     }
                     Criteria onlineTechConfigCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ASSIGNTOONLINETECHSONLY,QueryConstants.EQUAL);
                     Row onlineTechConfigRow = dataObj.getRow("GlobalConfig", onlineTechConfigCrit);
                     if(onlineTechConfigRow!=null)
                     {
                        onlineTechConfigRow.set("PARAMVALUE",(assignToOnlineTech?"TRUE":"FALSE"));
                        dataObj.updateRow(onlineTechConfigRow);
                        taaBuf.append("\nAsign to Online Technicians :\""+assignToOnlineTech+"\"");
                     }
                     Criteria techExceptionCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TECHNICIAN_CRITERIA",QueryConstants.EQUAL);
                     Row techExceptionCritRow = dataObj.getRow("GlobalConfig", techExceptionCrit);
                     if(techExceptionCritRow!=null)
                     {
                        techExceptionCritRow.set("PARAMVALUE",techCriteria);
                        dataObj.updateRow(techExceptionCritRow);
                        taaBuf.append("\nTechnicians Criteria :\""+techCriteria+"\"");
                     }
                     Criteria rulesExceptionCrit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RULES_CRITERIA",QueryConstants.EQUAL);
                     Row rulesExceptionCritRow = dataObj.getRow("GlobalConfig", rulesExceptionCrit);
                     if(rulesExceptionCritRow!=null)
                     {
                        rulesExceptionCritRow.set("PARAMVALUE",rulesCriteria);
                        dataObj.updateRow(rulesExceptionCritRow);
                        taaBuf.append("\nRules Criteria :\""+rulesCriteria+"\"");
                     }

                }
                // Both "techarray" and "techArray" keys are accepted for the excluded list.
                if(excludeFewTechs)
                {
                JSONArray techArray = inputdata.optJSONArray("techarray");
                if(techArray == null)
                {
                    techArray = inputdata.optJSONArray("techArray");
                }
                 Long exclusionQueryId = new Long(-1); 
                 Criteria exclQid = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),EXCLUDETECHQIDPARAM,QueryConstants.EQUAL);
                 Row exclQidRow = dataObj.getRow("GlobalConfig", exclQid);
                 String query_id =(String)exclQidRow.get("PARAMVALUE");
                 // The previously saved exclusion query is deleted before a new one is stored, so
                 // each save leaves at most one such query.
                 if(query_id != null && !query_id.equals("-1"))
                 {
                     Long queryid=Long.parseLong(query_id);
                     ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery","QUERYID"),queryid,QueryConstants.EQUAL));
                 }
                 // With auto assign disabled or an empty or missing list, -1 is stored as the query
                 // id and getExcludedTechCache then loads nothing.
                 if(isTaaEnabled && techArray != null && techArray.length()>0)
                 {
                           long[] excludedTechIds = new long[techArray.length()];

                            for (int i =0 ; i< techArray.length();i++)
                            {
                                JSONObject techObj = techArray.getJSONObject(i);
                                excludedTechIds[i] = techObj.optLong("id");
                            }

                        exclusionQueryId = saveTechsAndGetQueryID(excludedTechIds);
                        taaBuf.append("\nAllow Exclusions of Techs :\""+(techArray.length()>0)+"\"");
                        taaBuf.append("\nExcluded Techs IDs:\""+Arrays.toString(excludedTechIds)+"\"");
                 }
                     exclQidRow.set("PARAMVALUE",exclusionQueryId);
                     dataObj.updateRow(exclQidRow);
                 }
                 // Existing exception rows are deleted only when ALLOW_EXCEPTIONS is true; the
                 // rules from the input are added below either way.
                 if(allowExceptions)
                 {
                     deleteAllExceptions();
                 }
                 
                 
                 JSONArray rules = inputdata.optJSONArray("rules");
                 // Reverses the shift done in getTAASettings, moving each operator one rule
                 // earlier so that it links a row to the next. Example: [and, and, or] becomes
                 // [and, or, or]. The loop runs upward so each rule reads its successor's operator
                 // before that one is changed.
                 if(rules!=null && rules.length()>1)
                 {
                    for(int i=1;i<rules.length();i++)
                    {
                        rules.getJSONObject(i-1).put("logical_operator",rules.getJSONObject(i).optString("logical_operator"));
                    }
                 }
                 DataObject exceptionDataObj = ResourcesUtil.getInstance().constructDataObject();
                 for(int i=0;rules!=null && i< rules.length();i++)
                 {
                     JSONObject ruleObj = rules.getJSONObject(i);
                     String selectData = "";
                     String field = (String) REVERSERFIELDSMAP.get(ruleObj.optString("field"));
                     JSONArray valuesarray = null;
                
                     if(ruleObj.has("values"))
                     {
                        valuesarray = ruleObj.optJSONArray("values");
                     }
                     // A missing, empty or "null" value list is stored as "-3", the empty-value
                     // marker.
                     if(valuesarray !=null && valuesarray.length()>0 && !valuesarray.get(0).toString().equals("null"))
                     {
                        for(int j=0;j<valuesarray.length();j++)
                        {
                            // Group rules keep the raw first element, the group name, and stop
                            // after it.
                            if(field.equals("QUEUENAME"))
                            {
                                selectData = valuesarray.optString(0);
                                break;
                            }
                            JSONObject valueObject = new JSONObject(valuesarray.optString(j));
                            String id = valueObject.optString("id");
                            // The -1 "Not associated to any site" choice is stored as "-3",
                            // matching the mapping in getTAASettings.
                            if(field.equals("SITEID") && "-1".equals(id))
                            {
                                selectData += "-3";
                            }
                            else
                            {
                                selectData +=id;
                            }
                            if(j!=valuesarray.length()-1)
                            {
                                selectData +=",";
                            }
                        }
                     }
                     else
                     {
                        // Example: a priority rule with an empty values array becomes VALUE "-3",
                        // which getCriteria turns into "priority is null".
                        selectData ="-3";
                     }
                     Row row = new Row("Auto_Assign_Exceptions");
                     row.set("RULE_STRING", field);
                     row.set("CONDITION_STRING","IS");
                     row.set("VALUE",selectData);
                     // The last rule gets the string "null" as its operator; the others have their
                     // lower-case operator mapped back to "AND"/"OR".
                     row.set("OPERATOR",(i==rules.length()-1? "null":REVERSEOPERATORMAP.get(ruleObj.optString("logical_operator"))));
                     exceptionDataObj.addRow(row);
                 }
                 
                 // The audit entries are added to the GlobalConfig data object before it is
                 // updated, so they are written in the same update call.
                 dataObj = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObj, "edit", "technician_auto_assign", "GlobalConfig", "GLOBALCONFIGID", null);
                 dataObj = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dataObj,"edit", "GlobalConfig", "PARAMETER", true);

                 ResourcesUtil.getInstance().update(exceptionDataObj);
                 ResourcesUtil.getInstance().update(dataObj);
                 // When auto assign is turned off, all round-robin times for this helpdesk are
                 // cleared after the settings are saved.
                 if(!isTaaEnabled)
                 {
                    deleteAllLATEntries();                     
                }
                 
                 ServiceDeskUtil.getInstance().populateSystemLog("Admin","Tech Auto Assign", taaBuf.toString(),"",2,2);
            return true;
                 
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return false;
    }


	/**
	 * Hook for filling the active and with-deleted name maps for account rules; in this class it
	 * leaves both maps unchanged.
	 */
	protected void handleMapValuesForTAARules(String rulestring,Map ht,Map htWithDeleted) throws Exception
	{

	}
	/**
	 * Hook that returns the account field's meta-info fragment; the empty result here adds nothing
	 * to meta_info.
	 */
	protected String getAccountMetaInfoForTAARules() throws Exception {
		return "";
	}



}
