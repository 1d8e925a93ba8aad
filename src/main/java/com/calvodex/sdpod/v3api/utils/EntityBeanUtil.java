/*
 * Builds placeholder beans that carry only an id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Helpers of entity beans.
 */
public class EntityBeanUtil {

    private EntityBeanUtil() {
    }

    /** A bean of the entity referring to the record of this id. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        // Only id is set, so the bean refers to an existing record without holding any of its
        // data.
        bean.put("id", id); //NO I18N
        return bean;
    }
}
