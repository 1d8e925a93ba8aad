// Stand-in for the list-view host's TableNavigatorModel: a page of a view's rows.
package com.adventnet.idioms.tablenavigator;

/**
 * The rows of a view's query, read by position (row and column from 0).
 */
public interface TableNavigatorModel {

    int getTotalRecordsCount();

    Object getValueAt(int row, int column);
}
