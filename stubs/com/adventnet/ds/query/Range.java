// Stand-in for the query framework's Range: the window of result rows a query returns.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * The rows a query returns: from the 1-based start row (0 also means the first row), at most
 * numOfObjects rows; a count below 1 means all the rows from the start.
 */
public class Range implements Serializable {

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfObjects() {
        return numOfObjects;
    }

    @Override
    public String toString() {
        return "Range[" + startIndex + ", " + numOfObjects + "]";
    }
}
