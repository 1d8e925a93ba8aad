/*
 * Static helpers that read and edit a template's JSON: they find the module id of the entity a
 * template entity is a template of, hand back the template's layouts array, strip named fields
 * from every section of those layouts and drop the same fields' default values. org.json returns
 * the stored array and object rather than copies, so both removals change the template itself. A
 * caller usually runs both removals with one list of names so that layout and defaults stay in
 * step.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;

/**
 * The layouts and default values of templates. A template's layouts are
 * [{name, stage, sections: [{fields: [{name, mandatory, position}]}]}]; its default values are an
 * object under the name of the entity it is a template of.
 */
public class TemplateUtil {

    /**
     * No instances; every member is static.
     */
    private TemplateUtil() {
    }

    /** The ENTITY_ID of the templates of the template entity: the module id of the entity they are templates of. */
    public static Long getTemplatingEntityId(String templateEntityName) throws SDPAPIException {
        // The cast throws ClassCastException when the named entity's handler is not a
        // TemplateHandler.
        return SDModuleUtil.getEntityID(((TemplateHandler) Entity.getByName(templateEntityName).getHandlerInstance()).getEntityNameForTemplate());
    }

    /** The template's layouts, or null. */
    public static JSONArray getLayouts(EntityBeanObject template) {
        return template.optJSONArray("layouts"); //NO I18N
    }

    /** Removes the named fields from every section of the layouts; whether any was there. */
    public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> fieldNames) {
        boolean removed = false;
        // A null layouts array skips every loop and returns false, as does a layout or section
        // without the key.
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            JSONArray sections = layouts.getJSONObject(i).optJSONArray("sections"); //NO I18N
            for (int j = 0; sections != null && j < sections.length(); j++) {
                JSONArray fields = sections.getJSONObject(j).optJSONArray("fields"); //NO I18N
                // Walking backwards keeps the indices of unchecked fields stable: with fields [a,
                // b] both named, a forward loop would remove a at 0, shift b to 0 and then step
                // past it.
                for (int k = fields == null ? -1 : fields.length() - 1; k >= 0; k--) {
                    if (fieldNames.contains(fields.getJSONObject(k).optString("name"))) { //NO I18N
                        fields.remove(k);
                        removed = true;
                    }
                }
            }
        }
        return removed;
    }

    /** Removes the named fields' default values (under the templated entity's name) from the template. */
    public static void removeDefaultValueForFields(String entityName, EntityBeanObject template, List<String> fieldNames) {
        // Without an object under the entity's name there is nothing to remove; removing a field
        // that has no default value does nothing.
        JSONObject defaults = template.optJSONObject(entityName);
        if (defaults != null) {
            for (String field : fieldNames) {
                defaults.remove(field);
            }
        }
    }
}
