// Stand-in for the list-view host's DefaultTransformerContext: the host's cell context.
package com.adventnet.client.components.web;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;

/**
 * The context the host gives a column's transformer: the column, the current row (-1 while the
 * header renders) and the attributes rendered for it.
 */
public class DefaultTransformerContext implements TransformerContext {

    private final ViewContext viewContext;
    private final CVTableModelImpl model;
    private final DataObject columnConfiguration;
    private final String propertyName;
    private final String columnAlias;
    private final int columnIndex;
    private String displayName;
    private int rowIndex = -1;
    private HashMap renderedAttributes = new HashMap();

    public DefaultTransformerContext(ViewContext viewContext, CVTableModelImpl model, DataObject columnConfiguration,
            String propertyName, String columnAlias, int columnIndex) {
        this.viewContext = viewContext;
        this.model = model;
        this.columnConfiguration = columnConfiguration;
        this.propertyName = propertyName;
        this.columnAlias = columnAlias;
        this.columnIndex = columnIndex;
    }

    /** Moves to a row (-1 for the header) with no attributes rendered yet. */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        this.renderedAttributes = new HashMap();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    @Override
    public ViewContext getViewContext() {
        return viewContext;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    @Override
    public Object getPropertyValue() {
        return getAssociatedPropertyValue(propertyName != null ? propertyName : columnAlias);
    }

    @Override
    public Object getAssociatedPropertyValue(String name) {
        int col = model.getColumnIndex(name);
        return rowIndex < 0 || col < 0 ? null : model.getValueAt(rowIndex, col);
    }

    @Override
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public int getColumnIndex() {
        return columnIndex;
    }

    @Override
    public Object getDataModel() {
        return model;
    }
}
