/*
 * Looks up display names for help-desk definition records such as categories, modes, sites,
 * statuses, priorities, urgencies, services, stages, impacts and risks. Most methods query one
 * definition table, build an id-to-name map and store it in a shared cache under a string key
 * registered with the source table names; small getters on top return a caller-supplied default
 * for unknown ids. Several methods emit script snippets that assign id-to-name object literals to
 * parent[...], escaping every name through escapeJSString. Other methods read and write the system
 * date and time formats in GlobalConfig, pass per-user formatting on to ServiceDeskUtil, load
 * holidays and non-working days, count sites and queues, and read GlobalConfig performance flags.
 * The cache keys are shared state: each key must keep holding one value type, because every reader
 * casts what it fetches.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Apart from the logger, state is static except the lazily created singleton in sdUtil; the
 * instance methods read no instance fields, so getInstance only supplies an object to call them
 * on.
 */
public class SDUtil 
{
	private static Logger logger = Logger.getLogger(SDUtil.class.getName());
	public static final String EMAILBUSINESSRULESTR = "BusinessRule_EMail";
	public static final String SMSBUSINESSRULESTR = "BusinessRule_SMS";
	/**
	 * Returns every category id mapped to its name, in ascending name order. Repeat calls return
	 * the cached map from CAT_NAMES_ALL instead of querying again.
	 */
	public static LinkedHashMap getCategoryMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");
		// Whatever sits under CAT_NAMES_ALL is cast to LinkedHashMap, so any other writer of this
		// key must store the same type or this cast throws ClassCastException.
		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("CAT_NAMES_ALL", tableNames, true);
		if(catMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
			sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			// The database sorts by name and the LinkedHashMap keeps insertion order, so iteration
			// is alphabetical: rows (7,'Software') and (2,'Hardware') give {2=Hardware,
			// 7=Software}.
			sql.addSortColumn( new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true) );
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("CategoryDefinition");
			catMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				catMap.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
			}
			CacheManager.getCacheRepository().addToCache("CAT_NAMES_ALL", catMap, tableNames);
		}
		return catMap;
	}

	/**
	 * Uses containsKey, not a null check, so an id stored with a null name returns null; an absent
	 * id, including a null categoryId, returns defaultValue.
	 */
	public static String getCategoryName(Long categoryId, String defaultValue) throws Exception
	{
		LinkedHashMap catMap = getCategoryMap();
		if(catMap.containsKey(categoryId)) {
			return (String)catMap.get(categoryId);
		}
		return defaultValue;
	}
	/**
	 * Follows the same load, sort and cache steps as getCategoryMap, for ModeDefinition under
	 * MODE_NAMES_ALL, ordered by MODENAME.
	 */
	public static LinkedHashMap getModeMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ModeDefinition");
		LinkedHashMap modeMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("MODE_NAMES_ALL", tableNames, true);
		if(modeMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
			sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
			sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
			sql.addSortColumn( new SortColumn(Column.getColumn("ModeDefinition", "MODENAME"), true) );
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("ModeDefinition");
			modeMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				modeMap.put(row.get("MODEID"), row.get("MODENAME"));
			}
			CacheManager.getCacheRepository().addToCache("MODE_NAMES_ALL", modeMap, tableNames);
		}
		return modeMap;
	}

	/**
	 * Maps each ORG_ID to its organization NAME for organizations joined to SiteDefinition, cached
	 * under SITE_NAMES_ALL.
	 */
	public static LinkedHashMap getSiteMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
		// The cache entry is registered with both SDOrganization and SiteDefinition, because the
		// map depends on rows from both tables.
		LinkedHashMap siteMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("SITE_NAMES_ALL", tableNames, true);
		if(siteMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			// ORG_ID is paired with SITEID. Only SDOrganization rows are then read, so a site's
			// name is the NAME of its organization. No sort column is set, so map order follows
			// the result rows.
			sql.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("SDOrganization");
			siteMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				siteMap.put(row.get("ORG_ID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("SITE_NAMES_ALL", siteMap, tableNames);
		}
		return siteMap;
	}

	/**
	 * Resolves a mode id through getModeMap; an unknown id returns defaultValue.
	 */
	public static String getModeName(Long modeId, String defaultValue) throws Exception
	{
		LinkedHashMap modeMap = getModeMap();
		if(modeMap.containsKey(modeId)) {
			return (String)modeMap.get(modeId);
		}
		return defaultValue;
	}

	/**
	 * Resolves a site id through the cached getSiteMap; an unknown id returns defaultValue.
	 */
	public static String getSiteName(Long siteId, String defaultValue) throws Exception
	{
		LinkedHashMap siteMap = getSiteMap();
		if(siteMap.containsKey(siteId)) {
			return (String)siteMap.get(siteId);
		}
		return defaultValue;
	}
	/**
	 * Looks the id up in the map that WorkOrderUtil.groupDefinition returns; any caching of that
	 * map happens there.
	 */
	public static String getGroupName(Long groupId, String defaultValue) throws Exception
	{
		Map groupMap= WorkOrderUtil.getInstance().groupDefinition();
		if(groupMap.containsKey(groupId)) {
			return (String)groupMap.get(groupId);
		}
		return defaultValue;
	}
	/**
	 * Builds a LevelDefinition id-to-name map on first use and keeps it under LEVEL_NAMES_ALL as
	 * an unsorted HashMap. The map is read inline instead of being returned.
	 */
	public static String getLevelName(Long levelId, String defaultValue) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("LevelDefinition");
		HashMap modeMap = (HashMap)CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_ALL", tableNames, true);
		if(modeMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
			sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
			sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("LevelDefinition");
			modeMap = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				modeMap.put(row.get("LEVELID"), row.get("LEVELNAME"));
			}
			CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_ALL", modeMap, tableNames);
		}
		if(modeMap.containsKey(levelId)) {
			return (String)modeMap.get(levelId);
		}
		return defaultValue;
	}

	/**
	 * Reads the name from the table that WorkOrderUtil.statusDefinition builds for this statusId
	 * with false as the second argument; an id missing from that table returns defaultValue.
	 */
	public static String getStatusName(Long statusId, String defaultValue) throws Exception	{
      	List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");

		Hashtable statusMap = WorkOrderUtil.getInstance().statusDefinition(statusId, false);
		if(statusMap.containsKey(statusId)) {
			return (String)statusMap.get(statusId);
		}
		return defaultValue;
	}

	/**
	 * Returns STATUSID mapped to STATUSNAME through CacheUtil rather than CacheManager. Unlike
	 * most loaders here, it also reloads when the cached table is empty, so a Hashtable cached
	 * with no entries does not stick.
	 */
	public static Hashtable getAllStatusName() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		Hashtable statusHash = (Hashtable)CacheUtil.getFromCache("STATUS_NAMES_ALL", tableNames, true);
		if(statusHash == null || statusHash.isEmpty())
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("StatusDefinition");
			statusHash = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				statusHash.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			CacheUtil.addToCache("STATUS_NAMES_ALL", statusHash, tableNames);
		}
		return statusHash;
	}

	/**
	 * Returns STATUSID mapped to INTERNALNAME, cached under STATUS_INTERNALNAMES_ALL. Each row
	 * needs a non-null INTERNALNAME, because Hashtable rejects null values.
	 */
	public static Hashtable getAllStatusInternalNames() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		Hashtable statusMap = (Hashtable)CacheUtil.getFromCache("STATUS_INTERNALNAMES_ALL", tableNames, true);
		if(statusMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("StatusDefinition");
			statusMap = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				statusMap.put(row.get("STATUSID"), row.get("INTERNALNAME"));
			}
      // The internal name Onhold is shown as On Hold. The key stays and only its value changes, so
      // {4='Onhold'} becomes {4='On Hold'} before the map is cached.
      if(statusMap!=null && statusMap.size()>0)
      {
         for(Enumeration statusEnum = statusMap.keys();statusEnum.hasMoreElements();)
         {
            Object key = statusEnum.nextElement();
            String val = (String)statusMap.get(key);
            if(val!=null && val.equals("Onhold"))
            {
               statusMap.remove(key);
               statusMap.put(key,"On Hold");
            }
         }
       }
			CacheUtil.addToCache("STATUS_INTERNALNAMES_ALL", statusMap, tableNames);
		}
		return statusMap;
	}

	/**
	 * Resolves a status id through the cached internal-name table, so the result for the Onhold
	 * status is On Hold.
	 */
	public static String getStatusInternalName(Long statusId, String defaultValue) throws Exception
	{
		Hashtable statusMap = getAllStatusInternalNames();
		if(statusMap.containsKey(statusId)) 
		{
			return (String)statusMap.get(statusId);
		}
		return defaultValue;
	}


	/**
	 * Builds the reverse of getAllStatusInternalNames, with INTERNALNAME mapped to STATUSID, so
	 * callers can find a status id from its internal name.
	 */
	public static Hashtable getStatusNameIdMap() throws Exception
	{
		List tableNames = new ArrayList(1);
		tableNames.add("StatusDefinition");
		Hashtable statusMap = (Hashtable)CacheUtil.getFromCache("STATUS_NAMES_TO_ID", tableNames, true);
		if(statusMap == null)
		{
			statusMap = new Hashtable();
			SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
			sql.addSelectColumn(new Column("StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));

      sql.addSelectColumn(new Column("StatusDefinition", "INTERNALNAME"));
			
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("StatusDefinition");
			while (iter.hasNext()) {
				Row row = (Row)iter.next();

        // Keys are internal names, and Hashtable rejects null keys, so every StatusDefinition row
        // needs an INTERNALNAME. Two rows with the same internal name keep only the later row's
        // id.
        statusMap.put(row.get("INTERNALNAME"), row.get("STATUSID"));
			}
      // Renames the Onhold key to On Hold but keeps its id, so {'Onhold'=4} becomes {'On Hold'=4}.
      // This matches the value that getAllStatusInternalNames returns.
      if(statusMap!=null && statusMap.size()>0)
      {
         for(Enumeration statusEnum = statusMap.keys();statusEnum.hasMoreElements();)
         {
            String key = (String)statusEnum.nextElement();
            if("Onhold".equals(key))
            {
               Object val = statusMap.get(key);
               statusMap.remove(key);
               statusMap.put("On Hold",val);
            }
         }
       }

			CacheUtil.addToCache("STATUS_NAMES_TO_ID", statusMap, tableNames);
		}

		// Logs the whole map at FINE on every call, including cache hits.
		logger.log(Level.FINE,"STATUS_NAMES_TO_ID_MAP : {0}",statusMap);
		return statusMap;
	}
	
	/**
	 * Returns the statuses whose ISPENDING and STATUSSTOPCLOCK columns are tested against the two
	 * flags, leaving out the six built-in internal names. The query runs on every call and nothing
	 * is cached.
	 */
	public static HashMap getCustomStatusName(boolean isPending, boolean statusstopclock) throws Exception
	{
		HashMap statusHash = new HashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
		sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
		sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		Criteria c = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.valueOf(isPending),0);
		c = c.and(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.valueOf(statusstopclock),0));
		sql.setCriteria(c);
		DataObject dataObject= LookUpUtil.getPersistence().get(sql);
		Iterator iter = dataObject.getRows("StatusDefinition");
		while (iter.hasNext()) {
			Row row = (Row)iter.next();
			String internalStatusName=(String) row.get("INTERNALNAME");
			// Rows with a null INTERNALNAME are skipped. Only names outside Open, Onhold, Closed,
			// Resolved, Assigned and In Progress are kept, so a status with internal name Awaiting
			// Parts stays and Resolved is dropped.
			if(internalStatusName!=null)
				if(!(internalStatusName.equals("Open"))&&!(internalStatusName.equals("Onhold")) &&!(internalStatusName.equals("Closed"))&&!(internalStatusName.equals("Resolved"))&&!(internalStatusName.equals("Assigned"))&&!(internalStatusName.equals("In Progress")))
					statusHash.put(row.get("STATUSID"), row.get("STATUSNAME"));
		}
		return statusHash;
	}

	/**
	 * Publishes the custom statuses as CommonListForm entries under the request attribute
	 * CustomStatusNameList, for a selection list.
	 */
	public static void setCustomStatusNameList(HttpServletRequest request,boolean isPending, boolean statusstopclock) throws Exception
	{
		HashMap customStausNameList=getCustomStatusName(isPending, statusstopclock);
		ArrayList cuatomStatusArrayList = new ArrayList();
		CommonListForm f = new CommonListForm();
		// A placeholder entry with id "0" always comes first, even when no custom status exists,
		// so the list is never empty.
		f.setName("-- Select Status --");
		f.setId("0");
		cuatomStatusArrayList.add(f);
		// Entries after the placeholder follow HashMap iteration order, not name order. Keys are
		// cast to Long, which holds as long as STATUSID values are Longs.
		Iterator statusIt = customStausNameList.keySet().iterator();
		while (statusIt.hasNext()) 
		{
			Long key = (Long)statusIt.next();
			String name = (String)customStausNameList.get(key);
			f = new CommonListForm();
			f.setName(name);
			f.setId(key.toString()); // No I18N
			cuatomStatusArrayList.add(f);
		}
		request.setAttribute("CustomStatusNameList",cuatomStatusArrayList);

	}

	/**
	 * Loads PriorityDefinition ids and names into an unsorted HashMap cached under
	 * PRIORITY_NAMES_ALL, then resolves priorityId or returns defaultValue.
	 */
	public static String getPriorityName(Long priorityId, String defaultValue) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("PriorityDefinition");
		HashMap priorityMap = (HashMap)CacheManager.getCacheRepository().getFromCache("PRIORITY_NAMES_ALL", tableNames, true);
		if(priorityMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
			sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("PriorityDefinition");
			priorityMap = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				priorityMap.put(row.get("PRIORITYID"), row.get("PRIORITYNAME"));
			}
			CacheManager.getCacheRepository().addToCache("PRIORITY_NAMES_ALL", priorityMap, tableNames);
		}
		if(priorityMap.containsKey(priorityId)) {
			return (String)priorityMap.get(priorityId);
		}
		return defaultValue;
	}
	/**
	 * Caches a HashMap under URGENCY_NAMES_ALL. urgencyDefinition caches DataObjects under
	 * URGENCY_NAMES_true and URGENCY_NAMES_false, so the keys must stay distinct or the casts here
	 * fail.
	 */
	public static String getUrgencyName(Long urgencyId, String defaultValue) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("UrgencyDefinition");
		HashMap urgencyMap = (HashMap)CacheManager.getCacheRepository().getFromCache("URGENCY_NAMES_ALL", tableNames, true);
		if(urgencyMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UrgencyDefinition"));
			sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("UrgencyDefinition");
			urgencyMap = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				urgencyMap.put(row.get("URGENCYID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("URGENCY_NAMES_ALL", urgencyMap, tableNames);
		}
		if(urgencyMap.containsKey(urgencyId)) {
			return (String)urgencyMap.get(urgencyId);
		}
		return defaultValue;
	}

	/**
	 * Caches a HashMap under REQUESTTYPE_NAMES_ALL, which is separate from the REQUEST_TYPE_NAMES_
	 * DataObject keys used by requestTypeDefinition. Deleted types are included because no
	 * ISDELETED filter is applied.
	 */
	public static String getRequestTypeName(Long requestTypeId, String defaultValue) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("RequestTypeDefinition");
		HashMap reqTypeMap = (HashMap)CacheManager.getCacheRepository().getFromCache("REQUESTTYPE_NAMES_ALL", tableNames, true);
		if(reqTypeMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTypeDefinition"));
			sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("RequestTypeDefinition");
			reqTypeMap = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				reqTypeMap.put(row.get("REQUESTTYPEID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("REQUESTTYPE_NAMES_ALL", reqTypeMap, tableNames);
		}
		if(reqTypeMap.containsKey(requestTypeId)) {
			return (String)reqTypeMap.get(requestTypeId);
		}
		return defaultValue;
	}


	/**
	 * Asks ServiceDeskUtil for the name and returns defaultValue only when it comes back null.
	 */
	public static String getUserName(Long userId, String defaultValue) throws Exception
	{
		String userName = ServiceDeskUtil.getInstance().getUserName(userId);
		if(userName != null) {
            return userName;
        }
        return defaultValue;
    }

	/**
	 * Returns a constant true; no configuration is consulted.
	 */
	public static boolean isProblemManagementEnabled() 
	{ 
		return true;
	}
	
	/**
	 * Maps SUBCATEGORYID to the value of the given column, sorted by that column. Each column gets
	 * its own cache entry, so getSubCategoryMap("NAME") and getSubCategoryMap("CATEGORYID") are
	 * cached separately as SUB_CAT_NAME and SUB_CAT_CATEGORYID.
	 */
	public static LinkedHashMap getSubCategoryMap(String columnName) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("SubCategoryDefinition");
		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("SUB_CAT_"+columnName, tableNames, true);
		if(catMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
			sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", columnName));
			sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
			sql.addSortColumn( new SortColumn(Column.getColumn("SubCategoryDefinition", columnName), true) );
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("SubCategoryDefinition");
			catMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				catMap.put(row.get("SUBCATEGORYID"), row.get(columnName));
			}
			CacheManager.getCacheRepository().addToCache("SUB_CAT_"+columnName, catMap, tableNames);
		}
		return catMap;
	}

	public static String getSubCategoryName(Long subCategoryId, String defaultValue) throws Exception
	{
		LinkedHashMap catMap = getSubCategoryMap("NAME");
		if(catMap.containsKey(subCategoryId)) {
			return (String)catMap.get(subCategoryId);
		}
		return defaultValue;
	}

	/**
	 * Reads the parent category from the CATEGORYID column map. An unknown subcategory returns
	 * -1L, autoboxed to a Long, rather than null.
	 */
	public static Long getCategoryId(Long subCategoryId) throws Exception
	{
		LinkedHashMap catMap = getSubCategoryMap("CATEGORYID");
		if(catMap.containsKey(subCategoryId)) {
			return (Long)catMap.get(subCategoryId);
		}
		return -1L;
	}
	
	/**
	 * Works like getSubCategoryMap but for ItemDefinition, keyed by ITEMID, with one cache entry
	 * per column under ITEM_ plus the column name.
	 */
	public static LinkedHashMap getItemMap(String columnName) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ItemDefinition");
		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("ITEM_"+columnName, tableNames, true);
		if(catMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
			sql.addSelectColumn(Column.getColumn("ItemDefinition", columnName));
			sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
			sql.addSortColumn( new SortColumn(Column.getColumn("ItemDefinition", columnName), true) );
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("ItemDefinition");
			catMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				catMap.put(row.get("ITEMID"), row.get(columnName));
			}
			CacheManager.getCacheRepository().addToCache("ITEM_"+columnName, catMap, tableNames);
		}
		return catMap;
	}

	public static String getItemName(Long itemId, String defaultValue) throws Exception
	{
		LinkedHashMap catMap = getItemMap("NAME");
		if(catMap.containsKey(itemId)) {
			return (String)catMap.get(itemId);
		}
		return defaultValue;
	}
	/**
	 * Reads the item's SUBCATEGORYID from the cached column map, or -1L when the item is unknown.
	 */
	public static Long getSubCategoryId(Long itemId) throws Exception
	{
		LinkedHashMap catMap = getItemMap("SUBCATEGORYID");
		if(catMap.containsKey(itemId)) {
			return (Long)catMap.get(itemId);
		}
		return -1L;
	}
	
	/**
	 * Caches a name-sorted LinkedHashMap under IMPACT_NAMES_ORD. That key must stay distinct from
	 * the IMPACT_NAMES_true and IMPACT_NAMES_false entries that impactDefinition fills with
	 * DataObjects.
	 */
	public static LinkedHashMap getImpactMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ImpactDefinition");
		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("IMPACT_NAMES_ORD", tableNames, true);
		if(catMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
			sql.addSortColumn( new SortColumn(Column.getColumn("ImpactDefinition", "NAME"), true) );
			DataObject dataObject= LookUpUtil.getPersistence().get(sql);
			Iterator iter = dataObject.getRows("ImpactDefinition");
			catMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				catMap.put(row.get("IMPACTID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("IMPACT_NAMES_ORD", catMap, tableNames);
		}
		return catMap;
	}

	public static String getImpactName(Long impactId, String defaultValue) throws Exception
	{
		LinkedHashMap catMap = getImpactMap();
		if(catMap.containsKey(impactId)) {
			return (String)catMap.get(impactId);
		}
		return defaultValue;
	}
	
	/**
	 * Builds a script statement assigning the items of subcategory catId, sorted by name, to
	 * parent['SUBCAT_<catId>']. With catId "5" and rows (10,'Mouse') and (11,'Keyboard') the
	 * result is parent['SUBCAT_5'] = new Object({11:'Keyboard',10:'Mouse'});
	 */
	public static String getItemJS(String catId, String itemId) throws Exception
	{
		StringBuilder builder = new StringBuilder("parent['SUBCAT_"+escapeJSString(catId)+"'] = new Object({");
		// A null or blank catId skips the query and yields an empty object literal. A non-numeric
		// catId makes new Long throw NumberFormatException.
		if((catId!=null) && !(catId.trim().equals("")))
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
			sql.addSelectColumn(Column.getColumn("ItemDefinition","*"));
			Criteria crit = new Criteria(Column.getColumn("ItemDefinition","SUBCATEGORYID"),new Long(catId),0);
			Criteria isDeleted = new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.FALSE,0);
			crit=crit.and(isDeleted);	
			// The OR branch adds the row whose ITEMID is itemId when its ISDELETED is TRUE, so a
			// deleted item that is already chosen can still appear. A non-numeric itemId throws
			// NumberFormatException.
			if(itemId!=null && !itemId.equals("") )
			{
				Criteria isSubDel = new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.TRUE,0);
				Criteria isSubDel1 = new Criteria(Column.getColumn("ItemDefinition","ITEMID"),new Long(itemId),0);
				isSubDel=isSubDel.and(isSubDel1);
				crit=crit.or(isSubDel);
			
			}
			sql.setCriteria(crit);
			DataObject dataObj = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObj.getRows("ItemDefinition");
			LinkedHashMap itemMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row curRow = (Row)iter.next();
				Long key = (Long)curRow.get("ITEMID");
				String value = (String)curRow.get("NAME");
				itemMap.put(key, value);
			}
			// Sorts names with a TreeSet in natural String order, so uppercase sorts before
			// lowercase. Duplicate names collapse to one entry, and a null NAME would make the
			// TreeSet throw.
			List keys = new ArrayList(itemMap.keySet());
			List values = new ArrayList(itemMap.values());
			itemMap.clear();
			TreeSet sortedSet = new TreeSet(values);
			Object[] sortedArray = sortedSet.toArray();	
			for (int i=0; i<sortedArray.length;i++)	{
				// indexOf returns the first position of the name, so when two items share a name
				// only the id of the first one fetched is emitted.
				itemMap.put(keys.get(values.indexOf(sortedArray[i])), sortedArray[i]);
				builder.append(keys.get(values.indexOf(sortedArray[i])));
				builder.append(":'");
				String value = (String)sortedArray[i];
				value = escapeJSString(value);
				builder.append(value);
				builder.append("'");
				// Commas go only between entries, so the literal has no trailing comma; zero items
				// give new Object({}).
				if(i < sortedArray.length-1) {
					builder.append(",");
				}
			}
		}
		builder.append("});");
		return builder.toString();
	}
	
	/**
	 * Lists every category, because a null catID is passed on to WorkOrderUtil.categoryDefinition.
	 */
	public String getCategoryJS() throws Exception
	{
		return getCategoryJS(null);
	}

	/**
	 * Created on the first getInstance call and reused afterward; the check and assignment are not
	 * synchronized.
	 */
	private static SDUtil sdUtil = null;
	public static SDUtil getInstance() throws Exception
	{
		if(sdUtil == null) {
			sdUtil = new SDUtil();
		}
		return sdUtil;
	}

	/**
	 * Builds parent['CAT_LIST'] = new Object({...}) with category ids as property names and
	 * escaped names as single-quoted values, ordered by AlphabeticSortImpl. A map {3='Hardware'}
	 * gives parent['CAT_LIST'] = new Object({3:'Hardware'});
	 */
	public String getCategoryJS(Long catID) throws Exception
	{
		Hashtable catList = WorkOrderUtil.getInstance().categoryDefinition(catID);
		Enumeration enum1 = catList.keys();
		// The map is inverted to name mapped to id. Names that the comparator treats as equal
		// collapse into one entry, and the id enumerated later wins.
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		while(enum1.hasMoreElements()){
			Object temp = enum1.nextElement();
			String name = (String)catList.get(temp);
			tm.put(name, temp.toString());
		}

		// Both iterators walk the same TreeMap in its own order, so the nth name and the nth id
		// always come from the same entry.
		Iterator catIter = tm.keySet().iterator();
		Collection col = tm.values();
		Iterator catIter2 = col.iterator();
		StringBuilder builder = new StringBuilder("parent['CAT_LIST'] = new Object({");
		while(catIter.hasNext()) {
			String key = (String)catIter.next();
			String value = (String)catIter2.next();

			// Escape the name for use inside a single-quoted script string
			key = escapeJSString(key);
			builder.append(value);
			builder.append(":'");
			builder.append(key);
			builder.append("'");
			if(catIter.hasNext()) {
				builder.append(",");
			}
		}
		builder.append("});");
		return builder.toString();
	}

	/**
	 * Same construction as getItemJS, but over SubCategoryDefinition rows of category catId,
	 * assigned to parent['CAT_<catId>']. When subCatId is given, that deleted subcategory is also
	 * included.
	 */
	public static String getSubCategoryJS(String catId, String subCatId) throws Exception
	{
		StringBuilder builder = new StringBuilder("parent['CAT_"+escapeJSString(catId)+"'] = new Object({");
		if((catId!=null) && !(catId.trim().equals("")))
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
			sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));
			Criteria crit = new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"),new Long(catId),0);
			Criteria isDeleted = new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.FALSE,0);
			crit=crit.and(isDeleted);	
			if(subCatId!=null && !subCatId.equals("") )
			{
				Criteria isSubDel = new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.TRUE,0);
				Criteria isSubDel1 = new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),new Long(subCatId),0);
				isSubDel=isSubDel.and(isSubDel1);
				crit=crit.or(isSubDel);
			
			}
			sql.setCriteria(crit);
			DataObject dataObj = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObj.getRows("SubCategoryDefinition");
			LinkedHashMap scMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row curRow = (Row)iter.next();
				Long key = (Long)curRow.get("SUBCATEGORYID");
				String value = (String)curRow.get("NAME");
				scMap.put(key, value);
			}
			List keys = new ArrayList(scMap.keySet());
			List values = new ArrayList(scMap.values());
			scMap.clear();
			TreeSet sortedSet = new TreeSet(values);
			Object[] sortedArray = sortedSet.toArray();	
			for (int i=0; i<sortedArray.length;i++) {
				scMap.put(keys.get(values.indexOf(sortedArray[i])), sortedArray[i]);
				builder.append(keys.get(values.indexOf(sortedArray[i])));
				builder.append(":'");
				String value = (String)sortedArray[i];

				// Escape the name for use inside a single-quoted script string
				value = escapeJSString(value);
				builder.append(value);
				builder.append("'");
				if(i < sortedArray.length-1) {
					builder.append(",");
				}
			}
		}
		builder.append("});");
		return builder.toString();
	}

	private static String escapeJSString(String value)
	{
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Maps USER_ID to FIRST_NAME, in first-name order, for users reached through the joins from
	 * AaaUser via SDUser and PortalUsers to PortalTechnicians. The map is cached under TECH_NAMES
	 * and registered only with AaaUser.
	 */
	public static LinkedHashMap getTechMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");
		LinkedHashMap userMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("TECH_NAMES", tableNames, true);
		if(userMap == null)
		{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sql.addSortColumn( new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            sql.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
            sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"}, new String[]{"ID"}, 2));
            // Only PortalUsers rows with STATUS ACTIVE are considered, so a deactivated
            // technician's name falls back to the caller's default in getTechName.
            sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0));
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("AaaUser");
			userMap = new LinkedHashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				userMap.put(row.get("USER_ID"), row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("TECH_NAMES", userMap, tableNames);

		}
		return userMap;
	}

	public static String getTechName(Long userId, String defaultValue) throws Exception
	{
		LinkedHashMap userMap = getTechMap();
		if(userMap.containsKey(userId)) {
			return (String)userMap.get(userId);
		}
		return defaultValue;
	}
        /**
         * Returns the WEEKDAY strings of DaysOfOperation rows whose ISWORKING is FALSE. The query
         * runs on every call and nothing is cached.
         */
        public static ArrayList getNonWorkingDays() throws Exception
	{
		SelectQueryImpl weekEndSql = new SelectQueryImpl(Table.getTable("DaysOfOperation"));
		weekEndSql.addSelectColumn(Column.getColumn("DaysOfOperation","*"));
		Criteria weekEndCrit = new Criteria(Column.getColumn("DaysOfOperation","ISWORKING"),Boolean.FALSE,0);
		weekEndSql.setCriteria(weekEndCrit);
		DataObject weekEndDO = DataAccessUtil.getInstance().get(weekEndSql);
		ArrayList weekEndList = new ArrayList();
		Iterator iter = weekEndDO.getRows("DaysOfOperation");
		while(iter.hasNext())
		{
			Row weenEnd = (Row)iter.next();
			weekEndList.add((String)weenEnd.get("WEEKDAY"));
		}
		return weekEndList;
	}
    
	/**
	 * Passes -1, so holidays are loaded with a null site.
	 */
	public static ArrayList getHolidays() throws Exception
		{
			return getHolidays(new Long("-1"));
		}
    /**
     * siteID must not be null, because longValue is called on it before any other check.
     */
    public static ArrayList getHolidays(Long siteID) throws Exception
	{
    	// -2, -1 and 0 mean no particular site
    	if((siteID.longValue() == -2L ) || (siteID.longValue() == -1L) || (siteID.longValue() == 0L))
		{
			siteID = null;
		}
		DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteID);
    	ArrayList holidayList = new ArrayList();
    	Iterator holIter = holidayDO.getRows("HolidayDefinition");
    	while(holIter.hasNext())
    	{

    		Row holRow = (Row)holIter.next();
    		// Turns the java.sql.Date into its yyyy-MM-dd text and parses it with a US-locale
    		// formatter. The result is midnight of that day in the JVM default time zone, and each
    		// holiday is returned as a GregorianCalendar.
    		String format = ((Date)holRow.get("HOLIDAYDATE")).toString();
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US ); // No I18N
			java.util.Date dateObj = sdf.parse(format);

			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTime(dateObj);
	
			holidayList.add(gcal);
         }
    	
    	return holidayList;
	}

        /**
         * Returns the HolidayDefinition rows whose HOLIDAYDATE is tested against java.sql.Date
         * values built from the two epoch-millisecond bounds. The query runs on every call and
         * nothing is cached.
         */
        public static  DataObject getHolidaysDO(long startTime, long endTime) throws Exception
		{
			SelectQueryImpl holidaySql = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
	        	holidaySql.addSelectColumn(Column.getColumn("HolidayDefinition", "*"));
	        	Criteria startCriteria = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), new Date(startTime), 4);
	        	Criteria endCriteria = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), new Date(endTime), 6);
	        	holidaySql.setCriteria((startCriteria).and(endCriteria));
			DataObject holidayDO = DataAccessUtil.getInstance().get(holidaySql);
			return holidayDO;

		}

	public static Hashtable serviceDefinition() throws Exception
	{
		return serviceDefinition(null);
	}
	public static Hashtable serviceDefinition(Long serviceID) throws Exception
	{
		return serviceDefinition(serviceID, false);
	}

	/**
	 * Returns SERVICEID mapped to NAME. Without selectAll, rows whose ISDELETED is not FALSE are
	 * left out. Each selectAll value has its own cache entry, SERVICE_NAMES_true or
	 * SERVICE_NAMES_false.
	 */
	public static Hashtable serviceDefinition(Long serviceID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ServiceDefinition");
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SERVICE_NAMES_"+selectAll, tableNames, true);
		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ServiceDefinition");
			hash = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				hash.put(row.get("SERVICEID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("SERVICE_NAMES_"+selectAll, hash, tableNames);
		}
		// When serviceID is given, the result is always passed through
		// WorkOrderUtil.getDeletedDefinition with this table, its id and name columns and the id,
		// even when the id is already in the map. The other definition methods make this call only
		// when the id is missing.
		if(serviceID!=null)
		{  
			hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash ,"ServiceDefinition","SERVICEID","NAME",serviceID);

		}
		return hash;
 }

	public static Hashtable stageDefinition() throws Exception
	{
		return stageDefinition(null);
	}
	public static Hashtable stageDefinition(Long stageID) throws Exception
	{
		return stageDefinition(stageID, false);
	}

	/**
	 * Same as serviceDefinition for StageDefinition, using cache keys STAGE_NAMES_true and
	 * STAGE_NAMES_false. getDeletedDefinition runs whenever stageID is non-null.
	 */
	public static Hashtable stageDefinition(Long stageID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("STAGE_NAMES_"+selectAll, tableNames, true);
		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "STAGEID"));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("StageDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("StageDefinition");
			hash = new Hashtable();
			 while (iter.hasNext()) {
				Row row = (Row)iter.next();
				hash.put(row.get("STAGEID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("STAGE_NAMES_"+selectAll, hash, tableNames);
		}
		if(stageID!=null)
		{
			hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"StageDefinition","STAGEID","NAME",stageID);

		}
    	return hash;
	}

	public static Hashtable requestTypeDefinition() throws Exception
	{
		return requestTypeDefinition(null);
	}
	public static Hashtable requestTypeDefinition(Long typeID) throws Exception
	{
		return requestTypeDefinition(typeID, false);
	}
	
	/**
	 * Caches the raw DataObject, which includes translation columns, rather than a finished map.
	 * The name column is chosen again on every call, so one cache entry serves callers with and
	 * without the request-form context.
	 */
	public static Hashtable requestTypeDefinition(Long typeID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("RequestTypeDefinition");
		DataObject dataObject = (DataObject)CacheManager.getCacheRepository().getFromCache("REQUEST_TYPE_NAMES_"+selectAll, tableNames, true);
		Entity requestType = Entity.getByName("request_type");
		if(dataObject == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTypeDefinition"));
			sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
			sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));
			sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(requestType));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("RequestTypeDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			dataObject= DataAccessUtil.getInstance().get(sql); 
			CacheManager.getCacheRepository().addToCache("REQUEST_TYPE_NAMES_"+selectAll, dataObject, tableNames);
		}
		Iterator iter = dataObject.getRows("RequestTypeDefinition");
		Hashtable hash = new Hashtable();
		 while (iter.hasNext()) {
			Row row = (Row)iter.next();
			String baseEntityName = null;
			// When the thread-local APIContext holds isFromRequestForm, translations are looked up
			// with the request base entity. Otherwise a null base entity is passed.
			if(APIContext.getThreadLocal().get("isFromRequestForm") != null) {
				baseEntityName = "request"; // No I18N
			}
			String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,requestType,EntityFields.getFieldByName(requestType,"name")).getColumnName());
			hash.put(row.get("REQUESTTYPEID"), value);
		}
		// getDeletedDefinition is consulted only when typeID is absent from the built map.
		if(typeID!=null)
		{
	                if(hash.get(typeID) == null) {
	      		  hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"RequestTypeDefinition","REQUESTTYPEID","NAME",typeID);
	      	    }

		}

		return hash;
	}

	public static Hashtable urgencyDefinition() throws Exception
	{
		return urgencyDefinition(null);
	}
	public static Hashtable urgencyDefinition(Long urgencyID) throws Exception
	{
		return urgencyDefinition(urgencyID, false);
	}

	/**
	 * Builds the urgency map the same way as requestTypeDefinition: it caches the DataObject under
	 * URGENCY_NAMES_ plus selectAll, picks the translated name column per call, and consults
	 * getDeletedDefinition only for a missing urgencyID.
	 */
	public static Hashtable urgencyDefinition(Long urgencyID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("UrgencyDefinition");
		DataObject dataObject = (DataObject)CacheManager.getCacheRepository().getFromCache("URGENCY_NAMES_"+selectAll, tableNames, true);
		Entity urgency = Entity.getByName("urgency");
		if(dataObject == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UrgencyDefinition"));
			sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
			sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));
			sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(urgency));

			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("UrgencyDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			dataObject= DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("URGENCY_NAMES_"+selectAll, dataObject, tableNames);
		}
		Iterator iter = dataObject.getRows("UrgencyDefinition");
		Hashtable hash = new Hashtable();
		 while (iter.hasNext()) {
			Row row = (Row)iter.next();
			String baseEntityName = null;
			if(APIContext.getThreadLocal().get("isFromRequestForm") != null) {
				baseEntityName = "request";  // No I18N
			}
			String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,urgency,EntityFields.getFieldByName(urgency,"name")).getColumnName());

			hash.put(row.get("URGENCYID"), value);
		}
		if(urgencyID!=null)
		{
      if(hash.get(urgencyID) == null){
        hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"UrgencyDefinition","URGENCYID","NAME",urgencyID);
      }
		}

		return hash;
	}

	public static Hashtable impactDefinition() throws Exception
	{
		return impactDefinition(null);
	}
	public static Hashtable impactDefinition(Long impactID) throws Exception
	{
		return impactDefinition(impactID, false);
	}

	/**
	 * Same flow as urgencyDefinition for ImpactDefinition, under IMPACT_NAMES_true or
	 * IMPACT_NAMES_false.
	 */
	public static Hashtable impactDefinition(Long impactID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ImpactDefinition");
		DataObject dataObject = (DataObject)CacheManager.getCacheRepository().getFromCache("IMPACT_NAMES_"+selectAll, tableNames, true);
		Entity impact = Entity.getByName("impact");
		if(dataObject == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
			sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(impact));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("ImpactDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			dataObject= DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("IMPACT_NAMES_"+selectAll, dataObject, tableNames);
		}
		Iterator iter = dataObject.getRows("ImpactDefinition");
		Hashtable hash = new Hashtable();
		 while (iter.hasNext()) {
			Row row = (Row)iter.next();
			String baseEntityName = null;
			
			if(APIContext.getThreadLocal().get("isFromRequestForm") != null) {
				baseEntityName = "request"; // No I18N
			}
			String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,impact,EntityFields.getFieldByName(impact,"name")).getColumnName());
			hash.put(row.get("IMPACTID"), value);
		}
		if(impactID!=null)
		{
      if(hash.get(impactID) == null){
        hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"ImpactDefinition","IMPACTID","NAME",impactID);
      }

		}
    	return hash;
	}
	public static Hashtable componentDefinition() throws Exception{
		return componentDefinition(null);
	}
	public static Hashtable componentDefinition(Long componentID) throws Exception{
		return componentDefinition(componentID,false);
	}

	/**
	 * Caches the finished COMPONENTID to COMPONENTNAME map under COMPONENT_NAMES_ plus selectAll,
	 * with no translation step. A component missing from the map is looked up through
	 * getDeletedDefinition.
	 */
	public static Hashtable componentDefinition(Long componentID, boolean selectAll) throws Exception{
	    List tableNames = new ArrayList();
		tableNames.add("ComponentDefinition");
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("COMPONENT_NAMES_"+selectAll, tableNames, true);
		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ComponentDefinition");
			hash = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				hash.put(row.get("COMPONENTID"), row.get("COMPONENTNAME"));
			}
			CacheManager.getCacheRepository().addToCache("COMPONENT_NAMES_"+selectAll, hash, tableNames);
		}
		if(componentID!=null)
		{
      if(hash.get(componentID) == null)
			  hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"ComponentDefinition","COMPONENTID","COMPONENTNAME",componentID);
		}
		// Logs the whole map at INFO on every call, including cache hits.
		logger.log(Level.INFO, " ComponentDefinition : {0}", hash);
		return hash;
	}

	/*
	 * Set: default time format for the system
	 */

	public static void setDefaultTimeFormat( String format) throws Exception
	{
		// Updates the existing GlobalConfig TIME_FORMAT row. getRow must find that row, since a
		// missing row leaves globalRow null and set throws.
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TIME_FORMAT", 0);
        	DataObject formatDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
		Row globalRow=formatDO.getRow("GlobalConfig");
		globalRow.set("CATEGORY","DATE_TIME_FORMAT");
		globalRow.set("PARAMETER","TIME_FORMAT");
		globalRow.set("PARAMVALUE",format);
		formatDO.updateRow(globalRow);
		ResourcesUtil.getInstance().update(formatDO);
		ArrayList tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		// The cache is refreshed only after ResourcesUtil.update returns, so a failed update
		// throws before the cached TIME_FORMAT changes, and getDefaultTimeFormat then sees the new
		// value without a query.
		CacheManager.getCacheRepository().addToCache("TIME_FORMAT", format, tableNames);
	}

	/*
	 * Get: default time format for the system
	 */

	public static String getDefaultTimeFormat() throws Exception
	{
      // Reads TIME_FORMAT from the cache by key alone, and on a miss loads PARAMVALUE of the
      // GlobalConfig TIME_FORMAT row and caches it. If that row is missing, formatRow is null and
      // the read throws.
      String timeFormat = (String) CacheManager.getCacheRepository().getFromCache("TIME_FORMAT");
	  if( timeFormat == null) {
    	  Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TIME_FORMAT",0);
    	  DataObject formatDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
	  	  Row formatRow=formatDO.getRow("GlobalConfig");
	  	  timeFormat = (String) formatRow.get("PARAMVALUE");
		  
		  ArrayList tableNames = new ArrayList();
		  tableNames.add("GlobalConfig");
		  CacheManager.getCacheRepository().addToCache("TIME_FORMAT", timeFormat, tableNames);
		}
		return timeFormat;
	}

	/*
	 * Set: default date format for the system
	 */

	public static void setDefaultDateFormat( String format) throws Exception
	{
		// Same steps as setDefaultTimeFormat for the DATE_FORMAT row and cache key: the row must
		// already exist, and the cache is refreshed only after the update succeeds.
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATE_FORMAT", 0);
        	DataObject formatDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
		Row globalRow=formatDO.getRow("GlobalConfig");
		globalRow.set("CATEGORY","DATE_TIME_FORMAT");
		globalRow.set("PARAMETER","DATE_FORMAT");
		globalRow.set("PARAMVALUE",format);
		formatDO.updateRow(globalRow);
		ResourcesUtil.getInstance().update(formatDO);
		ArrayList tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		CacheManager.getCacheRepository().addToCache("DATE_FORMAT", format, tableNames);
	}

	/*
	 * Get: default date format for the system
	 */

	public static String getDefaultDateFormat() throws Exception
	{
      // Same lookup as getDefaultTimeFormat, using the DATE_FORMAT key and GlobalConfig row.
      String dateFormat = (String) CacheManager.getCacheRepository().getFromCache("DATE_FORMAT");
	  if( dateFormat == null)
	  {
    	  Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATE_FORMAT",0);
    	  DataObject formatDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
	  	  Row formatRow=formatDO.getRow("GlobalConfig");
	  	  dateFormat = (String) formatRow.get("PARAMVALUE");
		  ArrayList tableNames = new ArrayList();
		  tableNames.add("GlobalConfig");
		  CacheManager.getCacheRepository().addToCache("DATE_FORMAT", dateFormat, tableNames);
		}
		return dateFormat;
	}

	/*
	 * Set: set the time format for a user
	 */

	public static void setTimeFormatForUser( Long accountId, String format) throws Exception
	{
		// Stores the format as the user's TIME_FORMAT personalization preference. It does not
		// touch the system-wide TIME_FORMAT cache entry.
		UserPersonalizationAPI.setUserPreference("TIME_FORMAT",accountId, format);
	}

	/*
	 * Get: get the time format for a user
	 */

	public static String getTimeFormatForUser( Long accountId) throws Exception
	{
		ServiceDeskUtil.getInstance();
		return ServiceDeskUtil.getTimeFormatForUser(accountId);
	}

	/*
	 * Set: set the date format for a user
	 */

	public static void setDateFormatForUser( Long accountId, String format) throws Exception
	{
		UserPersonalizationAPI.setUserPreference("DATE_FORMAT",accountId, format);
	}

	/*
	 * Get: get the date format for a user
	 */

	public static String getDateFormatForUser( Long accountId) throws Exception
	{
		ServiceDeskUtil.getInstance();
		return ServiceDeskUtil.getDateFormatForUser(accountId);
	}

	/*
	 * Get: get the long time as a string.
	 */

	public static String getTimeAsString( Long time, String defaultValue) throws Exception
	{
		// Formats for the current user's id from HdServiceDeskUtil. Null or 0 returns defaultValue
		// here; a negative time such as -5 passes this check and is then turned away by the
		// overload below.
		if(time==null || time.longValue()==0){
			return defaultValue;
		}
		return getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), time, defaultValue);
	}

	/*
	 * Get: get the long time as a string for a particular given user.
	 */

	public static String getTimeAsString(Long accountId, Long time, String defaultValue) throws Exception
	{
		// Null, 0 and negative times all return defaultValue before ServiceDeskUtil is called.
		if(time==null || time <=0){
			return defaultValue;
		}
		return ServiceDeskUtil.getTimeAsString(accountId, time, defaultValue);
	}

	/*
	 * Get: get the long date as a string. Return the defaultValue is the time it 0.
	 */

	public static String getDateAsString(Long accountId, Long time, String defaultValue) throws Exception
	{
            // Passes applyTimeZone as false.
            return getDateAsString(accountId, time, defaultValue, Boolean.valueOf(false));
    }

    public static String getDateAsString(Long accountId, Long time, String defaultValue, Boolean applyTimeZone) throws Exception
    {
            // Only null and 0 return defaultValue here. Negative times are still passed to
            // ServiceDeskUtil, unlike in getTimeAsString.
            if(time==null || time.longValue()==0){
			return  defaultValue;
		}
            return ServiceDeskUtil.getDateAsString(accountId, time, defaultValue,applyTimeZone);
    }
    /*
	 * Get: get the date string as long for the current user.
	 */

	public static Long getDateStringAsLong(String dateStr,String dateFormat) throws Exception
	{
		// Parses using the current user's id from HdServiceDeskUtil; the overload below takes an
		// explicit account.
		return ServiceDeskUtil.getDateStringAsLong(HdServiceDeskUtil.getInstance().getUserId(),dateStr, dateFormat);
	}

	/*
	 * Get: get the date string as long for a particular given user.
	 */

	public static Long getDateStringAsLong(Long accountId,String dateStr,String dateFormat) throws Exception
	{
		return ServiceDeskUtil.getDateStringAsLong(accountId,dateStr, dateFormat);
	}
	public static Long getStageID(String name) throws Exception
	{
		// Searches only stages that are not deleted and compares names case-sensitively. When
		// several stages share the name, the first key in Hashtable enumeration order is returned,
		// and null means no match. name must not be null, because Hashtable.containsValue throws
		// on null.
		Hashtable stageDef = stageDefinition();
		if(stageDef.containsValue(name)) {
			Set stageIDs=stageDef.keySet();
			Iterator stageItr=stageIDs.iterator();
			while(stageItr.hasNext())
			{
				Long stageKey=(Long)stageItr.next();
				String stageName=(String)stageDef.get(stageKey);
				if(stageName.equals(name)) {
					return stageKey;
				}
			}
		}
		return null;
	}

	/* Retrieves all the SubCategory Deatils from the database.
	* return ArrayList
	*/
	public ArrayList getAllSubCategoryDetails(Long subCatID) throws Exception
	{
		// Reads every SubCategoryDefinition row on each call, without a cache, and returns
		// [SUBCATEGORYID, NAME, CATEGORYID] lists ordered by AlphabeticSortImpl on NAME.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
		DataObject dataObject= DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("SubCategoryDefinition");
		Hashtable hash = new Hashtable();
		while (iter.hasNext()) {
		Row row = (Row)iter.next();	
		// ISDELETED is unboxed, so it must be non-null. A deleted row is kept only when its
		// SUBCATEGORYID equals subCatID, so with subCatID 12 a deleted subcategory 12 stays and
		// other deleted ones are dropped.
		boolean isDeleted = (Boolean)row.get("ISDELETED");
				if(isDeleted){
				Long id =  (Long)row.get("SUBCATEGORYID");
				if(subCatID!=null && subCatID.compareTo(id)==0){
				     hash.put(row.get("SUBCATEGORYID"), row);
				}
			    }
			    else{
			     hash.put(row.get("SUBCATEGORYID"),row);
			    }
			}
			Enumeration enum1 = hash.keys();
			// Rows are keyed by name, so subcategories whose names compare equal collapse into
			// one, and the row put last wins.
			TreeMap tm = new TreeMap(new AlphabeticSortImpl());
			while(enum1.hasMoreElements()){
				Object temp = enum1.nextElement();
				Row row = (Row)hash.get(temp);
				String name = (String)row.get("NAME");
				tm.put(name, row);
			}
			Set set = tm.keySet();
			Collection col = tm.values();
			ArrayList arrayList = new ArrayList();
			Iterator it = set.iterator();
			Iterator it2 = col.iterator();
			// it only advances in step with it2; each triple is read from the Row value.
			while(it.hasNext()){
				it.next();
				Row row = (Row)it2.next();
				ArrayList list = new ArrayList();
				list.add(row.get("SUBCATEGORYID"));
				list.add(row.get("NAME"));
				list.add(row.get("CATEGORYID"));
				arrayList.add(list);
			}
		return arrayList;
	}
	
	
	/* Retrieves all the Item Details from the database.
	* return ArrayList
	*/
	public ArrayList getAllItemDetails(Long subCatID) throws Exception
	{
		// Same steps as getAllSubCategoryDetails over ItemDefinition, returning [ITEMID, NAME,
		// SUBCATEGORYID] lists.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
		sql.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
		DataObject dataObject= DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("ItemDefinition");
		Hashtable hash = new Hashtable();
		while (iter.hasNext()) {
		Row row = (Row)iter.next();	
		// Here the deleted row kept is the one whose ITEMID equals the subCatID argument.
		boolean isDeleted = (Boolean)row.get("ISDELETED");
				if(isDeleted){
				Long id =  (Long)row.get("ITEMID");
				if(subCatID!=null && subCatID.compareTo(id)==0){
				     hash.put(row.get("ITEMID"), row);
				}
			    }
			    else{
			     hash.put(row.get("ITEMID"),row);
			    }
			}
			Enumeration enum1 = hash.keys();
			TreeMap tm = new TreeMap(new AlphabeticSortImpl());
			while(enum1.hasMoreElements()){
				Object temp = enum1.nextElement();
				Row row = (Row)hash.get(temp);
				String name = (String)row.get("NAME");
				tm.put(name, row);
			}
			Set set = tm.keySet();
			Collection col = tm.values();
			ArrayList arrayList = new ArrayList();
			Iterator it = set.iterator();
			Iterator it2 = col.iterator();
			while(it.hasNext()){
				it.next();
				Row row = (Row)it2.next();
				ArrayList list = new ArrayList();
				list.add(row.get("ITEMID"));
				list.add(row.get("NAME"));
				list.add(row.get("SUBCATEGORYID"));
				arrayList.add(list);
			}
		return arrayList;
	}

	
	/**
	 * Gets the key for the value passed, compared ignoring case
	 */
	public Object getKeyForValue(Hashtable hash,String value)
	{
		// Returns the first key, in Hashtable enumeration order, whose value equals value ignoring
		// case. Returns null when nothing matches, when the table is null or empty, or when value
		// is null. Every value must be a String or the cast throws.
		Object key = null;
		if(hash!=null && !hash.isEmpty()){
			Enumeration enu = hash.keys();
			while(enu.hasMoreElements()){
				Object tempKey = enu.nextElement();
				String hashValue = (String)hash.get(tempKey);
				if(hashValue!=null && hashValue.equalsIgnoreCase(value)){
					key = tempKey;
					break;
				}
			}
		}
		return key;
	}


	/*
	 * Counts the non-deleted sites used for copying custom field values to queues
	 */
	public Integer getCopyCustomSitesCount() throws Exception
	{
		// The count is cached under COPYCUSTOMSITECOUNT_FOR_QUEUES and registered with
		// SiteDefinition and SiteConfigSettings. On a miss it counts SiteDefinition rows whose
		// ISDELETED is tested against false.
		Integer copyCustomSitesCount = (Integer) CacheUtil.getFromCache("COPYCUSTOMSITECOUNT_FOR_QUEUES");
		if( copyCustomSitesCount == null){
			Set pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
          SelectQueryImpl sql    = new SelectQueryImpl(Table.getTable("SiteDefinition"));
          Column siteCountColumn = Column.getColumn("SiteDefinition", "SITEID", "sitecount").count();
          sql.addSelectColumn(siteCountColumn);
          Criteria criteria2 = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),Boolean.valueOf(false),0);
          // The SITEID criterion built from getPureReferedSitesDC is added only when
          // getPureReferedSites returns a non-empty map for the argument 4.
          if(!pureReferedSite.isEmpty()){
              criteria2 = criteria2.and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),ServiceDeskUtil.getInstance().getPureReferedSitesDC(Integer.valueOf(4)),9));
          }
          sql.setCriteria(criteria2);
           CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
			// The count query returns a single cell, read at row 0, column 0 and cast to Integer.
			copyCustomSitesCount = (Integer)impl.getValueAt(0,0);
			ArrayList tableNames = new ArrayList();
		  	tableNames.add("SiteDefinition");
			tableNames.add("SiteConfigSettings");
			CacheUtil.addToCache("COPYCUSTOMSITECOUNT_FOR_QUEUES", copyCustomSitesCount,tableNames);
		}
		
		return copyCustomSitesCount;
	}
	
	/*
	 * Counts the queues of the sites used for copying custom field values
	 */
	public Integer getTechQueueCountForCopyCustomSites() throws Exception{
		// Counts QueueDefinition rows joined to SiteDefinition, caching the result under
		// TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES and registering it with the queue, site and
		// site-config tables.
		Integer grpcnt = (Integer) CacheUtil.getFromCache("TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES");
		if( grpcnt == null){
			Set pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
			SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			Join j1 = new Join("QueueDefinition", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
			Column queueCountColumn = Column.getColumn("QueueDefinition", "QUEUEID", "queuecount").count();
			// ISDELETED is tested against false or null, so queues whose joined site has no
			// ISDELETED value are also counted.
			Criteria criteria1 = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),Boolean.valueOf(false),0);
			Criteria criteria2 = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),null,0);
			criteria1 = criteria1.or(criteria2);
			sql1.addSelectColumn(queueCountColumn);
			// When pure referred sites exist, queue SITEID must test against their set or be null,
			// and this is ANDed with the deletion check.
			if(!pureReferedSite.isEmpty()){
				Criteria criteria3 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),ServiceDeskUtil.getInstance().getPureReferedSitesDC(Integer.valueOf(4)),9);
				criteria3 = criteria3.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,0));//No I18N
				criteria1 = criteria1.and(criteria3);
			}
			sql1.addJoin(j1);
			sql1.setCriteria(criteria1);
			CVTableModelImpl impl1 = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql1);
			grpcnt = (Integer)impl1.getValueAt(0,0);
			ArrayList tableNames = new ArrayList();
		  	tableNames.add("QueueDefinition");
			tableNames.add("SiteDefinition");
			tableNames.add("SiteConfigSettings");
			CacheUtil.addToCache("TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES", grpcnt,tableNames);
		}
		return grpcnt;
	}
	

	/**
	 * Returns the group count configured for site based filtering, never less than 2500.
	 */
	public Integer getConfiguredGroupCountForSiteBasedFiltering() {
		// Starts from 2500 and reads PERFORMANCE / GROUP_COUNT_FOR_SITE_BASED_FILTERING from the
		// cached GlobalConfig DataObject.
		Integer showCount = new Integer(2500);
		
		try{
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"PERFORMANCE",0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"GROUP_COUNT_FOR_SITE_BASED_FILTERING",0);
			c1 = c1.and(c2);
			
			DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			
			String value = (String)globaConfigDO.getValue("GlobalConfig","PARAMVALUE",c1);
			
		    // Values below 2500 are raised to 2500: "1000" gives 2500 and "4000" gives 4000. A
		    // non-numeric value throws before showCount is reassigned, so the catch block logs it
		    // and 2500 is returned.
		    if (value != null && !"".equals(value)) {
		    	showCount = new Integer(value);
		    	if(showCount.intValue() < 2500){
		    		showCount = new Integer(2500);
		    	}
		    }
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception when getting the PERFORMANCE - GROUP_COUNT_FOR_SITE_BASED_FILTERING from Globalconfig table - "+e.getMessage());
			e.printStackTrace();
		}
		
		return showCount;
	}
	
	/**
	 * Gets the key for the value passed, compared ignoring case
	 */
	public Object getKeyForValueFromMap(Map hash,String value)
	{
		// Same case-insensitive first match as getKeyForValue, but over any Map in its keySet
		// order. A LinkedHashMap from the getters above is searched in name order.
		Object key = null;
		if(hash!=null && !hash.isEmpty()){
			Iterator itr = hash.keySet().iterator();
			while(itr.hasNext()){
				Object tempKey = itr.next();
				String hashValue = (String)hash.get(tempKey);
				if(hashValue!=null && hashValue.equalsIgnoreCase(value)){
					key = tempKey;
					break;
				}
			}
		}
		return key;
	}
	
	public boolean isSchedulerEnabled() {
		// The scheduler counts as enabled unless PERFORMANCE / SCHEDULER_ENABLED is the text false
		// in any letter case. A missing row, any other value, or an exception all give true.
		boolean schedulerEnabled = true;
		
		try {
			Criteria c1 = new Criteria(Column.getColumn(
					"GlobalConfig", "CATEGORY"), "PERFORMANCE",
					0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), "SCHEDULER_ENABLED", 0);
			c1 = c1.and(c2);

			DataObject globaConfigDO = ServiceDeskUtil.getInstance()
					.getGlobalConfigCache();

			String temp=null;
			Object obj = globaConfigDO.getValue("GlobalConfig","PARAMVALUE",c1);
			if(obj != null) {
				temp = obj.toString();
			}
			
			// Writing equalsIgnoreCase on the constant handles a null temp, so a missing parameter
			// leaves schedulerEnabled true.
			if("false".equalsIgnoreCase(temp)) {//No I18N
				schedulerEnabled=false;
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception when checking if scheduler is disabled - "+e.getMessage());
			e.printStackTrace();
		}
		logger.log(Level.INFO,"isSchedulerEnabled - method return - "+schedulerEnabled);
		return schedulerEnabled;
		
	}
		
	public static HashMap deletedServiceDefinition() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ServiceDefinition");
		// Returns SERVICEID mapped to NAME for services whose ISDELETED is tested against TRUE,
		// cached as a HashMap under SERVICE_NAMES_DELETED. That key must stay apart from the
		// Hashtable keys used by serviceDefinition.
		HashMap hash = (HashMap)CacheManager.getCacheRepository().getFromCache("SERVICE_NAMES_DELETED", tableNames, true);
		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
			
			sql.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.TRUE, 0));
			
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ServiceDefinition");
			hash = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				hash.put(row.get("SERVICEID"), row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("SERVICE_NAMES_DELETED", hash, tableNames);
		}
		
		return hash;
}
	
	public static Hashtable riskDefinition() throws Exception
	{
		return riskDefinition(null);
	}
	public static Hashtable riskDefinition(Long riskID) throws Exception
	{
		return riskDefinition(riskID, false);
	}

	public static Hashtable riskDefinition(Long riskID, boolean selectAll) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("RiskDefinition");
		Hashtable hash = new Hashtable();
		// Caches the raw RiskDefinition DataObject under RISK_DETAILS, with selectAll as a second
		// key part, so there is one entry per flag. The RISKID to NAME table is rebuilt from it on
		// every call.
		DataObject dataObject = (DataObject)CacheUtil.getFromCache("RISK_DETAILS", Boolean.valueOf(selectAll), tableNames, true);
		if(dataObject == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RiskDefinition"));
			sql.addSelectColumn(Column.getColumn("RiskDefinition", "RISKID"));
			sql.addSelectColumn(Column.getColumn("RiskDefinition", "NAME"));
			if (!selectAll) {
				sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			
			dataObject= DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("RISK_DETAILS",Boolean.valueOf(selectAll),dataObject, tableNames);
		}
		Iterator iter = dataObject.getRows("RiskDefinition");
		hash = new Hashtable();
		 while (iter.hasNext()) {
			Row row = (Row)iter.next();
			hash.put(row.get("RISKID"), row.get("NAME"));
		}
		// getDeletedDefinition is consulted only when riskID is not in the freshly built table.
		if(riskID!=null){
                if(hash.get(riskID) == null) {
		  hash = WorkOrderUtil.getInstance().getDeletedDefinition(hash,"RiskDefinition","RISKID","NAME",riskID);
                }
		}
    	return hash;
	}
	public static boolean isChangePreApproved(Long ctID) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ChangeTypeDefinition");
		// Caches the list of CHANGETYPEID values whose ISPREAPPROVED is tested against true, under
		// PREAPPR_CTIDS in SDCacheUtil.
		ArrayList ctypeList = (ArrayList)SDCacheUtil.getFromCache("PREAPPR_CTIDS",tableNames,true);
		
		if(ctypeList == null)
		{
			ArrayList apprCtList = new ArrayList();
			SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
  			selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition","CHANGETYPEID"));
  			selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition","ISPREAPPROVED"));
  			
			Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition","ISPREAPPROVED"),Boolean.valueOf(true),0);
			selq.setCriteria(crit);
			
			DataObject daob = DataAccessUtil.getInstance().get(selq);
			
			Iterator iter = daob.getRows("ChangeTypeDefinition");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				apprCtList.add((Long)row.get("CHANGETYPEID"));
			}
			SDCacheUtil.addToCache("PREAPPR_CTIDS",apprCtList,tableNames);
			// Checks membership with Long.equals, so ctID must be a Long of the same value; a null
			// ctID gives false unless the list holds null. The first call answers from the list it
			// just built, later calls from the cached list.
			return (apprCtList.contains(ctID));
			
		}
		else
		{
			return ctypeList.contains(ctID);
		}
	}

}
