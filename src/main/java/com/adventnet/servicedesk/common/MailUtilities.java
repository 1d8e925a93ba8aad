package com.adventnet.servicedesk.common;

public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }
}
