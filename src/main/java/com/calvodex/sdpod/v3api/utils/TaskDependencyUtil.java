/*
 * Copies the dependency links between a request template's task templates onto the records copied
 * from them. replicateTaskDependencies reads the Temp_TaskDependencies rows of the source template
 * and translates both ends of each link through the caller's map from mapping id to new id. The
 * translated rows are written into depTable in one add call, and any exception is logged with the
 * module and template id and turned into false.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The dependencies between tasks (Task_Dependencies: the task CHILD_TASKID waits for the task
 * TASKID) and between the task templates of a request template (Temp_TaskDependencies: by the
 * mapping ids of RequestTaskTemplate, CHILD_MAPPINGID waits for MAPPINGID).
 */
public class TaskDependencyUtil {

    private static final Logger LOGGER = Logger.getLogger(TaskDependencyUtil.class.getName());

    private static final TaskDependencyUtil INSTANCE = new TaskDependencyUtil();

    public static TaskDependencyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the dependencies between the task templates of the request template to the records
     * they were copied to: with depTable Task_Dependencies between the tasks created from them
     * (mapping id to task id), with Temp_TaskDependencies between the mappings of the request
     * template of entityId (mapping id to new mapping id). A dependency whose two ends are not
     * both in the map is left out; keys that are not mapping ids are ignored. Returns whether
     * the copy succeeded (a failure is logged).
     *
     * @param module the module of the template (only "request" templates have dependencies)
     * @param userId the user making the copy (not recorded)
     */
    public Boolean replicateTaskDependencies(Map mappingIdToRecord, String module, Long templateId, Long entityId, Long userId, String depTable) {
        try {
            // The template's links are read from the database, matching TEMPLATEID equal to
            // templateId.
            DataObject deps = DataAccessUtil.getInstance().get("Temp_TaskDependencies", new Criteria(Column.getColumn("Temp_TaskDependencies", "TEMPLATEID"), templateId, 0)); //NO I18N
            // Rows gather in one new data object so they are written together, and nothing is
            // written if the loop throws.
            DataObject copies = DataAccessUtil.getInstance().constructDataObject();
            // An empty result is given an empty iterator instead of being asked for rows.
            for (Iterator it = deps.isEmpty() ? new ArrayList().iterator() : deps.getRows("Temp_TaskDependencies"); it.hasNext();) { //NO I18N
                Row dep = (Row) it.next();
                Object parent = mappingIdToRecord.get(dep.get("MAPPINGID")); //NO I18N
                Object child = mappingIdToRecord.get(dep.get("CHILD_MAPPINGID")); //NO I18N
                if (parent == null || child == null) {
                    continue;
                }
                // Example: with the map m1 to t1 and m2 to t2, the link m1 to m2 becomes a
                // Task_Dependencies row with TASKID t1 and CHILD_TASKID t2; any depTable other
                // than Task_Dependencies gets the Temp_TaskDependencies layout, with TEMPLATEID
                // set to entityId.
                Row copy = new Row(depTable);
                if ("Task_Dependencies".equals(depTable)) { //NO I18N
                    copy.set("TASKID", parent); //NO I18N
                    copy.set("CHILD_TASKID", child); //NO I18N
                } else {
                    copy.set("TEMPLATEID", entityId); //NO I18N
                    copy.set("MAPPINGID", parent); //NO I18N
                    copy.set("CHILD_MAPPINGID", child); //NO I18N
                }
                copies.addRow(copy);
            }
            // No add call is made when no link survived, and the result is still true.
            if (!copies.isEmpty()) {
                DataAccessUtil.getInstance().add(copies);
            }
            return true;
        } catch (Exception ex) {
            // module and templateId are used only in this message.
            LOGGER.log(Level.SEVERE, "Cannot copy the task dependencies of the " + module + " template " + templateId, ex); //NO I18N
            return false;
        }
    }
}
