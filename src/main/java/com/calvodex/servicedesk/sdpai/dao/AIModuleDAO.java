/*
 * Looks up module details by id through SDModuleUtil, using one shared instance.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * The modules the AI features work on.
 */
public class AIModuleDAO {

    private static final AIModuleDAO INSTANCE = new AIModuleDAO();

    private AIModuleDAO() {
    }

    public static AIModuleDAO getInstance() {
        return INSTANCE;
    }

    /**
     * The module of this module id, or null.
     */
    public SDModule getModule(Long moduleId) {
        // moduleId must not be null, because calling longValue on it would throw
        // NullPointerException.
        return SDModuleUtil.getModuleDetails(moduleId.longValue());
    }
}
