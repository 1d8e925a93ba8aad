// Stand-in for the list-view host's table model: the rows of a query as a grid of values.
package com.adventnet.model.table;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

/**
 * The values of a query's result, by row and column (both from 0); a column is named by its
 * alias in the query, or else by its column name.
 */
public class CVTableModelImpl implements TableNavigatorModel {

    private final List<String> columnNames;
    private final List<Object[]> rows;

    public CVTableModelImpl(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = new ArrayList<>(columnNames);
        this.rows = new ArrayList<>(rows);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    /** The position of the column of this name (any case), or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getTotalRecordsCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
