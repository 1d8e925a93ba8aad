/*
 * Decides whether the current user may act on a custom-module record, from the user's id and admin
 * role as ServiceDeskUtil reports them.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Who may act on the records of a custom module.
 */
public class CustomPermissionUtil {

    private CustomPermissionUtil() {
    }

    /**
     * Whether the current user may make the operation on a record of the module: an
     * administrator, the module's creator or the record's owner.
     */
    public static boolean isUserAllowed(String module, EntityOperation operation, Long createdBy, Long ownerId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // && binds tighter than ||, so an SDAdmin is always allowed. Anyone else needs a known
        // user id equal to the creator or the owner; a null creator or owner never matches.
        return sdUtil.isUserContainsRole("SDAdmin") || userId != null && (userId.equals(createdBy) || userId.equals(ownerId)); //NO I18N
    }
}
