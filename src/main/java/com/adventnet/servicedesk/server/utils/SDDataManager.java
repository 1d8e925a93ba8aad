/*
 * Gives the product name from one shared instance; the name is a fixed string, not read from
 * settings or the database.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Facts about the running product.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** The product's name as pages show it. */
    public String getProductName() {
        return "Help Desk"; //NO I18N
    }
}
