/*
 * Maps a data centre code to its base URL with one GlobalConfig lookup per call, in which the code
 * is the parameter name and the category is fixed; the shared instance keeps no state of its own.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The addresses of the cloud portal's data centres (GlobalConfig category OPtoODDataCenter:
 * parameter the data centre's code, value its base URL).
 */
public class SdpODUrlUtil {

    private static final SdpODUrlUtil INSTANCE = new SdpODUrlUtil();

    public static SdpODUrlUtil getInstance() {
        return INSTANCE;
    }

    /** The base URL of the data centre, or null when none is configured. */
    public String getDomainUrlForOdDc(String dataCenter) throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(dataCenter, "OPtoODDataCenter"); //NO I18N
    }
}
