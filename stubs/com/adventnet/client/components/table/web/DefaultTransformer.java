// Stand-in for the list-view host's DefaultTransformer: the plain rendering of a table column.
package com.adventnet.client.components.table.web;

import java.util.HashMap;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

/**
 * Renders a column of a table view: the header is the column's display name, a cell its value.
 * The host calls initCellRendering once before the cells of the column, and leaves out a column
 * for which canRenderColumn is false.
 */
public class DefaultTransformer {

    public void initCellRendering(TransformerContext context) throws Exception {
    }

    public void renderHeader(TransformerContext context) {
        String name = context instanceof DefaultTransformerContext ? ((DefaultTransformerContext) context).getDisplayName() : null;
        context.getRenderedAttributes().put("VALUE", name); //NO I18N
    }

    public void renderCell(TransformerContext context) throws Exception {
        HashMap attributes = context.getRenderedAttributes();
        Object value = context.getPropertyValue();
        attributes.put("VALUE", value == null ? "" : value); //NO I18N
    }

    public boolean canRenderColumn(TransformerContext context) throws Exception {
        return checkIfColumnRendererable(context);
    }

    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }
}
