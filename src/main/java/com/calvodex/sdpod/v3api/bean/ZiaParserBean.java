/*
 * Reads and writes a parser settings record through EntityBeanObject's JSON methods, keeping the
 * excluded actions and included fields as single comma-separated strings rather than arrays.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record of the mail parser settings of a module: the subject that marks a mail for the parser,
 * the actions it may not take and the fields it fills (comma-separated), and whether it is on.
 */
public class ZiaParserBean extends EntityBeanObject {

    public ZiaParserBean(Entity entity) {
        super(entity);
    }

    public String getSubject() {
        // Each text getter gives null when its key is missing or a JSON null.
        return optString("subject", null); //NO I18N
    }

    public String getExcludedActions() {
        return optString("excluded_actions", null); //NO I18N
    }

    public void setExcludedActions(String actions) {
        put("excluded_actions", actions); //NO I18N
    }

    public String getIncludedFields() {
        return optString("included_fields", null); //NO I18N
    }

    public void setIncludedFields(String fields) {
        put("included_fields", fields); //NO I18N
    }

    public boolean isEnabled() {
        // A missing enabled key reads as false, so the parser stays off until setEnabled(true)
        // writes the key.
        return optBoolean("enabled"); //NO I18N
    }

    public void setEnabled(boolean enabled) {
        put("enabled", enabled); //NO I18N
    }
}
