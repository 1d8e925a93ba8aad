package com.adventnet.weboffice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/** The spell check through the sign-in filter and the action dispatcher of a running server. */
class DocumentSpellCheckServiceTest {

    private static ServiceDeskServer server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServiceDeskServer();
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection post(String login, String body) throws Exception {
        URL url = new URL("http://localhost:" + server.getPort() + "/DocumentSpellCheckService.do");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception {
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void reportsMisspeltWordsWithSuggestions() throws Exception {
        HttpURLConnection con = post("technician:technician", "SPELL_CHECK_DOCUMENT_CONTENT=teh%2520%3Cimg%20src%3Dx%3Ecat");
        assertEquals(200, con.getResponseCode());
        JSONObject view = new JSONObject(read(con));
        assertEquals("success", view.getString("forward"));
        JSONArray result = new JSONArray(view.getJSONObject("attributes").getString("spellCheck_suggestions"));
        assertEquals("[\"en-US\"]", result.getJSONArray(0).getJSONArray(1).toString());
        assertEquals(2, result.length());
        assertEquals("teh", result.getJSONArray(1).getString(0));
        assertTrue(result.getJSONArray(1).getJSONArray(1).toList().contains("the"));
    }

    @Test
    void missingContentLeavesTheResponseEmpty() throws Exception {
        HttpURLConnection con = post("technician:technician", "NEW_EDITOR=true");
        assertEquals(200, con.getResponseCode());
        assertEquals("", read(con));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertEquals(401, post("technician:wrong", "SPELL_CHECK_DOCUMENT_CONTENT=teh").getResponseCode());
    }
}
