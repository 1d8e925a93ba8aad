/*
 * Binds only the edited holiday's id, kept as an unparsed string that is null when no id was
 * posted.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The holidays page: the holiday edited (itemID); the other values are read from the request.
 */
public class HolidayDefForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String itemID;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
}
