/*
 * Gives the name of the bundled endpoint management product through one shared instance, reading
 * GlobalConfig on every call with nothing cached.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class DCBundlingUtil {

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The name of the endpoint management product the help desk is bundled with (GlobalConfig
     * DC_INTEGRATION / PRODUCT_NAME), or "" for none.
     */
    public String getIntegProdName() throws DataAccessException {
        // The third argument is the default handed back when no value is stored.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_NAME", "DC_INTEGRATION", ""); //NO I18N
    }
}
