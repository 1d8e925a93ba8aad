/*
 * Starts the real ServiceDeskServer on port 0 so the system picks a free port. It always stops the
 * server in a finally block, so a failed assertion does not leave the server listening. The second
 * test points the mail drop property at a folder that does not exist yet, checks that start
 * creates it, then restores the previous value.
 */
package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ServiceDeskServerTest {

    @Test
    void startsOnAFreePortAndAnswers() throws Exception {
        System.setProperty("http.port", "0");
        ServiceDeskServer sd = new ServiceDeskServer();
        sd.start();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + sd.getPort() + "/").openConnection();
            // Any status code counts: the test only shows the server answers on the port it
            // reports.
            assertTrue(con.getResponseCode() > 0);
        } finally {
            sd.stop();
        }
    }

    @Test
    void startMakesTheMailDropFolder() throws Exception {
        String setting = System.getProperty("mail.drop.dir");
        File drop = new File(Files.createTempDirectory("data").toFile(), "maildrop");
        System.setProperty("http.port", "0");
        System.setProperty("mail.drop.dir", drop.getPath());
        ServiceDeskServer sd = new ServiceDeskServer();
        sd.start();
        try {
            assertTrue(drop.isDirectory());
        } finally {
            sd.stop();
            System.setProperty("mail.drop.dir", setting);
        }
    }
}
