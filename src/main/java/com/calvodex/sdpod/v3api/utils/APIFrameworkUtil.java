/*
 * Static bridges from code outside the handlers into the API framework: reading a record's partial
 * data through the entity's handler, building the AuthInfo for a custom operation, merging
 * criteria and looking up user-defined fields. No method keeps state; each delegates to the
 * entity, its handler or SDPAPIUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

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
        // The handler instance is cast to AbstractEntityHandler, so an entity whose handler is of
        // another type fails with ClassCastException.
        return ((AbstractEntityHandler) entity.getHandlerInstance()).getPartialData(entityId);
    }

    /**
     * The authorization check of a convenience operation of the entity: the operation asked for,
     * under the navigation.
     *
     * @param oldBean the stored record the operation is about, or null
     * @param forParent whether the check is made for a parent's sake
     */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, EntityBeanObject oldBean,
            boolean forParent) {
        // Navigation and operation go in through the constructor; only entity and oldBean are set
        // afterwards.
        AuthInfo info = new AuthInfo(navigationInfo, operation);
        info.entity = entity;
        info.oldBean = oldBean;
        return info;
    }

    /** Both criteria ANDed; either alone when the other is null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        // The merge itself is done by SDPAPIUtil.mergeCriteria.
        return SDPAPIUtil.mergeCriteria(first, second);
    }

    /** The entity's user-defined field of this name, or null. */
    public static Field getDynamicField(String key, Entity entity) {
        Field field = entity.getFieldByName(key);
        // A field of this name that is not dynamic gives null, the same as no field at all.
        return field != null && field.isDynamicField() ? field : null;
    }
}
