/*
 * Keeps the access token of a stored OAuth credential usable for the migration's calls to the
 * cloud portal. getAccessTokenValue reads the OAuthCredential row and returns the stored token
 * while it has more than a minute left. Otherwise it posts a refresh-token grant to the row's
 * token URL, writes the new token and expiry back to the same row, and returns the new token. The
 * method is synchronized on the shared instance, so concurrent callers refresh one at a time.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The OAuth credential (OAuthCredential row) the migration calls the cloud portal with.
 */
public class OauthOpOdMigUtil {

    private static final OauthOpOdMigUtil INSTANCE = new OauthOpOdMigUtil();

    /** A token this close to its expiry is renewed first. */
    private static final long EXPIRY_MARGIN = 60_000L;

    public static OauthOpOdMigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A current access token of the credential: the stored one, or, when it is about to expire,
     * a new one got from the token URL with the refresh token and stored. Null for an unknown
     * credential.
     */
    public synchronized String getAccessTokenValue(Long credentialId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("OAuthCredential", new Criteria(Column.getColumn("OAuthCredential", "CREDENTIAL_ID"), credentialId, 0)); //NO I18N
        Row row = dobj.getRow("OAuthCredential"); //NO I18N
        if (row == null) {
            return null;
        }
        Long expiry = row.getLong("EXPIRY_TIME"); //NO I18N
        // Example: with EXPIRY_TIME 90 seconds ahead, the stored token is returned. At 30 seconds
        // ahead, or with no token or no expiry stored, a refresh follows.
        if (row.get("ACCESS_TOKEN") != null && expiry != null && expiry > System.currentTimeMillis() + EXPIRY_MARGIN) { //NO I18N
            return (String) row.get("ACCESS_TOKEN"); //NO I18N
        }
        // The form is built from the row's refresh token, client id and client secret, each
        // URL-encoded.
        String form = "grant_type=refresh_token&refresh_token=" + encode(row.get("REFRESH_TOKEN")) //NO I18N
                + "&client_id=" + encode(row.get("CLIENT_ID")) + "&client_secret=" + encode(row.get("CLIENT_SECRET")); //NO I18N
        HttpRequest request = HttpRequest.newBuilder(URI.create((String) row.get("TOKEN_URL"))) //NO I18N
                .header("Content-Type", "application/x-www-form-urlencoded") //NO I18N
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        JSONObject token = new JSONObject(response.body());
        // A reply without access_token fails here, before anything is written, so the stored row
        // stays as it was.
        if (!token.has("access_token")) { //NO I18N
            throw new IOException("No access token: " + response.body()); //NO I18N
        }
        row.set("ACCESS_TOKEN", token.getString("access_token")); //NO I18N
        // expires_in is in seconds. When it is absent, 3600 is assumed, so the expiry becomes now
        // plus 3,600,000 ms.
        row.set("EXPIRY_TIME", System.currentTimeMillis() + token.optLong("expires_in", 3600) * 1000L); //NO I18N
        dobj.updateRow(row);
        ResourcesUtil.getInstance().update(dobj);
        return token.getString("access_token"); //NO I18N
    }

    /**
     * A null column is sent as an empty value rather than the text null.
     */
    private static String encode(Object value) {
        return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
    }
}
