// Stand-in for com.adventnet.iam.security.SecurityRequestWrapper of the web security framework
// (not served by any registry): the request as the sign-in filter passes it on, with the path it
// was checked under and the signed-in user's roles.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final String validatedRequestPath;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        validatedRequestPath = request.getRequestURI().substring(request.getContextPath().length());
    }

    /**
     * The request URI less the context path, as checked at sign-in.
     */
    public String getValidatedRequestPath() {
        return validatedRequestPath;
    }

    /**
     * Whether the signed-in user has the role (a role row of his account).
     */
    @Override
    public boolean isUserInRole(String role) {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null && credential.getRoles() != null && credential.getRoles().contains(role);
    }
}
