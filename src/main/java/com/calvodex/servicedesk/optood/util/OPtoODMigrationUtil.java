/*
 * Sends one authenticated request to the cloud portal per call through a single shared HttpClient
 * and parses the answer as JSON, turning every failure into a logged null. Form-encoded requests
 * carry the input as one field; multipart requests are built in memory, with the file read whole.
 */
package com.calvodex.servicedesk.optood.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the cloud portal's API during a migration.
 */
public class OPtoODMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(OPtoODMigrationUtil.class.getName());

    private static final OPtoODMigrationUtil INSTANCE = new OPtoODMigrationUtil();

    /**
     * Shared by all calls: connecting may take up to 30 seconds, and each request separately
     * allows five minutes for the answer.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    public static OPtoODMigrationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Calls the URL with the OAuth access token and returns the JSON answer, or null when the
     * call fails or the answer is no JSON. The input goes as the input_data parameter; with
     * multipart, the file of the path goes along as the part "file".
     */
    public JSONObject getResponseJSON(String url, String inputData, String accessToken, String method, String filePath, boolean multipart) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5))
                    .header("Authorization", "Bearer " + accessToken); //NO I18N
            if (multipart) {
                // The random boundary must appear in both the header and the body, so it is
                // created once here and passed to multipartBody.
                String boundary = UUID.randomUUID().toString();
                builder.header("Content-Type", "multipart/form-data; boundary=" + boundary); //NO I18N
                builder.method(method, HttpRequest.BodyPublishers.ofByteArray(multipartBody(boundary, inputData, filePath)));
            } else {
                builder.header("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
                // URL-encoding keeps characters such as & and = in the input from splitting the
                // input_data field.
                builder.method(method, HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8))); //NO I18N
            }
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // The status code is not checked, so an error answer that is JSON is still returned; a
            // body that is not JSON, such as an HTML page, gives JSONException and null.
            return new JSONObject(response.body());
        } catch (IOException | IllegalArgumentException | JSONException ex) {
            LOGGER.log(Level.WARNING, "Call of " + url + " failed", ex); //NO I18N
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it, then falls through to
            // return null.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private static byte[] multipartBody(String boundary, String inputData, String filePath) throws IOException {
        Path file = Path.of(filePath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Part layout: the input_data field first, then the file under the name "file" with its
        // own file name and type application/zip. Each part opens with --boundary, and the body
        // closes with --boundary--.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n" + inputData + "\r\n" //NO I18N
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName() + "\"\r\n" //NO I18N
                + "Content-Type: application/zip\r\n\r\n"; //NO I18N
        out.write(head.getBytes(StandardCharsets.UTF_8));
        // The whole file is held in memory, so the size of the zip bounds the memory a call uses.
        out.write(Files.readAllBytes(file));
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)); //NO I18N
        return out.toByteArray();
    }
}
