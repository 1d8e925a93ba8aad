/*
 * Binds the single selection of a rule criterion's value picker, stored exactly as posted with no
 * parsing or check, so null means nothing was chosen.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The value picker of a rule criterion: the field chosen (selVal: a field code, custom_function,
 * or the name of an additional field).
 */
public class RulePopUpForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String selVal;

    public String getSelVal() {
        return selVal;
    }

    public void setSelVal(String selVal) {
        this.selVal = selVal;
    }
}
