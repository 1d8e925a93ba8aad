package com.adventnet.servicedesk.mesolutions.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/** The session listener and the account filter, as the server runs them. */
class SDPSessionListenerTest {

    private static ServiceDeskServer sd;
    private static SessionHandler sessions;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        sd = new ServiceDeskServer();
        Server server = sd.start();
        sessions = ((ServletContextHandler) server.getHandler()).getSessionHandler();
    }

    @AfterAll
    static void stop() throws Exception {
        sd.stop();
    }

    /** Signs the technician in from the web client; returns the new session's id. */
    private static String signIn() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + sd.getPort() + "/api/v3/items").openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("technician:technician".getBytes(StandardCharsets.UTF_8)));
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        assertEquals(200, con.getResponseCode());
        assertFalse(con.getHeaderFields().get("Set-Cookie").toString().contains("ACCOUNTID"));
        String cookie = con.getHeaderField("Set-Cookie");
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
    }

    private static Object status() throws Exception {
        return DBUtilities.getInstance().getResultObject("TechnicianStatus", new Criteria(Column.getColumn("TechnicianStatus", "TECHNICIANID"), 2L, 0), "STATUS");
    }

    @Test
    void technicianStatusEndsWithTheLastSession() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row status = new Row("TechnicianStatus");
        status.set("TECHNICIANID", 2L);
        status.set("STATUS", "Online");
        dobj.addRow(status);
        String first = signIn();
        String second = signIn();
        Row ticket = new Row("SSOSessionTicket");
        ticket.set("SESSIONID", first);
        ticket.set("TICKET", "T-1");
        dobj.addRow(ticket);
        DataAccessUtil.getInstance().add(dobj);

        sessions.invalidate(first);
        assertEquals("Online", status());
        assertNull(DBUtilities.getInstance().getResultObject("SSOSessionTicket", new Criteria(Column.getColumn("SSOSessionTicket", "SESSIONID"), first, 0), "TICKET"));
        sessions.invalidate(second);
        assertNull(status());
    }
}
