/*
 * Tests how ShareAPIUtil turns share input into ids and share output back into named objects.
 * handleInputValidation rewrites the input in place: each list of site, group, department,
 * technician and user objects becomes a list of ids, and the scope is lower-cased. It throws
 * ServiceDeskException on values it cannot resolve or accept. handleOutputConstruction does the
 * reverse on lists of ids. The fixture is a request shared with a deleted department, which shows
 * that such a department is refused for other requests but accepted for the one that already holds
 * it.
 */
package com.calvodex.servicedesk.sdpapi.request;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class ShareAPIUtilTest {

    /**
     * Ids generated when the fixture rows are added, read back from the rows after the add.
     */
    private static Long sharedRequest;
    private static Long oldDepartment;

    /** A request shared with a department that has since been deleted. */
    @BeforeAll
    static void addSharedRequest() throws Exception {
        Database.open();
        Row wo = row("WorkOrder", "TITLE", "Shared request");
        Row dept = row("DepartmentDefinition", "DEPTNAME", "Old department", "SITEID", 1L, "ISDELETED", true);
        // The four rows go into one add so the keys generated for the request and the department
        // reach the share rows that refer to them.
        TestServer.add(wo, dept, row("RequestShare", "WORKORDERID", wo.get("WORKORDERID"), "USER_SCOPE", "technician"),
                row("RequestShareEntity", "WORKORDERID", wo.get("WORKORDERID"), "ENTITYTYPE", "departments", "ENTITYID", dept.get("DEPTID")));
        sharedRequest = (Long) wo.get("WORKORDERID");
        oldDepartment = (Long) dept.get("DEPTID");
    }

    @Test
    void shareInputIsResolvedToIds() throws Exception {
        JSONObject input = new JSONObject()
                .put("sites", new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", JSONObject.NULL)))
                .put("groups", new JSONArray().put(new JSONObject().put("name", "network").put("site", new JSONObject().put("id", 1))))
                .put("departments", new JSONArray().put(new JSONObject().put("name", "Finance").put("site", new JSONObject().put("id", 1))))
                .put("technicians", new JSONArray().put(new JSONObject().put("email_id", "TECHNICIAN@helpdesk.local")))
                .put("users", new JSONArray().put(new JSONObject().put("name", "Requester")))
                .put("user_scope", new JSONArray().put("Technician"))
                .put("technician_comments", "Please look");
        ShareAPIUtil.getInstance().handleInputValidation(input, 1L);
        // A site given with a null id becomes 0, and the input order is kept.
        assertEquals("[1,0]", input.get("sites").toString());
        // Groups and departments given by name are resolved within the site given with them, and
        // the name need not match case: "network" resolves to the group named Network.
        assertEquals("[2]", input.get("groups").toString());
        assertEquals("[1]", input.get("departments").toString());
        // Technicians given by email resolve to their id even though the case differs.
        assertEquals("[2]", input.get("technicians").toString());
        assertEquals("[3]", input.get("users").toString());
        // The scope is lower-cased: "Technician" becomes "technician".
        assertEquals("[\"technician\"]", input.get("user_scope").toString());
    }

    @Test
    void invalidShareInputIsRefused() throws Exception {
        ShareAPIUtil util = ShareAPIUtil.getInstance();
        JSONObject technicianAsUser = new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", 2)));
        // Id 2 exists but is a technician, not a user, so it is refused. The message quotes the
        // offending object and the key it came under.
        assertEquals("The value {\"id\":2} of users is not valid.", assertThrows(ServiceDeskException.class, () -> util.handleInputValidation(technicianAsUser, 1L)).getMessage());
        JSONObject groupWithoutSite = new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("name", "Network")));
        // A group named without its site cannot be resolved and is refused.
        assertThrows(ServiceDeskException.class, () -> util.handleInputValidation(groupWithoutSite, 1L));
        JSONObject longComment = new JSONObject().put("user_comments", "x".repeat(151));
        // A comment of 151 characters is over the limit and is refused.
        assertThrows(ServiceDeskException.class, () -> util.handleInputValidation(longComment, 1L));
        JSONObject deletedDepartment = new JSONObject().put("departments", new JSONArray().put(new JSONObject().put("id", oldDepartment)));
        // For request 1 the deleted department is refused.
        assertThrows(ServiceDeskException.class, () -> util.handleInputValidation(deletedDepartment, 1L));
        // For the request already shared with the deleted department, the same input passes and is
        // rewritten to its id.
        util.handleInputValidation(deletedDepartment, sharedRequest);
        assertEquals("[" + oldDepartment + "]", deletedDepartment.get("departments").toString());
    }

    @Test
    void shareOutputNamesTheEntities() throws Exception {
        // Ids go in as longs, and each list is replaced by named objects. Ids of the wrong kind
        // are dropped: user 2 is a technician, so only user 3 remains.
        JSONObject output = new JSONObject().put("sites", new JSONArray().put(0L).put(1L))
                .put("users", new JSONArray().put(3L).put(2L)).put("groups", new JSONArray().put(2L));
        ShareAPIUtil.getInstance().handleOutputConstruction(output, false);
        // With the flag false, site id 0 becomes JSON null and a real site becomes a name and id
        // object.
        assertTrue(new JSONArray("[null,{\"name\":\"Default Site\",\"id\":1}]").similar(output.get("sites")));
        JSONObject requester = output.getJSONArray("users").getJSONObject(0);
        assertEquals(1, output.getJSONArray("users").length());
        assertEquals("requester@helpdesk.local", requester.get("email_id"));
        assertEquals("Network", output.getJSONArray("groups").getJSONObject(0).get("name"));
        assertEquals(1L, output.getJSONArray("groups").getJSONObject(0).getJSONObject("site").get("id"));
        // Keys absent from the input are still filled: departments as an empty array and
        // technician_comments as JSON null.
        assertEquals(0, output.getJSONArray("departments").length());
        assertEquals(JSONObject.NULL, output.get("technician_comments"));

        JSONObject scoped = new JSONObject().put("sites", new JSONArray().put(0L));
        ShareAPIUtil.getInstance().handleOutputConstruction(scoped, true);
        // With the flag true, site id 0 becomes an entry with text, locked and id keys instead of
        // null.
        assertTrue(new JSONObject("{\"text\":\"Organization default\",\"locked\":false,\"id\":0}").similar(scoped.getJSONArray("sites").get(0)));
    }
}
