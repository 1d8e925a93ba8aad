/*
 * Looks up help-desk modules among the registered API entities. Lookups go by entity name, by
 * module id or by API path, and each keeps only SDModule instances. The id-based lookups scan all
 * entities in order and return the first match, and the name and id helpers build on these
 * lookups.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Finds the help desk's modules.
 */
public class SDModuleUtil {

    private SDModuleUtil() {
    }

    /**
     * The module of this entity name, or null when the entity is not a module.
     */
    public static SDModule getModuleDetails(String name) {
        Entity entity = Entity.getByName(name);
        // An entity that exists but is not a module gives null, the same as an unknown name.
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    /**
     * The module of this module id, or null.
     */
    public static SDModule getModuleDetails(long moduleId) {
        for (Entity entity : Entity.getEntities()) {
            // getId returns a Long that is unboxed for the comparison with the primitive moduleId.
            if (entity instanceof SDModule && ((SDModule) entity).getId() == moduleId) {
                return (SDModule) entity;
            }
        }
        return null;
    }

    /**
     * The module id of this entity name, or null when the entity is not a module.
     */
    public static Long getEntityID(String name) {
        SDModule module = getModuleDetails(name);
        return module == null ? null : module.getId();
    }

    /** The entity name of the module of this id, or null. */
    public static String getEntityName(Long moduleId) {
        // A null id gives null without scanning the entities.
        SDModule module = moduleId == null ? null : getModuleDetails(moduleId.longValue());
        return module == null ? null : module.getName();
    }

    /**
     * The top-level module served under this plural name (the first token of an API path, such as
     * "requests"), or null.
     */
    public static SDModule getModuleDetailByApiPluralName(String pluralName) {
        // Only a single-segment path is looked up. Example: "requests" is looked up as
        // "/requests".
        Entity entity = Entity.getByPath("/" + pluralName);
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    /** The modules the help desk's users defined (custom modules), each shown as a tab; the flag is not used. */
    public static List<SDModule> getWebTabCustomModules(boolean flag) {
        List<SDModule> modules = new ArrayList<>();
        // Every registered entity is scanned, so the result follows the registry's order and is a
        // new list on each call.
        for (Entity entity : Entity.getEntities()) {
            if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
                modules.add((SDModule) entity);
            }
        }
        return modules;
    }
}
