package com.calvodex.servicedesk.changes.util;

public class ChangeODAPIUtil {

    private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

    public static ChangeODAPIUtil getInstance() {
        return INSTANCE;
    }
}
