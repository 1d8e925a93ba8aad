/*
 * Gathers request (work order) helpers over the WorkOrder tables: id-to-name lookups of
 * definitions, access checks, sharing, hold and resume, escalation times, saving with change
 * history, and the aging job that closes old requests. Most lookups go through the private
 * definition methods, which read a table's id and name columns and can add back one deleted row so
 * that an existing request's value still resolves. Saving works in two steps. update records every
 * changed column of the WorkOrder, WorkOrderStates and WorkOrder_Queue rows in SAVED_CHANGES,
 * keyed by the DataObject, and getUpdatedData later turns that record into history-diff rows.
 * requestHoldOperation changes rows only in memory, so the caller must save them afterwards, for
 * instance with update.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Collection;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;

/**
 * Request (work order) operations shared by the actions, tasks and API handlers.
 */
public class WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    /**
     * One day in milliseconds, 86,400,000; the aging delays are computed from it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The changes update saved, by the DataObject saved, until getUpdatedData reads them. */
    private static final Map<DataObject, List<String[]>> SAVED_CHANGES = Collections.synchronizedMap(new WeakHashMap<>());

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    /** The live priorities, id to name. */
    public Hashtable priorityDefinition() throws DataAccessException {
        return definition("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", true); //NO I18N
    }

    /** The priorities (all when selectAll, else the live ones) and the given one, id to name. */
    public Hashtable priorityDefinition(Long priorityId, boolean selectAll) throws DataAccessException {
        return definition("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", !selectAll, priorityId); //NO I18N
    }

    /** The categories (all when selectAll, else the live ones) and the given one, id to name. */
    public Hashtable categoryDefinition(Long categoryId, boolean selectAll) throws DataAccessException {
        return definition("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", !selectAll, categoryId); //NO I18N
    }

    /** The levels, id to name (levels are not deleted; the id and flag change nothing). */
    public Hashtable levelDefinition(Long levelId, boolean selectAll) throws DataAccessException {
        return levelDefinition();
    }

    /** The modes, id to name, by the mode's name (modes have one name and are not deleted). */
    public Hashtable modeDefinition(Long modeId, boolean selectAll, String nameKey) throws DataAccessException {
        return modeDefinition();
    }

    /** The live sites, id to name; the map may be changed. */
    public Map siteDefinition() throws DataAccessException {
        return ServiceDeskUtil.getInstance().getAllSite(Boolean.TRUE);
    }

    /** The sites (all when selectAll, else the live ones) and the given one, id to name; the map may be changed. */
    public Map siteDefinition(Long siteId, boolean selectAll, String nameKey) throws DataAccessException {
        // When the given site is not in the list, the whole list of sites is merged in rather than
        // its single row. The result can then hold other deleted sites as well.
        Map sites = ServiceDeskUtil.getInstance().getAllSite(!selectAll);
        if (siteId != null && !sites.containsKey(siteId)) {
            sites.putAll(ServiceDeskUtil.getInstance().getAllSite(Boolean.FALSE));
        }
        return sites;
    }

    /**
     * Which day a technician's leave is checked on when a request is assigned (GlobalConfig
     * BackupTechnician / LeaveCheckTime): DueByOrCreatedTime or CreatedTimeOrDueBy (either day),
     * CurrentTime (today), else the due-by day; DueByOrCreatedTime when not set.
     */
    public String backupTechValue() throws DataAccessException {
        // "DueByOrCreatedTime" is the default used when the BackupTechnician / LeaveCheckTime
        // value is not set.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("LeaveCheckTime", "BackupTechnician", "DueByOrCreatedTime"); //NO I18N
    }

    /**
     * The default views of the request list the user (null: the current user) may see, internal
     * name to name: a requester's views (internal names ending in Requester) or a technician's
     * (the others); only the active ones unless all are asked for.
     */
    public TreeMap getDefaultViews(Long userId, boolean all) throws DataAccessException {
        // A null userId means the current user, whose type then decides which set of views is
        // returned.
        Long user = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        // Only the system user's request filters, the built-in views, are read. The same
        // "*Requester" pattern serves both user types, and only the comparator changes with the
        // user type.
        Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), "request", 0) //NO I18N
                .and(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), 0)) //NO I18N
                .and(new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), "*Requester", //NO I18N
                        "Requester".equals(ServiceDeskUtil.getInstance().getUserType(user)) ? 2 : 3)); //NO I18N
        TreeMap views = new TreeMap();
        for (Iterator it = DataAccessUtil.getInstance().get("CustomFilterDetails", crit).getRows("CustomFilterDetails"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            // Without all, a view whose ISACTIVE is null or false is skipped.
            if (all || Boolean.TRUE.equals(row.get("ISACTIVE"))) { //NO I18N
                // TreeMap keeps the views ordered by internal name; a repeated internal name keeps
                // the last row read.
                views.put(row.get("INTERNALNAME"), row.get("FILTERNAME")); //NO I18N
            }
        }
        return views;
    }

    /** The live SLAs (SLADefinition rows) with their groups' OLAs (OLADefinition rows); sites share them. */
    public DataObject getSLADO(Long siteId) throws DataAccessException {
        // Deleted SLAs are left out here.
        DataObject dobj = DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        // A null criteria reads every OLA row, not only the OLAs of the SLAs read above.
        dobj.append(DataAccessUtil.getInstance().get("OLADefinition", (Criteria) null)); //NO I18N
        return dobj;
    }

    /** The SLA of a service catalog template (its SLADefinition row) with its OLAs. */
    public DataObject getSLADOForServiceTemplate(Long slaId) throws DataAccessException {
        DataObject dobj = DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0)); //NO I18N
        // Unlike getSLADO, only the OLAs of this one SLA are appended.
        dobj.append(DataAccessUtil.getInstance().get("OLADefinition", new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0))); //NO I18N
        return dobj;
    }

    /** The live categories, id to name. */
    public Hashtable categoryDefinition() throws DataAccessException {
        return categoryDefinition(null);
    }

    /** The live categories and the given one (even deleted), id to name. */
    public Hashtable categoryDefinition(Long categoryId) throws DataAccessException {
        return categoryDefinition(categoryId, false);
    }

    /** The live subcategories of the criteria picker, id to name. */
    public Hashtable popupSubCategoryDefinition() throws DataAccessException {
        return definition("SubCategoryDefinition", "SUBCATEGORYID", "NAME", true); //NO I18N
    }

    /** The live items of the criteria picker, id to name. */
    public Hashtable popupItemDefinition() throws DataAccessException {
        return definition("ItemDefinition", "ITEMID", "NAME", true); //NO I18N
    }

    /** All subcategories (deleted ones too), id to name. */
    public Hashtable subCategoryDefinition() throws DataAccessException {
        return definition("SubCategoryDefinition", "SUBCATEGORYID", "NAME", false); //NO I18N
    }

    /** All items (deleted ones too), id to name. */
    public Hashtable itemDefinition() throws DataAccessException {
        return definition("ItemDefinition", "ITEMID", "NAME", false); //NO I18N
    }

    /** The levels, id to name. */
    public Hashtable levelDefinition() throws DataAccessException {
        return definition("LevelDefinition", "LEVELID", "LEVELNAME", false); //NO I18N
    }

    /** The modes, id to name. */
    public Hashtable modeDefinition() throws DataAccessException {
        return definition("ModeDefinition", "MODEID", "MODENAME", false); //NO I18N
    }

    /** The live statuses, id to name. */
    public Hashtable statusDefinition() throws DataAccessException {
        return statusDefinition(null, false);
    }

    /** The live statuses (all when selectAll) and the given one, id to name. */
    public Hashtable statusDefinition(Long statusId, boolean selectAll) throws DataAccessException {
        return definition("StatusDefinition", "STATUSID", "STATUSNAME", !selectAll, statusId); //NO I18N
    }

    /** The live groups, id to name. */
    public Map groupDefinition() throws DataAccessException {
        return definition("QueueDefinition", "QUEUEID", "QUEUENAME", true); //NO I18N
    }

    /** The live closure codes and the given one (even deleted), id to name. */
    public Hashtable requestClosureCodes(Long closureCodeId) throws DataAccessException {
        return definition("RequestClosureCode", "CLOSURECODEID", "CLOSURECODENAME", true, closureCodeId); //NO I18N
    }

    /** A copy of the id-to-name table with the row of the id (deleted or not); the table given is not changed. */
    public Hashtable getDeletedDefinition(Hashtable hash, String tableName, String idColumn, String nameColumn, Long id) throws DataAccessException {
        // When no row has the id, the name is null and the given table itself is returned
        // unchanged.
        Object name = DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0), nameColumn);
        if (name != null) {
            // The table is copied before the put, so a cached or shared table passed in is never
            // changed.
            hash = new Hashtable(hash);
            hash.put(id, name);
        }
        return hash;
    }

    /** The id-to-name table (of the live rows when liveOnly) with the row of the id, even deleted, when it is not among them. */
    private Hashtable definition(String tableName, String idColumn, String nameColumn, boolean liveOnly, Long id) throws DataAccessException {
        Hashtable hash = definition(tableName, idColumn, nameColumn, liveOnly);
        // Trace: category 12 is deleted and missing from the live table, so the copy returned
        // holds the live categories plus 12. With a null id, or an id already present, the live
        // table is returned as is.
        return id == null || hash.containsKey(id) ? hash : getDeletedDefinition(hash, tableName, idColumn, nameColumn, id);
    }

    private Hashtable definition(String tableName, String idColumn, String nameColumn, boolean liveOnly) throws DataAccessException {
        // A null criteria reads every row, deleted ones included.
        Criteria crit = liveOnly ? new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.FALSE, 0) : null; //NO I18N
        Hashtable hash = new Hashtable();
        for (Iterator it = DataAccessUtil.getInstance().get(tableName, crit).getRows(tableName); it.hasNext();) {
            Row row = (Row) it.next();
            hash.put(row.get(idColumn), row.get(nameColumn));
        }
        return hash;
    }

    /**
     * Whether the current user may see the request: a technician with ViewRequests (within the
     * scope of his roles: his own requests, his groups' and his sites', as
     * HdSelectQueryUtil.getRestrictionRoleCriteria), or the requester of the request.
     */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        Row wo = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0)).getRow("WorkOrder"); //NO I18N
        // A missing request or no logged-in user denies access before any role is checked.
        if (wo == null || userId == null) {
            return false;
        }
        // A technician without ViewRequests is not refused here; he falls through to the requester
        // check below.
        if (sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ViewRequests")) { //NO I18N
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); //NO I18N
            // Left joins keep requests that lack a states or queue row, so the scope criteria on
            // those tables can still be applied to them.
            query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            try {
                // Any failure while building the scope is rethrown as a DataAccessException, so
                // callers handle a single exception type.
                Criteria scope = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, false); //NO I18N
                query.setCriteria(SDPAPIUtil.mergeCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), scope)); //NO I18N
            } catch (Exception e) {
                throw new DataAccessException("The request scope of the user could not be read", e); //NO I18N
            }
            // The request is visible when it survives both the id filter and the scope filter.
            return !DataAccessUtil.getInstance().get(query).isEmpty();
        }
        // For everyone else, only the requester recorded on the request may see it.
        return userId.equals(wo.get("REQUESTERID")); //NO I18N
    }

    /**
     * The request's WorkOrder and WorkOrderStates rows when the current user may see the request
     * (as {@link #checkUserAccessPersmission(Long)}), else null.
     */
    public DataObject checkUserAccessPersmission(Long workOrderId, Object module, Object operation, Object extra, boolean skipCache) throws DataAccessException {
        // Access is checked first, so the request's rows are never read for a user who may not see
        // it; the other arguments do not change the result.
        if (!checkUserAccessPersmission(workOrderId)) {
            return null;
        }
        // Only all columns of WorkOrder and WorkOrderStates are fetched.
        HashMap<String, List<String>> tables = new HashMap<>();
        tables.put("WorkOrder", Collections.singletonList("*")); //NO I18N
        tables.put("WorkOrderStates", Collections.singletonList("*")); //NO I18N
        return getWorkOrderDO(workOrderId, tables);
    }

    /**
     * The request's share: {sites, groups, departments, users, technicians: [ids], user_scope:
     * [requester|technician], technician_comments, user_comments}, or null when it is not shared.
     */
    public JSONObject getShareDetailsJSON(Long workOrderId) throws DataAccessException {
        Row share = DataAccessUtil.getInstance().get("RequestShare", new Criteria(Column.getColumn("RequestShare", "WORKORDERID"), workOrderId, 0)).getRow("RequestShare"); //NO I18N
        if (share == null) {
            return null;
        }
        JSONObject shareJSON = new JSONObject();
        // Every kind starts as an empty array, so a kind with no entities still appears as [].
        for (String kind : new String[] {"sites", "groups", "departments", "users", "technicians"}) { //NO I18N
            shareJSON.put(kind, new JSONArray());
        }
        Iterator it = DataAccessUtil.getInstance().get("RequestShareEntity", new Criteria(Column.getColumn("RequestShareEntity", "WORKORDERID"), workOrderId, 0)).getRows("RequestShareEntity"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // ENTITYTYPE must be one of the five kinds above; any other value makes getJSONArray
            // throw a JSONException.
            shareJSON.getJSONArray((String) row.get("ENTITYTYPE")).put((Long) row.get("ENTITYID")); //NO I18N
        }
        String scope = (String) share.get("USER_SCOPE"); //NO I18N
        // Trace: "requester,technician" gives ["requester","technician"]; a null or empty scope
        // gives [].
        shareJSON.put("user_scope", scope == null || scope.isEmpty() ? new JSONArray() : new JSONArray(scope.split(","))); //NO I18N
        shareJSON.put("technician_comments", share.get("TECHNICIAN_COMMENTS")); //NO I18N
        shareJSON.put("user_comments", share.get("USER_COMMENTS")); //NO I18N
        return shareJSON;
    }

    /** The request's rows of the tables (WorkOrder and tables keyed by WORKORDERID), with the listed columns ("*" for all). */
    public DataObject getWorkOrderDO(Long workOrderId, HashMap<String, List<String>> tables) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        for (Map.Entry<String, List<String>> table : tables.entrySet()) {
            // WorkOrder is the base table, matched in any case, so it is never joined to itself.
            if (!"WorkOrder".equalsIgnoreCase(table.getKey())) { //NO I18N
                // Left joins keep the request in the result even when a joined table has no row
                // for it.
                query.addJoin(new Join("WorkOrder", table.getKey(), new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //NO I18N
            }
            // Columns are selected only for the tables listed, so a map without WorkOrder selects
            // no WorkOrder columns.
            for (String col : table.getValue()) {
                query.addSelectColumn(Column.getColumn(table.getKey(), col));
            }
        }
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0)); //NO I18N
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Puts the request on hold ("hold": a pending status that runs the clock becomes the given
     * status, else On Hold, and WorkOrder.ONHOLDTIME marks when the hold began) or resumes it
     * ("unhold": a stop-clock status becomes the given status, else Open; the due times move on by
     * the time spent on hold, logged as a DueByTimeLog row). The rows are changed in the
     * DataObject, not saved. Returns false when the request is not in a state for the mode.
     */
    public boolean requestHoldOperation(Long statusId, DataObject woDO, String mode, HttpServletRequest request, String field, DataObject dueByTimeLogDO) throws DataAccessException {
        HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
        // The DataObject must hold both the WorkOrderStates and the WorkOrder row of the request.
        Row states = woDO.getRow("WorkOrderStates"); //NO I18N
        Row wo = woDO.getFirstRow("WorkOrder"); //NO I18N
        Long current = (Long) states.get("STATUSID"); //NO I18N
        // One timestamp serves the whole call, so the hold start, the shift and the log time
        // agree.
        long now = System.currentTimeMillis();
        // A hold is taken only from a pending status that still runs the clock; a status that
        // already stops the clock, or a closed one, goes to the else branch.
        if ("hold".equalsIgnoreCase(mode) && sdUtil.getIsPending(current) && !sdUtil.getStatusStopClock(current)) { //NO I18N
            states.set("STATUSID", statusId != null ? statusId : getStatusId("Onhold")); //NO I18N
            // ONHOLDTIME is the start of the hold; resuming measures the time on hold from it.
            wo.set("ONHOLDTIME", now); //NO I18N
        } else if ("unhold".equalsIgnoreCase(mode) && sdUtil.getStatusStopClock(current)) { //NO I18N
            states.set("STATUSID", statusId != null ? statusId : getStatusId("Open")); //NO I18N
            Long holdStart = (Long) wo.get("ONHOLDTIME"); //NO I18N
            // Trace: a hold begun at 10:00 and resumed at 12:00 gives 7,200,000 ms. A missing or
            // zero ONHOLDTIME gives 0, so nothing is shifted.
            long onHold = holdStart == null || holdStart <= 0 ? 0 : now - holdStart;
            Long dueBy = (Long) wo.get("DUEBYTIME"); //NO I18N
            Long frDueBy = (Long) wo.get("FR_DUETIME"); //NO I18N
            // The first-response due time moves only while no response has been recorded, since a
            // met response target must not change.
            boolean frPending = frDueBy != null && frDueBy > 0 && wo.get("RESPONDEDTIME") == null; //NO I18N
            // A log row is written only when a due time actually moves, that is with some hold
            // time and at least one live due time.
            if (onHold > 0 && ((dueBy != null && dueBy > 0) || frPending)) {
                Row log = new Row("DueByTimeLog"); //NO I18N
                // The previous values are recorded before the shift, and the new values after it.
                log.set("PREV_DUEBYTIME", dueBy); //NO I18N
                log.set("PREV_FR_DUETIME", frDueBy); //NO I18N
                if (dueBy != null && dueBy > 0) {
                    // Trace: a due-by of 17:00 with two hours on hold becomes 19:00.
                    wo.set("DUEBYTIME", dueBy + onHold); //NO I18N
                }
                if (frPending) {
                    wo.set("FR_DUETIME", frDueBy + onHold); //NO I18N
                }
                log.set("DUEBYTIME", wo.get("DUEBYTIME")); //NO I18N
                log.set("FR_DUETIME", wo.get("FR_DUETIME")); //NO I18N
                log.set("LOGTIME", now); //NO I18N
                log.set("REASON", "REQUNHOLD"); //NO I18N
                dueByTimeLogDO.addRow(log);
            }
            // Clearing the start means a later resume without a new hold shifts nothing.
            wo.set("ONHOLDTIME", 0L); //NO I18N
        } else {
            // The field argument only labels this log line.
            LOGGER.log(Level.INFO, "Request {0} cannot {1}: its {2} is {3}", new Object[] {wo.get("WORKORDERID"), mode, field, current}); //NO I18N
            return false;
        }
        // Both rows are marked updated only on success; nothing is written to the database here.
        woDO.updateRow(states);
        woDO.updateRow(wo);
        return true;
    }

    /**
     * Moves the request's pending SLA escalations (RequestEscalation rows not yet sent) to its
     * due time, and its first-response escalations to its first-response due time.
     */
    public void populateRequestEscalations(Long workOrderId, Long slaId, Long dueByTime, Long frDueByTime, Long siteId, Long groupId,
            Boolean isServiceRequest, Boolean isResumed, Boolean isNew, boolean isTemplateChanged) throws DataAccessException {
        // String.valueOf turns a null Long into the text "null", which the loop then uses to skip
        // that type.
        String[][] types = {{"SLA", String.valueOf(dueByTime)}, {"FR", String.valueOf(frDueByTime)}}; //NO I18N
        for (String[] type : types) {
            // Trace: a null frDueByTime skips the FR escalations and still moves the SLA
            // escalations to dueByTime.
            if ("null".equals(type[1])) { //NO I18N
                continue;
            }
            UpdateQuery uq = new UpdateQueryImpl("RequestEscalation"); //NO I18N
            // Escalations already sent are left as they are; only those still waiting move.
            uq.setCriteria(new Criteria(Column.getColumn("RequestEscalation", "WORKORDERID"), workOrderId, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("RequestEscalation", "ESCALATIONTYPE"), type[0], 0)) //NO I18N
                    .and(new Criteria(Column.getColumn("RequestEscalation", "ISESCALATED"), Boolean.FALSE, 0))); //NO I18N
            uq.setUpdateColumn("ESCALATIONTIME", Long.valueOf(type[1])); //NO I18N
            DataAccessUtil.getInstance().update(uq);
        }
    }

    /** Saves the request's changed rows; the changes are kept for getUpdatedData. */
    public void update(DataObject woDO) throws DataAccessException {
        List<String[]> diffs = new ArrayList<>();
        // Only these three tables are compared, so changes to other tables in the DataObject are
        // saved but not recorded for history.
        for (String table : new String[] {"WorkOrder", "WorkOrderStates", "WorkOrder_Queue"}) { //NO I18N
            if (!woDO.containsTable(table)) {
                continue;
            }
            for (Iterator it = woDO.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                // Trace: a STATUSID changed from 2 to 4 gives {"STATUSID", "2", "4"}; an unchanged
                // column adds nothing.
                for (String col : row.getColumns()) {
                    // The differences are collected before the save, comparing each column's
                    // original value with its current one.
                    Object prev = row.getOriginalValue(col);
                    if (!Objects.equals(prev, row.get(col))) {
                        diffs.add(new String[] {col, prev == null ? null : String.valueOf(prev), row.get(col) == null ? null : String.valueOf(row.get(col))});
                    }
                }
            }
        }
        // When the save throws, nothing is stored for getUpdatedData.
        DataAccessUtil.getInstance().update(woDO);
        // The weak key lets the entry go away with the DataObject if getUpdatedData is never
        // called; the synchronized map lets several threads save at once.
        SAVED_CHANGES.put(woDO, diffs);
    }

    /** Adds to the history the WorkOrderHistoryDiff rows of the changes last saved of the request's DataObject. */
    public DataObject getUpdatedData(DataObject woDO, DataObject historyDO) throws DataAccessException {
        // remove means each save yields its diff rows once. A second call, or a call without an
        // earlier update, adds none.
        List<String[]> diffs = SAVED_CHANGES.remove(woDO);
        // The history DataObject must already hold its WorkOrderHistory row, since every diff row
        // is tied to that row's HISTORYID.
        Row history = historyDO.getRow("WorkOrderHistory"); //NO I18N
        for (String[] diff : diffs == null ? new ArrayList<String[]>() : diffs) {
            historyDO.addRow(createHistoryDiffRow(history.get("HISTORYID"), diff[0], diff[1], diff[2])); //NO I18N
        }
        return historyDO;
    }

    /**
     * Notifies the sales representative of the request's account. Accounts (and their sales
     * representatives) belong to the service-provider editions; the plain edition has none.
     */
    public void notifySalesRep(Long workOrderId, String notificationType) {
        if (!ServiceDeskUtil.isMSPOrSCP()) {
            LOGGER.log(Level.FINE, "No accounts in this edition: {0} not sent for request {1}", new Object[] {notificationType, workOrderId}); //NO I18N
        }
    }

    /**
     * Whether the time falls in the operational hours of the site: on a working day
     * (DaysOfOperation) that is not a holiday of the site or of all sites (HolidayDefinition).
     */
    public boolean checkOperationalTime(long time, Long siteId, Long groupId) throws DataAccessException {
        // The day is taken in the server's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The English weekday name, such as "Monday", is used whatever the server's locale, and it
        // is matched against WEEKDAY in any case.
        String weekday = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        Criteria dayCrit = new Criteria(Column.getColumn("DaysOfOperation", "WEEKDAY"), weekday, 0, false) //NO I18N
                .and(new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), Boolean.FALSE, 0)); //NO I18N
        // Any row marking the weekday as not working makes the time non-operational; a weekday
        // with no row counts as working.
        if (!DataAccessUtil.getInstance().get("DaysOfOperation", dayCrit).isEmpty()) { //NO I18N
            return false;
        }
        // java.sql.Date prints the day as yyyy-mm-dd. A holiday with a null SITEID applies to
        // every site; otherwise it must belong to this site.
        Criteria holCrit = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), new java.sql.Date(time).toString(), 0) //NO I18N
                .and(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), null, 0).or(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, 0))); //NO I18N
        return DataAccessUtil.getInstance().get("HolidayDefinition", holCrit).isEmpty(); //NO I18N
    }

    /**
     * A new WorkOrderHistory row of the request: this operation by this user, now.
     */
    public Row createHistoryRow(Long workOrderId, Long userId, String operation) {
        return ProblemAndChangeUtil.getInstance().createHistoryRow(workOrderId, userId, operation, "WorkOrder"); //NO I18N
    }

    /** The request's site, or null. */
    public Long getWorkorderSiteId(Long workOrderId) throws DataAccessException {
        // The request id itself is the key of WorkOrder.
        return (Long) getRequestValue("WorkOrder", "SITEID", workOrderId, "WORKORDERID"); //NO I18N
    }

    /** The column's value in the request's row of the table (found by its idColumn), or null. */
    public Object getRequestValue(String tableName, String columnName, Long workOrderId, String idColumn) throws DataAccessException {
        return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), workOrderId, 0), columnName);
    }

    /** A new WorkOrderHistoryDiff row of the history row: the column's previous and current value. */
    public Row createHistoryDiffRow(Object historyId, String column, String prevValue, String currentValue) {
        return ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyId, column, prevValue, currentValue, "WorkOrder"); //NO I18N
    }

    /**
     * Removes the request's scheduled status change (ONHOLDSCHEDULER row).
     */
    public void removeOnHoldSchedule(Long workOrderId) throws DataAccessException {
        // Every ONHOLDSCHEDULER row of the request is deleted, so no scheduled change remains.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), workOrderId, 0)); //NO I18N
    }

    /**
     * Removes the request's scheduled status change and records why it failed: a history row
     * ONHOLD_SCHEDULE_FAILED by the system user whose description is the reason
     * ({"key": message key, "detail": ...}).
     */
    public void removeOnHoldSchedule(Long workOrderId, String failureReason) throws DataAccessException {
        // The schedule is removed first, so the failure is recorded only once the schedule is
        // gone.
        removeOnHoldSchedule(workOrderId);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // The system user is recorded as the actor, since no user triggered the failure.
        Row history = createHistoryRow(workOrderId, ServiceDeskUtil.getInstance().getSystemUser(), "ONHOLD_SCHEDULE_FAILED"); //NO I18N
        history.set("DESCRIPTION", failureReason); //NO I18N
        dobj.addRow(history);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * Closes the current helpdesk's aged requests, as the system user. "CloseResolvedRequests":
     * the requests resolved (RESOLVEDTIME) at least GlobalConfig RequestAgingConfiguration/AgingDays
     * days ago. "CloseDeniedRequests": the open requests whose approval was denied at least
     * CLOSE_REQUEST_ON_DENIAL/CLOSE_DELAY_DAYS days and CLOSE_DELAY_HOURS hours ago; they get that
     * category's CLOSURE_CODE and CLOSURE_COMMENTS. Each closed request gets a CLOSE history row
     * with the status change.
     *
     * @return the number of requests closed
     */
    public int checkAgedRequests(String mode) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        long now = System.currentTimeMillis();
        Long closedId = getStatusId("Closed"); //NO I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "*")); //NO I18N
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //NO I18N
        // Only requests of the helpdesk bound to the current thread are considered.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0); //NO I18N
        String description;
        boolean denied = "CloseDeniedRequests".equals(mode); //NO I18N
        if (denied) {
            String days = config.getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
            String hours = config.getGlobalConfigValue("CLOSE_DELAY_HOURS", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
            // Without a configured delay in days, nothing is closed and no query runs.
            if (days == null) {
                return 0;
            }
            // Trace: days "2" and hours "6" give 172,800,000 + 21,600,000 = 194,400,000 ms. Null
            // or blank hours add 0, and text that is not a number throws NumberFormatException.
            long delay = Long.parseLong(days.trim()) * DAY + (hours == null || hours.trim().isEmpty() ? 0 : Long.parseLong(hours.trim()) * DAY / 24);
            SelectQuery deniedApprovals = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel")); //NO I18N
            deniedApprovals.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LEVELID"}, new String[] {"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN)); //NO I18N
            deniedApprovals.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
            deniedApprovals.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ENTITYID")); //NO I18N
            deniedApprovals.setCriteria(new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Denied", 0) //NO I18N
                    .and(new Criteria(Column.getColumn("ApprovalDetails", "ACTEDON"), now - delay, 6))); //NO I18N
            query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN)); //NO I18N
            // The request must have a denied approval old enough and still be in a pending status;
            // resolved or closed requests are left as they are.
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new DerivedColumn("ENTITYID", deniedApprovals), 8)) //NO I18N
                    .and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0)); //NO I18N
            description = "Closed after its approval was denied"; //NO I18N
        } else if ("CloseResolvedRequests".equals(mode)) { //NO I18N
            String days = config.getGlobalConfigValue("AgingDays", "RequestAgingConfiguration"); //NO I18N
            if (days == null) {
                return 0;
            }
            crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getStatusId("Resolved"), 0)) //NO I18N
                    .and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), now - Long.parseLong(days.trim()) * DAY, 6)); //NO I18N
            description = "Closed " + days.trim() + " days after it was resolved"; //NO I18N
        } else {
            throw new IllegalArgumentException("Unknown aging mode " + mode); //NO I18N
        }
        query.setCriteria(crit);
        DataObject requests = DataAccessUtil.getInstance().get(query);
        // No matching request means no WorkOrder table in the result; nothing is saved and 0 is
        // returned.
        if (!requests.containsTable("WorkOrder")) { //NO I18N
            return 0;
        }
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        int closed = 0;
        for (Iterator it = requests.getRows("WorkOrderStates"); it.hasNext();) { //NO I18N
            Row states = (Row) it.next();
            Long woId = (Long) states.get("WORKORDERID"); //NO I18N
            Object previous = states.get("STATUSID"); //NO I18N
            // The old status is kept first, so the history diff can show the change.
            states.set("STATUSID", closedId); //NO I18N
            if (denied) {
                // The closure code is optional; an empty or blank setting leaves CLOSURECODEID as
                // it is.
                String code = config.getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL"); //NO I18N
                if (code != null && !code.trim().isEmpty()) {
                    states.set("CLOSURECODEID", Long.valueOf(code.trim())); //NO I18N
                }
                states.set("CLOSURECOMMENTS", config.getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL")); //NO I18N
            }
            requests.updateRow(states);
            // The WorkOrder row is found by the id from the states row, since both tables were
            // read together.
            Row wo = requests.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)); //NO I18N
            // An earlier completion time is kept, so only requests that never completed are
            // stamped now.
            if (wo.get("COMPLETEDTIME") == null) { //NO I18N
                wo.set("COMPLETEDTIME", now); //NO I18N
            }
            wo.set("CLOSEDBYDENIAL", denied); //NO I18N
            requests.updateRow(wo);
            Row historyRow = createHistoryRow(woId, systemUser, "CLOSE"); //NO I18N
            historyRow.set("DESCRIPTION", description); //NO I18N
            history.addRow(historyRow);
            // The diff is tied to the HISTORYID of the row just created, so that row must already
            // carry its id.
            history.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "STATUSID", String.valueOf(previous), String.valueOf(closedId))); //NO I18N
            closed++;
        }
        // The requests are saved first and the history rows added after, both once for the whole
        // batch.
        DataAccessUtil.getInstance().update(requests);
        DataAccessUtil.getInstance().add(history);
        LOGGER.log(Level.INFO, "{0}: closed {1} requests", new Object[] {mode, closed}); //NO I18N
        return closed;
    }

    /** Whether resolved requests are closed after some days (a GlobalConfig RequestAgingConfiguration / AgingDays row). */
    public Boolean isAgingEnabled() throws DataAccessException {
        // The setting counts as enabled only when the row exists; its value is not read.
        return GlobalConfigUtil.getInstance().getGlobalConfigRow("RequestAgingConfiguration", "AgingDays") != null; //NO I18N
    }

    /**
     * Stops closing resolved requests after some days: deletes the AgingDays row and suspends the
     * aging schedule unless close-on-denial is configured.
     */
    public void disableAging() throws DataAccessException {
        DataAccessUtil.getInstance().delete(GlobalConfigUtil.getInstance().getGlobalConfigCriteria("AgingDays", "RequestAgingConfiguration")); //NO I18N
        // The same scheduled task closes denied requests, so it is suspended only when
        // close-on-denial is not configured.
        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL") == null) { //NO I18N
            AdminUtil.getInstance().suspendTask("RequestAgingTemplate"); //NO I18N
        }
    }

    /** The id of the status of this internal name. */
    private Long getStatusId(String internalName) throws DataAccessException {
        return HdServiceDeskUtil.getInstance().getStatusID(internalName);
    }

    /**
     * Whether the current user may change the request: any request that is not closed, a closed
     * one only with EditClosedRequest.
     */
    public boolean isEditableIfClosed(Long workOrderId) throws DataAccessException {
        // The states row is read by itself and passed to the DataObject overload.
        return isEditableIfClosed(DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0))); //NO I18N
    }

    /**
     * As isEditableIfClosed(Long), for the request whose WorkOrderStates row the data object holds.
     */
    public boolean isEditableIfClosed(DataObject woDO) throws DataAccessException {
        Row states = woDO.getRow("WorkOrderStates"); //NO I18N
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed"); //NO I18N
        // A missing states row counts as editable; otherwise only the Closed status needs the
        // EditClosedRequest role.
        return states == null || !closed.equals(states.get("STATUSID")) || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"); //NO I18N
    }

    /**
     * Whether the requester may reply to the request: it is not closed, or closed requests may be
     * reopened (getGlobalReqReOpenOption is not Never).
     */
    public boolean checkReplyAction(Long workOrderId) throws DataAccessException {
        Object status = DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0), "STATUSID"); //NO I18N
        // A request with no states row is not Closed, so a reply is allowed.
        return !HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(status) || !"Never".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()); //NO I18N
    }

    /** Whether surveys are sent for completed requests (GlobalConfig Survey / ENABLED "true"). */
    public boolean isSurveryEnabled() throws DataAccessException {
        // Only the exact lowercase text "true" enables surveys; any other value or no row disables
        // them.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "Survey")); //NO I18N
    }

    /**
     * The query of the requests the current user may see: WorkOrder with WorkOrderStates; a
     * requester's own requests, a restricted technician's of his sites.
     */
    public SelectQuery getBaseSelectQueryForRequest() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // Non-technicians see only the requests they raised.
        if (!sdUtil.isTechnicianCheck(userId)) {
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0)); //NO I18N
        } else if (sdUtil.isRestrictedAccess()) {
            // A restricted technician sees the requests of any of his sites; an unrestricted one
            // gets no criteria and sees all.
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "SITEID"), sdUtil.getSites(userId).toArray(), 8)); //NO I18N
        }
        return sq;
    }

    /** The number of requests linked to the request (WorkOrderStates.LINKEDWORKORDERID). */
    public int getLinkedRequestCount(Long workOrderId) throws DataAccessException {
        // Every request pointing at this one through LINKEDWORKORDERID is counted.
        return DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), workOrderId, 0)) //NO I18N
                .size("WorkOrderStates"); //NO I18N
    }

    /** The notes of the request (WorkOrderNotes rows): all, or only the public ones. */
    public Collection getWONotes(Long workOrderId, Boolean getAll) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), workOrderId, 0); //NO I18N
        // A null getAll is treated like false, so only public notes are returned.
        if (!Boolean.TRUE.equals(getAll)) {
            crit = crit.and(new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"), Boolean.TRUE, 0)); //NO I18N
        }
        List notes = new ArrayList();
        for (Iterator it = DataAccessUtil.getInstance().get("WorkOrderNotes", crit).getRows("WorkOrderNotes"); it.hasNext();) { //NO I18N
            notes.add(it.next());
        }
        return notes;
    }

    /**
     * The request to act on for a request id: the id itself when the request exists (requests
     * are not split into parent and child requests here), else null.
     */
    public Long checkParentRequest(Long workOrderId) throws DataAccessException {
        // A missing request or a null id gives null.
        return checkTrash(workOrderId) ? workOrderId : null;
    }

    /** The closure code of this name (in any case), or null. */
    public Long getClosureCodeId(String name) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("RequestClosureCode", //NO I18N
                new Criteria(Column.getColumn("RequestClosureCode", "CLOSURECODENAME"), name, 0, false), "CLOSURECODEID"); //NO I18N
    }

    /** Whether mail may go on with the request: it exists (requests are not kept in a trash here). */
    public boolean checkTrash(Long workOrderId) throws DataAccessException {
        // Reading the request's own id serves as an existence check, and a null id is refused
        // before any query.
        return workOrderId != null && getRequestValue("WorkOrder", "WORKORDERID", workOrderId, "WORKORDERID") != null; //NO I18N
    }

    /** The request's status id as text, or null. */
    public String getWorkOrderStatus(String workOrderId) throws DataAccessException {
        // A non-numeric id throws NumberFormatException; a request without a states row gives
        // null.
        Object status = getRequestValue("WorkOrderStates", "STATUSID", Long.valueOf(workOrderId), "WORKORDERID"); //NO I18N
        return status == null ? null : status.toString();
    }

    /** The statuses, id to name (deleted ones too when selectAll). */
    public Hashtable getStatusID_NameHash(boolean selectAll) throws DataAccessException {
        // A null id adds no extra row, so the result depends only on selectAll.
        return statusDefinition(null, selectAll);
    }

    /** Whether the technician is a member of the support group. */
    public boolean checkGroupTechMap(String groupId, String technicianId) throws DataAccessException {
        // Both ids arrive as text and must be numeric, or Long.valueOf throws
        // NumberFormatException.
        return TechSiteMappingUtil.getInstance().validateGroupTech(Long.valueOf(groupId), Long.valueOf(technicianId));
    }

    /** The table's rows whose column has this value. */
    public DataObject getDataObjectForTable(String table, String column, String value) throws DataAccessException {
        // The value is compared as given, text against the column.
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0));
    }

    /** Whether a request may take an asset on its own: the Assets module is on. */
    public boolean canSetAsset() throws DataAccessException {
        // Only the module switch is checked, not the user's roles or the request itself.
        return ServiceDeskUtil.getInstance().isModuleEnabled("Assets"); //NO I18N
    }
}
