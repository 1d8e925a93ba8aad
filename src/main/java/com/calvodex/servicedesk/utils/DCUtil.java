package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.util.CacheUtil;

/**
 * The desktop-management plug-in's part in the web pages.
 */
public class DCUtil {

    /** The cache key of the plug-in's menu, read from the plug-in server. */
    private static final String DC_MENU_MAP = "DC_MENU_MAP"; //NO I18N

    private DCUtil() {
    }

    /**
     * Drops the cached plug-in menu, so that it is read again.
     */
    public static void resetDCMenuMap() {
        CacheUtil.addToCache(DC_MENU_MAP, null, null);
    }
}
