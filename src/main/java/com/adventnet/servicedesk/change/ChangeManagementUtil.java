/*
 * Builds the logic behind the change module: criteria that limit which changes a user may list,
 * filling of notification templates with change data, the stage and status update path with its
 * follow-up mails, and display maps of a change's fields. One shared instance comes from
 * getInstance, and its constructor fills both instance and static references to other singleton
 * helpers. Most data access is passed on to CMQueryUtil. A per-thread HashMap in thLocalRef caches
 * the change DataObject, the downtime DataObject and the close-mandatory fields. Getters load on a
 * miss, and cached values stay until one of the reset methods clears them, so callers must reset
 * between changes or after writing a change.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.PriorityUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get this class through getInstance, not the constructor: getInstance may return a registered
 * subclass, and it is the path that fills the static helper fields that other methods here read.
 */
public class ChangeManagementUtil {

    /**
     * The one shared instance. It is set on the first successful getInstance call and returned by
     * every later call.
     */
    private static ChangeManagementUtil cmUtil = null;
    /**
     * Set by the constructor. getChangeDetails reads it through the class name, so it must be
     * filled before that method runs.
     */
    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName()); //No I18n
    /**
     * Resolves localised labels, such as the all-technicians option in getLabelDetails.
     */
    private ResourcesUtil rUtil = null;
    /**
     * Supplies column aliases, owner assignment and the detail-lookup helpers used by
     * getChangeDetails.
     */
    private ProblemAndChangeUtil pcUtil = null;
    /**
     * These public static helpers are reassigned each time a constructor runs, so every instance
     * shares the values set by the most recent one.
     */
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static NotificationFactory notifFac = null;
    public static NotificationUtil nUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    /**
     * A per-thread cache map with the keys "ChangeDetails", "ChangeDetailsFull",
     * "ChangeDownTimeDetails" and "CloseMandFields". Entries live as long as the thread unless a
     * reset method clears them, so a thread that serves several requests carries them from one
     * request to the next.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
    public static CMQueryUtil cmQUtil = null;
    public static CMDBUtil cmdbUtil = null;
    public static final String COPY = "COPY";
    /**
     * Reads the roles configured on a workflow status, which getToAddress uses to pick
     * notification recipients.
     */
    private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Resolves every collaborator in a fixed order. If one lookup throws, fields assigned before
     * it keep their values and all later ones stay null.
     */
    protected ChangeManagementUtil() {
        try {
            rUtil = ResourcesUtil.getInstance();
            pcUtil = ProblemAndChangeUtil.getInstance();
            serviceDeskUtil = ServiceDeskUtil.getInstance();
            notifFac = NotificationFactory.getInstance();
            nUtil = NotificationUtil.getInstance();
            hdUtil = HdServiceDeskUtil.getInstance();
            cmQUtil = CMQueryUtil.getInstance();
            cmAdmin = ChangeAdminUtil.getInstance();
            cmdbUtil = CMDBUtil.getInstance();
            cwfUtil = ChangeWFConfigUtil.getInstance();
        } catch (Exception e) {
            // The exception is only logged here and not rethrown, so construction still succeeds
            // and returns a partly filled instance.
            logger.log(Level.SEVERE, "Error getting instance of apis ", e.getMessage());
        }
    }

    /**
     * Creates the instance lazily. A class registered under "CHANGE_MANAGEMENT_UTIL" takes
     * precedence; if none is registered, a plain ChangeManagementUtil is built. If the lookup
     * throws, the error is logged and the current value of cmUtil, possibly null, is returned, so
     * the next call tries again.
     */
    public static ChangeManagementUtil getInstance() {
        logger.entering("ChangeManagementUtil", "getInstance()"); //No I18n
        if (cmUtil == null) {
            try {
                cmUtil = (ChangeManagementUtil) ServiceDeskUtil.getUtilClassInstance("CHANGE_MANAGEMENT_UTIL", null); //NO I18N
                if (cmUtil == null) {
                    cmUtil = new ChangeManagementUtil();
                }
            } catch (Exception exc) {
                logger.log(Level.SEVERE, "Exception in ChangeManagementUtil.getInstance :: ", exc); //No I18n
            }
        }
        return cmUtil;
    }

    /**
     * If the query helper throws, the error is printed and an empty HashMap is returned instead of
     * propagating, so callers cannot tell a failure apart from no data.
     */
    public Map getCMCOCRDisplayNames() {
        Map cmcrcoMap = new HashMap();
        try {
            cmcrcoMap = cmQUtil.getCMCOCRDisplayNames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmcrcoMap;
    }

    /**
     * Maps each alias of the "Change_Fields" column aliases to its column name. Keys are
     * lower-cased, so lookups must lower-case too: an alias "Release Window" is stored under
     * "release window". Aliases that differ only in case collapse into one key, and the last row
     * read wins.
     */
    public HashMap getUDFAliasesMap() throws Exception {
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<String, String>(); //need to get correct initial size
        String aliasName = null;
        Row current = null;
        while (iter.hasNext()) {
            current = (Row) iter.next();
            aliasName = (String) current.get("ALIASNAME");
            // A row with a null ALIASNAME throws a NullPointerException here and aborts the whole
            // map.
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }

    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
        return cmQUtil.getChangeCountForTech(techId, startTime, endTime);
    }

    /**
     * Replaces only the first occurrence of variable. For example, content "Hi $Name, $Name" with
     * variable "$Name" and replaceVal "Ann" gives "Hi Ann, $Name". If the variable is absent, an
     * unchanged copy of content is returned. A null content throws.
     */
    public String replaceVariable(String content, String variable, String replaceVal) {
        StringBuffer contentBfr = new StringBuffer(content);
        int startIx = content.indexOf(variable);
        int endIx = 0;
        if (startIx != -1) {
            endIx = startIx + variable.length();
            contentBfr = contentBfr.replace(startIx, endIx, replaceVal);
        }
        return contentBfr.toString();
    }

    /**
     * A null userID falls back to the current user, whose locale selects the localised "not
     * available" text passed to SDUtil along with the date value.
     */
    public String getDateAsString(Long userID, Long dateVal) throws Exception {
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getDateAsString(userID, dateVal, naStr, true);
    }

    /**
     * Same user fallback and "not available" text as getDateAsString, but formats only the time
     * part through SDUtil.getTimeAsString.
     */
    public String getTimeAsString(Long userID, Long dateVal) throws Exception {
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getTimeAsString(userID, dateVal, naStr);
    }

    /**
     * Produces a String-only map for the calendar view in which each id key holds a display name,
     * not the id. The change is read from the thread-local cache, so it reflects the cached copy
     * rather than a fresh database read.
     */
    public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
        logger.log(Level.FINE, "getcalendarchangedetails() changeid - {0} uid - {1}", new Object[]{changeId, userId}); //No I18n
        HashMap<String, String> calVals = new HashMap<String, String>(9);
        // On a cache miss this loads the change and stores it for the thread, so later calls on
        // the same thread reuse it.
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Row aVal = changeDO.getRow("ChangeDetails");
        calVals.put("TITLE", (String) aVal.get("TITLE")); //No I18n
        calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long) aVal.get("WFSTAGEID")));
        calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) aVal.get("WFSTATUSID"), true));
        calVals.put("SITE", SDUtil.getSiteName((Long) aVal.get("SITEID"), "NA")); //No I18n
        calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long) aVal.get("GROUPID"), (Long) aVal.get("SITEID"))); //No I18n
        Long tech = (Long) aVal.get("TECHNICIANID");
        // A technician id that is missing from the all-technicians map also yields null, the same
        // as an unassigned change.
        if (tech != null) {
            calVals.put("TECHNICIANID", (String) hdUtil.getAllTechnician().get(tech)); //No I18n
        } else {
            calVals.put("TECHNICIANID", null); //No I18n
        }
        calVals.put("CATEGORYID", SDUtil.getCategoryName((Long) aVal.get("CATEGORYID"), "")); //No I18n
        calVals.put("SUBCATEGORYID", SDUtil.getSubCategoryName((Long) aVal.get("SUBCATEGORYID"), "")); //No I18n
        calVals.put("ITEMID", SDUtil.getItemName((Long) aVal.get("ITEMID"), "")); //No I18n
        HashMap<Long, ArrayList<Object>> priorities = PriorityUtil.getInstance().getPriorityDefinition(true);
        // Each priority definition is a list whose index 0 holds the name and index 1 the color.
        // PRIORITYCOLOR is only put when a priority is set, so without one the key is absent while
        // PRIORITYID is present with a null value.
        if (aVal.get("PRIORITYID") != null) { //No I18n
            calVals.put("PRIORITYID", (String) priorities.get((Long) aVal.get("PRIORITYID")).get(0)); //No I18n
            calVals.put("PRIORITYCOLOR", (String) priorities.get((Long) aVal.get("PRIORITYID")).get(1)); //No I18n
        } else {
            calVals.put("PRIORITYID", null); //No I18n
        }
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        Long changeTypeId = (Long) aVal.get("CHANGETYPEID");
        // The change-type lookup runs even for a null type id, but its result is read only in the
        // non-null branch below.
        HashMap changeType = cmAdmin.getChangeTypeForID(changeTypeId);
        Long urgency = (Long) aVal.get("URGENCYID");

        if (urgency != null) {
            calVals.put("URGENCYID", (String) urgencies.get(urgency));
        } else {
            calVals.put("URGENCYID", null); //No I18n
        }
        // As with priority, CHANGETYPECOLOR is written only for a typed change; untyped changes
        // have no color key at all.
        if (changeTypeId != null) {
            calVals.put("CHANGETYPEID", (String) changeType.get("name")); //No I18n
            calVals.put("CHANGETYPECOLOR", (String) changeType.get("color"));
        } else {
            calVals.put("CHANGETYPEID", null); //No I18n
        }
        // Passing userId through keeps the null-means-current-user fallback of getTimeAsString.
        calVals.put("SCHEDULEDSTARTTIME", getTimeAsString(userId, (Long) aVal.get("SCHEDULEDSTARTTIME"))); //No I18n
        calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long) aVal.get("SCHEDULEDENDTIME"))); //No I18n
        Object overDue = aVal.get("ISOVERDUE");
        // The overdue flag is stored as its text form, for example "true", or as null when the
        // column is empty.
        calVals.put("ISOVERDUE", overDue == null ? null : overDue.toString()); //No I18n

        calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long) aVal.get("SLAID")));

        // The map is logged through the masking helper so its field values are not written to the
        // log in clear form.
        logger.log(Level.FINE, "getcalendarchangedetails() calval", SecurityUtil.getInstance().getMaskedContent(String.valueOf(calVals)));
        return calVals;
    }
  
  public HashMap getTrimmedChangeDetails(Long changeid) throws Exception{
    return cmQUtil.getTrimmedChangeDetails(changeid);
  }

    /**
     * Reassigns the owner of each listed change and reports which ones were refused. Ids with no
     * permission go to "editrestrictlist", and ids where assignOwner returns false go to
     * "siterestrictlist". Successfully assigned ids and ids not found in the table appear in
     * neither set. If any step throws, the trace is printed and an empty map is returned, although
     * owners already assigned earlier in the loop stay assigned.
     */
    public HashMap changeBulkAssign(String[] changes, Long userID, Long ownerID) throws Exception {
        HashMap idMap = new HashMap();
        try {
            ArrayList tableName = new ArrayList();
            tableName.add("ChangeDetails");                     //No I18n
            boolean cmcoEdit = false;
            boolean siteRestriction = false;
            boolean editSubmnTab = false;
            HashSet editRestrictList = new HashSet();
            HashSet siteRestrictList = new HashSet();
            // All listed changes are fetched in one query, and the loop then works through the
            // rows that were actually found.
            Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changes, 8); //No I18n
            DataObject bulkDO = DataAccessUtil.getInstance().get("ChangeDetails", detCri); //NO I18N                     //No I18n
            Iterator itr = bulkDO.getRows("ChangeDetails");     //No I18n
            Row chRow = null;
            Long changeId = null;
            Long submnStageId = null;
            while (itr.hasNext()) {
                chRow = (Row) itr.next();
                // Narrows the bulk result to this change's row so that permission checks and
                // assignOwner see a single change.
                DataObject singleDO = bulkDO.getDataObject(tableName, chRow);
                changeId = (Long) chRow.get("CHANGEID");
                logger.log(Level.FINE, "changebulkassign changeid:: {0}", changeId);   //No I18n
                submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
                // Edit rights come from the "edit" flag of the "MAIN" permission group evaluated
                // for the Submission stage; the value is unboxed on the next line.
                Hashtable<String, Boolean> subPermVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");
                editSubmnTab = subPermVals.get("edit");
                EntityBeanObject newBean = null;
                // Global edit rights are the alternative route: either one is enough to allow the
                // reassignment.
                cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO,newBean);
                siteRestriction = false;
                logger.log(Level.FINE, "changebulkassign permission:: {0}", editSubmnTab || cmcoEdit);   //No I18n
                if (editSubmnTab || cmcoEdit) {
                    // A false return puts the change on the site-restricted list; true counts as
                    // assigned.
                    siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId, ownerID, "Change", singleDO);
                    if (!siteRestriction) {
                        siteRestrictList.add(changeId);
                    }

                } else {
                    editRestrictList.add(changeId);
                }
            }
            idMap.put("editrestrictlist", editRestrictList);        //No I18n
            idMap.put("siterestrictlist", siteRestrictList);        //No I18n
            return idMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idMap;
    }

    /**
     * Passes the chart request on to the query helper unchanged.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId, String widgetName) throws Exception {
        return cmQUtil.getCVModelForChart(mod, type, critTime, siteId, widgetName);
    }

    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
       return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
    }

    /**
     * Unapproved and approved changes for the graphical view are both built by the query helper
     * from the caller's criteria and site.
     */
    public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws Exception {
        return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
    }

    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception {
        return cmQUtil.getApprovedChangesForGV(crit, siteId);
    }

    /**
     * Writes the new stage and status through the query helper. Note that the argument order here
     * is status before stage, which differs from the callers' order.
     */
    private void updateChangeStageStatus(String changeID, String authKey, String statusID, String stageID, Long userID) throws Exception {
        cmQUtil.updateStageStatusDetails(changeID, authKey, statusID, stageID, userID);
    }

    /**
     * Returns null for a null or empty queue, meaning no group restriction, so callers must
     * null-check before combining it with and/or. For example, a Vector [5, 9] gives a criteria on
     * the alias's GROUPID over the values 5 and 9. A null alias defaults to "ChangeDetails".
     */
    public Criteria getQueueTechCriteria(Vector queue, String tableAlias) {
        Criteria crit_q = null;
        if (tableAlias == null) {
            tableAlias = "ChangeDetails";
        }
        if (queue != null && queue.size() != 0) {
            crit_q = new Criteria(Column.getColumn(tableAlias, "GROUPID"), queue.toArray(), 8);//No I18n
        }

        return crit_q;
    }

    /**
     * Builds the row filter for change lists from the user's roles and the requested site. A null
     * result means no restriction. Roles place the user in exactly one scope by precedence: queue,
     * then scoped (own changes), then site or account, else all. The siteId strings are handled as
     * follows: "-2" uses the user's sites; "-1" matches a null SITEID; "" and "0" add no site
     * filter; any other value must be one of the user's sites, or an exception is thrown.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias, Boolean toIncludeSharedChanges, Long userID) throws Exception {
        Criteria siteCrit = null;
        Criteria noSiteCrit = null;
        Criteria queuCrit = null;
        Criteria finalCrit = null;
        Criteria roleCriteria = null;
        Criteria calenderSiteCrit = null;
        Boolean isQueueRes = false;
        Boolean isSiteRes = false;
        Boolean isAssignedToHim = false;
        Boolean isAll = false;
        List roleList = null;
        Vector vect = null;
        String siteIDForRequester = null;
        Boolean siteAccess = false;
        Map sites = new Hashtable();
        if (tableAlias == null) {
            tableAlias = "ChangeDetails";
        }

        // With no userID, both the user and the roles come from the logged-in credential;
        // otherwise the roles are looked up for the given user.
        if (userID == null) {
            Credential cred = AuthUtil.getUserCredential();
            userID = cred.getUserId();
            roleList = cred.getRoles();
        } else {
            roleList = ServiceDeskUtil.getInstance().getRolesForUser(userID);
        }

        // The checks run in order, so a user holding both ViewQueueReq and ViewAssociatedSiteData
        // is treated as queue-restricted only.
        if (roleList.contains("ViewChanges")) {
            if (roleList.contains("ViewQueueReq")) {
                isQueueRes = true;
                // Non-MSP setups filter on the technician's queue ids, while MSP setups take a
                // ready-made queue criteria from HdSelectQueryUtil on the GROUPID column.
                if (!ServiceDeskUtil.isMSPLicense()) {
                    vect = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
                    queuCrit = getQueueTechCriteria(vect, tableAlias);
                } else {
                    queuCrit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, tableAlias, "GROUPID");
                }
            } else if (roleList.contains("ViewScopedReq")) {
                isAssignedToHim = true;
            } else if (roleList.contains("ViewAssociatedSiteData")) {
                isSiteRes = true;
            } else if (ServiceDeskUtil.isMSPLicense() && roleList.contains("ViewAssociatedAccountData")) {
                isSiteRes = true;
            } else {
                isAll = true;
            }
        } else {
            // Without ViewChanges the user is limited to changes tied to them, the same scope as
            // ViewScopedReq.
            isAssignedToHim = true;
        }

        // For "-2" the user's site criteria is built for everyone except an SDAdmin who also has
        // the all scope. It may still be null when the user has no sites and lacks the no-site
        // role.
        if (siteId.equals("-2") && (!roleList.contains("SDAdmin") || !isAll)) { //No I18n //No I18n
            siteCrit = getSiteCriteria(tableAlias, userID);
        } else if (!siteId.equals("") && !siteId.equals("-2") && !siteId.equals("0")) { //No i18n                    
            if (siteId.equals("-1")) {//No I18n
                siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);//No I18n                              
            } else {
                siteAccess = false;
                // The condition is true for any user holding ViewChanges, ViewQueueReq,
                // ViewScopedReq or ViewAssociatedSiteData. Those users are checked against their
                // site map: siteId "12" passes for sites {7, 12} and fails for {7}. Other users
                // are compared against their single home site.
                if (roleList.contains("ViewChanges") || (!roleList.contains("ViewChanges") && (roleList.contains("ViewQueueReq") || roleList.contains("ViewScopedReq") || roleList.contains("ViewAssociatedSiteData")))) {//No I18n
                    sites = ServiceDeskUtil.getInstance().getUserSites(userID);
                    siteAccess = sites != null && !sites.isEmpty() && sites.containsKey(Long.valueOf(siteId));
                } else if (!roleList.contains("ViewChanges")) {//No I18n
                    siteIDForRequester = ServiceDeskUtil.getInstance().getUserSite(userID).toString();
                    siteAccess = siteIDForRequester.equals(siteId);
                }
                if (!siteAccess) {
                    // Thrown before any criteria is returned, so the caller gets no list rather
                    // than an unfiltered one.
                    throw new Exception("Site mentioned does not falls under the scope of user");
                }
                siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteId, 0); //No I18n
            }
        }


        // The criteria for changes linked to the user through a change role is built on every
        // path. It is the fallback that the narrower scopes OR or AND with below.
        roleCriteria = cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(null, tableAlias, userID, toIncludeSharedChanges);
        if ((!roleList.contains("SDAdmin") && !isAll)) {
            // For "-2", site-scoped users get their sites OR their role changes, queue users get
            // role changes OR queue changes, and scoped users get role changes only. Only one flag
            // is true, so only one branch assigns a value.
            if (siteId.equals("-2")) {//No I18n
                if (isSiteRes) {
                    if (siteCrit != null) {
                        finalCrit = siteCrit.or(roleCriteria);
                    } else {
                        finalCrit = roleCriteria;
                    }
                }
                if (isQueueRes) {

                    Criteria roleOrGroupCrit = roleCriteria;
                    if (queuCrit != null) {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }

                    finalCrit = roleOrGroupCrit;
                }
                if (isAssignedToHim) {
                    finalCrit = roleCriteria;
                }
            } else {
                // For a specific site, or for "" and "0": site-scoped users get that site alone,
                // or, when no site criteria was built, their own sites OR role changes. Queue
                // users get site AND (role OR queue), and scoped users get site AND role.
                if (isSiteRes) {
                    finalCrit = siteCrit;
                    if (finalCrit == null) {
                        Criteria userSiteCrit = getSiteCriteria(tableAlias, userID);
                        finalCrit = userSiteCrit != null ? userSiteCrit.or(roleCriteria) : roleCriteria;
                    }
                }
                if (isQueueRes) {

                    Criteria roleOrGroupCrit = roleCriteria;
                    if (queuCrit != null) {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }

                    if (siteCrit != null) {
                        // Example: a queue user asking for site "12" sees changes in site 12 that
                        // are either linked to them by role or in one of their queues.
                        finalCrit = siteCrit.and(roleOrGroupCrit);
                    } else {
                        finalCrit = roleOrGroupCrit;
                    }

                }
                if (isAssignedToHim) {
                    if (siteCrit != null) {
                        finalCrit = siteCrit.and(roleCriteria);
                    } else {
                        finalCrit = roleCriteria;
                    }
                }
            }


        } else {

            // Admins and all-scope users get no filter for "-2" or "0", and for any other value
            // get only the site criteria, which is null for "".
            if (siteId.equals("-2") || siteId.equals("0")) {//No I18n //No I18n
                return (Criteria) null;

            } else {

                finalCrit = siteCrit;

            }

        }
        logger.log(Level.FINE, "Criteria used in sgt - {0}", finalCrit);   //No I18n
        return finalCrit;
    }

    /**
     * Uses the default alias, which becomes "ChangeDetails" downstream, and otherwise the same
     * defaults as the three-argument form.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception {
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null);
    }

    /**
     * Includes shared changes in the role criteria by default.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception {
        Boolean toIncludeSharedRoles = true;
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedRoles);
    }

    /**
     * A null user makes the full method use the logged-in credential and its roles.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias, Boolean toIncludeSharedChanges) throws Exception {
        return  getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedChanges, null);
    }
    
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception {
        return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
    }

    /**
     * Same as the full form with no acting-user id.
     */
    public LinkedHashMap updateChangeStatusDetails(String changeID, String authKey, String stageID, String userID, String statusID, String wfID, String comments) throws Exception {
        return updateChangeStatusDetails(changeID, authKey, stageID, userID, statusID, wfID, comments, null);
    }
    
    /**
     * Moves a change to the given stage and status. If the change has a workflow, the requested
     * status is set on a loaded copy of the change and closure rules are run, and any
     * close-mandatory field still empty aborts the call with a ServiceDeskException before
     * anything is written. Otherwise the status is written, comments are stored, completion mails
     * are sent and a summary map is returned. The returned new stage and status ids and names are
     * always empty.
     */
    public LinkedHashMap updateChangeStatusDetails(String changeID, String authKey, String stageID, String userID, String statusID, String wfID, String comments, Long actualUserId) throws Exception {
        logger.log(Level.FINE, "updatechangestatusdetails() changeid::{0} stageid::{1} userid::{2} statusid::{3} wfid::{4}", new Object[]{changeID, stageID, userID, statusID, wfID});//No I18n
        String currentStageId = stageID;
        String currentStatusId = statusID;
        String nextStageId = "";
        String nextStatusId = "";
        LinkedHashMap resultMap = null;
        try {
            Long appSgID = ChangeAdminUtil.getInstance().getStageId("Approval");
            ChangeAdminUtil.getInstance().getStatusId(appSgID, "Approved");//No I18n
            // The change comes from the thread-local cache, so a change cached earlier on this
            // thread is what gets checked. A non-numeric changeID throws a NumberFormatException
            // here.
            DataObject chgDO = getChangeDetailsFromThreadLocal(new Long(changeID));
            Row changeRow = chgDO.getRow("ChangeDetails");
            Long changeTypeID = (Long) changeRow.get("CHANGETYPEID");
            Boolean preApprSt = ChangeODAPIUtil.getInstance().isChangePreApproved(changeTypeID);
            Long stageIdL = Long.valueOf(stageID);
            Long statusIDL = Long.valueOf(statusID);
            String displayName = ChangeAdminUtil.getInstance().getStatusDisplayName(statusIDL, true);
            EntityBeanObject newBean = (EntityBeanObject)ChangeODAPIUtil.getInstance().getChange(Long.valueOf(changeID), true, false);
            JSONObject status = newBean.getJSONObject("status");
            JSONObject list = null;
            // Changing the status only on this bean copy lets the closure rules judge the
            // requested status instead of the stored one, without saving anything.
            if(!newBean.isNull("workflow")){
                status.put("id",statusIDL);
                status.put("name",displayName);
                Long statusOfNextStage = WorkflowProcessor.getInstance().closureRuleCheck("change",Long.valueOf(changeID),newBean);
                // A null result from the closure rules is passed on as false together with the
                // null status id.
                list = ChangeODAPIUtil.getInstance().getCloseMandFields(Long.valueOf(changeID), stageIdL, statusOfNextStage != null, statusOfNextStage);
            }
            
            if(list!=null&&list.length() != 0){//filling close mandatory fields in completed/closed status
                throw new ServiceDeskException("Close Mandatory fields need to be filled");
            }
            logger.log(Level.INFO, "updateChangeStatusDetails(): To trigger auto approval ?: changeID - {0} IsPreapproved: {1} changetypeid: {2} > apsg ", new Object[] {
                changeID, preApprSt, changeTypeID, nextStageId, appSgID}); //No I18n
            
            logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status not configured in workflow.");//No I18n
            // The steps run in a fixed order: write the stage and status, then the comments, then
            // notifications, then the result. An exception in a later step reaches the caller
            // after the earlier steps have already run.
            updateChangeStageStatus(changeID, authKey, statusID, stageID, new Long(userID));
            
            updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
            updateChangeStatusNotification(wfID, changeID, stageID, statusID, comments, Long.valueOf(userID));
            resultMap = getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);
        } catch (ServiceDeskException sde) {
            throw sde;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return resultMap;
    }

    /**
     * Returns true when the body contains either "$NonLoginLink" or "$ApprovalLink", and false for
     * null content.
     */
    public Boolean verifyNonLoginLink(String subject, String content) {
        if (content != null && (content.contains("$NonLoginLink") || content.contains("$ApprovalLink"))) {//No I18n
            return true;
        }
        return false;
    }

    /**
     * Loads the change with site rules applied and then builds the same detail map as the
     * DataObject form.
     */
    public HashMap getChangeDetails(String changeId, HttpServletRequest request) throws Exception {
        return getChangeDetails(ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId), request);
    }

    /**
     * Builds a request-scoped detail map holding both the raw ids and their localised names, in
     * the request's language. When sites are enabled it also sets the SITEID request attribute as
     * a side effect. The DataObject must contain a ChangeDetails row; the description, service and
     * asset tables are optional.
     */
    public HashMap getChangeDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "getchangedetails() do::{0}", new Object[]{dataObject}); //No I18n
        Row problemRow = dataObject.getRow("ChangeDetails"); //No I18n
        Row descRow = dataObject.getRow("ChangeToDescription"); //No I18n
        SDResourceBundle bnd1 = new SDResourceBundle(request);
        String notAssigned = bnd1.getString("sdp.common.notassigned");
        String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
        Long changeId = (Long) problemRow.get("CHANGEID"); //No I18n
        HashMap details = new HashMap();
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeManagementUtil.cmAdmin.getAllChangeTypeDefinition();
        // A change without a description row gets an empty string rather than null.
        Object fullDesc = descRow != null ? descRow.get("FULL_DESCRIPTION") : null; //No I18n

        details.put("CHANGEID", changeId); //No I18n
        details.put("TITLE", problemRow.get("TITLE")); //No I18n
        details.put("FULL_DESCRIPTION", fullDesc == null ? "" : fullDesc); //No I18n
        
        details.put("SCHEDULEDENDTIME", problemRow.get("SCHEDULEDENDTIME")); //No I18n
        details.put("SCHEDULEDSTARTTIME", problemRow.get("SCHEDULEDSTARTTIME")); //No I18n
        details.put("CREATEDTIME", problemRow.get("CREATEDTIME"));
        details.put("COMPLETEDTIME", problemRow.get("COMPLETEDTIME"));

        // Initiator and technician names are resolved through the shared helper, which receives
        // the lookup table, id column, id value, name column, target key and the text passed for
        // the unresolved case.
        pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "INITIATORID", problemRow.get("INITIATORID"), "FIRST_NAME", "INITIATOR", "UnKnown"); //No I18n
        pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "TECHNICIANID", problemRow.get("TECHNICIANID"), "FIRST_NAME", "TECHNICIAN", notAssigned); //No I18n //No I18n
        
        // The VIP flag is read only when the allowed API keys include "is_vipuser"; otherwise it
        // is always false.
        if (UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser")) {
            pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "INITIATORID", problemRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", false); //No I18n
        } else {
            details.put("ISVIPUSER", false); //No I18n
        }

        details.put("CATEGORYID", problemRow.get("CATEGORYID")); //No I18n
        details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID")); //No I18n
        details.put("ITEMID", problemRow.get("ITEMID")); //No I18n
        details.put("PRIORITYID", problemRow.get("PRIORITYID")); //No I18n
        details.put("STAGEID", problemRow.get("STAGEID")); //No I18n
        details.put("URGENCYID", problemRow.get("URGENCYID")); //No I18n
        details.put("CHANGETYPEID", problemRow.get("CHANGETYPEID")); //No I18n   
        details.put("APPR_STATUSID", problemRow.get("APPR_STATUSID")); //No I18n
        details.put("IMPACTID", problemRow.get("IMPACTID")); //No I18n
        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            if (problemRow.get("SITEID") != null && !problemRow.get("SITEID").equals("")) {
                details.put("SITEID", problemRow.get("SITEID")); //No I18n
            } else {
                details.put("SITEID", null); //No I18n
            }
            request.setAttribute("SITEID", problemRow.get("SITEID")); //No I18n

        }
        String unassigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed = bnd1.getString("sdp.itil.common.notanalysed");
        String na = bnd1.getString("sdp.common.na"); //No I18n
        // Urgency and change type start as the not-analysed text. An id that is set but missing
        // from its definition map leaves the value as null.
        String urgency = notanalyzed;
        String changeType = notanalyzed;
        if (problemRow.get("URGENCYID") != null) { //No I18n
            urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
        }
        if (problemRow.get("CHANGETYPEID") != null) { //No I18n
            changeType = (String) changeTypes.get(problemRow.get("CHANGETYPEID"));
        }
        details.put("CATEGORY", SDUtil.getCategoryName((Long) problemRow.get("CATEGORYID"), unassigned)); //No I18n
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long) problemRow.get("SUBCATEGORYID"), unassigned)); //No I18n
        details.put("ITEM", SDUtil.getItemName((Long) problemRow.get("ITEMID"), unassigned)); //No I18n
        details.put("PRIORITY", SDUtil.getPriorityName((Long) problemRow.get("PRIORITYID"), unassigned)); //No I18n
        details.put("STAGE", ChangeManagementUtil.cmAdmin.getStageName((Long) problemRow.get("STAGEID"), unassigned));//No I18n
        details.put("APPRSTATUS", ApprovalUtil.getApprStatusName((Long) problemRow.get("APPR_STATUSID"), na));//No I18n
        details.put("URGENCY", urgency); //No I18n
        details.put("CHANGETYPE", changeType); //No I18n
        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            details.put("SITE", SDUtil.getSiteName((Long) problemRow.get("SITEID"), noSite)); //No I18n
        }
        details.put("IMPACT", SDUtil.getImpactName((Long) problemRow.get("IMPACTID"), notanalyzed)); //No I18n

        // Insertion order follows the ChangeToService rows. Each value is the service's name, or
        // null when the definition map lacks that id.
        LinkedHashMap serviceMap = new LinkedHashMap();
        if (dataObject.containsTable("ChangeToService")) {//No I18n
            Iterator iter = dataObject.getRows("ChangeToService");//No I18n
            Hashtable serMap = SDUtil.serviceDefinition(null, true);
            Row serRow = null;
            while (iter.hasNext()) {
                serRow = (Row) iter.next();
                serviceMap.put(serRow.get("SERVICEID"), serMap.get(serRow.get("SERVICEID")));
            }
        }
        details.put("SERVICEID", serviceMap); //No I18n

        HashMap assetMap = new HashMap();
        if (dataObject.containsTable("ChangeToAsset")) {//No I18n
            Iterator iter = dataObject.getRows("ChangeToAsset");//No I18n
            Row assetRow = null;
            while (iter.hasNext()) {
                assetRow = (Row) iter.next();
                // The asset id is used directly as the CI id when resolving the display name.
                Long assetId = (Long) assetRow.get("ASSETID");
                Long ciid = assetId;
                String assetName =  cmdbUtil.getCINameToDisplay(ciid);
                assetMap.put(assetId, assetName);
            }
        }
        details.put("ASSETID", assetMap); //No I18n

        logger.log(Level.FINE, "getchangedetails() details::{0}", new Object[]{details});
        return details;
    }

    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
        logger.log(Level.INFO, "replacelink() changeid::{0}", new Object[]{changeId}); //No I18n
        Hashtable ht = new Hashtable();
        Long portalID = MDHThreadLocal.getHelpdesk();
        String url = HdServiceDeskUtil.getInstance().getScheme() + "://" + hdUtil.getSDWebUrl() + "/ui/changes?mode=detail&entity_id=";
        String toReplace = "ChangeLink";
        url = url + changeId + "&PORTALID=" + portalID; //No I18n


        // The leading "\\$" makes the dollar sign literal in the regex, so only the exact
        // placeholder text is matched.
        content = content.replaceAll("\\$" + toReplace, url);
        ht.put("subject", subject); //No I18n
        ht.put("content", content); //No I18n
        return ht;
    }

    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        return ChangeODAPIUtil.getInstance().replaceRolesVariables(text, changeId);
    }

    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
        return ChangeODAPIUtil.getInstance().replaceSingleRolesVariables(text, changeId);
    }

    /**
     * Puts the status comments in place of "$StatusComments", with "-" used for null comments, and
     * HTML-encodes them when toencode is set. Each "$" in the comments is swapped for "##_##"
     * before encoding and insertion, and afterwards every "##_##" in the text becomes "$" again,
     * including any that were already in the template. Example: "cost $5" becomes "cost ##_##5"
     * and then "cost $5" in the output.
     */
    public String replaceStatusComments(String retText, String comments, Long userID, boolean toencode) throws Exception {
        String toReplace = "$StatusComments"; //No I18n
        String userName;
        if (comments == null) {
            comments = "-"; //No I18n
        } else {
            comments = comments.replaceAll("\\$", "##_##"); //No I18n
        }
        if (toencode) {
            comments = XSSEncoder.getInstance().encodeHTML(comments);
        }
       
        // quoteReplacement keeps backslashes in the comments from being read as regex replacement
        // syntax.
        retText = retText.replaceAll("\\" + toReplace, Matcher.quoteReplacement(comments)); //No I18n
        retText = retText.replaceAll("##_##", "\\$");
        // "$StatusSetBy" becomes the name of the given user, encoded when toencode is set, or "-"
        // when no user id was passed.
        if (retText != null && retText.contains("$StatusSetBy")){ //No I18n
            if (userID == null) {
                userName = "-"; //No I18n
            } else {
                userName = ServiceDeskUtil.getInstance().getUserName(userID); //No I18n
                if (toencode) {
                    userName = XSSEncoder.getInstance().encodeHTML(userName);
                }
            }
            retText = retText.replaceAll("\\$StatusSetBy", userName); //No I18n
        }
        return retText;
    }

    /**
     * Runs the placeholder passes in a fixed order: column values, role lists, single roles,
     * status comments, downtime, assets and services, then associated requests. Each pass works on
     * the output of the one before, so text inserted early is scanned by later passes. For
     * example, comments containing "$Downtime" get their "$" back in the comments step and are
     * then expanded by the downtime step.
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments, Long userID, boolean toencode) throws Exception {
        String retText = nUtil.getReplacedString(text, chgDO, colNames, toencode);
        Row chRow = chgDO.getRow("ChangeDetails");
        Long changeId = (Long) chRow.get("CHANGEID");
        retText = replaceRolesVariables(retText, changeId);
        retText = replaceSingleRolesVariables(retText, changeId);
        retText = replaceStatusComments(retText, comments, userID, toencode);
        retText = replaceDowntimeVariable(retText, chgDO);
        retText = replaceAssetsAndServices(retText, chgDO);
        retText = replaceAssociatedRequestsVar(changeId, retText, userID);
        return retText;
    }
    
    /**
     * Builds the "$associated_requests" text: a label followed by the incident ids mapped to the
     * change, then a second label followed by the incident ids caused by it. In HTML mode each id
     * is a link and the labels are bold; in plain mode the two parts are split by a newline.
     * Example in plain mode: ids 101 and 102 give "label: 101, 102".
     */
    private String replaceAssociatedRequestsVar(Long changeId, String text, Long userId) throws Exception {
        String associatedRequests = "";
        String url;
        Iterator<Row> causedByRequest;
        Iterator<Row> causedByChange;
        // One query joins both incident tables to the change on CHANGEID, so a single fetch holds
        // the rows of both lists.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), changeId, 0));
        sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping","*"));
        sql.addSelectColumn(Column.getColumn("IncidentCausedByChange","*"));
        DataObject DO = DataAccessUtil.getInstance().get(sql);
        causedByRequest = DO.getRows("IncidentToChangeMapping");
        causedByChange = DO.getRows("IncidentCausedByChange");
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        // The portal id is derived from the change, so the request links point at the change's own
        // helpdesk.
        Long portalId = MDHSettings.getInstance().getHelpdeskId(changeId);
        if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            associatedRequests="<br><b>"+bnd.getString("sdp.change.changedetails.incidentscauseschange")+"</b> : ";
        }else{
        associatedRequests=bnd.getString("sdp.change.changedetails.incidentscauseschange")+": ";
        }        
        while (causedByRequest.hasNext()) {
            Row requestRow = (Row) causedByRequest.next();
            Long requestId = (Long) requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests = associatedRequests + "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests = associatedRequests + requestId + ", ";
            }
        }
        // Removes the trailing ", " after the last id. When a list is empty, the two characters
        // removed are instead the last two of its label.
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
        associatedRequests=associatedRequests+"<br><b>"+bnd.getString("sdp.change.changedetails.incidentscausedbychange")+"</b> : ";
        }else{
        associatedRequests=associatedRequests+"\n"+bnd.getString("sdp.change.changedetails.incidentscausedbychange")+": ";
        }
        while (causedByChange.hasNext()) {
            Row requestRow = (Row) causedByChange.next();
            Long requestId = (Long) requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests = associatedRequests + "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests = associatedRequests + requestId + ", ";
            }
        }
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        // Every occurrence of the placeholder is replaced with the same assembled text.
        text = text.replaceAll("\\$associated_requests", associatedRequests);
        return text;
    }

    /**
     * Same as the full form with no user id for the locale and status-setter lookups.
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments, boolean toencode) throws Exception {
        return getReplacedString(text, chgDO, colNames, comments, null, toencode);
    }

    /**
     * Only when "$Downtime" or "$DeploymentDetails" appears, this builds one HTML table: a header
     * row of 14 localised labels, then one row per downtime entry, with each cell HTML-encoded.
     * Both placeholders are replaced with that same table, or with empty text when the change has
     * no entries. Any exception is printed and the text is returned as it stood when the error
     * happened.
     */
    public String replaceDowntimeVariable(String source, DataObject changeDO) {

        try {
            Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
            if (source.contains("$Downtime") || source.contains("$DeploymentDetails")) { //No I18n
                // Downtime details are fetched for the current user, who decides how the date
                // cells are formatted.
                LinkedHashMap downtimeDetails = cmQUtil.getDownTimeDetails(changeId, serviceDeskUtil.getUserId());
                String replaceText = "";
                if (downtimeDetails.size() > 0) {
                    replaceText = "<table cellspacing=\"10\"><tr><td>"+SDPAPIUtil.getI18NString("sdp.change.downtime.schedule.description")+"</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.deploymentscheduledstart") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.deploymentscheduledend") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.deploymentactualstart") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.deploymentactualend") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.patchdetails") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.downtimescheduledstart") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.downtimescheduledend") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.downtimeactualstart") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.change.downtime.downtimeactualend") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("admin.releaseconf.downtime_type") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("common.association.configuration_items") + "</td>"//No I18N
                            + "<td>" + SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + "</td></tr>";//No I18N
                    Iterator itr = downtimeDetails.keySet().iterator();
                    while (itr.hasNext()) {
                        LinkedHashMap dtMap = (LinkedHashMap) downtimeDetails.get(itr.next());
                        // The description is converted with toString, so a null description throws
                        // and the catch returns the text unchanged.
                        replaceText = replaceText + "<tr><td>" + XSSEncoder.getInstance().encodeHTML(dtMap.get("desc").toString()) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("depSchStart")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("depSchEnd")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("depActStart")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("depActEnd")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("patch_version")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("is_downtime")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("dowSchStart")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("dowSchEnd")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("dowActStart")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("dowActEnd")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("downtime_type")) + "</td>"//No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("configuration_items")) + "</td>" //No I18N
                                + "<td>" + XSSEncoder.getInstance().encodeHTML((String) dtMap.get("services")) + "</td></tr>";//No I18N
                    }
                    replaceText = replaceText + "</table>";
                    // Quoting is needed because cell data can contain "$" or "\", which RegExUtils
                    // would otherwise read as group references.
                    replaceText = Matcher.quoteReplacement(replaceText);
                    // The trailing \b means a longer token such as "$Downtimes" is left alone,
                    // since no word boundary follows "Downtime" there.
                    source = RegExUtils.replaceAll(source, "\\$Downtime\\b", replaceText);//No I18N
                    source = RegExUtils.replaceAll(source, "\\$DeploymentDetails\\b", replaceText);//No I18N
                } else {
                    source = RegExUtils.replaceAll(source, "\\$Downtime\\b", replaceText); //No I18N
                    source = RegExUtils.replaceAll(source, "\\$DeploymentDetails\\b", replaceText);//No I18N
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Fills "$Assets", "$Services" and "$ConfigurationItems" with comma-joined names without
     * spaces, for example "Server A,Server B", HTML-encoded after joining. "$Assets" becomes empty
     * text when the Assets module is off. "$ConfigurationItems" is left in place when the CMDB
     * module is off. A failure in any step is printed and the text returned keeps the
     * substitutions made up to that point.
     */
    public String replaceAssetsAndServices(String notificationContent, DataObject changeDO) throws DataAccessException {
        // This lookup sits outside the try, so a missing ChangeDetails value reaches the caller as
        // the declared DataAccessException.
        Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
        try{
            if (notificationContent.contains("$Assets")) {
                String replaceText="";
                if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                     List<HashMap> assets  = AccessTheChange.getInstance().getAssetsForChange(changeId);
                     if(assets.size()>0){
                         for (Map asset : assets) {
                              replaceText=replaceText+asset.get("text")+","; //No I18n
                         }
                         // Drops the trailing comma left by the loop; this runs only when at least
                         // one asset was added.
                         replaceText=replaceText.substring(0, replaceText.length()-1);                        
                     }
                }
                notificationContent = notificationContent.replaceAll("\\$Assets\\b", XSSEncoder.getInstance().encodeHTML(replaceText)); //No I18n
            }
            if (notificationContent.contains("$Services")) {
                List<HashMap> services  = AccessTheChange.getInstance().getServicesForChange(changeId);
                String replaceText="";
                if(services.size()>0){
                     for (Map service : services) {
                        replaceText=replaceText+service.get("text")+","; //No I18n
                     }
                     replaceText=replaceText.substring(0, replaceText.length()-1);                     
                }
                notificationContent = notificationContent.replaceAll("\\$Services\\b", XSSEncoder.getInstance().encodeHTML(replaceText)); //No I18n
            } 
            if (notificationContent.contains("$ConfigurationItems")) {
                StringBuilder replaceText=new StringBuilder();
                if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    // Configuration items are read from the change's JSON form, using the "name"
                    // of each entry in "configuration_items".
                    JSONObject resultJson = ChangeODAPIUtil.getInstance().getChange(changeId, true, false);
                    JSONArray configuration_items = resultJson.optJSONArray("configuration_items"); //No I18n
                    int ciLength = configuration_items.length();                    
                    for (int i = 0; i < ciLength; i++) {
                         JSONObject ci = configuration_items.getJSONObject(i);
                         String ciName = ci.getString("name"); //No I18n                         
                         replaceText.append(ciName).append(',');
                    }
                    // The guard keeps setLength from going negative when the change has no
                    // configuration items.
                    if(replaceText.length()>0){
                        replaceText.setLength(replaceText.length()-1);
                    }
                    notificationContent = RegExUtils.replaceAll(notificationContent, "\\$ConfigurationItems\\b", XSSEncoder.getInstance().encodeHTML(replaceText.toString())); //No I18n
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return  notificationContent;
    }

    /**
     * Builds a criteria over the user's site ids, ORed with a null SITEID when the user holds
     * ViewRequestsNotInAnySite. Example: sites {3, 8} plus that role gives SITEID in {3, 8} OR
     * SITEID null. A user with no sites and without the role gets null, which callers treat as no
     * site criteria.
     */
    public Criteria getSiteCriteria(String tableAlias, Long userID) throws Exception {
        Criteria siteCrit = null;
        Map sites = ServiceDeskUtil.getInstance().getUserSites(userID);
        if (sites != null && !sites.isEmpty()) {
            Object[] siteArr = sites.keySet().toArray();
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteArr, 8); //NO I18N
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {//No I18n
                siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0)); //NO I18N            
            }
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {//No I18n
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0); //NO I18N
        }
        return siteCrit;
    }

    public List<String> getUnwantedFieldsForChangeFAFR() { //impl all the fields that you dont want in FA/FR popup
        // Arrays.asList returns a fixed-size list, so callers that try to add or remove entries
        // get an UnsupportedOperationException.
        return Arrays.asList(new String[]{"STATUSCOMMENTS","DESCRIPTION"});
    }
    
    /**
     * Returns a one-element array holding the all-technicians option, marked as a tag, with its
     * localised label prefixed by "$".
     */
    public JSONArray getLabelDetails(Long userID)throws JSONException,Exception{
        JSONArray extraOptionArray=new JSONArray();
        JSONObject extraOption_allTech=new JSONObject();
        extraOption_allTech.put("id", UserAdminUtil.ALL_TECH_ID);
        extraOption_allTech.put("name","$"+rUtil.getLocalisedValue(userID,"sdp.request.share.alltechs"));
        extraOption_allTech.put("isTag",true);
        extraOptionArray.put(extraOption_allTech);
        return extraOptionArray;
    }

    /**
     * Works out APPR_STATUSID and writes it into changeRow, then marks the row updated in
     * changeDO. It becomes 2 in the Approval stage with the Approved status and 3 with the
     * Rejected status. Otherwise it becomes 2 for a pre-approved change type, and 1 in the
     * Submission, Planning or Approval stage or when isPreApprovalReset is set. In all other cases
     * the stored value is kept, and a null stored value becomes 1.
     */
    public void updateApprovalDetails(DataObject changeDO, Row changeRow, boolean isPreApprovalReset) throws Exception {
        Long approvalStatusId = null;
        Long appStg = cmAdmin.getStageId("Approval");
        Long appSts = cmAdmin.getApprovedStatusId(appStg);
        Long rejSts = cmAdmin.getStatusId(appStg, "Rejected");
        Long stgId = (Long) changeRow.get("WFSTAGEID");
        Long stsId = (Long) changeRow.get("WFSTATUSID");
        logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : {0}, current status id : {1}, isPreApprovalReset : {2}", new Object[]{stgId, stsId, isPreApprovalReset});
        approvalStatusId = (Long) changeRow.get("APPR_STATUSID");
        // Starting from 1 for a null value means a change that matches no rule below still ends up
        // with a value.
        if (approvalStatusId == null) {
            approvalStatusId = 1L;
        }
        // The Approved and Rejected checks come before the pre-approval check, so a pre-approved
        // type that was rejected in the Approval stage still gets 3.
        if (stgId != null && stsId != null && (appStg.equals(stgId) && appSts.equals(stsId))) {
            approvalStatusId = 2L;
        } else if (stgId != null && stsId != null && (appStg.equals(stgId) && rejSts.equals(stsId))) {
            approvalStatusId = 3L;
        } else {
            Long changeTypeId = (Long) changeRow.get("CHANGETYPEID");
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : {0}", new Object[]{changeTypeId});
            if (ChangeODAPIUtil.getInstance().isChangePreApproved(changeTypeId)) {
                approvalStatusId = 2L;
            } else {
                Long submnId = cmAdmin.getStageId("Submission");
                Long plngId = cmAdmin.getStageId("Planning");
                // The reset flag forces 1 in any stage, but only for change types that are not
                // pre-approved.
                if ((stgId != null && (stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg))) || isPreApprovalReset) {
                    approvalStatusId = 1L;

                }
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : {0}", new Object[]{approvalStatusId});
        changeRow.set("APPR_STATUSID", approvalStatusId);
        changeDO.updateRow(changeRow);
    }

    /**
     * Stores the comment against the change's stage and status through the query helper.
     */
    public void updateChangeStatusComments(String changeID, String stageID, String statusID, String userID, String comments) throws Exception {
        cmQUtil.updateStatusComments(changeID, stageID, statusID, userID, comments);
    }

    /**
     * Mails the users configured for the "ChangeClosed" template. It does nothing when that
     * notification is disabled or no users are configured. The change data comes from the
     * thread-local cache.
     */
    private void notifySplUsersOnCompletion(Long changeID) throws Exception {
        ArrayList<Long> clsTechUsers = new ArrayList<Long>();
        if (nUtil.isNotificationEnabled("ChangeClosed")) {//No I18n
            clsTechUsers = ChangeODAPIUtil.getInstance().getUsersToBeNotified("ChangeClosed");
        }
        if (clsTechUsers == null || clsTechUsers.size() == 0) {
            return;
        } else {
            DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
            ChangeODAPIUtil.getInstance().notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);//No I18n
        }
    }

    /**
     * Sends mail only when the stage is Close and the status is that stage's Completed or
     * Canceled: the closed-change users are notified, then the project owner. It always returns
     * null.
     */
    public LinkedHashMap updateChangeStatusNotification(String wfId, String changeID, String stageID, String statusID, String comments, Long actionTakenBy) throws Exception {
        Long statusIDL = new Long(statusID);
        Long stageIDL = new Long(stageID);
        boolean isCompl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Completed"));
        boolean isCncl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Canceled"));
        if (stageIDL.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && (isCompl || isCncl)) {
            notifySplUsersOnCompletion(new Long(changeID));
            ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(new Long(changeID), "Notify_Project_onChange_Closed_Cancelled_Rejected");//No I18n
        }
        return null;
    }

    /**
     * Builds a map from each role id to a map of user-id strings to e-mail addresses. The roles
     * are those configured on this workflow status, and the users are the direct user mappings of
     * the change for those roles plus, through addCUsers, the people held in the change's own
     * fields and its CAB approvers. Every configured role gets an entry, even an empty one. When
     * no roles are configured, the map is empty.
     */
    public LinkedHashMap getToAddress(String wfId, String changeID, String stageID, String statusID) throws Exception {
        logger.log(Level.FINER, "gettoaddress() changeid::" + changeID + " stageid::" + stageID + " statusid::" + statusID);//No I18n
        LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();
        DataObject dObj = cwfUtil.getRolesAssociatedWithStatus(Long.parseLong(wfId), statusID);
        String stageandstatusid = stageID + "_" + statusID;//No I18n
        if (!dObj.isEmpty()) {
            ArrayList<Long> notifyRoles = new ArrayList<Long>();
            Iterator<Row> iter = dObj.getRows("changewf_rolesconfigurations");
            while (iter.hasNext()) {
                notifyRoles.add((Long) iter.next().get("ROLEID"));
            }
            Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeID, 0);//No I18n
            notCri = notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), notifyRoles.toArray(), 8));//No I18n
            // An extra condition on the USERID column is ANDed with the change and role filters.
            Criteria includeOnlyUsers=new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), null, 1);
            notCri=notCri.and(includeOnlyUsers);
            logger.log(Level.FINER, "gettoaddress() :: notcri : " + notCri);
            DataObject notDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping", notCri);//No I18n
            for (int i = 0; i < notifyRoles.size(); i++) {
                LinkedHashMap userToAddressMap = new LinkedHashMap();
                Long roleId = notifyRoles.get(i);
                // Filters the already-fetched rows in memory by role, so only one database query
                // is made for all roles.
                Iterator notItr = notDO.getRows("ChangeRoleUserMapping", new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0));//No I18n
                Row not = null;
                String toAddress = null;
                Long userId = null;
                while (notItr.hasNext()) {
                    not = (Row) notItr.next();
                    toAddress = null;
                    userId = (Long) not.get("USERID");
                    toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
                    // Keys are user-id strings, so a user mapped twice to the same role appears
                    // once, with the last address read.
                    userToAddressMap.put(userId.toString(), toAddress);
                }
                roleToUserMap.put(roleId, userToAddressMap);
            }
            // Passes the same role list used to build the outer map, which addCUsers relies on to
            // find an inner map for every role.
            addCUsers(null, changeID, roleToUserMap, notifyRoles);
        }
        logger.log(Level.FINER, "gettoaddress() addresstable::" + roleToUserMap);
        return roleToUserMap;
    }

    /**
     * Adds the holder of each field-based role to that role's inner map: ChangeManager from
     * CHANGEMANAGERID, ChangeOwner from TECHNICIANID, ChangeRequester from INITIATORID, and CAB
     * from the approvers on the change's approval levels. The chgDo argument is replaced by the
     * cached change, or by a fresh load when the cache returns null. Every role in notifyRoles
     * must have a name in the role map and an inner map in roleToUserMap.
     */
    private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap, ArrayList<Long> notifyRoles) throws Exception {
        logger.log(Level.FINER, "addcusers() chgdo::" + chgDo + " changeid::" + changeID + " addresstable::" + roleToUserMap + " notifyRoles : " + notifyRoles);//No I18n
        ReadOnlyMap<Long, String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
        Long chgIdL = new Long(changeID);
        chgDo = getChangeDetailsFromThreadLocal(chgIdL);
        if (chgDo == null) {
            chgDo = cmQUtil.getCmCoCrDO(chgIdL);
        }
        Row vals = chgDo.getRow("ChangeDetails");//No I18n
        for (int i = 0; i < notifyRoles.size(); i++) {
            Long userId = null;
            Long notifyto = notifyRoles.get(i);
            // Roles are matched by internal name rather than by id, so the ids may differ between
            // setups.
            if (idVsName.get(notifyto).equals("ChangeManager")) {
                userId = (Long) vals.get("CHANGEMANAGERID");
            } else if (idVsName.get(notifyto).equals("ChangeOwner")) {
                userId = (Long) vals.get("TECHNICIANID");
            } else if (idVsName.get(new Long(notifyto.longValue())).equals("ChangeRequester")) {
                userId = (Long) vals.get("INITIATORID");
            } else if (idVsName.get(notifyto).equals("CAB")) {
                SelectQuery sq2 = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(false);
                sq2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
                sq2.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
                // The approval query is limited to levels whose EntityID matches this change.
                Criteria cri2 = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeID, 0);
                sq2.setCriteria(cri2);
                logger.log(Level.FINER, "getcusers() sql::" + RelationalAPI.getInstance().getSelectSQL(sq2));
                DataObject dObj2 = DataAccessUtil.getInstance().get(sq2);//No I18n
                Iterator<Row> cabRows = dObj2.getRows("ApprovalDetails");//No I18n
                Row cr = null;
                String toaddress = null;
                Long cabUsr = null;
                LinkedHashMap innerMap = null;
                while (cabRows.hasNext()) {
                    toaddress = null;
                    cr = cabRows.next();
                    cabUsr = (Long) cr.get("APPROVERID");
                    // Approval rows without an approver id are skipped.
                    if (cabUsr != null) {
                        toaddress = ServiceDeskUtil.getInstance().getUserEMailID((Long) cr.get("APPROVERID"));
                        innerMap = (LinkedHashMap) roleToUserMap.get(notifyto);
                        innerMap.put(cabUsr.toString(), toaddress);
                    }
                }
            }
            // Field-based holders use the notification factory's address, which replaces any
            // address already stored for the same user id.
            if (userId != null) {
                String toaddress = notifFac.getNotifyToAddress(userId, "E-Mail");
                LinkedHashMap innerMap = (LinkedHashMap) roleToUserMap.get(notifyto);
                innerMap.put(userId.toString(), toaddress);
            }

        }

    }

    /**
     * Packs the ids and the names of the current and next stage and status for the client. Blank
     * next ids give empty names. The current ids must exist in the admin definitions, because
     * their names are read without a null check.
     */
    private LinkedHashMap getStatusDataToClient(String wfID, String userID, String changeID, String currentStageId, String currentStatusId, String nextStageId, String nextStatusId) throws Exception {
        LinkedHashMap stMap = new LinkedHashMap();
        ReadOnlyMap<Long, String> stageMap = cmAdmin.getAllStageIDWithName();
        ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();

        String currentStatusName = statusMap.get(new Long(currentStatusId)).toString();
        String newStatusName = "";
        if (!nextStatusId.trim().equals("")) {
            newStatusName = statusMap.get(new Long(nextStatusId)).toString();
        }
        String currentStageName = stageMap.get(new Long(currentStageId)).toString();
        String newStageName = "";
        if (!nextStageId.trim().equals("")) {
            newStageName = stageMap.get(new Long(nextStageId)).toString();
        }

        stMap.put("wfId", wfID);                       //No I18n
        stMap.put("userId", userID);                   //No I18n
        stMap.put("changeId", changeID);               //No I18n
        stMap.put("currentStageId", currentStageId);   //No I18n
        stMap.put("currentStatusId", currentStatusId); //No I18n
        stMap.put("newStageId", nextStageId);          //No I18n
        stMap.put("newStatusId", nextStatusId);        //No I18n
        stMap.put("currentStatusName", currentStatusName);//No I18n
        stMap.put("newStatusName", newStatusName);        //No I18n
        stMap.put("currentStageName", currentStageName);  //No I18n
        stMap.put("newStageName", newStageName);          //No I18n
        logger.log(Level.FINE, "updatechangestatusdetails() map::{0}", new Object[]{stMap});

        return stMap;
    }

    /**
     * Turns each map entry into a CommonListForm, with the name taken from the value's text and
     * the id from the key's text, in the map's iteration order. A null value throws when its text
     * is read.
     */
    public static ArrayList getAsArrayList(Map mapOrHash) throws Exception {
        logger.log(Level.FINE, "getasarraylist() map::{0}", new Object[]{mapOrHash});
        ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter = mapOrHash.keySet().iterator();
        Object key = null;
        CommonListForm form = null;
        while (iter.hasNext()) {
            key = iter.next();
            form = new CommonListForm();
            form.setName(mapOrHash.get(key).toString());
            form.setId(key.toString());
            list.add(form);
        }
        logger.log(Level.FINE, "getasarraylist() list::{0}", new Object[]{list});
        return list;
    }

    /**
     * Loads the CAB user data for the change and reduces it to the role-keyed form below.
     */
    private HashMap<Long, ArrayList> getChangeCABUsers(Long changeId) throws Exception {
        logger.log(Level.FINE, "getchangecabusers() changeid::{0}", new Object[]{changeId});
        DataObject cabList = cmQUtil.getChangeCABUsersDO(changeId, false);
        return getChangeCABUsers(cabList);
    }

    /**
     * Returns a single entry keyed by the CAB role id. Its value is a list of two-element lists
     * holding a user id and a first name, for example [[5, name5], [9, name9]], or null when the
     * data has no AaaUser rows.
     */
    public HashMap<Long, ArrayList> getChangeCABUsers(DataObject cabList) throws Exception {

        HashMap<Long, ArrayList> cabVsUsr = new HashMap<Long, ArrayList>();
        ArrayList<ArrayList> wrap = new ArrayList<ArrayList>();
        cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), wrap);
        Iterator<Row> iter = null;
        Row row = null;
        boolean isEmpty = true;
        iter = cabList.getRows("AaaUser");
        while (iter.hasNext()) {
            isEmpty = false;
            row = (Row) iter.next();
            Long userId = (Long) row.get("USER_ID");
            ArrayList user = new ArrayList(2);
            user.add(0, userId);
            Criteria critUser = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
            // The name is read by looking the row up again by USER_ID within the same DataObject.
            Row nameR = cabList.getRow("AaaUser", critUser);
            String usrName = (String) nameR.get("FIRST_NAME");
            user.add(1, usrName);
            wrap.add(user);

        }

        // Null rather than an empty list marks a CAB with no members, so callers must null-check,
        // as deleteNonLoginKeys does.
        if (isEmpty) {
            cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), null);
        }
        logger.log(Level.FINE, "getchangecabusers() cabuser::{0}", new Object[]{cabVsUsr});
        return cabVsUsr;
    }

    /**
     * Drops the whole per-thread map, which clears every cached entry at once.
     */
    public void resetThreadLocal() throws Exception {
        thLocalRef.set(null);
    }

    /**
     * The cache holds one change per thread. A cached DataObject is returned whatever changeId is
     * passed, and the id is only used to load on a miss, so work on a different change must reset
     * the cache first.
     */
    public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        DataObject chgDO = null;
        if (hMapLcl != null) {
            chgDO = (DataObject) hMapLcl.get("ChangeDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeDetailsInThreadLocal(null, changeId);
            }
        } else {
            return setChangeDetailsInThreadLocal(null, changeId);
        }
    }

    /**
     * A null chgDO loads the change from the database. The result replaces any cached change, and
     * the per-thread map is created on first use.
     */
    public DataObject setChangeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {

        if (chgDO == null) {
            chgDO = cmQUtil.getChangeDetailsTableDO(changeId);
        }

        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDetails", chgDO);
        return chgDO;
    }

    /**
     * Clears both change entries but leaves the downtime and close-mandatory entries in place.
     */
    public void resetChangeDetailsInThreadLocal() {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeDetailsFull") != null || hMapLcl.get("ChangeDetails") != null) {
            hMapLcl.put("ChangeDetails", null);
            hMapLcl.put("ChangeDetailsFull", null);
        }
    }

    /**
     * Follows the same single-slot rule as the change cache: a cached downtime DataObject is
     * returned whatever changeId is passed.
     */
    public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        DataObject chgDO = null;
        if (hMapLcl != null) {
            chgDO = (DataObject) hMapLcl.get("ChangeDownTimeDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeDownTimeDetailsInThreadLocal(null, changeId);
            }
        } else {
            return setChangeDownTimeDetailsInThreadLocal(null, changeId);
        }
    }

    /**
     * A null chgDO loads the downtime data, which is then cached for the thread in place of any
     * earlier entry.
     */
    public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {

        if (chgDO == null) {
            chgDO = cmQUtil.getDownTimeDO(changeId);
        }

        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDownTimeDetails", chgDO);                     // No I18N
        return chgDO;
    }

    /**
     * Returns null when nothing has been stored. Unlike the change getters, it never loads on a
     * miss.
     */
    public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            return null;
        }
        return (JSONObject) hMapLcl.get("CloseMandFields");             //No I18N
    }

    /**
     * Creates the per-thread map if needed and overwrites any earlier value.
     */
    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("CloseMandFields", closeMandFields);            //No I18N
    }

    /**
     * Clears only the close-mandatory entry and leaves the cached change data untouched.
     */
    public void resetCloseMandFieldsInThreadLocal() {
        HashMap hMapLcl = (HashMap) thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("CloseMandFields") != null) {                         //No I18N
            hMapLcl.put("CloseMandFields", null);                           //No I18N
        }
    }

    /**
     * Deletes non-login keys only for users in delList who no longer hold any part in the change.
     * Such a part is a direct user mapping, membership of a mapped group, the technician, change
     * manager or initiator field, or a CAB seat. Example: delList [4, 7] where 7 is the change
     * manager deletes only user 4. No delete call is made when every listed user still holds a
     * part.
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception {
        logger.log(Level.FINE, "deletenonloginkeys() changeid::{0} dellist::{1}", new Object[]{changeId, delList});

        ArrayList<Long> playingUsrs = new ArrayList<Long>();
        DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Row entry = null;
        Iterator<Row> rows = dObj.getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            entry = rows.next();
            Long uId = (Long) entry.get("USERID");
            // A mapping row without a user id is expanded into the technicians of its group.
            if (uId != null) {
                playingUsrs.add(uId);
            } else {
                Long gId = (Long) entry.get("GROUPID");
                if (gId != null) {
                    playingUsrs.addAll(TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(gId));
                }
            }
        }

        DataObject obj = getChangeDetailsFromThreadLocal(changeId);
        Row data = obj.getRow("ChangeDetails");
        // The field values come from the thread-local cache and may be null; a null entry never
        // matches a listed id.
        playingUsrs.add((Long) data.get("TECHNICIANID"));
        playingUsrs.add((Long) data.get("CHANGEMANAGERID"));
        playingUsrs.add((Long) data.get("INITIATORID"));

        HashMap cabMap = getChangeCABUsers(changeId);
        ArrayList cab = (ArrayList) cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
        if (cab != null) {
            Iterator cabIterator = cab.iterator();

            while (cabIterator.hasNext()) {
                ArrayList temp = (ArrayList) cabIterator.next();
                playingUsrs.add((Long) temp.get(0));
            }
        }
        logger.log(Level.FINE, "Playing Users {0}", new Object[]{playingUsrs});
        Iterator<Long> ir = delList.iterator();
        ArrayList usersToBeDeleted = new ArrayList();
        while (ir.hasNext()) {
            // delList must hold Long values, because each element is cast to Long here.
            Long uId = (Long) ir.next();
            if (!playingUsrs.contains(uId)) {
                usersToBeDeleted.add(uId);
            }
        }
        if (!usersToBeDeleted.isEmpty()) {
            cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
        }
    }

   public void getallowedValuesForSiteInChange(FieldDetail fd, Long userId, boolean isOverWrite, Object siteval) throws Exception 
   {   
   }

    public void handleChangeMSPConfigurations(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO, List<Long> updatedIds) throws Exception
    {       
    }
    
    /**
     * Returns the ids of changes linked to the user, as collected by the query helper.
     */
    public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception {
        return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
    }
    
    /**
     * Builds the query for approved and unapproved change counts for the user; identifier is
     * passed on unchanged.
     */
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
        return cmQUtil.getApprovedUnApprovedCntSQL(userID, identifier);
    }
    
}
