/*
 * Base list-view transformer that adds a trim length worked out from the screen width the browser
 * sends, so subclasses can shorten long cell text to fit.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

/**
 * The help desk's base column transformer of list views.
 */
public class SDDefaultTransformer extends DefaultTransformer {

    /** How many characters of a cell's text to show: by the screen width (request parameter screenWidth, pixels), else 50. */
    public int getTrimLengthForScreenWidth(TransformerContext context) {
        String width = context.getRequest().getParameter("screenWidth"); //NO I18N
        // The 1–5 digit check keeps parseInt from overflowing and sends negative or non-numeric
        // values to 50. For example, 1280 / 16 gives 80, while 160 / 16 gives 10, which is raised
        // to the floor of 20.
        return width != null && width.matches("\\d{1,5}") ? Math.max(20, Integer.parseInt(width) / 16) : 50; //NO I18N
    }
}
