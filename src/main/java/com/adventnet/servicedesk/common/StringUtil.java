package com.adventnet.servicedesk.common;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers of the help desk.
 */
public class StringUtil {

    public StringUtil() {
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
