/*
 * Plain string holder of the hold/resume dialog's fields, read and written only through its
 * getters and setters. Values are kept exactly as given: workOrderID is not parsed and mode is not
 * checked here.
 */
package com.adventnet.servicedesk.helpdesk.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The hold / resume dialog of a request: the request, the mode (hold or unhold) and the submit
 * flag addDesc, set when the dialog is submitted.
 */
public class HoldRequestForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the dialog is submitted, so a null value separates the first display from a
     * submission.
     */
    private String addDesc;

    private String workOrderID;

    private String mode;

    public String getAddDesc() {
        return addDesc;
    }

    public void setAddDesc(String addDesc) {
        this.addDesc = addDesc;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
