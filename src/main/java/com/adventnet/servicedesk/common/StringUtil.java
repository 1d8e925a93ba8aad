package com.adventnet.servicedesk.common;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers of the help desk.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    public StringUtil() {
    }

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** The values joined with commas: [5, 9] gives "5,9". */
    public String makeString(Vector values) {
        return makeSeparatedString(values, ","); //NO I18N
    }

    /** The values joined with the separator. */
    public String makeSeparatedString(Vector values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            joined.append(i > 0 ? separator : "").append(values.get(i));
        }
        return joined.toString();
    }

    /**
     * The tokens of the string between the delimiter characters, in order; empty tokens are
     * skipped, so "9,2,,4" gives [9, 2, 4]. A null string gives an empty vector.
     */
    public Vector makeVector(String str, String delim) {
        Vector tokens = new Vector();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, delim);
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken());
            }
        }
        return tokens;
    }
}
