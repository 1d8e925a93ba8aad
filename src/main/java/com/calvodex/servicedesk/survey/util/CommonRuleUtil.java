package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts survey rule criteria JSON into select queries on WorkOrder stored per module, and
 * converts them back into JSON.
 */
public class CommonRuleUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CommonRuleUtil.class.getName());
	private static CommonRuleUtil commonRuleUtil = null;
	/**
	 * This method will create a singleton of CommonRuleUtil class.
	 * @return CommonRuleUtil
	 * @throws Exception
	 */
	public static synchronized CommonRuleUtil getInstance() throws Exception {
		if (commonRuleUtil == null) {
			// Called only for its side effect before the lookup; the result is discarded.
			ServiceDeskUtil.getInstance();
			commonRuleUtil = (CommonRuleUtil) ServiceDeskUtil.getUtilClassInstance("COMMONRULE_UTIL", null);
			if (commonRuleUtil == null) {
				commonRuleUtil = new CommonRuleUtil();
			}
		}
		return commonRuleUtil;
	}
	
	/**
	 * This method will store the select query of each rule in CommonRule_SelectQuery table. 
	 * @param critValuesArray1
	 * @param module   
	 * @param commonDO
	 * @return DataObject 
	 * @throws Exception
	 */
	public DataObject saveCommonRuleSelectQuery(JSONArray critValuesArray1, String module, DataObject commonDO) throws Exception
	{
		// The given array is wrapped as the single element of a new array, so this loop runs
		// exactly once, with critValuesArray1 as its element.
		JSONArray critValuesArray=new JSONArray();
		critValuesArray.put(critValuesArray1);
		for(int iter=0; iter < critValuesArray.length(); iter++)
		{
			JSONArray critJSONArray = critValuesArray.getJSONArray(iter);
			Criteria queryCriteria = getRuleSelectQuery(critJSONArray);
			// If no entry produced criteria, nothing is stored and commonDO is returned unchanged.
			if(queryCriteria != null)
			{
				SelectQueryImpl sqi = createSelectQuery();
				sqi.setCriteria(queryCriteria);			// Set Criteria
				// The query goes into its own DataObject and is stored here. commonDO only gets
				// the row linking the module to QUERYID and is returned without being saved.
				DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
				Row queryRow = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);	// Actual query is added into DataObject
				// Store the DataObject
				ResourcesUtil.getInstance().add(dataobject);
				Long queryID = (Long)queryRow.get("QUERYID");	// Get QUERYID of the stored query
				Row rule_Sq_Row =new Row("CommonRule_SelectQuery");
				rule_Sq_Row.set("MODULENAME", module);
				rule_Sq_Row.set("QUERYID", queryID);
				commonDO.addRow(rule_Sq_Row);
			}
		}
		LOGGER.log(Level.FINE, " commonDO : {0}", commonDO);
		return commonDO;
	}
	
	/**
	 * This method responsible to return Criteria object for the given JSONArray
	 * @param critJSONArray
	 * @return Criteria
	 * @throws Exception
	 */
	private Criteria getRuleSelectQuery(JSONArray critJSONArray) throws Exception
	{
		Criteria queryCriteria = null;
		for(int iter=0; iter < critJSONArray.length(); iter++)
		{
			JSONObject critJSON = critJSONArray.getJSONObject(iter);

			String values= null;										
			 if(critJSON.getString("field").equals("mode"))values="12";							// Get the mode value 
			else if(critJSON.getString("field").equals("priority"))values="9";							// Get the priority value
			else if(critJSON.getString("field").equals("level"))values="11";								// Get the level value 
			else if(critJSON.getString("field").equals("site"))values="54";									// Get the Site value  
			else if(critJSON.getString("field").equals("requester"))values="6";								// Get the requester value 
			else if(critJSON.getString("field").equals("department"))values="7";								// Get the department value 
			else if(critJSON.getString("field").equals("is_vipuser"))values="57";                 // Get the is_vipuser value
			else if(critJSON.getString("field").equals("email_id"))values="1";            // Get the email_id value
			else if(ServiceDeskUtil.isMSPOrSCP())
			{
				if(critJSON.getString("field").equals("account"))values="32";								// Get the account value 
				// Client User Columns
				else if(critJSON.getString("field").equals("point_of_contact"))values="200";	// Get the point_of_contact value
			}
			// An unknown field, or account or point_of_contact outside MSP/SCP, leaves values
			// null, and the entry is skipped.
			String valueId=values;
			if(values!=null)  
			{  

				// The value string starts with the field code, followed by each value. For example
				// priority with [{"id":"2"},{"id":"5"}] gives "9,2,5". If "values" is a plain
				// string, only the code is passed on.
				Object valObj=critJSON.get("values");
				JSONArray valueArray = new JSONArray();
				if(valObj != null && !(valObj instanceof String))
				{
					valueArray = critJSON.getJSONArray("values");				
				}

				

				for(int j=0;j<valueArray.length();j++)
				{
					Object valueObj=valueArray.get(j);
					// Booleans are kept only for is_vipuser. Values of other types, such as
					// numbers, are dropped.
					if(valueObj.getClass()==String.class || (valueId.equals("57") && valueObj.getClass()==Boolean.class))
					{
						values=values+","+valueObj.toString();
					}
					
					else if(valueObj.getClass()==JSONObject.class)
					{
						values=values+","+valueArray.getJSONObject(j).optString("id");
					}
				}
				String condition = critJSON.getString("condition");
				
				
                //making condition as code value
				if("is".equals(condition))
				{
					condition="3";
				}
				else if("is not".equals(condition))
				{
					condition="4";
				}
				else if("contains".equals(condition))
				{
					condition="1";
				}
				else if("not contains".equals(condition))
				{
					condition="2";
				}
				else if("starts with".equals(condition))
				{
					condition="5";
				}
				else if("ends with".equals(condition))
				{
					condition="6";
				}
				
				String compOperator = "and";
				Boolean isAnd=true;
				if(critJSON.has("logical_operator")) {
					compOperator = critJSON.getString("logical_operator");
				}
				// Only the exact text "or" switches to OR. Anything else, or a missing key, means
				// AND.
				if(compOperator != null && !"".equals(compOperator) && "or".equals(compOperator))
				{
					isAnd=false;
				}
				
				if("1".equals(valueId))  //email_id
				{
                   String[] valSplit = values.split(",");
                   for (int j = 1; j < valSplit.length; j++) {                       
						Criteria emailCrit = SDRuleFilterUtil.getRuleCriteria("1,"+valSplit[j].trim(), null, isAnd, condition,"request");
                   		emailCrit = SDRuleFilterUtil.getRuleCriteria("58,"+valSplit[j].trim(), emailCrit, false, condition,"request");
						if(queryCriteria == null) {
							queryCriteria = emailCrit;
						} else if(isAnd) {
							queryCriteria = queryCriteria.and(emailCrit);
						} else {
							queryCriteria = queryCriteria.or(emailCrit);
						}

                    }
				}
				else if("7".equals(valueId)) //department
				{
                   String[] valSplit = values.split(",");
                   Long[] deptID=new Long[valSplit.length-1];
                   for (int l = 1; l < valSplit.length; l++) {  
						deptID[l-1] = Long.parseLong(valSplit[l]);
				   }
				   Criteria locCrit = null;
				   if(condition.equals("3")){
						locCrit = new Criteria(new Column("WorkOrder", "DEPTID"), deptID, 8);
				   }
				   if(condition.equals("4")){
						locCrit = new Criteria(new Column("WorkOrder", "DEPTID"), deptID, 9);
				   }
				   if(locCrit!=null){
						if(queryCriteria !=null){
							if(isAnd){
								queryCriteria = queryCriteria.and(locCrit);
							}  else {
								queryCriteria = queryCriteria.or(locCrit);
							} 
						} else {
							queryCriteria = locCrit;
						}
				   }
				}
				else{
					queryCriteria=SDRuleFilterUtil.getRuleCriteria(values,queryCriteria,isAnd,condition,"request");
				}
			}
		}
		LOGGER.log(Level.FINE, " queryCriteria : {0}", queryCriteria);
		return queryCriteria;
	}
	
	/**
	 * This method will get select query of each criteria from CommonRule_SelectQuery table.
	 * @param module
	 * @param commonDO
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray getCommonRuleJSON(String module, DataObject commonDO) throws Exception
	{
		Iterator ruleRows=commonDO.getRows("CommonRule_SelectQuery",new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"),module,0));
		JSONArray ruleJsonArray = new JSONArray();
		while(ruleRows.hasNext())
		{
			Row critRows = (Row)ruleRows.next();
			Long queryID=(Long)critRows.get("QUERYID");
			SelectQuery sq= QueryUtil.getSelectQuery(queryID);		// To get the SelectQuery object from query id
			Criteria queryCriteria= sq.getCriteria();
			if(queryCriteria != null)
			{
				JSONArray critJsonArray = new JSONArray();
				setCriteriaContents(queryCriteria, null, critJsonArray);
				int j=0;
				for(int i=0; i< critJsonArray.length(); i++)
				{
					ruleJsonArray.put(critJsonArray.getJSONObject(i));
					j++;
				}
			}
		}
		return ruleJsonArray;
	}
	
	/**
	 * This method helps to get key values from Criteria object
	 * @param queryCriteria
	 * @param comp
	 * @param criteriaArray
	 * @throws Exception
	 */
	private void setCriteriaContents(Criteria queryCriteria,String comp,JSONArray criteriaArray)throws Exception
	{
		// The operator of a node is handed to its right subtree only (an email pair keeps the
		// operator it was given, for both sides), so each entry carries the
		// operator that joins it to the entries before it. The left subtree starts with null, so
		// the first leaf gets "or" by default.
		Criteria right_criteria=queryCriteria.getRightCriteria(); 	// Get the Right Criteria
		Criteria left_criteria=queryCriteria.getLeftCriteria(); 	// Get the Left Criteria                 
		boolean emailPair = comp != null && right_criteria != null && right_criteria.getLeftCriteria() == null && right_criteria.getRightCriteria() == null && right_criteria.getColumn().equals(Column.getColumn("RequesterEMailIDs", "EMAILID"));
		if(queryCriteria.getOperator() != null && !emailPair){
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		if(comp == null)
		{
			comp = "or";
		}
		// Leaf criteria on RequesterEMailIDs.EMAILID are left out of the output, so each saved
		// email address appears once here.
		if(left_criteria==null && right_criteria==null && !queryCriteria.getColumn().equals(Column.getColumn("RequesterEMailIDs", "EMAILID")))
		{
			criteriaArray.put(getCriteriaJsonObject(queryCriteria,comp)); 	// Get the contents of the criteria    
		}
		else if(left_criteria!=null)
		{
			setCriteriaContents(left_criteria,emailPair ? comp : null,criteriaArray);  	// Recursive call
		}
		if(right_criteria!=null)
		{
			setCriteriaContents(right_criteria,comp,criteriaArray);
		}
	}
	
	/**
	 * This method will get you the details of each criteria & convert into JSONObject.
	 * @param crit
	 * @param comp
	 * @return JSONObject
	 * @throws Exception
	 */
	private JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("logical_operator", comp);
		String condVal=null, finalVal = null;				// To store Condition
		// Comparators 0 and 1 and 8 and 9 map back to "is" and "is not"; 2 and 3 map to the
		// contains family.
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		String selcrit = getSelectValue(crit);
		jsonObj.put("field", selcrit);
		//Assign the values and its corresponding conditions
		if(obj!=null && obj instanceof String)
		{
			String value = (String)crit.getValue();
			int firstPerInd = value.indexOf("*");
			int lastPerInd = value.lastIndexOf("*");
			int valLength = value.length();
			// Wildcards are read back from '*'. A single trailing star means "starts with" ("abc*"
			// gives "abc"), a single leading star means "ends with", and otherwise the text
			// between the outer stars is used ("*abc*" gives "abc").
			if(compVal == 2)
			{
				if(firstPerInd == valLength - 1 && firstPerInd == lastPerInd)
				{
					condVal ="starts with";
					finalVal = value.substring(0, firstPerInd);
				}
				else if(firstPerInd == 0 && firstPerInd == lastPerInd)
				{
					condVal ="ends with";
					finalVal = value.substring(1, valLength);
				}
				else
				{
					condVal ="contains";
					finalVal = value.substring(firstPerInd+1, lastPerInd);
				}
			}
			//NOT CONTAINS
			else if(compVal == 3)
			{
				if(firstPerInd == valLength - 1 && firstPerInd == lastPerInd)
				{
					condVal ="starts with";
					finalVal = value.substring(0, firstPerInd);
				}
				else if(firstPerInd == 0 && firstPerInd == lastPerInd)
				{
					condVal ="ends with";
					finalVal = value.substring(1, valLength);
				}
				else
				{
					condVal ="not contains";
					finalVal = value.substring(firstPerInd+1, lastPerInd);
				}
			}
			//EQUAL
			else if(compVal == 0)
			{
				condVal ="is";               
				// Without an MSP license, equality values on strings are not carried into
				// finalVal.
				if(ServiceDeskUtil.isMSPLicense())
				{
					finalVal = value;
				}
			}
			//NOT EQUAL
			else if(compVal == 1)
			{
				condVal ="is not";                                                
				if(ServiceDeskUtil.isMSPLicense())
				{
					finalVal = value;
				}
			}
		}
		else if(obj!=null && obj.getClass().isArray())
		{
			// Array values are read from the criteria's text form: the part between the first "("
			// after position 0 and the first ")", split on commas. Each piece is cut after its
			// first quote and loses its last character, so "'3'" becomes "3".
			String vals = crit.toString();
			int startInd = vals.indexOf("(",1);
			int endInd = vals.indexOf(")");
			vals = vals.substring(startInd+1, endInd);   
			String values[] = vals.split(",");
		
			for(int i=0; i< values.length; i++)
			{
				String preVal = values[i];
				preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
				if(finalVal == null)
				{
					finalVal =  preVal;
				}
				else
				{
					finalVal = finalVal + "," + preVal;
				}
			}
			//IN/EQUAL
			if(compVal == 8)
			{
				condVal = "is";
			}
			//NOT IN / NOT EQUAL
			else if (compVal == 9)
			{
				condVal = "is not";
			}
		}
		else if(obj==null)
		{
			crit.toString();
			finalVal = "notAssignedVAL";
			// EQUAL
			if(compVal ==0)
			{
				condVal ="is";
			}
			//NOT EQUAL
			else if (compVal ==1)
			{
				condVal = "is not";
			}
		}
		jsonObj.put("condition", condVal);
		ArrayList arrValue = finalVal == null ? new ArrayList() : makeArrayList(finalVal,",");
		if(finalVal != null && !"notAssignedVAL".equals(finalVal)){
			getCriteriaDisplayValues(selcrit,arrValue,jsonObj);
		}
		// For point_of_contact under an MSP license the raw values become ["true"]. This is used
		// only if getCriteriaDisplayValues did not already set "values".
		if(ServiceDeskUtil.isMSPLicense() && "point_of_contact".equals(selcrit))
		{
			arrValue = new ArrayList();
			arrValue.add("true");
		}
		if(!jsonObj.has("values")){
			jsonObj.put("values", arrValue);
		}
		LOGGER.log(Level.INFO, " jsonObj :: {0}", jsonObj);
		return jsonObj;
	}
	
	/**
	 * This method will create a select query for rule.
	 * @return SelectQueryImpl
	 * @throws Exception
	 */
	protected SelectQueryImpl createSelectQuery() throws Exception
	{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));  		// Initialize the Table name

		String[] joinCol31 = {"WORKORDERID"};
		String[] joinCol32 = {"WORKORDERID"};
		Join join3= new Join("WorkOrder", "WorkOrderStates", joinCol31, joinCol32, 2); // JOINING WITH WorkOrderStates TABLE
		sqi.addJoin(join3);
		
		String[] joinCol110 = {"WORKORDERID"};
		String[] joinCol120 = {"WORKORDERID"};
		Join join130= new Join("WorkOrder", "WorkOrderToDescription", joinCol110, joinCol120, 2); // JOINING WITH WorkOrderToDescription TABLE
		sqi.addJoin(join130);
		
		String[] joinCol11 = {"WORKORDERID"};
		String[] joinCol12 = {"WORKORDERID"};
		Join join1= new Join("WorkOrder", "WorkOrder_Recipients", joinCol11, joinCol12, 1); // JOINING WITH WorkOrder_Recipients TABLE
		sqi.addJoin(join1);

		String[] joinCol21 = {"REQUESTERID"};
		String[] joinCol22 = {"USERID"};
		Join join2= new Join("WorkOrder", "SDUser", joinCol21, joinCol22, 2); // JOINING WITH SDUser TABLE
		sqi.addJoin(join2);

		String[] joinCol41 = {"USERID"};
		String[] joinCol42 = {"USER_ID"};
		Join join4= new Join("SDUser", "AaaUser", joinCol41, joinCol42, 2); // JOINING WITH AaaUser TABLE
		sqi.addJoin(join4);
		
		String[] joinCol51 = {"USER_ID"};
		String[] joinCol52 = {"USER_ID"};
		Join join5= new Join("AaaUser", "AaaUserContactInfo", joinCol51, joinCol52, 1); // JOINING WITH AaaUserContactInfo TABLE
		sqi.addJoin(join5);
		
		String[] joinCol61 = {"CONTACTINFO_ID"};
		String[] joinCol62 = {"CONTACTINFO_ID"};
		Join join6= new Join("AaaUserContactInfo", "AaaContactInfo", joinCol61, joinCol62, 2); // JOINING WITH AaaContactInfo TABLE
		sqi.addJoin(join6);

		String[] joinCol91 = {"WORKORDERID"};
		String[] joinCol92 = {"WORKORDERID"};
		Join join9= new Join("WorkOrder", "WorkOrder_Queue", joinCol91, joinCol92, 1); // JOINING WITH WorkOrder_Queue TABLE
		sqi.addJoin(join9);

		String[] joinCol101 = {"USERID"};
		String[] joinCol102 = {"USERID"};
		Join join10= new Join("SDUser", "RequesterEMailIDs", joinCol101, joinCol102, 1); // JOINING WITH RequesterEMailIDS TABLE
		sqi.addJoin(join10);

	
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
		sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
		
		return sqi;
	}
	
	/**
	 * This method will get SELECTED value
	 * @param crit
	 * @return String
	 * @throws Exception
	 */
	protected String getSelectValue(Criteria crit) throws Exception
	{
		// Only the column name is matched, not the table. A column not listed gives null, which
		// becomes the "field" value.
		String name = crit.getColumn().getColumnName();		// To get Column Name
		crit.getColumn().getTableAlias();
		String returnVal = null;
		if(name.equals("EMAILID") || name.equals("EMAILID"))
		{
			returnVal = "email_id";
		}
		else if(name.equals("REQUESTERID"))
		{
			returnVal = "requester";
		}
		else if(name.equals("PRIORITYID"))
		{
			returnVal = "priority";
		}
		else if(name.equals("LEVELID"))
		{
			returnVal = "level";
		}
		else if(name.equals("MODEID"))
		{
			returnVal = "mode";
		}
		else if(name.equals("SITEID"))
		{
			returnVal = "site";
		}
		else if(name.equals("DEPTID"))
		{
			returnVal = "department";
		}
		
		else if(name.equals("ISVIPUSER"))
		{
			returnVal = "is_vipuser";
		}
		
		else if(name.equals("TEMPLATEID"))
		{
			returnVal = "template";
		}
		return returnVal;
	}
	
	/**
	 * This method will place the required details into an given JSONObject.
	 * @param selcrit
	 * @param arrValue
	 * @param critValueJson
	 * @throws Exception
	 */
	public void getCriteriaDisplayValues(String selcrit, ArrayList arrValue, JSONObject critValueJson) throws Exception
	{
		JSONArray valueJson = new JSONArray();
		String nameStr = null;
		if(selcrit != null && !"".equals(selcrit) && arrValue != null) 
		{
			String criteria ="-1";
			try
			{
				criteria= selcrit;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO, "parse error", e);
			}
			
			switch(criteria)
			{
				case "requester":
					valueJson = getCriteriaValues("AaaUser", null, "USER_ID", "FIRST_NAME", arrValue);
					break;
				case "department":
					valueJson = getCriteriaValues("DepartmentDefinition", null, "DEPTID", "DEPTNAME", arrValue);
					break;
				case "priority":
					valueJson = getCriteriaValues("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", arrValue);
					break;
				case "level":
					valueJson = getCriteriaValues("LevelDefinition", null, "LEVELID", "LEVELNAME", arrValue);
					break;
				case "mode":
					valueJson = getCriteriaValues("ModeDefinition", null, "MODEID", "MODENAME", arrValue);
					break;
				case "site":
					valueJson = getCritValJSON(arrValue);
					break;
				case "template":
					valueJson = getCriteriaValues("RequestTemplate_List", null, "TEMPLATEID", "TEMPLATENAME", arrValue);
					break;
				case "service_category":
					valueJson = getCriteriaValues("ServiceDefinition", null, "SERVICEID", "NAME", arrValue);
					break;
				case "item":
					valueJson = getCriteriaValues("ItemDefinition", null, "ITEMID", "NAME", arrValue);
					break;
				case "subcategory":
					valueJson = getCriteriaValues("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", arrValue);
					break;
				case "group":
					valueJson = getCriteriaValues("QueueDefinition", null, "QUEUEID", "QUEUENAME", arrValue);
					break;
				case "request_type":
					valueJson = getCriteriaValues("RequestTypeDefinition", null, "REQUESTTYPEID", "NAME", arrValue);
					break;
				case "impact":
					valueJson = getCriteriaValues("ImpactDefinition", null, "IMPACTID", "NAME", arrValue);
					break;
				case "urgency":
					valueJson = getCriteriaValues("UrgencyDefinition", null, "URGENCYID", "NAME", arrValue);
					break;
				case "category":
					valueJson = getCriteriaValues("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", arrValue);
					break;
				default:
					break;
			}
			// Under MSP/SCP, fields not resolved above fall back to client-user lookups.
			if(ServiceDeskUtil.isMSPOrSCP())
			{
				if(valueJson.isEmpty())									// if valueJson is empty that means NOT System required columns.
				{
					valueJson = MSPFactory.getMSPDeskUtil().getCritValuesForSCP(criteria, arrValue);	 // call this method to get values from client user.
				}
			}
		}
		if(valueJson.length() > 0)
		{
			critValueJson.put("values", valueJson);
		}
		LOGGER.log(Level.FINE, " values : {0}", valueJson);
	}
	
	/**
	 * Get site details
	 * @param valueList
	 * @return JSONArray
	 * @throws Exception
	 */
	public JSONArray getCritValJSON(ArrayList valueList) throws Exception 
	{
		return getCriteriaValues("SDOrganization", null, "ORG_ID", "NAME", valueList);
	}
	
	/**
	 * This method will get the values based on the given inputs.
	 * @param tableName
	 * @param criteria
	 * @param colName
	 * @param valName
	 * @param valueList
	 * @return JSONArray
	 * @throws Exception
	 */
	protected JSONArray getCriteriaValues(String tableName, Criteria criteria, String colName, String valName, ArrayList valueList) throws Exception
	{
		criteria = getCriteriaForValues(tableName, criteria, colName, valueList);
		if(tableName == null || colName == null)
		{
			LOGGER.log(Level.INFO,"TABLENAME or COLUMNNAME is null.");
			ServiceDeskException sde = new ServiceDeskException("TABLENAME & COLUMNNAME should not be null.");
			sde.setErrorCode(18008);
			throw sde;
		}
		JSONArray valueArray = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
		
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			JSONObject valueJson = new JSONObject();
			valueJson.put("name", row.get(valName).toString());
			valueJson.put("id", row.get(colName).toString());
			valueArray.put(valueJson);
		}
		LOGGER.log(Level.FINE, "Criteria values : {0}", valueArray);
		return valueArray;
	}
	
	/**
	 * This method will construct a Criteria Object based on the given inputs
	 * @param tableName
	 * @param criteria
	 * @param colName
	 * @param valueList
	 * @return Criteria
	 * @throws Exception
	 */
	private Criteria getCriteriaForValues(String tableName, Criteria criteria, String colName, ArrayList valueList) throws Exception
	{
		// Error code 18008 is used for a missing table, column or value list, here and in
		// getCriteriaValues.
		if(tableName == null || colName == null || valueList == null)
		{
			LOGGER.log(Level.INFO, "TABLENAME or COLUMNNAME or VALUELIST is null.");
			ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");
			sde.setErrorCode(18008);
			throw sde;
		}
		// Each value adds an equality criteria, or IN when the element is an Object[]. These are
		// ORed together, and the extra criteria is ANDed on last.
		Criteria netCriteria = null;
		Column col = Column.getColumn(tableName, colName);
		for(int p=0; p<valueList.size(); p++)
		{
			Object eachVal = valueList.get(p);
			Criteria eachCriteria = new Criteria(col, eachVal, 0);
			if(eachVal instanceof Object[])
			{
				eachCriteria = new Criteria(col, (Object[])eachVal, 8);
			}
			if(netCriteria == null)
			{
				netCriteria = eachCriteria;
			}
			else
			{
				netCriteria = netCriteria.or(eachCriteria);
			}
		}
		if(criteria != null)
		{
			netCriteria = netCriteria.and(criteria);
		}
		return netCriteria;
	}
	
	/**
	 * This method will convert the give string into ArrayList
	 * @param values
	 * @param tok
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList makeArrayList(String values,String tok) throws Exception
	{
		ArrayList arrValue = new ArrayList();               					
		String eachToken = null;                // To hold each token in an string
		                           
		// tok is a set of delimiter characters, not a string to match. Tokens are trimmed and
		// blanks dropped, so " 3, ,4" gives ["3","4"].
		StringTokenizer stok = new StringTokenizer(values,tok); 
		while(stok.hasMoreTokens())                           
		{
			eachToken = stok.nextToken();           
			if(eachToken != null)
			{
				eachToken = eachToken.trim();
				if(!eachToken.equals(""))
				{
					arrValue.add(eachToken);
				}
			}
		}
		return arrValue;
	}
}
