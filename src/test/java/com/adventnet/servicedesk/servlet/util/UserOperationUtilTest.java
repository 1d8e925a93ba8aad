/*
 * Drives the user operations page on a running test server to change and reset passwords and to
 * delete technicians and requesters. It checks both the messages returned and the rows left in the
 * user tables. The requester helper creates a user whose login name and password are both the
 * given name. op returns the result object that holds OPERATIONSTATUS and MESSAGE. Two tests call
 * UserOperationUtil directly under a credential they set and then flush: one maps custom fields to
 * API names, and one checks a delete refused by the user API.
 */
package com.adventnet.servicedesk.servlet.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.server.TestServer;

/** User management through /UserOperation.do: deleting users and changing passwords. */
@ExtendWith(TestServer.class)
class UserOperationUtilTest {

    /** A requester whose login name and password are the name. */
    private static Long requester(String name) throws Exception {
        // The user, login, account and SDUser rows are linked by the ids that TestServer.row
        // assigns, and they are inserted together. DOMAINNAME "-" is used for every login made
        // here.
        Row user = row("AaaUser", "FIRST_NAME", name);
        Row login = row("AaaLogin", "USER_ID", user.get("USER_ID"), "NAME", name, "DOMAINNAME", "-", "PASSWORD", name);
        TestServer.add(user, login, row("AaaAccount", "LOGIN_ID", login.get("LOGIN_ID")), row("SDUser", "USERID", user.get("USER_ID"), "FIRSTNAME", name, "STATUS", "ACTIVE"));
        return (Long) user.get("USER_ID");
    }

    private static JSONObject op(String user, String query) throws Exception {
        return TestServer.get(user, "/UserOperation.do?" + query).getJSONObject("attributes").getJSONObject("result");
    }

    @Test
    void passwordsChangeWithTheOldOneAndNeverForTheAdministrator() throws Exception {
        requester("kbpw");
        // The user changes his own password by giving the old one. The next line reads the stored
        // PASSWORD back and finds exactly the new text.
        assertEquals("Success", op("kbpw", "operation=changePassword&loginName=kbpw&oldPassword=kbpw&newPassword=fresh").getString("OPERATIONSTATUS"));
        assertEquals("fresh", DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "kbpw", 0)).getFirstValue("AaaLogin", "PASSWORD"));
        // After the change, kbpw is no longer the old password, so the technician's attempt fails
        // on it.
        assertEquals("The old password is wrong", op("technician", "operation=changePassword&loginName=kbpw&oldPassword=kbpw&newPassword=x").getString("MESSAGE"));
        // Leaving out oldPassword gives the null-parameter message rather than a wrong-password
        // one.
        assertEquals("Login Name or old Password or New Password is null", op("technician", "operation=changePassword&loginName=kbpw&newPassword=x").getString("MESSAGE"));
        // The administrator's own password cannot be reset, not even by the administrator.
        // Resetting another user's password succeeds without the old one.
        assertEquals("Administrator user Password cannot be changed", op("administrator", "operation=resetPassword&loginName=administrator&newPassword=x").getString("MESSAGE"));
        assertEquals("Success", op("administrator", "operation=resetPassword&loginName=kbpw&newPassword=again").getString("OPERATIONSTATUS"));
    }

    @Test
    void deletesAUserOfTheRightTypeButNeverOnesOwnAccount() throws Exception {
        Long gone = requester("kbgone");
        // deleteTechnician checks the user type first, so a requester is refused even when the
        // caller is the administrator.
        assertEquals("Unable to edit. User found is not a technician", op("administrator", "operation=deleteTechnician&techLoginName=kbgone").getString("MESSAGE"));
        // The message ends with a space, and the assertion must keep it exactly.
        assertEquals("User doesn't have the permission to delete his own account ", op("administrator", "operation=deleteTechnician&techLoginName=administrator").getString("MESSAGE"));
        assertEquals("No user found with the specified details", op("administrator", "operation=deleteRequester&reqLoginName=kbnobody").getString("MESSAGE"));
        JSONObject deleted = op("administrator", "operation=deleteRequester&reqLoginName=kbgone");
        assertEquals("Requester deleted successfully", deleted.getString("MESSAGE"));
        assertTrue(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), gone, 0)).isEmpty());
        Long mailed = requester("kbmailed");
        Row contact = row("AaaContactInfo", "EMAILID", "kbmailed@example.org");
        TestServer.add(contact, row("AaaUserContactInfo", "USER_ID", mailed, "CONTACTINFO_ID", contact.get("CONTACTINFO_ID")));
        // A requester can also be found by user name plus e-mail address, once a contact row links
        // that address to the user.
        assertEquals("Requester deleted successfully", op("administrator", "operation=deleteRequester&reqUserName=kbmailed&reqEmailId=kbmailed@example.org").getString("MESSAGE"));
        assertTrue(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), mailed, 0)).isEmpty());
    }

    @Test
    void onlyAnAdministratorResetsPasswordsAndDeletesUsers() throws Exception {
        Long kept = requester("kbkept");
        // Both the requester and the technician get AuthError. The checks that follow show that
        // the technician's password and the kept user's rows are unchanged.
        assertEquals("AuthError", TestServer.get("requester", "/UserOperation.do?operation=resetPassword&loginName=technician&newPassword=x").getString("forward"));
        assertEquals("AuthError", TestServer.get("technician", "/UserOperation.do?operation=deleteRequester&reqLoginName=kbkept").getString("forward"));
        assertEquals("technician", DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "technician", 0)).getFirstValue("AaaLogin", "PASSWORD"));
        assertFalse(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), kept, 0)).isEmpty());
    }

    @Test
    void additionalFieldsGivenByTheirNamesAreKeyedByTheirAPINames() throws Exception {
        // replaceValueForUDFValues runs with the administrator's credential set. The credential is
        // flushed in finally so that later tests do not run as the administrator.
        AuthUtil.setUserCredential(AuthUtil.getCredential("administrator", "administrator"));
        try {
            // The date text uses the default SimpleDateFormat pattern and locale, and the method
            // reads it back to the same millisecond value asserted below.
            String neededBy = new SimpleDateFormat().format(new Date(1797760800000L));
            JSONObject udf = UserOperationUtil.getInstance().replaceValueForUDFValues(TestServer.servletRequest(Map.of("Asset Tag", "A-7", "Floor", "Ground floor", "Needed By", neededBy, "Other", "x")), null);
            // Values posted under field names come back keyed by API names, and the date becomes
            // epoch milliseconds. "Other" matches no field and is dropped.
            assertEquals(Map.of("udf_singleline_1", "A-7", "udf_char2", "Ground floor", "udf_datetime_2", 1797760800000L), udf.toMap());
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    /** The user API refuses a requester's delete (4002): the delete fails for its caller and nothing is deleted. */
    @Test
    void aRefusedDeleteIsNoDeletion() throws Exception {
        Long kept = requester("kbrefused");
        AuthUtil.setUserCredential(AuthUtil.getCredential("requester", "requester"));
        try {
            // The caller receives the exception with code 4002. The check after the finally block
            // confirms that the user row is still there.
            assertEquals(4002, assertThrows(SDPAPIException.class, () -> UserOperationUtil.getInstance().deleteUserUsingV3API(kept)).getErrorCode());
        } finally {
            AuthUtil.flushCredentials();
        }
        assertFalse(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), kept, 0)).isEmpty());
    }
}
