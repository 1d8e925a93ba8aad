package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class AIUtil {

    /** Whether the AI agent is switched on (GlobalConfig AI / ZiaAgentEnabled "true"). */
    public static boolean isZiaAgentEnabled() {
        try {
            return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZiaAgentEnabled", "AI")); //NO I18N
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
