package com.calvodex.servicedesk.security;

public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }
}
