package com.calvodex.servicedesk.workorder.util;

/**
 * What a program-made request API call passes along with it (transient value
 * WORKORDER_TRANSIENT_OBJECT).
 */
public class WorkOrderTransientObject {

    private boolean skipTemplateMandatoryFieldsCheck;

    /**
     * Whether the call may leave the request template's mandatory fields empty (the request
     * entity checks no template fields yet).
     */
    public void setSkipTemplateMandatoryFieldsCheck(boolean skip) {
        this.skipTemplateMandatoryFieldsCheck = skip;
    }
}
