// Stand-in for the list-view host's TransformerContext: what a column transformer sees of a cell.
package com.adventnet.client.components.web;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

/**
 * The column and row a transformer renders, and the attributes it renders them to (VALUE, LINK,
 * ACTION_LINK, LINK_ATTR, TARGET, ...).
 */
public interface TransformerContext {

    HttpServletRequest getRequest();

    ViewContext getViewContext();

    /** The column's property name, or null (then its ACColumnConfiguration.COLUMNALIAS names it). */
    String getPropertyName();

    /** The column's configuration: an ACColumnConfiguration row (COLUMNALIAS, DISPLAYNAME, ...). */
    DataObject getColumnConfiguration() throws Exception;

    /** The value of the column in the current row. */
    Object getPropertyValue();

    /** The value of another column (by its name) in the current row. */
    Object getAssociatedPropertyValue(String name);

    HashMap getRenderedAttributes();

    int getRowIndex();

    int getColumnIndex();

    /** The table model of the view. */
    Object getDataModel();

    /** The position of the named column in the table model; an unknown column fails. */
    default Integer getPropertyIndex(String name) {
        int index = ((com.adventnet.model.table.CVTableModelImpl) getDataModel()).getColumnIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + name); //NO I18N
        }
        return index;
    }
}
