/*
 * Answers whether a product family has its applications integrated, as read from the global
 * configuration; one shared instance serves every caller, since the class holds no state.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether an application of the product family is integrated (GlobalConfig
     * APP_INTEGRATION / the family is "true").
     */
    public boolean isMEAppIntegrated(String productFamily) throws DataAccessException {
        // A missing value counts as not integrated, and the match is case-sensitive, so "TRUE"
        // also gives false.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(productFamily, "APP_INTEGRATION")); //NO I18N
    }
}
