/*
 * Strips parent-folder steps from path values, masks mail addresses in text bound for logs, and
 * gives each request one random content-security nonce, all through one shared instance.
 */
package com.calvodex.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;
import javax.servlet.http.HttpServletRequest;

/**
 * Checks that keep request values from reaching outside their place.
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    private SecurityUtil() {
    }

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The value without parent-folder steps ("../", "..\"), so that it cannot lead out of the folder
     * it is joined to; "../../etc/x" gives "etc/x".
     */
    public String removeDirectoryTraversalChars(String value) {
        if (value == null) {
            return null;
        }
        String cleaned = value;
        String previous;
        // Repeats until a pass changes nothing, because removing one step can join the pieces
        // around it into another: "....//" becomes "../" after one pass and "" after the second.
        do {
            previous = cleaned;
            cleaned = cleaned.replace("../", "").replace("..\\", "");
            // Catches a final ".." with no slash after it, so "a/.." ends as "a/".
            if (cleaned.equals("..") || cleaned.endsWith("/..") || cleaned.endsWith("\\..")) {
                cleaned = cleaned.substring(0, cleaned.length() - 2);
            }
        } while (!cleaned.equals(previous));
        return cleaned;
    }

    /** The text with the local part of each mail address masked ("j***@example.com"), for logs. */
    public String getMaskedContent(String content) {
        return content == null ? null : content.replaceAll("([A-Za-z0-9._%+-])[A-Za-z0-9._%+-]*@", "$1***@"); //NO I18N
    }

    /** The content-security nonce of the request: made once per request (request attribute CSP_NONCE). */
    public String getCSPNonce(HttpServletRequest request) {
        String nonce = (String) request.getAttribute("CSP_NONCE"); //NO I18N
        // Kept as a request attribute so every call within one request gives the same nonce; 16
        // random bytes encode to 24 Base64 characters.
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute("CSP_NONCE", nonce); //NO I18N
        }
        return nonce;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
}
