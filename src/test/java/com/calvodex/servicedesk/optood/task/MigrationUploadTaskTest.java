/*
 * Runs MigrationUploadTask against an in-process HTTP server and checks what it records in the
 * database. Before any test, the setup writes two zip files under a temporary home and points
 * user.dir at the run folder inside it. It then starts a server that issues tokens and accepts
 * uploads. Finally it stores an expired OAuth credential, a core config whose data center T maps
 * to the server's URL, and two waiting zip rows. The second test checks ZipDataUtil's completion
 * rule from OPToODEntityDetails rows and deletes them afterwards.
 */
package com.calvodex.servicedesk.optood.task;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;
import com.sun.net.httpserver.HttpServer;

/** The scheduled upload of migration zips to a cloud portal (a local stand-in here), and the migration's state. */
class MigrationUploadTaskTest {

    /**
     * Every folder and file of the test lives here. The zips sit in Conversion/Zip_Files beside
     * the run folder that user.dir names, which is the layout the upload assertions rely on.
     */
    @TempDir
    static Path home;

    private static HttpServer cloud;
    /**
     * Written by the upload handler on the server thread and read by the test after the task
     * returns.
     */
    private static String authorization;

    @BeforeAll
    static void start() throws Exception {
        Database.open();
        Path run = Files.createDirectories(home.resolve("run"));
        System.setProperty("user.dir", run.toString());
        Path zips = Files.createDirectories(home.resolve("Conversion").resolve("Zip_Files"));
        Files.write(zips.resolve("good.zip"), new byte[] {1, 2, 3});
        Files.write(zips.resolve("bad.zip"), new byte[] {4});
        cloud = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cloud.createContext("/token", ex -> reply(ex, "{\"access_token\":\"fresh-token\",\"expires_in\":3600}"));
        cloud.createContext("/app/portal/api/v3/imports/_uploads", ex -> {
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            // ISO_8859_1 maps each byte to one char, so the multipart body can be searched as text
            // whatever its binary content. An upload succeeds only when the body names good.zip
            // and contains "MIGRATION".
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            reply(ex, body.contains("filename=\"good.zip\"") && body.contains("\"MIGRATION\"")
                    ? "{\"response_status\":{\"status\":\"success\"},\"import\":{\"id\":55}}"
                    : "{\"response_status\":{\"status\":\"failed\",\"messages\":[{\"message\":\"Bad zip\"}]}}");
        });
        cloud.start();
        String url = "http://localhost:" + cloud.getAddress().getPort();
        // EXPIRY_TIME 1 is long past, so the task must fetch a new token from TOKEN_URL before
        // uploading. The zips have STATUS 0, and ORDERID fixes their upload order.
        TestServer.add(row("OAuthCredential", "CREDENTIAL_ID", 1L, "REFRESH_TOKEN", "r", "ACCESS_TOKEN", "old", "EXPIRY_TIME", 1L, "TOKEN_URL", url + "/token"),
                row("OPToODCoreConfig", "ID", 1L, "MIGRATION_STATUS", 1, "CLOUD_DATA_CENTER", "T", "CLOUD_PORTAL_NAME", "portal", "CREDENTIAL_ID", 1L),
                row("GlobalConfig", "CATEGORY", "OPtoODDataCenter", "PARAMETER", "T", "PARAMVALUE", url),
                row("OPToODZipDetails", "ZIP_ID", 1L, "ZIP_NAME", "good.zip", "STATUS", 0, "ORDERID", 1L),
                row("OPToODZipDetails", "ZIP_ID", 2L, "ZIP_NAME", "bad.zip", "STATUS", 0, "ORDERID", 2L));
    }

    @AfterAll
    static void stop() throws Exception {
        cloud.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        // The length is the exact byte count, so the response is sent with a fixed Content-Length
        // rather than chunked.
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Row zip(long id) throws Exception {
        // Reads the single OPToODZipDetails row with the given ZIP_ID, fresh from the database on
        // each call.
        return DataAccess.get("OPToODZipDetails", new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_ID"), id, 0)).getRow("OPToODZipDetails");
    }

    @Test
    void uploadsTheWaitingZipsWithARenewedTokenAndRecordsFailures() throws Exception {
        // The task is run with a null context, which this task accepts.
        new MigrationUploadTask().executeTask(null);
        // The renewed token was sent as a Bearer header. The good zip moves to status 1 with the
        // acknowledgement id 55 from the reply. The bad zip stays at 0, and the server's message
        // is stored under its file name.
        assertEquals("Bearer fresh-token", authorization);
        assertEquals(1, zip(1).getInt("STATUS"));
        assertEquals(55L, zip(1).getLong("ACK_ID"));
        assertEquals(0, zip(2).getInt("STATUS"));
        assertEquals("Bad zip", DataAccess.get("OPToODFailureDetails", new Criteria(Column.getColumn("OPToODFailureDetails", "FILE_NAME"), "bad.zip", 0))
                .getFirstValue("OPToODFailureDetails", "MESSAGE"));
    }

    @Test
    void migrationIsCompletedOnlyWhenNoEntityWithDataIsUnfinished() throws Exception {
        // A status-3 entity with 5 records and a status-1 entity with none count as completed.
        // Adding a status-3 entity with no TOTAL_COUNT makes it incomplete.
        TestServer.add(row("OPToODEntityDetails", "ENTITY_NAME", "request", "STATUS", 3, "TOTAL_COUNT", 5L),
                row("OPToODEntityDetails", "ENTITY_NAME", "empty", "STATUS", 1, "TOTAL_COUNT", 0L));
        assertTrue(ZipDataUtil.getInstance().isMigrationCompleted());
        TestServer.add(row("OPToODEntityDetails", "ENTITY_NAME", "uncounted", "STATUS", 3));
        assertFalse(ZipDataUtil.getInstance().isMigrationCompleted());
        // Removes the three entity rows so the shared database does not carry them into other
        // tests.
        DataAccess.delete(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), new String[] {"request", "empty", "uncounted"}, 8));
    }
}
