/*
 * Compares two numbers by their long values and anything else by its string form.
 */
package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders ids (numbers) by value; other keys by their text.
 */
public class CompareImpl implements Comparator, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof Number && o2 instanceof Number) {
            return Long.compare(((Number) o1).longValue(), ((Number) o2).longValue());
        }
        // Mixed or non-numeric keys compare as text, so there 10 sorts before 9.
        return String.valueOf(o1).compareTo(String.valueOf(o2));
    }
}
