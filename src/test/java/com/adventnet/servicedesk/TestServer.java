package com.adventnet.servicedesk;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/** A running server for a test class (stopped after it), and GET calls on it as a user. */
public final class TestServer {

    private static ServiceDeskServer server;
    private static Server jetty;

    private TestServer() {
    }

    /** Starts the server (and opens the database) unless it runs. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            System.setProperty("http.port", "0");
            System.setProperty("mail.outbox.dir", java.nio.file.Files.createTempDirectory("outbox").toString());
            server = new ServiceDeskServer();
            jetty = server.start();
        }
    }

    /** Stops the server; its sessions end (their listeners run). */
    public static synchronized void stop() throws Exception {
        if (server != null) {
            jetty.getChildHandlerByClass(SessionHandler.class).getSessionCache().setInvalidateOnShutdown(true);
            server.stop();
            server = null;
        }
    }

    /** The address of the path on the running server. */
    public static String url(String pathAndQuery) {
        return "http://localhost:" + server.getPort() + pathAndQuery;
    }

    /** The JSON answer of the path (query included) as the user whose password is the name. */
    public static JSONObject get(String user, String pathAndQuery) throws Exception {
        start();
        HttpURLConnection con = (HttpURLConnection) new URL(url(pathAndQuery)).openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
