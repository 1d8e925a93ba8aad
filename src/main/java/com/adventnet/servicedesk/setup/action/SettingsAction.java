/*
 * Reads one general setting from GlobalConfig on each call, with no caching, so each call sees the
 * current stored value.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The help desk's general settings.
 */
public class SettingsAction {

    /** Whether solutions are hidden from requesters (GlobalConfig Solutions / HideSolutionToRequester "true"). */
    public boolean getHideSolutionToReq() throws DataAccessException {
        // Only the exact lowercase "true" counts. A missing value or "TRUE" reads as false.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HideSolutionToRequester", "Solutions")); //NO I18N
    }
}
