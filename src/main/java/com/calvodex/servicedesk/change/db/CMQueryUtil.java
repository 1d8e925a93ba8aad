/*
 * Runs the change module's queries: change lookups, chart and technician counts, approval and
 * calendar lists, stage and status updates, and the user and downtime data shown with a change.
 * Most reads go through getChangeRows, which fetches the ChangeDetails rows that meet a criteria;
 * SDPAPIUtil.mergeCriteria merges in the site filter from getSiteCriteria. Names for ids come from
 * ChangeAdminUtil, PriorityUtil and ServiceDeskUtil maps loaded on each call. The approval queries
 * extend ChangeOldUIUtil's base join. The writers update ChangeDetails, add ChangeStatusComments
 * rows and remove ChangeNonLoginKeys rows.
 */
package com.calvodex.servicedesk.change.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.setup.util.PriorityUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Queries of the change module.
 */
public class CMQueryUtil {

    private static final CMQueryUtil INSTANCE = new CMQueryUtil();

    private static final String CD = "ChangeDetails"; //NO I18N

    public static CMQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The risks (RiskDefinition), id to name. */
    public ReadOnlyMap<Long, String> getAllRiskDetails() throws DataAccessException {
        // The same id-to-name read that the change definition lists use, applied to the risk
        // table.
        return ChangeAdminUtil.getIdVsName("RiskDefinition", "RISKID", "NAME"); //NO I18N
    }

    /** The headers of the owner, requester and manager columns of a change list: the names of their roles. */
    public Map getCMCOCRDisplayNames() throws DataAccessException {
        Map names = new HashMap();
        Map<String, String> columns = new HashMap<>();
        // Maps each role's internal name to the change-list column it heads. Roles outside these
        // three are skipped, and a missing role leaves its column key out of the result.
        columns.put("ChangeOwner", "TECHNICIAN"); //NO I18N
        columns.put("ChangeRequester", "INITIATOR"); //NO I18N
        columns.put("ChangeManager", "CHANGEMANAGER"); //NO I18N
        Iterator it = DataAccessUtil.getInstance().get("Change_Roles", (Criteria) null).getRows("Change_Roles"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String column = columns.get(row.get("INTERNALNAME")); //NO I18N
            if (column != null) {
                names.put(column, row.get("NAME")); //NO I18N
            }
        }
        return names;
    }

    /** The ids of the changes that meet the criteria. */
    public List<Long> getChangeIds(Criteria criteria) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        // The ids follow the order in which getChangeRows returns the rows.
        for (Row row : getChangeRows(criteria)) {
            ids.add((Long) row.get("CHANGEID")); //NO I18N
        }
        return ids;
    }

    private List<Row> getChangeRows(Criteria criteria) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        // Every column of each matching change is loaded, since the callers read different ones.
        Iterator it = DataAccessUtil.getInstance().get(CD, criteria).getRows(CD);
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /** The technician's changes created in the period: TOTAL, OPEN and COMPLETED counts. */
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws DataAccessException {
        // CREATEDTIME is bounded by startTime and endTime, so the counts cover changes created in
        // the period, not changes completed in it.
        Criteria crit = new Criteria(Column.getColumn(CD, "TECHNICIANID"), techId, 0) //NO I18N
                .and(new Criteria(Column.getColumn(CD, "CREATEDTIME"), startTime, 4)) //NO I18N
                .and(new Criteria(Column.getColumn(CD, "CREATEDTIME"), endTime, 6)); //NO I18N
        long total = 0;
        long completed = 0;
        for (Row row : getChangeRows(crit)) {
            total++;
            Long done = (Long) row.get("COMPLETEDTIME"); //NO I18N
            // A change counts as completed only when COMPLETEDTIME is set and above 0, and OPEN is
            // the rest. Example: 5 changes, 2 of them with a completion time, give TOTAL 5,
            // COMPLETED 2 and OPEN 3.
            completed += done != null && done > 0 ? 1 : 0;
        }
        HashMap counts = new HashMap();
        counts.put("TOTAL", total); //NO I18N
        counts.put("COMPLETED", completed); //NO I18N
        counts.put("OPEN", total - completed); //NO I18N
        return counts;
    }

    /** A change in short: id, title, stage, status, owner, type and schedule; empty for an unknown change. */
    public HashMap getTrimmedChangeDetails(Long changeId) throws DataAccessException {
        HashMap details = new HashMap();
        // The ChangeDetails row is read out of the full change DataObject. A missing row returns
        // the empty map.
        Row row = getChangeDetailsTableDO(changeId).getRow(CD);
        if (row == null) {
            return details;
        }
        ChangeAdminUtil admin = ChangeAdminUtil.getInstance();
        details.put("CHANGEID", changeId); //NO I18N
        details.put("TITLE", row.get("TITLE")); //NO I18N
        // Stage and status names are looked up on each call, and the status uses its display name.
        // An unknown id gives null.
        details.put("STAGE", admin.getStageDisplayName((Long) row.get("WFSTAGEID"))); //NO I18N
        details.put("STATUS", admin.getStatusDisplayName((Long) row.get("WFSTATUSID"), true)); //NO I18N
        // The owner's name is looked up only when an owner is set.
        details.put("TECHNICIAN", row.get("TECHNICIANID") == null ? null : ServiceDeskUtil.getInstance().getUserName((Long) row.get("TECHNICIANID"))); //NO I18N
        // A missing or unknown change type gives an empty map, so CHANGETYPE becomes null.
        details.put("CHANGETYPE", admin.getChangeTypeForID((Long) row.get("CHANGETYPEID")).get("name")); //NO I18N
        details.put("SCHEDULEDSTARTTIME", row.get("SCHEDULEDSTARTTIME")); //NO I18N
        details.put("SCHEDULEDENDTIME", row.get("SCHEDULEDENDTIME")); //NO I18N
        return details;
    }

    /** A change in short as a project shows it: id, title, stage, status and schedule. */
    public Map getTrimmedChangeDetailsForProject(Long changeId) throws DataAccessException {
        // An unknown change yields an empty map, so every field but id is null.
        HashMap trimmed = getTrimmedChangeDetails(changeId);
        Map details = new LinkedHashMap();
        details.put("id", changeId); //NO I18N
        details.put("title", trimmed.get("TITLE")); //NO I18N
        details.put("stage", trimmed.get("STAGE")); //NO I18N
        details.put("status", trimmed.get("STATUS")); //NO I18N
        details.put("scheduled_start_time", trimmed.get("SCHEDULEDSTARTTIME")); //NO I18N
        details.put("scheduled_end_time", trimmed.get("SCHEDULEDENDTIME")); //NO I18N
        return details;
    }

    /** The criteria on the change's site: "-1" changes of no site, "" / "0" / null any, else that site. */
    private Criteria getSiteCriteria(Object siteId) {
        // The object's text is used, so a Long -1 and the string -1 both select changes with no
        // site. Example: 12 gives SITEID equal to 12, and non-numeric text throws
        // NumberFormatException.
        String site = siteId == null ? "" : siteId.toString();
        if (site.isEmpty() || "0".equals(site)) {
            return null;
        }
        return new Criteria(Column.getColumn(CD, "SITEID"), "-1".equals(site) ? null : Long.valueOf(site), 0); //NO I18N
    }

    /**
     * The changes that meet the criteria, of the site, counted by the chart's type (stage,
     * status, priority, technician, risk or changetype): rows of [name, count] (columns the type
     * and COUNT), in the order first met. Only the change module ("change") has charts here.
     */
    public CVTableModelImpl getCVModelForChart(String module, String type, Criteria critTime, String siteId, String widgetName) throws DataAccessException {
        // The module is checked before any lookup, so an unsupported module fails without a query.
        if (!"change".equalsIgnoreCase(module)) { //NO I18N
            throw new IllegalArgumentException("No chart " + widgetName + " for the module " + module); //NO I18N
        }
        String column;
        Function<Object, Object> names;
        // Each case picks the ChangeDetails column to group by and a function from its id to a
        // label. The label maps are loaded once here for the whole call. A null type throws
        // NullPointerException.
        switch (type.toLowerCase()) {
            case "stage": //NO I18N
                column = "WFSTAGEID"; //NO I18N
                names = ChangeAdminUtil.getInstance().getAllStageDefinition()::get;
                break;
            case "status": //NO I18N
                column = "WFSTATUSID"; //NO I18N
                names = ChangeAdminUtil.getInstance().getAllStatusDefinition()::get;
                break;
            case "priority": //NO I18N
                column = "PRIORITYID"; //NO I18N
                HashMap<Long, ArrayList<Object>> priorities = PriorityUtil.getInstance().getPriorityDefinition(true);
                // The priority definitions hold a list per id, and its first element is used as
                // the label.
                names = id -> priorities.containsKey(id) ? priorities.get(id).get(0) : null;
                break;
            case "technician": //NO I18N
                column = "TECHNICIANID"; //NO I18N
                names = ServiceDeskUtil.getInstance().getAllTechnician()::get;
                break;
            case "risk": //NO I18N
                column = "RISKID"; //NO I18N
                names = getAllRiskDetails()::get;
                break;
            case "changetype": //NO I18N
                column = "CHANGETYPEID"; //NO I18N
                names = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition()::get;
                break;
            default:
                throw new IllegalArgumentException("No chart by " + type); //NO I18N
        }
        Map<Object, Long> counts = new LinkedHashMap<>();
        for (Row row : getChangeRows(SDPAPIUtil.mergeCriteria(critTime, getSiteCriteria(siteId)))) {
            Object value = row.get(column);
            // A change with no value is counted under -, and an id with no label is counted under
            // the id itself. Example: stage ids 3, 3 and null, with 3 labelled Planning, give the
            // rows [Planning, 2] and [-, 1].
            Object name = value == null ? "-" : (names.apply(value) == null ? value : names.apply(value)); //NO I18N
            // merge adds 1 to a label already met or starts it at 1. The LinkedHashMap keeps the
            // labels in first-met order.
            counts.merge(name, 1L, Long::sum);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Object, Long> e : counts.entrySet()) {
            rows.add(new Object[]{e.getKey(), e.getValue()});
        }
        // The first column header is the chart type upper-cased; for example, changetype becomes
        // CHANGETYPE.
        return new CVTableModelImpl(Arrays.asList(type.toUpperCase(), "COUNT"), rows); //NO I18N
    }

    /** The changes that meet the criteria, of the site, counted by change type. */
    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws DataAccessException {
        return getCVModelForChart("change", "changetype", critTime, siteId, "ChangeType"); //NO I18N
    }

    /** The changes not approved (approval status other than 2) that meet the criteria, of the site (null: any). */
    public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws DataAccessException {
        Column appr = Column.getColumn(CD, "APPR_STATUSID"); //NO I18N
        // The null test is ORed in because a comparison against a NULL column never matches in
        // SQL. Without it, changes with no approval status would be left out.
        return getChangesForGV(SDPAPIUtil.mergeCriteria(crit, new Criteria(appr, 2L, 1).or(new Criteria(appr, null, 0))), siteId);
    }

    /** The approved changes (approval status 2) that meet the criteria, of the site (null: any). */
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws DataAccessException {
        return getChangesForGV(SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn(CD, "APPR_STATUSID"), 2L, 0)), siteId); //NO I18N
    }

    private HashMap<Long, HashMap> getChangesForGV(Criteria crit, Long siteId) throws DataAccessException {
        HashMap<Long, HashMap> changes = new LinkedHashMap<>();
        // A null siteId gives no site filter, and -1 gives changes with no site.
        for (Row row : getChangeRows(SDPAPIUtil.mergeCriteria(crit, getSiteCriteria(siteId)))) {
            HashMap change = new HashMap();
            // Only these six columns are kept for each change, keyed by CHANGEID in query order.
            for (String column : Arrays.asList("TITLE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "CHANGETYPEID", "PRIORITYID", "WFSTATUSID")) { //NO I18N
                change.put(column, row.get(column));
            }
            changes.put((Long) row.get("CHANGEID"), change); //NO I18N
        }
        return changes;
    }

    /**
     * Sets the change's stage and status (the Close stage completes it); a non-login approval key
     * the update came with is used up.
     */
    public void updateStageStatusDetails(String changeId, String authKey, String statusId, String stageId, Long userId) throws Exception {
        // The change must exist. With no row, the set calls below fail before anything is written.
        DataObject dobj = DataAccessUtil.getInstance().get(CD, new Criteria(Column.getColumn(CD, "CHANGEID"), Long.valueOf(changeId), 0)); //NO I18N
        Row row = dobj.getRow(CD);
        row.set("WFSTAGEID", Long.valueOf(stageId)); //NO I18N
        // WFSTAGEID and STAGEID are both set to the same stage.
        row.set("STAGEID", Long.valueOf(stageId)); //NO I18N
        row.set("WFSTATUSID", Long.valueOf(statusId)); //NO I18N
        // Moving into the Close stage stamps COMPLETEDTIME. getUIPermissionsForChange and
        // getChangeCountForTech read that stamp as closed and completed.
        if (Long.valueOf(stageId).equals(ChangeAdminUtil.getInstance().getStageId("Close"))) { //NO I18N
            row.set("COMPLETEDTIME", System.currentTimeMillis()); //NO I18N
        }
        dobj.updateRow(row);
        DataAccessUtil.getInstance().update(dobj);
        // The key is deleted only after the update has gone through, and only the row matching
        // both this change and that key, so other keys stay.
        if (authKey != null) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ChangeNonLoginKeys", "CHANGEID"), Long.valueOf(changeId), 0) //NO I18N
                    .and(new Criteria(Column.getColumn("ChangeNonLoginKeys", "AUTHKEY"), authKey, 0))); //NO I18N
        }
    }

    /** Stores the comments given with a change of the change's status. */
    public void updateStatusComments(String changeId, String stageId, String statusId, String userId, String comments) throws DataAccessException {
        // Each call adds a new row, so the change's earlier comments are kept.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ChangeStatusComments"); //NO I18N
        row.set("CHANGEID", Long.valueOf(changeId)); //NO I18N
        row.set("STAGEID", Long.valueOf(stageId)); //NO I18N
        row.set("STATUSID", Long.valueOf(statusId)); //NO I18N
        // A null user is stored as null. The other ids must be numeric text, or Long.valueOf
        // throws.
        row.set("USERID", userId == null ? null : Long.valueOf(userId)); //NO I18N
        row.set("COMMENTS", comments); //NO I18N
        row.set("COMMENTEDTIME", System.currentTimeMillis()); //NO I18N
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * The changes (of the table alias) the user plays a part in: owner, requester, manager, or
     * holder of one of its roles; with shared, also through a role given to a group of the user.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(Object unused, String tableAlias, Long userId, Boolean shared) throws Exception {
        // This subquery finds the change ids where the user holds a role, or, with shared, where
        // one of the user's groups does.
        SelectQuery mapped = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping")); //NO I18N
        mapped.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "CHANGEID")); //NO I18N
        Criteria byUser = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userId, 0); //NO I18N
        // Groups come from TechAutoAssignUtil.getQueueForTech only when shared is TRUE. A null or
        // empty result leaves the match on the user alone.
        Vector groups = Boolean.TRUE.equals(shared) ? TechAutoAssignUtil.getInstance().getQueueForTech(userId) : null;
        if (groups != null && !groups.isEmpty()) {
            byUser = byUser.or(new Criteria(Column.getColumn("ChangeRoleUserMapping", "GROUPID"), groups.toArray(), 8)); //NO I18N
        }
        mapped.setCriteria(byUser);
        // The columns are taken from tableAlias, so the criteria can be set on a caller's query
        // that names ChangeDetails by another alias.
        return new Criteria(Column.getColumn(tableAlias, "TECHNICIANID"), userId, 0) //NO I18N
                .or(new Criteria(Column.getColumn(tableAlias, "INITIATORID"), userId, 0)) //NO I18N
                .or(new Criteria(Column.getColumn(tableAlias, "CHANGEMANAGERID"), userId, 0)) //NO I18N
                .or(new Criteria(Column.getColumn(tableAlias, "CHANGEID"), new DerivedColumn("CHANGEID", mapped), 8)); //NO I18N
    }

    /** The ids of the changes the user plays a part in (roles shared through groups included). */
    public HashSet getChangeIdsSetAssociatedWithUser(Long userId) throws Exception {
        // Uses ChangeDetails itself as the alias and includes roles held through groups.
        return new HashSet(getChangeIds(getCritieriaForChangeIdsAssociatedWithUser(null, CD, userId, Boolean.TRUE)));
    }

    /**
     * The query of the changes waiting for the user's approval ("unapproved") or approved by the
     * user (any other identifier): their distinct ids.
     */
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userId, String identifier) {
        // The base query uses inner joins, so changes without approvals never appear. The cast
        // holds because the base query is built as a SelectQueryImpl.
        SelectQueryImpl sq = (SelectQueryImpl) ChangeOldUIUtil.getInstance().getChangeToApprovalSql(false);
        // Distinct, because the user can have approvals at several levels of one change, and each
        // change should appear once.
        sq.addSelectColumn(Column.getColumn(CD, "CHANGEID").distinct()); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), "unapproved".equalsIgnoreCase(identifier) ? 1L : 2L, 0))); //NO I18N
        return sq;
    }

    /**
     * The change's downtime schedules, each by id: desc, the deployment's and the downtime's
     * scheduled and actual times (as the user reads dates), patch_version, is_downtime (Yes/No),
     * downtime_type, configuration_items and services.
     */
    public LinkedHashMap getDownTimeDetails(Long changeId, Long userId) throws Exception {
        LinkedHashMap details = new LinkedHashMap();
        DataObject dobj = getDownTimeDO(changeId);
        // An empty result gives an empty map without reading any rows.
        Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("ChangeDownTime"); //NO I18N
        // Each pair is an output key and its ChangeDownTime column, for eight times. Each time is
        // formatted for the user by SDUtil.getDateAsString.
        String[][] times = {{"depSchStart", "DEP_SCHEDULEDSTART"}, {"depSchEnd", "DEP_SCHEDULEDEND"}, {"depActStart", "DEP_ACTUALSTART"}, //NO I18N
            {"depActEnd", "DEP_ACTUALEND"}, {"dowSchStart", "DT_SCHEDULEDSTART"}, {"dowSchEnd", "DT_SCHEDULEDEND"}, {"dowActStart", "DT_ACTUALSTART"}, {"dowActEnd", "DT_ACTUALEND"}}; //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            LinkedHashMap dt = new LinkedHashMap();
            dt.put("desc", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION")); //NO I18N
            for (String[] time : times) {
                dt.put(time[0], SDUtil.getDateAsString(userId, (Long) row.get(time[1]), "-", true)); //NO I18N
            }
            dt.put("patch_version", row.get("PATCH_VERSION") == null ? "" : row.get("PATCH_VERSION")); //NO I18N
            // Only a Boolean TRUE gives Yes; null or false give No.
            dt.put("is_downtime", Boolean.TRUE.equals(row.get("ISDOWNTIME")) ? "Yes" : "No"); //NO I18N
            for (String[] text : new String[][]{{"downtime_type", "DOWNTIME_TYPE"}, {"configuration_items", "CONFIGURATION_ITEMS"}, {"services", "SERVICES"}}) { //NO I18N
                dt.put(text[0], row.get(text[1]) == null ? "" : row.get(text[1]));
            }
            // Entries are keyed by DOWNTIMEID in row order, and null text columns come back as
            // empty strings.
            details.put(row.get("DOWNTIMEID"), dt); //NO I18N
        }
        return details;
    }

    /**
     * The change's row (its owner, requester and manager among its columns) with the requester's
     * AaaUser and SDUser rows and the owner's AaaUser row (as ChangeOwner).
     */
    public DataObject getCmCoCrDO(Long changeId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(CD));
        // Left joins keep the change even when the requester or the owner has no user row.
        sq.addJoin(new Join(CD, "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN)); //NO I18N
        // AaaUser is joined a second time under the alias ChangeOwner, which keeps the owner's row
        // apart from the requester's.
        sq.addJoin(new Join(CD, "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, CD, "ChangeOwner", Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join(CD, "SDUser", new String[]{"INITIATORID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
        // Selecting * from each table and alias puts all of their rows in the result.
        for (String table : new String[]{CD, "AaaUser", "ChangeOwner", "SDUser"}) { //NO I18N
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        sq.setCriteria(new Criteria(Column.getColumn(CD, "CHANGEID"), changeId, 0)); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }

    /** The change's row with its description, services and assets. */
    public DataObject getChangeDetailsTableDO(Long changeId) throws DataAccessException {
        DataObject dobj = getCmCoCrDO(changeId);
        for (String table : new String[]{"ChangeToDescription", "ChangeToService", "ChangeToAsset"}) { //NO I18N
            // The rows of the three link tables are appended to the same DataObject, so callers
            // read everything from one object.
            dobj.append(DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "CHANGEID"), changeId, 0))); //NO I18N
        }
        return dobj;
    }

    /** The change's downtime schedules (ChangeDownTime rows). */
    public DataObject getDownTimeDO(Long changeId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ChangeDownTime", new Criteria(Column.getColumn("ChangeDownTime", "CHANGEID"), changeId, 0)); //NO I18N
    }

    /** The users and groups of the change's roles (ChangeRoleUserMapping rows). */
    public DataObject getChangeRoleUserMappingDO(Long changeId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ChangeRoleUserMapping", new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeId, 0)); //NO I18N
    }

    /** The AaaUser rows of the change's CAB members; with withApprovers, of its approvers too. */
    public DataObject getChangeCABUsersDO(Long changeId, boolean withApprovers) throws Exception {
        SelectQuery cab = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping")); //NO I18N
        cab.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "USERID")); //NO I18N
        cab.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), ChangeAdminUtil.getInstance().getRoleID("CAB"), 0))); //NO I18N
        // USER_ID must be among the CAB members' ids that the subquery returns.
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", cab), 8); //NO I18N
        if (withApprovers) {
            // Approvers come from the inner-joined approval query for this change. They are ORed
            // in, so a user found in either list comes back as a single AaaUser row.
            SelectQuery approvers = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(false);
            approvers.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID")); //NO I18N
            approvers.setCriteria(new Criteria(Column.getColumn(CD, "CHANGEID"), changeId, 0)); //NO I18N
            crit = crit.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("APPROVERID", approvers), 8)); //NO I18N
        }
        return DataAccessUtil.getInstance().get("AaaUser", crit); //NO I18N
    }

    /** Deletes the change's approval-link keys of the users. */
    public void deleteNonLoginKeys(Long changeId, ArrayList userIds) throws DataAccessException {
        // Only the keys of this change that belong to the listed users are removed; all others
        // stay.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ChangeNonLoginKeys", "CHANGEID"), changeId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("ChangeNonLoginKeys", "USERID"), userIds.toArray(), 8))); //NO I18N
    }
}
