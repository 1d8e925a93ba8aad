/*
 * Tests ChangeManagementUtil against the shared test database and its mail outbox. Each test seeds
 * its own changes through addChange, which always makes user 3 the initiator and maps user 4 into
 * role 4. Tests then call the utility and read the results back through CMQueryUtil, or find the
 * mail written to the outbox. Per-thread state and credentials are cleared after every test, so a
 * user set in one test never leaks into the next.
 */
package com.adventnet.servicedesk.change;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

/** Changes: who sees them, their closing, bulk owners, details, mail text and recipients. */
class ChangeManagementUtilTest {

    /**
     * The folder where sent mail lands as one file per message. The closing test searches it for
     * its own subject line.
     */
    private static File outbox;

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
        outbox = TestServer.outbox();
    }

    @AfterEach
    void forget() throws Exception {
        // The utility keeps per-thread state between calls, and the visibility test installs a
        // requester credential; both are dropped here.
        ChangeManagementUtil.getInstance().resetThreadLocal();
        AuthUtil.flushCredentials();
    }

    /** A change in the Implementation stage of workflow 1, owned by the technician, site 1, group 2. */
    private static Long addChange(String title, Long site, Long owner) throws Exception {
        // The CHANGEID is generated on insert and read back from the added row. CREATEDTIME is
        // fixed so every change gets the same creation time.
        Long id = (Long) TestServer.add(row("ChangeDetails", "TITLE", title, "INITIATORID", 3L, "TECHNICIANID", owner, "SITEID", site, "GROUPID", 2L, "WFID", 1L,
                "WFSTAGEID", 4L, "WFSTATUSID", 5L, "CHANGETYPEID", 1L, "CREATEDTIME", 1700000000000L)).getFirstValue("ChangeDetails", "CHANGEID");
        // Links the change to service 1 and maps user 4 into role 4 on it. The details test later
        // sees user 4 as the CAB member "administrator".
        TestServer.add(row("ChangeToService", "CHANGEID", id, "SERVICEID", 1L), row("ChangeRoleUserMapping", "CHANGEID", id, "ROLEID", 4L, "USERID", 4L));
        return id;
    }

    /**
     * Runs a restriction criteria through CMQueryUtil and returns the ids of the changes that
     * match it.
     */
    private static List<Long> visible(Criteria crit) throws Exception {
        return CMQueryUtil.getInstance().getChangeIds(crit);
    }

    @Test
    void visibilityFollowsTheUsersRolesGroupsAndSites() throws Exception {
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        // The change has no site and is owned by user 4, so technician 2 can reach it only through
        // group 2 or a part he plays in it.
        Long other = addChange("Other owner's change", null, 4L);
        // The technician views changes of his groups (2 is one of them) and those he plays a part in.
        Criteria tech = util.getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, 2L);
        assertTrue(visible(tech).contains(other));
        // The requester, without ViewChanges, sees only the changes he is associated with.
        AuthUtil.setUserCredential(new Credential("requester", 3L, 3L, ServiceDeskUtil.getInstance().getRolesForUser(3L)));
        Criteria requester = util.getSiteAndGroupRestrictionCriteriaForChange("-2");
        // addChange made user 3 the initiator, which is his only tie to this change.
        assertTrue(visible(requester).contains(other));
        // Moving the initiator to user 4 removes that tie, so the next check expects the change to
        // drop out of the requester's view.
        DataAccess.update(updated(other, "INITIATORID", 4L));
        assertTrue(!visible(util.getSiteAndGroupRestrictionCriteriaForChange("-2")).contains(other));
        // The administrator is not restricted; a site out of the technician's sites is refused.
        assertNull(util.getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, 4L));
        // The message is compared word for word, so any change to its wording breaks this
        // assertion.
        Exception refused = assertThrows(Exception.class, () -> util.getSiteAndGroupRestrictionCriteriaForChange("7", null, true, 2L));
        assertEquals("Site mentioned does not falls under the scope of user", refused.getMessage());
    }

    @Test
    void statusCommentsKeepTheirBackslashes() throws Exception {
        // The replacement text ends in backslashes. In a regex replacement string a backslash is
        // an escape character, so this pins that it is copied literally.
        assertEquals("Closed: saved to C:\\backup\\", ChangeManagementUtil.getInstance().replaceStatusComments("Closed: $StatusComments", "saved to C:\\backup\\", null, false));
    }

    /**
     * Loads the change, sets one column and marks the row as updated. Nothing is stored until the
     * caller passes the result to DataAccess.update.
     */
    private static DataObject updated(Long changeId, String column, Object value) throws Exception {
        DataObject dobj = CMQueryUtil.getInstance().getCmCoCrDO(changeId);
        Row row = dobj.getRow("ChangeDetails");
        row.set(column, value);
        dobj.updateRow(row);
        return dobj;
    }

    @Test
    void closingNeedsTheMandatoryFieldsThenWritesCommentsAndMailsTheConfiguredUsers() throws Exception {
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        Long id = addChange("Upgrade the mail server", 1L, 2L);
        ServiceDeskException missing = assertThrows(ServiceDeskException.class,
                () -> util.updateChangeStatusDetails(id.toString(), null, "6", "2", "7", "1", "Done"));
        assertEquals("Close Mandatory fields need to be filled", missing.getMessage());
        // The refused call leaves the status at 5, the value addChange seeded.
        assertEquals(5L, CMQueryUtil.getInstance().getCmCoCrDO(id).getFirstValue("ChangeDetails", "WFSTATUSID"));

        DataAccess.update(updated(id, "CLOSURECODEID", 1L));
        // Clears the change details held for this thread, which the refused call may have filled.
        // This makes the next call read the row that now has a closure code.
        util.resetChangeDetailsInThreadLocal();
        // The "$5" in the comment checks that a dollar sign followed by a digit is kept as text
        // and not read as a placeholder or group reference.
        LinkedHashMap result = util.updateChangeStatusDetails(id.toString(), null, "6", "2", "7", "1", "Rolled out $5 patch");
        assertEquals("Completed", result.get("currentStatusName"));
        assertEquals("Close", result.get("currentStageName"));
        Row change = CMQueryUtil.getInstance().getCmCoCrDO(id).getRow("ChangeDetails");
        assertEquals(6L, change.get("WFSTAGEID"));
        assertTrue(change.get("COMPLETEDTIME") != null);
        String mail = null;
        // Earlier tests may have written mail as well, so every file is scanned and the one
        // carrying this change's subject is kept.
        for (File f : outbox.listFiles()) {
            String text = Files.readString(f.toPath());
            if (text.contains("Subject: Change " + id + " is closed")) {
                mail = text;
            }
        }
        // The failure message prints the mail found, or "null", to show what was actually sent.
        assertTrue(mail != null && mail.contains("administrator@helpdesk.local") && mail.contains("Rolled out $5 patch (Technician)"), String.valueOf(mail));
    }

    @Test
    void bulkAssignHonoursEditRightsAndTheOwnersSites() throws Exception {
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        // A new organization gives a site the technician is not granted.
        Long branch = (Long) TestServer.add(row("SDOrganization", "NAME", "Branch office")).getFirstValue("SDOrganization", "ORG_ID");
        // The seed rows give the technician (2) the default site (1) only.
        {
            Long here = addChange("Printer firmware", 1L, 4L);
            Long elsewhere = addChange("Branch router", branch, 4L);
            // Going by the assertions, the argument after the ids is the acting user (4 here, 3
            // below) and the last one is the new owner.
            HashMap result = util.changeBulkAssign(new String[]{here.toString(), elsewhere.toString()}, 4L, 2L);
            // Owner 2 has only site 1, so the change at the branch site is reported as
            // site-restricted and not reassigned.
            assertEquals(Set.of(elsewhere), result.get("siterestrictlist"));
            assertEquals(2L, CMQueryUtil.getInstance().getCmCoCrDO(here).getFirstValue("ChangeDetails", "TECHNICIANID"));
            // The requester may not edit the change.
            HashMap refused = util.changeBulkAssign(new String[]{here.toString()}, 3L, 4L);
            // Requester 3 lacks edit rights, so the change is listed under editrestrictlist.
            assertEquals(Set.of(here), refused.get("editrestrictlist"));
        }
    }

    @Test
    void detailsTextAndRecipientsOfAChange() throws Exception {
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        Long id = addChange("New backup policy", 1L, 2L);
        Long assetId = (Long) TestServer.add(row("Resources", "RESOURCENAME", "Backup server")).getFirstValue("Resources", "RESOURCEID");
        TestServer.add(row("ChangeToAsset", "CHANGEID", id, "ASSETID", assetId));

        // User 3 is made a VIP only for this call and is reset in the finally block, so other
        // tests still see him as an ordinary user.
        TestServer.exec("UPDATE SDUser SET ISVIPUSER = TRUE WHERE USERID = 3");
        HashMap details;
        try {
            // The servlet request carries an empty parameter map.
            details = util.getChangeDetails(CMQueryUtil.getInstance().getChangeDetailsTableDO(id), TestServer.servletRequest(new HashMap<>()));
        } finally {
            TestServer.exec("UPDATE SDUser SET ISVIPUSER = FALSE WHERE USERID = 3");
        }
        assertEquals(List.of("Requester", "Technician", true), List.of(details.get("INITIATOR"), details.get("TECHNICIAN"), details.get("ISVIPUSER")));
        // The SERVICEID value is copied into a HashMap so equality does not depend on the map type
        // the utility returns.
        assertEquals(Map.of(1L, "Email"), new HashMap<>((Map) details.get("SERVICEID")));
        assertEquals(Map.of(assetId, "Backup server"), details.get("ASSETID"));
        // Change 1 comes from the seed data, which holds this full description.
        assertEquals("Move the mail server to the new release.", util.getChangeDetails(CMQueryUtil.getInstance().getChangeDetailsTableDO(1L),
                TestServer.servletRequest(new HashMap<>())).get("FULL_DESCRIPTION"));

        ArrayList columns = NotificationUtil.getInstance().getReplaceListForChange();
        // "<ok>" is passed as the status comment; the expected output shows it HTML-escaped.
        String text = util.getReplacedString("$Title by $ChangeOwner; CAB: $CABUsers; services: $Services; assets: $Assets; $StatusComments",
                CMQueryUtil.getInstance().getChangeDetailsTableDO(id), columns, "<ok>", 4L, true);
        assertEquals("New backup policy by Technician; CAB: administrator; services: Email; assets: Backup server; &lt;ok&gt;", text);

        // The returned map is keyed by Long user id; each value maps the user id as a string to
        // that user's mail address.
        LinkedHashMap to = util.getToAddress("1", id.toString(), "6", "7");
        assertEquals(new HashSet<>(List.of(1L, 3L, 4L)), to.keySet());
        assertEquals(Map.of("3", "requester@helpdesk.local"), to.get(1L));
        assertEquals(Map.of("4", "administrator@helpdesk.local"), to.get(4L));
    }
}
