package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The fields the help desk's users define, held under a holder field (udf_fields).
 */
public class UDFValueHandler {

    private UDFValueHandler() {
    }

    /**
     * The user-defined field of this name of the holder's entity, or null (also for no holder).
     */
    public static Field getDynamicField(Field holder, String name) {
        if (holder == null) {
            return null;
        }
        Field field = holder.getEntity().getFieldByName(name);
        return field != null && field.isDynamicField() ? field : null;
    }
}
