/*
 * Builds criteria over TaskDetails and counts tasks with them. getPendingCompletedTasksCriteria is
 * the base: it splits tasks by whether their STATUSID is among the completed status ids from
 * StatusUtil. getTaskDataCount and getTaskCntAsJson add that criteria to their own queries, which
 * join a link table (WorkOrderToTaskDetails or ChangeToTaskDetails) to TaskDetails on TASKID. The
 * singleton holds no state.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Counts and criteria of tasks (TaskDetails).
 */
public class TaskSummaryUtils {

    private static final TaskSummaryUtils INSTANCE = new TaskSummaryUtils();

    public static TaskSummaryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The criteria of the completed tasks (completed: a status that is not pending) or of the
     * pending ones; with overdue only those whose scheduled end (SCHEDULEDENDTIME) has passed.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean overdue) throws DataAccessException {
        // The completed status ids are read again on each call, so a changed status list applies
        // to the next criteria built. Completed and pending use the same id list with opposite
        // comparisons.
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), StatusUtil.getInstance().getCompletedStatusIDs().toArray(), completed ? 8 : 9); //NO I18N
        if (overdue) {
            // The current time is read once, here. A criteria that is kept and run later still
            // compares against this moment.
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), 0L, 5)) //NO I18N
                    .and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), System.currentTimeMillis(), 7)); //NO I18N
        }
        return crit;
    }

    /**
     * The criteria widened to the tasks of projects and their milestones, for a user who may see
     * projects; the list entity does not change it.
     */
    public Criteria getProjectScopeCriteria(Criteria criteria, String entity) {
        Criteria projectTasks = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[] {"project", "milestone"}, 8); //NO I18N
        // With no criteria, the project-task criteria is returned alone. Otherwise it is or-ed in,
        // so project and milestone tasks are added to the caller's set and never filter it down.
        return criteria == null ? projectTasks : criteria.or(projectTasks);
    }

    /**
     * For each record of the module (request or change) among the ids, the number of its
     * completed tasks (completed) or of its pending ones; records without such tasks are left out.
     */
    public HashMap getTaskDataCount(ArrayList ids, String module, boolean completed) throws Exception {
        // Any module other than change, null included, falls back to the request link,
        // WorkOrderToTaskDetails keyed by WORKORDERID.
        String[] link = "change".equalsIgnoreCase(module) ? new String[]{"ChangeToTaskDetails", "CHANGEID"} : new String[]{"WorkOrderToTaskDetails", "WORKORDERID"}; //NO I18N
        HashMap counts = new HashMap();
        // Returning early means no query is built from an empty id array.
        if (ids.isEmpty()) {
            return counts;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(link[0]));
        sq.addJoin(new Join(link[0], "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn(link[0], "*"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn(link[0], link[1]), ids.toArray(), 8).and(getPendingCompletedTasksCriteria(completed, false)));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // An empty result gives an empty iterator instead of asking for rows of a table the
        // DataObject lacks. Each link row adds 1 to its record's Long count, keyed by the link
        // column's value, so a record with three matching tasks maps to 3L.
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows(link[0]); it.hasNext();) {
            counts.merge(((Row) it.next()).get(link[1]), 1L, (a, b) -> (Long) a + (Long) b);
        }
        return counts;
    }

    /** The module's record's tasks not trashed: {completedTasks, allTasks}. Only requests have tasks linked here. */
    public JSONObject getTaskCntAsJson(Long entityId, String module) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails")); //NO I18N
        sq.addSelectColumn(Column.getColumn("TaskDetails", "*")); //NO I18N
        sq.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] {"TASKID"}, new String[] {"TASKID"}, Join.INNER_JOIN)); //NO I18N
        // Only the request module uses the given id. Any other module looks up WORKORDERID -1
        // instead.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), "request".equals(module) ? entityId : -1L, 0) //NO I18N
                .and(new Criteria(Column.getColumn("TaskDetails", "DELETEDTIME"), null, 0)); //NO I18N
        sq.setCriteria(crit);
        // The same query runs twice: first for all tasks that are not trashed, then with the
        // completed criteria added. The two figures come from separate reads.
        int all = DataAccessUtil.getInstance().get(sq).size("TaskDetails"); //NO I18N
        sq.setCriteria(crit.and(getPendingCompletedTasksCriteria(true, false)));
        return new JSONObject().put("completedTasks", DataAccessUtil.getInstance().get(sq).size("TaskDetails")).put("allTasks", all); //NO I18N
    }
}
