package com.adventnet.servicedesk.common;

public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the string is null, empty or only white space.
     */
    public static boolean isNullOrEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }
}
