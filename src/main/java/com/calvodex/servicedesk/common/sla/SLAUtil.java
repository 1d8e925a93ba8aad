package com.calvodex.servicedesk.common.sla;

public class SLAUtil {

    private static final SLAUtil INSTANCE = new SLAUtil();

    public static SLAUtil getInstance() {
        return INSTANCE;
    }
}
