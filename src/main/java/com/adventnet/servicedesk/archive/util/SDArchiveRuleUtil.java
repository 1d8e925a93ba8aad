/*
 * Builds query Criteria for archive rules and archive-exception rules on work orders. It also
 * turns stored exception rows into readable text. getCriteria is the entry point: it maps a rule
 * string to a numeric rule, picks the column through getColumn (an archived table when
 * isArchiveDelete is true, a live table otherwise) and adds that table to the caller's join map.
 * It then splits the comma-separated data and builds the criteria in constructCriteria, or in one
 * of three dedicated builders for archived queue, subcategory and item rules. The entry "-3" is
 * the None option and decides where null alternatives are ORed in. getExceptionsList reads
 * Archive_Exceptions rows and renders their values through getExDisplayData and getDisplayData.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no rule state of its own. The only shared state is the lazily created instance and its
 * logger, so each call depends only on its arguments and on what the helper utilities return.
 */
public class SDArchiveRuleUtil 
{ 	
	/**
	 * Holds the single instance handed out by getInstance. It stays null until the first call.
	 */
	public static SDArchiveRuleUtil sdArchiveRuleUtilObj=null;
	public final Logger logger = Logger.getLogger(SDArchiveRuleUtil.class.getName());
	
	private SDArchiveRuleUtil() throws Exception
	{
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call,
	 * because the field is only assigned while it is null.
	 */
	public static SDArchiveRuleUtil getInstance()throws Exception
	{	
		if(sdArchiveRuleUtilObj == null)
			sdArchiveRuleUtilObj = new SDArchiveRuleUtil();
		
		return sdArchiveRuleUtilObj;
	}
	/**
	 * Builds the archived-queue (rule 14) criteria. Each queue id in valueVector is turned into a
	 * match on the queue name. That match is combined with a match on the queue's site name, and
	 * with the sites that refer to it when any exist. For IS_NOT and D_N_CONTAIN the queue and
	 * site parts are ANDed; for the other conditions they are ORed. The per-value results are
	 * folded into retCriteria: positive conditions AND them, negative ones OR them. If the queue
	 * DataObject or valueVector is empty, retCriteria comes back exactly as passed.
	 */
	public Criteria getGroupSiteCriteriaForExceptionRule(Criteria retCriteria, Vector valueVector, Column column, String conditionStr) throws Exception {
		Criteria queueCriteria 		=	null;
		Criteria siteCriteria 		= 	null;
		Row		row 				= 	null;
		String 	siteName 			= 	null;
		Long 	siteId				= 	null;
		String 	nullValueStr 		= 	"-3";
		Object 	nullObj 			= 	null;
		// The full queue DataObject is fetched once and searched by id inside the loop, rather
		// than querying once per selected queue.
		DataObject queueDO			=	QueueUtil.getInstance().getAllQueuesDO(Long.valueOf("-1"), Boolean.FALSE);
		if(!queueDO.isEmpty())
		{
			if(valueVector != null && valueVector.size() > 0)
			{
				// Maps site id to site name. It is used below to turn the queue's SITEID into the
				// SITENAME value stored on archived work orders.
				Map siteHash = ServiceDeskUtil.getInstance().getAllSite();
				for(int i = 0; i < valueVector.size(); i++)
				{
					Vector dataVector = new Vector();
					// Each entry must be a numeric string, because Long.parseLong throws
					// NumberFormatException for anything else.
					Long groupId = Long.parseLong((String)valueVector.get(i));
					// Every id except the None value "-3" is resolved to a queue row. None skips
					// the site logic and becomes a criteria on a null queue value further down.
					if(groupId.longValue() != -3)
					{
						Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
						row	=	queueDO.getRow("QueueDefinition", c);
						if(row != null)
						{
							String queueName 	= 	(String) row.get("QUEUENAME");
							dataVector.add(queueName);
							// The null flag is false here, so constructCriteria does not add its
							// own null alternative for the queue column. The null fallback is
							// added once, after the loop.
							queueCriteria = constructCriteria(column, dataVector, conditionStr,false);
							siteId = (Long)row.get("SITEID");
							boolean hasReferredSite = false;
							ArrayList referToSites = new ArrayList();
							// The list holds the sites whose config 4 setting is "refer" for this
							// queue's site. These are the same settings getReferSiteCriteria
							// queries. A non-empty list switches on the refer-site clause.
							referToSites = SiteUtil.getInstance().getSitesForConfig(4,"refer", siteId);
							if(referToSites.size()>0)
							{
								hasReferredSite = true;
							}
							// This is true only for positive conditions where the queue name is
							// non-null, because checkNoneCriteria returns false on a null entry or
							// on IS_NOT or D_N_CONTAIN.
							boolean isNullCriteriaNeeded = checkNoneCriteria(dataVector, true, conditionStr);
							if(siteId != null){
								siteName = (String)siteHash.get(siteId);
								if(queueCriteria != null)
								{
									Vector siteVector = new Vector();
									siteVector.add(siteName);
									// The site name is compared with the same condition as the
									// queue name. For example, BEGINS on queue "Q1" at site "S1"
									// gives the pattern "Q1*" on the queue column and "S1*" on
									// SITENAME.
									int siteCond = getStringComparator(conditionStr);
									siteCriteria = getStringCriteria(new Column("Arc_WorkOrder", "SITENAME"), siteVector, conditionStr, siteCond);
									// For negative conditions the refer-site subquery is ORed into
									// the site part. For positive conditions it is ANDed.
									// getReferSiteCriteria itself picks comparator 8 or 9 to
									// match.
									if(hasReferredSite){
										if(conditionStr != null && (conditionStr.equals("D_N_CONTAIN")  || conditionStr.equals("IS_NOT") ) )
										{
											Criteria referSiteCriteria = getReferSiteCriteria(siteId, conditionStr);
											siteCriteria = siteCriteria.or(referSiteCriteria);
										}
										else
										{
											Criteria referSiteCriteria = getReferSiteCriteria(siteId, conditionStr);
											siteCriteria = siteCriteria.and(referSiteCriteria);
										}
									}
									// For positive conditions, a work order whose SITENAME is null
									// also satisfies the site part.
									if(isNullCriteriaNeeded){
										if(!siteVector.contains(nullValueStr) && siteCriteria != null){
											Criteria nullCritera= new Criteria(new Column("Arc_WorkOrder", "SITENAME"), nullObj, 0);
											siteCriteria = siteCriteria.or(nullCritera);
										}
									}
									// conditionStr must be non-null from here on, because equals
									// is called on it directly. Worked example for IS on queue
									// "Q1" at site "S1" with no referring sites: (QUEUENAME is
									// "Q1") OR (SITENAME is "S1" OR SITENAME null).
									if(conditionStr.equals("IS_NOT") || conditionStr.equals("D_N_CONTAIN"))
									{
										queueCriteria=queueCriteria.and(siteCriteria);
									}
									else{
										queueCriteria = queueCriteria.or(siteCriteria);
									}
								}
							}
							else
							{
								// The queue has no site. Positive conditions OR in a null-SITENAME
								// criteria built with comparator 1. Negative conditions AND in one
								// built with comparator 0. Referring sites are looked up with a
								// null site id.
								if(!conditionStr.equals("IS_NOT") && !conditionStr.equals("D_N_CONTAIN"))
								{
									siteCriteria =  new Criteria(new Column("Arc_WorkOrder", "SITENAME"), null, 1);
									if(hasReferredSite){
										Criteria referSiteCriteria = getReferSiteCriteria(siteId, conditionStr);
										siteCriteria = siteCriteria.and(referSiteCriteria);
									}
									queueCriteria=queueCriteria.or(siteCriteria);
								}
								else
								{
									siteCriteria = new Criteria(new Column("Arc_WorkOrder", "SITENAME"), null, 0);

									if(hasReferredSite){
										if(hasReferredSite){
											Criteria referSiteCriteria = getReferSiteCriteria(siteId, conditionStr);
											siteCriteria = siteCriteria.or(referSiteCriteria);
										}
									}
									queueCriteria=queueCriteria.and(siteCriteria);
								}
							}
						}
					}
					else
					{
						// For the None entry the data vector holds a real null. For IS and IS_NOT,
						// getStringCriteria turns it into a null-valued criteria, because the
						// concatenated text is "null".
						dataVector.add(null);
						queueCriteria = constructCriteria(column, dataVector, conditionStr, false);
					}
					// The first value seeds retCriteria. After that, positive conditions AND each
					// value's criteria and negative ones OR it. Any other condition leaves
					// retCriteria unchanged.
					if(retCriteria != null)
					{
						if(conditionStr != null && (conditionStr.equals("CONTAIN") || conditionStr.equals("IS")|| conditionStr.equals("BEGINS") || conditionStr.equals("ENDS")))
						{
							retCriteria = retCriteria.and(queueCriteria);
						}
						else if(conditionStr != null && (conditionStr.equals("D_N_CONTAIN") || conditionStr.equals("IS_NOT")))
						{
							retCriteria = retCriteria.or(queueCriteria);
						}
					}
					else
					{
						retCriteria = queueCriteria;
					}
				}
				// The null fallback is added once for the whole selection, only for positive
				// conditions, and only when None was not chosen. For example, ids "5,7" with IS
				// give ((q5 part) AND (q7 part)) OR column null.
				if(!valueVector.contains("-3"))
				{
					if(retCriteria != null)
					{
						if(!conditionStr.equals("IS_NOT") && !conditionStr.equals("D_N_CONTAIN"))
						{
							Criteria nullCritera= new Criteria(column, null, 0);
							retCriteria = retCriteria.or(nullCritera);
						}
					}
				}
			}
		}
		
		return retCriteria;
	}
	
	/**
	 * Builds a subquery that selects SDOrganization.NAME for sites whose SiteConfigSettings row
	 * has CONFIGID 4, SETTINGDETAIL "refer" and REFER_TO_SITE_ID equal to siteId, or null when
	 * siteId is null. The joins link SiteDefinition.SITEID to the settings and to
	 * SDOrganization.ORG_ID. The subquery is wrapped as a DerivedColumn and compared with
	 * Arc_WorkOrder.SITENAME. conditionStr must be non-null.
	 */
	public Criteria getReferSiteCriteria(Long siteId,String conditionStr) 
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq.addJoin(new Join("SiteDefinition","SiteConfigSettings",new String[]{"SITEID"},new String[]{"SITEID"},1));
		sq.addJoin(new Join("SiteDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4),0);
		Criteria siteIDCriteria=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer",0);
		if(siteId != null) {
			siteIDCriteria=siteIDCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId,0));
		} else {
			siteIDCriteria=siteIDCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null,0));
		}
		crt=crt.and(siteIDCriteria);
		sq.setCriteria(crt);
		DerivedColumn derColumn = new DerivedColumn("SITENAME", sq);
		int condition;
		// IS_NOT and D_N_CONTAIN get comparator 8 against the subquery. Every other condition,
		// including an unknown one, gets 9.
		if(conditionStr.equals("D_N_CONTAIN")||conditionStr.equals("IS_NOT")){
			condition = 8;
		}
		else{
			condition = 9;
		}
		Criteria referSiteCriteria =new Criteria(Column.getColumn("Arc_WorkOrder","SITENAME"),derColumn,condition);
		return referSiteCriteria;
	}
	/**
	 * Builds the criteria for one subcategory id on the given column. A real id matches the
	 * subcategory name, combined with a match on its parent category's name from CSIUtil. The two
	 * are ANDed for IS_NOT and D_N_CONTAIN and ORed otherwise. The None id "-3" matches a null
	 * subcategory instead. subCategoryId must be non-null, because longValue is called on it. If
	 * the parent category JSON has no "name", only the subcategory criteria is returned.
	 */
	public Criteria getCategorySubCategoryCriteriaForArchivedRequestDeletion(Long subCategoryId, Column column,String conditionStr) throws Exception
	{
		Vector dataVector = new Vector();				
		Criteria subCategoryCriteria=null;
		if(subCategoryId.longValue() != -3){
			// Archived rows store names rather than ids, so the id is resolved to its subcategory
			// name before matching.
			dataVector.add(SDUtil.getSubCategoryName(subCategoryId,null));
			subCategoryCriteria = constructCriteria(column, dataVector, conditionStr,false);
			if(subCategoryCriteria != null){
				Criteria categoryCriteria=null; 
				JSONObject categoryJson=null;
				categoryJson=CSIUtil.getInstance().getCategoryForSubCategory(subCategoryId);
				if(categoryJson != null && categoryJson.has("name")){
					Vector categoryVector = new Vector();
					categoryVector.add(categoryJson.getString("name"));
					int categoryCond = getStringComparator(conditionStr);
					// The category name uses the same condition as the subcategory. For example,
					// CONTAIN on subcategory "Mail" under category "Email" gives "*Mail*" on the
					// column and "*Email*" on CATEGORYNAME.
					categoryCriteria = getStringCriteria(new Column("Arc_WorkOrder", "CATEGORYNAME"), categoryVector, conditionStr, categoryCond);
					boolean isNullCriteriaNeeded = checkNoneCriteria(dataVector, true, conditionStr);
					// checkNoneCriteria is called with true, so this holds only for positive
					// conditions with a non-null subcategory name. In that case a null
					// CATEGORYNAME also satisfies the category part.
					if(isNullCriteriaNeeded){
						String nullValueStr = "-3";
						if(!categoryVector.contains(nullValueStr) && categoryVector != null){
							Object nullObj = null;
							Criteria nullCritera= new Criteria(new Column("Arc_WorkOrder", "CATEGORYNAME"), nullObj, 0);
							categoryCriteria = categoryCriteria.or(nullCritera);
						}
					}
					if(conditionStr.equals("IS_NOT") || conditionStr.equals("D_N_CONTAIN"))
					{
						subCategoryCriteria=subCategoryCriteria.and(categoryCriteria);
					}
					else
					{
						subCategoryCriteria = subCategoryCriteria.or(categoryCriteria);
					}
				}
			}
		}
		else{
			dataVector.add(null);
			subCategoryCriteria = constructCriteria(column, dataVector, conditionStr,false);
		}
		
		return 	subCategoryCriteria;
	}
	/**
	 * Builds the archived-subcategory (rule 49) criteria. Each entry of valueVector goes through
	 * getCategorySubCategoryCriteriaForArchivedRequestDeletion. The results are folded the same
	 * way as in the queue builder: AND for positive conditions, OR for negative ones, with the
	 * first result seeding retCriteria. A null column alternative is added when None is absent and
	 * the condition is positive. An empty or null valueVector returns retCriteria unchanged.
	 */
	public Criteria getCategorySubCategoryCriteriaForExceptionRule(Criteria retCriteria, Vector valueVector, Column column, String conditionStr) throws Exception {
		
		Criteria subCategoryCriteria = null;
		if(valueVector != null && valueVector.size() > 0)
		{
			for(int i = 0; i < valueVector.size(); i++)
			{
				// Entries must be numeric strings, because Long.parseLong throws
				// NumberFormatException otherwise.
				Long subCategoryId = Long.parseLong((String) valueVector.get(i));
				subCategoryCriteria = getCategorySubCategoryCriteriaForArchivedRequestDeletion(subCategoryId,column,conditionStr);
				if(retCriteria != null)
				{
					if(conditionStr != null && (conditionStr.equals("CONTAIN") || conditionStr.equals("IS")|| conditionStr.equals("BEGINS") || conditionStr.equals("ENDS")))
					{
						retCriteria = retCriteria.and(subCategoryCriteria);
					}
					else if(conditionStr != null && (conditionStr.equals("D_N_CONTAIN") || conditionStr.equals("IS_NOT")))
					{
						retCriteria = retCriteria.or(subCategoryCriteria);
					}
				}
				else
				{
					retCriteria = subCategoryCriteria;
				}
			}
			if(!valueVector.contains("-3"))
			{
				if(retCriteria != null)
				{
					if(!conditionStr.equals("IS_NOT") && !conditionStr.equals("D_N_CONTAIN"))
					{
						Criteria nullCritera= new Criteria(column, null, 0);
						retCriteria = retCriteria.or(nullCritera);
					}
				}
			}
		}
		
		return retCriteria;
	}
	/**
	 * Builds the archived-item (rule 50) criteria. Each item id matches the item name and is
	 * combined with the criteria for its subcategory, which in turn includes the parent category.
	 * That gives an item, subcategory, category chain, ANDed for negative conditions and ORed for
	 * positive ones. Folding across values and the final null fallback follow the same rules as
	 * the other exception builders. Note that column comes before valueVector in this signature.
	 */
	public Criteria getCategorySubCategoryItemCriteriaForExceptionRule(Criteria retCriteria, Column column, Vector valueVector, String conditionStr) throws Exception {
		
		Long 				itemId 			= 	null;
		Criteria itemCriteria = null;
		if(valueVector != null && valueVector.size() > 0)
		{
			for(int i = 0; i < valueVector.size(); i++)
			{
				Vector dataVector = new Vector();
				itemId = Long.parseLong((String) valueVector.get(i));
				if(itemId.longValue() != -3){
					dataVector.add(SDUtil.getItemName(itemId,null));
					itemCriteria = constructCriteria(column, dataVector, conditionStr,false);
					if(itemCriteria != null){
						Criteria subCategoryCriteria=null; 
						Vector subCategoryVector = new Vector();
						subCategoryVector.add(SDUtil.getSubCategoryId(itemId));
						// getColumn(49, true) supplies Arc_WorkOrder.SUBCATEGORYNAME, so the
						// subcategory part always targets the archived table whatever column was
						// passed in.
						subCategoryCriteria = getCategorySubCategoryCriteriaForArchivedRequestDeletion(SDUtil.getSubCategoryId(itemId),getColumn(49, true),conditionStr);
						// For positive conditions with a non-null item name, a null
						// SUBCATEGORYNAME is also accepted for the subcategory part.
						boolean isNullCriteriaNeeded = checkNoneCriteria(dataVector, true, conditionStr);
						if(isNullCriteriaNeeded){
							String nullValueStr = "-3";
							if(!subCategoryVector.contains(nullValueStr) && subCategoryVector != null){
								Object nullObj = null;
								Criteria nullCritera= new Criteria(new Column("Arc_WorkOrder", "SUBCATEGORYNAME"), nullObj, 0);
								subCategoryCriteria = subCategoryCriteria.or(nullCritera);
							}
						}
						if(conditionStr.equals("IS_NOT") || conditionStr.equals("D_N_CONTAIN"))
						{
							itemCriteria=itemCriteria.and(subCategoryCriteria);
						}
						else
						{
							itemCriteria = itemCriteria.or(subCategoryCriteria);
						}
					}
				}
				else{
					dataVector.add(null);
					itemCriteria = constructCriteria(column, dataVector, conditionStr,false);
				}
				if(retCriteria != null)
				{
					if(conditionStr != null && (conditionStr.equals("CONTAIN") || conditionStr.equals("IS")|| conditionStr.equals("BEGINS") || conditionStr.equals("ENDS")))
					{
						retCriteria = retCriteria.and(itemCriteria);
					}
					else if(conditionStr != null && (conditionStr.equals("D_N_CONTAIN") || conditionStr.equals("IS_NOT")))
					{
						retCriteria = retCriteria.or(itemCriteria);
					}
				}
				else
				{
					retCriteria = itemCriteria;
				}
			}
			if(!valueVector.contains("-3"))
			{
				if(retCriteria != null)
				{
					if(!conditionStr.equals("IS_NOT") && !conditionStr.equals("D_N_CONTAIN"))
					{
						Criteria nullCritera= new Criteria(column, null, 0);
						retCriteria = retCriteria.or(nullCritera);
					}
				}
			}
		}
		
		return retCriteria;
	}
	
	/**
	 * Entry point that turns one rule row (rule string, condition, comma-separated data) into a
	 * Criteria. It records every table the Criteria touches in the caller-owned tablesToJoin,
	 * which the caller must still join. An unknown rule, or a ruleStr missing from the map, ends
	 * in an exception: NumberFormatException from parseInt, or the exception thrown by getColumn.
	 */
	public Criteria getCriteria(String ruleStr, String conditionStr,String data,Hashtable tablesToJoin,Boolean isArchiveDelete)throws Exception{

		Criteria retCriteria = null;
		
 		logger.log(Level.FINE, "ruleStr @ SDArchiveRuleUtil.getCriteria(...) : {0}",ruleStr);
		logger.log(Level.FINE,"conditionStr @ SDArchiveRuleUtil.getCriteria(...) : {0}",conditionStr);
		logger.log(Level.FINE,"data @ SDArchiveRuleUtil.getCriteria(...) : {0}",data);
		
		// getInstance is called before the static REV_RULE_STRING_MAP is read. The returned
		// instance itself is discarded.
		SDArchiveConfigUtil.getInstance();
		String 	ruleStrVal = (String)SDArchiveConfigUtil.REV_RULE_STRING_MAP.get(ruleStr);
		int		rule = Integer.parseInt(ruleStrVal);
		Column 	column = getColumn(rule,isArchiveDelete);
		String 	tableName = column.getTableAlias();
		// The alias is used as both key and value, so adding the same table twice keeps a single
		// entry.
		tablesToJoin.put(tableName, tableName); //No I18N
		
		StringUtil 	strUtil 		= 	new StringUtil();
		// Splits the stored data on commas into string entries, for example "4,-3" gives ["4",
		// "-3"].
		Vector 		valueVector 	= 	strUtil.makeVector(data, ","); //No I18N
        Vector 		dataVector 		= 	null;
		if(isArchiveDelete) 
		{
			// On the archive side, queue, subcategory and item rules return straight from their
			// dedicated builders. These start from a null criteria, so the first value seeds it.
			if(rule == 14)
			{
				return getGroupSiteCriteriaForExceptionRule(retCriteria, valueVector, column, conditionStr);
			}
			else if(rule == 49)
			{
				return getCategorySubCategoryCriteriaForExceptionRule(retCriteria, valueVector, column, conditionStr);
			}
			else if(rule == 50)
			{
				return getCategorySubCategoryItemCriteriaForExceptionRule(retCriteria, column, valueVector, conditionStr);
			}
			// Archived columns hold names. Ids are therefore translated through the rule's
			// id-to-name map, and the None id becomes null. For example, rule 9 with data "2,-3"
			// becomes [name of priority 2, null]. Rules with no map, such as titles or emails,
			// keep the raw values.
			Map hash = getValuesForSelectedFields(rule);
			if(hash.size() > 0)
			{
				dataVector = new Vector();
				for(int i = 0; i < valueVector.size(); i++)
				{
					Long index = Long.parseLong((String)valueVector.get(i));
					if(index.longValue() != -3){
						dataVector.add(hash.get(index).toString());
					}
					else{
						dataVector.add(null);
					}
				}
			}
			else
				dataVector = valueVector;
		}
		else
		{
			// Live tables store ids, so the split values are matched as they are.
			dataVector = valueVector;
		}
		logger.log(Level.INFO,"dataVector Length @ SDArchiveRuleUtil.getCriteria(...) : {0}",dataVector.size());
				
		if(column != null)
		{
			// Passing true means positive conditions also match rows where the column is null,
			// unless None was selected. The null flag decides this inside constructCriteria.
			retCriteria = constructCriteria(column, dataVector, conditionStr,true);
			// Rules 2 and 3 share the RECIPIENT_EMAIL column. They are told apart by ANDing
			// TO_CC_BCC equal to "TO" for rule 2 or "CC" for rule 3, and the recipients table is
			// added to the joins.
			if(rule == 2)
			{
				Criteria addCriteria= null;
				if(isArchiveDelete) 
				{	
					addCriteria= new Criteria(Column.getColumn("Arc_WorkOrder_Recipients", "TO_CC_BCC"),"TO"/*No I18N*/, 0);
					retCriteria = retCriteria.and(addCriteria);		
					tablesToJoin.put("Arc_WorkOrder_Recipients", "Arc_WorkOrder_Recipients");
				}
				else 
				{
					addCriteria= new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"),"TO"/*No I18N*/, 0);
					retCriteria = retCriteria.and(addCriteria);		
					tablesToJoin.put("WorkOrder_Recipients", "WorkOrder_Recipients");
				}
			}
			else if(rule == 3)
			{
				Criteria addCriteria;
				if(isArchiveDelete) 
				{	
					addCriteria= new Criteria(Column.getColumn("Arc_WorkOrder_Recipients", "TO_CC_BCC"),"CC"/*No I18N*/, 0);
					retCriteria = retCriteria.and(addCriteria);
					tablesToJoin.put("Arc_WorkOrder_Recipients", "Arc_WorkOrder_Recipients");
				}
				else 
				{
					addCriteria= new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"),"CC"/*No I18N*/, 0);
					retCriteria = retCriteria.and(addCriteria);
					tablesToJoin.put("WorkOrder_Recipients", "WorkOrder_Recipients");
				}
			}
			else if(rule == 8)
			{
				
				// For asset rule 8, a None entry is removed after the main criteria is built, so
				// it only affects the extra null criteria. That criteria is ORed in on
				// WorkOrder.ASSETID, or Arc_WorkOrder.RESOURCENAME when archiving, using the
				// single-value comparator for the condition.
				Criteria noneCrt = null;
				int noneIndex = dataVector.indexOf("-3");
				String tableNameToJoin = "WorkOrder";
				String columnName= "ASSETID";
				if(isArchiveDelete) 
				{
					tableNameToJoin = "Arc_WorkOrder";
					columnName = "RESOURCENAME";
				}
				
				if(noneIndex != -1)	
				{
					dataVector.remove(noneIndex);
					noneCrt = new Criteria(Column.getColumn(tableNameToJoin,columnName), null, getComparator(1,conditionStr));
				}
				if(noneCrt != null)
				{
					retCriteria = retCriteria.or(noneCrt);
				}
			}
			logger.log(Level.INFO,"retCriteria @ SDArchiveRuleUtil.getCriteria(...) : {0}",retCriteria);
			return retCriteria;
		}		
		else
		{
			logger.log(Level.SEVERE,"NULL column  @ SDArchiveRuleUtil.getCriteria(...)");
			Exception e = new Exception("NULL column  @ SDArchiveRuleUtil.getCriteria(...)"); 
			throw e;
		}
	}	

 
	/**
	 * Returns an id-to-name map for rules whose archived column stores a display name: mode,
	 * level, category, priority, department, asset, urgency, impact, request type and site. Any
	 * other rule gets an empty Hashtable, which getCriteria reads as "use the raw values".
	 */
	public Map getValuesForSelectedFields(int rule) throws Exception
	{
		Map hash = new Hashtable();
		switch(rule)
		{
			case 12 :
			{
				hash = WorkOrderUtil.getInstance().modeDefinition();
			}
			break;

			case 11 :
			{
				hash = WorkOrderUtil.getInstance().levelDefinition();
			}
			break;
			
			case 10:
			{
				hash = WorkOrderUtil.getInstance().categoryDefinition();
			}
			break;
			
			case 9:
			{
				hash = WorkOrderUtil.getInstance().priorityDefinition();
			}
			break;
			
			case 7 :
			{
				hash = getDepartmentsForArchiveConfig();
			}
			break;
			
			case 8:
			{
				hash	= AssetUtil.getInstance().getAllAsset();
			}
			break;
			
			case 51:
			{
				hash	= SDUtil.urgencyDefinition();
			}
			break;
			case 52 :
			{
				hash	= SDUtil.impactDefinition();
			}
			break;
			case 53 :
			{
				hash	= SDUtil.requestTypeDefinition();
			}
			break;
			case 54 :
			{
				hash	= ServiceDeskUtil.getInstance().getAllSite();
			}
			break;
			
		}
		
		return hash;
	}
	

	/**
	 * Builds department id to department name, ordered by id because it is a TreeMap. A department
	 * whose SITEID maps to an active site gets ", " plus the site name, so department 3 "HR" at
	 * active site "East" becomes "HR, East". Departments without a site, or whose site is not
	 * active, keep the plain name. An empty result is returned when the DataObject lacks
	 * DepartmentDefinition rows.
	 */
	public Map getDepartmentsForArchiveConfig() throws Exception
	{
		TreeMap deptListMap = new TreeMap();
		Map sites = ServiceDeskUtil.getInstance().getAllActiveSites();
		DataObject deptDO= AssetUtil.getInstance().getSiteDeptList((Object[])null);
		if (!deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition"))
		{
			Iterator deptsList = deptDO.getRows("DepartmentDefinition");
			while(deptsList.hasNext())
			{
				Row deptRow = (Row) deptsList.next();
				Long deptId =(Long) deptRow.get("DEPTID");
				String deptName =(String) deptRow.get("DEPTNAME");
				if(deptRow.get("SITEID") != null)
				{
					if(sites.get(deptRow.get("SITEID")) != null) 
					{
						deptName = deptName + ", " + sites.get(deptRow.get("SITEID"));
					}
				}
				deptListMap.put(deptId, deptName);
			}
		}
		return deptListMap;
	}
	
	/**
	 * Maps a numeric rule to the column it filters. The archived side points at name or text
	 * columns on Arc_ tables, while the live side mostly points at id columns. Rule 1 uses
	 * AaaContactInfo.EMAILID in both cases. Before returning, QueryUtil.setType gives the column
	 * the type that constructCriteria later reads through getType to choose its numeric or string
	 * path.
	 */
	private Column getColumn(int rule,Boolean isArchiveDelete) throws Exception
	{
		Column returnColumn = null;
		switch(rule) 
		{
			
			case 12 :
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "MODENAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "MODEID");
				}
			}
			break;

			case 11 :
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "LEVELNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "LEVELID");
				}
			}
			break;
			
			case 49:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
				}
			}
			break;
			
			case 2:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder_Recipients", "RECIPIENT_EMAIL");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
				}
			}
			break;
					
			case 4:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "TITLE");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "TITLE");
				}
			}
			break;
			
			case 3:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder_Recipients", "RECIPIENT_EMAIL");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
				}
			}
			break;
			
			case 5:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "DESCRIPTION");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION");
				}
			}
			break;
			
			case 7:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "DEPTNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "DEPTID");
				}
			}
			break;
			
			case 6:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "REQUESTERID");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "REQUESTERID");
				}
			}
			break;
			
			case 10:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "CATEGORYNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "CATEGORYID");
				}
			}
			break;
			
			case 9:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "PRIORITYNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "PRIORITYID");
				}
			}
			break;
			
			case 1:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("AaaContactInfo", "EMAILID");
				}
				else
				{
					returnColumn = Column.getColumn("AaaContactInfo", "EMAILID");
				}
			}
			break;
			
			case 8:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrderToAsset", "RESOURCENAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderToAsset", "ASSETID");
				}
			}
			break;
			
			case 14:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "QUEUENAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder_Queue", "QUEUEID");
				}
			}
			break;
			
			case 15:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "OWNERID");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "OWNERID");
				}
			}
			break;
			
			case 51:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "URGENCYNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "URGENCYID");
				}
			}
			break;
			
			case 52:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "IMPACTNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "IMPACTID");
				}
			}
			break;
			
			case 53:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "REQUESTTYPE");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
				}
			}
			break;
			
			case 54:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "SITENAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "SITEID");
				}
			}
			break;
			
			case 56:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "OBOID");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrder", "OBOID");
				}
			}
			break;
			
			case 50:
			{
				if(isArchiveDelete)
				{
					returnColumn = Column.getColumn("Arc_WorkOrder", "ITEMNAME");
				}
				else
				{
					returnColumn = Column.getColumn("WorkOrderStates", "ITEMID");
				}
			}
			break;
			
			// Unknown rules throw here, so every return from this method is a non-null column.
			default:
			{
				logger.log(Level.SEVERE,"Unknwon Rule  @ SDArchiveRuleUtil.getColumn(...) : {0}",rule);
				Exception e = new Exception("Unknwon Rule @ SDArchiveRuleUtil.getColumn(...)"); 
				throw e;
			}
		}
		
		String tableName = returnColumn.getTableAlias();
		QueryUtil.setType(tableName, returnColumn);
		logger.log(Level.INFO,"returnColumn @ SDArchiveRuleUtil.getColumn(...) : {0}",returnColumn);
		
		return returnColumn;
	}
	
	
	/**
	 * Chooses the comparator for numeric columns from the number of values and the condition. One
	 * value gives 1 for positive conditions and 0 for IS_NOT or D_N_CONTAIN. Two or more give 9
	 * and 8. Zero values or an unknown condition give -1, which makes constructCriteria skip
	 * building a criteria.
	 */
	private int getComparator(int dataCount,String condVal) throws Exception
	{
		int comparator = -1;

		if(dataCount == 1) 
		{
			if(condVal != null && (condVal.equals("CONTAIN") || condVal.equals("IS")|| condVal.equals("BEGINS") || condVal.equals("ENDS")))
			{
				comparator = 1;
			}
			else if(condVal != null && (condVal.equals("D_N_CONTAIN")|| condVal.equals("IS_NOT")))
			{
				comparator = 0;
			}
		}
		else if(dataCount > 1) 
		{
			if(condVal != null && (condVal.equals("CONTAIN") || condVal.equals("IS")|| condVal.equals("BEGINS") || condVal.equals("ENDS")))
			{
				comparator = 9;
			}
			else if(condVal != null && (condVal.equals("D_N_CONTAIN")|| condVal.equals("IS_NOT")))
			{
				comparator = 8;
			}
		}	
		logger.log(Level.INFO,"comparator  @ SDArchiveRuleUtil.getStringComparator(...) : {0}",comparator);

		return comparator;
	}
	
	/**
	 * Chooses the comparator for string columns. CONTAIN, BEGINS and ENDS give 3, D_N_CONTAIN
	 * gives 2, IS gives 1 and IS_NOT gives 0; anything else gives -1. The wildcards for the
	 * pattern conditions are added separately by getStringCriteria. condVal must be non-null.
	 */
	public int getStringComparator(String condVal) throws Exception 
	{
		int comparator = -1;
		if(condVal.equals("CONTAIN") || condVal.equals("BEGINS") || condVal.equals("ENDS"))
		{
			comparator = 3;
		}
		else if(condVal.equals("D_N_CONTAIN")) 
		{
			comparator = 2;
		}
		else if(condVal.equals("IS"))
		{
			comparator = 1;
		}
		else if(condVal.equals("IS_NOT"))
		{
			comparator = 0;
		}
		logger.log(Level.INFO,"comparator  @ SDArchiveRuleUtil.getStringComparator(...) : {0}",comparator);

		return comparator;
	}
	
	/**
	 * Builds the base criteria according to the column's SQL type: BIGINT, INTEGER or VARCHAR. Any
	 * other type throws. The isNullCriteriaNeeded parameter is overwritten by checkNoneCriteria
	 * and decides whether a null alternative is ORed in at the end. The method returns null when
	 * no comparator applies or no string value produced a criteria.
	 */
	private Criteria constructCriteria(Column column, Vector dataVector,String condVal,Boolean isNullCriteriaNeeded) throws Exception
	{	
		Criteria retCriteria = null;
		// "-3" stands for the "None" option
		String 	nullValueStr = "-3";
		Object 	nullObj = null;

		logger.log(Level.INFO,"column  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",column);
		logger.log(Level.INFO,"dataVector  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",dataVector);
		logger.log(Level.INFO,"condVal  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",condVal);
		int dataType = column.getType();
		logger.log(Level.INFO,"dataType  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",dataType);
		int size = dataVector.size();

		if(dataType == java.sql.Types.BIGINT)
		{
			logger.log(Level.FINE,"dataType  @ SDArchiveRuleUtil.constructCriteria(...) : BIGINT");
			int comparator = getComparator(size,condVal);
			if(comparator != -1)	
			{
				// Worked examples for a BIGINT column. "5" with IS gives comparator 1 and value 5,
				// the flag stays true, no "-3" is present, so the final block ORs in null. "5,-3"
				// with IS_NOT gives comparator 8 on [5,-3], the flag becomes false, "-3" is
				// present, so the block below ORs in null. "5,-3" with IS adds no null at all.
				isNullCriteriaNeeded = checkNoneCriteria(dataVector, isNullCriteriaNeeded, condVal);
				if(size==1)
				{
					// A single entry is parsed into a Long, while several are parsed into a long
					// array by getLongArray. Either way a non-numeric entry throws
					// NumberFormatException.
					Long value = new Long((String)dataVector.get(0)); 
					retCriteria = new Criteria(column, value, comparator);
				}
				else if(size > 1 )
				{	
					long[] values = getLongArray(dataVector);
					retCriteria = new Criteria(column, values,comparator);
				}
				if(dataVector.contains("-3"))
				{	
					if(retCriteria != null)
					{
						if(!isNullCriteriaNeeded)
						{
							Criteria nullCritera= new Criteria(column, nullObj, 0);
							retCriteria = retCriteria.or(nullCritera);
						}
					}
				}
			}
		}
		else if(dataType == java.sql.Types.INTEGER)
		{
			logger.log(Level.FINE,"dataType  @ SDArchiveRuleUtil.constructCriteria(...) : INTEGER");
			int comparator = getComparator(size,condVal);
			if(comparator != -1)	
			{
				isNullCriteriaNeeded = checkNoneCriteria(dataVector, isNullCriteriaNeeded, condVal);
				if(size == 1)
				{
					Integer value = new Integer((String)dataVector.get(0));
					retCriteria = new Criteria(column, value,comparator);
				}
				else if(size > 1)
				{
					int[] values = getIntArray(dataVector);
					retCriteria = new Criteria(column, values,comparator);
				}
				if(dataVector.contains("-3"))
				{	
					if(retCriteria != null)
					{
						if(!isNullCriteriaNeeded)
						{
							Criteria nullCritera= new Criteria(column, nullObj, 0);
							retCriteria = retCriteria.or(nullCritera);
						}
					}
				}
			}
		}
		
		else if(dataType == java.sql.Types.VARCHAR)
		{
			// Unlike the numeric paths, the string path has no separate handling for "-3". Only
			// the final block below can add a null alternative.
			int comparator = getStringComparator(condVal);	
			retCriteria = getStringCriteria(column, dataVector, condVal,comparator);
			logger.log(Level.FINE,"dataType  @ SDArchiveRuleUtil.constructCriteria(...) : VARCHAR");
			isNullCriteriaNeeded = checkNoneCriteria(dataVector, isNullCriteriaNeeded, condVal);
		}
		else
		{
			logger.log(Level.INFO,"New Data Type  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",dataType);
			Exception e =  new Exception("New Data Type  @ SDArchiveRuleUtil.constructCriteria(...)"); 
			throw e ;
		}
		// Adds the null alternative when the flag survived checkNoneCriteria and None was not
		// chosen, so that positive conditions also match empty columns.
		if(isNullCriteriaNeeded)
		{
			if(!dataVector.contains(nullValueStr) && retCriteria != null)
			{
				Criteria nullCritera= new Criteria(column, nullObj, 0);
				retCriteria = retCriteria.or(nullCritera);
			}
		}
		logger.log(Level.INFO,"retCriteria  @ SDArchiveRuleUtil.constructCriteria(...) : {0}",retCriteria);
		return retCriteria ;
	}
	
		/**
		 * Returns false as soon as any entry is null or the condition is IS_NOT or D_N_CONTAIN.
		 * Otherwise it returns the flag it was given. Because the condition is tested inside the
		 * loop, an empty vector returns the incoming flag even for negative conditions. condVal
		 * must be non-null whenever the vector has entries.
		 */
		public boolean checkNoneCriteria(Vector dataVector,boolean isNullCriteriaNeeded,String condVal){
		for(int i=0;i< dataVector.size();i++)
		{
			
			String val=(String)dataVector.get(i);
			if(val==null ||condVal.equals("IS_NOT") || condVal.equals("D_N_CONTAIN"))
			{
				return false;
			}
		}
		return isNullCriteriaNeeded;
	}
	
	/**
	 * Parses each entry as a long, keeping their order, so an entry "-3" becomes -3. A non-numeric
	 * or null entry throws NumberFormatException.
	 */
	private long[] getLongArray(Vector dataVector) throws Exception
	{
		long[] resultArray = new long[dataVector.size()];
		for(int i=0;i < dataVector.size();i++)
		{
			resultArray[i] = Long.parseLong((String) dataVector.get(i));
			logger.log(Level.INFO,"Added Data @ getLongArray(...) : {0} ",resultArray[i]);
		}
		return resultArray;
	}
	
	/**
	 * Copies the entries into a String array in order. It casts each one, so a non-String entry
	 * throws ClassCastException.
	 */
	private String[] getStringArray(Vector dataVector) throws Exception
	{
		String[] resultArray = new String[dataVector.size()];
		for(int i=0;i < dataVector.size();i++)
		{
			resultArray[i] = (String) dataVector.get(i);
			logger.log(Level.INFO,"Added Data @ getStringArray(...) : {0} ",resultArray[i]);
		}
		return resultArray;
	}
	
	/**
	 * Parses each entry as an int, keeping their order. Entries that are not numeric, or are
	 * outside int range, throw NumberFormatException.
	 */
	private int[] getIntArray(Vector dataVector)throws Exception 
	{
		int[] resultArray = new int[dataVector.size()];
		for(int i=0;i < dataVector.size();i++)
		{
			resultArray[i] = Integer.parseInt((String) dataVector.get(i));
			logger.log(Level.INFO,"Added Data @ getIntArray(...) : {0} ",resultArray[i]);
		}
		return resultArray;
	}
	
	/**
	 * Turns each value into one criteria using the comparator passed in, and combines them:
	 * positive conditions are ANDed and negative ones ORed. For example, ["ab","cd"] with CONTAIN
	 * gives "*ab*" AND "*cd*". An empty vector or an unknown condition returns null, since every
	 * value is then skipped.
	 */
	public Criteria getStringCriteria(Column column, Vector dataVector,String condVal,int comparator)throws Exception 
	{
		Criteria resultCriteria = null;
		logger.log(Level.INFO,"comparator  @ SDArchiveRuleUtil.getStringCriteria(...) : {0}",comparator);
		for(int i=0;i < dataVector.size();i++)
		{
			String val = (String)dataVector.get(i);
			String value = null;
			// Wraps each value with * wildcards: CONTAIN and D_N_CONTAIN give "*v*", BEGINS gives
			// "v*", ENDS gives "*v", while IS and IS_NOT leave the value as it is.
			if(condVal.equals("CONTAIN") || condVal.equals("D_N_CONTAIN"))
			{
				value = "*"+val+"*";
			}
			else if(condVal.equals("IS") || condVal.equals("IS_NOT"))
			{
				value = ""+val+"";
			}
			else if(condVal.equals("BEGINS"))
			{
				value = ""+val+"*";
			}
			else if(condVal.equals("ENDS"))
			{
				value = "*"+val+"";
			}
			
			if(value != null)
			{
				logger.log(Level.INFO,"value  @ SDArchiveRuleUtil.getStringCriteria(...) : {0}",value);
				
				if(resultCriteria == null)
				{
					// Concatenating a null entry gives the text "null". For IS and IS_NOT this is
					// turned into a null-valued criteria, and a literal "null" value is treated
					// the same way. Pattern conditions instead produce text such as "*null*".
					resultCriteria = value.equals("null")? new Criteria(column,null,comparator):new Criteria(column, value, comparator);
				}
				else
				{
					Criteria c = value.equals("null")? new Criteria(column,null,comparator):new Criteria(column, value, comparator);					
					if(condVal.equals("CONTAIN") || condVal.equals("IS")|| condVal.equals("BEGINS")|| condVal.equals("ENDS") )
					{
						resultCriteria = resultCriteria.and(c);
					}
					else if(condVal.equals("D_N_CONTAIN") || condVal.equals("IS_NOT")) 
					{
						resultCriteria = resultCriteria.or(c);
					}
					else
					{
						logger.log(Level.SEVERE,"INVALID CONDVALUE  @ SDArchiveRuleUtil.getStringCriteria(...) : {0}",condVal);
						Exception e = new Exception("INVALID CONDVALUE  @ SDArchiveRuleUtil.getStringCriteria(...) "); 						
						throw e;
					}
				}
			}
		}
		return resultCriteria;
	}
	
	/**
	 * Loads every Archive_Exceptions row of the given type. Each row becomes a Properties with the
	 * numeric rule, the condition, the raw comma-separated ids and a DISPLAY_VALUE built by
	 * getExDisplayData. A null type, or a type with no rows, gives an empty list. Properties
	 * rejects null values, so each of these fields and the rule mapping must be present.
	 */
	public ArrayList getExceptionsList(String exceptionType) throws Exception
	{
		ArrayList resultList = new ArrayList();
		logger.log(Level.INFO, "Exception type @ getExceptionsList :: {0}",exceptionType);
		if(exceptionType != null)
		{
			Criteria c = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), exceptionType, 0);
			DataObject dObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c);
			if(!dObj.isEmpty())
			{
				SDArchiveConfigUtil.getInstance();
				Map rev_rule_string_map = SDArchiveConfigUtil.REV_RULE_STRING_MAP; 
				Iterator itr = dObj.getRows("Archive_Exceptions");
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					String ruleCriteriaStr = (String)row.get("RULE_STRING");
					// Converts the stored rule string into the numeric rule string that
					// getExDisplayData parses and that callers later hand back to getCriteria.
					String ruleCriteria = (String)rev_rule_string_map.get(ruleCriteriaStr);
					String matchCriteria = (String)row.get("CONDITION_STRING");
					String selectData=(String)row.get("VALUE");
					logger.log(Level.FINE, "ruleCriteria Length @ getExceptionsList : {0}", ruleCriteria );
					logger.log(Level.FINE, "matchCriteria Length @ getExceptionsList : {0}", matchCriteria );
					logger.log(Level.FINE, "selectData Length @ getExceptionsList : {0}" ,selectData);
					Properties prop = new Properties();
					prop.setProperty("RULE_STRING", ruleCriteria);
					prop.setProperty("CONDITION_STRING", matchCriteria);
					prop.setProperty("VALUE",selectData);
					String displayData = getExDisplayData(ruleCriteria, selectData);
					prop.setProperty("DISPLAY_VALUE",displayData);
					resultList.add(prop);
				}
			}
			else
			{
				logger.log(Level.INFO, "dObj is EMPTY @ getExceptionQuery(...) ");
			}
		}
		logger.log(Level.INFO,"resultList  @ SDArchiveRuleUtil.getExceptionsList(...) : {0}",resultList);
		return resultList;
	}
	
	/**
	 * Renders the selected ids as quoted names joined by " or ", with "None" first when "-3"
	 * appears in the text. For example, "-3,4" for priorities, where 4 is "High", gives "None" or
	 * "High", each in double quotes. Department and queue names get ", " plus their site name when
	 * a matching SDOrganization row is found.
	 */
	private String getDisplayData(String tableName,String pkColumnName,String selectColumnName,String selectedData)throws Exception
	{
		int count=0;
		String returnString = "";
		if(selectedData.indexOf("-3") > -1)
		{
			returnString += "\"" + "None" + "\"";
			count += 1;
		}
		logger.log(Level.FINE, "TableName @ SDArchiveRuleUtil.getDisplayData(...) : {0}", tableName);
		logger.log(Level.FINE, "pkColumnName @ SDArchiveRuleUtil.getDisplayData(...) : {0}", pkColumnName);
		logger.log(Level.FINE, "selectColumnName @ SDArchiveRuleUtil.getDisplayData(...) : {0}", selectColumnName);
		logger.log(Level.FINE, "selectedData @ SDArchiveRuleUtil.getDisplayData(...) : {0}", selectedData);
		
		SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
		Column pkCol = new Column(tableName, pkColumnName);
		sq.addSelectColumn(pkCol);
		sq.addSelectColumn(new Column(tableName, selectColumnName));
		boolean includeSiteName = false;
		// Department and queue rows carry a SITEID. They are joined to SDOrganization on ORG_ID so
		// the site name can be appended to each name.
		if(tableName.equals("DepartmentDefinition") || tableName.equals("QueueDefinition"))
		{
			sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
			sq.addSelectColumn(new Column("SDOrganization", "NAME"));
			sq.addSelectColumn(new Column(tableName, "SITEID"));
			String baseColumns[] = {"SITEID"};
			String referencedColumns[] = {"ORG_ID"};
			Join join = new Join(tableName, "SDOrganization",baseColumns,referencedColumns,1);
			sq.addJoin(join);
		}
		
		StringUtil strUtil = new StringUtil();
		Vector dataVector = strUtil.makeVector(selectedData, ","); //No I18N

		// Every split entry must be numeric for getLongArray. The whole id list is then matched
		// against the primary key with comparator 8.
		long[] values = getLongArray(dataVector);
		Criteria criteria = new Criteria(pkCol,values ,8);
		sq.setCriteria(criteria);
		logger.log(Level.INFO,"sq @ SDArchiveRuleUtil.getDisplayData(...) : {0}",sq);
		
		
		DataObject dObject = ResourcesUtil.getInstance().get(sq);
		// The site suffix is used only when the query actually returned SDOrganization rows, since
		// getValue is read from that table.
		if((tableName.equals("DepartmentDefinition") || tableName.equals("QueueDefinition")) && dObject.containsTable("SDOrganization"))
		{
			includeSiteName = true;
		}
		Iterator itr = dObject.getRows(tableName);
		while(itr.hasNext())
		{
			Row r = (Row) itr.next();
			String data = (String) r.get(selectColumnName);
			if(includeSiteName)
			{
				Long siteId = (Long) r.get("SITEID");
				if(siteId != null)
				{
					Criteria c = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0);
					String siteName = (String) dObject.getValue("SDOrganization", "NAME", c);
					if(siteName != null)
					{
						data = data + ", "+siteName;
					}
				}
			}
			// The counter starts at 1 when None was written, so the first real name is also
			// preceded by " or ".
			if(count>0)
			{
				returnString += " or ";
			}
			returnString += "\"" + data + "\"";
			count += 1;
		}

		logger.log(Level.INFO,"returnString @ SDArchiveRuleUtil.getDisplayData(...) : {0}",returnString);

		return returnString;
	}
	
	/**
	 * Maps a numeric rule to the lookup table, primary key and name column that getDisplayData
	 * reads. Owner, requester and rule 56 all read AaaUser.FIRST_NAME. Rules 1 to 5 (emails,
	 * title, description) and any unknown rule fall through to the default and return the raw
	 * data. ruleStr must be a numeric string, because parseInt throws otherwise.
	 */
	private String getExDisplayData(String ruleStr, String selectedData) throws Exception
	{
		
		String tableName="";
		String pkColumnName = "";
		String selectColumnName="";
		String returnString = "";
		int rule = Integer.parseInt(ruleStr);
		switch(rule) 
		{
			case 12 :
			{
					tableName = "ModeDefinition";
					pkColumnName = "MODEID";
					selectColumnName="MODENAME";
					returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;

			case 11 :
			{
				tableName = "LevelDefinition";
				pkColumnName = "LEVELID";	
				selectColumnName="LEVELNAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 49:
			{
				tableName = "SubCategoryDefinition";
				pkColumnName = "SUBCATEGORYID";
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 50:
			{
				tableName = "ItemDefinition";
				pkColumnName = "ITEMID";
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 10:
			{
				tableName = "CategoryDefinition";
				pkColumnName = "CATEGORYID";	
				selectColumnName="CATEGORYNAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 9:
			{
				tableName = "PriorityDefinition";
				pkColumnName = "PRIORITYID";
				selectColumnName="PRIORITYNAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 7 :
			{
				tableName = "DepartmentDefinition";
				pkColumnName = "DEPTID";
				selectColumnName="DEPTNAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 8:
			{
				tableName = "Resources";
				pkColumnName = "RESOURCEID";
				selectColumnName="RESOURCENAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 14:
			{
				tableName = "QueueDefinition";
				pkColumnName = "QUEUEID";
				selectColumnName="QUEUENAME";	
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;

			case 6:
			{
				tableName = "AaaUser";
				pkColumnName = "USER_ID";
				selectColumnName="FIRST_NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 15:
			{
				tableName = "AaaUser";
				pkColumnName = "USER_ID";
				selectColumnName="FIRST_NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 51:
			{
				tableName = "UrgencyDefinition";
				pkColumnName = "URGENCYID";	
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 52:
			{
				tableName = "ImpactDefinition";
				pkColumnName = "IMPACTID";	
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 53:
			{
				tableName = "RequestTypeDefinition";
				pkColumnName = "REQUESTTYPEID";	
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 54:
			{
				tableName = "SDOrganization";
				pkColumnName = "ORG_ID";	
				selectColumnName="NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			
			case 56 :
			{
				tableName = "AaaUser";
				pkColumnName = "USER_ID";
				selectColumnName="FIRST_NAME";
				returnString = getDisplayData(tableName, pkColumnName, selectColumnName, selectedData);
			}
			break;
			

			// Text rules have no lookup table, so their stored value is shown as it is. The SEVERE
			// log also fires for those rules.
			default:{
				logger.log(Level.SEVERE,"Unknwon Rule  @ SDArchiveRuleUtil.getSelectColumnForDisplayData(...) : {0}",rule);
				
				returnString= ""+selectedData;
			}
			
		}
		logger.log(Level.INFO,"returnString  @ SDArchiveRuleUtil.getExDisplayData(...) : {0}",returnString);
		
		return returnString;
	}
}
