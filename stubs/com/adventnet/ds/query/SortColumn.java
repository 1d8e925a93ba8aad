// Stand-in for the query framework's SortColumn: one ORDER BY column.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A column to sort a query (or a DataObject's rows) by, ascending or descending.
 */
public class SortColumn implements Serializable {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
