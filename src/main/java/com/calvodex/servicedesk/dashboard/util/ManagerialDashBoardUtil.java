package com.calvodex.servicedesk.dashboard.util;

public class ManagerialDashBoardUtil {

    private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

    public static ManagerialDashBoardUtil getInstance() {
        return INSTANCE;
    }
}
