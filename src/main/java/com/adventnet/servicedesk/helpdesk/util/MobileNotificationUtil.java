/*
 * Manages the mobile push-notification settings: which notification types exist, and for each,
 * whether it is enabled and whether it is sent always. getMobileNotificationsList builds a cached
 * list of types for display, filtered by edition and by the visibility of unapproved requesters.
 * updateMobileNotifications writes submitted checkbox values back to MobileNotificationConfig and
 * records admin audit entries. getNotificationSelectionScript produces JavaScript that ticks those
 * checkboxes, and isMessageSendable decides sending from a cached per-helpdesk map of enabled
 * types. The form and the script share the parameter and element names "MobNotif_<type>" and
 * "MobNotif_<type>_force".
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileNotificationUtil 
{
	//--Singleton implementation with mobile notification list
	private static final Logger LOGGER = Logger.getLogger(MobileNotificationUtil.class.getName());
	
	/**
	 * Initialised on the first getInstance call. It prefers an object configured under
	 * MOBILE_NOTIFICATION_UTIL and otherwise creates a plain instance. If an exception occurs
	 * before either assignment, instance stays null and getInstance returns null.
	 */
	private static class ObjectHolder {
		public static MobileNotificationUtil instance = null;
		
		static {
			try {
			    ServiceDeskUtil.getInstance();
				Object obj = ServiceDeskUtil.getUtilClassInstance("MOBILE_NOTIFICATION_UTIL", null);
				if (obj != null) { 
					instance = (MobileNotificationUtil) obj;
				}
			
				if (instance == null) {
					instance = new MobileNotificationUtil();
				}
			} catch (Exception e) {
			    LOGGER.log(Level.SEVERE, "Unable to instantiate class for MobileNotificationUtil:", e);
			}
		}
	}
	
	public static MobileNotificationUtil getInstance() throws Exception
	{
		return ObjectHolder.instance;
	}
	
	/**
	 * Records whether the list cached by getMobileNotificationsList was built with the
	 * unapproved_requester entry included. It is compared with the current visibility setting to
	 * decide whether the cached list still applies.
	 */
	private boolean hasUnapporveRequesterVarInList = false; 

	/**
	 * Runs with the instance lock and a LoadbalancerSynchronized held for the whole body;
	 * try-with-resources closes the latter on every exit path.
	 */
	public synchronized ArrayList<MobileNotificationItem> getMobileNotificationsList()
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			ArrayList<MobileNotificationItem> notificationAttributesList = (ArrayList<MobileNotificationItem>) CacheUtil.getFromCache("NOTIFICATIONATTRIBUTESLIST");
			boolean showUnapprovedRequesterInfo = true;
		        boolean isMSPorSCP = ServiceDeskUtil.isMSPOrSCP();
			boolean isUnapprovedRequesterEnabled = ServiceDeskUtil.isUnapprovedRequesterEnabled();
			// Drops a cached list that no longer matches the current visibility. If the list holds
			// unapproved_requester but the info is now hidden, or lacks it but the info is now
			// shown, the list is set to null so it is rebuilt below.
			if(isMSPorSCP && isUnapprovedRequesterEnabled) {
			    try {
			        showUnapprovedRequesterInfo = ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo();
			    }
			    catch(Exception e) {
			        LOGGER.log(Level.INFO, "Exception while getting accessiblity for unapproved requester info {0}", e);
			    }
			    if(hasUnapporveRequesterVarInList) {
			        if(!showUnapprovedRequesterInfo) {
			            notificationAttributesList = null;
			        }
			    }
			    else {
			        if(showUnapprovedRequesterInfo) {
			            notificationAttributesList = null;
			        }
			    }
			}
			// Reached on a cache miss or after the check above drops the cached list.
			if(notificationAttributesList == null) {
				
				notificationAttributesList = new ArrayList<>();
				try {
				    // Types left out for editions that are not MSP or SCP.
				    ArrayList<String> mspNotifyTypeList = new ArrayList<>();
				    mspNotifyTypeList.add("req-escalation-fr");
				    mspNotifyTypeList.add("req-escalation-1");
				    mspNotifyTypeList.add("req-escalation-2");
				    mspNotifyTypeList.add("req-escalation-3");
				    mspNotifyTypeList.add("req-escalation-4");
				    mspNotifyTypeList.add("unapproved_requester");
					// Rooted at MobileNotificationConfig with a LEFT join to
					// NotificationAttributes, and sorted by NOTIFY_TYPE in ascending order.
					SelectQuery query = new SelectQueryImpl(Table.getTable("MobileNotificationConfig"));
					query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
					query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"));
					query.addSelectColumn(Column.getColumn("NotificationAttributes", "TITLE"));
					query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "MOBILE_NOT_ID"));
					query.addSortColumn(new SortColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), true));
					query.addJoin(new Join("MobileNotificationConfig","NotificationAttributes", new String[] {"NOTIF_ATTR_ID"}, new String[] { "NOTIF_ATTR_ID" }, Join.LEFT_JOIN));
					DataObject dataObject = DataAccessUtil.getInstance().get(query);
	
					if (dataObject.containsTable("NotificationAttributes")) {
						Iterator notificationIter = dataObject.getRows("NotificationAttributes");
						while (notificationIter.hasNext()) {
							Row notificationRow = (Row) notificationIter.next();
							String notifyType = (String) notificationRow.get("NOTIFY_TYPE");
							MobileNotificationItem item = new MobileNotificationItem((Long)notificationRow.get("NOTIF_ATTR_ID"),notifyType,(String)notificationRow.get("TITLE"));
				                        // For MSP or SCP, every type is kept except
				                        // unapproved_requester, which is kept only when the
				                        // feature is enabled and the info is visible; that is also
				                        // the only place the flag is updated. For other editions,
				                        // the six types listed above are dropped.
				                        if(isMSPorSCP) {
				                            if("unapproved_requester".equals(notifyType)) {
				                                if(isUnapprovedRequesterEnabled) {
				                                    if(showUnapprovedRequesterInfo) {
				                                        hasUnapporveRequesterVarInList = true;
				                                        notificationAttributesList.add(item);
				                                    }
				                                    else {
				                                        hasUnapporveRequesterVarInList = false;
				                                    }
				                                }
				                            }
				                            else {
				                                notificationAttributesList.add(item);
				                            }
				                        }
				                        else {
				                            if(!mspNotifyTypeList.contains(notifyType)) {
				                                notificationAttributesList.add(item);
				                            }
				                        }
						}
					}     
	
					// The rebuilt list is cached under a fixed key together with the names of both
					// tables it was read from.
					ArrayList tableNames = new ArrayList();
					tableNames.add("NotificationAttributes");
					tableNames.add("MobileNotificationConfig");
					CacheUtil.addToCache("NOTIFICATIONATTRIBUTESLIST",notificationAttributesList, tableNames);
					return notificationAttributesList;        
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.toString());
				}
			}
			return notificationAttributesList;
		}
	}

	/**
	 * Each config row is rewritten from the request. A parameter equal to "on" means true, and any
	 * other value or a missing parameter means false. For example, type "req-escalation-1" reads
	 * MobNotif_req-escalation-1 and MobNotif_req-escalation-1_force, and is audited under the key
	 * "req_escalation_1".
	 */
	public void updateMobileNotifications(HttpServletRequest request)
	{
		try {
			DataObject notificationConfigDO =  getMobileNotificationDO();

			Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
			while (notificationIter.hasNext()) {
				Row notificationAttributeRow = (Row) notificationIter.next();
				Row notificationRow = notificationConfigDO.getRow("MobileNotificationConfig",new Criteria(Column.getColumn("MobileNotificationConfig","NOTIF_ATTR_ID"),notificationAttributeRow.get("NOTIF_ATTR_ID"),QueryConstants.EQUAL) );
                    if(notificationRow != null)
                    {
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
						String notifyType = String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"));
						String aahKey = notifyType.toLowerCase().replace("-", "_");
						Boolean isEnabled = "on".equals(request.getParameter("MobNotif_" + notifyType));
						Boolean notifyAlways = "on".equals(request.getParameter("MobNotif_" + notifyType + "_force"));
						// A FieldDiff is recorded only when the submitted value differs from the
						// stored one. updateRow is still called for every matched row.
						if(!isEnabled.equals(notificationRow.get("ISENABLED"))) {
							fieldDiffArrayList.add(new FieldDiff(aahKey,notificationRow.get("ISENABLED"), isEnabled));
							notificationRow.set("ISENABLED", isEnabled);
						}
						if(!notifyAlways.equals(notificationRow.get("NOTIFYALWAYS"))) {
							fieldDiffArrayList.add(new FieldDiff(aahKey+"_notify_always",notificationRow.get("NOTIFYALWAYS"), notifyAlways));
							notificationRow.set("NOTIFYALWAYS", notifyAlways);
						}
                        notificationConfigDO.updateRow(notificationRow);
						// Writes one audit entry per changed rule, keyed by its MOBILE_NOT_ID, and
						// skips rules with no change.
						if(!fieldDiffArrayList.isEmpty()) {
							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","mobile_app_notification_rule",(Long)notificationRow.get("MOBILE_NOT_ID"),null));
						}
                    }
			}
			// All row changes are saved in one call after the loop, so the audit entries above are
			// written before the data is saved.
			ResourcesUtil.getInstance().update(notificationConfigDO);
		}
		catch(Exception e)
		{
			// Any failure is logged. If it happens before the save call, none of the changes are
			// stored.
			LOGGER.log(Level.SEVERE, e.toString());
		}
	}

	public String getNotificationSelectionScript()
	{
		// Builds JavaScript that changes checkboxes in the parent document. An enabled type gets
		// its checkbox ticked and its _force box enabled, and NOTIFYALWAYS ticks the _force box. A
		// null flag fails on unboxing, and the script built up to that point is returned.
		StringBuilder returnValue = new StringBuilder();
		try {
			DataObject notificationConfigDO =  getMobileNotificationDO();

			Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
			Row notificationRow = null;
			while (notificationIter.hasNext()){
				Row notificationAttributeRow = (Row) notificationIter.next();
				
				notificationRow = notificationConfigDO.getRow("MobileNotificationConfig",new Criteria(Column.getColumn("MobileNotificationConfig","NOTIF_ATTR_ID"),notificationAttributeRow.get("NOTIF_ATTR_ID"),QueryConstants.EQUAL) );
                    if(notificationRow != null)
                    {
                        if((Boolean)notificationRow.get("ISENABLED"))
                        {
                            returnValue.append("parent.document.getElementById('MobNotif_"+String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"))+"').checked = true;");         
                            //Enable isAlways select box for only enabled notifications
                            returnValue.append("parent.document.getElementById('MobNotif_"+String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"))+"_force').disabled = false;");
                        }
                        if((Boolean)notificationRow.get("NOTIFYALWAYS"))
                        {
                            returnValue.append("parent.document.getElementById('MobNotif_"+String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"))+"_force').checked = true;");
                        }
                    }
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.toString());
		}
		return returnValue.toString();
	}

	private DataObject getMobileNotificationDO() throws Exception
	{
		// The INNER join returns only config rows that have a matching NotificationAttributes row.
		SelectQuery selectQuery= new SelectQueryImpl( Table.getTable("MobileNotificationConfig"));
		Join join = new Join("MobileNotificationConfig", "NotificationAttributes",new String[]{"NOTIF_ATTR_ID"},new String[]{"NOTIF_ATTR_ID"},Join.INNER_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "MOBILE_NOT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "ISENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIFYALWAYS"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"));

		return DataAccessUtil.getInstance().get(selectQuery);
	}

	//Check if message of specified type should be sent - true - should be sent to mobile devices
	public boolean isMessageSendable(String notificationType, boolean isLoggedIn)
	{
		// A message is sent only when its type is enabled, meaning it is in the map, and it is
		// either marked notify-always or the user is not logged in. For example, an enabled type
		// with notify-always false is sent only when isLoggedIn is false. An unknown type, or any
		// exception, gives false.
		boolean isMessageSendable = false;

		try {
			Map<String, Boolean> notificationConfigMap = getNotificationConfigMap();
			
			if (notificationConfigMap.containsKey(notificationType)) {
				Boolean notifyAlways = notificationConfigMap.get(notificationType);

				isMessageSendable = (notifyAlways || !isLoggedIn);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}

		return isMessageSendable;
	}
	
	/**
	 * returns <code>Map&lt;String (notification type), Boolean (isNotifyAlways)&gt;</code> for enabled notifications
	 */
	private Map<String, Boolean> getNotificationConfigMap() {
		// Keyed per helpdesk, so each helpdesk caches its own map, which holds only the enabled
		// types. If two rows share a NOTIFY_TYPE, the later one overwrites the earlier.
		String cacheKey = "MOBILE_NOTIFICATION_CONFIG_MAP_" + MDHThreadLocal.getHelpdesk();
		Map<String, Boolean> mobileNotificationConfigMap = (Map<String, Boolean>) CacheUtil.getFromCache(cacheKey);
		
		if (mobileNotificationConfigMap == null) {
			mobileNotificationConfigMap = new HashMap<>();
			
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
				query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", 
						new String[] { "NOTIF_ATTR_ID" }, new String[] { "NOTIF_ATTR_ID" }, Join.INNER_JOIN));
				Criteria criteria = new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, QueryConstants.EQUAL);
				query.setCriteria(criteria);
				
				query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
				query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"));
				query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "MOBILE_NOT_ID"));
				query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"));
				query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "NOTIFYALWAYS"));
				DataObject dataObject = DataAccessUtil.getInstance().get(query);
				
				if (dataObject.containsTable("MobileNotificationConfig")) {
					Iterator notificationIter = dataObject.getRows("MobileNotificationConfig");
					while (notificationIter.hasNext()) {
						Row notificationRow = (Row) notificationIter.next();

						Long notifAttrId = (Long) notificationRow.get("NOTIF_ATTR_ID");
						Boolean notifyAlways = (Boolean) notificationRow.get("NOTIFYALWAYS");
						// Finds the attribute row with the same NOTIF_ATTR_ID to get the type
						// name. A config row without one is skipped.
						Row attrRow = dataObject.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"), notifAttrId, QueryConstants.EQUAL));
						if (attrRow != null) {
							String notifyType = (String) attrRow.get("NOTIFY_TYPE");
							mobileNotificationConfigMap.put(notifyType, notifyAlways);
						}
					}
				}
				
				// The map is cached against MobileNotificationConfig only. On an exception this
				// step is skipped, and the partly built map is returned without being cached.
				ArrayList<String> tableNames = new ArrayList<String>();
				tableNames.add("MobileNotificationConfig");
				CacheUtil.addToCache(cacheKey, mobileNotificationConfigMap, tableNames);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		
		return mobileNotificationConfigMap;
	}

	/**
	 * Inner, non-static class, so creating one needs an enclosing MobileNotificationUtil. Its
	 * setters are private, so values are fixed at construction; description holds the TITLE
	 * column.
	 */
	public class MobileNotificationItem
	{
		private Long notificationId = null;
		private String notification = null;
		private String description = null;

		public MobileNotificationItem(Long notificationId, String notificaiton, String description)
		{
			setNotificationId(notificationId);
			setNotification(notificaiton);
			setDescription(description);
		}

		public Long getNotificationId() 
		{
			return notificationId;
		}
		
		private void setNotificationId(Long notificationId) 
		{
			this.notificationId = notificationId;
		}
		
		public String getNotification() 
		{
			return notification;
		}
		
		private void setNotification(String notification) 
		{
			this.notification = notification;
		}
		
		public String getDescription() 
		{
			return description;
		}
		
		private void setDescription(String description) 
		{
			this.description = description;
		}
	}

    /**
     * Returns the given query unchanged here.
     */
    protected SelectQuery addSCPCriteria(SelectQuery query) throws Exception {
        return query;
    }

}
