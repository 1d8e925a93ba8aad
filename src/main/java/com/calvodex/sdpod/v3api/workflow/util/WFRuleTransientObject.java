/*
 * Immutable flag that a workflow rule stores under WorkFlowRuleUtil.WF_RULE_TRANSIENT_OBJECT in an
 * API call's transient values. The handler serving the call can then tell a transform-value lookup
 * apart from other calls.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/**
 * What a workflow rule passes along with the API calls it makes.
 */
public class WFRuleTransientObject {

    private final boolean invokedFromWorkFlowForTransformValue;

    /**
     * @param invokedFromWorkFlowForTransformValue whether the call looks up a value for a
     *        workflow's transform-value step
     */
    public WFRuleTransientObject(boolean invokedFromWorkFlowForTransformValue) {
        this.invokedFromWorkFlowForTransformValue = invokedFromWorkFlowForTransformValue;
    }

    public boolean getInvokedFromWorkFlowForTransformValue() {
        return invokedFromWorkFlowForTransformValue;
    }
}
