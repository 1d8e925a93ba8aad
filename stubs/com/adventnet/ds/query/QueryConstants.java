// Stand-in for the query framework's QueryConstants: the comparator codes the code names.
package com.adventnet.ds.query;

/**
 * Comparator codes of Criteria. Criteria documents the full list of numbers.
 */
public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;
    int NOT_IN = 9;
}
