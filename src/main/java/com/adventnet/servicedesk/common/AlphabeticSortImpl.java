/*
 * Case-insensitive comparator over the string forms of any two objects; String.valueOf turns null
 * into the word null, so a null sorts as that word.
 */
package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders names alphabetically, ignoring case.
 */
public class AlphabeticSortImpl implements Comparator, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Object o1, Object o2) {
        return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
    }
}
