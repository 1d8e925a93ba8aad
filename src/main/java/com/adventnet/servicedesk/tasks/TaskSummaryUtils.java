package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.setup.util.StatusUtil;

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
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), StatusUtil.getInstance().getCompletedStatusIDs().toArray(), completed ? 8 : 9); //NO I18N
        if (overdue) {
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
        return criteria == null ? projectTasks : criteria.or(projectTasks);
    }
}
