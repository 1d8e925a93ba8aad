package com.adventnet.servicedesk.cmdb.util;

public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }
}
