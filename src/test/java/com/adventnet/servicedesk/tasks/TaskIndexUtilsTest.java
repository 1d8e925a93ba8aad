/*
 * Tests TaskIndexUtils against the test database. It covers moving tasks when requests are merged,
 * reordering and next-index lookups for problem, milestone and request templates, and reordering
 * from an organize form. Rows are built with TestServer.row and saved with TestServer.add. Order
 * is then read back through getTasksInfoForOrdering, whose map iteration order stands for the
 * saved task order.
 */
package com.adventnet.servicedesk.tasks;

import static com.calvodex.servicedesk.server.TestServer.add;
import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Task order: merging requests, template task order and the organize form. */
class TaskIndexUtilsTest {

    @BeforeAll
    static void open() throws Exception {
        Database.open();
    }

    /** A task of the request with this status and index; its id. */
    private static Object task(long request, long status, long index, String description) throws Exception {
        // Each task needs three rows: its details, the link to its request, and a description row
        // whose description may be null.
        Row task = row("TaskDetails", "TITLE", "Task " + index, "MODULE", "request", "STATUSID", status, "TASKINDEX", index);
        add(task, row("WorkOrderToTaskDetails", "TASKID", task.get("TASKID"), "WORKORDERID", request),
                row("TaskDescription", "TASKID", task.get("TASKID"), "DESCRIPTION", description));
        return task.get("TASKID");
    }

    /**
     * The map's keys are ignored; only the TASKID of each Properties value is kept, in iteration
     * order.
     */
    private static List<Object> order(long entityId, String module) throws Exception {
        List<Object> ids = new ArrayList<>();
        for (Object props : TaskIndexUtils.getInstance().getTasksInfoForOrdering(entityId, module).values()) {
            ids.add(((Properties) props).get("TASKID"));
        }
        return ids;
    }

    @Test
    void mergedRequestsCompletedTasksMoveWithTheirImagesAndComments() throws Exception {
        long parent = TestServer.request(71, 1, null);
        long child = TestServer.request(72, 1, null);
        // The parent already has a task at index 4, so the moved task has to land after it.
        task(parent, 1, 4, null);
        // The child's task has status 4 and index 1. Its description and comment point at the
        // child's request 72 in their image paths.
        Object moved = task(child, 4, 1, "<img src=\"/api/v3/requests/72/tasks/img.png\">");
        Row comment = row("Comments", "COMMENT", "See <img src=\"/api/v3/requests/72/comment.png\">");
        add(comment, row("TaskToComment", "TASKID", moved, "COMMENTID", comment.get("COMMENTID")));

        // After the move the task belongs to the parent and takes index 5, the parent's highest
        // index 4 plus 1. Image paths in its description and comment are rewritten from request 72
        // to 71.
        TaskIndexUtils.getInstance().moveTasks(parent, new Long[] {child});
        assertEquals(parent, exec("SELECT WORKORDERID FROM WorkOrderToTaskDetails WHERE TASKID = ?", moved));
        assertEquals(5L, exec("SELECT TASKINDEX FROM TaskDetails WHERE TASKID = ?", moved));
        assertEquals("<img src=\"/api/v3/requests/71/tasks/img.png\">", exec("SELECT DESCRIPTION FROM TaskDescription WHERE TASKID = ?", moved));
        assertEquals("See <img src=\"/api/v3/requests/71/comment.png\">", exec("SELECT COMMENT FROM Comments WHERE COMMENTID = ?", comment.get("COMMENTID")));
    }

    @Test
    void tasksOfProblemAndMilestoneTemplatesAreReordered() throws Exception {
        TaskIndexUtils tiu = TaskIndexUtils.getInstance();
        add(row("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID", 5L, "TEMPLATEID", 1L, "TASKINDEX", 1L),
                row("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID", 5L, "TEMPLATEID", 2L, "TASKINDEX", 2L),
                row("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID", 5L, "TEMPLATEID", 3L, "TASKINDEX", 3L));
        // The order string lists TEMPLATEID values, separated by commas, from first to last.
        tiu.reorderTasksTODB("3,1,2", 5L, "ProblemTemplate");
        assertEquals(List.of(3L, 1L, 2L), order(5L, "ProblemTemplate"));

        Row pack = row("TaskTemplateDetails", "TITLE", "Pack", "ENTITY", "milestone", "TASKINDEX", 1L);
        Row label = row("TaskTemplateDetails", "TITLE", "Label", "ENTITY", "milestone", "TASKINDEX", 2L);
        add(pack, label, row("ProjectTaskTemplate", "MILESTONETEMPLATEID", 6L, "TEMPLATEID", pack.get("TEMPLATEID")),
                row("ProjectTaskTemplate", "MILESTONETEMPLATEID", 6L, "TEMPLATEID", label.get("TEMPLATEID")));
        // These template ids are generated, so the order string is built from the rows' own ids.
        tiu.reorderTasksTODB(label.get("TEMPLATEID") + "," + pack.get("TEMPLATEID"), 6L, "MilestoneTemplate");
        assertEquals(List.of(label.get("TEMPLATEID"), pack.get("TEMPLATEID")), order(6L, "MilestoneTemplate"));
        // After the reorder the two milestone tasks hold indexes 1 and 2, so the next index is 3.
        assertEquals(3L, tiu.getNewTaskIndex(6L, "MilestoneTemplate"));
    }

    @Test
    void newTaskOfARequestOrProblemTemplateFollowsItsHighestIndex() throws Exception {
        Object template = add(row("RequestTemplate_List", "TEMPLATENAME", "Index template")).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        // Indexes 1 and 5 leave a gap. The next index must be 6, the highest plus 1, and not 3,
        // the count plus 1.
        add(row("RequestTaskTemplate", "REQTEMPLATEID", template, "TEMPLATEID", 1L, "TASKINDEX", 1L),
                row("RequestTaskTemplate", "REQTEMPLATEID", template, "TEMPLATEID", 2L, "TASKINDEX", 5L),
                row("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID", 8L, "TEMPLATEID", 1L, "TASKINDEX", 1L),
                row("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID", 8L, "TEMPLATEID", 2L, "TASKINDEX", 5L));
        try {
            assertEquals(6L, TaskIndexUtils.getInstance().getNewTaskIndex((Long) template, "RequestTemplate"));
            assertEquals(6L, TaskIndexUtils.getInstance().getNewTaskIndex(8L, "ProblemTemplate"));
        } finally {
            exec("DELETE FROM RequestTemplate_List WHERE TEMPLATEID = ?", template);
            exec("DELETE FROM ProblemTaskTemplate WHERE PROBLEM_TEMPLATE_ID = 8");
        }
    }

    @Test
    void organizeFormSaysWhetherTheOrderIsSaved() throws Exception {
        long request = TestServer.request(73, 1, null);
        Object first = task(request, 1, 1, null);
        Object second = task(request, 1, 2, null);
        // The form passes the new order in colList, with the request id and the module as strings.
        HttpServletRequest form = TestServer.servletRequest(Map.of("colList", second + "," + first, "associatedEntityID", "73", "MODULE", "request"));
        TaskIndexUtils.getInstance().reorderTasksOnOrganize(form);
        assertEquals(List.of("The tasks are organized."), form.getAttribute("successMessages"));
        assertEquals(List.of(second, first), order(request, "request"));

        // This stale list names only one of the two tasks, plus id 99, which has no task.
        HttpServletRequest stale = TestServer.servletRequest(Map.of("colList", first + ",99", "associatedEntityID", "73", "MODULE", "request"));
        TaskIndexUtils.getInstance().reorderTasksOnOrganize(stale);
        // On failure no success message is set, and the failure message goes into failureMessages
        // instead.
        assertNull(stale.getAttribute("successMessages"));
        assertEquals(List.of("Could not organize the task order.\nSome one has deleted some tasks hence reorganize again"), stale.getAttribute("failureMessages"));
    }
}
