// Stand-in for the query framework's DerivedColumn: a sub-query used as a column or as a value.
package com.adventnet.ds.query;

/**
 * A sub-query standing as a column: as a criteria value it gives the values for IN / NOT IN (or
 * a single value for other comparators); as a select column its value is read under the alias.
 */
public class DerivedColumn extends Column {

    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") AS " + getColumnAlias();
    }
}
