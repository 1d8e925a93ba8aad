// Stand-in for com.adventnet.iam.security.SecurityUtil of the web security framework (not served by
// any registry): the path of a request.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /**
     * The validated path of a wrapped request, else the request URI less the context path.
     */
    public static String getRequestPath(HttpServletRequest request) {
        if (request instanceof SecurityRequestWrapper) {
            return ((SecurityRequestWrapper) request).getValidatedRequestPath();
        }
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
