/*
 * Keeps the per-module notification rules, stored as NotificationContent rows, and fills the
 * placeholders in notification text. The two updateNotificationDetails methods handle admin saves:
 * they set ISENABLED, rebuild the recipient links in the EscalateToMediator and EscalateToN rows
 * and, for Problem and Solution, write an admin audit entry that compares a snapshot taken before
 * the edit with the saved rows. The getReplaceListFor methods return {column, table, placeholder}
 * triples, and getReplacedString walks them, reads each column from a DataObject and turns ids
 * into display names before substituting. replaceLink, relativeToAbsoluteURL and
 * checkFormatAndSendMail finish and send the resulting mail, and the static template helpers wrap
 * the v3 API calls for notification templates.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** 
 * Utility class for notification settings and notification template variable replacement.
 *
 */
public class NotificationUtil
{
	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	/**
	 * Shared instance handed out by getInstance; it stays null until the first call and is reused
	 * on every later call.
	 */
	private static NotificationUtil notifyUtil = null;
	public static final String USERS = "users";
    public static final String XPATHS = "xpaths";
    /**
     * Maps a module to notification types whose ISENABLED flag the request-based update leaves as
     * stored when the type's request parameter is absent. For example, in the Problem module an
     * absent Problem_Notes_Mention parameter does not switch that rule off.
     */
    private static final HashMap<String, List<String>> NOTIFICATION_TEMPLATES_EXLUDE_MAP = new HashMap<String, List<String>>() {{
        put("Problem", Arrays.asList(new String[] {"Problem_Notes_Mention"}));
        put("Solution", Arrays.asList(new String[] {"Solution_Notes_Mention"}));
    }};
	/** 
	 * Gets the single instance of NotificationUtil. 
	 * 
	 * @return the instance of NotificationUtil
	 * @throws Exception if any problem occurs in method 
	 */
	public static NotificationUtil getInstance() throws Exception
    {
        // Lazily creates the shared instance, so every call after the first returns the same
        // object without asking ServiceDeskUtil again.
        if (notifyUtil == null)
        {
            // A class registered under the key NOTIFICATIONUTIL takes precedence, which lets a
            // subclass stand in for this one; a plain NotificationUtil is built only when no
            // registered instance comes back.
            notifyUtil = (NotificationUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFICATIONUTIL", null);
            if (notifyUtil == null)
            {
                notifyUtil = new NotificationUtil();
            }
        }
        return notifyUtil;
    }
  
  	/**
  	 * Delegates the lookup to NotificationFactory; the argument is a NOTIFICATIONTYPE value, such
  	 * as one built by getNotificationTypeName.
  	 */
  	public boolean isNotificationEnabled(String notificationName) throws Exception
    {
    	return NotificationFactory.getInstance().isNotificationEnabled(notificationName);
    }

    /**
     * Joins the two parts with an underscore: ("Problem", "Add") gives "Problem_Add", and a null
     * part is written as the text "null".
     */
    public String getNotificationTypeName(String rootTypeName, String toAppend)
    {
        return ( rootTypeName + "_" + toAppend);
    }
     
    /**
     * Same joining for a numeric suffix: ("Status", 5L) gives "Status_5".
     */
    public String getNotificationTypeName(String rootTypeName, Long longToAppend)
    {
        return ( rootTypeName + "_" + longToAppend );       
    }
     
    /**
     * Saves one notification type: optionally its subject and content, always its enabled flag,
     * and, when enabled, a fresh recipient list under the row's existing ESCALATETOID. The
     * isEnabled argument is unboxed, so it must not be null, and userIds must be non-null when it
     * is true.
     */
    public  void updateNotificationDetails(String notifType, String subject, String content, String userIds,Boolean isEnabled) throws Exception
    {
        DataObject notifContEditDO = getNotificationDetails(notifType);
        Row notifContRow = notifContEditDO.getRow("NotificationContent");
        // A null, empty or literal "null" subject means the form sent no template text, so both
        // SUBJECT and CONTENT keep their stored values; content is never saved without a subject.
        if (subject ==null || "".equals(subject) || "null".equalsIgnoreCase(subject))
        {
            logger.log(Level.INFO,"Notification content not updated during edit - not updating it");
        }
        else
        {
            notifContRow.set("SUBJECT",subject);
            notifContRow.set("CONTENT",content);
        }
        // The flag is written on every call, so disabling a rule works even when the subject guard
        // skipped the template text.
        notifContRow.set("ISENABLED",isEnabled);
        if(isEnabled )
        {
            Long escToID = (Long)notifContRow.get("ESCALATETOID");
            if(escToID != null )
            {
                // The recipient rows already linked to this escalate id are deleted first, so the
                // loop below replaces the list instead of adding to it.
                Criteria crit = new Criteria ( Column.getColumn("EscalateToN","ESCALATETOID"), escToID,0);
                ResourcesUtil.getInstance().delete(crit);
            } 
            logger.log(Level.INFO,"Update - About to update NotificationContent for BR "+notifType);
            DataObject dataObject = new WritableDataObject();
            // userIds is a comma-separated list such as "4,9", which produces two EscalateToN rows
            // with the same ESCALATETOID. An empty string splits into one empty element and fails
            // the numeric parse below.
            String [] userList = userIds.split(",");
            for(int cnt =0;cnt<userList.length;cnt++)
            {
                Row usrRow = new Row("EscalateToN");
                usrRow.set("ESCALATETOID",escToID);
                // In MSP mode the value 200 stands for the point-of-contact role instead of a user id
                if(ServiceDeskUtil.getInstance().isMSPLicense() && String.valueOf(200).equals(userList[cnt])){
                    usrRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
                }
                else{
                        // Any element that is not a plain number throws NumberFormatException
                        // here, before any of the new recipient rows have been saved.
                        usrRow.set("USERID",new Long(userList[cnt]));
                    }
                dataObject.addRow(usrRow);
            }
            // Recipient rows are written before the content row, so the ESCALATETOID they
            // reference is the one already stored on the content row.
            ResourcesUtil.getInstance().update(dataObject);
        }
        notifContEditDO.updateRow(notifContRow);
        ResourcesUtil.getInstance().update(notifContEditDO);
        // Writes the saved DataObject to the system log under the type name with a _NOTIFICATION
        // suffix.
        ServiceDeskUtil.getInstance().populateSystemLog(
              "Admin", notifType+"_NOTIFICATION", "DataObject for Notification: \n"+notifContEditDO.toString() ,"",2,2);
    }
    
    /**
     * Saves all rules of a module from one form post. A rule is enabled when its type name is
     * present as a request parameter, and its recipients come from the parameter named type +
     * "_USERS". Rules without a parameter are disabled unless the module's exclude list names
     * them.
     */
    public  void updateNotificationDetails(HttpServletRequest request,String module) throws Exception
    {
        DataObject notificationDO = getDOForModule(module);
        // Snapshot taken before any row is changed, so the audit diff for Problem and Solution can
        // compare the old ISENABLED values with the new ones.
        DataObject oldNotificationDO = (DataObject)notificationDO.clone();
        // Keyed by NOTIFICATIONCONTENTID; the new and old recipient lists are filled only for
        // rules whose recipients were replaced, and the audit step compares them.
        HashMap<Long, List<Long>> newNotificationIdToUserIds = new HashMap<>();
        HashMap<Long, List<Long>> oldNotificationIdToUserIds = new HashMap<>();
        Iterator iter = notificationDO.getRows("NotificationContent");
        while(iter.hasNext())
        {   
            Row curRow = (Row)iter.next();
            String type = (String)curRow.get("NOTIFICATIONTYPE");
            Boolean prevIsEnabled = (Boolean) curRow.get("ISENABLED");
            // Set when a Change rule names a non-technician; the recipients of that rule are then
            // left untouched.
            Boolean inValidUserId = Boolean.FALSE;
            logger.log(Level.INFO, "TYPE .... " + type);
            // Change_SLA and any type starting with ReleaseStatus_E-Mail are enabled on every
            // save, whatever the request carries.
            if( "Change_SLA".equalsIgnoreCase(type) || type.startsWith("ReleaseStatus_E-Mail") || request.getParameter(type) != null)
            {	  
                curRow.set("ISENABLED",true);
                logger.log(Level.INFO, "SETTING .... true");
                // Without a _USERS parameter an enabled rule keeps its stored recipients and only
                // its flag changes.
                if(request.getParameter(type+"_USERS")!=null)
                {
                    String userIds = (String)request.getParameter(type+"_USERS");    
                    String []userList = userIds.split(",");
                    List<Long> userIdJson = new ArrayList<>();
                    for(int cnt =0;cnt<userList.length;cnt++)
                    {
                        // For Problem every id is checked before anything is written, so one
                        // non-technician aborts the whole save with "Invalid Input".
                        if(module.equalsIgnoreCase("Problem") && (!UserAdminUtil.getInstance().isTechnician(new Long(userList[cnt])))){
                            throw new Exception("Invalid Input");
                        }
                    } 
                    // A new mediator row is added first so that its generated ESCALATETOID can be
                    // read back and shared by the new EscalateToN rows and the content row.
                    DataObject dataObject = new WritableDataObject();
                    Row escRow = new Row("EscalateToMediator");
                    dataObject.addRow(escRow);
                    dataObject = ResourcesUtil.getInstance().add(dataObject);
                    for(int cnt =0;cnt<userList.length;cnt++)
                    {
                    	Long userId = new Long(userList[cnt]);
                    	// For Change the check runs inside the loop: on the first non-technician,
                    	// the rule's previous enabled value is restored and the remaining ids are
                    	// skipped.
                    	if ("Change".equals(module) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId))
                		{
                			logger.log(Level.INFO, "Aborting notification update - invalid technician userId " + userId + " submitted for notification type " + type);
	                		curRow.set("ISENABLED", prevIsEnabled);
	                		inValidUserId = Boolean.TRUE;
	                		break;
                		}
                		Row usrRow = new Row("EscalateToN");
                		usrRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
                		usrRow.set("USERID",userId);
                		dataObject.addRow(usrRow);
                		userIdJson.add(userId);
                    }
                	if(!inValidUserId)
                	{
                		newNotificationIdToUserIds.put(curRow.getLong("NOTIFICATIONCONTENTID"), userIdJson);
                		// The old list is read while the stored content row still points at the
                		// previous mediator id, because notificationDO is written only after the
                		// loop; reading it later would return the new list.
                		oldNotificationIdToUserIds.put(curRow.getLong("NOTIFICATIONCONTENTID"), getEscalateToUserIdForType(type));
                		ResourcesUtil.getInstance().update(dataObject);
                		// The old mediator id is remembered before the content row is repointed,
                		// so the previous mediator row can be deleted once nothing refers to it.
                		Long prevValue = (Long)curRow.get("ESCALATETOID");
                		curRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));        
                		if(prevValue != null)
                		{
                			Criteria crit = new Criteria ( Column.getColumn("EscalateToMediator","ESCALATETOID"), prevValue,0);
                			ResourcesUtil.getInstance().delete(crit);
                		}
                	}
                }
            }
            else
            {
                // Rules of a module in the exclude map keep their stored flag when they are listed
                // there; every other rule is switched off.
                if(NOTIFICATION_TEMPLATES_EXLUDE_MAP.containsKey(module)){
                    List<String> excludeList = NOTIFICATION_TEMPLATES_EXLUDE_MAP.get(module);
                    if(!excludeList.contains(type)){
                        curRow.set("ISENABLED",false);
                        logger.log(Level.INFO, "SETTING .... false");
                    }
                }else{
                    curRow.set("ISENABLED",false);
                    logger.log(Level.INFO, "SETTING .... false");
                }
            }
            // Every row goes through updateRow, whether or not it changed, before the single
            // update call below.
            notificationDO.updateRow(curRow);
        }
        List<Long> ids = getIdsForOperation(notificationDO);// keep track on before update
        ResourcesUtil.getInstance().update(notificationDO);
        // Only Problem and Solution saves are audited, under the entity names returned by
        // getAPIEntityNameForModule; the ids list says which NotificationContent rows to compare.
        if ("Problem".equalsIgnoreCase(module) || "Solution".equalsIgnoreCase(module))
        {
            populateAdminAuditHistoryForNotificationRules(oldNotificationDO, notificationDO, getAPIEntityNameForModule(module), ids, oldNotificationIdToUserIds, newNotificationIdToUserIds);
        }
        // Logs the whole saved DataObject under the upper-cased module name with a _NOTIFICATION
        // suffix.
        ServiceDeskUtil.getInstance().populateSystemLog(
                "Admin", (module.toUpperCase()+"_NOTIFICATION"), "DataObject for Notification: \n"+notificationDO.toString(), "", 2,2);
    }
    
    /**
     * Returns the stored NotificationContent row together with its recipient rows for one type, as
     * read by NotificationFactory.
     */
    public  DataObject getNotificationDetails(String notificationName) throws Exception
    {
    	return NotificationFactory.getInstance().getNotificationDetails(notificationName);
    }

    
    /**
     * Each entry is {column, table, placeholder}. getReplacedString reads the column from the
     * first row of that table and substitutes the result wherever the placeholder appears.
     */
    public ArrayList getReplaceListForProblem()
    {
         ArrayList list = new ArrayList();
         list.add(new String[]{"PROBLEMID","Problem", "ProblemID"});
         list.add(new String[]{"REPORTEDTIME","Problem", "CreatedDate"});
         list.add(new String[]{"DUEBYTIME","Problem", "DueByDate"});
         list.add(new String[]{"TITLE","Problem", "Title"});
         list.add(new String[]{"FULL_DESCRIPTION","ProblemToDescription", "Description"});
         list.add(new String[]{"STATUSID","Problem","Status"});
         list.add(new String[]{"PRIORITYID","Problem","Priority"});
         list.add(new String[]{"URGENCYID","Problem","Urgency"});
         list.add(new String[]{"CATEGORYID","Problem","Category"});
         list.add(new String[]{"SUBCATEGORYID","Problem","SubCategory"});
         list.add(new String[]{"ITEMID","Problem","Item"});
         list.add(new String[]{"ORIGINATORID","Problem","ReportedBy"});
         list.add(new String[]{"OWNERID","Problem","Technician"});
         list.add(new String[]{"SITEID","Problem","Site"});
         // SITEID appears several times because getReplacedString picks the site name,
         // description, address, city or postal code by placeholder, not by column.
         list.add(new String[]{"SITEID","Problem","siteDescription"});
         list.add(new String[]{"SITEID","Problem","siteAddress"});
         list.add(new String[]{"SITEID","Problem","siteCity"});
         list.add(new String[]{"SITEID","Problem","sitePostalcode"});
         list.add(new String[]{"DESCRIPTION","Solution","Solution"});
         list.add(new String[]{"ROOTCAUSE","RootCause","RootCause"});
         list.add(new String[]{"DESCRIPTION","WorkAround","WorkAround"});
         list.add(new String[]{"KNOWNERROR","ProblemResolution","KnownError"});
         list.add(new String[]{"SYMPTOM","Symptom","Symptoms"});
         list.add(new String[]{"IMPACT","ImpactDetail","ImpactDesc"});
         list.add(new String[]{"IMPACTID","ProblemResolution","Impact"});
         list.add(new String[]{"QUEUEID", "ProblemToQueue","Group"});
         // User-defined Problem fields live in a dynamic table, and each of its columns becomes a
         // placeholder named after the column. If the lookup fails, the stack trace is printed and
         // the list goes on without those fields.
         String dynaTableName = MDHSettings.getInstance().getDynamicTableName("Problem_Fields");
         try {
              ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap(dynaTableName).keySet().forEach(columnName -> list.add(new String[]{(String) columnName, dynaTableName, (String) columnName}));
         }
         catch (Exception e) {
              e.printStackTrace();
         }
         list.add(new String[]{"SITEID","Problem","AccountName"});
         // The null table marks a value that does not come from the DataObject: getReplacedString
         // builds the signature from the current user.
         list.add(new String[]{"EMAILSIGNATURE", null, "EmailSignature"});
         return list;
    }

    /**
     * Replace list for change templates in the same {column, table, placeholder} form; several
     * placeholders can share one column, as TITLE does for Title and ChangeTitle.
     */
    public ArrayList getReplaceListForChange(){
        
        ArrayList list = new ArrayList();
        list.add(new String[]{ "CHANGEID","ChangeDetails","ChangeID"});
        list.add(new String[]{ "CREATEDTIME","ChangeDetails","CreatedTime"});
        list.add(new String[]{ "COMPLETEDTIME","ChangeDetails","CompletedTime"});
        list.add(new String[]{ "SCHEDULEDENDTIME","ChangeDetails","ScheduledEndTime"});
        list.add(new String[]{ "SCHEDULEDSTARTTIME","ChangeDetails","ScheduledStartTime"});
        list.add(new String[]{ "TITLE","ChangeDetails","Title"});
        list.add(new String[]{"TITLE","ChangeDetails", "ChangeTitle"});
        list.add(new String[]{ "FULL_DESCRIPTION","ChangeToDescription","Description"});
        list.add(new String[]{ "WFSTATUSID","ChangeDetails","StatusName"});
        list.add(new String[]{ "WFSTAGEID","ChangeDetails","StageName"});
        list.add(new String[]{ "PRIORITYID","ChangeDetails","Priority"});
        list.add(new String[]{ "REASONFORCHANGEID","ChangeDetails","ReasonForChange"});
		list.add(new String[]{ "URGENCYID","ChangeDetails","Urgency"});
        list.add(new String[]{ "CHANGETYPEID","ChangeDetails","ChangeType"});
        list.add(new String[]{ "CATEGORYID","ChangeDetails","Category"});
        list.add(new String[]{ "SUBCATEGORYID","ChangeDetails","SubCategory"});
        list.add(new String[]{ "ITEMID","ChangeDetails","Item"});
		list.add(new String[]{ "INITIATORID","ChangeDetails","InitiatedBy"});
        list.add(new String[]{ "TECHNICIANID","ChangeDetails","Technician"});
		list.add(new String[]{ "GROUPID","ChangeDetails","Group"});
        list.add(new String[]{ "SITEID","ChangeDetails","Site"});
        list.add(new String[]{ "SITEID","ChangeDetails","siteDescription"});
        list.add(new String[]{ "SITEID","ChangeDetails","siteAddress"});
        list.add(new String[]{ "SITEID","ChangeDetails","siteCity"});
        list.add(new String[]{ "SITEID","ChangeDetails","sitePostalcode"});
        list.add(new String[]{"BACKOUTPLAN","ChangeDefaultFields","BackOut"});
        list.add(new String[]{"ROLLOUTPLAN","ChangeDefaultFields","RollOut"});
        list.add(new String[]{"CHECKLIST","ChangeDefaultFields","CheckList"});
        list.add(new String[]{"IMPACTDESC","ChangeDefaultFields","ImpactDesc"});
        list.add(new String[]{ "IMPACTID","ChangeDetails","Impact"});
        list.add(new String[]{"REVIEW","ChangeDefaultFields","Review"});
        list.add(new String[]{"RISKID","ChangeDetails","Risk"});
        // UDF columns: 151-200 are UDF_DATE1-50, 101-150 are UDF_LONG1-50, the rest UDF_CHAR
        int changeUDFFieldsCnt = 200;
        // Counts down from 200: cnt 175 gives UDF_DATE25, cnt 120 gives UDF_LONG20 and cnt 7 gives
        // UDF_CHAR7. Higher-numbered names such as UDF_CHAR10 therefore come earlier in the list
        // than UDF_CHAR1, and getReplacedString walks the list in that order.
        for(int cnt = changeUDFFieldsCnt;cnt>=1;cnt--)
        {
            int index = cnt;
            String colName = "UDF_CHAR";
            if(cnt>150)
            {
                index = index-150;
                colName="UDF_DATE";
            }
            else if(cnt>100 && cnt <=150)
            {
                index = index-100;
                colName="UDF_LONG";
            }
            // The column name doubles as the placeholder, so a template refers to a change field
            // by its raw column name.
            list.add(new String[]{colName+String.valueOf(index),"Change_Fields",colName+String.valueOf(index)});
        }
        list.add(new String[]{"SITEID","ChangeDetails","AccountName"});
        list.add(new String[]{ "EMAILSIGNATURE",null,"EmailSignature"});
        list.add(new String[]{ "SLAID","ChangeDetails","SLAName"});
        
		// The UAT and release descriptions come from ChangeDescriptiveFields; getReplacedString
		// fetches them through the descriptive-field list API by column name, not from the
		// DataObject.
		list.add(new String[]{ "UAT_SCHEDULEDSTARTTIME","ChangeDetails","UATScheduledStartTime"});
        list.add(new String[]{ "UAT_SCHEDULEDENDTIME","ChangeDetails","UATScheduledEndTime"});
        list.add(new String[]{ "UAT_ACTUALSTARTTIME","ChangeDetails","UATActualStartTime"});
        list.add(new String[]{ "UAT_ACTUALENDTIME","ChangeDetails","UATActualEndTime"});
        list.add(new String[]{ "UAT_DESCRIPTION","ChangeDescriptiveFields","UATDescription"});
        list.add(new String[]{ "RELEASE_SCHEDULEDSTARTTIME","ChangeDetails","ReleaseScheduledStartTime"});
        list.add(new String[]{ "RELEASE_SCHEDULEDENDTIME","ChangeDetails","ReleaseScheduledEndTime"});
        list.add(new String[]{ "RELEASE_ACTUALSTARTTIME","ChangeDetails","ReleaseActualStartTime"});
        list.add(new String[]{ "RELEASE_ACTUALENDTIME","ChangeDetails","ReleaseActualEndTime"});
        list.add(new String[]{ "RELEASE_DESCRIPTION","ChangeDescriptiveFields","ReleaseDescription"});
        return list;
    }
    
    /**
     * In this list the middle element names the value's type (datetime, String, JSONObject,
     * JSONArray) rather than a table.
     */
    public static ArrayList getReplaceListForAnnouncement() throws Exception{
        
        ArrayList list = new ArrayList();
        list.add(new String[]{ "from_date","datetime","StartDate"});
        list.add(new String[]{ "to_date","datetime","EndDate"});
        list.add(new String[]{ "title","String","AnnouncementTitle"});
        list.add(new String[]{ "content","String","AnnouncementDescription"});
        list.add(new String[]{ "created_by","JSONObject","CreatedBy"});
        list.add(new String[]{ "priority","JSONObject","Priority"});
        list.add(new String[]{ "announcement_type","JSONObject","AnnouncementType"});
        list.add(new String[]{ "service_category","JSONArray","ServicesInvolved"});
        
        return list;
    }
    
     /**
      * Replace list for task templates; CREATEDBY and OWNERID are turned into user names by
      * getReplacedString.
      */
     public static ArrayList getReplaceListForTask() throws Exception{
        
        ArrayList list = new ArrayList();
        list.add(new String[]{ "TASKID","TaskDetails","TaskId"});
        list.add(new String[]{ "CREATEDDATE","TaskDetails","CreatedDate"});
        list.add(new String[]{ "SCHEDULEDSTARTTIME","TaskDetails","StartDate"});
        list.add(new String[]{ "SCHEDULEDENDTIME","TaskDetails","DueByDate"});
        list.add(new String[]{ "TITLE","TaskDetails","TaskTitle"});
        list.add(new String[]{ "DESCRIPTION","TaskDetails","TaskDescription"});
        list.add(new String[]{ "COMMENTS","TaskDetails","TaskComments"});
        list.add(new String[]{ "CREATEDBY","TaskDetails","CreatedBy"});
        list.add(new String[]{ "OWNERID","TaskDetails","Technician"});
        return list;
    }
     
     /**
      * MODULEID feeds the EntityLink placeholder, which getReplacedString turns into a link to the
      * reminder's parent entity.
      */
     public static ArrayList getReplaceListForEventReminder() throws Exception{
        
        ArrayList list = new ArrayList();
        list.add(new String[]{ "TASKDATE","TaskTable","ReminderDate"});
        list.add(new String[]{ "TASKTEXT","TaskTable","ReminderDescription"});
        list.add(new String[]{ "MODULEID","TaskTable","EntityLink"});
       
        return list;
    }
        
    /**
     * Fills every placeholder found in title from dataObject. For each triple it reads the first
     * value of the column, resolves it by the column or placeholder rules below, HTML-encodes it
     * when toencode is set and the table allows it, then substitutes it. A placeholder absent from
     * title costs nothing beyond the indexOf check.
     */
    public String getReplacedString(String title, DataObject dataObject, ArrayList colNames,boolean toencode) throws Exception
    {
        int size = colNames.size();
        // The id-to-name maps are loaded once, before the loop, so each lookup below is a map read
        // rather than a query.
        Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition();
        Hashtable stages = SDUtil.stageDefinition();
        ReadOnlyMap wfstatus = ChangeAdminUtil.getInstance().getAllStatusDefinition();
        ReadOnlyMap wfstage = ChangeAdminUtil.getInstance().getAllStageDefinition();
        ReadOnlyMap reasonsForChange = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
        WorkOrderUtil.getInstance().statusDefinition();
        Hashtable urgencies = SDUtil.urgencyDefinition();
        HdServiceDeskUtil.getInstance().getAllTechnician();
        Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition();
        Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
        Hashtable items = WorkOrderUtil.getInstance().itemDefinition();
        ReadOnlyMap changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
        Hashtable impacts = SDUtil.impactDefinition();
        SDUtil.serviceDefinition(null, Boolean.TRUE);
        Hashtable queue = QueueUtil.getInstance().getAllQueues();
        HashMap sites = (HashMap)ServiceDeskUtil.getInstance().getAllSite();
         ReadOnlyMap risks = CMQueryUtil.getInstance().getAllRiskDetails();
        for(int i=0;i<size;i++){
            String[] curCol = (String[])colNames.get(i);
            String colName = curCol[0];
            String tableName = curCol[1];
            String toBeReplaced = curCol[2];
            // indexOf is a plain substring test, so a placeholder that is part of a longer one
            // also counts as present.
            if(title.indexOf(toBeReplaced) >= 0)
            {
                Object value = null;
                // A triple whose table is missing from the DataObject leaves the value null, and
                // the branches below then turn it into "" or "N/A".
                if(dataObject.containsTable(tableName)){
                    value = dataObject.getFirstValue(tableName,colName);
                }
                // Date columns are formatted by module: change dates in the current user's time
                // setting, problem dates by getTimeAsString without a user, and anything else in
                // the fixed pattern dd-MMM-yyyy HH:mm.
                if(HdNotificationUtil.getInstance().isDateColumn(colName))
                {
                    if(dataObject != null)
                    {
                        ServiceDeskUtil sdObject = ServiceDeskUtil.getInstance();
                        if(dataObject.containsTable("ChangeDetails")){
                            value = ServiceDeskUtil.getTimeAsString(sdObject.getUserId(),(Long)value,null);
                        }
                        else if(dataObject.containsTable("Problem")){
                            value = ServiceDeskUtil.getTimeAsString(null,(Long)value,null,null);
                        }
                        else
                            value = NotificationFactory.formateDate((Long)value,"dd-MMM-yyyy HH:mm");
                    }
                    else    
                        value = NotificationFactory.formateDate((Long)value,"dd-MMM-yyyy HH:mm");
                }
                else if ("STATUSID".equals(colName)){
                    // Approval rows use the approval status names; every other STATUSID goes
                    // through the request status names.
                    if(tableName.equals("ApprovalDetails")){
                        value = HdServiceDeskUtil.getInstance().getApprStatusName((Long)value,"");
                    }
                    else{
                        value = SDUtil.getStatusName((Long)value,"");
                    }
                }
                else if ("WFSTATUSID".equals(colName)) {
                    // This lookup pattern repeats below: a null id becomes "", a known id becomes
                    // its name, and an id missing from the map is kept as the raw Long.
                    if (value !=null) {
                        if(wfstatus.get((Long)value) != null) {
                            value = (String)wfstatus.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("WFSTAGEID".equals(colName)) {
                    if (value !=null) {
                        if(wfstage.get((Long)value) != null) {
                            value = (String)wfstage.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("PRIORITYID".equals(colName)){
                    if (value !=null) {
                        if (priorities.get((Long)value) != null){
                            value = (String)priorities.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("RISKID".equals(colName)){
                    if (value !=null) {
                        if (risks.get((Long)value) != null){
                            value = (String)risks.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("REASONFORCHANGEID".equals(colName)){
                    if (value !=null) {
                        if (reasonsForChange.get((Long)value) != null){
                             value = (String)reasonsForChange.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("CATEGORYID".equals(colName)){
                    if (value !=null) {
                        if (categories.get((Long)value) != null){
                            value = (String)categories.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("SUBCATEGORYID".equals(colName)){
                    if (value !=null) {
                        if (subcategories.get((Long)value) != null){
                            value = (String)subcategories.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("ITEMID".equals(colName)){
                    if (value !=null) {
                        if (items.get((Long)value) != null){
                            value = (String)items.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("IMPACTID".equals(colName)){
                    if (value !=null) {
                        if (impacts.get((Long)value) != null){
                            value = (String)impacts.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("CHANGETYPEID".equals(colName)){
                    if (value !=null) {
                        if (changeTypes.get((Long)value) != null){
                            value = (String)changeTypes.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("URGENCYID".equals(colName)){
                    if (value !=null) {
                        if (urgencies.get((Long)value) != null){
                            value = (String)urgencies.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if ("STAGEID".equals(colName)){
                    if (value !=null) {
                        if (stages.get((Long)value) != null){
                            value = (String)stages.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if("OWNERID".equals(colName) || "ORIGINATORID".equals(colName) || "CREATEDBY".equals(colName) || "USERID".equals(colName) ||
                        "INITIATORID".equals(colName) || "TECHNICIANID".equals(colName)){
                    // Person columns resolve to the user's name, and an empty column prints "N/A"
                    // instead of the "" that the lookups use.
                    if(value != null)
                        value = HdServiceDeskUtil.getInstance().getUserName((Long)value);
                    else
                        value="N/A";
                }
				else if (("GROUPID".equals(colName) || "QUEUEID".equals(colName)) && "Group".equals(toBeReplaced)){
                    // Group names are looked up only for the Group placeholder; GROUPID or QUEUEID
                    // under any other placeholder keeps the raw id.
                    if (value !=null) {
                        if (queue.get((Long)value) != null){
                            value = (String)queue.get((Long)value);
                        }
                    }
                    else{
                        value="";
                    }
                }
                else if("SITEID".equals(colName) && "Site".equals(toBeReplaced))
                {
                    // The site name comes from the preloaded site map, so unlike the other site
                    // branches it needs no per-site query.
                    if(value != null){
                        if(sites.get((Long)value) != null)
                            value = (String)sites.get((Long)value);
                    }
                    else
                        value="";
                }
                else if("SITEID".equals(colName) && "siteAddress".equals(toBeReplaced))
                {
                    // Joins door number, street and landmark with single spaces; missing parts
                    // become "", so a site with only a street gives " street " with the spaces
                    // kept.
                    if(value != null){
                        Long siteID = (Long)value;
                        DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                        Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                        if(siteAdd != null){
                                String siteAdd1 = (siteAdd.get("DOOR_NO") != null ? (String)siteAdd.getString("DOOR_NO") : "");
                            String siteAdd2 = (siteAdd.get("STREET") != null ? (String)siteAdd.getString("STREET") : "");
                            String siteAdd3 = (siteAdd.get("LANDMARK") != null ? (String)siteAdd.getString("LANDMARK") : "");
                            value = siteAdd1 + " " + siteAdd2 + " " + siteAdd3;
                        }
                        else
                            value = "";
                    }
                    else
                        value="";
                }
                else if("SITEID".equals(colName) && "siteCity".equals(toBeReplaced))
                {
                    if(value != null){
                        Long siteID = (Long)value;
                        DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                        Row city = siteDetailsDO.getRow("AaaPostalAddress");
                        if(city != null)
                            value =(String) city.get("CITY");
                        else
                            value = "";
                    }
                    else
                        value="";
                }
                else if("SITEID".equals(colName) && "sitePostalcode".equals(toBeReplaced))
                {
                    if(value != null){
                        Long siteID = (Long)value;
                        DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                        Row sitePostalcode = siteDetailsDO.getRow("AaaPostalAddress");
                        if(sitePostalcode != null)
                            value =(String) sitePostalcode.get("POSTALCODE");
                        else
                            value = "";
                    }
                    else
                        value="";
                }
                else if("SITEID".equals(colName) && "siteDescription".equals(toBeReplaced))
                {
                    // The description comes from the site's SDOrganization row, while address,
                    // city and postal code come from AaaPostalAddress.
                    if(value != null){
                        Long siteID = (Long)value;
                        DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(siteID);
                        Row siteDescription = siteDetailsDO.getRow("SDOrganization");
                        value =(String) siteDescription.get("DESCRIPTION");
                    }
                    else
                        value="";
                }
                else if("EMAILSIGNATURE".equals(colName))
                {
                    // The signature belongs to the user in the current ServiceDeskUtil context,
                    // not to anyone in the DataObject; with no current user it is "".
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if(userId != null)
                    {
                        String emailsignature = ServiceDeskUtil.getUserSignature(userId.toString());
                        emailsignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailsignature);
                        value = emailsignature;
                    }
                    else
                        value="";
                }
                else if(ServiceDeskUtil.getInstance().isMSPLicense() && "SITEID".equals(colName) && "AccountName".equals(toBeReplaced))
                {
                    // Applies only under an MSP license; without one no branch matches
                    // AccountName, so the raw site id is substituted.
                    if(value != null){
                        value = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite((Long)value));
                    }
                    else
                        value="";
                }
                else if ("SLAID".equals(colName) && "SLAName".equals(toBeReplaced))
                {
                   // A null SLA id becomes "", otherwise ChangeSLAUtil supplies the name.
                   if(value != null){
                    value = ChangeSLAUtil.getInstance().getName((Long)value);
                   }
                   else
                        value = "";
                }
                else if("ChangeToDescription".equals(tableName))
                {
                    // The change description gets image tokens appended for the change id; null,
                    // the text "null" and "" all become "".
                    Long changeId = (Long)dataObject.getFirstValue("ChangeDetails","CHANGEID");
                    if(value==null || value.equals("null") || value.equals(""))
                        value="";
                    else
                        value = InlineImageUtil.getInstance().appendImageToken(value.toString(), "change", changeId);
                }
                else if("ChangeDefaultFields".equals(tableName)){
                    // Here the stored value is a descriptive-field id, and the text is fetched
                    // with a v3 GET on /changes/{changeId}/descriptive_fields/{descId} as the
                    // current user.
                    if(value != null){
                        Long descId = Long.valueOf(value.toString());
                        Long changeId = (Long)dataObject.getFirstValue("ChangeDetails","CHANGEID");
                        String path ="/changes/" + changeId + "/descriptive_fields/" + descId;
                        com.calvodex.sdpod.v3api.APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change_descriptive_field", descId, path, ServiceDeskUtil.getInstance().getUserId(), true, false, false, null);
                        JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
                        String desc = resultJSON.getJSONObject("descriptive_field").optString("description");
                        if (desc == null || desc.equals("null") || desc.equals(""))
                            value = "";
                        else
                        {
                            // When encoding, the HTML is kept and image tokens are appended.
                            // Otherwise the tags are stripped by Jsoup, so "<p>Step
                            // <b>one</b></p>" becomes "Step one".
                            if (toencode)
                            {
                                desc = InlineImageUtil.getInstance().appendImageToken(desc, "change_descriptive_field", descId);
                            }
                            else
                            {
                                desc = desc.trim();
                                Document htmlDoc = Jsoup.parse(desc);
                                desc = htmlDoc.text();
                            }
                            value = desc;
                        }
                    }
                    else
                        value = "";
                }
                else if(colName.startsWith("UDF_PICK") && tableName.equals(MDHSettings.getInstance().getDynamicTableName("Problem_Fields"))){
                        // Pick-list columns hold a PickListID, which is swapped for its VALUE;
                        // when no matching row exists the id itself is substituted.
                        DataObject pickObj = DataAccessUtil.getInstance().get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues","PickListID"),dataObject.getFirstValue(tableName, colName)
                                        ,0));
                        if(pickObj.containsTable("UDF_PickListValues")){
                            value = pickObj.getFirstValue("UDF_PickListValues","VALUE");
                        }
                 }
                else if( colName.equals("MODULEID") && toBeReplaced.equals("EntityLink")){
                    
                    // The task id is read only when the DataObject has a TaskTable row; the
                    // MODULEID value names the parent module passed to getEntityName.
                    Long taskId = null;
                    if(!dataObject.isEmpty() && dataObject.containsTable("TaskTable")){
                        taskId = (Long) dataObject.getFirstValue("TaskTable","TASKID");
                    }
                    value = ReminderAPIUtil.getInstance().getParentLink(SDModuleUtil.getEntityName((Long)value), taskId);
                    
                }
                 else if("ChangeDescriptiveFields".equals(tableName)){
                    
                    // These fields are found by name, with a list call whose search rule is name =
                    // column name under /changes/{changeId}/descriptive_fields. Only the first
                    // match is used.
                    Long changeId = (Long)dataObject.getFirstValue("ChangeDetails","CHANGEID");
                    String path;
                    path = "/changes/" + changeId + "/descriptive_fields";
                    JSONObject searchRule = new JSONObject().put("field", "name").put("condition", "=").put("value", colName);
                    JSONObject list_info = new JSONObject();
                    list_info.put("search_criteria",searchRule);
                    
                    
                    com.calvodex.sdpod.v3api.APIRequest descRequest = SDPAPIUtil.invokeListAPICall("change_descriptive_field", list_info, path, ServiceDeskUtil.getInstance().getUserId(), true, false);
                    JSONObject result = descRequest.result.getResultJSON(EntityOperation.GET);
                    // An empty result array makes optJSONObject return null, which leaves desc as
                    // "" and the value as "".
                    result = (result.getJSONArray("descriptive_fields")).optJSONObject(0);
                    String desc = "";
                    if (result!=null && result.get("description")!=null && !"null".equals(result.get("description")))
                        desc = result.optString("description");
                    if (desc == null || desc.equals("null") || desc.equals(""))
                        value = "";
                    else
                    {
                        if (toencode)
                        {
                            desc = InlineImageUtil.getInstance().appendImageToken(desc, "change_descriptive_field", result.getLong("id"));
                        }
                        else
                        {
                            desc = desc.trim();
                            Document htmlDoc = Jsoup.parse(desc);
                            desc = htmlDoc.text();
                        }
                        value = desc;
                          }
                    
                 }
                // Only values from ChangeDetails, Change_Fields, Problem and the Problem dynamic
                // table are HTML-encoded here; descriptions, signatures and site texts pass
                // through as they are, and dates are never encoded.
                if (toencode && (value != null)&& value instanceof String && !HdNotificationUtil.getInstance().isDateColumn(colName))
                {
                    if("ChangeDetails".equals(tableName) || "Change_Fields".equals(tableName) || "Problem".equals(tableName)
                            || MDHSettings.getInstance().getDynamicTableName("Problem_Fields").equals(tableName))
                       value = XSSEncoder.getInstance().encodeHTML(value.toString());
                }
                 // title is rebuilt on each pass, so later triples see the text with earlier
                 // placeholders already replaced.
                 title = StringUtil.getInstance().replaceNotificationVariable(title, value, toBeReplaced);
            }
        }
        return title;
   }
  
    /**
     * Replace list for approval templates; ApproveStatus resolves through the approval status
     * names because its table is ApprovalDetails.
     */
    public ArrayList getReplaceListForApproval()
    {
         ArrayList list = new ArrayList();
         list.add(new String[]{ "SENT_DATE","ApprovalStage","SentOn"});
         list.add(new String[]{ "EMAIL","ApprovalDetails","ApprovalSentTo"});
         list.add(new String[]{ "ACTION_DATE","ApprovalDetails","ActedOn"});
         list.add(new String[]{ "STATUSID","ApprovalDetails","ApproveStatus"});
         list.add(new String[]{ "COMMENTS","ApprovalDetails","ApproveComments"});
         return list;
    }

    /**
     * Change approvals take the approver's first name and the status name directly from joined
     * tables, so no id lookup is needed for them.
     */
    public ArrayList getReplaceListForChangeApproval()
    {
         ArrayList list = new ArrayList();
         list.add(new String[]{ "SENT_DATE","ApprovalStage","SentOn"});
         list.add(new String[]{ "FIRST_NAME","AaaUser","ApprovalSentTo"});
         list.add(new String[]{ "ACTION_DATE","ApprovalDetails","ActedOn"});
         list.add(new String[]{ "STATUSNAME","ApprovalStatusDefinition","ApproveStatus"});
         list.add(new String[]{ "COMMENTS","ApprovalDetails","ApproveComments"});
         return list;
    }
    
    /**
     * Same triples as getReplaceListForApproval, kept as a separate list for request approvals.
     */
    public ArrayList getReplaceListForRequestApproval()
    {
         ArrayList list = new ArrayList();
         list.add(new String[]{ "SENT_DATE","ApprovalStage","SentOn"});
         list.add(new String[]{ "EMAIL","ApprovalDetails","ApprovalSentTo"});
         list.add(new String[]{ "ACTION_DATE","ApprovalDetails","ActedOn"});
         list.add(new String[]{ "STATUSID","ApprovalDetails","ApproveStatus"});
         list.add(new String[]{ "COMMENTS","ApprovalDetails","ApproveComments"});
         return list;
    }

    /**
     * Loads all NotificationContent rows of a module, with no request id or type filter.
     */
    public DataObject getDOForModule(String module ) throws Exception
    {
        return getDOForModule(module,null,null);
    }
    /**
     * requestID and notificationType are passed on to getModuleQuery, which does not use them in
     * the filter it builds.
     */
    public DataObject getDOForModule(String module,Long requestID,String notificationType ) throws Exception
    {
        return DataAccessUtil.getInstance().get(getModuleQuery(module,requestID,notificationType));
    }
    /**
     * Builds the select over NotificationContent filtered on MODULE, with extra module-specific
     * conditions below. Subclasses can override it to change which rules getDOForModule returns.
     */
    protected SelectQueryImpl getModuleQuery(String module,Long requestID,String notificationType) throws Exception
    {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sqlImpl.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        Criteria crit = new Criteria(Column.getColumn("NotificationContent","MODULE"),module,0);
        // Project rules are stored under two module names, so MileStone rows are OR-ed into the
        // filter.
        if("Project".equals(module))
        {
         crit = crit.or(new Criteria(Column.getColumn("NotificationContent","MODULE"),"MileStone",0));
        }
		if("Task".equals(module)){
            List templateNotifications = new ArrayList();
            templateNotifications.add("TaskComment_Notification");
			// For Task the rows are narrowed further on NOTIFICATIONTYPE against a list that holds
			// only TaskComment_Notification.
			crit = crit.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), templateNotifications.toArray(),
							9));
        }
		if(module != null && module.equals("Change"))
		{
			 // For Change the rows are narrowed further on NOTIFICATIONTYPE against the pattern
			 // Change_Status*.
			 crit = crit.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Change_Status*",3));
         }
         sqlImpl.setCriteria(crit);
        return sqlImpl;
    }
    
    /**
     * Puts two page attributes per rule, TYPE_NAMES and TYPE_IDS, for the recipient pickers, and
     * returns a JSON array of the enabled NOTIFICATIONTYPE values. For users 3 and 8 whose names
     * resolve, IDS is "3,8" and NAMES is the two quoted names joined by the localized "and".
     */
    public String getDetailsForModule(String module,PageContext pageContext)throws Exception
    {
        DataObject notDO = this.getDOForModule(module);
        Iterator iter = notDO.getRows("NotificationContent");
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
         SDResourceBundle bnd = new SDResourceBundle(request );
        StringBuffer buffer = new StringBuffer();
        org.json.JSONArray selectedItems = new org.json.JSONArray();
        while(iter.hasNext())
        {
            Row curRow = (Row)iter.next();
            // A rule with no ESCALATETOID has no recipients, so both attributes are set to "" and
            // the page never finds them missing.
            if(curRow.get("ESCALATETOID") != null)
            {
                DataObject daob = NotificationFactory.getInstance().getNotificationDetails((Long)curRow.get("NOTIFICATIONCONTENTID"));
                Iterator it = daob.getRows("EscalateToN");
                String displayName = "";
                String userIds = "";
                boolean isFirst = true;
                while(it.hasNext())
                {
                    Row curr = (Row)it.next();
                    Long user_id = (Long)curr.getLong("USERID");
                    String first_name = ServiceDeskUtil.getInstance().getUserName(user_id);
                    // A user whose name does not resolve is left out of both the names and the
                    // ids, so the two attributes stay aligned.
                    if(first_name == null)
                    {
                        continue;
                    }
                    if(!isFirst)
                    {
                        displayName += " "+bnd.getString("sdp.admin.common.and")+" \""+first_name+"\"";
                        userIds += ","+user_id;
                    }
                    else
                    {
                        isFirst = false;
                        displayName = "\""+first_name+"\"";
                        userIds = user_id.toString();
                    }
                }
                pageContext.setAttribute((String)curRow.get("NOTIFICATIONTYPE")+"_NAMES",displayName);
                pageContext.setAttribute((String)curRow.get("NOTIFICATIONTYPE")+"_IDS",userIds);
            }
            else
            {
                pageContext.setAttribute((String)curRow.get("NOTIFICATIONTYPE")+"_NAMES","");
                pageContext.setAttribute((String)curRow.get("NOTIFICATIONTYPE")+"_IDS", "");
            }
            
            // A null ISENABLED is treated as disabled, so that type is not listed in the returned
            // array.
            if(curRow.get("ISENABLED") != null)
            {
                boolean enabled = (Boolean)curRow.get("ISENABLED");
                if(enabled)
                {
                    selectedItems.put(curRow.get("NOTIFICATIONTYPE"));
                }
            }
        }
        buffer.append(selectedItems.toString());
        return buffer.toString();
        
    }

    /**
     * Replaces each occurrence of $ProblemLink, $ChangeLink, $RequestLink or $ReleaseLink,
     * depending on module, with a detail-page URL ending in itemId. Problem is the default for any
     * other module.
     */
    public String replaceLink(String text,Long itemId,String module) throws Exception
    {
        String url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/problems?mode=detail&entity_id=";
        String toReplace="ProblemLink";
        if("Change".equals(module))
        {
            url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/changes?mode=detail&entity_id=";
            toReplace="ChangeLink";
        }
        else if("Request".equalsIgnoreCase(module))
        {
            url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=";
            toReplace="RequestLink";
        }
        else if("Release".equalsIgnoreCase(module))
        {
            url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/releases?mode=detail&entity_id=";
            toReplace="ReleaseLink";
        }
        url = url+itemId;
        // The portal id is added only when module is exactly Change, Problem or Release; Request
        // links, and lower-case release, get none.
        if("Change".equals(module) || "Problem".equals(module) || "Release".equals(module))
            url = url+"&PORTALID="+MDHThreadLocal.getHelpdesk();
        // replaceAll treats the $ in the pattern as a regex character, hence the escape, and a $
        // or backslash in url would be read as a group reference in the replacement.
        text = text.replaceAll("\\$"+toReplace,url);
        
        return text;
    }
    
    
    
    public String relativeToAbsoluteURL(String htmlText) throws Exception
    {
        String newStr;
        String tokenString;
        int index;
        int startIndex;
        int endIndex;
        String urlStr;
        
        int fromIndex=0;
        
		while(fromIndex<htmlText.length()) 
		{


			tokenString = "href=\"";
			index=htmlText.indexOf(tokenString, fromIndex);
			if (index > -1) {
				startIndex = index+tokenString.length();
				endIndex = htmlText.indexOf("\"", startIndex);
					urlStr = htmlText.substring(startIndex, endIndex);
				urlStr = urlStr.trim();
				// new URL(base, relative) follows the standard resolution rules, so "/x", "x" and
				// "../x" each resolve against the base.
				URL baseUrl =
					new URL(ServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl());
				URL contextUrl = new URL(baseUrl, urlStr);
                
				// The text is spliced only when resolution changed the value, which leaves
				// absolute links byte-for-byte the same.
				if(!urlStr.equals(contextUrl.toString()))
				{
					newStr = htmlText.substring(0, startIndex);
					newStr = newStr + contextUrl;
					newStr = newStr + htmlText.substring(endIndex, htmlText.length());
					htmlText = newStr;
				}
                
				// The search resumes one character past this href, so the next indexOf finds the
				// following link even after the splice has lengthened the text.
				fromIndex = index+1;
            }
			else
			{
				fromIndex = htmlText.length();
			}
        }
        return htmlText;
    }
    
    /**
     * Sends one system notification and returns the message id that NotificationFactory gives
     * back.
     */
    public String checkFormatAndSendMail(String emailId,String subject,String description) throws Exception
    {
        String messageId = null ;
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(emailId).setTitle(subject);
        if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
        {
            logger.log(Level.FINE, "checkFormatAndSendMail - Html Notification");
            // CRLF pairs are replaced before lone LFs, so each Windows line break becomes one <br>
            // rather than leaving a stray carriage return.
            description=description.replaceAll("\r\n", "<br>");
            description=description.replaceAll("\n", "<br>");
            mailBuilder.setContentType("text/html");
        }
        else
        {
            logger.log(Level.FINE, "checkFormatAndSendMail - plain text notification"); 
        }
        OutgoingMail mail = mailBuilder.setDescription(description).build();
        messageId = NotificationFactory.getInstance().sendMail(mail);
        return messageId;
    }
    
    /**
     * Fetches one user notification template through the v3 GET API and returns its JSON object.
     * Any failure, including an unknown id, yields null, so callers must check for null.
     */
    public static JSONObject getNotificationTemplateDetails(Long notificationContentId) throws Exception{
        try {
            Entity entity = Entity.getByName("user_notification_template");
            APIRequest req = SDPAPIUtil.invokeGetAPI("user_notification_template", notificationContentId, entity.getPath(), null, true, true, false, null);
            return req.result.getResultJSON(EntityOperation.GET).getJSONObject("user_notification_template");
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Capitalizes only the first letter and lower-cases the rest: "problem" and "PROBLEM" both
     * give "Problem". An empty name throws StringIndexOutOfBoundsException.
     */
    public static String getNotificationModuleNameForEntityName(String entityName) {
        return (entityName.substring(0, 1).toUpperCase() + entityName.substring(1).toLowerCase());
    }
    /**
     * Deletes one template through the v3 API under /notification_templates and returns the result
     * that the call leaves on the request.
     */
    public static APIResult deleteNotificationTemplate(Long notificationContentId) throws Exception{
        Entity entityNT = Entity.getByName("user_notification_template");
        InputData inputData = new InputData(new JSONObject(), entityNT, notificationContentId);
        APIRequest apiRequest = APIRequest.getInstance(inputData, WorkflowSDPODAPIUtil.getNavigationInfo("/notification_templates"), false, EntityOperation.DELETE);
        // The flag is cleared before the request is run, since getAPIResultForAPIRequest reads the
        // request as configured at that point.
        apiRequest.beginNewTxn = false;
        WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entityNT, apiRequest);
        return apiRequest.result;
    }
    
    /**
     * Writes one admin audit entry per touched rule, holding its ISENABLED change and, when the
     * recipients were replaced, the old and new recipient id lists.
     */
    private void populateAdminAuditHistoryForNotificationRules(DataObject oldDo, DataObject newDo, String entityName, List<Long> ids, HashMap<Long, List<Long>> oldNNotificationIdToUserIds, HashMap<Long, List<Long>> newNotificationIdToUserIds) throws Exception
    {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        for (Long id : ids)
        {
            // The mapping picks the NotificationContent row with this id and compares its
            // ISENABLED column, reporting it under the name is_enabled.
            JSONObject historyMapping = new JSONObject();
            JSONArray tableFields = new JSONArray();
            JSONObject identifierJson = new JSONObject();
            identifierJson.put("NOTIFICATIONCONTENTID", String.valueOf(id)); //No I18N
            JSONObject targetJson = new JSONObject();
            targetJson.put("ISENABLED", "is_enabled"); //No I18N
            JSONObject field = new JSONObject();
            field.put("identifiers", identifierJson); //No I18N
            field.put("targets", targetJson); //No I18N
            tableFields.put(field);
            historyMapping.put("NotificationContent", tableFields); //No I18N

            // The diff list is rebuilt for each id, so one rule's differences never end up in
            // another rule's audit entry.
            historyDiffValues = AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDo, newDo, historyMapping);
            if(newNotificationIdToUserIds.containsKey(id))
            {
                List<Long> oldUserIdList = oldNNotificationIdToUserIds.get(id);
                List<Long> newUserIdList = newNotificationIdToUserIds.get(id);
                // The lists differ when their sizes differ, or when an old id is missing from the
                // new list. [5,7] against [7,5] is no change, while [5,7] against [5,9] records
                // escalate_to_ids.
                Boolean isDifferent = oldUserIdList.size() != newUserIdList.size();
                if (!isDifferent)
                {
                    List<Long> diffList = oldUserIdList.stream().filter(userId -> !newUserIdList.contains(userId)).collect(Collectors.toList());
                    isDifferent = !diffList.isEmpty();
                }
                if(isDifferent)
                {
                    historyDiffValues.add(new FieldDiff("escalate_to_ids", new JSONArray(oldUserIdList), new JSONArray(newUserIdList))); //No I18N
                }
            }
            // Nothing is written for a rule whose flag and recipients both stayed the same.
            if (!historyDiffValues.isEmpty())
            {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", entityName, id, null));
            }
            }
        }

    /**
     * Maps the module to the audit entity name; modules other than Problem and Solution pass
     * through unchanged.
     */
    private String getAPIEntityNameForModule(String module) throws Exception
    {
        if ("Problem".equalsIgnoreCase(module)) return "problem_notification_rule"; //No I18N
        if ("Solution".equalsIgnoreCase(module)) return "solution_notification_rule"; //No I18N
        return module;
    }

    /**
     * Collects the NOTIFICATIONCONTENTID of each row that the DataObject records as an operation.
     * It must run before the update call, which the save relies on to learn which rows it touched.
     */
    private List<Long> getIdsForOperation(DataObject dObj) throws Exception
    {
        List<Long> ids = new ArrayList<Long>();
        List<ActionInfo> operations = dObj.getOperations();

        for (ActionInfo operation : operations)
        {
            Row curRow = operation.getValue();
            ids.add(curRow.getLong("NOTIFICATIONCONTENTID"));
        }
        return ids;
    }

    /**
     * Reads the recipient user ids currently stored for one type, through the same lookup as
     * getNotificationDetails.
     */
    private List<Long> getEscalateToUserIdForType(String type) throws Exception
    {
        DataObject dObject = getNotificationDetails(type);
        List<Long> userIds = new ArrayList<Long>();
        Iterator it = dObject.getRows("EscalateToN");
        while (it.hasNext())
        {
            Row curRow = (Row) it.next();
            userIds.add(curRow.getLong("USERID"));
        }
        return userIds;
    }
}
