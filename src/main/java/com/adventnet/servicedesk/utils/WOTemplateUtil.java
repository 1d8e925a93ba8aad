package com.adventnet.servicedesk.utils;

public class WOTemplateUtil {

    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }
}
