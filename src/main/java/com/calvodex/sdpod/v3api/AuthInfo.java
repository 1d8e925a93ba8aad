/*
 * Carries the inputs of an authorization check: either an entity with the operation asked on it,
 * or the parent navigation info under which the entity is reached. checkParent,
 * parentOpertionToCheck and oldBean are public and left unset by both constructors, so callers
 * fill them in before the check is made.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is about: the operation asked for and the parent the entity is
 * reached under.
 */
public class AuthInfo {

    /** The parent of the entity, or null. */
    public NavigationInfo parentInfo;

    /** The operation of the call. */
    public EntityOperation originalEntityOperation;

    /** Whether the caller must also be authorized on the parent record (parentOpertionToCheck). */
    public boolean checkParent;

    /** The operation on the parent the caller needs when checkParent. */
    public EntityOperation parentOpertionToCheck;

    /** The stored record an update or delete is about, once read; else null. */
    public EntityBeanObject oldBean;

    /** The entity of the check when it was built for an entity, else null. */
    public Entity entity;

    /**
     * A check of the operation on the entity itself, without a parent.
     *
     * @param forParent whether the check is made for a parent's sake
     */
    public AuthInfo(Entity entity, EntityOperation originalEntityOperation, boolean forParent) {
        this.entity = entity;
        this.originalEntityOperation = originalEntityOperation;
    }

    /**
     * A check of an entity reached under parentInfo; the entity field stays null.
     */
    public AuthInfo(NavigationInfo parentInfo, EntityOperation originalEntityOperation) {
        this.parentInfo = parentInfo;
        this.originalEntityOperation = originalEntityOperation;
    }
}
