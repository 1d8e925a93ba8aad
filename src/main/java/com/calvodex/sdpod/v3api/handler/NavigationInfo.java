/*
 * Carries the path an entity was reached by, fixed at construction. Each instance links to its
 * parent's own navigation through grandParentInfo, forming a chain up to a top-level entity that
 * parent authorization walks. Handlers use these getters to tell a sub-entity path (a parent id
 * and no reference field) from an allowed-values path (a reference field).
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import org.json.JSONObject;

/**
 * Where an entity was reached: the parent entity and its id in the path, the parent's own
 * navigation (the grandparent), and, for a path that ends in a reference field of the parent
 * (such as /requests/item), that field.
 */
public class NavigationInfo {

    /**
     * The entity named before the id in the path.
     */
    private final Entity parentEntity;
    private final Long parentId;
    private final NavigationInfo grandParentInfo;
    /**
     * Set only for a path that ends in a reference field of the parent.
     */
    private final Field refField;

    public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo, Field refField) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.grandParentInfo = grandParentInfo;
        this.refField = refField;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    /**
     * The parent's id in the path, or null.
     */
    public Long getParentId() {
        return parentId;
    }

    /**
     * The navigation of the parent itself, or null when the parent is top-level.
     */
    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /**
     * The parent record (as its handler gets it), or null when the path names no parent id.
     */
    public JSONObject getParentBean() throws Exception {
        // The parent's handler must be a DefaultEntityHandler, as the cast requires, and an
        // unknown parent id fails with 4001 in get. Unless the request in APIContext is on the
        // parent entity, the parent is read by its id alone.
        return parentId == null ? null : ((DefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
    }

    /**
     * The parent's reference field the path ends in, or null.
     */
    public Field getRefField() {
        return refField;
    }
}
