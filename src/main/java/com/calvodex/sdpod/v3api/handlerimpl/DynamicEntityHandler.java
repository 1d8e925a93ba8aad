package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of an entity that may have fields defined by the help desk's users.
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }
}
