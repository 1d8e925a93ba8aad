/*
 * Caches request template, service catalog, UDF and SLA association data, building each entry from
 * a database query or a JSON builder on the first miss and serving the stored value afterwards.
 * Callers reach it through getInstance, which may hand back a registered subclass that overrides
 * getModifiedKey and getAllTemplatesDOCacheSyncKey to change the cache key and the lock object.
 * Most lookups re-read the cache inside a synchronized block before querying, so only one thread
 * builds a missing entry. Each entry is stored with a list of table names, and the static block
 * builds the two shared lists used for template entries.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestTemplateCacheUtil {

    /**
     * Logger created but not used by any method here; failures are printed with printStackTrace
     * instead.
     */
    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());
    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;
    /**
     * Table names stored alongside every template-wide cache entry; built once in the static block
     * and unmodifiable.
     */
    protected static final List<String> TEMPLATESTABLE;
    /**
     * Table names stored with each per-user template entry: all of TEMPLATESTABLE plus group,
     * technician and user tables.
     */
    protected static final List USERTEMPLATETABLES;

    /**
     * To get RequestTemplateCacheUtil
     *
     * @return
     * @throws java.lang.Exception
     */
    public static synchronized RequestTemplateCacheUtil getInstance() throws Exception {
        // The method is synchronized, so the registry lookup and the fallback construction happen
        // at most once per class loader.
        if (requestTemplateCacheUtil == null) {
            ServiceDeskUtil.getInstance();
            // A class registered under this name replaces the base implementation; a null result
            // falls back to a plain instance.
            requestTemplateCacheUtil = (RequestTemplateCacheUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTTEMPLATECACHE_UTIL", null);
            if (requestTemplateCacheUtil == null) {
                requestTemplateCacheUtil = new RequestTemplateCacheUtil();
            }
        }
        return requestTemplateCacheUtil;
    }

    static {
        ArrayList<String> tempTemplatesTable = new ArrayList<String>(4);
        tempTemplatesTable.add("RequestTemplate_List");
        // The edition check runs once, at class load, so the lists never change for the life of
        // the process.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            tempTemplatesTable.add("TemplateUGMapping");
            tempTemplatesTable.add("RequestTemplate_Fields");
            tempTemplatesTable.add("ServiceTempAccMapping");
        }
        tempTemplatesTable.add("ServiceDefinition");
        tempTemplatesTable.add("ServiceDefinitionSort");

        TEMPLATESTABLE = Collections.unmodifiableList(tempTemplatesTable);

        // Raw list because the user table list is declared without a type argument.
        ArrayList tempUserTemplateTables = new ArrayList();
        tempUserTemplateTables.addAll(TEMPLATESTABLE);
        tempUserTemplateTables.add("TemplateToGroupMapping");

        // TemplateUGMapping goes into exactly one of the two lists, so USERTEMPLATETABLES holds it
        // once either way: without MSP/SCP TEMPLATESTABLE has 3 names and this list 3 + 1 + 1 + 8
        // = 13; with it, 6 and 6 + 1 + 8 = 15.
        if (!ServiceDeskUtil.isMSPOrSCP()) {
            tempUserTemplateTables.add("TemplateUGMapping");
        }
        tempUserTemplateTables.add("ServiceUserGroupMapping");
        tempUserTemplateTables.add("Queue_Technician");
        tempUserTemplateTables.add("UserGroups");
        tempUserTemplateTables.add("UserDepartment");
        tempUserTemplateTables.add("AaaUser");
        tempUserTemplateTables.add("SDUser");
        tempUserTemplateTables.add("PortalUsers");
        tempUserTemplateTables.add("PortalTechnicians");

        USERTEMPLATETABLES = Collections.unmodifiableList(tempUserTemplateTables);

    }
    
    /**
     * To fetch templates DO from cache
     * @return
     */
    public DataObject getAllTemplatesDOFromCache() {
        // Delegates with selectAll true, so it reads the ALL_TEMPLATES_DO entry.
        return getAllTemplatesDOFromCache(true);
    }

    public DataObject getAllTemplatesDOFromCache(Boolean selectAll) {
        DataObject templatesDO = null;
        try {

            // selectAll true caches every template under ALL_TEMPLATES_DO; false caches the query
            // for active templates under ACTIVE_TEMPLATES_DO, so the two results never share an
            // entry.
            String key = selectAll ? "ALL_TEMPLATES_DO" : "ACTIVE_TEMPLATES_DO";
            templatesDO = (DataObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
            if(ServiceDeskUtil.isMSPLicense()){
                key = getModifiedKey("ALL_TEMPLATES_DO");
            }
            if (templatesDO == null) {
                // The lock object comes from the overridable hook; the base class returns this
                // instance, so all template builds in one instance are serialized.
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                synchronized (syncKey) {
                    // Second lookup under the lock lets a thread that waited reuse the entry
                    // another thread has just added instead of querying again.
                    templatesDO = (DataObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
                    if (templatesDO == null) {
                        SelectQuery sql = RequestTemplateQueryUtil.getInstance().getAllTemplatesDOSQL(selectAll);
                        templatesDO = DataAccessUtil.getInstance().get(sql);
                        CacheUtil.addToCache(key, templatesDO, TEMPLATESTABLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A clone is returned rather than the cached object itself.
        return (DataObject) templatesDO.clone();
    }
    
    /**
     * Created to fetch and cache DataObject containing All UDF details from ColumnAliases for request module
     *
     * @return
     */
    public DataObject getAllRequestUDFDOFromCache() {
        DataObject udfDO = null;
        try {
            String key = "ALL_REQUEST_UDF_DO";
            // The table list is rebuilt on each call; only ColumnAliases is stored with this
            // entry.
            ArrayList<String> udfTables = new ArrayList<String>();
            udfTables.add("ColumnAliases");
            udfDO = (DataObject) CacheUtil.getFromCache(key, udfTables, false);
            // Unlike the template lookups, a miss here is not synchronized, so concurrent callers
            // can each run the query and add their result.
            if (udfDO == null) {
                Long categoryId = CustomModuleUtil.getCategoryId("request");
                SelectQuery udfSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                // Restricts the rows to the request module's category and to columns flagged
                // IS_UDF, so non-UDF aliases never enter this entry.
                Criteria categoryCrit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0);
                udfSelectQuery.setCriteria(categoryCrit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0)));
                udfDO = DataAccessUtil.getInstance().get(udfSelectQuery);
                CacheUtil.addToCache(key, udfDO, udfTables);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return udfDO;
    }
    
    /**
     * Created  to fetch UDF details from cache for the provided columnaliases
     *
     * @param udfId
     * @return
     * @throws Exception
     */
    public JSONObject getUDFDetails(Long udfId) throws Exception {
        // Reads from the shared cached object without cloning; only values are copied out into the
        // JSON.
        DataObject udfDO = getAllRequestUDFDOFromCache();
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfId, 0);
        JSONObject udfObj = new JSONObject();        
        Row udfRow = udfDO.getRow("ColumnAliases", crit);
        // An unknown udfId yields an empty JSONObject rather than an exception, so callers must
        // check for keys.
        if (udfRow != null) {
            // Six columns map to snake_case keys, e.g. TABLENAME becomes table_name and IS_COMMON
            // becomes a Boolean is_common.
            udfObj.put("table_name", (String) udfRow.get("TABLENAME"));
            udfObj.put("column_name", (String) udfRow.get("COLUMNNAME"));
            udfObj.put("alias_name", (String) udfRow.get("ALIASNAME"));
            udfObj.put("is_common", (Boolean) udfRow.get("IS_COMMON"));
            udfObj.put("field_type", (String) udfRow.get("FIELD_TYPE"));
            udfObj.put("default_value", (String) udfRow.get("DEFAULT_VALUE"));
        }
        return udfObj;
    }

    public JSONObject getAllTemplatesJSON() {
        JSONObject allTempJSON = new JSONObject();
        try {
            // Unlike the DataObject lookup, the key always passes through getModifiedKey, so a
            // subclass can keep separate JSON entries per key variant.
            String key = getModifiedKey("ALL_TEMPLATES_JSON");
            allTempJSON = (JSONObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
            if (allTempJSON == null) {
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                synchronized (syncKey) {
                    allTempJSON = (JSONObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
                    if (allTempJSON == null) {
                        // The JSON is built by ServiceCatalogUtil for all templates, without a
                        // user id.
                        allTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON();
                        CacheUtil.addToCache(key, allTempJSON, TEMPLATESTABLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allTempJSON;
    }

    public JSONObject getUserTemplatesJSON(Long userId) {
        JSONObject userTempJSON = new JSONObject();
        try {
            // Only users holding at least one of these four roles get templates; anyone else
            // receives the empty JSONObject created above.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig", userId)) {
                String key = getModifiedKey("TEMPLATES_FOR_USER");
                // Entries live in an LRU cache keyed by the modified key and the user id, so each
                // user has a separate entry that can be evicted.
                userTempJSON = (JSONObject) SDCacheUtil.getFromLRUCache(key, userId);
                if (userTempJSON == null) {
                    userTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON(userId);
                    // Stored with USERTEMPLATETABLES, the wider list that includes user and group
                    // tables.
                    SDCacheUtil.addToLRUCache(key, userId, userTempJSON, USERTEMPLATETABLES);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userTempJSON;
    }

    /**
     * Hook for subclasses; the base returns the key unchanged.
     */
    public String getModifiedKey(String key){
        return key;
    }

    /**
     * Hook for subclasses to pick a narrower lock per key; the base locks the whole instance.
     */
    protected Object getAllTemplatesDOCacheSyncKey(String key){
        return this;
    }

    public DataObject getServiceCategoriesReorderDO() {
        DataObject sortRowsDO = null;
        try {
            String key = "SORTED_SERVICE_CATEGORY_DO";
            sortRowsDO = (DataObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
            // Locks this instance directly, not through the sync-key hook, so this build never
            // uses an overridden lock object.
            synchronized (this) {
                sortRowsDO = (DataObject) CacheUtil.getFromCache(key, TEMPLATESTABLE, false);
                if (sortRowsDO == null) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
                    sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
                    // Rows come back ordered by SORTINDEX, which sets the display order of service
                    // categories.
                    sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
                    sortRowsDO = ResourcesUtil.getInstance().get(sql);
                    CacheUtil.addToCache(key, sortRowsDO, TEMPLATESTABLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sortRowsDO;
    }

    public DataObject getServiceUserGroupsCache() throws Exception {
        List<String> cacheTables = new ArrayList(1);
        cacheTables.add("ServiceUserGroupMapping");
        // Unlike the template lookups, exceptions here propagate to the caller instead of being
        // printed.
        DataObject servUserGroupsDao = (DataObject) CacheUtil.getFromCache("SERVICE_USERGROUPS", cacheTables, Boolean.TRUE);
        if (servUserGroupsDao == null) {
            // String literals are interned, so every caller in the JVM shares this lock object.
            synchronized ("SERVICE_USERGROUPS") {
                servUserGroupsDao = (DataObject) CacheUtil.getFromCache("SERVICE_USERGROUPS", cacheTables);
                if (servUserGroupsDao == null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceUserGroupMapping"));
                    query.addSelectColumn(Column.getColumn("ServiceUserGroupMapping", "*"));
                    servUserGroupsDao = ResourcesUtil.getInstance().get(query);
                    CacheUtil.addToCache("SERVICE_USERGROUPS", servUserGroupsDao, cacheTables);
                }
            }
        }
        return servUserGroupsDao;
    }
    
    public DataObject getServiceTemplateSLAAssociations() throws Exception {
        List<String> cacheTables = new ArrayList();
        cacheTables.add("RequestTemplate_List");
        cacheTables.add("SLADefinition");
        cacheTables.add("SC_TemplateSLAAssociation");
        cacheTables.add("SC_TemplateSLAAssn_UG");
        DataObject associationsDao = (DataObject) CacheUtil.getFromCache("SERVICE_TEMPLATE_SLA_ASSN", cacheTables, Boolean.TRUE);
        if (associationsDao == null) {
            synchronized ("SERVICE_TEMPLATE_SLA_ASSN") {
                associationsDao = (DataObject) CacheUtil.getFromCache("SERVICE_TEMPLATE_SLA_ASSN", cacheTables);
                if (associationsDao == null) {
                    // The query is built by the public method below, so a subclass can change it
                    // without touching the caching logic.
                    SelectQuery query = getServiceTemplateSLAAssociationsSQL();
                    associationsDao = ResourcesUtil.getInstance().get(query);
                    CacheUtil.addToCache("SERVICE_TEMPLATE_SLA_ASSN", associationsDao, cacheTables);
                }
            }
        }
        return associationsDao;
    }

    public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
        // Each association row is joined to its SLA (SLA to SLAID), its template (TEMPLATE to
        // TEMPLATEID) and its user-group rows (ID to ASSOCIATION).
        query.addJoin(new Join("SC_TemplateSLAAssociation", "SLADefinition", new String[]{"SLA"}, new String[]{"SLAID"}, 1));
        query.addJoin(new Join("SC_TemplateSLAAssociation", "RequestTemplate_List", new String[]{"TEMPLATE"}, new String[]{"TEMPLATEID"}, 1));
        query.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssn_UG", new String[]{"ID"}, new String[]{"ASSOCIATION"}, 1));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
        query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        // Only TEMPLATEID and ISDELETED are taken from the template table, enough to tell whether
        // the linked template is deleted.
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssn_UG", "*"));
        // Ordering uses the three due-by fields in turn, days, then hours, then minutes, all with
        // the same flag; SLANAME, with the opposite flag, only orders SLAs whose due-by values are
        // equal.
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "SLANAME"), true));
        return query;
    }
}
