package com.calvodex.servicedesk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The number with this many decimal places (rounded half up), such as "2.50". */
    public static String getDoubleAsString(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
