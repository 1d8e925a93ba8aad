package com.calvodex.servicedesk.asset.util;

public class DCBundlingUtil {

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }
}
