/*
 * A status record with no accessors beyond EntityBeanObject's; it is read and written through the
 * base JSON methods.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record of the status entity.
 */
public class StatusBean extends EntityBeanObject {

    public StatusBean(Entity entity) {
        super(entity);
    }
}
