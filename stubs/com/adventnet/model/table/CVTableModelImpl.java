// Stand-in for the list-view host's table model: the rows of a query as a grid of values.
package com.adventnet.model.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a query's result, by row and column (both from 0).
 */
public class CVTableModelImpl {

    private final List<Object[]> rows;

    public CVTableModelImpl(List<Object[]> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
