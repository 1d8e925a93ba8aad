/*
 * Drives HdUserAdminUtil against the running TestServer. Users are filled into requester or
 * technician forms and added, then checked by signing in over the HTTP API and by reading names,
 * mail ids and roles back. The first test reuses the same form objects for the edit, so setUserID
 * has to be called before saveUserDetails to point the save at the added user. The purchase-order
 * test calls checkPOApprover directly with a hand-built user data object rather than a saved form.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.TestServer;

/** Users added and edited from the user pages' forms (no page calls them yet). */
@ExtendWith(TestServer.class)
class HdUserAdminUtilTest {

    @Test
    void addedUsersSignInAndAnEditIsSaved() throws Exception {
        HdUserAdminUtil util = HdUserAdminUtil.getInstance();
        RequesterDefForm requester = new RequesterDefForm();
        util.setRequesterDefForm(requester, "Kb requester", "kbreq@example.org", "kbreq", "kbreq", null);
        // The AaaUser row's USER_ID in the returned data object is the new user's id, which the
        // later edit and checks need.
        Long requesterId = (Long) util.addUserDetails(requester, "Requester").getFirstValue("AaaUser", "USER_ID");
        TechnicianDefForm technician = new TechnicianDefForm();
        util.setRequesterDefForm(technician, "Kb technician", "kbtech@example.org", "kbtech", "kbtech", null);
        // Only the technician form carries roles; the requester gets none here and still signs in
        // below.
        technician.setAssignedRoles(new String[] {"15"});
        Long technicianId = (Long) util.addUserDetails(technician, "Technician").getFirstValue("AaaUser", "USER_ID");
        // A 200 from each API call made with the new login name shows that both accounts sign in
        // with the password given to setRequesterDefForm.
        assertEquals(200, TestServer.open("GET", "kbreq", "/api/v3/announcements", null).getResponseCode());
        assertEquals(200, TestServer.open("GET", "kbtech", "/api/v3/requests", null).getResponseCode());
        assertTrue(ServiceDeskUtil.getInstance().isTechnicianCheck(technicianId));

        // The id ties the reused form to the user added above, so saveUserDetails saves onto that
        // user.
        requester.setUserID(requesterId.toString());
        requester.setFullName("Kb requester renamed");
        requester.setEmail("kbreq.new@example.org");
        util.saveUserDetails(requester, "Requester");
        assertEquals("Kb requester renamed", ServiceDeskUtil.getInstance().getUserName(requesterId));
        // The lookup by the new address must return the same id, which shows the edit replaced the
        // address on this user.
        assertEquals(requesterId, ServiceDeskUtil.getInstance().getUserIdForMail("kbreq.new@example.org"));
        technician.setUserID(technicianId.toString());
        // Sending both role ids on the edit must leave the credential with exactly the two roles
        // the assertion lists, in that order.
        technician.setAssignedRoles(new String[] {"15", "16"});
        util.saveUserDetails(technician, "SDCrew");
        assertEquals(List.of("ViewRequests", "ModifyRequests"), AuthUtil.getCredential("kbtech", "kbtech").getRoles());
    }

    /** A requester added with a login holds ViewRequests, as the seeded one: he lists and gets his own requests. */
    @Test
    void anAddedRequesterReadsHisOwnRequests() throws Exception {
        RequesterDefForm requester = new RequesterDefForm();
        HdUserAdminUtil.getInstance().setRequesterDefForm(requester, "Own reader", "ownreader@example.org", "ownreader", "ownreader", null);
        HdUserAdminUtil.getInstance().addUserDetails(requester, "Requester");
        // The request is created through the API under the new login, and its returned id is used
        // to fetch it back.
        String id = TestServer.api("POST", "ownreader", "/requests", new JSONObject().put("request", new JSONObject().put("subject", "Kb mine"))).getJSONObject("request").getString("id");
        // The listing must answer with the status code 2000, as TestServer.statusCode reports it.
        assertEquals(2000, TestServer.statusCode(TestServer.api("GET", "ownreader", "/requests", null)));
        assertEquals("Kb mine", TestServer.api("GET", "ownreader", "/requests/" + id, null).getJSONObject("request").getString("subject"));
    }

    /** An unticked purchase-order approver box on an edit removes the user's approval. */
    @Test
    void untickedPOApproverBoxRemovesTheApprover() throws Exception {
        // User 3 is made an approver first, so the edit has an approval to take away.
        POUtil.addApproverDetails(3L, -1.0, 0L, true, "test");
        // checkPOApprover receives the user only as a data object that holds one AaaUser row with
        // USER_ID 3.
        DataObject user = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AaaUser");
        row.set("USER_ID", 3L);
        user.addRow(row);
        // A fresh RequesterDefForm has the approver box unset, which stands for the unticked box;
        // "update" marks the call as an edit.
        HdUserAdminUtil.getInstance().checkPOApprover(new RequesterDefForm(), user, "update");
        assertFalse(POUtil.isPOApprover(3L));
    }
}
