/*
 * Looks up support groups (QueueDefinition rows) and builds maps, ids and names from them. It also
 * mails leave notices to the members of a technician's groups or to a configured escalation
 * target, checks group references in API input against site and access rules, and clears or
 * deletes rows that point at a deleted group. Most reads go through cached DataObjects or maps.
 * Each is built on a miss under a lock on the shared instance and stored with the names of the
 * tables it comes from. getAllQueuesDO filters the cached DO by site, and the validators and name
 * lookups read from it. The API validators read the thread's APIContext request, so they must run
 * while an API request is being served.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call data; the single instance held in qUtil is also the monitor that the
 * cache-filling methods synchronize on.
 */
public class QueueUtil {

    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());
    /**
     * Set lazily by getInstance; validateSG calls through this field directly, so it relies on
     * getInstance having run before.
     */
    private static QueueUtil qUtil = null;

    /**
     * Creates the instance on the first call and hands back the same one on every later call.
     */
    public static QueueUtil getInstance() throws Exception {
        if (qUtil == null) {
            qUtil = new QueueUtil();
        }
        return qUtil;
    }

    /**
     * Mails every technician of each non-deleted group of the leave's technician about a leave
     * being applied or cancelled. notifyType picks the mail template, for example 'Apply' gives
     * 'ApplyLeaveNotification_E-mail', and also picks the type written to the notification log.
     * leaveID must name an existing TechUnavailability row, because its TECHNICIANID drives the
     * group lookup.
     */
    public void notifyQueueLeave(Long leaveID, String notifyType) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveID, 0);
        DataObject leaveDO = DataAccessUtil.getInstance().get("TechUnavailability", crit);
        Row result = leaveDO.getRow("TechUnavailability", crit);
        Long techID = (Long) result.get("TECHNICIANID");
        // getTechnicianQueueDO drops deleted groups, so a technician who belongs only to deleted
        // groups, or to none, causes no mail at all.
        Hashtable queueHash = QueueUtil.getInstance().getQueuesOfTech(techID);
        if (!queueHash.isEmpty()) {
            Enumeration queueEnum = queueHash.keys();
            Long queueTech = null;
            Hashtable userHash = new Hashtable();
            String toAddress = "";
            Long queueID;
            // Subject and body are filled from the leave's data once, before the loops, so every
            // recipient receives identical text.
            SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            String title = NotificationStringParser.getInstance().getSubjectConfiguration((notifyType + "LeaveNotification_E-mail"));
            title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
            String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType + "LeaveNotification_E-mail");
            content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
            // Addresses from all groups are merged into one table keyed by user id, so a
            // technician who sits in several of the groups is listed and mailed once.
            while (queueEnum.hasMoreElements()) {

                queueID = (Long) queueEnum.nextElement();
                Iterator techItr = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(queueID).iterator();
                while (techItr.hasNext()) {
                    queueTech = (Long) techItr.next();
                    userHash.putAll(NotificationFactory.getInstance().getUsersAddress(queueTech, "E-Mail"));
                }
            }
            // Joins the addresses with commas in the Hashtable's key order, which is unspecified:
            // users 5 → A and 7 → B give either 'A,B' or 'B,A'.
            Enumeration userEnum = userHash.keys();
            String messageID = null;
            while (userEnum.hasMoreElements()) {
                Long temp = (Long) userEnum.nextElement();
                if ("".equals(toAddress)) {
                    toAddress = (String) userHash.get(temp);
                } else {
                    toAddress = toAddress + "," + (String) userHash.get(temp);
                }
            }
            if (toAddress != null) {
                // A single mail goes to the whole list, sent as HTML when HTML notifications are
                // enabled and as plain text otherwise.
                if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                    messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null, null, null);
                } else {
                    messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
                }
            }
            // Without a message id from the mail sender, no notification rows are written.
            if (messageID == null) {
                return;
            }
            Enumeration en = userHash.keys();
            String notificationType = null;
            // Any notifyType other than 'Apply' or 'Cancel' leaves the logged type null while the
            // mail is still sent.
            if (notifyType.equals("Apply")) {
                notificationType = "QUEUE_APPLY_LEAVE";
            } else if (notifyType.equals("Cancel")) {
                notificationType = "QUEUE_CANCEL_LEAVE";
            }
            // One notification row per recipient, each carrying the shared message id and the full
            // comma-joined address list.
            while (en.hasMoreElements()) {
                Long temp = (Long) en.nextElement();
                Long notificationID = null;
                notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);
            }

        }

    }

    /**
     * Sends the same leave notice to the users behind the escalation target stored in GlobalConfig
     * under category 'LeaveListNotification' and parameter 'ESCALATETOID'. That row must exist and
     * its PARAMVALUE must parse as a number; otherwise the row access or the Long parse throws
     * before any mail is built.
     */
    public void notifyListLeave(Long leaveID, String notifyType) throws Exception {
        DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
        cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", 0);
        Row result = globalconfDO.getRow("GlobalConfig", cr2);
        Long escToID = new Long((String) result.get("PARAMVALUE"));
        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String title = NotificationStringParser.getInstance().getSubjectConfiguration((notifyType + "LeaveNotification_E-mail"));
        title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType + "LeaveNotification_E-mail");
        content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
        Hashtable hash = new Hashtable();
        String toAddress = "";
        String messageID = null;
        if (escToID != null) {

            // Recipients come from the escalation target, keyed by user id; the same keys later
            // drive the notification rows, so each resolved user gets one row.
            hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
            Enumeration en = hash.keys();
            while (en.hasMoreElements()) {
                Long temp = (Long) en.nextElement();
                if ("".equals(toAddress)) {
                    toAddress = (String) hash.get(temp);
                } else {
                    toAddress = toAddress + "," + (String) hash.get(temp);
                }
            }
        }
        if (toAddress != null) {
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null, null, null);
            } else {
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
            }
        }

        // Logged as LIST_APPLY_LEAVE or LIST_CANCEL_LEAVE; as with group notices, any other
        // notifyType is logged with a null type.
        if (messageID != null) {
            Enumeration en = hash.keys();
            String notificationType = null;
            if (notifyType.equals("Apply")) {
                notificationType = "LIST_APPLY_LEAVE";
            } else if (notifyType.equals("Cancel")) {
                notificationType = "LIST_CANCEL_LEAVE";
            }
            while (en.hasMoreElements()) {
                Long temp = (Long) en.nextElement();
                Long notificationID = null;
                notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);

            }
        }
    }

    /**
     * Gives QUEUEID → QUEUENAME for the non-deleted groups the technician belongs to, read
     * straight from the database each time.
     */
    public Hashtable getQueuesOfTech(Long userID) throws Exception {
        DataObject dObject = getTechnicianQueueDO(userID);
        return getAsHashtable(dObject, "QueueDefinition", "QUEUEID", "QUEUENAME");
    }

    public Hashtable getAllQueues() throws Exception {
        // Site -1 makes getAllQueuesDO return the whole cached DO, so this covers the active
        // groups of every site.
        return getAllQueues(-1l);
    }

    public Hashtable getAllQueues(Long siteID) throws Exception {
        return getAllQueues(siteID, true);
    }

    /**
     * Returns QUEUEID → group name for one site, stored in an LRU cache per key and site id. The
     * key carries a translation cache key, so each language and request-form context gets its own
     * map. The active-only and all-groups maps use separate prefixes. Site ids follow
     * getAllQueuesDO: -1 means all sites, and 0 or null means groups without a site.
     */
    public Hashtable getAllQueues(Long siteID, Boolean onlyActive) throws Exception {
        Hashtable allQueue = new Hashtable();        
        String baseEntityName = null;
        String languageKey="";
        // Requests from the request form set this thread-local flag, which switches the
        // translation context to 'request' and so also changes the cache key.
        if (APIContext.getThreadLocal().get("isFromRequestForm") != null) {
            baseEntityName = "request";
        }  
        languageKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName, "support_group");
        String activeCacheKey = "SITE_ACTIVE_GROUPS" + languageKey;
        String allCacheKey = "SITE_ALL_GROUPS" + languageKey;
        if (onlyActive) {
            allQueue = (Hashtable) CacheUtil.getFromLRUCache(activeCacheKey, siteID);
        } else {
            allQueue = (Hashtable) CacheUtil.getFromLRUCache(allCacheKey, siteID);
        }
        if (allQueue == null) {
            // Second read inside the lock: of two threads that both missed, only the first builds
            // and stores the map, and the other finds it.
            synchronized (this) {
                if (onlyActive) {
                    allQueue = (Hashtable) CacheUtil.getFromLRUCache(activeCacheKey, siteID);
                } else {
                    allQueue = (Hashtable) CacheUtil.getFromLRUCache(allCacheKey, siteID);
                }
                if (allQueue == null) {
                    allQueue = new Hashtable();
                    DataObject doObj = getAllQueuesDO(siteID, onlyActive);
                    if (!doObj.isEmpty()) {
                        if (doObj.containsTable("QueueDefinition")) {
                            Iterator it = doObj.getRows("QueueDefinition");
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                                Entity entity = Entity.getByName("support_group");
                                Field field = EntityFields.getFieldByName(entity, "name");
                                // The stored name comes from the translated column that
                                // TranslationUtil picks for the current language, which need not
                                // be QUEUENAME.
                                Column columnName = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, entity, field);
                                allQueue.put((Long) row.get("QUEUEID"), (String) row.get(columnName.getColumnName()));
                            }
                        }
                    }
                    // The cached map is tagged with QueueDefinition as its source table.
                    ArrayList tableNames = new ArrayList();
                    tableNames.add("QueueDefinition");
                    if (onlyActive) {
                        CacheUtil.addToLRUCache(activeCacheKey, siteID, allQueue, tableNames);
                    } else {
                        CacheUtil.addToLRUCache(allCacheKey, siteID, allQueue, tableNames);
                    }
                }
            }
        }
        return allQueue;
    }

    public HashMap getAllQueuesWithSite() throws Exception {
        // The default separator puts ', ' between the group name and the site name.
        return getAllQueuesWithSite(", ");
    }

    /**
     * Maps each group id to a StringBuffer with the group name, then the separator and the site
     * name unless the site key is '0'. For example, group 'Network' at site 'North' with ', '
     * gives 'Network, North'. The cache key leaves out the separator, so once cached the map keeps
     * the separator of the call that built it.
     */
    public HashMap getAllQueuesWithSite(String separation) throws Exception {
        HashMap queuesWithSite = new LinkedHashMap();
        queuesWithSite = (HashMap) CacheUtil.getFromCache("ALLGROUP_SITENAME");
        if (queuesWithSite == null) {
            queuesWithSite = new LinkedHashMap();
            JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
            if (allGroupJSON != null) {
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()) {
                    String siteIdStr = (String) i1.next();
                    JSONArray arrSites = allGroupJSON.getJSONArray(siteIdStr);
                    // Each site entry is an array holding the site name first and, optionally, an
                    // object that maps group id strings to arrays starting with the group name.
                    String siteName = (String) arrSites.get(0);
                    JSONObject groupJsonObject = arrSites.optJSONObject(1);
                    if (groupJsonObject != null) {
                        Iterator i2 = groupJsonObject.keys();
                        while (i2.hasNext()) {
                            String groupId = (String) i2.next();
                            Long groupIdLong = Long.valueOf(groupId);
                            StringBuffer temp = new StringBuffer();
                            // Groups under site key '0' are labelled with the bare group name and
                            // no separator.
                            if (siteIdStr.equals("0")) {
                                temp.append((String) groupJsonObject.getJSONArray(groupId).get(0));
                            } else {
                                temp.append((String) groupJsonObject.getJSONArray(groupId).get(0)).append(separation).append(siteName);
                            }
                            queuesWithSite.put(groupIdLong, temp);
                        }
                    }
                }
                // Cached only when the site model is non-null; a null model yields an empty map,
                // and the next call tries to build it again.
                ArrayList tableNames = new ArrayList();
                tableNames.add("SiteDefinition");
                tableNames.add("SDOrganization");
                tableNames.add("QueueDefinition");
                tableNames.add("SiteConfigSettings");
                CacheUtil.addToCache("ALLGROUP_SITENAME", queuesWithSite, tableNames);
            }
        }
        return queuesWithSite;
    }

    /**
     * Returns QUEUEID → QUEUENAME for one site's active groups, ordered by CompareImpl. A null or
     * 0 site selects the groups whose SITEID is null.
     */
    public TreeMap getSiteGroupsAsTree(Long siteID) throws Exception {
        TreeMap allQueue = new TreeMap(new CompareImpl());
        Criteria siteCriteria = null;
        DataObject queueDO = null;
        if (siteID != null && siteID != 0l) //querying based on siteid
        {
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, 0);
            queueDO = getAllQueuesDO(siteID);
        } else {
            queueDO = getAllQueuesDO(null);
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
        }
        if (!queueDO.isEmpty()) {
            if (queueDO.containsTable("QueueDefinition")) {
                // The site criteria is applied again on the DO that getAllQueuesDO already
                // filtered by the same site.
                Iterator it = queueDO.getRows("QueueDefinition", siteCriteria);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    allQueue.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
                }
            }
        }
        return allQueue;
    }

    public String getQueueNameWithSite(Long siteID, String queueName, DataObject doObj) throws Exception {
        String modifiedGroup = null;
        // Appends ', ' and the site name when the site id resolves to a name: 'Network' at site
        // 'North' → 'Network, North'. A null site, or a site without a name, leaves queueName
        // unchanged.
        if (siteID != null) {
            String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteID);
            if (siteName != null) {
                modifiedGroup = queueName + ", " + siteName;
            } else {
                modifiedGroup = queueName;
            }
        } else {
            modifiedGroup = queueName;
        }
        return modifiedGroup;
    }

    public DataObject getAllQueuesDO(Long siteID) throws Exception {
        // Active groups only.
        return getAllQueuesDO(siteID, true);
    }

    /**
     * Takes the cached DO and, unless siteID is -1, copies into a new DataObject the rows whose
     * SITEID equals the site. 0 is turned into null first, so 0 and null both select groups
     * without a site. For -1 it returns the cached DO itself rather than a DataObject built here.
     */
    public DataObject getAllQueuesDO(Long siteID, Boolean onlyActive) throws Exception {
        //Site -1 returns the complete DO, otherwise only the groups of the given site
        DataObject cachedQueueDO = getAllQueuesDOFromCache(onlyActive);
        Criteria queueCriteria = null;
        if (siteID != null && siteID.equals(0l)) {
            siteID = null;
        }
        if (siteID != null && siteID == -1l) {
            return cachedQueueDO;
        }
        //doing localized criteria and constructing new dataobject
        queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, 0);
        // Filtering runs in memory on the cached rows, so no query is made per site.
        Iterator itr = cachedQueueDO.getRows("QueueDefinition", queueCriteria);
        DataObject modifiedQueueDOForSite = ResourcesUtil.getInstance().constructDataObject();
        while (itr.hasNext()) {
            Row queueRow = (Row) itr.next();
            // Rows are added whole, so the new DO keeps every selected column, the translation
            // columns included.
            modifiedQueueDOForSite.addRow(queueRow);
        }
        return modifiedQueueDOForSite;
    }

    /**
     * gets the values from cachedDO
     *
     * @return DataObject of QueueDefinition rows
     * @throws Exception
     */
    private DataObject getAllQueuesDOFromCache(Boolean onlyActive) throws Exception {
        // The active-only and all-groups DOs are cached under separate keys, both tied to
        // QueueDefinition and SiteConfigSettings. On a miss the read is repeated under the
        // instance lock, so only one thread runs the query and stores the result.
        DataObject queueDO = null;
        List tableNames = new ArrayList(2);
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        if (onlyActive) {
            queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);//No I18N
        } else {
            queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);//No I18N
        }
        if (queueDO == null) {
            synchronized (this) {
                if (onlyActive) {
                    queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);//No I18N
                } else {
                    queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);//No I18N
                }
                if (queueDO == null) {
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));//No I18N
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));//No I18N
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));//No I18N
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));//No I18N
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));//No I18N
                    // Adds the translated name columns of support_group, which getAllQueues later
                    // reads from these same rows.
                    TranslationUtil.getInstance().addTranslationColumns(sq, Entity.getByName("support_group"), false);
					// Only the active variant filters out deleted groups; the other keeps them,
					// which lets lookups of a since-deleted current group succeed.
					if (onlyActive) {
                        Criteria acGrpCriteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0);//No I18N
						sq.setCriteria(acGrpCriteria);
					}
                    // Rows are requested in ascending QUEUENAME order.
                    sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));//No I18N
                    queueDO = DataAccessUtil.getInstance().get(sq);
					if (onlyActive) {
                        CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tableNames);//No I18N
					} else {
                        CacheUtil.addToCache("ALLQUEUES_DO", queueDO, tableNames);//No I18N   
					}
					
                }
            }
        }
        return queueDO;
    }

    /**
     * Joins Queue_Technician to QueueDefinition on QUEUEID and keeps only the technician's
     * non-deleted groups, selecting id and name; nothing here is cached.
     */
    public DataObject getTechnicianQueueDO(Long technicianID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        sql.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, 0);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        return dObject;
    }
 
    /**
     * Returns every QUEUEID whose QUEUENAME matches, across all sites and including deleted
     * groups; the list is empty when none match.
     */
    public ArrayList getQueuesOfName(String queueName) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
        sql.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator itr = dob.getRows("QueueDefinition");
        ArrayList arrayList = new ArrayList();
        while (itr.hasNext()) {
            arrayList.add(((Row) itr.next()).get("QUEUEID"));
        }
        return arrayList;
    }

    /**
     * Looks up the id of the named group in the referred site and returns it as a String. Any
     * exception is logged and yields '-1'.
     */
    public String getQueueID(String queueName, Long siteID) {
        Object queueID = "-1";
        try {
            String tableName = "QueueDefinition";
            if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
                // A given site is replaced by the site it refers to before the match, so groups
                // kept at the referred site are found.
                siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
            }
            Criteria c1 = new Criteria(new Column(tableName, "QUEUENAME"), queueName, 2, false);
            // A null siteID goes into the SITEID criteria as is, the same form getSiteGroupsAsTree
            // uses for groups without a site.
            Criteria c2 = new Criteria(new Column(tableName, "SITEID"), siteID, 0);
            c1 = c1.and(c2);
            queueID = DBUtilities.getInstance().getResultObject(tableName, c1, "QUEUEID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting queue id ", e);
        }
        return String.valueOf(queueID);
    }
    
    /**
     * Reads QUEUENAME from the database for one id, with no site or deleted filter; failures are
     * logged at INFO and give null.
     */
    public String getQueueName(Long groupId) {
        String queueName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            queueName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", crit, "QUEUENAME");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while Support Group name for the given group {0}.. {1}", new Object[]{groupId, ex});
        }
        return queueName;
    }
    
    /**
     * getting queueName from the associated queueID
     *
     * @param queueID
     *
     * @return String queueName / -1 for None
     * @throws Exception
     */
    public String getQueueName(Long queueID, Long siteID) throws Exception {
        //No site given: look up the groups of all sites
        if (siteID == null) {
            siteID = -1l;
        }
        // '-1' is returned for a null id and for any id that is not among the site's active
        // groups. For example, a deleted group's id gives '-1', because getAllQueues(siteID) reads
        // active groups only.
        String queueName = "-1";
        Hashtable allQueue = getAllQueues(siteID);
        if (queueID != null) {
            if (allQueue.containsKey(queueID)) {
                queueName = (String) allQueue.get(queueID);
            }
        }
        return queueName;
    }
    
    /**
     * Caches the ids of non-deleted groups under ALL_ACTIVE_QUEUES, tied to QueueDefinition; later
     * calls serve the cached list.
     */
    public ArrayList getActiveQueueIdsFromCache() throws Exception{
        ArrayList activeQueueIds = (ArrayList) CacheUtil.getFromCache("ALL_ACTIVE_QUEUES");
        if (activeQueueIds == null) {
            activeQueueIds = new ArrayList<>();
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0);
            DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition", crit);
            Iterator itr = dob.get("QueueDefinition", "QUEUEID");
            while (itr.hasNext()) {
                activeQueueIds.add((Long) itr.next());
            }

            List tableNames = new ArrayList();
            tableNames.add("QueueDefinition");
            CacheUtil.addToCache("ALL_ACTIVE_QUEUES", activeQueueIds, tableNames);
        }
        return activeQueueIds;
    }
    
    /**
     * A linear search of the cached id list; any failure while reading it is logged and treated as
     * not active.
     */
    public boolean isActiveGroup(Long queueId){
        boolean isActiveGroup = false;
        try {
            ArrayList activequeueIds = getActiveQueueIdsFromCache();
            isActiveGroup = activequeueIds.contains(queueId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while checking support group is Avtive group or not.. {0}", e);
        }
        return isActiveGroup;
    }
    
    /**
     * Resolves a group for work-order input. An id is accepted if it is an active group of the
     * referred site. Otherwise the name is looked up among that site's active groups. Failing
     * that, the name is accepted if it equals, ignoring case, the name of currentGroupId, even
     * when that group is deleted. Returns null when nothing matches; for example, an id from
     * another site with no name gives null.
     */
    public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject groupJSON, Long siteId,  Long currentGroupId) throws Exception{        
        // -1 marks an absent id in the input.
        Long groupId = groupJSON.optLong("id", -1l);
        String groupName = groupJSON.optString("name", null);
        // Every lookup below uses the referred site rather than the given one.
        siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
        Long groupIdToReturn = null;
        if (!groupId.equals(-1l)) {
            DataObject activeQueueDO = getAllQueuesDO(siteId);
            Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            Row row = activeQueueDO.getRow("QueueDefinition", cr);
            if (row != null) //If we find group, given id then we are good
            {
                groupIdToReturn = groupId;
            }
        }
        if (groupIdToReturn == null && groupName != null ) {
            DataObject activeQueueDO = getAllQueuesDO(siteId);
            Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, 0, false);
            Row row = activeQueueDO.getRow("QueueDefinition", cr);
            if (row != null) {
                groupIdToReturn = (Long) row.get("QUEUEID");
            }
            if (groupIdToReturn == null && currentGroupId != null) {
                // The all-groups DO is read here so that a request keeping its current,
                // since-deleted group by name still passes.
                DataObject allQueueDO = getAllQueuesDO(siteId,false);
                cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId, 0);
                row = allQueueDO.getRow("QueueDefinition", cr);
                if (row != null) {
                    String currentGroupName = (String) row.get("QUEUENAME");
                    if (groupName.equalsIgnoreCase(currentGroupName)) {
                        groupIdToReturn = currentGroupId;
                    }
                }
            }
        }
        return groupIdToReturn;
    }
    
    /**
     * Runs the same checks as the work-order variant, except that a given id decides alone: when
     * an id is present the name is never consulted. An id equal to currentGroupId is accepted even
     * when it is not an active group of the referred site.
     */
    public Long validateAndGetGroupIdForAPI(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception {
        Long groupId = groupJSON.optLong("id", -1l);
        String groupName = groupJSON.optString("name", null);
        siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
        Long groupIdToReturn = null;
        if (!groupId.equals(-1l)) {
            if (groupId.equals(currentGroupId)) {
                groupIdToReturn = currentGroupId;
            }
            DataObject activeQueueDO = getAllQueuesDO(siteId);
            Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            Row row = activeQueueDO.getRow("QueueDefinition", cr);
            if (row != null) //If we find group, given id then we are good
            {
                groupIdToReturn = groupId;
            }
        } else if (groupName != null) {
            DataObject activeQueueDO = getAllQueuesDO(siteId);
            Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, 0, false);
            Row row = activeQueueDO.getRow("QueueDefinition", cr);
            if (row != null) {
                groupIdToReturn = (Long) row.get("QUEUEID");
            }
            if (groupIdToReturn == null && currentGroupId != null) {
                DataObject allQueueDO = getAllQueuesDO(siteId,false);
                cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId, 0);
                row = allQueueDO.getRow("QueueDefinition", cr);
                if (row != null) {
                    String currentGroupName = (String) row.get("QUEUENAME");
                    if (groupName.equalsIgnoreCase(currentGroupName)) {
                        groupIdToReturn = currentGroupId;
                    }
                }
            }
        }
        return groupIdToReturn;
    } 
    
    /**
     * Returns {id, name} for a group of any site, deleted ones included, using the translated name
     * from getAllQueues; it returns null for a null id or an id that is not found.
     */
    public JSONObject getTrimmedSupportGroupForAPI(Long groupId, Boolean selectAll) throws Exception{
        JSONObject groupJSON = null;
        if (groupId != null){
            String groupName = null;
            Hashtable allQueue= getAllQueues(-1l, false);
            if (groupId != null) {
                if (allQueue.containsKey(groupId)) {
                    groupName = (String) allQueue.get(groupId);
                }
            }
            if (groupName != null) {
                groupJSON = new JSONObject().put("id", groupId).put("name", groupName);
            }
        }
        return groupJSON;
    }
    
    /**
     * Builds key → value from every row of one table; a null key or value would make Hashtable.put
     * throw a NullPointerException.
     */
    private Hashtable getAsHashtable(DataObject dObject, String iterateTableName,
            String keyColumn, String valueColumn) throws Exception {
        Hashtable users = new Hashtable();
        Iterator it = dObject.getRows(iterateTableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                users.put((Long) row.get(keyColumn), (String) row.get(valueColumn));
            }
        }
        return users;
    }

    /**
     * Reads SITEID from the all-groups cache, so deleted groups resolve too; the id is expected to
     * be present there, because the found row is used without a check.
     */
    public Long getSiteIDForQueueID(Long queueID) throws Exception{
        Long toReturn = null;
        DataObject dObj = getAllQueuesDOFromCache(false);
        if (dObj != null) {
            Row row = dObj.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, 0));
            toReturn = row.getLong("SITEID");
        }
        return toReturn;
    }
    
    /**
     * Checks the group on add, and on update only when the diff is absent or touches site or
     * group; a null group skips the check. A resolved id replaces the group in the bean as {id},
     * so input given by name ends up as an id. No match raises SITE_GROUP_MISMATCH.
     */
    public void validateSG(Map<String, FieldDiff> diff, EntityBeanObject newBean, EntityOperation operation) throws Exception {
        if (!newBean.isNull("group") && (!EntityOperation.UPDATE.equals(operation) || diff == null || diff.containsKey("site") || diff.containsKey("group"))) {
            Long siteID = newBean.optJSONObject("site") != null ? newBean.getEntityBeanObject("site").getId() : null;
            JSONObject groupJson = newBean.optJSONObject("group");
            // Passes null as the current group, so here a deleted current group cannot be accepted
            // by name.
            Long groupId = qUtil.validateAndGetGroupIdForWorkOrderAPI(groupJson, siteID, null);
            if (groupId == null) {
                throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
            } else {
                newBean.merge(new JSONObject().put("group", new JSONObject().put("id", groupId)));
            }
        }
    }
    
    public void handleOnDeleteSetNull(Long queueID){
        // Each call sets one column to null in one table; failures are only logged, so the
        // following tables are still processed.
        resetGroupField(queueID, "ChangeTplt_DefaultValues", "GROUPID");
        resetGroupField(queueID, "RequestTemplate_Fields", "GROUPID");
        resetGroupField(queueID, "SLA_WOStates", "QUEUEID");
        resetGroupField(queueID, "SWorkOrderStates", "QUEUEID");
        resetGroupField(queueID, "TaskTemplateDetails", "GROUPID");
        resetGroupField(queueID, "TaskTemplateDetails", "MARKEDGROUP");
    }

    /**
     * Removes rows that depend on the group. It first deletes the escalation mediator rows whose
     * ESCALATETOID is among the group's QueueEscalation targets, read by a subquery, and then the
     * role mappings and the technician memberships. An exception stops the sequence, with earlier
     * deletes already issued.
     */
    public void handleOnDeleteCascade(Long queueID) throws Exception{

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueEscalation"));//No I18N                    
        subQuery.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));//No I18N
        subQuery.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0));//No I18N

        DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);//No I18N
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), subColumn, 8));//No I18N

        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), queueID, 0));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID, 0));
    }

    public void handleGroupDeletion(Long queueid) {

        // Clears exactly the same columns as handleOnDeleteSetNull.
        resetGroupField(queueid, "ChangeTplt_DefaultValues", "GROUPID");
        resetGroupField(queueid, "RequestTemplate_Fields", "GROUPID");
        resetGroupField(queueid, "SLA_WOStates", "QUEUEID");
        resetGroupField(queueid, "SWorkOrderStates", "QUEUEID");
        resetGroupField(queueid, "TaskTemplateDetails", "GROUPID");
        resetGroupField(queueid, "TaskTemplateDetails", "MARKEDGROUP");
    }

    /**
     * Sets columnName to null in every row of tableName that holds queueid. Errors are printed and
     * logged at INFO, never thrown.
     */
    public void resetGroupField(Long queueid, String tableName, String columnName) {

        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), queueid,0);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(columnName, null);
            DataAccessUtil.getInstance().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception occurred while resetting the admin configuration for deleted group...: tablename: {0}  #### {1} ", new Object[]{tableName, ex});
        }
    }
    
    /**
     * Resolves an API group reference for a user. By id, the group must be active and, for a
     * site-restricted technician, either in one of the user's sites or be the group of the request
     * template being applied. By name, the site is taken from the group input, else from the
     * entity input, else from the current bean on add or update, and the name is matched in the
     * referred site. Returns null when nothing qualifies.
     */
    public Long validateAndGetGroupId(JSONObject groupJson, Long currentValueInDB, Long userId, String siteModule) throws Exception {        
        Long groupIdToReturn = null;        
        // The system user skips every site restriction below.
        Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long templateGroupID = (Long) apiRequest.getTransientValue("requestTemplateGroup");
        // The template-changed flag counts as false when the request did not set it.
        Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null?(Boolean)apiRequest.getTransientValue("isRequestTemplateChanged"):false;
        if (groupJson.has("id")) {
            Long groupId = groupJson.optLong("id");
            DataObject allQueuesDO = getInstance().getAllQueuesDO(-1L); 
            Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            if (!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule)) {
                groupCriteria = groupCriteria.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId,"QueueDefinition","SITEID"));
                if(templateGroupID != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    // Forms ((id AND allowed site) OR template id) AND id, so only groupId can
                    // match. It passes when it lies in an allowed site or is itself the template's
                    // group. For example, group 5 at a foreign site passes with template group 5
                    // but not with template group 6.
                    groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateGroupID,0)).and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0));
                }
            }                                        
            // A deleted group is never accepted by id.
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
            Row row = allQueuesDO.getRow("QueueDefinition", groupCriteria);
            if (row != null) //If we find group, given id then we are good
            {
                return groupId;
            }
        } else if (groupJson.has("name")) {
            String groupName = groupJson.optString("name");
            JSONObject siteObj = null;
            Long siteId = null;
            if (groupJson.has("site")) {
                siteObj = groupJson.optJSONObject("site");
            } else if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.entity.getName()).has("site")) {
                siteObj = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.entity.getName()).optJSONObject("site");
            } else if (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD) {
                siteObj = apiRequest.inputData.getCurrentBeanObject().optJSONObject("site");
            }
            if (siteObj != null) {
                siteId = siteObj.optLong("id");
                // optLong gives 0 for a site given only by name, which triggers a lookup of the
                // site by its name.
                if (siteId == 0) {
                    String siteName = siteObj.optString("name");
                    siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
                }
            }
            siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
            // The all-groups DO is read so that the current group can match even if deleted; the
            // criteria below decide which rows count.
            DataObject allQueuesDO = getInstance().getAllQueuesDO(-1L, false);
            Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, 0, false);       
            if (!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule)) {
                // Name lookups take their restriction from getSiteCriteria, which depends on roles
                // and request origin, while id lookups use the plain site mapping.
                Criteria siteCriteria = getSiteCriteria();
                groupCriteria = groupCriteria.and(siteCriteria);
                if(templateGroupID != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                    // ORing the template id lets the template's group match even when its name
                    // differs from the input.
                    groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateGroupID,0));
                }
            }           
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
            //If user passes same name as current then we can accept it for all user
            groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentValueInDB, 0));      
            // The site filter is ANDed last, so it applies to every candidate, the current group
            // included.
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
            Iterator<Row> rowIterator = allQueuesDO.getRows("QueueDefinition",groupCriteria);
            // The current group wins only when its name equals the input, ignoring case; otherwise
            // the first other matching row in the DO's order is returned. For example, with
            // current group 4 named 'Desk' and input 'Network' matching group 8, group 4 is
            // skipped and 8 is returned.
            while(rowIterator.hasNext()){
                Row groupRow=rowIterator.next();
                Long groupId =(Long) groupRow.get("QUEUEID");
                if(groupId.equals(currentValueInDB)){
                    String queueName=(String) groupRow.get("QUEUENAME");
                    if(queueName.equalsIgnoreCase(groupName)){
                        return currentValueInDB;
                    }
                }else if (groupIdToReturn == null) {
                    //If we not find id to replace, then we return first details
                    groupIdToReturn = groupId;
                }
            }  
        }
        return groupIdToReturn;
    } 
    
    /**
     * Returns the site restriction for support groups, or null for none. Internal calls outside a
     * cmdb parent, requests with no user id and SD admins are not restricted. Users with the
     * 'Restrict site access' role, and site admins calling from the web client outside a
     * navigation path, get the criteria for their mapped sites. Account managers under an MSP
     * license keep null.
     */
    public static Criteria getSiteCriteria() throws Exception {
        // A navigation path under a cmdb parent counts as restricted even when the call does not
        // come from the web client.
        boolean isFromCMDB = APIContext.getAPIRequest().navigationInfo != null && APIContext.getAPIRequest().navigationInfo.getParentEntity().getName().equalsIgnoreCase("cmdb");
        boolean internalCall = !APIContext.getAPIRequest().isFromWebClient();
        if (internalCall && !isFromCMDB) {
            return null;
        }
        Criteria siteCriteria = null;
        Object userID = MDHUsers.getInstance().getUserId();
        if (userID == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return null;
        }
        // Site admins calling from the web client are restricted by the user site mapping
        boolean applyUserSiteMappingCriteriaForSDSiteAdmin = APIContext.getAPIRequest().navigationInfo == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && APIContext.getAPIRequest().isFromWebClient();
        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || applyUserSiteMappingCriteriaForSDSiteAdmin) {
            if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
            }
            else{
                siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria((Long) userID, "QueueDefinition", "SITEID");
            }
        }
        return siteCriteria;
    }
    
    /**
     * Checks by a direct query, with getSiteCriteria ANDed in, that the group exists within the
     * caller's allowed sites. Deleted groups are not excluded here.
     */
    public boolean isUserAllowed(Long supportGroupId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        Criteria supportGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), supportGroupId, 0).and(getSiteCriteria());
        sq.setCriteria(supportGroupCriteria);
        DataObject supportGroupDO = DataAccessUtil.getInstance().get(sq);
        // No QueueDefinition table in the result means the group is missing or lies outside the
        // allowed sites.
        if (supportGroupDO.containsTable("QueueDefinition")) {
            boolean applyUserSiteMappingCriteriaForSDSiteAdmin = APIContext.getAPIRequest().navigationInfo == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && APIContext.getAPIRequest().isFromWebClient();
            //Site admins restricted by the user site mapping may not use groups without a site
            if(supportGroupDO.getFirstValue("QueueDefinition", "SITEID") == null && applyUserSiteMappingCriteriaForSDSiteAdmin) {
                return false;
            }
            return true;
        }
        return false;
    }
}
