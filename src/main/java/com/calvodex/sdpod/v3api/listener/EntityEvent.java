/*
 * Carries one write of a record to that entity's listeners: the kind of write, the parent it was
 * reached under and the record itself. Type and navigation info are final, but the public record
 * field can be reassigned after construction.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A write of one record, as its listeners see it before and after the database write.
 */
public class EntityEvent {

    /** The record as written: the input on add and update, the stored record on delete. */
    public EntityBeanObject new_beanobj;

    private final EventType type;

    private final NavigationInfo navigationInfo;

    public EntityEvent(EventType type, NavigationInfo navigationInfo, EntityBeanObject newBean) {
        this.type = type;
        this.navigationInfo = navigationInfo;
        this.new_beanobj = newBean;
    }

    public EventType getType() {
        return type;
    }

    /**
     * The parent the record was reached under, or null.
     */
    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }
}
