/*
 * Drives MailFetchTask end to end. Each test writes a raw .eml file into a temporary drop folder,
 * runs the task as the system user, and then checks the database with TestServer's exec and values
 * queries. The mail.drop.dir property points the task at the folder, and a mail counts as
 * processed only when its file has been moved into the processed subfolder. WO_TO_MESSAGEID links
 * a mail's Message-ID to the request it created, while Notification joined to Notify_WorkOrder
 * records replies and conversations. All tests share one database and folder, so every mail uses
 * its own file name and Message-ID.
 */
package com.calvodex.servicedesk.mail.core;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static com.calvodex.servicedesk.server.TestServer.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Mail intake through the mail fetch schedule: .eml files of the drop folder become requests,
 * replies, e-mail command operations or refused mails.
 */
class MailFetchTaskTest {

    /**
     * The static TempDir is created once for the class, before BeforeAll runs, which is why open
     * can put its path into the system property.
     */
    @TempDir
    static Path drop;

    /**
     * The folder where outgoing mail is written; only the last test reads it, checking that it is
     * not empty.
     */
    private static File outbox;

    @BeforeAll
    static void open() throws Exception {
        Database.open();
        System.setProperty("mail.drop.dir", drop.toString());
        outbox = TestServer.outbox();
    }

    @AfterAll
    static void close() {
        // The property is cleared so that code run after this class does not look in a folder
        // JUnit deletes.
        System.clearProperty("mail.drop.dir");
    }

    /** Drops the mail and runs the schedule as the system user; returns where the file went. */
    private static String fetch(String name, String headers, String body) throws Exception {
        // A body that begins with Content-Type is written as given, so multipart tests can supply
        // their own part headers. Any other body gets a UTF-8 text/plain header and the blank line
        // that ends the headers. The headers passed in must each end with CRLF.
        Files.writeString(drop.resolve(name + ".eml"), headers + "MIME-Version: 1.0\r\n" + (body.startsWith("Content-Type") ? body
                : "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + body));
        // The task runs under the system user's credential, and the finally block clears it even
        // when the task throws.
        AuthUtil.setUserCredential(new Credential(null, ServiceDeskUtil.getInstance().getSystemUser(), null, Collections.emptyList()));
        try {
            new MailFetchTask().executeTask(new TaskContext());
        } finally {
            AuthUtil.flushCredentials();
        }
        // "failed" means only that the file was not moved under processed; where it went instead
        // is not checked.
        return Files.exists(drop.resolve("processed").resolve(name + ".eml")) ? "processed" : "failed";
    }

    private static Long request(String messageId) throws Exception {
        // exec returns the single value of the query, or null when no row matches, which the
        // asserts use to mean the mail made no request.
        return (Long) exec("SELECT WORKORDERID FROM WO_TO_MESSAGEID WHERE MESSAGEID = ?", messageId);
    }

    private static void closeAs(Long requestId, Long userId, JSONObject fields) throws Exception {
        EntityBeanObject bean = new EntityBeanObject(Entity.getByName("request"), fields);
        // Updates the request with the close operation as the given user, so the fields passed,
        // such as an editor, are stored with the close.
        SDPAPIUtil.invokeAPICall("request", requestId, EntityOperation.UPDATE, bean, null, "close", Boolean.TRUE, userId, Boolean.FALSE, null);
    }

    @Test
    void mailToTwoGroupsMakesARequestForEachAndAReplyIsAConversation() throws Exception {
        // A multipart body with a text part and a log.txt attachment, used to check that the
        // attachment reaches every request the mail creates.
        String attached = "Content-Type: multipart/mixed; boundary=\"B\"\r\n\r\n--B\r\nContent-Type: text/plain\r\n\r\nNothing works.\r\n"
                + "--B\r\nContent-Type: text/plain; name=\"log.txt\"\r\nContent-Disposition: attachment; filename=\"log.txt\"\r\n\r\nerror 42\r\n--B--\r\n";
        // The mail is addressed to two help desk addresses, and one request is made per address,
        // both linked to the same Message-ID.
        assertEquals("processed", fetch("groups", "From: Fresh Person <fresh.person@example.org>\r\nTo: servicedesk@helpdesk.local, network@helpdesk.local\r\n"
                + "Cc: watcher@example.org\r\nSubject: VPN and printer\r\nMessage-ID: <groups@test>\r\n", attached));
        List<Object> requests = values("SELECT WORKORDERID FROM WO_TO_MESSAGEID WHERE MESSAGEID = '<groups@test>' ORDER BY WORKORDERID");
        assertEquals(2, requests.size());
        // The two requests, in id order, land in queues 1 and 2.
        assertEquals(List.of(1L, 2L), values("SELECT QUEUEID FROM WorkOrder_Queue WHERE WORKORDERID IN (?, ?) ORDER BY QUEUEID", requests.get(0), requests.get(1)));
        // The sender was unknown, so a user is created from the From display name and address, and
        // that user is the requester.
        Object requester = exec("SELECT u.USER_ID FROM AaaUser u JOIN AaaUserContactInfo l ON l.USER_ID = u.USER_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = l.CONTACTINFO_ID"
                + " WHERE c.EMAILID = 'fresh.person@example.org' AND u.FIRST_NAME = 'Fresh Person'");
        assertEquals(requester, exec("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ? AND MODEID = 1 AND TITLE = 'VPN and printer'", requests.get(1)));
        // The Cc address is kept as a CC recipient of the first request.
        assertEquals("watcher@example.org", exec("SELECT RECIPIENT_EMAIL FROM WorkOrder_Recipients WHERE WORKORDERID = ? AND TO_CC_BCC = 'CC'", requests.get(0)));
        // Each request gets its own attachment record, so the two ids differ.
        List<Object> attachments = values("SELECT ATTACHMENTID FROM WorkOrderAttachment WHERE WORKORDERID IN (?, ?)", requests.get(0), requests.get(1));
        assertEquals(2, attachments.size());
        assertNotEquals(attachments.get(0), attachments.get(1));

        assertEquals("processed", fetch("groups-reply", "From: fresh.person@example.org\r\nTo: servicedesk@helpdesk.local\r\nSubject: Re: VPN and printer\r\n"
                + "Message-ID: <groups-reply@test>\r\nIn-Reply-To: <groups@test>\r\n", "Still broken"));
        assertTrue(requests.contains(exec("SELECT w.WORKORDERID FROM Notification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID"
                + " WHERE n.MESSAGEID = '<groups-reply@test>' AND n.NOTIFICATIONTYPE = 'conversation' AND n.ISPUBLIC = TRUE")));
        assertEquals(2, values("SELECT WORKORDERID FROM WorkOrder WHERE TITLE LIKE '%VPN and printer'").size());
    }

    /** The reply of the request's editor (its on-behalf-of user) reopens it, whatever the case of the address. */
    @Test
    void replyOfTheEditorReopensAClosedRequest() throws Exception {
        // The request is closed as user 2, who is set as its editor, and the close leaves status
        // 4. The reply comes from the editor's address in upper case with ##id## in the subject.
        // It is stored as a reply and moves the status back to 1.
        fetch("chair", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Broken chair\r\nMessage-ID: <chair@test>\r\n", "It wobbles");
        Long id = request("<chair@test>");
        closeAs(id, 2L, new JSONObject().put("editor", new JSONObject().put("id", 2)));
        assertEquals(4L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals("processed", fetch("chair-reply", "From: TECHNICIAN@HELPDESK.LOCAL\r\nTo: helpdesk@helpdesk.local\r\nSubject: Re: [Request ID :##" + id + "##] Broken chair\r\n"
                + "Message-ID: <chair-reply@test>\r\n", "It wobbles again"));
        assertEquals("reply", exec("SELECT NOTIFICATIONTYPE FROM Notification WHERE MESSAGEID = '<chair-reply@test>'"));
        assertEquals(1L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
    }

    @Test
    void emailCommandsAddAndCloseARequestAsTheSender() throws Exception {
        // The subject prefix "Email Command" is dropped from the title, and each @@key=value@@
        // sets a field. The impact value matches nothing and is left null, and the Asset Tag value
        // lands in UDF_CHAR1.
        assertEquals("processed", fetch("add-cmd", "From: technician@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Email Command Router down\r\n"
                + "Message-ID: <add-cmd@test>\r\n", "@@OPERATION=AddRequest@@\r\n@@priority=High@@\r\n@@technician=Technician@@\r\n@@requester=Requester@@\r\n@@impact=No such impact@@\r\n@@Asset Tag=TAG-42@@\r\n"));
        Long id = request("<add-cmd@test>");
        assertEquals("Router down", exec("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ? AND REQUESTERID = 3", id));
        assertEquals(3L, exec("SELECT PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertNull(exec("SELECT IMPACTID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals("TAG-42", exec("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));

        // The close command names the request by REQUESTID. The result concatenates status,
        // closure code, comment and priority: the priority stays 3 although the command gives Low,
        // and the command mail itself is linked to no request.
        assertEquals("processed", fetch("close-cmd", "From: technician@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Email Command close\r\n"
                + "Message-ID: <close-cmd@test>\r\n", "@@OPERATION=CloseRequest@@ @@REQUESTID=" + id + "@@ @@CLOSECOMMENT=Rebooted@@ @@closurecode=Success@@ @@priority=Low@@"));
        String states = "SELECT CONCAT_WS(',', STATUSID, CLOSURECODEID, CLOSURECOMMENTS, PRIORITYID) FROM WorkOrderStates WHERE WORKORDERID = ?";
        assertEquals("4,1,Rebooted,3", exec(states, id));
        assertNull(request("<close-cmd@test>"));
    }

    /** A close by a sender without ClosingRequest (the requester) becomes a conversation of the request it names; an add takes its group without a site. */
    @Test
    void commandsWithoutTheRoleAreConversationsAndAnAddKeepsItsGroup() throws Exception {
        assertEquals("processed", fetch("group-cmd", "From: technician@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Email Command Switch down\r\n"
                + "Message-ID: <group-cmd@test>\r\n", "@@OPERATION=AddRequest@@ @@group=Network@@ @@requester=Requester@@"));
        Long id = request("<group-cmd@test>");
        assertEquals(2L, exec("SELECT QUEUEID FROM WorkOrder_Queue WHERE WORKORDERID = ?", id));

        // The requester lacks the closing role, so the close command is kept as a conversation on
        // the named request, and the status stays 1.
        assertEquals("processed", fetch("req-close", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Email Command close\r\n"
                + "Message-ID: <req-close@test>\r\n", "@@OPERATION=CloseRequest@@ @@REQUESTID=" + id + "@@"));
        assertNull(request("<req-close@test>"));
        assertEquals(id, exec("SELECT w.WORKORDERID FROM Notification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID WHERE n.MESSAGEID = '<req-close@test>'"));
        assertEquals(1L, exec("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
    }

    /** A technician without EditClosedRequest may not edit a closed request by mail; the mail is dropped. */
    @Test
    void editOfAClosedRequestNeedsEditClosedRequest() throws Exception {
        // Builds a technician from scratch (user, contact, login, account, portal rows and the
        // view, modify and create request roles), deliberately leaving out EditClosedRequest.
        exec("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (77001, 'Mail Tech')");
        exec("INSERT INTO SDUser (USERID, FIRSTNAME) VALUES (77001, 'Mail Tech')");
        exec("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (77001, 'mail.tech@example.org')");
        exec("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (77001, 77001)");
        exec("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME, PASSWORD) VALUES (77001, 77001, 'mailtech', '-', 'x')");
        exec("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (77001, 77001)");
        exec("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 77001, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewRequests', 'ModifyRequests', 'CreateRequests')");
        exec("INSERT INTO PortalUsers (ID, USERID, HELPDESKID) VALUES (77001, 77001, 1)");
        exec("INSERT INTO PortalTechnicians (ID, USERID) VALUES (77001, 77001)");
        fetch("desk", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Broken desk\r\nMessage-ID: <desk@test>\r\n", "Leg missing");
        Long id = request("<desk@test>");
        // The request is closed as user 2 with no extra fields before the edit command arrives.
        closeAs(id, 2L, new JSONObject());
        assertEquals("processed", fetch("desk-edit", "From: mail.tech@example.org\r\nTo: helpdesk@helpdesk.local\r\nSubject: Email Command edit\r\n"
                + "Message-ID: <desk-edit@test>\r\n", "@@OPERATION=EditRequest@@ @@REQUESTID=" + id + "@@ @@priority=Urgent@@"));
        // The mail is still moved to processed, but the priority is left unset and no request is
        // linked to it.
        assertNull(exec("SELECT PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertNull(request("<desk-edit@test>"));
    }

    @Test
    void mailWithoutSubjectIsTitledNotProvided() throws Exception {
        // A mail with no Subject header gets the title "Not Provided".
        assertEquals("processed", fetch("nosubject", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nMessage-ID: <nosubject@test>\r\n", "No title"));
        assertEquals("Not Provided", exec("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", request("<nosubject@test>")));
    }

    /** A reply (##id## in the subject) from a sender who is not yet a user is a conversation of the request, from him as a new user. */
    @Test
    void replyOfANewSenderIsAConversation() throws Exception {
        fetch("lamp", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Lamp off\r\nMessage-ID: <lamp@test>\r\n", "Dark");
        Long id = request("<lamp@test>");
        assertEquals("processed", fetch("lamp-reply", "From: Cc Newcomer <cc.newcomer@example.org>\r\nTo: helpdesk@helpdesk.local\r\nSubject: Re: [Request ID :##" + id + "##] Lamp off\r\n"
                + "Message-ID: <lamp-reply@test>\r\n", "Mine too"));
        // The conversation's SENDERID joins to a contact with the newcomer's address, so a user
        // was created for the sender.
        assertEquals(id, exec("SELECT w.WORKORDERID FROM Notification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID JOIN AaaUserContactInfo l ON l.USER_ID = n.SENDERID"
                + " JOIN AaaContactInfo c ON c.CONTACTINFO_ID = l.CONTACTINFO_ID WHERE n.MESSAGEID = '<lamp-reply@test>' AND c.EMAILID = 'cc.newcomer@example.org'"));
    }

    @Test
    void ownNotificationsSpamAndUnknownSendersAreRefused() throws Exception {
        // A mail carrying the system-mail header and this instance's id is refused, so the help
        // desk does not take in its own notifications.
        String own = MailUtilities.getInstance().getInstanceIdHeaderValue();
        assertEquals("failed", fetch("own", "From: helpdesk@helpdesk.local\r\nTo: requester@helpdesk.local\r\nSubject: Request 5 is now Open\r\n"
                + "Message-ID: <own@test>\r\nsdp-system-mail: true\r\nsdp-instance-id: " + own + "\r\n", "Dear requester"));
        // The filter value holds the word in lower case and still refuses a subject with it in
        // upper case.
        exec("INSERT INTO MailFilter (RULEVALUE, RULECONDITION) VALUES ('4,jackpot', '1')");
        assertEquals("failed", fetch("spam", "From: requester@helpdesk.local\r\nTo: helpdesk@helpdesk.local\r\nSubject: Your JACKPOT inside\r\nMessage-ID: <spam@test>\r\n", "Claim"));
        // With ProcessNewUserMail off, mail from an unknown sender is refused. The finally block
        // turns it back on so later mails may still create users.
        exec("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'ProcessNewUserMail'");
        try {
            assertEquals("failed", fetch("stranger", "From: stranger@example.org\r\nTo: helpdesk@helpdesk.local\r\nSubject: Hello\r\nMessage-ID: <stranger@test>\r\n", "Hi"));
        } finally {
            exec("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'ProcessNewUserMail'");
        }
        // None of the three refused mails made a request, and no contact was created for the
        // stranger. The refusal is written to the system log.
        assertEquals(0, values("SELECT WORKORDERID FROM WO_TO_MESSAGEID WHERE MESSAGEID IN ('<own@test>', '<spam@test>', '<stranger@test>')").size());
        assertNull(exec("SELECT EMAILID FROM AaaContactInfo WHERE EMAILID = 'stranger@example.org'"));
        assertFalse(values("SELECT LOGID FROM SystemLog WHERE MODULE = 'MAIL_FETCHING' AND MESSAGE LIKE '%new mail id : stranger@example.org%'").isEmpty());
        // Refusals leave at least one outgoing mail in the outbox.
        assertTrue(outbox.list().length > 0);
    }
}
