/*
 * Checks, through real HTTP sign-ins on the test server, that ending a session deletes that
 * session's SSO ticket. It also checks that the technician's status row disappears only when his
 * last open session ends.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.calvodex.servicedesk.server.TestServer;

/** The session listener and the account filter, as the server runs them. */
@ExtendWith(TestServer.class)
class SDPSessionListenerTest {

    /** Signs the technician in from the web client; returns the new session's id. */
    private static String signIn() throws Exception {
        // The X-Requested-With header makes the call look like one from the web client. The
        // sign-in must answer 200 and must not set an ACCOUNTID cookie.
        HttpURLConnection con = TestServer.open("GET", "technician", "/api/v3/items", null);
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        assertEquals(200, con.getResponseCode());
        assertFalse(con.getHeaderFields().get("Set-Cookie").toString().contains("ACCOUNTID"));
        String cookie = con.getHeaderField("Set-Cookie");
        // The session id is the text between the first '=' and the first '.' of the Set-Cookie
        // header. For example, SESSIONID=abc.x yields abc.
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
    }

    @Test
    void technicianStatusEndsWithTheLastSession() throws Exception {
        String first = signIn();
        String second = signIn();
        // Technician 2 is marked Online, and only the first session gets a ticket row.
        TestServer.add(TestServer.row("TechnicianStatus", "TECHNICIANID", 2L, "STATUS", "Online"), TestServer.row("SSOSessionTicket", "SESSIONID", first, "TICKET", "T-1"));

        // Ending the first of the two sessions deletes its ticket but keeps the status, because
        // the second session is still open. Ending the second one removes the status.
        TestServer.sessions().invalidate(first);
        assertEquals("Online", exec("SELECT STATUS FROM TechnicianStatus WHERE TECHNICIANID = 2"));
        assertNull(exec("SELECT TICKET FROM SSOSessionTicket WHERE SESSIONID = ?", first));
        TestServer.sessions().invalidate(second);
        assertNull(exec("SELECT STATUS FROM TechnicianStatus WHERE TECHNICIANID = 2"));
    }
}
