package com.calvodex.servicedesk.dashboard.util;

public class DashBoardUtil {

    private static final DashBoardUtil INSTANCE = new DashBoardUtil();

    public static DashBoardUtil getInstance() {
        return INSTANCE;
    }
}
