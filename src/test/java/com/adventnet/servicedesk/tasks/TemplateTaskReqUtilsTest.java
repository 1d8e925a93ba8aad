/*
 * Checks TemplateTaskReqUtils against seed template 2 and request 1. It covers creating request
 * tasks from template tasks and removing deselected ones, copying template tasks with their
 * properties and dependency, keeping the chosen template tasks of a scheduled request, and
 * building field and resource maps. Dependency rows link the template tasks, so creating them also
 * creates a task dependency and decides which task starts. Changes to seed rows are undone in
 * finally blocks because the other test classes read the same template and request.
 */
package com.adventnet.servicedesk.tasks;

import static com.calvodex.servicedesk.server.TestServer.add;
import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.row;
import static com.calvodex.servicedesk.server.TestServer.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The template tasks of a request template (seed template 2) put on request 1. */
class TemplateTaskReqUtilsTest {

    @BeforeAll
    static void open() throws Exception {
        Database.open();
    }

    /**
     * Finds the WO_Template_Tasks row for one request and one template task. It returns null when
     * there is none, which is how the deselect step is checked.
     */
    private static Row templateTask(long request, long templateTaskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), request, 0)
                .and(new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), templateTaskId, 0));
        return DataAccess.get("WO_Template_Tasks", crit).getRow("WO_Template_Tasks");
    }

    @Test
    void tasksOfTheTemplateAreCreatedStartedWithTheirDependencyThenDeselectedOnesDeleted() throws Exception {
        // TRIGGERTASKONCREATE is switched on for template 2 only during this test, and the finally
        // block turns it off again. The copy test below relies on template 2 not starting tasks.
        DataObject template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 2L, 0));
        Row row = template.getRow("RequestTemplate_List");
        row.set("TRIGGERTASKONCREATE", Boolean.TRUE);
        template.updateRow(row);
        DataAccess.update(template);
        try {
            createThenDeselect();
        } finally {
            row.set("TRIGGERTASKONCREATE", Boolean.FALSE);
            template.updateRow(row);
            DataAccess.update(template);
        }
    }

    private void createThenDeselect() throws Exception {
        TemplateTaskReqUtils util = TemplateTaskReqUtils.getInstance();
        // Every template task of template 2 is requested for request 1, and the call must report
        // success.
        assertEquals("success", util.createReq_TempTaskToRequest("1", new ArrayList<>(Arrays.asList(util.getTemplateTasksAsString("2"))), 2L));
        Long parent = (Long) templateTask(1, 1).get("TASKID");
        Long child = (Long) templateTask(1, 2).get("TASKID");
        Row created = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, 0)).getRow("TaskDetails");
        assertEquals("Check the paper tray", created.get("TITLE"));
        Criteria dependency = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), parent, 0)
                .and(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), child, 0));
        assertEquals(1, DataAccess.get("Task_Dependencies", dependency).size("Task_Dependencies"));
        // The parent gets an actual start time. The child depends on the parent, so it stays
        // unstarted.
        assertNotNull(created.get("ACTUALSTARTTIME"));
        assertNull(DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), child, 0)).getRow("TaskDetails").get("ACTUALSTARTTIME"));

        // A row for request 2 with the same template task checks that deselecting works per
        // request and does not touch other requests.
        TestServer.add(row("WO_Template_Tasks", "WORKORDERID", 2L, "WO_TEMPLATEID", 2L, "TEMPLATE_TASKID", 2L));
        // Calling again with only template task 1 selected removes the mapping of template task 2
        // for request 1, together with its task. Task 1 and request 2's row stay.
        util.createReq_TempTaskToRequest("1", new ArrayList<>(Arrays.asList(1L)), 2L);
        assertNull(templateTask(1, 2));
        assertNotNull(templateTask(2, 2));
        assertEquals(0, DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), child, 0)).size("TaskDetails"));
        assertNotNull(templateTask(1, 1));
    }

    @Test
    void copiedTemplateTasksKeepTheirPropertiesAndDependency() throws Exception {
        Long copy = (Long) add(row("RequestTemplate_List", "TEMPLATENAME", "Printer problem (copy)")).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        // Properties are stored under mapping id 1, for field 23 and column alias 1. The copy must
        // duplicate them under the new mapping.
        add(row("Task_ReqDefaultProps", "ID", 1L, "FIELD_ID", 23L), row("Task_ReqCustomProps", "ID", 1L, "COLUMNALIASESID", 1L));
        try {
            TemplateTaskReqUtils.getInstance().copyTemplateTasks(2L, copy);
        } finally {
            // The fixture rows are removed before the assertions. The copies have their own
            // generated mapping id, so they survive this delete.
            exec("DELETE FROM Task_ReqDefaultProps WHERE ID = 1");
            exec("DELETE FROM Task_ReqCustomProps WHERE ID = 1");
        }
        // The new template's mapping for template task 1. Its properties and its dependency are
        // all looked up by this id.
        Object mapping = exec("SELECT MAPPINGID FROM RequestTaskTemplate WHERE REQTEMPLATEID = ? AND TEMPLATEID = 1", copy);
        assertEquals(List.of(23L), values("SELECT FIELD_ID FROM Task_ReqDefaultProps WHERE ID = ?", mapping));
        assertEquals(List.of(1L), values("SELECT COLUMNALIASESID FROM Task_ReqCustomProps WHERE ID = ?", mapping));
        assertEquals(List.of(mapping), values("SELECT MAPPINGID FROM Temp_TaskDependencies WHERE TEMPLATEID = ?", copy));
    }

    @Test
    void copyingATemplateThatStartsItsTasksStartsNoTaskOfARequest() throws Exception {
        // A source template that starts its tasks. Copying from it into template 1 must not start
        // any task already on request 1, so the started count before and after must match.
        Long source = (Long) add(row("RequestTemplate_List", "TEMPLATENAME", "Starts its tasks", "TRIGGERTASKONCREATE", true)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        String started = "SELECT COUNT(*) FROM TaskDetails t JOIN WorkOrderToTaskDetails w ON w.TASKID = t.TASKID WHERE w.WORKORDERID = 1 AND t.ACTUALSTARTTIME IS NOT NULL";
        Object before = exec(started);
        try {
            TemplateTaskReqUtils.getInstance().copyTemplateTasks(source, 1L);
        } finally {
            exec("DELETE FROM RequestTemplate_List WHERE TEMPLATEID = ?", source);
        }
        assertEquals(before, exec(started));
    }

    @Test
    void scheduledRequestKeepsTheChosenTemplateTasksInTheirOrder() throws Exception {
        TemplateTaskReqUtils util = TemplateTaskReqUtils.getInstance();
        // The ids are passed as 2 then 1 but read back as 1 then 2. The second call leaves only
        // template task 2, so each mapping call replaces the earlier selection.
        util.mapReqTempTaskToSRequest(7L, new Object[] {2L, 1L});
        assertEquals(List.of(1L, 2L), util.getSelectedScheduleRequestTasks(7L, 2L));
        util.mapReqTempTaskToSRequest(7L, new Object[] {2L});
        assertEquals(List.of(2L), util.getSelectedScheduleRequestTasks(7L, 2L));
    }

    @Test
    void fieldMapsOfTheTemplateForTaskProperties() throws Exception {
        TemplateTaskReqUtils util = TemplateTaskReqUtils.getInstance();
        // Maps system field names of template 2 to field ids, for example attachments to 23 and
        // priority to 5.
        Map fields = util.getSystemFieldsMap(2L);
        assertEquals(23L, fields.get("attachments"));
        assertEquals(5L, fields.get("priority"));
        // The catalog template is marked deleted and inactive, yet the resource and
        // additional-field maps must still be built for it.
        Long catalog = (Long) add(row("RequestTemplate_List", "TEMPLATENAME", "Laptop", "IS_CATALOG_TEMPLATE", true, "ISDELETED", true, "STATUS", "INACTIVE"))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
        Row resource = row("CatalogResource");
        // The mapping and question rows take the resource's UID before the insert, so all of them
        // point at the generated resource id.
        add(resource, row("ResourceTemplateMapping", "TEMPLATEID", catalog, "RESOURCEID", resource.get("UID")),
                row("Resource_Question", "CATRESID", resource.get("UID"), "QUESTIONID", 1L), row("Resource_Question", "CATRESID", resource.get("UID"), "QUESTIONID", 2L));
        // Each resource id maps to its question ids in ascending order.
        assertEquals(Map.of(resource.get("UID"), List.of(1L, 2L)), util.getResourceMap(catalog));
        assertEquals(Map.of(1L, "udf_singleline_1", 2L, "udf_datetime_2"), util.getUdfFieldsMap(catalog));
    }

    /** The additional fields of a seed template's form are keyed by their alias ids. */
    @Test
    void additionalFieldsOfATemplateFormByAliasId() throws Exception {
        assertEquals(Map.of(1L, "udf_singleline_1", 2L, "udf_datetime_2"), TemplateTaskReqUtils.getInstance().getUdfFieldsMap(2L));
    }

    @Test
    void rulesOfRemovedTemplateTasksAreDeleted() throws Exception {
        add(row("TemplateRuleDetails", "TEMPLATEID", 2L, "MODULE", "INCIDENT", "FIELDID", 1L), row("TemplateRuleDetails", "TEMPLATEID", 2L, "MODULE", "INCIDENT", "FIELDID", 2L));
        // Only the rule whose FIELDID is in the given list is deleted, and the other rule of
        // template 2 stays.
        TemplateTaskReqUtils.getInstance().deleteRequestTemplateRuleDetails(2L, new ArrayList<>(List.of(1L)));
        assertEquals(List.of(2L), values("SELECT FIELDID FROM TemplateRuleDetails WHERE TEMPLATEID = 2"));
    }
}
