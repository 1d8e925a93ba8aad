package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Helpers of workflow rules.
 */
public class WorkFlowRuleUtil {

    /** The transient value of an API call that holds its workflow rule's WFRuleTransientObject. */
    public static final String WF_RULE_TRANSIENT_OBJECT = "WF_RULE_TRANSIENT_OBJECT"; //NO I18N

    private WorkFlowRuleUtil() {
    }

    /**
     * The workflow rule's object passed with the call, or null when no workflow rule made it.
     */
    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        return (WFRuleTransientObject) apiRequest.getTransientValue(WF_RULE_TRANSIENT_OBJECT);
    }
}
