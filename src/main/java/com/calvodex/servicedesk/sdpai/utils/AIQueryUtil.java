/*
 * Answers the reopen question with a fixed JSON object. None of the arguments is read, and the
 * shared instance holds no state.
 */
package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;

/**
 * Questions to the AI service about requests. No AI service runs with this program, so no
 * prediction is ever made.
 */
public class AIQueryUtil {

    private static final AIQueryUtil INSTANCE = new AIQueryUtil();

    public static AIQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a reply to the request should reopen it, as the AI service reads the reply:
     * {"isZiaPredicted", "reopenPrediction", "mode"}; isZiaPredicted is false while no service
     * answers.
     */
    public JSONObject doZiaReopenPrediction(DataObject parentDO, String content, boolean fromMail, Long userId) {
        // Only isZiaPredicted is set, so callers must treat reopenPrediction and mode as absent.
        return new JSONObject().put("isZiaPredicted", false); //NO I18N
    }
}
