package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class DCBundlingUtil {

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    /** The name of the integrated endpoint product (GlobalConfig MEAppIntegration / ProductName); "" when none. */
    public String getIntegProdName() throws DataAccessException {
        String name = GlobalConfigUtil.getInstance().getGlobalConfigValue("ProductName", "MEAppIntegration"); //NO I18N
        return name == null ? "" : name;
    }
}
