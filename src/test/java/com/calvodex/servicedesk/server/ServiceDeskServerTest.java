package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ServiceDeskServerTest {

    @Test
    void startsOnAFreePortAndAnswers() throws Exception {
        System.setProperty("http.port", "0");
        ServiceDeskServer sd = new ServiceDeskServer();
        sd.start();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + sd.getPort() + "/").openConnection();
            assertTrue(con.getResponseCode() > 0);
        } finally {
            sd.stop();
        }
    }
}
