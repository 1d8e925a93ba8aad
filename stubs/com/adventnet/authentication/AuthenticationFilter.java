// Stand-in for the sign-in filter of the sign-in framework (not served by any registry): takes the
// user from HTTP Basic credentials checked against the login rows, holds the credential for the
// request's thread and clears it after; a request without valid credentials gets 401. A browser
// request (not a pure REST call) is signed in for its web session too (session attribute userID).
package com.adventnet.authentication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHSettings;

public class AuthenticationFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        Credential credential;
        try {
            credential = getCredential(request.getHeader("Authorization")); //NO I18N
        } catch (DataAccessException ex) {
            throw new ServletException(ex);
        }
        if (credential == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\", charset=\"UTF-8\""); //NO I18N
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        AuthUtil.setUserCredential(credential);
        if (!MDHSettings.getInstance().isPureRestAPICall(request)) {
            HttpSession session = request.getSession(true);
            if (!credential.getUserId().equals(session.getAttribute("userID"))) { //NO I18N
                session.setAttribute("userID", credential.getUserId()); //NO I18N
            }
        }
        try {
            chain.doFilter(new SecurityRequestWrapper(request), response);
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    private static Credential getCredential(String header) throws DataAccessException {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) { //NO I18N
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return AuthUtil.getCredential(pair.substring(0, colon), pair.substring(colon + 1));
    }

    @Override
    public void destroy() {
    }
}
