/*
 * Tracks which user each web session is signed in for, through servlet container callbacks. Adding
 * or replacing the userID attribute records it in a static map keyed by session id. Removing the
 * attribute or ending the session drops the entry. hasUserSession then asks whether any live
 * session maps to a user. The map is static and concurrent, so every listener instance and request
 * thread shares it.
 */
package com.calvodex.servicedesk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The base listener of the web sessions: it keeps which user each live session is signed in for
 * (the session attribute userID, set at sign-in) and forgets the session when it ends.
 */
public class AESessionListener implements HttpSessionListener, HttpSessionAttributeListener {

    private static final String USER_ATTRIBUTE = "userID"; //NO I18N

    /** Session id -> the id of the user signed in for it. */
    private static final Map<String, Long> SESSION_USERS = new ConcurrentHashMap<>();

    /**
     * Whether the user is signed in for a live session.
     */
    public static boolean hasUserSession(Long userId) {
        // The null check matters because ConcurrentHashMap.containsValue throws on null. The
        // lookup scans every entry, so its cost grows with the number of live sessions.
        return userId != null && SESSION_USERS.containsValue(userId);
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    /**
     * Logs the session's user out of it.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Only the map entry is dropped, so hasUserSession stops counting this session.
        SESSION_USERS.remove(se.getSession().getId());
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        // Delegated so that a first sign-in and a later change of user are recorded the same way.
        attributeReplaced(event);
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        if (USER_ATTRIBUTE.equals(event.getName())) {
            Object userId = event.getSession().getAttribute(USER_ATTRIBUTE);
            // A value that is not a Long is ignored, and any entry already recorded for the
            // session stays as it was.
            if (userId instanceof Long) {
                SESSION_USERS.put(event.getSession().getId(), (Long) userId);
            }
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        if (USER_ATTRIBUTE.equals(event.getName())) {
            // Removing the attribute forgets the session even though the session itself stays
            // live.
            SESSION_USERS.remove(event.getSession().getId());
        }
    }
}
