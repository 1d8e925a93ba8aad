/*
 * Shared test support: a JUnit extension that starts ServiceDeskServer before a test class and
 * stops it afterwards, plus static helpers. The HTTP helpers open calls with Basic authentication
 * whose password equals the user name, read the answer body and parse it as JSON. serve skips HTTP
 * and runs an API call through APIServlet in-process. values and exec run plain SQL, row and add
 * insert rows through DataAccess, and servletRequest fabricates a request object. The HTTP helpers
 * need beforeAll to have run because they read the static server's port. serve needs a user
 * credential set first.
 */
package com.calvodex.servicedesk.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

/**
 * What the tests share. {@code @ExtendWith(TestServer.class)} runs the server for a test class
 * (on a free port, mail to a new outbox; stopped after the class); the calls reach it as a user
 * whose password is the name. Also the API served in-process, SQL and rows on the test database,
 * and a servlet request.
 */
public final class TestServer implements BeforeAllCallback, AfterAllCallback {

    /**
     * Set in beforeAll; open reads its port and afterAll stops it.
     */
    private static ServiceDeskServer server;

    /**
     * The Jetty server returned by start, kept so sessions can reach its session handler.
     */
    private static Server jetty;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        System.setProperty("http.port", "0");
        // A fresh outbox is set before start, so mail from this class lands apart from mail of
        // earlier classes.
        outbox();
        server = new ServiceDeskServer();
        jetty = server.start();
    }

    /** Stops the server; its sessions end (their listeners run). */
    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        // Set before stop so that shutting down invalidates the sessions rather than just dropping
        // them, which is what runs their listeners.
        sessions().getSessionCache().setInvalidateOnShutdown(true);
        server.stop();
    }

    public static SessionHandler sessions() {
        return jetty.getChildHandlerByClass(SessionHandler.class);
    }

    /** A new folder that mail is written to from now on. */
    public static File outbox() throws IOException {
        File dir = Files.createTempDirectory("outbox").toFile();
        // A system property, so it holds for the whole JVM until outbox is called again.
        System.setProperty("mail.outbox.dir", dir.getPath());
        return dir;
    }

    /** A call of the method on the path as the user, with the form body when given (not yet sent otherwise). */
    public static HttpURLConnection open(String method, String user, String path, String body) throws IOException {
        // The path must start with a slash, for example /api/v3/requests.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        con.setRequestMethod(method);
        // Sends user:user Base64-encoded, so user technician sends technician:technician.
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        // Writing the body sends the call; without a body nothing is sent until the caller reads
        // the response.
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    /** The body of the answer, of an error too; "" when there is none. */
    public static String body(HttpURLConnection con) throws IOException {
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
        // stream is read then. That stream can be null when the answer has no body.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static JSONObject call(String method, String user, String path, String body) throws IOException {
        // Throws JSONException when the body is empty or is not a JSON object.
        return new JSONObject(body(open(method, user, path, body)));
    }

    public static JSONObject get(String user, String path) throws IOException {
        return call("GET", user, path, null);
    }

    public static JSONObject post(String user, String path, String body) throws IOException {
        return call("POST", user, path, body);
    }

    /** The API path (after /api/v3) with the input data. */
    public static String apiPath(String path, Object inputData) {
        // The input data is serialized and URL-encoded into one query parameter. For example, path
        // /requests with {"a":1} gives /api/v3/requests?input_data=%7B%22a%22%3A1%7D.
        return "/api/v3" + path + (inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8));
    }

    public static JSONObject api(String method, String user, String path, Object inputData) throws IOException {
        return call(method, user, apiPath(path, inputData), null);
    }

    /** The status code of an API answer: of its first message, else its own (2000 on success). */
    public static int statusCode(JSONObject reply) {
        // response_status is either one object or an array of them, and only the first entry is
        // read.
        Object status = reply.get("response_status");
        JSONObject first = status instanceof JSONArray ? ((JSONArray) status).getJSONObject(0) : (JSONObject) status;
        // The first message's code takes precedence over the entry's own.
        return first.has("messages") ? first.getJSONArray("messages").getJSONObject(0).getInt("status_code") : first.getInt("status_code");
    }

    /** Serves the API call at the path (after /api/v3) in-process as the signed-in user; its result JSON. */
    public static JSONObject serve(EntityOperation op, String path, JSONObject inputData) throws Exception {
        // The path is parsed the way the servlet would parse it, and its parts are copied onto a
        // fresh APIRequest, so no HTTP call or session is involved.
        URIParseResult uri = EntityLocator.getURIParseResult(path);
        APIRequest request = new APIRequest(null, false);
        request.entity = uri.entity;
        request.entityId = uri.entityId;
        request.navigationInfo = uri.navigationInfo;
        request.convenienceOperationName = uri.convenienceOperationName;
        request.firstTokenInPath = uri.firstTokenInPath;
        request.operation = op;
        // The user id comes from the credential set through AuthUtil.setUserCredential, so one
        // must be set before serve is called.
        request.userId = AuthUtil.getUserCredential().getUserId();
        request.inputData = new InputData(inputData, uri.entity);
        APIServlet.serve(request);
        // The result is read from the request's er field, which APIServlet.serve filled.
        return request.er.getResultJSON(op);
    }

    /** Runs the SQL with the values on the test database; the first column of the rows it selects. */
    public static List<Object> values(String sql, Object... params) throws SQLException {
        // Opened on every call, so the SQL helpers work in tests that have no setup step.
        Database.open();
        List<Object> values = new ArrayList<>();
        try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so the i-th value fills placeholder i + 1.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // execute returns false for inserts, updates and deletes, which then give an empty
            // list.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        values.add(rs.getObject(1));
                    }
                }
            }
        }
        return values;
    }

    /** Runs the SQL with the values; the first value it selects, or null. */
    public static Object exec(String sql, Object... params) throws SQLException {
        List<Object> values = values(sql, params);
        // Also gives null when the first selected value is SQL NULL; the two cases cannot be told
        // apart.
        return values.isEmpty() ? null : values.get(0);
    }

    /** A request of helpdesk 1 from the requester, two days old, in this status and due at this time; its id. */
    public static long request(long id, long statusId, Long dueBy) throws SQLException {
        // The created time is 48 hours before now, with requester 3 and helpdesk 1. The id is
        // chosen by the caller.
        exec("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, HELPDESKID, CREATEDTIME, DUEBYTIME) VALUES (?, 3, ?, 1, ?, ?)",
                id, "Test request " + id, System.currentTimeMillis() - 48 * 3600_000L, dueBy);
        exec("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, ?)", id, statusId);
        return id;
    }

    public static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        // Arguments alternate column name and value. An odd count makes the last read go out of
        // bounds, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** Adds the rows in one data object (a key generated for one is set in the others). */
    public static DataObject add(Row... rows) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        for (Row row : rows) {
            dobj.addRow(row);
        }
        // Returns the data object after the add, from which generated keys such as NOTESID are
        // read.
        return DataAccess.add(dobj);
    }

    /** A request with these parameters (a String[] gives several values), whose attributes are kept. */
    public static HttpServletRequest servletRequest(Map<String, ?> params) {
        // Attributes live in this map for the life of the proxy, so a value set is seen by later
        // getAttribute calls on the same request.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    Object value = params.get(args[0]);
                    // getParameter gives the first of several values, and getParameterValues wraps
                    // a single String, so {"a": "x"} gives ["x"].
                    return value instanceof String[] ? ((String[]) value)[0] : value;
                case "getParameterValues":
                    Object values = params.get(args[0]);
                    return values instanceof String ? new String[] {(String) values} : values;
                case "getParameterNames":
                    return Collections.enumeration(params.keySet());
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                case "getLocale":
                    return Locale.ENGLISH;
                // Any other method returns null. The proxy then throws NullPointerException for a
                // method with a primitive return type, such as getContentLength.
                default:
                    return null;
            }
        });
    }
}
