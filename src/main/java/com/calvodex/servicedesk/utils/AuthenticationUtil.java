/*
 * Answers whether a user has a live web session by asking AESessionListener; the class has only
 * static members.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.common.AESessionListener;

/**
 * The users' web sign-ins.
 */
public class AuthenticationUtil {

    private AuthenticationUtil() {
    }

    /**
     * Whether the user is signed in for a live web session.
     */
    public static boolean isUserLoggedin(Long userId) {
        return AESessionListener.hasUserSession(userId);
    }
}
