/*
 * Exercises the task API mostly in-process: the database is opened and the technician (user 2)
 * signed in once for the class, and serve then runs an EntityOperation on a path as that user
 * without HTTP, while a few calls go over HTTP through TestServer.api or a raw connection as a
 * named user. The credential set with AuthUtil stays for later tests, so every test that switches
 * user puts the technician back in a finally block. The helpers add a task to request 2 and
 * collect the operation names of a history listing. Together the tests cover template tasks and
 * ordering, links, history naming and filtering, project and milestone history, triggering, owner
 * choices, permission probing, uploads, and which tasks and histories each user may see.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.serve;
import static com.calvodex.servicedesk.server.TestServer.statusCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The tasks of request 2 through the API as the technician (user 2). */
@ExtendWith(TestServer.class)
class TaskHandlerTest {

    /**
     * Runs once before any test; serve calls act as whichever user AuthUtil last set, here the
     * technician.
     */
    @BeforeAll
    static void signIn() throws Exception {
        Database.open();
        AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
    }

    /**
     * Adds a task to request 2 with the body {"request_task": fields} and returns the request_task
     * object of the answer.
     */
    private static JSONObject task(JSONObject fields) throws Exception {
        return serve(EntityOperation.ADD, "/requests/2/tasks", new JSONObject().put("request_task", fields)).getJSONObject("request_task");
    }

    /**
     * GETs the path with the given input and returns the "operation" of each history entry in the
     * order the answer lists them; an empty history gives an empty list, which the requester and
     * out-of-list checks rely on.
     */
    private static List<String> operations(String path, JSONObject inputData) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object history : serve(EntityOperation.GET, path, inputData).getJSONArray("history")) {
            names.add(((JSONObject) history).getString("operation"));
        }
        return names;
    }

    @Test
    void addsFromTemplateAfterTheOtherTasksAndOrganizes() throws Exception {
        JSONObject first = task(new JSONObject().put("title", "Unplug"));
        // A task given only a template id takes its title and description from template 1.
        JSONObject fromTemplate = task(new JSONObject().put("template", new JSONObject().put("id", 1)));
        assertEquals("Check the paper tray", fromTemplate.getString("title"));
        assertEquals("<p>Remove jammed paper.</p>", fromTemplate.getString("description"));
        assertEquals("request", fromTemplate.getString("associated_entity"));
        // The template task's index is one past the task added just before it, so new tasks go to
        // the end of the request's order.
        assertEquals(first.getLong("index") + 1, fromTemplate.getLong("index"));
        // A task with hours but neither a title nor a template is refused with status 4012.
        assertEquals(4012, statusCode(serve(EntityOperation.ADD, "/requests/2/tasks", new JSONObject().put("request_task", new JSONObject().put("hours", 1)))));

        // The new order puts the template task first and the first task second, then appends every
        // other task of the request as listed, skipping the two already placed, so the organize
        // call gets the full set of ids.
        JSONArray order = new JSONArray().put(fromTemplate.getLong("id")).put(first.getLong("id"));
        for (Object t : serve(EntityOperation.GET, "/requests/2/tasks", null).getJSONArray("tasks")) {
            if (!order.toList().contains(((JSONObject) t).getLong("id"))) {
                order.put(((JSONObject) t).getLong("id"));
            }
        }
        serve(EntityOperation.UPDATE, "/requests/2/tasks/_organize", new JSONObject().put("tasks", order));
        // Lists the tasks sorted by index so that the first element shows the new order.
        JSONObject sorted = new JSONObject().put("list_info", new JSONObject().put("sort_field", "index").put("fields_required", new JSONArray().put("index")));
        assertEquals(fromTemplate.getLong("id"), serve(EntityOperation.GET, "/requests/2/tasks", sorted).getJSONArray("tasks").getJSONObject(0).getLong("id"));
        // A list of the first task and id 1 is refused with 4001.
        JSONObject unknown = serve(EntityOperation.UPDATE, "/requests/2/tasks/_organize", new JSONObject().put("tasks", new JSONArray().put(first.getLong("id")).put(1)));
        assertEquals(4001, statusCode(unknown));
    }

    @Test
    void aListGivesEachTaskItsLinks() throws Exception {
        JSONObject listed = serve(EntityOperation.GET, "/requests/1/tasks", null).getJSONArray("tasks").getJSONObject(0);
        List<String> names = new ArrayList<>();
        for (Object link : listed.getJSONArray("links")) {
            names.add(((JSONObject) link).getString("name"));
        }
        // The links come in exactly this order; a change in their order fails the test as well as
        // a change in their names.
        assertEquals(List.of("self", "edit", "delete", "trigger", "organize", "mark"), names);
    }

    @Test
    void historyNamesAssignPickupAndCloseAndIsFilteredByOperation() throws Exception {
        long id = task(new JSONObject().put("title", "Swap cable")).getLong("id");
        String path = "/requests/2/tasks/" + id;
        // Assigns the task to user 4, rewrites the title with its own value, then hands the task
        // back to user 2, the signed-in technician.
        serve(EntityOperation.UPDATE, path, new JSONObject().put("request_task", new JSONObject().put("owner", new JSONObject().put("id", 4))));
        serve(EntityOperation.UPDATE, path, new JSONObject().put("request_task", new JSONObject().put("title", "Swap cable")));
        serve(EntityOperation.UPDATE, path, new JSONObject().put("request_task", new JSONObject().put("owner", new JSONObject().put("id", 2))));
        JSONObject closed = serve(EntityOperation.UPDATE, path + "/_close", null).getJSONObject("request_task");
        assertEquals("Closed", closed.getJSONObject("status").getString("name"));

        // Newest first: handing the task back to the caller is named pickup and assigning to
        // someone else assign, while the title update that changed nothing left no entry, so four
        // entries remain.
        assertEquals(List.of("task_edit-close", "task_edit-pickup", "task_edit-assign", "task_add"), operations(path + "/_history", null));
        // Index 2 is the assign entry; its diff gives the new owner by name, administrator for
        // user 4.
        JSONObject assign = serve(EntityOperation.GET, path + "/_history", null).getJSONArray("history").getJSONObject(2);
        assertEquals("Task assigned", assign.getString("display_operation_name"));
        assertEquals("administrator", assign.getJSONArray("diff").getJSONObject(0).getString("current_value"));

        // Searching the history for operation "add" leaves only the creation entry.
        JSONObject adds = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
                new JSONArray().put(new JSONObject().put("field", "operation").put("condition", "is").put("values", new JSONArray().put("add")))));
        assertEquals(List.of("task_add"), operations(path + "/_history", adds));
    }

    /** A task's history searched with conditions joined by "or" holds only that task's entries. */
    @Test
    void historySearchedWithOrHoldsOnlyItsTask() throws Exception {
        // Both tasks get a title edit so that each has an entry matching the title condition.
        long id = task(new JSONObject().put("title", "Label drawer")).getLong("id");
        long other = task(new JSONObject().put("title", "Label shelf")).getLong("id");
        serve(EntityOperation.UPDATE, "/requests/2/tasks/" + id, new JSONObject().put("request_task", new JSONObject().put("title", "Label drawers")));
        serve(EntityOperation.UPDATE, "/requests/2/tasks/" + other, new JSONObject().put("request_task", new JSONObject().put("title", "Label shelves")));
        // The second condition is joined to the first with "or"; the answer still holds one entry,
        // the title edit of this task, and not the other task's edit that the same conditions
        // match.
        JSONArray conditions = new JSONArray().put(new JSONObject().put("field", "field").put("values", new JSONArray().put("description")))
                .put(new JSONObject().put("field", "field").put("values", new JSONArray().put("title")).put("logical_operator", "or"));
        JSONArray history = serve(EntityOperation.GET, "/requests/2/tasks/" + id + "/_history", new JSONObject().put("list_info", new JSONObject().put("search_criteria", conditions))).getJSONArray("history");
        assertEquals(1, history.length());
        assertEquals(id, history.getJSONObject(0).getJSONObject("request_task").getLong("id"));
    }

    @Test
    void tasksOfAProjectAndOfItsMilestonesKeepTheirHistoryInTheProjectHistory() throws Exception {
        // Projects are created as the administrator; the finally block restores the technician.
        AuthUtil.setUserCredential(AuthUtil.getCredential("administrator", "administrator"));
        try {
            long project = serve(EntityOperation.ADD, "/projects", new JSONObject().put("project", new JSONObject().put("title", "Move office"))).getJSONObject("project").getLong("id");
            String tasks = "/projects/" + project + "/tasks/";
            long id = serve(EntityOperation.ADD, tasks, new JSONObject().put("project_task", new JSONObject().put("title", "Pack desks"))).getJSONObject("project_task").getLong("id");
            serve(EntityOperation.UPDATE, tasks + id, new JSONObject().put("project_task", new JSONObject().put("title", "Pack all desks")));
            // The deleted project task keeps its history: add, edit and then delete, read newest
            // first.
            serve(EntityOperation.DELETE, tasks + id, null);
            assertEquals(List.of("task_delete", "task_edit", "task_add"), operations(tasks + id + "/_history", null));

            // A milestone is added with an empty body.
            long milestone = serve(EntityOperation.ADD, "/projects/" + project + "/milestones", new JSONObject().put("milestone", new JSONObject())).getJSONObject("milestone").getLong("id");
            String milestoneTasks = "/projects/" + project + "/milestones/" + milestone + "/tasks/";
            long van = serve(EntityOperation.ADD, milestoneTasks, new JSONObject().put("milestone_task", new JSONObject().put("title", "Book van"))).getJSONObject("milestone_task").getLong("id");
            serve(EntityOperation.UPDATE, milestoneTasks + van, new JSONObject().put("milestone_task", new JSONObject().put("percentage_completion", 50)));
            JSONObject edit = serve(EntityOperation.GET, milestoneTasks + van + "/_history", null).getJSONArray("history").getJSONObject(0);
            assertEquals("Task updated", edit.getString("display_operation_name"));
            // The diff gives the new percentage as the string "50".
            assertEquals("50", edit.getJSONArray("diff").getJSONObject(0).getString("current_value"));
            // The project history holds the entries of both the milestone task and the deleted
            // project task, named OPERATION_entity rather than with the task history's names.
            assertTrue(operations("/projects/" + project + "/_history", null).containsAll(List.of("UPDATE_milestonetask", "ADD_milestonetask", "DELETE_projecttask")));
        } finally {
            AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        }
    }

    @Test
    void triggerStartsTheTaskAndOwnersOfAGroupAreItsTechnicians() throws Exception {
        long id = task(new JSONObject().put("title", "Restart spooler")).getLong("id");
        JSONObject triggered = serve(EntityOperation.UPDATE, "/requests/2/tasks/" + id + "/_trigger", null).getJSONObject("request_task");
        // Triggering fills in actual_start_time, which the new task did not need to have.
        assertFalse(triggered.isNull("actual_start_time"));

        JSONObject group1 = new JSONObject().put("group", new JSONObject().put("id", 1));
        // With group 1 given, the allowed owners are that group's technicians, here only user 2.
        JSONArray owners = serve(EntityOperation.GET, "/requests/2/tasks/owner/_allowed_values", group1).getJSONArray("owner");
        assertEquals(1, owners.length());
        assertEquals(2L, owners.getJSONObject(0).getLong("id"));
        String all = serve(EntityOperation.GET, "/requests/2/tasks/owner", null).getJSONArray("owner").toString();
        // Without a group the owner list includes the administrator and no entry named Requester.
        assertTrue(all.contains("\"administrator\"") && !all.contains("\"Requester\""));
    }

    @Test
    void permissionProbeOfARequestTaskPath() throws Exception {
        long id = task(new JSONObject().put("title", "Probe")).getLong("id");
        JSONObject params = new JSONObject();
        // Asks whether the current technician may get the task through the "requests/2/tasks"
        // path; the call also fills params, whose allowedSubEntities must allow worklogs.
        assertTrue(TaskScopeUtils.getInstance().isUserPermitted("task", id, "requests/2/tasks", new JSONObject(), new JSONArray().put("get"), params, false));
        assertTrue(params.getJSONObject("allowedSubEntities").getBoolean("worklogs"));
    }

    @Test
    void uploadKeepsTheFilesAsTheTasksAttachments() throws Exception {
        long id = task(new JSONObject().put("title", "Attach")).getLong("id");
        // A raw HTTP PUT is used because the upload needs a multipart body.
        HttpURLConnection con = TestServer.open("PUT", "technician", "/api/v3/requests/2/tasks/" + id + "/_upload", null);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            // One part named "filename" carrying roller.txt; the boundary must match the
            // Content-Type header and the closing one ends with "--".
            out.write("--b0undary\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"roller.txt\"\r\n\r\nroller part list\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject attachment = new JSONObject(TestServer.body(con)).getJSONArray("attachments").getJSONObject(0);
        assertEquals("roller.txt", attachment.getString("name"));
        // TaskAttachment links the stored attachment to this task.
        assertEquals(attachment.getLong("id"), exec("SELECT ATTACHMENTID FROM TaskAttachment WHERE TASKID = ?", id));
        // The attachment row's path points at a file holding the uploaded bytes; the file is
        // deleted after the check.
        File file = new File((String) exec("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachment.getLong("id")));
        assertEquals("roller part list", Files.readString(file.toPath()));
        file.delete();
    }

    @Test
    void technicianListsHisOwnGeneralTasksAndRequestersAddNone() throws Exception {
        // Two general tasks, one owned by user 4 and one by the technician himself.
        JSONObject others = serve(EntityOperation.ADD, "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Admin's").put("owner", new JSONObject().put("id", 4))));
        JSONObject own = serve(EntityOperation.ADD, "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Mine").put("owner", new JSONObject().put("id", 2))));
        // Up to 100 rows in one page, title only, so both new tasks can appear in a single
        // listing.
        JSONObject fields = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("fields_required", new JSONArray().put("title")));
        List<Long> listed = new ArrayList<>();
        for (Object t : serve(EntityOperation.GET, "/tasks", fields).getJSONArray("tasks")) {
            listed.add(((JSONObject) t).getLong("id"));
        }
        assertTrue(listed.contains(own.getJSONObject("task").getLong("id")));
        // The technician's list holds his own task and not the administrator's.
        assertFalse(listed.contains(others.getJSONObject("task").getLong("id")));

        AuthUtil.setUserCredential(AuthUtil.getCredential("requester", "requester"));
        try {
            // A requester may not add a general task.
            assertFalse(TaskScopeUtils.getInstance().isAllowedToAddTask("general", null));
        } finally {
            AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        }
    }

    /** A requester's task history, listed or by id, holds only the tasks he may get; the technician's is unchanged. */
    @Test
    void aRequestersTaskHistoryHoldsOnlyTheTasksHeMayGet() throws Exception {
        long id = serve(EntityOperation.ADD, "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Not the requester's").put("owner", new JSONObject().put("id", 2)))).getJSONObject("task").getLong("id");
        // The technician, owner of the task, sees its one add entry.
        assertEquals(List.of("task_add"), operations("/tasks/" + id + "/_history", null));
        AuthUtil.setUserCredential(AuthUtil.getCredential("requester", "requester"));
        try {
            // As requester the task reads as an unknown id with 4001, its history as an empty
            // list, and the full task history omits its title.
            assertEquals(4001, statusCode(serve(EntityOperation.GET, "/tasks/" + id, null)));
            assertEquals(List.of(), operations("/tasks/" + id + "/_history", null));
            assertFalse(serve(EntityOperation.GET, "/tasks/_history", null).toString().contains("Not the requester's"));
        } finally {
            AuthUtil.setUserCredential(AuthUtil.getCredential("technician", "technician"));
        }
    }

    /**
     * The task history lists a deleted task's entries as its own history gives them; a request's
     * keeps its deleted tasks, and a technician reads none of a deleted task
     * outside a request that he may get.
     */
    @Test
    void theTaskHistoryListsADeletedTask() throws Exception {
        // A general task is added and deleted again.
        long id = serve(EntityOperation.ADD, "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Gone"))).getJSONObject("task").getLong("id");
        serve(EntityOperation.DELETE, "/tasks/" + id, null);
        // Over HTTP as the administrator the task history answers 2000 and lists the deleted
        // task's entries keyed as "task":{"id":...}.
        JSONObject listed = TestServer.api("GET", "administrator", "/tasks/_history", null);
        assertEquals(2000, statusCode(listed));
        assertTrue(listed.getJSONArray("history").toString().contains("\"task\":{\"id\":" + id + "}"));
        // The technician's task history does not list that deleted general task.
        assertFalse(serve(EntityOperation.GET, "/tasks/_history", null).toString().contains("\"task\":{\"id\":" + id + "}"));
        // A request task is deleted; both the request's task history and the general task history
        // still list its entries, under request_task and task keys respectively.
        long ofRequest = task(new JSONObject().put("title", "Dropped")).getLong("id");
        serve(EntityOperation.DELETE, "/requests/2/tasks/" + ofRequest, null);
        assertTrue(serve(EntityOperation.GET, "/requests/2/tasks/_history", null).toString().contains("\"request_task\":{\"id\":" + ofRequest + "}"));
        assertTrue(serve(EntityOperation.GET, "/tasks/_history", null).toString().contains("\"task\":{\"id\":" + ofRequest + "}"));
    }

    /** A task out of the technician's list is got, its history read and its worklogs reached as an unknown id; the task histories hold only his tasks. */
    @Test
    void aTaskOutOfTheTechniciansListIsAnUnknownId() throws Exception {
        // The administrator adds a request and a task on it over HTTP, outside the technician's
        // list.
        String request = "/requests/" + TestServer.api("POST", "administrator", "/requests", "{\"request\":{\"subject\":\"Not his\"}}").getJSONObject("request").getLong("id");
        String task = request + "/tasks/" + TestServer.api("POST", "administrator", request + "/tasks", "{\"request_task\":{\"title\":\"Out of his list\"}}").getJSONObject("request_task").getLong("id");
        // For the technician the task, its history and its worklogs all read as an unknown id or
        // as nothing, and neither history listing carries its title.
        assertEquals(4001, statusCode(serve(EntityOperation.GET, task, null)));
        assertEquals(List.of(), operations(task + "/_history", null));
        assertEquals(4001, statusCode(serve(EntityOperation.GET, task + "/worklogs", null)));
        assertFalse(serve(EntityOperation.GET, "/tasks/_history", null).toString().contains("Out of his list"));
        assertFalse(serve(EntityOperation.GET, request + "/tasks/_history", null).toString().contains("Out of his list"));
        // The administrator still reads the task's one history entry, so the technician's empty
        // answers come from his scope and not from a missing history.
        assertEquals(1, TestServer.api("GET", "administrator", task + "/_history", null).getJSONArray("history").length());
    }
}
