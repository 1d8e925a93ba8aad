package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the products of the group are integrated (GlobalConfig MEAppIntegration / group "true"). */
    public Boolean isMEAppIntegrated(String group) throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(group, "MEAppIntegration")); //NO I18N
    }
}
