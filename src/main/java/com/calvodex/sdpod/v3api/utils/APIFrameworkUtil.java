package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

/**
 * Helpers of the API frame for code outside the handlers.
 */
public class APIFrameworkUtil {

    private APIFrameworkUtil() {
    }

    /**
     * The partial data of the entity's record (the short form other records refer to), or null
     * when there is no record with this id.
     */
    public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception {
        return ((AbstractEntityHandler) entity.getHandlerInstance()).getPartialData(entityId);
    }

    /** The entity's user-defined field of this name, or null. */
    public static Field getDynamicField(String key, Entity entity) {
        Field field = entity.getFieldByName(key);
        return field != null && field.isDynamicField() ? field : null;
    }
}
