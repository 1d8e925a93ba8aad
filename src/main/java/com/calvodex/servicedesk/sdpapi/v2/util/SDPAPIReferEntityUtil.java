/*
 * Builds the {id, name} JSON object by which one API record points at another, through one shared
 * instance.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import org.json.JSONObject;

/**
 * The short form in which one API record refers to another.
 */
public class SDPAPIReferEntityUtil {

    private static final SDPAPIReferEntityUtil INSTANCE = new SDPAPIReferEntityUtil();

    public static SDPAPIReferEntityUtil getInstance() {
        return INSTANCE;
    }

    /** {"id": id, "name": name}. */
    public JSONObject getAsIDValueJson(Long id, String name) {
        // org.json's put drops a key whose value is null, so a null name leaves the "name" key out
        // instead of storing null.
        return new JSONObject().put("id", id).put("name", name); //NO I18N
    }
}
