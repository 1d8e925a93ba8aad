/*
 * Exercises topic management through the ManageTopics page, the topic tree of the API and the
 * scheduled clean-up of trashed topics, all on a running test server. Topics are added by sending
 * the form, then read back by name from KB_Topics and from TopicHierarchy, so each test uses its
 * own names starting with Kb to find its rows. Solutions are inserted directly as rows. trash
 * marks a topic as deleted with a chosen solution count, and its result must be written with
 * DataAccess.update before the clean-up task or the tree call can see it.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.task.TopicCleanupTask;
import com.calvodex.servicedesk.server.TestServer;

/** The topic pages (/ManageTopics.do), the topic tree of the API and the trashed-topic clean-up. */
@ExtendWith(TestServer.class)
class TopicUtilTest {

    /**
     * Reduces a page response to its forward name plus the first message, for example
     * "showTopicListView: The topic has been added.", so each assertion compares one string. With
     * no messages, only the forward name is returned.
     */
    private static String topics(String user, String query) throws Exception {
        JSONObject page = TestServer.get(user, "/ManageTopics.do?" + query);
        JSONArray messages = page.getJSONObject("attributes").optJSONArray("messages");
        return page.getString("forward") + (messages == null ? "" : ": " + messages.getJSONObject(0).getString("message"));
    }

    /**
     * The name is URL-encoded so that spaces survive the query string. A null parent leaves the
     * parameter out, while any other value, even an empty string, is sent as given.
     */
    private static String add(String user, String name, Object parent) throws Exception {
        return topics(user, "mode=addTopic&addTopicButton=Add&topicName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + (parent == null ? "" : "&parentTopicID=" + parent));
    }

    /**
     * Returns null when no topic has the name. The tests use this to show that a refused add or a
     * finished delete left no row.
     */
    private static Long id(String name) throws Exception {
        return (Long) DataAccess.get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), name, 0)).getFirstValue("KB_Topics", "TOPICID");
    }

    /**
     * A top-level topic has no hierarchy row, so a null result means the topic has no parent.
     */
    private static Long parent(Long topic) throws Exception {
        return (Long) DataAccess.get("TopicHierarchy", new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), topic, 0)).getFirstValue("TopicHierarchy", "PARENTID");
    }

    /**
     * A Solution row and its SolutionInfo row are inserted together. visible chooses both the
     * status id and the ISPUBLIC flag, which the tree tests use to separate solutions a requester
     * may see from hidden ones.
     */
    private static Long solution(String title, Long topic, boolean visible) throws Exception {
        Row row = TestServer.row("Solution", "TITLE", title, "TOPICID", topic, "STATUSID", visible ? 3L : 1L, "ISPUBLIC", visible);
        TestServer.add(row, TestServer.row("SolutionInfo", "SOLUTIONID", row.get("SOLUTIONID"), "CREATEDTIME", System.currentTimeMillis()));
        return (Long) row.get("SOLUTIONID");
    }

    /**
     * Searches only the level given, not the children. A null array or a missing name gives null,
     * which the tests assert directly.
     */
    private static JSONObject find(JSONArray tree, String name) {
        for (int i = 0; tree != null && i < tree.length(); i++) {
            JSONObject topic = tree.getJSONObject(i);
            if (name.equals(topic.getString("name"))) {
                return topic;
            }
        }
        return null;
    }

    @Test
    void addsTopicsUnderAnExistingParentForUsersWithTheRole() throws Exception {
        assertEquals("showTopicListView: The topic has been added.", add("technician", "Kb Add", null));
        Long top = id("Kb Add");
        assertNull(parent(top));
        add("administrator", "Kb Add child", top);
        assertEquals(top, parent(id("Kb Add child")));
        // A parent id with no topic behind it gives a message and no row for the new topic.
        assertEquals("showTopicListView: The parent topic does not exist.", add("administrator", "Kb Orphan", 999999));
        assertNull(id("Kb Orphan"));
        // The requester lacks the right to add topics, so the add fails and id finds nothing.
        assertTrue(add("requester", "Kb Requester", null).endsWith("The topic could not be added."));
        assertNull(id("Kb Requester"));
    }

    @Test
    void deleteMovesSolutionsAndSubtopicsButNeverUnderItsOwnSubtree() throws Exception {
        add("administrator", "Kb Old", null);
        Long old = id("Kb Old");
        add("administrator", "Kb Old child", old);
        Long child = id("Kb Old child");
        add("administrator", "Kb Old grandchild", child);
        Long grandchild = id("Kb Old grandchild");
        add("administrator", "Kb New", null);
        Long target = id("Kb New");
        Long sol = solution("Kb moved solution", old, false);

        // Moving Kb Old under its own grandchild would create a cycle, so the move is refused and
        // Kb Old stays at the top level.
        assertEquals("showTopicListView: A topic cannot be moved under one of its subtopics.",
                topics("technician", "mode=changeTopicParent&topicID=" + old + "&parentTopicID=" + grandchild));
        assertNull(parent(old));
        // The technician may rename topics (see the end of this test) but may not delete them.
        assertEquals("showTopicListView: You are not authorized to perform this operation.", topics("technician", "mode=deleteTopic&topicID=" + old));
        // Even the administrator may not hand the subtopics to a descendant of the topic being
        // deleted. The refusal leaves the topic in place.
        assertEquals("showTopicListView: A subtopic of the topic being deleted cannot take its subtopics.",
                topics("administrator", "mode=deleteTopic&topicID=" + old + "&moveSubTopics=on&subTopicParentID=" + grandchild));
        assertEquals(old, id("Kb Old"));

        // With both move options on, the direct child moves under the target while the grandchild
        // keeps its own parent, and the solution's TOPICID changes to the target.
        assertEquals("showTopicListView: The topic has been deleted.", topics("administrator", "mode=deleteTopic&topicID=" + old
                + "&changeSolutionParent=on&solutionParentID=" + target + "&moveSubTopics=on&subTopicParentID=" + target));
        assertNull(id("Kb Old"));
        assertEquals(target, parent(child));
        assertEquals(child, parent(grandchild));
        assertEquals(target, DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), sol, 0)).getFirstValue("Solution", "TOPICID"));

        assertEquals("showTopicListView: The topic has been renamed.", topics("technician", "mode=renameTopic&topicID=" + target + "&topicName=Kb+Renamed"));
        assertEquals(target, id("Kb Renamed"));
    }

    @Test
    void requestersSeeTheTopicsOfTheirSolutionsWithAncestorsAndTrashIsCleaned() throws Exception {
        add("administrator", "Kb Visible", null);
        Long visible = id("Kb Visible");
        add("administrator", "Kb Visible leaf", visible);
        solution("Kb public solution", id("Kb Visible leaf"), true);
        add("administrator", "Kb Hidden", null);
        solution("Kb private solution", id("Kb Hidden"), false);

        // The requester's tree holds only topics with a public solution, together with their
        // ancestors. Here that means Kb Visible, with Kb Visible leaf among its children, and not
        // Kb Hidden.
        JSONArray tree = TestServer.get("requester", "/api/v3/topics").getJSONArray("topics");
        JSONObject root = find(tree, "Kb Visible");
        assertEquals("Kb Visible leaf", find(root.getJSONArray("children"), "Kb Visible leaf").getString("name"));
        assertNull(find(tree, "Kb Hidden"));
        // The technician also sees Kb Hidden, and each topic carries a solution_count.
        assertTrue(find(TestServer.get("technician", "/api/v3/topics").getJSONArray("topics"), "Kb Hidden").has("solution_count"));

        add("administrator", "Kb Trashed", null);
        add("administrator", "Kb Trashed in use", null);
        // One trashed topic is given zero solutions and the other two. The clean-up task then
        // removes only the first.
        DataAccess.update(trash(id("Kb Trashed"), 0L));
        DataAccess.update(trash(id("Kb Trashed in use"), 2L));
        new TopicCleanupTask().executeTask(null);
        assertNull(id("Kb Trashed"));
        assertFalse(id("Kb Trashed in use") == null);
    }

    @Test
    void topicWithAnEmptyParentIsAddedAndATrashedParentLeavesItsChildAtTheTop() throws Exception {
        // An empty parentTopicID is treated like no parent, so the topic is added at the top
        // level.
        assertEquals("showTopicListView: The topic has been added.", add("administrator", "Kb Trashed parent", ""));
        Long parent = id("Kb Trashed parent");
        add("administrator", "Kb Orphaned leaf", parent);
        solution("Kb orphaned solution", id("Kb Orphaned leaf"), true);
        // The parent is trashed but still counts one solution. Its leaf is then listed at the top
        // of the requester's tree with parent 0 instead of under the trashed topic.
        DataAccess.update(trash(parent, 1L));
        JSONObject leaf = find(TestServer.get("requester", "/api/v3/topics").getJSONArray("topics"), "Kb Orphaned leaf");
        assertEquals(0L, leaf.getLong("parent"));
    }

    /**
     * Loads the topic's row, sets the deleted flag and the solution count, and returns the
     * DataObject. Nothing is stored until the caller passes it to DataAccess.update.
     */
    private static DataObject trash(Long topic, Long solutions) throws Exception {
        DataObject dobj = DataAccess.get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topic, 0));
        Row row = dobj.getRow("KB_Topics");
        row.set("ISDELETED", true);
        row.set("SOLUTION_COUNT", solutions);
        dobj.updateRow(row);
        return dobj;
    }
}
