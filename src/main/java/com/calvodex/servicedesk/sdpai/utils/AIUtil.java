package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The AI features of the help desk.
 */
public class AIUtil {

    /** Whether the AI agent works as a technician: GlobalConfig AIFeatures / AIAgentEnabled "true". */
    public static boolean isZiaAgentEnabled() throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AIAgentEnabled", "AIFeatures")); //NO I18N
    }
}
