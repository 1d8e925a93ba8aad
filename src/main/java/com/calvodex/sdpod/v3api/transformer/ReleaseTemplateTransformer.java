/*
 * Enriches a release template's JSON in place: in each entry of its layouts array, a stage
 * reference that holds an id is replaced by the stage's partial data, taken from the release admin
 * cache.
 */
package com.calvodex.sdpod.v3api.transformer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

/**
 * Adds to a release template's JSON what is derived from its stored data.
 */
public class ReleaseTemplateTransformer {

    private ReleaseTemplateTransformer() {
    }

    /**
     * Shows the stage of each layout in full: its id, name and internal_name (a stage no longer
     * defined keeps its id only).
     */
    public static void addAdditionalDataInResponse(EntityBeanObject template) throws Exception {
        JSONArray layouts = template.optJSONArray("layouts"); //NO I18N
        // A missing layouts array leaves the template unchanged; layouts without a stage object,
        // or with a stage that has no id, are skipped.
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            JSONObject stage = layouts.getJSONObject(i).optJSONObject("stage"); //NO I18N
            if (stage != null && stage.has("id")) { //NO I18N
                try {
                    // Only an SDPAPIException from the lookup is absorbed; any other exception
                    // leaves the loop and reaches the caller, with the earlier layouts already
                    // replaced.
                    layouts.getJSONObject(i).put("stage", ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stage.getLong("id"), "id")); //NO I18N
                } catch (SDPAPIException ex) {
                    // A stage no longer defined: the layout keeps its id.
                }
            }
        }
    }
}
