/*
 * Carries two flags that relax a request's workflow checks, both false until a setter changes
 * them. toString prints both flags by name.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * What a program-made request API call tells the request's workflow (transient value
 * WORKFLOW_TRANSIENT_OBJECT).
 */
public class WorkFlowTransientObject {

    /**
     * These are Boolean objects, so a setter may store null, and toString then prints it as null.
     */
    private Boolean skipFlowMandatoryValidation = Boolean.FALSE;
    private Boolean ignoreNewValueForInvalidTransition = Boolean.FALSE;

    /** Whether the workflow's mandatory fields may be left empty. */
    public void setSkipFlowMandatoryValidation(Boolean skip) {
        skipFlowMandatoryValidation = skip;
    }

    /** Whether a status the workflow does not allow is ignored instead of refused. */
    public void setIgnoreNewValueForInvalidTransition(Boolean ignore) {
        ignoreNewValueForInvalidTransition = ignore;
    }

    @Override
    public String toString() {
        // A new object prints "skipFlowMandatoryValidation=false,
        // ignoreNewValueForInvalidTransition=false".
        return "skipFlowMandatoryValidation=" + skipFlowMandatoryValidation + ", ignoreNewValueForInvalidTransition=" + ignoreNewValueForInvalidTransition; //NO I18N
    }
}
