/*
 * Stores, loads and applies the settings for two scheduled jobs, request archiving and request
 * deletion, and turns them into query criteria. Each job's settings live as GlobalConfig rows in
 * its own category, one row per parameter name. Each job also has its own rows in
 * Archive_Exceptions. The admin form is saved through saveArchiveRuleAndSettings and
 * saveArchiveExceptions, and read back through setArchiveRuleAndSettings from a cached copy of the
 * same rows. At run time, getArchiveRuleCriteriaTable converts the stored status, date and
 * duration values into Criteria for the live or archived work-order tables, and
 * getSchedulingSelectQueryForRequests hands the query building to SDArchiveQueryUtil. A single
 * instance is shared through a lazy holder, and the license type read at class load decides which
 * request columns are offered for exceptions.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-call state of its own: every method reads or writes GlobalConfig,
 * Archive_Exceptions or the schedule tables directly, so one shared instance serves all callers.
 */
public class SDArchiveConfigUtil {

    public static SDArchiveConfigUtil sdArchiveConfigUtilObj = null;
    public static Logger logger = Logger.getLogger(SDArchiveConfigUtil.class.getName());
    /**
     * Read once when the class loads and never refreshed, so a license change only shows in
     * getRequestColumnsList after the class is loaded again.
     */
    private static final String LICENSETYPE;
    /**
     * Maps the numeric rule keys submitted by the form (for example "4") to the request column
     * names stored in Archive_Exceptions.RULE_STRING (for example "TITLE"). Its keys match those
     * offered by getRequestColumnsList.
     */
    static final Map RULE_STRING_MAP;
    /**
     * Built from RULE_STRING_MAP by HdServiceDeskUtil.reverseMap, for lookups that start from a
     * stored column name.
     */
    static final Map REV_RULE_STRING_MAP;
    /**
     * The four status keys are the values stored under STATUS_CRITERIA and shown by
     * getAllStatusCriteria. getStatusCriteria maps every key except STATUS_ANY to a set of status
     * definitions, so STATUS_ANY adds no status filter.
     */
    static final String STATUS_ANY = "ANY";
    static final String STATUS_RESOLVED_OR_CLOSED = "RESOLVED_OR_CLOSED";
    static final String STATUS_CLOSED_ONLY = "CLOSED_ONLY";
    static final String STATUS_ANY_COMPLETED = "ANY_COMPLETED_STATUS";
    /**
     * Stored under DATE_CRITERIA. CREATED_DATE filters on CREATEDTIME, and any other value filters
     * on COMPLETEDTIME.
     */
    static final String CREATED_DATE = "CREATED_DATE";
    static final String CLOSED_DATE = "CLOSED_DATE";
    /**
     * Condition keys saved as Archive_Exceptions.CONDITION_STRING and labelled for the form by
     * getMatchingCriteriaList.
     */
    static final String CND_STR_CONTAIN = "CONTAIN";
    static final String CND_STR_DN_CONTAIN = "D_N_CONTAIN";
    static final String CND_STR_IS = "IS";
    static final String CND_STR_IS_NOT = "IS_NOT";
    static final String CND_STR_BEGINS = "BEGINS";
    static final String CND_STR_ENDS = "ENDS";
    /**
     * The GlobalConfig CATEGORY of the archive settings, also used for the last-archive-time row.
     * The deletion settings use DELETIONCATEGORY.
     */
    final static String ARCHIVECATEGORY = "SDARCHIVE";
    final static String DELETIONCATEGORY = "SD_REQUEST_DELETION";
    /**
     * EXCEPTION_TYPE values that separate deletion exceptions from archive exceptions inside the
     * one Archive_Exceptions table.
     */
    static final String DELETIONEXCEPTIONTYPE = "REQUESTS_DELETION";
    static final String ARCHIVEEXCEPTIONTYPE = "REQUESTS_ARCHIVE";
    static final String ARCHIVEREQUESTDELETIONSQID = "ARCHIVE_REQUEST_DELETION_SQID";
    /**
     * PARAMETER names of the GlobalConfig rows. Both categories reuse ALLOW_EXCEPTION,
     * STATUS_CRITERIA, DATE_CRITERIA and DURATION_CRITERIA, so any lookup by parameter alone must
     * run on a DataObject already limited to one category.
     */
    static final String SCHEDULEDELETIONPARAMETER = "SCHEDULE_REQUEST_DELETION";
    static final String SCHEDULEARCHIVEPARAMETER = "SCHEDULE_ARCHIVE";
    static final String ALLOWEXCEPTIONPARAMETER = "ALLOW_EXCEPTION";
    static final String STATUSPARAMETER = "STATUS_CRITERIA";
    static final String DATEPARAMETER = "DATE_CRITERIA";
    static final String DURATIONPARAMETER = "DURATION_CRITERIA";
    static final String LASTARCHIVETIMEPARAMETER = "LAST_ARCHIVE_TIME";
    static final String ARCHIVEMAXCOUNTPARAMETER = "ARCHIVE_MAX_COUNT";
    static final String ARCHIVETIMELIMITPARAMETER = "ARCHIVE_TIME_LIMIT_HRS";

    static {
        // If the license type cannot be read, the RuntimeException fails class initialisation, so
        // no method of this class can be used.
        try {
            LICENSETYPE = ServiceDeskUtil.getInstance().getLicenseType();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // A TreeMap with String keys orders them as text ("1", "10", "11", ... "2"), not as
        // numbers. Key "13" has no column and is never mapped.
        Map tempRuleStringMap = new TreeMap();
        //map of rule criteria key to the request column name
        tempRuleStringMap.put("1", "SENDER_EMAIL");
        tempRuleStringMap.put("2", "TO_EMAIL");
        tempRuleStringMap.put("3", "CC_EMAIL");
        tempRuleStringMap.put("4", "TITLE");
        tempRuleStringMap.put("5", "DESCRIPTION");
        tempRuleStringMap.put("6", "REQUESTERID");
        tempRuleStringMap.put("7", "DEPTID");
        tempRuleStringMap.put("8", "RESOURCEID");
        tempRuleStringMap.put("9", "PRIORITYID");
        tempRuleStringMap.put("10", "CATEGORYID");
        tempRuleStringMap.put("11", "LEVELID");
        tempRuleStringMap.put("12", "MODEID");
        tempRuleStringMap.put("14", "QUEUEID");
        tempRuleStringMap.put("15", "OWNERID");
        tempRuleStringMap.put("49", "SUBCATEGORYID");
        tempRuleStringMap.put("50", "ITEMID");
        tempRuleStringMap.put("51", "URGENCYID");
        tempRuleStringMap.put("52", "IMPACTID");
        tempRuleStringMap.put("53", "REQUESTTYPEID");
        tempRuleStringMap.put("54", "SITEID");
        tempRuleStringMap.put("56", "OBOID");        
        // Wrapped as unmodifiable because the map is shared by all threads through a static field.
        RULE_STRING_MAP = Collections.unmodifiableMap(tempRuleStringMap);

        // Built only after RULE_STRING_MAP is final, since the reverse map is derived from it.
        try {
            REV_RULE_STRING_MAP = Collections.unmodifiableMap(HdServiceDeskUtil.getInstance().reverseMap(RULE_STRING_MAP));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Protected so that a configured subclass, built in ObjectHolder, can extend it.
     */
    protected SDArchiveConfigUtil() throws Exception {
    }

    /**
     * Lazy-holder pattern: the JVM initialises this nested class, and so builds the instance, only
     * on the first getInstance call, and class initialisation makes that happen once across
     * threads.
     */
    private static class ObjectHolder {

        public static SDArchiveConfigUtil sdArchiveConfigUtilObj;

        static {
            try {
                // Lets the product configuration supply a different implementation under the key
                // "SD_ARCHIVECONFIG_Util". A null result falls back to this base class.
                sdArchiveConfigUtilObj = (SDArchiveConfigUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("SD_ARCHIVECONFIG_Util", null);
                if (sdArchiveConfigUtilObj == null) {
                    sdArchiveConfigUtilObj = new SDArchiveConfigUtil();
                }
            } catch (Exception ex) {
                // The failure is only logged, so the field stays null and every later getInstance
                // call returns null rather than retrying.
                logger.log(Level.SEVERE, "Unable to instantiate class for SDArchiveConfigUtil:", ex);
            }
        }
    }

    /**
     * Returns the holder's instance, which is null if construction failed when the holder class
     * was initialised.
     */
    public static SDArchiveConfigUtil getInstance() {
        return ObjectHolder.sdArchiveConfigUtilObj;
    }

    /**
     * Re-creates the periodic archive schedule. It looks up the SCHEDULE_ID of the schedule named
     * "DataArchiveSchedule", removes that schedule's Task_Input rows, then asks SDArchiveScheduler
     * to schedule the task from startDateStr with the given interval in hours.
     */
    public void enableDataArchvieSchedule(String startDateStr, Long timeIntervalInHours) throws Exception {
        // The Criteria argument 0 is the comparison code passed with every name and value match in
        // this class.
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "DataArchiveSchedule", 0);
        Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");
        if (taskId != null) {
            c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), taskId, 0);
            // Runs only when the schedule already exists. A first-time enable has no task input
            // rows to clear.
            ResourcesUtil.getInstance().delete(c);
        }
        // Called whether or not an old schedule was found, so this path both creates and
        // re-creates the schedule.
        SDArchiveScheduler.scheduleDataArchiveTask(startDateStr, timeIntervalInHours);
    }

    /**
     * Only suspends the task through SDArchiveScheduler. The stored SCHEDULE_ARCHIVE flag is left
     * as it is.
     */
    public void disableDataArchvieSchedule() throws Exception {
        SDArchiveScheduler.suspendDataArchiveTask();
    }

    /**
     * A LinkedHashMap keeps insertion order, so the dropdown lists closed-only first and
     * any-status last. Labels come from the request's resource bundle, so they follow the user's
     * locale.
     */
    public LinkedHashMap getAllStatusCriteria(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        hm.put(STATUS_CLOSED_ONLY, bnd.getString("sdp.archive.adminSetup.closedOnly"));
        hm.put(STATUS_RESOLVED_OR_CLOSED, bnd.getString("sdp.archive.adminSetup.resolvedOrClosed"));
        hm.put(STATUS_ANY_COMPLETED, bnd.getString("sdp.archive.adminSetup.anycompletedstatus"));
        hm.put(STATUS_ANY, bnd.getString("sdp.archive.adminSetup.anyStatus"));
        return hm;
    }

    /**
     * Same pattern as getAllStatusCriteria: key to localised label, in a fixed order with created
     * date first.
     */
    public LinkedHashMap getAllDateCriteria(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        hm.put(CREATED_DATE, bnd.getString("sdp.archive.adminSetup.created"));
        hm.put(CLOSED_DATE, bnd.getString("sdp.archive.adminSetup.closed"));
        return hm;
    }

    /**
     * A Hashtable has no defined iteration order, so any ordering of these conditions on the form
     * is decided by the caller.
     */
    public Hashtable getMatchingCriteriaList(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        Hashtable ht = new Hashtable();
        ht.put(CND_STR_CONTAIN, bnd.getString("sdp.admin.rule.addrule.condition.contains"));
        ht.put(CND_STR_DN_CONTAIN, bnd.getString("sdp.admin.rule.addrule.condition.dncontain"));
        ht.put(CND_STR_IS, bnd.getString("sdp.admin.rule.addrule.condition.is"));
        ht.put(CND_STR_IS_NOT, bnd.getString("sdp.admin.rule.addrule.condition.isnot"));
        ht.put(CND_STR_BEGINS, bnd.getString("sdp.admin.rule.addrule.condition.begins")); //No I18N
        ht.put(CND_STR_ENDS, bnd.getString("sdp.admin.rule.addrule.condition.ends"));
        return ht;
    }

    /**
     * Builds the labels for the exception column choices, using the same numeric keys as
     * RULE_STRING_MAP, so a submitted key can be mapped to a column in
     * saveExceptionsInArchiveTable.
     */
    public Hashtable getRequestColumnsList(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        Hashtable ht = new Hashtable();
        ht.put("1", bnd.getString("sdp.admin.rule.addrule.criteria.sender"));
        ht.put("2", bnd.getString("sdp.common.mail.to"));
        ht.put("3", bnd.getString("sdp.admin.rule.addrule.criteria.cc"));
        ht.put("4", bnd.getString("sdp.requests.common.title"));
         ht.put("5", bnd.getString("sdp.requests.common.desc"));
         ht.put("6", bnd.getString("sdp.requests.common.reqname"));
         ht.put("7", bnd.getString("sdp.requests.common.dept"));
         ht.put("53", bnd.getString("sdp.requests.common.requesttype"));
        // The key "8" (RESOURCEID) is offered on every license except "Standard". It stays in
        // RULE_STRING_MAP, so a submitted "8" is still accepted.
        if (!"Standard".equalsIgnoreCase(LICENSETYPE)) {
            ht.put("8", bnd.getString("sdp.admin.rule.addrule.criteria.ciname"));
        }
        ht.put("9", bnd.getString("sdp.requests.common.priority"));
        ht.put("10", bnd.getString("sdp.requests.common.category"));
        ht.put("11", bnd.getString("sdp.requests.common.level"));
         ht.put("12", bnd.getString("sdp.requests.common.mode"));
        ht.put("14", bnd.getString("sdp.common.queue"));
         ht.put("15", bnd.getString("sdp.common.technician"));        
        ht.put("56", bnd.getString("sdp.common.obouser"));
        ht.put("49", bnd.getString("sdp.common.subcategory"));
        ht.put("50", bnd.getString("sdp.common.item"));
        ht.put("51", bnd.getString("sdp.itil.common.urgency"));
        ht.put("52", bnd.getString("sdp.problem.impact"));
        // Site ("54") is offered only on Enterprise and MSPEnterprise licenses, compared without
        // regard to case.
        if ("Enterprise".equalsIgnoreCase(LICENSETYPE) || "MSPEnterprise".equalsIgnoreCase(LICENSETYPE)) {            
            ht.put("54", bnd.getString("sdp.requests.common.site"));
        }
        return ht;
    }

    /**
     * Reads straight from the database, not the cache, and returns every SDARCHIVE row, including
     * LAST_ARCHIVE_TIME.
     */
    public DataObject getArchiveRuleFromGC() throws Exception {
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SDARCHIVE", 0); //No I18N
        return ResourcesUtil.getInstance().get("GlobalConfig", c); //No I18N
    }

    /**
     * Same direct read as getArchiveRuleFromGC, for the deletion category.
     */
    public DataObject getScheduleDeletionDO() throws Exception {
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SD_REQUEST_DELETION", 0);
        return ResourcesUtil.getInstance().get("GlobalConfig", c);
    }

    /**
     * Saves both sections of the admin form: first the deletion rows, then the archive rows, then
     * it clears exceptions for any schedule that is now off. The form's checkbox getters return
     * null when unticked, and each flag is stored as the text "true" or "false". Each section
     * inserts a brand-new category as an audited add, or updates and adds rows in the existing one
     * as an audited edit.
     */
    public void saveArchiveRuleAndSettings(SDArchiveConfigForm configForm, Map<String, Object> request) throws Exception {
        String scheduleArchiveStr = "false";
        String isDeletionEnabled = "false";
        String allowExStr = "false";
        String allowDeletionEx = "false";
        // The allow-exception flag is set only when its schedule is ticked. A ticked exception box
        // under a disabled schedule is saved as "false".
        if (configForm.getEnableArchiveSchedule() != null) {
            scheduleArchiveStr = "true";
            if (configForm.getAllowExceptionForArchive() != null) {
                allowExStr = "true";
            }
        }
        // Deletion follows the same rule: allowDeletionEx is "true" only when both the schedule
        // and the exception box are ticked.
        if (configForm.getEnableDeletionSchedule() != null) {
            isDeletionEnabled = "true";
            if (configForm.getAllowExceptionForDeletion() != null) {
                allowDeletionEx = "true";
            }
        }

        //********************************Archive Deletion*****************************************//
        DataObject dataObject = getScheduleDeletionDO();
        String dateCriteriaDeletionStr = configForm.getDateCriteriaDel();
        String durationCriteriaDeletionStr = configForm.getDurationCriteriaDel();
        String statusCriteriaDeletionStr = configForm.getStatusCriteriaDel();
        logger.log(Level.FINE, "Is Archive Deletion enabled ???? {0}", isDeletionEnabled);
        logger.log(Level.FINE, "Is Exception for Deletion enabled ??? {0}", allowDeletionEx);
        logger.log(Level.FINE, "Archive Deletion date :: {0}", dateCriteriaDeletionStr);
        logger.log(Level.FINE, "Archive Deletion duration :: {0}", durationCriteriaDeletionStr);
        logger.log(Level.FINE, "Archive Deletion status :: {0}", statusCriteriaDeletionStr);
        
        // No deletion rows exist yet, so the whole category is built from scratch and added. The
        // flag rows are always written, and the criteria rows only when deletion is enabled.
        if (dataObject.isEmpty()) {
            logger.log(Level.INFO, "DataObject for deletion is empty @ SaveArchiveSettings");
            dataObject = ResourcesUtil.getInstance().constructDataObject();

            //SCHEDULEDELETIONPARAMETER
            Row rowC = new Row("GlobalConfig");
            rowC.set("CATEGORY", DELETIONCATEGORY);
            rowC.set("PARAMETER", SCHEDULEDELETIONPARAMETER);
            rowC.set("PARAMVALUE", isDeletionEnabled);
            dataObject.addRow(rowC);

            //ALLOWEXCEPTIONPARAMETER
            Row rowB = new Row("GlobalConfig");
            rowB.set("CATEGORY", DELETIONCATEGORY);
            rowB.set("PARAMETER", ALLOWEXCEPTIONPARAMETER);
            rowB.set("PARAMVALUE", allowDeletionEx);
            dataObject.addRow(rowB);
            // Always true inside this check when enabled, because isDeletionEnabled is set in this
            // method to "true" or "false", never null.
            if (isDeletionEnabled != null && isDeletionEnabled.equals("true")) {

                //DATEPARAMETER
                Row row2 = new Row("GlobalConfig");
                row2.set("CATEGORY", DELETIONCATEGORY);
                row2.set("PARAMETER", DATEPARAMETER);
                row2.set("PARAMVALUE", dateCriteriaDeletionStr);
                dataObject.addRow(row2);

                //DURATIONPARAMETER
                Row row3 = new Row("GlobalConfig");
                row3.set("CATEGORY", DELETIONCATEGORY);
                row3.set("PARAMETER", DURATIONPARAMETER);
                row3.set("PARAMVALUE", durationCriteriaDeletionStr);
                dataObject.addRow(row3);

                //STATUSPARAMETER
                Row row4 = new Row("GlobalConfig");
                row4.set("CATEGORY", DELETIONCATEGORY);
                row4.set("PARAMETER", STATUSPARAMETER);
                row4.set("PARAMVALUE", statusCriteriaDeletionStr);
                dataObject.addRow(row4);
            }
            // Attaches an admin audit entry of action "add" to the same DataObject, so the audit
            // rows are saved in the same add call.
            dataObject = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObject, "add", "Data deletion And Archiving", "GlobalConfig", "GLOBALCONFIGID", null);
            dataObject = ResourcesUtil.getInstance().add(dataObject);
            logger.log(Level.INFO, "New DataObject @ DeletionSettings ::: {0}", dataObject);
        } else {
            // The DataObject already holds only SD_REQUEST_DELETION rows, so matching on PARAMETER
            // alone finds this category's row even though the archive category uses the same
            // names.
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), SCHEDULEDELETIONPARAMETER, 0);
            Row rowC = dataObject.getRow("GlobalConfig", c);
            if (rowC != null) {
                rowC.set("PARAMVALUE", isDeletionEnabled);
                dataObject.updateRow(rowC);
            } else {
                //SCHEDULEDELETIONPARAMETER
                rowC = new Row("GlobalConfig");
                rowC.set("CATEGORY", DELETIONCATEGORY);
                rowC.set("PARAMETER", SCHEDULEDELETIONPARAMETER);
                rowC.set("PARAMVALUE", isDeletionEnabled);
                dataObject.addRow(rowC);
            }

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), ALLOWEXCEPTIONPARAMETER, 0);
            Row rowB = dataObject.getRow("GlobalConfig", c);
            if (rowB != null) {
                rowB.set("PARAMVALUE", allowDeletionEx);
                dataObject.updateRow(rowB);
            } else {
                rowB = new Row("GlobalConfig");
                rowB.set("CATEGORY", DELETIONCATEGORY);
                rowB.set("PARAMETER", ALLOWEXCEPTIONPARAMETER);
                rowB.set("PARAMVALUE", allowDeletionEx);
                dataObject.addRow(rowB);
            }
            // When deletion is turned off, the date, duration and status rows are left untouched,
            // so their old values come back if it is enabled again.
            if (isDeletionEnabled != null && isDeletionEnabled.equals("true")) {
                //DATEPARAMETER
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DATEPARAMETER, 0);
                Row row2 = dataObject.getRow("GlobalConfig", c);
                if (row2 != null) {
                    row2.set("PARAMVALUE", dateCriteriaDeletionStr);
                    dataObject.updateRow(row2);
                } else {
                    row2 = new Row("GlobalConfig");
                    row2.set("CATEGORY", DELETIONCATEGORY);
                    row2.set("PARAMETER", DATEPARAMETER);
                    row2.set("PARAMVALUE", dateCriteriaDeletionStr);
                    dataObject.addRow(row2);
                }

                //DURATIONPARAMETER
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DURATIONPARAMETER, 0);
                Row row3 = dataObject.getRow("GlobalConfig", c);
                if (row3 != null) {
                    row3.set("PARAMVALUE", durationCriteriaDeletionStr);
                    dataObject.updateRow(row3);
                } else {
                    row3 = new Row("GlobalConfig");
                    row3.set("CATEGORY", DELETIONCATEGORY);
                    row3.set("PARAMETER", DURATIONPARAMETER);
                    row3.set("PARAMVALUE", durationCriteriaDeletionStr);
                    dataObject.addRow(row3);
                }

                //STATUSPARAMETER
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), STATUSPARAMETER, 0);
                Row row4 = dataObject.getRow("GlobalConfig", c);
                if (row4 != null) {
                    row4.set("PARAMVALUE", statusCriteriaDeletionStr);
                    dataObject.updateRow(row4);
                } else {
                    row4 = new Row("GlobalConfig");
                    row4.set("CATEGORY", DELETIONCATEGORY);
                    row4.set("PARAMETER", STATUSPARAMETER);
                    row4.set("PARAMVALUE", statusCriteriaDeletionStr);
                    dataObject.addRow(row4);
                }
            }
            // The audit entry and then the diff are attached before update, so the diff can
            // compare the changed rows with their stored values.
            dataObject = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObject, "edit", "Data deletion And Archiving", "GlobalConfig", "GLOBALCONFIGID", null);
            // Records the per-column differences for the edit, keyed by CATEGORY.
            dataObject = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dataObject, "edit", "GlobalConfig", "CATEGORY", true);
            dataObject = ResourcesUtil.getInstance().update(dataObject);
        }

        //********************************Data Archive*****************************************//
        String statusCriteriaStr = configForm.getStatusCriteria();
        String dateCriteriaStr = configForm.getDateCriteria();
        String durationCriteriaStr = configForm.getDurationCriteria();
        logger.log(Level.FINE, "scheduleArchiveStr @ saveArchiveSettings : {0}", scheduleArchiveStr);
        logger.log(Level.FINE, "allowExStr @ saveArchiveSettings : {0}", allowExStr);
        logger.log(Level.FINE, "statusCriteriaStr @ saveArchiveSettings : {0}", statusCriteriaStr);
        logger.log(Level.FINE, "dateCriteriaStr @ saveArchiveSettings : {0}", dateCriteriaStr);
        logger.log(Level.FINE, "durationCriteriaStr @ saveArchiveSettings : {0}", durationCriteriaStr);
        // The archive section reads the same way, from the database and not the cache, so the rows
        // it updates are current.
        DataObject dataObj = getArchiveRuleFromGC();
        // Existing category: each parameter row is updated if present and added if missing,
        // mirroring the deletion branch above.
        if (!dataObj.isEmpty()) {
            logger.log(Level.FINE, "DataObject @ saveArchiveSettings : {0}", dataObj);
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), SCHEDULEARCHIVEPARAMETER, 0);
            Row rowA = dataObj.getRow("GlobalConfig", c);
            if (rowA != null) {
                rowA.set("PARAMVALUE", scheduleArchiveStr);
                dataObj.updateRow(rowA);
            } else {
                rowA = new Row("GlobalConfig");
                rowA.set("CATEGORY", ARCHIVECATEGORY);
                rowA.set("PARAMETER", SCHEDULEARCHIVEPARAMETER);
                rowA.set("PARAMVALUE", scheduleArchiveStr);
                dataObj.addRow(rowA);
            }

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), ALLOWEXCEPTIONPARAMETER, 0);
            Row rowB = dataObj.getRow("GlobalConfig", c);
            if (rowB != null) {
                rowB.set("PARAMVALUE", allowExStr);
                dataObj.updateRow(rowB);
            } else {
                rowB = new Row("GlobalConfig");
                rowB.set("CATEGORY", ARCHIVECATEGORY);
                rowB.set("PARAMETER", ALLOWEXCEPTIONPARAMETER);
                rowB.set("PARAMVALUE", allowExStr);
                dataObj.addRow(rowB);
            }
            // As with deletion, the criteria rows change only when archiving is enabled. Disabling
            // keeps the last saved criteria.
            if (scheduleArchiveStr != null && "true".equals(scheduleArchiveStr)) {
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), STATUSPARAMETER, 0);
                Row row1 = dataObj.getRow("GlobalConfig", c);
                if (row1 != null) {
                    row1.set("PARAMVALUE", statusCriteriaStr);
                    dataObj.updateRow(row1);
                } else {
                    row1 = new Row("GlobalConfig");
                    row1.set("CATEGORY", ARCHIVECATEGORY);
                    row1.set("PARAMETER", STATUSPARAMETER);
                    row1.set("PARAMVALUE", statusCriteriaStr);
                    dataObj.addRow(row1);
                }

                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DATEPARAMETER, 0);
                Row row2 = dataObj.getRow("GlobalConfig", c);
                if (row2 != null) {
                    row2.set("PARAMVALUE", dateCriteriaStr);
                    dataObj.updateRow(row2);
                } else {
                    row2 = new Row("GlobalConfig");
                    row2.set("CATEGORY", ARCHIVECATEGORY);
                    row2.set("PARAMETER", DATEPARAMETER);
                    row2.set("PARAMVALUE", dateCriteriaStr);
                    dataObj.addRow(row2);
                }

                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DURATIONPARAMETER, 0);
                Row row3 = dataObj.getRow("GlobalConfig", c);
                if (row3 != null) {
                    row3.set("PARAMVALUE", durationCriteriaStr);
                    dataObj.updateRow(row3);
                } else {
                    row3 = new Row("GlobalConfig");
                    row3.set("CATEGORY", ARCHIVECATEGORY);
                    row3.set("PARAMETER", DURATIONPARAMETER);
                    row3.set("PARAMVALUE", durationCriteriaStr);
                    dataObj.addRow(row3);
                }
            }
            // Scans the pending operations to decide between an "add" and an "edit" audit entry.
            // The first operation whose text starts with the GlobalConfig insert prefix marks a
            // new row, and the loop stops there.
            List action = dataObj.getOperations();
            int lenght = action.size();
            boolean isNewRowAdded = false;
            for (int i = 0; i < lenght; i++) {
                String operation = action.get(i).toString();
                // This test depends on the text form of the operation objects. If that text
                // changes, every save is audited as an edit.
                if (operation.startsWith("<INSERT><GlobalConfig_PK")) {
                    dataObj = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObj, "add", "Data deletion And Archiving", "GlobalConfig", "GLOBALCONFIGID", null);
                    isNewRowAdded = true;
                    break;
                }
            }
            // The diff is recorded only for a pure edit. When any row is new, the save is audited
            // as an add with no diff.
            if (!isNewRowAdded) {
                dataObj = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObj, "edit", "Data deletion And Archiving", "GlobalConfig", "GLOBALCONFIGID", null);
                dataObj = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dataObj, "edit", "GlobalConfig", "CATEGORY", true);
            }
            logger.log(Level.FINE, "Goign to Update DataObject @ saveArchiveSettings : {0}", dataObj);
            dataObj = ResourcesUtil.getInstance().update(dataObj);
            logger.log(Level.FINE, "Updated New DataObject @ saveArchiveSettings : {0}", dataObj);

        } else {
            // No archive rows exist yet, so the category is built and added the same way as the
            // empty deletion branch.
            logger.log(Level.INFO, "DataObject is Empty @ saveArchiveSettings");
            dataObj = ResourcesUtil.getInstance().constructDataObject();

            //SCHEDULEARCHIVEPARAMETER
            Row rowA = new Row("GlobalConfig");
            rowA.set("CATEGORY", ARCHIVECATEGORY);
            rowA.set("PARAMETER", SCHEDULEARCHIVEPARAMETER);
            rowA.set("PARAMVALUE", scheduleArchiveStr);
            dataObj.addRow(rowA);

            //ALLOWEXCEPTIONPARAMETER
            Row rowB = new Row("GlobalConfig");
            rowB.set("CATEGORY", ARCHIVECATEGORY);
            rowB.set("PARAMETER", ALLOWEXCEPTIONPARAMETER);
            rowB.set("PARAMVALUE", allowExStr);
            dataObj.addRow(rowB);
            // The criteria rows are created only when archiving is enabled. A first save with
            // archiving off stores only the two flag rows, and setArchiveRuleAndSettings then
            // shows its defaults.
            if (scheduleArchiveStr != null && "true".equals(scheduleArchiveStr)) {
                //STATUSPARAMETER
                Row row1 = new Row("GlobalConfig");
                row1.set("CATEGORY", ARCHIVECATEGORY);
                row1.set("PARAMETER", STATUSPARAMETER);
                row1.set("PARAMVALUE", statusCriteriaStr);
                dataObj.addRow(row1);

                //DATEPARAMETER
                Row row2 = new Row("GlobalConfig");
                row2.set("CATEGORY", ARCHIVECATEGORY);
                row2.set("PARAMETER", DATEPARAMETER);
                row2.set("PARAMVALUE", dateCriteriaStr);
                dataObj.addRow(row2);

                //DURATIONPARAMETER
                Row row3 = new Row("GlobalConfig");
                row3.set("CATEGORY", ARCHIVECATEGORY);
                row3.set("PARAMETER", DURATIONPARAMETER);
                row3.set("PARAMVALUE", durationCriteriaStr);
                dataObj.addRow(row3);
            }

            dataObj = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObj, "add", "Data deletion And Archiving", "GlobalConfig", "GLOBALCONFIGID", null);
            logger.log(Level.FINE, "Goign to Add New DataObject @ saveArchiveSettings : {0}", dataObj);
            dataObj = ResourcesUtil.getInstance().add(dataObj);
            logger.log(Level.FINE, "Added New DataObject @ saveArchiveSettings : {0}", dataObj);
        }

        // Runs after both categories are saved. Turning a schedule off deletes every
        // Archive_Exceptions row of its type straight away, outside the DataObject transactions
        // above.
        if (!"true".equals(scheduleArchiveStr)) {
            logger.log(Level.INFO, "Archive schedule is disabled. Cleaning up stale ARCHIVE_EXCEPTIONS rows for type: {0}", ARCHIVEEXCEPTIONTYPE);
            Criteria archiveCleanupCriteria = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), ARCHIVEEXCEPTIONTYPE, 0);
            DataAccessUtil.getInstance().delete(archiveCleanupCriteria);
        }
        if (!"true".equals(isDeletionEnabled)) {
            logger.log(Level.INFO, "Deletion schedule is disabled. Cleaning up stale ARCHIVE_EXCEPTIONS rows for type: {0}", DELETIONEXCEPTIONTYPE);
            Criteria deletionCleanupCriteria = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), DELETIONEXCEPTIONTYPE, 0);
            DataAccessUtil.getInstance().delete(deletionCleanupCriteria);
        }
    }

    /**
     * Returns the GlobalConfig rows of one category from the "GLOBALCONFIG" cache, loading and
     * caching them on a miss. An empty result is cached too, but the isEmpty check reloads it on
     * every later call, so a category with no rows always goes to the database.
     */
    public DataObject getArchiveCategoryDOFromCache(String category) throws Exception {
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG", category);
        // A cached empty DataObject counts as a miss, so rows added later are found without
        // waiting for the cache to be invalidated.
        if (dataObject == null || dataObject.isEmpty()) {
            dataObject = DataAccessUtil.getInstance().get("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(null, category));
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("GlobalConfig");
            // The cache entry is tied to the GlobalConfig table, so the cache layer can drop it
            // when that table changes.
            CacheUtil.addToCache("GLOBALCONFIG", category, dataObject, cacheTableNames);
        }
        return dataObject;
    }

    /**
     * Fills the form from the stored settings, applies defaults for missing criteria, and copies
     * the start date, time and interval of the existing archive schedule. It reads through the
     * cache, unlike the save path, which reads the database.
     */
    public void setArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception {
        String scheduleArchiveStr = null;
        String allowExStr = null;
        String statusCriteriaStr = null;
        String dateCriteriaStr = null;
        String durationCriteriaStr = null;
        String statusCriteriaDelStr = null;
        String dateCriteriaDelStr = null;
        String durationCriteriaDelStr = null;
        configForm.getEnableArchiveSchedule();
        String allowDeletionEx = null;
        String isDeletionEnabled = null;

        // Each getValue returns null when its parameter row is missing, which leads to the
        // defaults below.
        DataObject dataObj = getArchiveCategoryDOFromCache("SDARCHIVE");
        Criteria c = null;
        if (!dataObj.isEmpty()) {
            logger.log(Level.INFO, "DataObject for archiving @ setArchiveRuleAndSettings : {0}", dataObj);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), SCHEDULEARCHIVEPARAMETER, 0);
            scheduleArchiveStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), ALLOWEXCEPTIONPARAMETER, 0);
            allowExStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), STATUSPARAMETER, 0);
            statusCriteriaStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DATEPARAMETER, 0);
            dateCriteriaStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DURATIONPARAMETER, 0);
            durationCriteriaStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
        }

        // The deletion category is read separately, and its flags go into the deletion fields of
        // the form.
        dataObj = getArchiveCategoryDOFromCache("SD_REQUEST_DELETION");
        if (!dataObj.isEmpty()) {
            logger.log(Level.INFO, "DataObject for deletion @ setArchiveRuleAndSettings : {0}", dataObj);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), STATUSPARAMETER, 0);
            statusCriteriaDelStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DATEPARAMETER, 0);
            dateCriteriaDelStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DURATIONPARAMETER, 0);
            durationCriteriaDelStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), SCHEDULEDELETIONPARAMETER, 0);
            isDeletionEnabled = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), ALLOWEXCEPTIONPARAMETER, 0);
            allowDeletionEx = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
        }

        // Archive defaults: closed requests only, by closed date, older than "3_YEAR", which
        // getDateAndDurationCriteria reads as three years.
        if (statusCriteriaStr == null) {
            statusCriteriaStr = STATUS_CLOSED_ONLY;
        }
        if (dateCriteriaStr == null) {
            dateCriteriaStr = CLOSED_DATE;
        }
        // The enable and allow-exception flags get no default and stay null when never saved,
        // which the form treats as unticked.
        if (durationCriteriaStr == null) {
            durationCriteriaStr = "3_YEAR";
        }
        logger.log(Level.FINE, "scheduleArchiveStr - Archive @ setArchiveRuleAndSettings : {0}", isDeletionEnabled);
        logger.log(Level.FINE, "allowExStr - Archive @ setArchiveRuleAndSettings : {0}", allowDeletionEx);
        logger.log(Level.FINE, "statusCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}", statusCriteriaStr);
        logger.log(Level.FINE, "dateCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}", dateCriteriaStr);
        logger.log(Level.FINE, "durationCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}", durationCriteriaStr);

        if (statusCriteriaDelStr == null) {
            statusCriteriaDelStr = STATUS_CLOSED_ONLY;
        }
        if (dateCriteriaDelStr == null) {
            dateCriteriaDelStr = CLOSED_DATE;
        }
        // Deletion's default duration "1" has no unit, so getDateAndDurationCriteria sends it to
        // its fallback branch and uses one year.
        if (durationCriteriaDelStr == null) {
            durationCriteriaDelStr = "1";
        }

        logger.log(Level.FINE, "scheduleArchiveStr - Deletion @ setArchiveRuleAndSettings : {0}", scheduleArchiveStr);
        logger.log(Level.FINE, "allowExStr - Deletion @ setArchiveRuleAndSettings : {0}", allowExStr);
        logger.log(Level.FINE, "statusCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}", statusCriteriaDelStr);
        logger.log(Level.FINE, "dateCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}", dateCriteriaDelStr);
        logger.log(Level.FINE, "durationCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}", durationCriteriaDelStr);

        // Each stored flag is passed to the form as its text, "true" or "false".
        configForm.setEnableArchiveSchedule(scheduleArchiveStr);
        configForm.setAllowExceptionForArchive(allowExStr);
        configForm.setStatusCriteria(statusCriteriaStr);
        configForm.setDateCriteria(dateCriteriaStr);
        configForm.setDurationCriteria(durationCriteriaStr);

        // Deletion fields are set from the deletion category only. They never fall back to the
        // archive values.
        configForm.setEnableDeletionSchedule(isDeletionEnabled);
        configForm.setDateCriteriaDel(dateCriteriaDelStr);
        configForm.setAllowExceptionForDeletion(allowDeletionEx);
        configForm.setDurationCriteriaDel(durationCriteriaDelStr);
        configForm.setStatusCriteriaDel(statusCriteriaDelStr);
        // "0" is shown when no archive schedule or start date is found. The block below replaces
        // it with the stored interval in days.
        configForm.setInterval("0");

        // The schedule is read through AdminUtil by the template name "DataArchiveTemplate". Only
        // its first Periodic row is used.
        DataObject schTaskDO = AdminUtil.getInstance().getExistingSchedule("DataArchiveTemplate");
        // empty check for data object
        if (!schTaskDO.isEmpty() && schTaskDO.containsTable("Periodic")) {
            Row row = schTaskDO.getFirstRow("Periodic");
            if (row != null) {
                Date sDate = (Date) row.get("START_DATE");
                if (sDate != null) {
                    GregorianCalendar cal = new GregorianCalendar(Locale.US);
                    cal.setTime(sDate);
                    // The month abbreviation is English, as SDArchiveScheduler reads it. Hours
                    // are in 24-hour form, and neither hours nor minutes are zero-padded, so 09:05
                    // gives "9" and "5".
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                    configForm.setStartDate(format.format(cal.getTime()));
                    configForm.setHrs(cal.get(Calendar.HOUR_OF_DAY) + "");
                    configForm.setMins(cal.get(Calendar.MINUTE) + "");
                    Long timePeriod = (Long) row.get("TIME_PERIOD");
                    // TIME_PERIOD is read as hours and converted to whole days by integer
                    // division: 168 gives "7", and 36 gives "1", dropping the remaining 12 hours.
                    int t = (int) (timePeriod / 24);
                    String interval = t + "";
                    logger.log(Level.INFO, "interval @ setArchiveRuleAndSettings : {0}", interval);
                    configForm.setInterval(interval);
                }
            }
        } else {
            logger.log(Level.INFO, "schTaskDO is NULL @ setArchiveRuleAndSettings ");
        }
    }

    /**
     * Builds the runtime filter for one job. type picks the settings category: the deletion
     * exception type reads SD_REQUEST_DELETION, and any other value reads SDARCHIVE.
     * isArchiveDelete picks live or archived tables in the two helpers. The result holds up to two
     * entries, "STATUS_CRITERIA" and "DURATION_CRITERIA", and a key is left out when its helper
     * returns null.
     */
    public Hashtable getArchiveRuleCriteriaTable(String type, Boolean isArchiveDelete) throws Exception {
        String statusCriteriaStr = null;
        String dateCriteriaStr = null;
        String durationCriteriaStr = null;

        DataObject dataObj = null;
        Criteria c = null;
        // Any type other than REQUESTS_DELETION, including REQUESTS_ARCHIVE, reads the archive
        // settings.
        if (type.equals(DELETIONEXCEPTIONTYPE)) {
            dataObj = getArchiveCategoryDOFromCache(DELETIONCATEGORY);
        } else {
            dataObj = getArchiveCategoryDOFromCache(ARCHIVECATEGORY);
        }
        if (!dataObj.isEmpty()) {
            logger.log(Level.INFO, "DataObject @ saveArchiveRule : {0}", dataObj);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), STATUSPARAMETER, 0); //No I18N
            Row row = dataObj.getRow("GlobalConfig", c); //No I18N
            if (row != null) {
                statusCriteriaStr = (String) row.get("PARAMVALUE"); //No I18N
            }
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DATEPARAMETER, 0); //No I18N
            row = dataObj.getRow("GlobalConfig", c); //No I18N
            if (row != null) {
                dateCriteriaStr = (String) row.get("PARAMVALUE");
            }
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), DURATIONPARAMETER, 0);
            row = dataObj.getRow("GlobalConfig", c);
            if (row != null) {
                durationCriteriaStr = (String) row.get("PARAMVALUE");
            }
        }
        logger.log(Level.INFO, "statusCriteriaStr @ saveArchiveRule : {0}", statusCriteriaStr);
        logger.log(Level.INFO, "dateCriteriaStr @ saveArchiveRule : {0}", dateCriteriaStr);
        logger.log(Level.INFO, "durationCriteriaStr @ saveArchiveRule : {0}", durationCriteriaStr);

        Hashtable returnTable = new Hashtable();
        // A STATUS_ANY setting, or a status query that matches no definitions, returns null, so
        // the table has no status entry and the caller adds no status filter.
        Criteria statusCriteria = getStatusCriteria(statusCriteriaStr, isArchiveDelete);
        if (statusCriteria != null) {
            returnTable.put("STATUS_CRITERIA", statusCriteria); //No I18N
        }

        // Stored under "DURATION_CRITERIA", although it combines the date column choice and the
        // age cutoff.
        Criteria dateAndDurationCriteria = getDateAndDurationCriteria(dateCriteriaStr, durationCriteriaStr, type, isArchiveDelete);
        if (dateAndDurationCriteria != null) {
            returnTable.put("DURATION_CRITERIA", dateAndDurationCriteria); //No I18N
        }
        return returnTable;
    }

    /**
     * Turns a status setting into a Criteria in two steps. It selects the matching
     * StatusDefinition rows, then lists their values in one criterion. Live requests are matched
     * by STATUSID on WorkOrderStates. Archived requests are matched by STATUSNAME on
     * Arc_WorkOrder, since that table is filtered by name here.
     */
    private Criteria getStatusCriteria(String statusCriteriaStr, Boolean isArchiveDelete) throws Exception {
        Criteria returnCrit = null;
        Criteria c = null;
        // RESOLVED_OR_CLOSED selects the definitions whose INTERNALNAME is "Closed" or "Resolved",
        // CLOSED_ONLY selects "Closed", and ANY_COMPLETED_STATUS selects every definition whose
        // ISPENDING is false.
        if (statusCriteriaStr.equals(STATUS_RESOLVED_OR_CLOSED)) {
            Criteria c0 = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", 0); //No I18N
            Criteria c1 = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Resolved", 0); //No I18N
            c = c0.or(c1);
        } else if (statusCriteriaStr.equals(STATUS_CLOSED_ONLY)) {
            c = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", 0);
        } else if (statusCriteriaStr.equals(STATUS_ANY_COMPLETED)) {
            // STATUS_ANY and any unknown value match none of these branches, so c stays null and
            // the method returns null.
            c = new Criteria(new Column("StatusDefinition", "ISPENDING"), false, 0);
        }
        // The definitions are looked up on every call, so statuses added later are picked up
        // without resaving the settings.
        if (c != null) {
            DataObject dataObj = ResourcesUtil.getInstance().get("StatusDefinition", c);
            logger.log(Level.INFO, "dataObj @ getStatusCriteria : {0}", dataObj);
            if (!dataObj.isEmpty()) {
                int s = dataObj.size("StatusDefinition");
                // The arrays are sized from size("StatusDefinition") and filled from the iterator
                // over the same table, so each slot is filled once.
                if (!isArchiveDelete) {
                    Long[] idArray = new Long[s];
                    int idx = 0;
                    Iterator itr = dataObj.get("StatusDefinition", "STATUSID");
                    while (itr.hasNext()) {
                        idArray[idx] = (Long) itr.next();
                        idx++;
                    }
                    // For example, if two definitions match with IDs 2 and 3, the criterion lists
                    // {2, 3} against WorkOrderStates.STATUSID.
                    returnCrit = new Criteria(new Column("WorkOrderStates", "STATUSID"), idArray, 8);
                } else {
                    // On the archive path, names take the place of IDs: for example {"Closed",
                    // "Resolved"} against Arc_WorkOrder.STATUSNAME.
                    String statusNameArr[] = new String[s];
                    int i = 0;
                    Iterator itr = dataObj.get("StatusDefinition", "STATUSNAME");
                    while (itr.hasNext()) {
                        statusNameArr[i] = (String) itr.next();
                        i++;
                    }
                    returnCrit = new Criteria(new Column("Arc_WorkOrder", "STATUSNAME"), statusNameArr, 8);
                }
            }
        }
        logger.log(Level.INFO, "returnCrit @ getStatusCriteria : {0}", returnCrit);
        return returnCrit;
    }

    /**
     * Computes a cutoff at local midnight, the given duration before today, and compares either
     * the created or the completed time against it in milliseconds. The duration text is
     * "<n>_MONTH" or "<n>_YEAR". Anything without those words falls back to one year.
     */
    private Criteria getDateAndDurationCriteria(String dateCriteriaStr, String durationCriteriaStr, String type, Boolean isArchiveDelete) throws Exception {
        Criteria returnCrit = null;
        String tableName = "WorkOrder";
        logger.log(Level.INFO, "durationCriteriaStr @ getDateAndDurationCriteria : {0}", durationCriteriaStr);
        // A new GregorianCalendar is the current time in the default time zone. Only its year,
        // month (0-based) and day are kept.
        GregorianCalendar gCal = new GregorianCalendar();
        int year = gCal.get(Calendar.YEAR);
        int month = gCal.get(Calendar.MONTH);
        int date = gCal.get(Calendar.DATE);
        logger.log(Level.INFO, "current Time  : {0}", new Date(gCal.getTimeInMillis()).toString());
        logger.log(Level.INFO, "current year @ getDateAndDurationCriteria : {0}", year);
        logger.log(Level.INFO, "current month @ getDateAndDurationCriteria : {0}", month);
        logger.log(Level.INFO, "current date @ getDateAndDurationCriteria : {0}", date);

        if (type.equals(DELETIONEXCEPTIONTYPE) && isArchiveDelete) { //deleting archived requests works on the archive table
            tableName = "Arc_WorkOrder";
        }

        // Only the part before the first underscore is parsed: "6_MONTH" subtracts 6 from the
        // month, and "2_YEAR" subtracts 2 from the year. A non-numeric prefix throws
        // NumberFormatException.
        if (durationCriteriaStr.contains("MONTH")) {
            month -= Integer.parseInt(durationCriteriaStr.split("_")[0]);
        } else if (durationCriteriaStr.contains("YEAR")) {
            year -= Integer.parseInt(durationCriteriaStr.split("_")[0]);
        } else {
            logger.log(Level.INFO, "No Match for Duration Criteria. Setting to Default 1 YEAR");
            year--;
        }
        // The year, month and day constructor sets the time to midnight, and the calendar is
        // lenient by default, so a negative month rolls back a year. For example, day 15 of month
        // index 2 with "6_MONTH" gives month -4, which becomes day 15 of month index 8 of the
        // previous year.
        gCal = new GregorianCalendar(year, month, date);
        Long timeInMillis = gCal.getTimeInMillis();
        logger.log(Level.INFO, "current Time  : {0}", new Date(timeInMillis).toString());
        logger.log(Level.INFO, "current new year @ getDateAndDurationCriteria : {0}", year);
        logger.log(Level.INFO, "current new month @ getDateAndDurationCriteria : {0}", month);
        logger.log(Level.INFO, "current new date @ getDateAndDurationCriteria : {0}", date);
        logger.log(Level.INFO, "dateCriteriaStr @ getDateAndDurationCriteria : {0}", dateCriteriaStr);

        // CREATED_DATE compares CREATEDTIME with the cutoff. Any other value, including
        // CLOSED_DATE, uses the COMPLETEDTIME branch below.
        if (dateCriteriaStr.equals(CREATED_DATE)) {
            returnCrit = new Criteria(new Column(tableName, "CREATEDTIME"), timeInMillis, 6);
        } else {
            // The completed-time check is joined by AND with a second comparison of COMPLETEDTIME
            // against 0, in the same table.
            returnCrit = new Criteria(new Column(tableName, "COMPLETEDTIME"), timeInMillis, 7);
            Criteria c = new Criteria(new Column(tableName, "COMPLETEDTIME"), new Long(0), 5);
            returnCrit = returnCrit.and(c);
        }
        logger.log(Level.INFO, "returnCrit @ getDateAndDurationCriteria : {0}", returnCrit);
        return returnCrit;
    }

    /**
     * Replaces the stored exception rules for each enabled schedule with the rows checked on the
     * form. It builds the new rows into one DataObject, deletes the old rows of the enabled types,
     * drops the new rows of any type whose allow-exception box is off, and adds what remains.
     */
    public void saveArchiveExceptions(HttpServletRequest request, SDArchiveConfigForm configForm) throws Exception {
        DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
        Criteria archiveCrit = null;
        String[] ruleIdArray = null;
        // Only the enabled schedules collect rows and add their type to the delete filter. The
        // rows of a disabled schedule are not touched here.
        if (configForm.getEnableArchiveSchedule() != null) {
            ruleIdArray = request.getParameterValues("CHECK_BOX");
            saveExceptionsInArchiveTable(ruleIdArray, ARCHIVEEXCEPTIONTYPE, request, dataObj);
            archiveCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), ARCHIVEEXCEPTIONTYPE, 0);
        }
        // When both schedules are enabled, the two type conditions are joined with OR, so a single
        // delete removes the old rows of both types.
        if (configForm.getEnableDeletionSchedule() != null) {
            ruleIdArray = request.getParameterValues("CHECK_BOX_DELETION");
            saveExceptionsInArchiveTable(ruleIdArray, DELETIONEXCEPTIONTYPE, request, dataObj);
            Criteria delCriteria = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), DELETIONEXCEPTIONTYPE, 0);
            if (archiveCrit != null) {
                archiveCrit = archiveCrit.or(delCriteria);
            } else {
                archiveCrit = delCriteria;
            }
        }
        // When neither schedule is enabled, archiveCrit stays null and the delete runs on this
        // EXCEPTION_ID condition alone, without any type filter.
        Criteria c = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_ID"), 0l, 5);
        if (archiveCrit != null) {
            c = c.and(archiveCrit);
        }
        // The old rows are deleted before the new ones are added, and outside their DataObject, so
        // if the later add fails the old exceptions are already gone.
        DataAccessUtil.getInstance().delete(c);
        
        String allowExceptionForDeletion = request.getParameter("allowExceptionForDeletion");
        String allowExceptionForArchive = request.getParameter("allowExceptionForArchive");

        // A checkbox parameter is accepted as "on" or "true". When it is off or missing, the
        // just-built rows of that type are removed from dataObj before it is added, while their
        // old rows have already been deleted above.
        if (!"on".equals(allowExceptionForDeletion) && !"true".equals(allowExceptionForDeletion)) {
            dataObj.deleteRows("Archive_Exceptions", new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), DELETIONEXCEPTIONTYPE, 0));
        }

        if (!"on".equals(allowExceptionForArchive) && !"true".equals(allowExceptionForArchive)) {
            dataObj.deleteRows("Archive_Exceptions", new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), ARCHIVEEXCEPTIONTYPE, 0));
        }
        
        // Nothing is added when no rule survives. That outcome is logged at SEVERE even when it is
        // expected, for example when every box is off.
        if (!dataObj.isEmpty()) {
            logger.log(Level.INFO, "dataObj @ getExceptionQueryFromRequest : {0}", dataObj);
            ResourcesUtil.getInstance().add(dataObj);
        } else {
            logger.log(Level.SEVERE, "dataObj is EMPTY @ getExceptionQueryFromRequest");
        }
    }

    /**
     * Builds the query that selects requests for the scheduled job of the given type. The
     * exception-rule query is built first and passed in, so the rule query can use it when it is
     * built.
     */
    public SelectQuery getSchedulingSelectQueryForRequests(String type, Boolean isArchiveDelete) throws Exception {
        SDArchiveQueryUtil queryUtil = SDArchiveQueryUtil.getInstance();
        // Both builders take the same type and isArchiveDelete, so the exception rules and the
        // rule criteria always refer to the same job and table set.
        SelectQuery exceptionListQuery = queryUtil.getExceptionRuleSelectQuery(type, isArchiveDelete);
        SelectQuery archiveRuleQuery = queryUtil.getArchiveRuleSelectQuery(exceptionListQuery, type, isArchiveDelete);
        logger.log(Level.INFO, "select query @ getSchedulingSelectQueryForRequests : {0} for exception type :: {1}", new Object[]{RelationalAPI.getInstance().getSelectSQL(archiveRuleQuery), type});
        return archiveRuleQuery;
    }

    /**
     * Adds one Archive_Exceptions row to dataObj for each checked rule ID, without saving
     * anything. For each ID it reads the request parameters RULE_CRITERIA_<id>,
     * MATCH_CRITERIA_<id> and SELECT_DATA_<id>. For example, ID "3" with RULE_CRITERIA_3 = "4"
     * gives a row whose RULE_STRING is "TITLE".
     */
    public void saveExceptionsInArchiveTable(String[] ruleIdArray, String exType, HttpServletRequest request, DataObject dataObj) throws Exception {
        if (ruleIdArray != null && ruleIdArray.length > 0) {
            logger.log(Level.INFO, "Exception type : {0} Length of exception array : {1}", new Object[]{exType, ruleIdArray});
            for (int i = 0; i < ruleIdArray.length; i++) {
                String id = ruleIdArray[i];
                String ruleCriteriaVal = request.getParameter("RULE_CRITERIA_" + id);
                if (ruleCriteriaVal != null) {
                    // A missing parameter, or a key not in RULE_STRING_MAP (such as "13"), skips
                    // that ID without any error.
                    String ruleCriteria = (String) RULE_STRING_MAP.get(ruleCriteriaVal);
                    if (ruleCriteria != null) {
                        String matchCriteria = request.getParameter("MATCH_CRITERIA_" + id);
                        String selectData = request.getParameter("SELECT_DATA_" + id);
                        logger.log(Level.INFO, "ruleCriteria Length @ getExceptionQueryFromRequest : {0}", ruleCriteria);
                        logger.log(Level.INFO, "matchCriteria Length @ getExceptionQueryFromRequest : {0}", matchCriteria);
                        logger.log(Level.INFO, "selectData Length @ getExceptionQueryFromRequest : {0}", selectData);

                        // The condition and value are stored as sent by the request, and no check
                        // is made against the condition keys here.
                        Row row = new Row("Archive_Exceptions");
                        row.set("RULE_STRING", ruleCriteria);
                        row.set("CONDITION_STRING", matchCriteria);
                        row.set("VALUE", selectData);
                        row.set("EXCEPTION_TYPE", exType);
                        dataObj.addRow(row);
                    }
                }
            }
        }
    }

    /**
     * Matches both CATEGORY and PARAMETER, so it returns at most the last-archive-time rows and
     * none of the other SDARCHIVE settings.
     */
    private DataObject getLastArchiveTimeDO() throws Exception {
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), ARCHIVECATEGORY, 0); //No I18N
        Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), LASTARCHIVETIMEPARAMETER, 0);
        c = c.and(c1);
        return ResourcesUtil.getInstance().get("GlobalConfig", c); //No I18N
    }

    /**
     * Returns null until saveLastArchiveTime has stored a value.
     */
    public String getLastArchiveTime() throws Exception {
        String timeString = null;
        DataObject dataObj = getLastArchiveTimeDO();
        if (!dataObj.isEmpty()) {
            // Reads the first matching row only, and casts its PARAMVALUE to String.
            timeString = (String) dataObj.getFirstValue("GlobalConfig", "PARAMVALUE");
        }
        return timeString;
    }

    /**
     * Inserts or updates the LAST_ARCHIVE_TIME row of SDARCHIVE with the given time in
     * milliseconds.
     */
    public void saveLastArchiveTime(long timeInMilliSeconds) throws Exception {
        DataObject dataObj = getLastArchiveTimeDO();
        // The first save adds a new row. Later saves update the first row found, so repeated calls
        // keep a single row.
        if (dataObj.isEmpty()) {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", ARCHIVECATEGORY);
            row.set("PARAMETER", LASTARCHIVETIMEPARAMETER);
            row.set("PARAMVALUE", timeInMilliSeconds);
            dataObj.addRow(row);
            logger.log(Level.INFO, "Going to Add DataObject @ saveLastArchiveTime : {0}", dataObj);
            dataObj = ResourcesUtil.getInstance().add(dataObj);
            logger.log(Level.INFO, "Added New DataObject @ saveLastArchiveTime : {0}", dataObj);
        } else {
            Row row = dataObj.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", timeInMilliSeconds);
            dataObj.updateRow(row);
            logger.log(Level.INFO, "Going to Update DataObject @ saveLastArchiveTime : {0}", dataObj);
            dataObj = ResourcesUtil.getInstance().update(dataObj);
            logger.log(Level.INFO, "Updated New DataObject @ saveLastArchiveTime : {0}", dataObj);
        }
    }

    /**
     * Reads the shared GlobalConfig cache instead of the database, so it reflects the settings
     * only as far as that cache has been refreshed. It returns false when the table or row is
     * missing or the value is null.
     */
    public boolean isDataArchiveScheduleEnabled() throws Exception {
        DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if (dObject.containsTable("GlobalConfig")) {
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.ARCHIVECATEGORY, 0);
            // CATEGORY is needed in the match because the cache holds every category, and the
            // deletion category uses other parameter names under the same table.
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.SCHEDULEARCHIVEPARAMETER, 0);
            Row row = dObject.getRow("GlobalConfig", cri);
            if (row != null) {
                String isArchiveEnabled = (String) row.get("PARAMVALUE");

                if (isArchiveEnabled != null) {
                    // Boolean.valueOf is true only for "true", ignoring case, so "false" or any
                    // other text gives false.
                    return Boolean.valueOf(isArchiveEnabled);
                }
            }
        }
        return false;
    }

    /**
     * Same cache lookup as isDataArchiveScheduleEnabled, for the SCHEDULE_REQUEST_DELETION flag in
     * the deletion category, with the same false result when anything is missing.
     */
    public boolean isSchedulingDeletionEnabled() throws Exception {
        DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if (dObject.containsTable("GlobalConfig")) {
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.DELETIONCATEGORY, 0);
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.SCHEDULEDELETIONPARAMETER, 0);
            Row row = dObject.getRow("GlobalConfig", cri);
            if (row != null) {
                String isDeletionEnabled = (String) row.get("PARAMVALUE");
                if (isDeletionEnabled != null) {
                    return Boolean.valueOf(isDeletionEnabled);
                }
            }
        }
        return false;
    }

}
