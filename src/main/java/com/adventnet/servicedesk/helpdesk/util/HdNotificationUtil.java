package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil {

    private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

    public static HdNotificationUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the column holds a time (milliseconds): its name ends in TIME or DATE, or it is a UDF_DATE column. */
    public boolean isDateColumn(String column) {
        String col = column.toUpperCase();
        return col.endsWith("TIME") || col.endsWith("DATE") || col.startsWith("UDF_DATE"); //NO I18N
    }
}
