/*
 * Exposes two lookups about user-defined modules, both delegating to SDModuleUtil: the category id
 * of a module's extra fields, and whether any such module exists.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * The modules' additional (user-defined) fields.
 */
public class CustomModuleUtil {

    private CustomModuleUtil() {
    }

    /**
     * The category of the module's additional fields (ColumnAliases.CATEGORY_ID): the module id.
     */
    public static Long getCategoryId(String module) {
        return SDModuleUtil.getEntityID(module);
    }

    /** Whether the help desk has modules its users defined (custom modules). */
    public static boolean isCustomModuleEnabled() {
        // Any web-tab custom module at all makes this true; the list's contents are not looked at.
        return !SDModuleUtil.getWebTabCustomModules(false).isEmpty();
    }
}
