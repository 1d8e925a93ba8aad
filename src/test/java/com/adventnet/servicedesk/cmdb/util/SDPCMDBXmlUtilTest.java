package com.adventnet.servicedesk.cmdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.TestServer;

/** The VIP mark on the data of a user's configuration item. */
class SDPCMDBXmlUtilTest {

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
    }

    private static void user(long ciId, boolean vip) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Kb CI user " + ciId);
        dobj.addRow(user);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("FIRSTNAME", "Kb CI user " + ciId);
        sdUser.set("STATUS", "ACTIVE");
        sdUser.set("ISVIPUSER", vip);
        sdUser.set("CIID", ciId);
        dobj.addRow(sdUser);
        DataAccess.add(dobj);
    }

    @Test
    void aVipUsersItemIsMarkedOthersAreNot() throws Exception {
        TestServer.start();
        user(88001L, true);
        user(88002L, false);
        SDPCMDBXmlUtil util = SDPCMDBXmlUtil.getInstance();
        JSONObject vip = new JSONObject();
        util.getAndAddVipUserIcon(88001L, vip);
        assertTrue(vip.getString("VIP").contains("vip-requester-lg"));
        JSONObject plain = new JSONObject();
        util.getAndAddVipUserIcon(88002L, plain);
        assertEquals("", plain.getString("VIP"));
        JSONObject nobody = new JSONObject();
        util.getAndAddVipUserIcon(88003L, nobody);
        assertFalse(nobody.has("VIP"));
        // No CI type is mapped to requesters here, so the data of any item carries an empty mark.
        assertEquals("", util.getCIData(88001L, 1L).getString("VIP"));
    }
}
