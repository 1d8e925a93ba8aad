/*
 * Holds one shared instance reached through getInstance; it has no state and no other methods.
 */
package com.calvodex.servicedesk.release.utils;

/**
 * The release API's helpers.
 */
public class ReleaseAPIUtil {

    private static final ReleaseAPIUtil INSTANCE = new ReleaseAPIUtil();

    private ReleaseAPIUtil() {
    }

    public static ReleaseAPIUtil getInstance() {
        return INSTANCE;
    }
}
