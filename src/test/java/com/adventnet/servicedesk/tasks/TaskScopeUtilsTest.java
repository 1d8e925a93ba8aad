/*
 * Signs in as the technician and checks what TaskScopeUtils lets that user see or do. The checks
 * cover requests under the closed-request scope, attachments shown through a template task, the
 * report criteria for worklogs and tasks, milestone task lists and project members, and the
 * permission probe for a task's worklogs. All tests share one database and one signed-in
 * credential. A test that removes a role or adds fixture rows restores them in a finally block, so
 * that the tests after it start from the seed state.
 */
package com.adventnet.servicedesk.tasks;

import static com.calvodex.servicedesk.server.TestServer.add;
import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Task scope as the technician (user 2), who owns request 1 and its task 1. */
class TaskScopeUtilsTest {

    @BeforeAll
    static void signIn() throws Exception {
        Database.open();
        // The credential is set once for the whole class. Any test that changes the user's roles
        // must set it again, both after the change and when undoing it.
        AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
    }

    /**
     * Returns the first value of the column from a DataObject returned by add. For a generated
     * key, this is the id that the insert assigned.
     */
    private static Long id(DataObject added, String table, String column) throws Exception {
        return (Long) added.getFirstValue(table, column);
    }

    /** The ids of the column of the rows (under the alias, as a report names them) that the criteria select. */
    private static List<Object> ids(SelectQuery sq, String alias, String column) throws Exception {
        List<Object> ids = new ArrayList<>();
        DataObject dobj = DataAccess.get(sq);
        // An empty result returns an empty list without asking the DataObject for rows under the
        // alias.
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows(alias); it.hasNext();) {
            ids.add(((Row) it.next()).get(column));
        }
        return ids;
    }

    /** With the closed-request scope, a closed request is seen only with EditClosedRequest. */
    @Test
    void closedRequestScopeNeedsEditClosedRequest() throws Exception {
        // The user is made owner of the closed request, so that ownership alone would normally
        // grant the view. The true flag then brings in the extra closed-request check.
        long closed = TestServer.request(900501, 4, null);
        exec("UPDATE WorkOrderStates SET OWNERID = 2 WHERE WORKORDERID = ?", closed);
        assertTrue(TaskScopeUtils.userAllowedToViewEntity("request", closed, true));
        // Role 26 is removed from account 2, and the credential is fetched again so that the
        // checks below run without that role.
        exec("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 2 AND ROLE_ID = 26");
        AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        try {
            assertFalse(TaskScopeUtils.userAllowedToViewEntity("request", closed, true));
            // With the flag false, the closed-request check is skipped and ownership still allows
            // the view.
            assertTrue(TaskScopeUtils.userAllowedToViewEntity("request", closed, false));
        } finally {
            // The role and credential are restored even if an assertion fails, because every other
            // test in the class expects the technician's full roles.
            exec("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 26)");
            AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        }
    }

    @Test
    void technicianSeesAttachmentsWhenATemplateTaskOfHisShowsThem() throws Exception {
        // Links task 1 on request 1 to template task 1 of template 2. Without a properties row,
        // this link alone does not open the attachments.
        add(row("WO_Template_Tasks", "WORKORDERID", 1L, "WO_TEMPLATEID", 2L, "TEMPLATE_TASKID", 1L, "TASKID", 1L));
        assertFalse(TaskScopeUtils.USerAllowedToViewAttachment(2L, 1L));
        // Field 23 is recorded for mapping 1. getSystemFieldsMap of template 2 names field 23
        // attachments, so the template task now shows attachments.
        add(row("Task_ReqDefaultProps", "ID", 1L, "FIELD_ID", 23L));
        try {
            assertTrue(TaskScopeUtils.USerAllowedToViewAttachment(2L, 1L));
            // Passing 1 instead of 2 as the first argument gives false, so the template task
            // grants access only for that first-argument value.
            assertFalse(TaskScopeUtils.USerAllowedToViewAttachment(1L, 1L));
        } finally {
            exec("DELETE FROM Task_ReqDefaultProps WHERE ID = 1");
            exec("DELETE FROM WO_Template_Tasks WHERE TASKID = 1");
        }
    }

    @Test
    void worklogReportsShowWorklogsOfTheTechniciansTasksAndRequests() throws Exception {
        long otherRequest = TestServer.request(61, 1, null);
        // Worklog of request 1, which the technician owns, charged to technician 2. It must appear
        // in the report.
        Long ofRequest = id(add(row("ChargesTable", "WORKORDERID", 1L, "TECHNICIANID", 2L, "TIMESPENT", 60000L)), "ChargesTable", "CHARGEID");
        // Worklog of technician 4 on another request. Nothing ties it to the technician, so the
        // criteria must exclude it.
        Long ofOther = id(add(row("ChargesTable", "WORKORDERID", otherRequest, "TECHNICIANID", 4L, "TIMESPENT", 60000L)), "ChargesTable", "CHARGEID");
        Row taskWorklog = row("ChargesTable", "TECHNICIANID", 2L, "TIMESPENT", 60000L);
        // The TaskToCharge row takes the charge row's key before the insert. After add, both rows
        // hold the same generated CHARGEID, which links the worklog to task 1.
        Long ofTask = id(add(taskWorklog, row("TaskToCharge", "TASKID", 1L, "CHARGEID", taskWorklog.get("CHARGEID"))), "ChargesTable", "CHARGEID");

        // The table is given the lower-case alias chargestable because the report criteria refer
        // to the table under that alias. With a different alias, the criteria would not apply to
        // this table.
        SelectQuery worklogs = new SelectQueryImpl(Table.getTable("ChargesTable", "chargestable"));
        worklogs.addSelectColumn(Column.getColumn("chargestable", "*"));
        worklogs.setCriteria(TaskScopeUtils.getInstance().getCriteriaForModuleReports("ChargesTable", "worklog"));
        List<Object> shown = ids(worklogs, "chargestable", "CHARGEID");
        assertTrue(shown.containsAll(List.of(ofRequest, ofTask)));
        assertFalse(shown.contains(ofOther));

        SelectQuery tasks = new SelectQueryImpl(Table.getTable("TaskDetails", "taskdet"));
        tasks.addSelectColumn(Column.getColumn("taskdet", "*"));
        tasks.setCriteria(TaskScopeUtils.getInstance().getCriteriaForModuleReports("TaskDetails", "task"));
        assertTrue(ids(tasks, "taskdet", "TASKID").contains(1L));
    }

    @Test
    void milestoneTasksAndProjectMembers() throws Exception {
        // The technician owns the milestone and is the only project member. The task is created
        // with module milestone and linked to both the project and the milestone.
        Long project = id(add(row("ProjectDetails", "TITLE", "Office move")), "ProjectDetails", "PROJECTID");
        Long milestone = id(add(row("MileStoneDetails", "PROJECTID", project, "OWNERID", 2L), row("ProjectMembers", "PROJECTID", project, "USERID", 2L)), "MileStoneDetails", "MILESTONEID");
        Row task = row("TaskDetails", "TITLE", "Pack the desks", "MODULE", "milestone");
        add(task, row("TaskToProjects", "TASKID", task.get("TASKID"), "PROJECTID", project, "MILESTONEID", milestone));
        TaskScopeUtils tsu = TaskScopeUtils.getInstance();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sq.addJoin(new Join("TaskDetails", "TaskToProjects", new String[] {"TASKID"}, new String[] {"TASKID"}, 2));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        // The criteria select tasks through TaskToProjects, so the query must join that table for
        // them to apply.
        sq.setCriteria(tsu.getTaskListCriteria("milestone", milestone, null));
        assertEquals(List.of("Pack the desks"), ids(sq, "TaskDetails", "TITLE"));
        // Owning the milestone does not let the technician add tasks to it.
        assertFalse(tsu.isAllowedToAddTask("milestone", milestone));
        // The project's user list maps each member's id to a display name. Here it holds only user
        // 2.
        assertEquals(Map.of(2L, "Technician"), tsu.getTaskUserList("project", project, null));
    }

    /** The permission probe without an id, on the worklogs of a task: their links and configuration. */
    @Test
    void permissionProbeOnTheWorklogsOfATask() throws Exception {
        JSONObject params = new JSONObject();
        // The call fills params as an output: allowedOperations must then contain add, the
        // operation asked for.
        assertTrue(TaskScopeUtils.getInstance().isUserPermitted("base_worklog", null, "requests/1/tasks/1/worklogs", new JSONObject(), new JSONArray().put("add"), params, false));
        assertTrue(params.getJSONObject("allowedOperations").has("add"));
    }
}
