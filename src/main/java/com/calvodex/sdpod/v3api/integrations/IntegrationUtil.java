package com.calvodex.sdpod.v3api.integrations;

public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }
}
