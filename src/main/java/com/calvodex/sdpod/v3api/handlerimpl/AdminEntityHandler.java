package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of an entity of the help desk's setup (such as categories, subcategories and items),
 * whose table is cached.
 */
public class AdminEntityHandler extends CachedEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }
}
