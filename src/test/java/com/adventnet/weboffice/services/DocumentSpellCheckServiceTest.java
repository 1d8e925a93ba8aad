/*
 * Sends spell-check requests over HTTP to a running server started by the TestServer extension.
 * Each request goes through the sign-in filter before the action runs. The tests cover the JSON
 * view of a successful check, a request with no content, and a wrong password.
 */
package com.adventnet.weboffice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.calvodex.servicedesk.server.TestServer;

/** The spell check through the sign-in filter and the action dispatcher of a running server. */
@ExtendWith(TestServer.class)
class DocumentSpellCheckServiceTest {

    private static HttpURLConnection post(String body) throws Exception {
        // Requests are sent as the technician, with the form body given by the caller.
        return TestServer.open("POST", "technician", "/DocumentSpellCheckService.do", body);
    }

    @Test
    void reportsMisspeltWordsWithSuggestions() throws Exception {
        // The form value decodes once to "teh%20", then an img tag, then "cat".
        HttpURLConnection con = post("SPELL_CHECK_DOCUMENT_CONTENT=teh%2520%3Cimg%20src%3Dx%3Ecat");
        assertEquals(200, con.getResponseCode());
        JSONObject view = new JSONObject(TestServer.body(con));
        // The reply is a JSON view that holds the forward name and the request attributes.
        assertEquals("success", view.getString("forward"));
        JSONArray result = new JSONArray(view.getJSONObject("attributes").getString("spellCheck_suggestions"));
        assertEquals("[\"en-US\"]", result.getJSONArray(0).getJSONArray(1).toString());
        // Only two entries come back: the language list and the single misspelt word. The markup
        // and "cat" are therefore not reported.
        assertEquals(2, result.length());
        assertEquals("teh", result.getJSONArray(1).getString(0));
        assertTrue(result.getJSONArray(1).getJSONArray(1).toList().contains("the"));
    }

    @Test
    void missingContentLeavesTheResponseEmpty() throws Exception {
        // Without SPELL_CHECK_DOCUMENT_CONTENT the action still returns 200, but with an empty
        // body.
        HttpURLConnection con = post("NEW_EDITOR=true");
        assertEquals(200, con.getResponseCode());
        assertEquals("", TestServer.body(con));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpURLConnection con = TestServer.open("GET", "technician", "/DocumentSpellCheckService.do?SPELL_CHECK_DOCUMENT_CONTENT=teh", null);
        // The header is replaced with a wrong password before the connection is made, so the
        // sign-in filter answers 401.
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("technician:wrong".getBytes(StandardCharsets.UTF_8)));
        assertEquals(401, con.getResponseCode());
    }
}
