/*
 * Static lookup of a user-defined field through APIFrameworkUtil by its holder field's entity; the
 * private constructor keeps the class from being instantiated.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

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
        return holder == null ? null : APIFrameworkUtil.getDynamicField(name, holder.getEntity());
    }
}
