/*
 * Static helpers that link workflow rules to API calls through transient values. One marks a
 * call's values with the internal operation that makes the call, and another reads back the
 * WFRuleTransientObject a rule stored. A third maps a module name to its module id.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.HashMap;

/**
 * Helpers of workflow rules.
 */
public class WorkFlowRuleUtil {

    /** The transient value of an API call that holds its workflow rule's WFRuleTransientObject. */
    public static final String WF_RULE_TRANSIENT_OBJECT = "WF_RULE_TRANSIENT_OBJECT"; //NO I18N

    /** The transient value of an API call that names the internal operation making it. */
    public static final String INTERNAL_EVENT = "INTERNAL_EVENT"; //NO I18N

    private WorkFlowRuleUtil() {
    }

    /**
     * The module id of the module entity of this name (the entity table's module_id), or null.
     */
    public static Long getModuleId(String moduleName) {
        Entity entity = Entity.getByName(moduleName);
        // Returns null both for an unknown name and for an entity that is not an SDModule.
        return entity instanceof SDModule ? ((SDModule) entity).getId() : null;
    }

    /**
     * Marks the transient values of an API call (a new map when null) as made by this internal
     * operation; returns them.
     */
    public static HashMap setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, HashMap transientValues) {
        // The given map is changed in place and returned, and any earlier INTERNAL_EVENT is
        // overwritten; the result can be passed to InternalAPICallBuilder.setTransientObj.
        HashMap values = transientValues == null ? new HashMap() : transientValues;
        values.put(INTERNAL_EVENT, operation);
        return values;
    }

    /**
     * The workflow rule's object passed with the call, or null when no workflow rule made it.
     */
    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        // If a value of another type is stored under this key, the cast throws ClassCastException.
        return (WFRuleTransientObject) apiRequest.getTransientValue(WF_RULE_TRANSIENT_OBJECT);
    }
}
