package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.TestServer;

/** User management through /UserOperation.do: deleting users and changing passwords. */
class UserOperationUtilTest {

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
    }


    /** A requester whose login name and password are the name. */
    private static Long requester(String name) throws Exception {
        TestServer.start();
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", name);
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", name);
        login.set("DOMAINNAME", "-");
        login.set("PASSWORD", name);
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        dobj.addRow(account);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("FIRSTNAME", name);
        sdUser.set("STATUS", "ACTIVE");
        dobj.addRow(sdUser);
        return (Long) DataAccess.add(dobj).getFirstValue("AaaUser", "USER_ID");
    }

    private static JSONObject op(String user, String query) throws Exception {
        return TestServer.get(user, "/UserOperation.do?" + query).getJSONObject("attributes").getJSONObject("result");
    }

    @Test
    void passwordsChangeWithTheOldOneAndNeverForTheAdministrator() throws Exception {
        requester("kbpw");
        assertEquals("Success", op("kbpw", "operation=changePassword&loginName=kbpw&oldPassword=kbpw&newPassword=fresh").getString("OPERATIONSTATUS"));
        assertEquals("fresh", DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "kbpw", 0)).getFirstValue("AaaLogin", "PASSWORD"));
        assertEquals("The old password is wrong", op("technician", "operation=changePassword&loginName=kbpw&oldPassword=kbpw&newPassword=x").getString("MESSAGE"));
        assertEquals("Login Name or old Password or New Password is null", op("technician", "operation=changePassword&loginName=kbpw&newPassword=x").getString("MESSAGE"));
        assertEquals("Administrator user Password cannot be changed", op("administrator", "operation=resetPassword&loginName=administrator&newPassword=x").getString("MESSAGE"));
        assertEquals("Success", op("administrator", "operation=resetPassword&loginName=kbpw&newPassword=again").getString("OPERATIONSTATUS"));
    }

    @Test
    void deletesAUserOfTheRightTypeButNeverOnesOwnAccount() throws Exception {
        Long gone = requester("kbgone");
        assertEquals("Unable to edit. User found is not a technician", op("administrator", "operation=deleteTechnician&techLoginName=kbgone").getString("MESSAGE"));
        assertEquals("User doesn't have the permission to delete his own account ", op("administrator", "operation=deleteTechnician&techLoginName=administrator").getString("MESSAGE"));
        assertEquals("No user found with the specified details", op("administrator", "operation=deleteRequester&reqLoginName=kbnobody").getString("MESSAGE"));
        JSONObject deleted = op("administrator", "operation=deleteRequester&reqLoginName=kbgone");
        assertEquals("Requester deleted successfully", deleted.getString("MESSAGE"));
        assertTrue(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), gone, 0)).isEmpty());
    }
}
