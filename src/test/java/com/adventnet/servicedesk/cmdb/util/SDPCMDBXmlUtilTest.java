/*
 * Checks the VIP mark that SDPCMDBXmlUtil writes into a configuration item's JSON. Two users are
 * linked to items 88001 (VIP) and 88002 (not VIP), and item 88003 has no user. The test compares
 * the mark for each case.
 */
package com.adventnet.servicedesk.cmdb.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

/** The VIP mark on the data of a user's configuration item. */
class SDPCMDBXmlUtilTest {

    private static void user(long ciId, boolean vip) throws Exception {
        // The SDUser row takes its USERID from the AaaUser row, and both rows are added in one
        // call. CIID links the user to the item.
        Row user = row("AaaUser", "FIRST_NAME", "Kb CI user " + ciId);
        TestServer.add(user, row("SDUser", "USERID", user.get("USER_ID"), "FIRSTNAME", "Kb CI user " + ciId, "STATUS", "ACTIVE", "ISVIPUSER", vip, "CIID", ciId));
    }

    @Test
    void aVipUsersItemIsMarkedOthersAreNot() throws Exception {
        Database.open();
        user(88001L, true);
        user(88002L, false);
        SDPCMDBXmlUtil util = SDPCMDBXmlUtil.getInstance();
        JSONObject vip = new JSONObject();
        util.getAndAddVipUserIcon(88001L, vip);
        // A VIP user's item gets markup that carries the vip-requester-lg icon class.
        assertTrue(vip.getString("VIP").contains("vip-requester-lg"));
        JSONObject plain = new JSONObject();
        util.getAndAddVipUserIcon(88002L, plain);
        // A non-VIP user's item still gets the key, with an empty string.
        assertEquals("", plain.getString("VIP"));
        JSONObject nobody = new JSONObject();
        util.getAndAddVipUserIcon(88003L, nobody);
        // An item with no linked user gets no VIP key at all.
        assertFalse(nobody.has("VIP"));
        // No CI type is mapped to requesters here, so the data of any item carries an empty mark.
        assertEquals("", util.getCIData(88001L, 1L).getString("VIP"));
    }
}
