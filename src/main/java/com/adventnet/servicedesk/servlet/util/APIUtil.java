/*
 * Turns API date text into epoch milliseconds, returned as text. The help desk's two configured
 * formats are tried first, then the fixed list. The single shared instance holds no mutable state,
 * because every attempt builds its own parser.
 */
package com.adventnet.servicedesk.servlet.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;

/**
 * Helpers of the values the API takes.
 */
public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    /** The date forms taken, tried in order. */
    private static final String[] DATE_FORMATS = {"dd MMM yyyy, HH:mm:ss", "dd MMM yyyy HH:mm:ss", "dd MMM yyyy, HH:mm", "dd MMM yyyy HH:mm", //NO I18N
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd MMM yyyy", "yyyy-MM-dd"}; //NO I18N

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The time in milliseconds, as text, of a date in the help desk's time or date format
     * (GlobalConfig TIME_FORMAT, DATE_FORMAT), such as "25 Dec 2026, 10:30:00" or
     * "2026-12-25 10:30" (the server's time zone) or of a number of milliseconds.
     *
     * @throws ParseException for any other text
     */
    public String convertDateToLong(String date) throws Exception {
        // Surrounding spaces are dropped before both the digit test and every parse. A null date
        // throws NullPointerException here.
        String text = date.trim();
        // All-digit text passes through unchanged and without a range check, so "1798192200000"
        // comes back as is. "-5" and "1.5" fail this test and go on to date parsing.
        if (text.matches("\\d+")) { //NO I18N
            return text;
        }
        // The configured time format is tried before the configured date format, and both come
        // before the fixed list, so a configured pattern wins over any built-in one that would
        // also match.
        List<String> formats = new ArrayList<>(Arrays.asList(SDUtil.getDefaultTimeFormat(), SDUtil.getDefaultDateFormat()));
        formats.addAll(Arrays.asList(DATE_FORMATS));
        for (String format : formats) {
            try {
                // A new parser is made for each try because SimpleDateFormat is not thread-safe.
                // Locale.ENGLISH makes month names such as "Dec" parse whatever the server locale
                // is.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
                // Strict parsing rejects impossible dates such as "31 Feb 2026" instead of rolling
                // them over into March.
                parser.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date parsed = parser.parse(text, position);
                // This overload stops at the first character it cannot use rather than throwing.
                // The index check therefore rejects leftover text. For example, "25 Dec 2026,
                // 10:30" gets null from the seconds form and is then matched whole by "dd MMM
                // yyyy, HH:mm".
                if (parsed == null || position.getIndex() != text.length()) {
                    throw new ParseException(text, position.getErrorIndex());
                }
                return String.valueOf(parsed.getTime());
            } catch (ParseException ex) {
                // the next form
            }
        }
        // The message carries the untrimmed input. It is reached only after every format has
        // failed.
        throw new ParseException("Not a date: " + date, 0); //NO I18N
    }
}
