package com.adventnet.servicedesk.query.util;

public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }
}
