/*
 * Answers role checks for the signed-in user by delegating to ServiceDeskUtil; the one instance is
 * created lazily, on the first call to getInstance.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks of what the signed-in user may do, by the roles of the user's account.
 */
public class SDAuthorizationUtil {

    private static SDAuthorizationUtil authUtil = null;

    protected SDAuthorizationUtil() {
    }

    /**
     * synchronized makes the null test and the creation one step, so concurrent first calls still
     * share one instance; the protected constructor leaves room for subclasses.
     */
    public static synchronized SDAuthorizationUtil getInstance() {
        if (authUtil == null) {
            authUtil = new SDAuthorizationUtil();
        }
        return authUtil;
    }

    /**
     * Whether the user who signed in for the request holds the role.
     */
    public boolean isUserPermitted(HttpServletRequest request, String roleName) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(roleName);
    }
}
