/*
 * Checks QueueUtil and some SDUtil lookups against the test database. It covers the leave
 * notification a technician's groups receive, name and id lookups for groups, statuses and
 * components, and the cleanup when a group is deleted. The outbox directory is fetched once, and
 * the mail test counts its files, so the single-mail check assumes nothing else is mailed there
 * during the class. The deletion test inserts rows in every table that refers to group 50, then
 * runs the cascade and set-null cleanups one after the other.
 */
package com.adventnet.servicedesk.util;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The group and definition utilities, and the leave notification to a technician's groups. */
class QueueUtilTest {

    private static File outbox;

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
        outbox = TestServer.outbox();
    }

    @Test
    void leaveIsMailedOnceToTheMembersOfTheTechniciansGroups() throws Exception {
        // A leave for technician 2. Its generated LEAVEID is passed to the notification.
        Long leaveId = (Long) TestServer.add(row("TechUnavailability", "TECHNICIANID", 2L, "FROMDATE", 1893456000000L, "TODATE", 1893628800000L, "COMMENTS", "Holiday trip"))
                .getFirstValue("TechUnavailability", "LEAVEID");

        QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");

        File[] mails = outbox.listFiles();
        // Exactly one mail file means every group member is reached by a single message, not one
        // message per member or per group.
        assertEquals(1, mails.length);
        String mail = Files.readString(mails[0].toPath());
        assertTrue(mail.contains("Subject: Technician is on leave") && mail.contains("Holiday trip"), mail);
        assertTrue(mail.contains("technician@helpdesk.local") && mail.contains("administrator@helpdesk.local"), mail);
        // Recipients are gathered into a set, so the check covers who was notified but not how
        // many Notification rows each recipient got.
        Iterator it = DataAccess.get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "QUEUE_APPLY_LEAVE", 0)).getRows("Notification");
        Set<Object> recipients = new HashSet<>();
        while (it.hasNext()) {
            recipients.add(((Row) it.next()).get("RECIPIENTID"));
        }
        assertEquals(Set.of(4L, 2L), recipients);
    }

    @Test
    void groupAndStatusLookups() throws Exception {
        QueueUtil qUtil = QueueUtil.getInstance();
        // Ids and names come back as strings, and an unknown group id gives "-1" rather than null.
        assertEquals("1", qUtil.getQueueID("service desk", 1L));
        assertEquals("-1", qUtil.getQueueName(99L, 1L));
        // The value for group 2 renders as the group name followed by its site name.
        assertEquals("Network, Default Site", qUtil.getAllQueuesWithSite().get(2L).toString());
        assertEquals(2L, SDUtil.getStatusNameIdMap().get("On Hold"));
        assertEquals("On Hold", SDUtil.getStatusName(2L, "-"));
        // An unknown status id returns the default that the caller passed in.
        assertEquals("-", SDUtil.getStatusName(99L, "-"));
        assertEquals(Integer.valueOf(1), SDUtil.getInstance().getCopyCustomSitesCount());
        // The component flagged as deleted is left out of the full map, but looking it up by id
        // still finds it.
        exec("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, ISDELETED) VALUES (1, 'Printer', FALSE), (2, 'Fax', TRUE)");
        assertEquals("{1=Printer}", SDUtil.componentDefinition().toString());
        assertEquals("Fax", SDUtil.componentDefinition(2L).get(2L));
    }

    @Test
    void deletedGroupLeavesNoMembersEscalationsOrDefaults() throws Exception {
        exec("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (50, 'Printers', 1)");
        exec("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (50, 2)");
        exec("INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (50)");
        exec("INSERT INTO QueueEscalation (QUEUEID, ESCALATETOID) VALUES (50, 50)");
        exec("INSERT INTO QueueRoleToUserMapping (QUEUEID, ROLEID, USERID) VALUES (50, 1, 2)");
        exec("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME) VALUES (50, 'Printer jam')");
        exec("INSERT INTO RequestTemplate_Fields (TEMPLATEID, GROUPID) VALUES (50, 50)");
        exec("INSERT INTO SLA_WOStates (SLAID, QUEUEID) VALUES (1, 50)");

        // The cascade removes member, role-mapping and escalation rows. Set-null then clears the
        // group from the template's default field and the SLA state without deleting those rows.
        QueueUtil.getInstance().handleOnDeleteCascade(50L);
        QueueUtil.getInstance().handleOnDeleteSetNull(50L);

        assertEquals(0L, exec("SELECT COUNT(*) FROM Queue_Technician WHERE QUEUEID = 50"));
        assertEquals(0L, exec("SELECT COUNT(*) FROM QueueRoleToUserMapping WHERE QUEUEID = 50"));
        assertEquals(0L, exec("SELECT COUNT(*) FROM EscalateToMediator WHERE ESCALATETOID = 50"));
        assertNull(exec("SELECT GROUPID FROM RequestTemplate_Fields WHERE TEMPLATEID = 50"));
        assertNull(exec("SELECT QUEUEID FROM SLA_WOStates WHERE SLAID = 1"));
    }
}
