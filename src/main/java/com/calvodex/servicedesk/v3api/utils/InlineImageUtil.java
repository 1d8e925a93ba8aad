package com.calvodex.servicedesk.v3api.utils;

public class InlineImageUtil {

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }
}
