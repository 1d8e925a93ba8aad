/*
 * Guards task deletes. For a delete not marked to skip authorization, it reads the task's module,
 * parent record, group and owner, and asks TaskScopeUtils whether the caller may delete the task.
 * It acts only before the write and does nothing after it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * Refuses (4002) the delete of a task that the caller may not delete
 * (TaskScopeUtils.isAllowedToDeleteTask), unless the program itself deletes it.
 */
public class TaskListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getType() != EventType.DELETE || APIContext.getAPIRequest().skipAuthorization) {
            return;
        }
        EntityBeanObject task = event.new_beanobj;
        String module = task.optString("associated_entity"); //NO I18N
        // The module name doubles as the field holding the parent, so associated_entity "request"
        // takes the id from the task's request object; any missing reference is passed as null.
        boolean allowed = TaskScopeUtils.getInstance().isAllowedToDeleteTask(module, refId(task, module), null, refId(task, "group"), refId(task, "owner"), null); //NO I18N
        if (!allowed) {
            throw new SDPAPIException(4002);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    }

    /** The id of the record the reference field holds, or null. */
    static Long refId(EntityBeanObject bean, String field) {
        // Returns null when the field is absent, is not an object, or has no id.
        JSONObject ref = bean.optJSONObject(field);
        return ref == null || !ref.has("id") ? null : ref.getLong("id"); //NO I18N
    }
}
