/*
 * Works out which dependent tasks may be notified once a task is done, and which
 * overdue-notification types are switched on. getNotifyDependsDO loads an entity's tasks, with
 * their dependency rows, into one DataObject. getDependentsToNotify then works only on that
 * in-memory DataObject. It finds the task's children, maps each child to all of its parents, and
 * collects the parents still pending. It drops the task itself from that pending set and keeps the
 * children whose parents include none of the rest.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class TaskNotifyUtil {

    private static final Logger LOGGER = Logger.getLogger(TaskNotifyUtil.class.getName());

    private static TaskNotifyUtil taskNotifyUtil = null;

    /**
     * Lazy singleton; synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized TaskNotifyUtil getInstance() {

        if (taskNotifyUtil == null) {
            taskNotifyUtil = new TaskNotifyUtil();
        }
        return taskNotifyUtil;
    }

    /**
     * Fetches the tasks of the associated entity together with their dependencies
     * @param module
     * @param assocEnitity
     * @return
     * @throws Exception
     */
    public DataObject getNotifyDependsDO(String module, Long assocEnitity ) throws Exception {

        SelectQuery sql = TaskUtil.getInstance().getTaskModuleBaseSQL(assocEnitity, module);

        // Task_Dependencies.TASKID holds the parent and CHILD_TASKID the child, so this join
        // brings in only the dependency rows whose parent is one of this entity's tasks.
        sql.addJoin(new Join("TaskDetails","Task_Dependencies",new String[]{"TASKID"},new String[]{"TASKID"},1));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));

        // Status and dependency columns are loaded here because the helpers below filter this
        // DataObject in memory instead of querying again.
        sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Returns the dependents of the task whose other parents are all closed
     * @param dob
     * @param taskID
     * @return
     * @throws Exception
     */
    public ArrayList getDependentsToNotify(DataObject dob, long taskID) throws Exception {

        // Order matters: the parent map and pending set are both built for exactly these children,
        // and getCanNotifyDependents looks up each child in the map.
        ArrayList dependList = getTaskDependentsList(dob, taskID);
        HashMap dependParentMap = getDependentsParentMap(dob, dependList);
        ArrayList unClosedParents = getPendingParents(dob, dependList);

        // The task being processed is taken out of the pending set so that it never blocks its own
        // dependents, whatever status its row carries in dob; Long.valueOf picks remove(Object)
        // rather than the index overload.
        if (unClosedParents.contains(taskID)) {
            unClosedParents.remove(Long.valueOf(taskID));
        }

        ArrayList canNotifyList = getCanNotifyDependents(dependList, dependParentMap, unClosedParents);
        return canNotifyList;
    }

    /**
     * Returns the dependents that have none of the unclosed parents
     * @param dependList
     * @param dependParentMap
     * @param unClosedParents
     * @return
     * @throws Exception
     */
    public ArrayList getCanNotifyDependents(ArrayList dependList, HashMap dependParentMap, ArrayList unClosedParents) throws Exception {

        ArrayList canNotifyList = new ArrayList();

        Iterator itr = dependList.iterator();
        while (itr.hasNext()) {

            Object key = itr.next();
            ArrayList parents = (ArrayList) dependParentMap.get(key);
            // removeAll returns true only if some parent was pending, and it also strips those
            // parents from the list held in dependParentMap. For example, child C with parents [A,
            // B] and pending [B] is skipped, while parents [A] with pending [B] lets C through; a
            // child with no parents is always kept.
            if( !parents.removeAll(unClosedParents) ) {
                canNotifyList.add(key);
            }
        }
        return canNotifyList;
    }

    /**
     * Returns the parents of the given dependents that are still pending
     * @param dob
     * @param dependList
     * @return
     * @throws Exception
     */
    public ArrayList getPendingParents(DataObject dob, ArrayList dependList) throws Exception {

        ArrayList allParent = new ArrayList();
        Criteria crit = null;

        // A parent shared by several children is added once per child, so allParent may hold
        // duplicates; the IN criterion below treats them as one.
        crit =  new Criteria(Column.getColumn("Task_Dependencies","CHILD_TASKID"), dependList.toArray(), QueryConstants.IN);

        Iterator itr = dob.getRows("Task_Dependencies", crit);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            allParent.add(row.get("TASKID"));
        }

        crit =  new Criteria(Column.getColumn("TaskDetails","TASKID"), allParent.toArray(), QueryConstants.IN);	
        // Only parent rows that also match TaskSummaryUtils' criterion for (false, false) are
        // counted as unclosed.
        crit = crit.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false));

        itr = dob.getRows("TaskDetails", crit);

        ArrayList unClosedParents = new ArrayList();
        while( itr.hasNext() ) {
            Row row = (Row)itr.next();
            unClosedParents.add(row.get("TASKID"));
        }
        return unClosedParents;
    }

    /**
     * Maps each dependent to the list of its parent tasks
     * @param dob
     * @param dependList
     * @return
     * @throws Exception
     */
    public HashMap getDependentsParentMap(DataObject dob, ArrayList dependList) throws Exception {

        HashMap dependParentMap = new HashMap();
        Criteria crit = null;

        for (int i = 0; i < dependList.size(); i++) {

            // Each dependent is filtered separately, so a child with no parent rows still gets an
            // entry, mapped to an empty list.
            crit =  new Criteria(Column.getColumn("Task_Dependencies","CHILD_TASKID"), dependList.get(i), QueryConstants.EQUAL);
            Iterator itr = dob.getRows("Task_Dependencies", crit);
            ArrayList tempList = new ArrayList();

            while( itr.hasNext() ) {
                Row row = (Row)itr.next();
                tempList.add(row.get("TASKID"));
            }
            dependParentMap.put(dependList.get(i),tempList);
        }
        return dependParentMap;
    }

    /**
     * Returns the child tasks that depend on the given task
     * @param dob
     * @param taskid
     * @return
     * @throws Exception
     */
    public ArrayList getTaskDependentsList(DataObject dob, Long taskid) throws Exception {

        // Matching on the parent column lists every child that waits on this task, one entry per
        // dependency row.
        Criteria crit = new Criteria(Column.getColumn("Task_Dependencies","TASKID"), taskid, QueryConstants.EQUAL);
        Iterator itr = dob.getRows("Task_Dependencies", crit);
        ArrayList dependList = new ArrayList();

        while( itr.hasNext() ) {
            Row row = (Row)itr.next();
            dependList.add(row.get("CHILD_TASKID"));
        }
        return dependList;
    }

    /**
     * Returns notify types that need to be considered for tasks Escalation
     * @return
     * @throws Exception
     */
    public ArrayList getTaskEscalationNotifyTypes() throws Exception {

        ArrayList notifyTypes = new ArrayList();
        Boolean taskOwnerNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifyOwner_TasksOverdue");
        Boolean entityOwnerNotify = NotificationUtil.getInstance().isNotificationEnabled("NotifyAssocEntity_TasksOverdue");

        // The owner type comes before the associated-entity type; the list is empty when neither
        // notification is enabled.
        if(taskOwnerNotify)
            notifyTypes.add("NotifyOwner_TasksOverdue");

        if(entityOwnerNotify)
            notifyTypes.add("NotifyAssocEntity_TasksOverdue");

        return notifyTypes;
    }
}
