/*
 * Checks the request module's custom filter rules against the test database. The rules covered are
 * who may view, update, delete or create filters, the created-time limit added to criteria for
 * users without a privilege, the dynamic criteria of the pending views, and the rewrite of
 * flow-instance waiting conditions. The database is opened once, and one RequestFilterImpl for the
 * request entity serves every test. Tests that sign a user in or set an APIRequest rely on
 * leaveContext clearing both after each test, so no user or request context carries over into the
 * next test.
 */
package com.calvodex.servicedesk.customfilter.module;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestFilterImplTest {

    /**
     * Static because it is built once in open and shared by all tests; it holds no per-test state
     * of its own.
     */
    private static RequestFilterImpl filters;

    @BeforeAll
    static void open() throws Exception {
        Database.open();
        filters = new RequestFilterImpl(Entity.getByName("request"), "request");
    }

    @AfterEach
    void leaveContext() {
        // Both the API request and the credentials are cleared, because the permission and
        // criteria methods read the current user from one or the other.
        APIContext.setAPIRequest(null);
        AuthUtil.flushCredentials();
    }

    /** Signs the user in on this thread; returns the user's id. */
    private static long as(String login) throws Exception {
        AuthUtil.setUserCredential(AuthUtil.getCredential(login, login));
        return AuthUtil.getUserCredential().getUserId();
    }

    /**
     * Builds the smallest filter JSON the permission check reads: name and internal_name share one
     * value, scope is one of the CustomFilterUtil constants or 0, and created_by.id is the owner
     * compared against the user id.
     */
    private static JSONObject filter(String name, long createdBy, int scope) {
        return new JSONObject().put("name", name).put("internal_name", name).put("scope", scope).put("created_by", new JSONObject().put("id", createdBy));
    }

    @Test
    void permissionsOnDefaultOwnAndSharedFilters() throws Exception {
        JSONObject all = filter("All_Requests", 1, CustomFilterUtil.PUBLIC);
        assertTrue(filters.isUserPermitted(as("administrator"), FilterOperation.UPDATE_FILTER, all));
        // Even user 4 may not update the Open_System default filter, though the next line shows
        // the same user may create public filters.
        assertFalse(filters.isUserPermitted(4L, FilterOperation.UPDATE_FILTER, filter("Open_System", 1, CustomFilterUtil.PUBLIC)));
        assertTrue(filters.isUserPermitted(4L, FilterOperation.CREATE_PUBLIC_FILTER, null));
        // The signed-in user becomes the technician. The following checks pass user id 2
        // explicitly, and the asserts treat that id as the technician.
        as("technician");
        assertTrue(filters.isUserPermitted(2L, FilterOperation.VIEW_FILTER, all));
        // All_Pending_Requester is a requester's default view, so the technician cannot view it
        // even though its scope is public.
        assertFalse(filters.isUserPermitted(2L, FilterOperation.VIEW_FILTER, filter("All_Pending_Requester", 1, CustomFilterUtil.PUBLIC)));
        assertFalse(filters.isUserPermitted(2L, FilterOperation.UPDATE_FILTER, all));
        // A public filter created by user 4 is visible to user 2 but may not be deleted by user 2.
        // In contrast, a private filter (scope 0) created by user 2 may be updated by its creator.
        JSONObject adminsPublic = filter("Escalated", 4, CustomFilterUtil.PUBLIC);
        assertFalse(filters.isUserPermitted(2L, FilterOperation.DELETE_FILTER, adminsPublic));
        assertTrue(filters.isUserPermitted(2L, FilterOperation.VIEW_FILTER, adminsPublic));
        assertTrue(filters.isUserPermitted(2L, FilterOperation.UPDATE_FILTER, filter("Mine", 2, 0)));
        // A closely shared filter is hidden from user 2 until shared_to lists group 1, which the
        // test data must contain user 2 in.
        JSONObject shared = filter("Shared", 4, CustomFilterUtil.CLOSELY_SHARED);
        assertFalse(filters.isUserPermitted(2L, FilterOperation.VIEW_FILTER, shared));
        shared.put("shared_to", new JSONArray().put(new JSONObject().put("group", new JSONObject().put("id", 1))));
        assertTrue(filters.isUserPermitted(2L, FilterOperation.VIEW_FILTER, shared));
        // put returns the same object, so the shared filter is marked inactive in place before
        // SHOW_ALL is refused for it.
        assertFalse(filters.isUserPermitted(2L, FilterOperation.SHOW_ALL, shared.put("is_active", false)));
        // A requester's default view is not one of the signed-in technician's.
        assertFalse(filters.isUserPermitted(3L, FilterOperation.VIEW_FILTER, filter("All_Requests_Requester", 1, CustomFilterUtil.PUBLIC)));
        assertFalse(filters.isUserPermitted(2L, FilterOperation.CREATE_CLOSELY_SHARED_FILTER, null));
    }

    @Test
    void createdTimeLimitForUsersWithoutThePrivilege() throws Exception {
        Row own = row("CustomFilterDetails", "FILTERMODULE", "request", "FILTERNAME", "My laptops", "CREATEDBY", 2L);
        TestServer.add(own);
        Entity request = Entity.getByName("request");
        JSONObject empty = new JSONObject().put("field", "due_by_time").put("condition", "is empty");

        // getModifiedDateFieldCriteria reads the user from the APIRequest in APIContext, so the
        // request must be set before the calls. For user 2, a lone "is empty" condition on
        // due_by_time comes back as an array: the first entry is rewritten to "is" with value -1,
        // and the second is a created_time "greater than" limit.
        APIRequest apiRequest = new APIRequest(null, false);
        apiRequest.userId = 2L;
        APIContext.setAPIRequest(apiRequest);
        JSONArray searched = (JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(empty, request, true, null);
        assertEquals(-1L, searched.getJSONObject(0).getLong("value"));
        assertEquals("is", searched.getJSONObject(0).getString("condition"));
        assertEquals("created_time", searched.getJSONObject(1).getString("field"));
        assertEquals("greater than", searched.getJSONObject(1).getString("condition"));
        // With an empty criteria array, the All_Completed view and user 2's own filter each gain
        // exactly one entry, the created-time limit. The Open_System view gains none.
        assertEquals(1, ((JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(new JSONArray(), request, false, new JSONObject().put("name", "All_Completed"))).length());
        assertEquals(1, ((JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(new JSONArray(), request, false, new JSONObject().put("id", own.get("FILTERID")))).length());
        assertEquals(0, ((JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(new JSONArray(), request, false, new JSONObject().put("name", "Open_System"))).length());

        // The same APIRequest object is still in the context, so changing userId switches the
        // user. For user 4 the subject condition comes back alone, with no limit appended.
        apiRequest.userId = 4L;
        assertEquals(1, ((JSONArray) RequestFilterImpl.getModifiedDateFieldCriteria(new JSONObject().put("field", "subject").put("condition", "is"), request, true, null)).length());
    }

    @Test
    void pendingViewsAndWaitingStatementCriteria() throws Exception {
        // WorkOrderStates is inner-joined because the pending criteria may refer to its columns.
        // The test data must hold at least two requests that match for user 3.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sq.setCriteria((com.adventnet.ds.query.Criteria) filters.getDynamicFilterCriteria(new JSONObject().put("name", "All_Pending_Requester"), 3L));
        DataObject mine = DataAccessUtil.getInstance().get(sq);
        assertTrue(mine.size("WorkOrder") >= 2);
        // All_Requests yields no dynamic criteria at all, so null comes back rather than an empty
        // criteria.
        assertEquals(null, filters.getDynamicFilterCriteria(new JSONObject().put("name", "All_Requests"), 3L));

        JSONObject waiting = new JSONObject().put("field", "flow_instance.waiting_on_statement.type").put("condition", "is").put("values", new JSONArray().put("approval"));
        // The condition is changed in place. A children array is added whose first entry tests
        // waiting_on_forked_statement.type, joined by "or", so a request waiting on either kind of
        // statement matches.
        RequestFilterImpl.getModifiedCriteriaForFlowInstance(waiting);
        JSONObject forked = waiting.getJSONArray("children").getJSONObject(0);
        assertEquals("flow_instance.waiting_on_forked_statement.type", forked.getString("field"));
        assertEquals("or", forked.getString("logical_operator"));
    }
}
