/*
 * Loads a JSON resource into an immutable static field once, when the class is first used. It then
 * answers lookups by module and sub-entity, giving an empty object when either level is absent.
 * Every caller shares the same parsed tree.
 */
package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * What each module allows its sub-entities (such as the tasks of a request): the resource
 * /v3api/subentity_config.json, by module and sub-entity, with the supported "fields",
 * "operations", "sub_entities" and "configuration" and the criteria of the records offered for
 * reference fields ("owner_criteria", "group_criteria").
 */
public class SDConfigurationUtil {

    /**
     * This is filled during class initialization. A read failure therefore surfaces as an error on
     * the first use of the class, and it is not retried later.
     */
    private static final JSONObject CONFIG = load();

    private SDConfigurationUtil() {
    }

    private static JSONObject load() {
        try (InputStream in = SDConfigurationUtil.class.getResourceAsStream("/v3api/subentity_config.json")) { //NO I18N
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The configuration of the module's sub-entity (empty when none is given).
     */
    public static JSONObject getSubEntityConfigurations(String module, String subEntity) {
        // This returns the stored object itself, not a copy. A caller that changes it changes what
        // later callers see; only the empty fallback is new on each call.
        JSONObject moduleConfig = CONFIG.optJSONObject(module);
        JSONObject config = moduleConfig == null ? null : moduleConfig.optJSONObject(subEntity);
        return config == null ? new JSONObject() : config;
    }
}
