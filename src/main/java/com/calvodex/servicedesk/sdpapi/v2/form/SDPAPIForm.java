/*
 * Holds what one API call asked for and what came of it. The submit action is wrapped in a
 * ModuleExecutor fixed at construction, the entity name is set later, and status entries
 * accumulate in a list. Callers add statuses in order and read back the same array.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An API call served by a list view: the operation asked for (the module executor's submit
 * action), the entity the answer is about and the statuses of the operation.
 */
public class SDPAPIForm {

    private final ModuleExecutor moduleExecutor;
    private String entity;
    private final JSONArray operationStatus = new JSONArray();

    public SDPAPIForm(String submitAction) {
        this.moduleExecutor = new ModuleExecutor(submitAction);
    }

    public ModuleExecutor getModuleExecutor() {
        return moduleExecutor;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** Records a status of the operation: its code ("0" a failure) and its status form. */
    public void addOperationStatus(String code, Object statusMessageForm) {
        // Each call appends one object. getOperationStatus returns this same array, so statuses
        // added later show up in it.
        operationStatus.put(new JSONObject().put("code", code).put("status", statusMessageForm)); //NO I18N
    }

    public JSONArray getOperationStatus() {
        return operationStatus;
    }

    /** What the call asks the module to do. */
    public static class ModuleExecutor {

        private final String submitAction;

        /**
         * Package-private, so only code in this package can create an executor.
         */
        ModuleExecutor(String submitAction) {
            this.submitAction = submitAction;
        }

        public String getSubmitAction() {
            return submitAction;
        }
    }
}
