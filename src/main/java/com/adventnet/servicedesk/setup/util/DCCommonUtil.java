/*
 * Reads the desktop-management plug-in settings from GlobalConfig and sends HTTP requests to the
 * configured server, returning the response body as text. Every call reads the settings afresh, so
 * a changed server address takes effect on the next request.
 */
package com.adventnet.servicedesk.setup.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The desktop-management server and its plug-in: the GlobalConfig settings of category DCPlugin
 * (ENABLED "true", SERVER_URL the server's address).
 */
public class DCCommonUtil {

    private static final DCCommonUtil INSTANCE = new DCCommonUtil();

    private DCCommonUtil() {
    }

    public static DCCommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a desktop-management server is set and its plug-in enabled.
     */
    public boolean isDCSeverAndPluginEnabled() throws DataAccessException {
        // ENABLED must be exactly the lower-case text "true"; any other text, or no value, counts
        // as disabled.
        return "true".equals(getSetting("ENABLED")) && getSetting("SERVER_URL") != null; //NO I18N
    }

    /**
     * Calls the path (with its query) on the desktop-management server with the headers and body
     * (may be null) and returns the answer's body.
     */
    public String fetchRemoteResponse(String path, Map<String, String> headers, String body, String method) throws Exception {
        // The path is appended to the server address as is, so it must carry its own leading
        // separator and any query string.
        HttpURLConnection con = (HttpURLConnection) new URL(getSetting("SERVER_URL") + path).openConnection(); //NO I18N
        con.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            // Output must be enabled before getOutputStream is called; with a null body nothing is
            // sent.
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and above is read from the error stream, so error bodies come back as text
        // instead of getInputStream throwing; a missing error stream yields an empty string.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(answer);
            }
            return answer.toString(StandardCharsets.UTF_8);
        } finally {
            // Runs once reading is done, and also when reading or the status check fails.
            con.disconnect();
        }
    }

    private String getSetting(String parameter) throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DCPlugin"); //NO I18N
    }
}
