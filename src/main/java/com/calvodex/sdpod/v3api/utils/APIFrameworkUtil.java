package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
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

    /** Both criteria ANDed; either alone when the other is null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.and(second));
    }
}
