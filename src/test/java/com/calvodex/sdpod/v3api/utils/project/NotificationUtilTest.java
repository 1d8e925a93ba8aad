/*
 * Sends a worklog notification for a task whose owner is JSON null and passes as long as the call
 * returns without throwing, since the test makes no assertion.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NotificationUtilTest {

    /** A task without an owner (as a worklog's listener passes it) is skipped. */
    @Test
    void taskWithoutOwnerIsSkipped() throws Exception {
        EntityBeanObject task = new EntityBeanObject(Entity.getByName("request_task"), new JSONObject().put("owner", JSONObject.NULL).put("title", "Call the vendor"));
        // The notification names go into an ArrayList copy, so the list handed over is mutable,
        // unlike the List.of result.
        NotificationUtil.getInstance().sendNotification(task, null, new ArrayList<>(List.of("Notify_Task_Worklog")));
    }
}
