/*
 * Works on TaskDetails rows across modules: it finds a module's task entity by scanning the
 * registered entities, builds the module-scoped task query that other lookups extend, and derives
 * the history name, column keys and effort diff of task changes. checkAssignOrPickup yields names
 * such as pickup that transformOperationNameForHistory appends after UPDATE_. Ordering, starting
 * and filter trimming act on the request input or on TaskDetails directly. The only shared state
 * is the singleton and the HISTORY_KEYS map, which is filled once and then only read.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tasks of the modules (TaskDetails rows; MODULE names the module, "general" for a task of
 * no module) and their operations.
 */
public class TaskUtil {

    private static final TaskUtil INSTANCE = new TaskUtil();

    /** The history keys of the task columns whose key is not the column's name. */
    private static final Map<String, String> HISTORY_KEYS = new HashMap<>();

    static {
        // HISTORY_KEYS is filled only here and read only by getTaskAttributeToKey; a column absent
        // from it falls back to its capitalized name.
        HISTORY_KEYS.put("PER_OF_COMPLETION", "PerOfCompletion"); //NO I18N
        HISTORY_KEYS.put("SCHEDULEDENDTIME", "SchedEndTime"); //NO I18N
        HISTORY_KEYS.put("SCHEDULEDSTARTTIME", "SchedStartTime"); //NO I18N
        HISTORY_KEYS.put("ADDTIONAL_COST", "AdditionalCost"); //NO I18N
        HISTORY_KEYS.put("PRIORITYID", "Priority"); //NO I18N
        HISTORY_KEYS.put("TASKTYPEID", "TaskType"); //NO I18N
        HISTORY_KEYS.put("MARKEDTECHNICIAN", "Marked Technician"); //NO I18N
        HISTORY_KEYS.put("MARKEDGROUP", "Marked Group"); //NO I18N
    }

    public static TaskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The task entity reached under the module (its parent), or null.
     */
    private static Entity getModuleTaskEntity(String module) {
        // Returns the first entity, in Entity.getEntities order, whose parent is the module and
        // that descends from base_task.
        Entity base = Entity.getByName("base_task"); //NO I18N
        for (Entity entity : Entity.getEntities()) {
            if (module.equals(entity.getParentName()) && entity.isDescendantOf(base)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The query of the tasks of the module's record (no select columns): TaskDetails of the
     * module joined to the table that links them to the record (the task field named after the
     * module), for the record's id; for "general" the tasks of no module. Null for a module
     * without tasks.
     */
    public SelectQueryImpl getTaskModuleBaseSQL(Long entityId, String module) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskDetails")); //NO I18N
        // The MODULE criterion is kept in every case; for general it is the only filter and no
        // join is added.
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, 0); //NO I18N
        if (!"general".equals(module)) { //NO I18N
            Entity taskEntity = getModuleTaskEntity(module);
            // The link field is the field of the module's task entity that is named after the
            // module; its table is joined and its column holds the record id. No entity or no such
            // field ends in null.
            Field link = taskEntity == null ? null : taskEntity.getFieldByName(module);
            if (link == null) {
                return null;
            }
            sq.addJoin(new Join("TaskDetails", link.getTableName(), new String[] {"TASKID"}, new String[] {"TASKID"}, Join.INNER_JOIN)); //NO I18N
            crit = crit.and(new Criteria(Column.getColumn(link.getTableName(), link.getColumnName()), entityId, 0));
        }
        sq.setCriteria(crit);
        return sq;
    }

    /**
     * The ids of the tasks of the module's record that wait for no other task.
     */
    public ArrayList<Long> getAllNonDependentModuleTaskIds(Long entityId, String module) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        // A null query means the module has no tasks, so the empty list returns without a database
        // call.
        SelectQueryImpl sq = getTaskModuleBaseSQL(entityId, module);
        if (sq == null) {
            return ids;
        }
        SelectQuery children = new SelectQueryImpl(Table.getTable("Task_Dependencies")); //NO I18N
        children.addSelectColumn(Column.getColumn("Task_Dependencies", "CHILD_TASKID")); //NO I18N
        // The Task_Dependencies subquery yields every CHILD_TASKID; TASKID is compared against
        // that set with operator 9, ANDed onto the base criteria so the module and record filters
        // still hold.
        sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("CHILD_TASKID", children), 9))); //NO I18N
        sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID")); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("TaskDetails"); it.hasNext();) { //NO I18N
            ids.add((Long) ((Row) it.next()).get("TASKID")); //NO I18N
        }
        return ids;
    }

    /**
     * Whether an operation is left out of the task's history: an edit that changed no column.
     */
    public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws Exception {
        // Only an edit with both snapshots can be skipped; every other case keeps its history.
        if (!"edit".equals(operation) || olddo == null || newdo == null) { //NO I18N
            return false;
        }
        for (String table : newdo.getTableNames()) {
            for (Iterator it = newdo.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                // Each new row is checked against the row olddo.getRow returns for the same table,
                // not against one matched by key; a table missing from olddo counts as a change.
                Row old = olddo.getRow(table);
                for (String column : row.getColumns()) {
                    // Values are compared as String.valueOf text, so two nulls match and a Long 5
                    // equals an Integer 5; the first differing column ends the scan.
                    if (old == null || !Objects.equals(String.valueOf(row.get(column)), String.valueOf(old.get(column)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A missing bean, a field that is not an object, or an object without id all give null, which
     * checkAssignOrPickup treats as no owner.
     */
    private static Long refId(EntityBeanObject bean, String field) {
        JSONObject ref = bean == null ? null : bean.optJSONObject(field);
        return ref == null || !ref.has("id") ? null : ref.getLong("id"); //NO I18N
    }

    /**
     * The name of an edit for the history: an edit (or assign) that changes the owner is a
     * "pickup" when the owner is now the current user, an "unassign" when there is none, else an
     * "assign"; a "mark" that makes the current user the marked owner is a "markown", one that
     * clears it an "unmark". Any other operation keeps its name.
     */
    public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject dobj) {
        // mark compares marked_owner, while edit and assign compare owner; any other operation, or
        // a missing bean, keeps its name.
        String field = "mark".equals(operation) ? "marked_owner" : ("edit".equals(operation) || "assign".equals(operation) ? "owner" : null); //NO I18N
        if (field == null || newBean == null || oldBean == null) {
            return operation;
        }
        Long before = refId(oldBean, field);
        Long after = refId(newBean, field);
        if (Objects.equals(before, after)) {
            return operation;
        }
        // Example: owner 5 becoming 7 while user 7 is logged in gives pickup, 5 becoming 9 gives
        // assign, and 5 becoming none gives unassign.
        boolean self = after != null && after.equals(APIContext.getLoggedInUserId());
        if ("owner".equals(field)) { //NO I18N
            return after == null ? "unassign" : (self ? "pickup" : "assign"); //NO I18N
        }
        return after == null ? "unmark" : (self ? "markown" : "mark"); //NO I18N
    }

    /**
     * The stored history name of a task operation: "ADD_", "DELETE_" or "UPDATE_" (followed by
     * the operation for any other than add, edit and delete), then the module the task belongs
     * to: the last entity of the map that is not a task, else "general". For example "pickup" of a
     * request's task gives "UPDATE_pickuprequest"; the caller appends "task".
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        String prefix;
        // operation must not be null, since a switch on a null String throws NullPointerException.
        switch (operation) {
            case "add": //NO I18N
                prefix = "ADD_"; //NO I18N
                break;
            case "delete": //NO I18N
                prefix = "DELETE_"; //NO I18N
                break;
            case "edit": //NO I18N
                prefix = "UPDATE_"; //NO I18N
                break;
            default:
                // No separator is added, so pickup becomes UPDATE_pickup before the module is
                // appended.
                prefix = "UPDATE_" + operation; //NO I18N
        }
        String module = "general"; //NO I18N
        Entity base = Entity.getByName("base_task"); //NO I18N
        // Every key that names a known entity outside the task hierarchy overwrites module, so the
        // last such key in the map's iteration order wins; unknown names and task entities are
        // skipped.
        for (String name : entityIDMap.keySet()) {
            Entity entity = Entity.getByName(name);
            if (entity != null && !entity.isDescendantOf(base)) {
                module = name;
            }
        }
        return prefix + module;
    }

    /**
     * The history key of a task column: a fixed key for some (PRIORITYID is "Priority"), else
     * the column's name with only its first letter capital (TITLE is "Title").
     */
    public String getTaskAttributeToKey(String column) {
        String key = HISTORY_KEYS.get(column);
        // Example: SCHEDULEDENDTIME gives SchedEndTime from the map, and STATUS gives Status. An
        // empty column throws from substring(0, 1).
        return key != null ? key : column.substring(0, 1) + column.substring(1).toLowerCase();
    }

    /**
     * Starts the tasks of the ids: a task not started yet gets the current time as its actual
     * start time.
     */
    public void triggerTask(APIRequest apiRequest, Long[] ids) throws Exception {
        if (ids == null || ids.length == 0) {
            return;
        }
        // Requiring a null ACTUALSTARTTIME leaves tasks that already started out of the fetch, so
        // calling again never moves their start time; an empty fetch returns before any write.
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), ids, 8) //NO I18N
                .and(new Criteria(Column.getColumn("TaskDetails", "ACTUALSTARTTIME"), null, 0)); //NO I18N
        DataObject tasks = DataAccessUtil.getInstance().get("TaskDetails", crit); //NO I18N
        if (tasks.isEmpty()) {
            return;
        }
        // The time is read once and written through one update call.
        tasks.set("TaskDetails", "ACTUALSTARTTIME", System.currentTimeMillis()); //NO I18N
        DataAccessUtil.getInstance().update(tasks);
    }

    /**
     * Orders the tasks of the parent record as the input's "tasks" list gives them (ids, or
     * records with an id), numbering them from 1 (TaskIndexUtils); the result lists the tasks
     * with their new index. No list fails with 4012; a list that names a task the record does
     * not have fails with 4001.
     */
    public APIResult organizeTask(APIRequest apiRequest) throws Exception {
        // optJSONArray gives null both for a missing key and for a non-array value, and both fail
        // with 4012.
        JSONArray order = apiRequest.inputData.getInputJSON().optJSONArray("tasks"); //NO I18N
        if (order == null) {
            throw new SDPAPIException(4012, "tasks"); //NO I18N
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) {
            Object item = order.get(i);
            // 12 and {"id": 12} both become the string 12; an object without id throws from
            // JSONObject.get.
            ids.add(String.valueOf(item instanceof JSONObject ? ((JSONObject) item).get("id") : item)); //NO I18N
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        try {
            // The ids are passed comma-joined, for example 12,15,9, with the parent record's id
            // and entity name; navigationInfo and its parent must be present, since they are used
            // without a check.
            TaskIndexUtils.getInstance().reorderTasksTODB(String.join(",", ids), navigationInfo.getParentId(), navigationInfo.getParentEntity().getName()); //NO I18N
        } catch (NumberFormatException ex) {
            throw new SDPAPIException(4001, "tasks"); //NO I18N
        } catch (SDPAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SDPAPIException(ex.getMessage(), 4001, "tasks"); //NO I18N
        }
        // The result follows the input order and is not read back: input 12, 15, 9 gives 12 at
        // index 1, 15 at 2 and 9 at 3.
        JSONObject[] tasks = new JSONObject[ids.size()];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new JSONObject().put("id", Long.valueOf(ids.get(i))).put("index", i + 1); //NO I18N
        }
        return APIResult.of(apiRequest, apiRequest.entity.getName(), tasks);
    }

    /**
     * The modules a task may belong to: "general" and each module whose records have tasks, as
     * {name, display_name}.
     */
    public JSONObject[] getAllowedModules() {
        List<JSONObject> modules = new ArrayList<>();
        modules.add(new JSONObject().put("name", "general").put("display_name", "General")); //NO I18N
        Entity base = Entity.getByName("base_task"); //NO I18N
        for (Entity entity : Entity.getEntities()) {
            // Each task entity with a parent adds that parent, in Entity.getEntities order, after
            // the fixed general entry.
            if (entity.getParentName() != null && entity.isDescendantOf(base)) {
                Entity module = Entity.getByName(entity.getParentName());
                modules.add(new JSONObject().put("name", module.getName()).put("display_name", module.getDisplayValue())); //NO I18N
            }
        }
        return modules.toArray(new JSONObject[0]);
    }

    /**
     * Adds up the first TaskDetails row's estimate in minutes, with a day as 1440 and an hour as
     * 60: 1 day, 2 hours and 30 minutes give 1590. The result is null when the object or row is
     * missing or all three columns are null; one non-null column is enough for a number.
     */
    private static Long effort(DataObject dobj) throws Exception {
        Row row = dobj == null ? null : dobj.getRow("TaskDetails"); //NO I18N
        if (row == null) {
            return null;
        }
        long minutes = 0;
        boolean any = false;
        String[] columns = {"ESTIMATEDDAYS", "ESTIMATEDHOURS", "ESTIMATEDMINUTES"}; //NO I18N
        long[] factors = {1440, 60, 1};
        for (int i = 0; i < columns.length; i++) {
            Object value = row.get(columns[i]);
            if (value != null) {
                minutes += ((Number) value).longValue() * factors[i];
                any = true;
            }
        }
        return any ? minutes : null;
    }

    /**
     * The change of the task's estimated effort (in minutes, from its days, hours and minutes) as
     * the history field EstimatedEffort, or null when it did not change.
     */
    public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws Exception {
        Long before = effort(olddo);
        Long after = effort(newdo);
        // Either snapshot missing gives no diff, and equal totals give none even when they are
        // split differently, for example 1 hour against 60 minutes.
        return olddo == null || newdo == null || Objects.equals(before, after) ? null : new FieldDiff("EstimatedEffort", before, after); //NO I18N
    }

    /**
     * The filter's search criteria without the conditions on the group fields (group and
     * marked_group), for a module whose tasks have no group. Any other filter is kept.
     */
    public Object removeGroupCritInFilter(Object filter, String module) {
        // Any filter that is not a JSONArray, including null, comes back unchanged.
        if (!(filter instanceof JSONArray)) {
            return filter;
        }
        JSONArray kept = new JSONArray();
        for (Object item : (JSONArray) filter) {
            // Non-object entries get an empty field name and are kept, and only top-level entries
            // are checked, so conditions nested in a kept entry stay. The entries dropped are
            // group, marked_group and their subfields such as group.name.
            String field = item instanceof JSONObject ? ((JSONObject) item).optString("field") : ""; //NO I18N
            if (!field.equals("group") && !field.startsWith("group.") && !field.equals("marked_group") && !field.startsWith("marked_group.")) { //NO I18N
                kept.put(item);
            }
        }
        return kept;
    }
}
