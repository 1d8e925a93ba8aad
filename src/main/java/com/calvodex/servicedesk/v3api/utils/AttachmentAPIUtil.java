package com.calvodex.servicedesk.v3api.utils;

public class AttachmentAPIUtil {

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }
}
