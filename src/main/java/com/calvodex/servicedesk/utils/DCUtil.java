/*
 * Works with the desktop-management plug-in's state in two ways: it clears the cached plug-in menu
 * so it is read again, and it reports the plug-in mode from GlobalConfig as text.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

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
        // A null value is stored under the key, so the next reader finds nothing cached and has to
        // read the menu again.
        CacheUtil.addToCache(DC_MENU_MAP, null, null);
    }

    /** Whether the endpoint product runs as a plug-in ("true"; GlobalConfig MEAppIntegration / PluginMode). */
    public static String getDCPluginOption() throws DataAccessException {
        // The result is always the text "true" or "false"; a missing setting, or any value other
        // than "true", gives "false".
        return String.valueOf("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PluginMode", "MEAppIntegration"))); //NO I18N
    }
}
