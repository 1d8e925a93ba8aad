package com.calvodex.servicedesk.change.db;

public class CMQueryUtil {

    private static final CMQueryUtil INSTANCE = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return INSTANCE;
    }
}
