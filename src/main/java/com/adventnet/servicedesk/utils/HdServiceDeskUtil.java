/*
 * Extends ServiceDeskUtil with help-desk helpers of three kinds. It keeps request-page messages
 * and option lists as request attributes for the page to render. It looks up statuses, sites,
 * technicians and departments in their definition tables, and it checks request permissions by
 * combining those lookups with ServiceDeskUtil's user and role methods. The singleton is created
 * lazily under the class lock, and the methods keep no state of their own.
 */
package com.adventnet.servicedesk.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;


/**
 * The help-desk module's utilities, over those of {@link ServiceDeskUtil}.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final Logger LOGGER = Logger.getLogger(HdServiceDeskUtil.class.getName());

    private static HdServiceDeskUtil hdUtil = null;

    protected HdServiceDeskUtil() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances; every later call also
     * takes the lock.
     */
    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdUtil == null) {
            hdUtil = new HdServiceDeskUtil();
        }
        return hdUtil;
    }

    /**
     * Queues a success message for the page that answers the request: the request attribute
     * successMessages lists them.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        // The list is created and stored on first use, so later messages in the same request
        // append to it. Attributes last only for that one request.
        List<String> messages = (List<String>) request.getAttribute("successMessages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("successMessages", messages); //NO I18N
        }
        messages.add(message);
    }

    /**
     * Queues a failure message for the page that answers the request: the request attribute
     * failureMessages lists them (escaped when escape is set).
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
        List<String> messages = (List<String>) request.getAttribute("failureMessages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("failureMessages", messages); //NO I18N
        }
        // Escaping is applied to each message as it is queued, so one list can mix escaped and
        // unescaped messages without marking which is which.
        messages.add(escape ? com.adventnet.iam.xss.IAMEncoder.encodeHTML(message) : message);
    }


    /**
     * The additional fields of the table for the business rules, as index-aligned vectors: 0 the
     * ids, 1 the names, 2 the API names, 3 the columns, 4 the default values, 5 the field types,
     * 6 the table, 7 a map of column to its pick-list values (UDF_PickListValues, in their order),
     * 8 the values a rule selects the field by (the column).
     */
    public Vector getUserDefinedFields4BR(String tableName) throws DataAccessException {
        Vector fields = new Vector();
        // All nine slots are made up front, so each column lands at a fixed index even when the
        // table has no fields. Slot 7 is a map; the others are vectors.
        for (int i = 0; i < 9; i++) {
            fields.add(i == 7 ? new LinkedHashMap() : new Vector());
        }
        // columns[i] names the column copied into slot i. Slot 7 has none because the pick-list
        // query fills it, and slot 8 repeats COLUMNNAME.
        String[] columns = {"COLUMNALIASESID", "ALIASNAME", "API_NAME", "COLUMNNAME", "DEFAULT_VALUE", "FIELD_TYPE", "TABLENAME", null, "COLUMNNAME"}; //NO I18N
        Iterator it = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0)).getRows("ColumnAliases"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null) {
                    ((Vector) fields.get(i)).add(row.get(columns[i]));
                }
            }
            // One pick-list query runs per field, so the number of queries grows with the number
            // of fields in the table.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UDF_PickListValues")); //NO I18N
            sq.addSelectColumn(Column.getColumn("UDF_PickListValues", "*")); //NO I18N
            sq.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), row.get("COLUMNNAME"), 0))); //NO I18N
            sq.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true)); //NO I18N
            Vector pickList = new Vector();
            for (Iterator values = DataAccessUtil.getInstance().get(sq).getRows("UDF_PickListValues"); values.hasNext();) { //NO I18N
                pickList.add(((Row) values.next()).get("VALUE")); //NO I18N
            }
            // Fields without pick-list values get no map entry, so callers must read a missing key
            // as no list.
            if (!pickList.isEmpty()) {
                ((Map) fields.get(7)).put(row.get("COLUMNNAME"), pickList); //NO I18N
            }
        }
        return fields;
    }

    /**
     * Queues the failure message of the database error: the message of the table under the
     * error's key (ER_DUP_ENTRY, ER_ROW_IS_REFERENCED, ER_NO_REFERENCED_ROW), else its
     * Default_Message.
     */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        // Any other error code maps to no key and falls through to Default_Message. If
        // Default_Message is missing too, the message queued is the text "null".
        String key = errorCode == DataAccessException.DUPLICATE_ENTRY ? "ER_DUP_ENTRY" //NO I18N
                : errorCode == DataAccessException.ROW_IS_REFERENCED ? "ER_ROW_IS_REFERENCED" //NO I18N
                : errorCode == DataAccessException.NO_REFERENCED_ROW ? "ER_NO_REFERENCED_ROW" : null; //NO I18N
        Object message = key != null && messages.containsKey(key) ? messages.get(key) : messages.get("Default_Message"); //NO I18N
        addFailureMessage(request, String.valueOf(message), false);
    }

    /** Puts the options (id to name) as a list of CommonListForm in the request attribute. */
    public static void getAsArrayList(Map options, HttpServletRequest request, String attribute) {
        getAsArrayList(options, request, attribute, false);
    }

    /** Puts the options (id to name) as a list of CommonListForm in the request attribute, sorted by name when asked. */
    public static void getAsArrayList(Map options, HttpServletRequest request, String attribute, boolean sort) {
        List<CommonListForm> list = new ArrayList<>();
        // The map's iteration order is kept unless sort is set. Ids and names are turned to text
        // with String.valueOf, so a null name becomes "null".
        for (Object entry : options.entrySet()) {
            list.add(option(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue()));
        }
        if (sort) {
            // Sorting ignores case, so "b" and "B" sort together. List.sort is stable, so equal
            // names keep the map's order.
            list.sort(Comparator.comparing(CommonListForm::getName, String.CASE_INSENSITIVE_ORDER));
        }
        request.setAttribute(attribute, list);
    }

    /** Puts the values as a list of CommonListForm (each value its own id) in the request attribute. */
    public static void getAsArrayList(Vector values, HttpServletRequest request, String attribute) {
        List<CommonListForm> list = new ArrayList<>();
        // A value repeated in the vector gives repeated options.
        for (Object value : values) {
            list.add(option(value, value));
        }
        request.setAttribute(attribute, list);
    }

    private static CommonListForm option(Object id, Object name) {
        CommonListForm option = new CommonListForm();
        option.setId(String.valueOf(id));
        option.setName(String.valueOf(name));
        return option;
    }

    /** The users (ids) notified through the recipients list (EscalateToN rows) of the id. */
    public Vector getNotifyUsers(Long escalateToId) throws DataAccessException {
        Vector users = new Vector();
        Iterator it = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0)).getRows("EscalateToN"); //NO I18N
        while (it.hasNext()) {
            // Rows with no USERID are skipped, so the vector may be shorter than the number of
            // rows.
            Object userId = ((Row) it.next()).get("USERID"); //NO I18N
            if (userId != null) {
                users.add(userId);
            }
        }
        return users;
    }

    /** Rolls back the transaction of the thread, when one is open; the reason is logged. */
    public static void rollback(String reason) {
        try {
            TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
            // Any status other than no transaction leads to a rollback; with no transaction,
            // nothing happens and nothing is logged. A SystemException is logged, not thrown, so
            // the caller carries on even when the rollback failed.
            if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tm.rollback();
                LOGGER.log(Level.INFO, "Rolled back: {0}", reason); //NO I18N
            }
        } catch (SystemException ex) {
            LOGGER.log(Level.SEVERE, "Cannot roll back: " + reason, ex); //NO I18N
        }
    }

    /**
     * The id of the user who signed in for the request, which is served on this thread.
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        // The request argument is not read. The id is whatever getUserId gives for the current
        // thread, so the call must run on the thread serving the request.
        return getUserId();
    }

    /**
     * Whether the status keeps a request open (StatusDefinition.ISPENDING); false for an unknown
     * status.
     */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Object pending = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "ISPENDING"); //NO I18N
        // Boolean.TRUE.equals gives false for a missing row, a null value or a non-Boolean value,
        // so all of these count as not pending.
        return Boolean.TRUE.equals(pending);
    }

    /** Whether the status stops the request's clock (StatusDefinition.STATUSSTOPCLOCK). */
    public boolean getStatusStopClock(Long statusId) throws DataAccessException {
        Object stop = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "STATUSSTOPCLOCK"); //NO I18N
        // Uses the same lookup as getIsPending, so an unknown status or a null value gives false.
        return Boolean.TRUE.equals(stop);
    }

    /** The host (and port) of the help desk's address, as in http://host:port. */
    public String getSDWebUrl() {
        return URI.create(getWebURL()).getRawAuthority();
    }

    /**
     * Whether the edition has the ITIL modules (changes, problems, sites in the rule criteria);
     * no licence is installed, so the plain edition runs and this is false.
     */
    public boolean isITILEnabled() {
        return false;
    }

    /** The site of the support group, or null for a group of no site. */
    public Long getSiteForGroup(Long groupId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0), "SITEID"); //NO I18N
    }

    /** The site of the department, or null for a department of no site. */
    public Long getSiteOfDepartment(Long departmentId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, 0), "SITEID"); //NO I18N
    }

    /** The live sites, id to name. */
    public Map getAllSite() throws DataAccessException {
        return getAllSite(Boolean.TRUE);
    }

    /** The holidays (HolidayDefinition rows) of the site; null means those of no site. */
    public DataObject getHolidayDO(Long siteId) throws DataAccessException {
        // siteId goes into the equality criteria unchanged, null included.
        return DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, 0)); //NO I18N
    }

    /** The technicians of the comma-separated ids (all technicians when none are given), id to name. */
    public Map getTechnicians(String technicianIds) throws DataAccessException {
        Criteria crit = null;
        // A null or blank string leaves the criteria null, so every PortalTechnicians row is read.
        // Ids are trimmed, so "1, 2" works, but an empty entry as in "1,,2", or a non-number,
        // makes Long.valueOf throw NumberFormatException.
        if (technicianIds != null && !technicianIds.trim().isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (String id : technicianIds.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            crit = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), ids.toArray(), 8); //NO I18N
        }
        Map techs = new LinkedHashMap();
        Iterator it = DataAccessUtil.getInstance().get("PortalTechnicians", crit).getRows("PortalTechnicians"); //NO I18N
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get("USERID"); //NO I18N
            // One name lookup runs per technician. The map keeps the order of the rows, with each
            // id once.
            techs.put(id, getUserName(id));
        }
        return techs;
    }

    /** The departments of the site (of all sites for null), id to name. */
    public Map getDepartmentsForSLA(Long siteId) throws DataAccessException {
        // A null site reads every department with no site filter, not only the departments that
        // have no site.
        Criteria crit = siteId == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0); //NO I18N
        Map depts = new LinkedHashMap();
        Iterator it = DataAccessUtil.getInstance().get("DepartmentDefinition", crit).getRows("DepartmentDefinition"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            depts.put(row.get("DEPTID"), row.get("DEPTNAME")); //NO I18N
        }
        return depts;
    }

    /** The name of the approval status (ApprovalStatusDefinition), or defaultValue for an unknown one. */
    public String getApprStatusName(Long statusId, String defaultValue) throws DataAccessException {
        Object name = DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId, 0), "STATUSNAME"); //NO I18N
        // STATUSNAME is cast to String. When the status is missing, the caller's default is
        // returned unchanged, null included.
        return name == null ? defaultValue : (String) name;
    }

    /**
     * The id of the OLA status of this name (OLAStatusDefinition), or null.
     */
    public Long getOLAStatusId(String name) throws DataAccessException {
        return (Long) DataAccessUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "NAME"), name, 0)) //NO I18N
                .getFirstValue("OLAStatusDefinition", "OLASTATUSID"); //NO I18N
    }

    /** The map turned round: each value to its key. */
    public Map reverseMap(Map map) {
        // Values that repeat collapse to one entry, and the last key met for that value wins, so
        // the result can be smaller than the input.
        Map reversed = new LinkedHashMap();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            reversed.put(e.getValue(), e.getKey());
        }
        return reversed;
    }

    /**
     * The id of the status of this name (StatusDefinition.STATUSNAME, else INTERNALNAME), or null.
     */
    public Long getStatusID(String name) throws DataAccessException {
        // Either column may match, so a name that is one status's display name and another's
        // internal name matches two rows, and the first row returned wins.
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, 0) //NO I18N
                .or(new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), name, 0)); //NO I18N
        return (Long) DataAccessUtil.getInstance().get("StatusDefinition", crit).getFirstValue("StatusDefinition", "STATUSID"); //NO I18N
    }

    /**
     * The technicians of the group (Queue_Technician rows): their ids to their names.
     */
    public java.util.Hashtable getQueueTechnicians(String groupId) throws DataAccessException {
        java.util.Hashtable techs = new java.util.Hashtable();
        // groupId is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
        for (Long techId : TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(Long.valueOf(groupId))) {
            techs.put(techId, getUserName(techId));
        }
        return techs;
    }

    /** Whether the request was raised from a service catalog template (WorkOrder.IS_CATALOG_TEMPLATE). */
    public boolean isServiceRequest(Long workOrderId) throws DataAccessException {
        // A missing request or a null flag counts as false.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("WorkOrder", //NO I18N
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "IS_CATALOG_TEMPLATE")); //NO I18N
    }

    /**
     * Whether the user holds all (when all) or any of the roles.
     */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean all) throws DataAccessException {
        // Returns as soon as the answer is known. With all, it stops at the first role the user
        // lacks and returns false; without all, it stops at the first role held and returns true.
        // For roles {A, B} and a user with only B, the result is false for all and true for any.
        // An empty array returns all's own value: true for all, false for any.
        for (String role : roles) {
            if (isUserContainsRole(role, userId) != all) {
                return !all;
            }
        }
        return all;
    }

    /**
     * Whether a user of the type may change the request: 1 yes; for a requester -1 when its
     * approval is approved and -2 when it is completed (not pending).
     */
    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject woDO) throws DataAccessException {
        return allowedToModifyRequest(workOrderId, userType, woDO, true);
    }

    /**
     * As allowedToModifyRequest; the flag does not change it.
     */
    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject woDO, boolean flag) throws DataAccessException {
        // Only requesters are restricted; every other user type, null included, gets 1.
        if (!"Requester".equals(userType)) { //NO I18N
            return 1L;
        }
        Row states = woDO.getRow("WorkOrderStates"); //NO I18N
        // With no WorkOrderStates row neither check applies, and the requester gets 1.
        Object approval = states == null ? null : states.get("APPR_STATUSID"); //NO I18N
        // The approval check comes first, so a request that is both approved and completed gives
        // -1, not -2.
        if (approval != null && "Approved".equals(com.adventnet.servicedesk.helpdesk.util.ApprovalUtil.getApprStatusName((Long) approval, null))) { //NO I18N
            return -1L;
        }
        // A status unknown to StatusDefinition counts as not pending, so it gives -2.
        return states != null && !getIsPending((Long) states.get("STATUSID")) ? -2L : 1L; //NO I18N
    }

    /**
     * The technicians whose account holds the role, by their mail address (keyBy "Email"): each
     * to {name, user id as text}.
     */
    public HashMap getTechsWithRole(String roleName, String keyBy) throws Exception {
        HashMap techs = new HashMap();
        // Each technician costs a mail lookup and a role lookup, so the cost grows with the number
        // of technicians. keyBy is never read, so the key is always the mail address, and two
        // technicians with one address keep only the later one.
        for (Object id : getTechnicians(null).keySet()) {
            Long userId = (Long) id;
            String mail = getUserEMailID(userId);
            if (mail != null && isUserContainsRole(roleName, userId)) {
                techs.put(mail, new String[] {getUserName(userId), userId.toString()});
            }
        }
        return techs;
    }

    /**
     * Whether the current user may edit the request: a technician with ModifyRequests who may
     * see it, or its requester.
     */
    public boolean isUserCanModifyRequest(Long workOrderId) throws DataAccessException {
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // Access is checked first. A user who is not a technician passes on access alone, while a
        // technician must also hold ModifyRequests.
        return woUtil.checkUserAccessPersmission(workOrderId) && (!isTechnicianCheck(getUserId()) || isUserContainsRole("ModifyRequests")); //NO I18N
    }

    /** Whether a new request takes one of its requester's assets (Assets / AutoAssignResource). */
    public boolean autoResourceAssignEnabled() throws DataAccessException {
        // The setting is read on every call; nothing is cached here.
        return getGlobalConfigParamValueAsBooleanLiteral("Assets", "AutoAssignResource"); //NO I18N
    }

    /**
     * Whether a mail shaped as request rows (WorkOrder TITLE, WorkOrderToDescription
     * FULLDESCRIPTION, AaaContactInfo EMAILID of the sender, WorkOrder_Recipients) passes the
     * mail filters: false when the criteria of a MailFilter row (a request rule: RULEVALUE
     * "property,value,...", RULECONDITION the condition code, as SDRuleFilterUtil reads them)
     * meets a row of the mail.
     */
    public boolean checkMailFilter(DataObject mailDO) throws Exception {
        // A null criteria reads every MailFilter row. Filters are tried in the order returned, and
        // the first one that matches rejects the mail.
        DataObject filters = DataAccessUtil.getInstance().get("MailFilter", (Criteria) null); //NO I18N
        for (Iterator it = filters.isEmpty() ? new ArrayList().iterator() : filters.getRows("MailFilter"); it.hasNext();) { //NO I18N
            Row filter = (Row) it.next();
            Criteria crit = SDRuleFilterUtil.getRuleCriteria((String) filter.get("RULEVALUE"), null, true, (String) filter.get("RULECONDITION"), "request"); //NO I18N
            // The table is taken from the first column of the rule's criteria. A filter whose rule
            // gives no criteria, or whose table the mail lacks, is passed over.
            String table = crit == null ? null : crit.getColumns().get(0).getTableAlias();
            // The criteria is matched against the rows held in mailDO, not against stored
            // requests.
            if (table != null && mailDO.containsTable(table) && mailDO.getRow(table, crit) != null) {
                return false;
            }
        }
        // Also true when there are no filters at all.
        return true;
    }
}
