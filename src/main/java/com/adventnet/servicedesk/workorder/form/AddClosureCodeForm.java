/*
 * Carries the closure-code popup's request id, closure code id and closure comments as strings, as
 * an ActionForm subclass. Each field is stored and returned exactly as set, with no checking or
 * conversion.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The closure-code popup of a resolved or closed request: the request, the closure code id
 * ("null" for none) and the closure comments.
 */
public class AddClosureCodeForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String workorderID;

    /**
     * The no-code case arrives as the text "null" and not as a Java null, so callers must compare
     * the string.
     */
    private String closureCode;

    private String closureComments;

    public String getWorkorderID() {
        return workorderID;
    }

    public void setWorkorderID(String workorderID) {
        this.workorderID = workorderID;
    }

    public String getClosureCode() {
        return closureCode;
    }

    public void setClosureCode(String closureCode) {
        this.closureCode = closureCode;
    }

    public String getClosureComments() {
        return closureComments;
    }

    public void setClosureComments(String closureComments) {
        this.closureComments = closureComments;
    }
}
