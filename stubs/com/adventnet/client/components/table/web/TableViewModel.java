// Stand-in for the list-view host's TableViewModel: a table view's data after its query ran.
package com.adventnet.client.components.table.web;

/**
 * The table model of a table view's run.
 */
public class TableViewModel {

    private final Object tableModel;

    public TableViewModel(Object tableModel) {
        this.tableModel = tableModel;
    }

    public Object getTableModel() {
        return tableModel;
    }
}
