/*
 * Validates the layouts of a release template before its write, reading them from the request's
 * current input bean and storing the rewritten list in the template's data object. Each stage
 * reference is resolved through the release stage cache and replaced by an object holding only its
 * id. A layout without a stage passes through unchanged once it has a name.
 */
package com.calvodex.sdpod.v3api.listener;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

/**
 * Checks the layouts of a release template before it is written.
 */
public class ReleaseTemplateListener {

    /**
     * Only the static check is used, so the class is never instantiated.
     */
    private ReleaseTemplateListener() {
    }

    /**
     * Each given layout must name a release stage (by id or internal_name) or, if it has none,
     * itself, and hold sections; the stored layouts keep each stage by its id. A layout that fails
     * the check fails with 4001 on layouts.
     */
    public static void beforeDBEvent(APIRequest apiRequest, DataObject templateDO) throws Exception {
        EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
        // When there is no input or no layouts array, the template's stored layouts are left as
        // they are.
        JSONArray layouts = input == null ? null : input.optJSONArray("layouts"); //NO I18N
        if (layouts == null) {
            return;
        }
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.optJSONObject(i);
            if (layout == null || layout.optJSONArray("sections") == null) { //NO I18N
                throw new SDPAPIException(4001, "layouts"); //NO I18N
            }
            JSONObject stage = layout.optJSONObject("stage"); //NO I18N
            if (stage == null) {
                if (layout.optString("name").isEmpty()) { //NO I18N
                    throw new SDPAPIException(4001, "layouts"); //NO I18N
                }
                continue;
            }
            EntityBeanObject known;
            try {
                // An id takes precedence over internal_name; with neither, an empty internal_name
                // is looked up. Only an SDPAPIException from the cache becomes 4001 on layouts.
                known = stage.has("id") ? ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stage.getLong("id"), "id") //NO I18N
                        : ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stage.optString("internal_name"), "internal_name"); //NO I18N
            } catch (SDPAPIException ex) {
                throw new SDPAPIException(4001, "layouts"); //NO I18N
            }
            // For example, {"internal_name":"build","name":"Build"} becomes {"id": that stage's
            // id}, and every other key of the stage is dropped.
            layout.put("stage", new JSONObject().put("id", known.getId())); //NO I18N
        }
        // This is set only after every layout has passed, so one bad layout leaves LAYOUTS
        // untouched.
        templateDO.getFirstRow("TemplateDefinition").set("LAYOUTS", layouts.toString()); //NO I18N
    }
}
