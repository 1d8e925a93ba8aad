package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONObject;

/**
 * Request operations of the v3 API: notifications, operational-hours versions and due-by logs.
 */
public class WorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

    /** The internal operations that make request API calls, passed as the call's internal event. */
    public enum INTERNAL_OPERATIONS {
        /** The scheduled status change of an on-hold request. */
        ONHOLD_SCHEDULER
    }

    public static WorkOrderAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The first failure of a served call as {"status_code", "message"}; empty when it has none.
     */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) {
        JSONObject failure = new JSONObject();
        for (EntityMessages em : apiRequest.er.getMessages()) {
            for (Message message : em.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    JSONObject json = message.toJSON();
                    failure.put("status_code", json.get("status_code")); //NO I18N
                    failure.putOpt("message", json.opt("message")); //NO I18N
                    return failure;
                }
            }
        }
        return failure;
    }
}
