package com.calvodex.servicedesk.utils;

/**
 * Which sites a technician is associated with.
 */
public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }
}
