/*
 * Tests the account lookup by login address and organization deletion on the opened test database.
 * The once-per-class setup stores two organizations, each with an account definition, and gives
 * only 802 an account user. The deletion test depends on that difference. It removes 801 for good,
 * while the lookup test reads only 802, so the two tests can run in either order.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class MspAdminOperationalUtilTest {

    @BeforeAll
    static void addAccounts() throws Exception {
        // The database has to be open before TestServer.add writes any rows into it.
        Database.open();
        addAccount(801L, "/acme", null);
        addAccount(802L, "/globex", 3L);
    }

    private static void addAccount(Long orgId, String uri, Long userId) throws Exception {
        // Both logo paths come from the address, so "/globex" stores "/globex/login.png" and
        // "/globex/header.png".
        TestServer.add(row("SDOrganization", "ORG_ID", orgId, "NAME", "Org " + orgId),
                row("AccountDefinition", "ORG_ID", orgId, "LOGIN_URI", uri, "LOG_LOGO", uri + "/login.png", "HEAD_LOGO", uri + "/header.png"));
        if (userId != null) {
            TestServer.add(row("AccountUsers", "ORG_ID", orgId, "USERID", userId));
        }
    }

    @Test
    void loginInfoIsFoundByTheAccountsAddressInAnyCase() throws Exception {
        // "/GLOBEX" finds the row stored as "/globex", which shows the address match ignores case;
        // the table maps ACC_ID to the organization id.
        Hashtable info = MspAdminOperationalUtil.getInstance().getLoginInfo("/GLOBEX");
        assertEquals(Map.of("ACC_ID", 802L, "LOG_IMG", "/globex/login.png", "HEAD_IMG", "/globex/header.png"), info);
        // An address with no account gives null, not an empty table.
        assertNull(MspAdminOperationalUtil.getInstance().getLoginInfo("/initech"));
    }

    @Test
    void organizationIsDeletedUnlessItsAccountHasUsers() throws Exception {
        HttpServletRequest request = TestServer.servletRequest(Map.of());
        // Organization 802 has account user 3, so deletion is refused and no success message is
        // set.
        assertEquals("Fail", MspAdminOperationalUtil.getInstance().deleteOrganization(request, 802L));
        assertNull(request.getAttribute("successMessages"));
        // The same request is used again, so the single success message can only come from this
        // deletion.
        assertEquals("Success", MspAdminOperationalUtil.getInstance().deleteOrganization(request, 801L));
        assertEquals(1, ((List) request.getAttribute("successMessages")).size());
        // Comparator 0 is equality, so this shows that deleting the organization also removed its
        // account definition.
        assertTrue(DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), 801L, 0)).isEmpty());
    }
}
