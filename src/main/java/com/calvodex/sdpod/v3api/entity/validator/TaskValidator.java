/*
 * Adds task-specific authorization and defaults to the default validation flow.
 * validateAndPreProcess checks scope first, using the request's navigation for an add and the
 * stored task's module, group and owner for an update, then runs the inherited diff, field checks
 * and preProcess. preProcess fills a new task from the navigation, the template row and the
 * request's user. Both methods read the current request from APIContext, so they must run inside
 * an API call.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Prepares a task before it is written. A new task takes the values its template (template)
 * gives for the fields it was not given, must then have a title (4012), belongs to the module it
 * is added under ("general" at the top level), is placed after the module record's other tasks
 * (TaskIndexUtils.getNewTaskIndex), is Open unless given a status, and records its creator and
 * time. An update cannot move a task to another module. Unless the program itself makes the call,
 * the caller must be allowed to add the task to the record, or to edit the stored task
 * (TaskScopeUtils), else the call fails with 4002.
 */
public class TaskValidator extends DefaultEntityValidator {

    /** The template columns a new task takes, by field. */
    private static final String[][] TEMPLATE_FIELDS = {
        {"title", "TITLE"}, {"description", "DESCRIPTION"}, {"group", "GROUPID"}, {"marked_group", "MARKEDGROUP"}, //NO I18N
        {"owner", "OWNERID"}}; //NO I18N

    public TaskValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!apiRequest.skipAuthorization) {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            boolean allowed;
            if (oldBean == null) {
                // Only a parent with an id counts; a top-level call, or a path without a parent
                // id, adds to "general" with a null record id.
                boolean underParent = navigationInfo != null && navigationInfo.getParentId() != null;
                allowed = TaskScopeUtils.getInstance().isAllowedToAddTask(underParent ? navigationInfo.getParentEntity().getName() : "general", underParent ? navigationInfo.getParentId() : null); //NO I18N
            } else {
                // The module name also serves as the key of the reference field to that module's
                // record, so a task of module X is checked against the id in the old record's X
                // field.
                String module = oldBean.optString("associated_entity"); //NO I18N
                allowed = TaskScopeUtils.getInstance().isAllowedToEditTask(module, refId(oldBean, module), refId(oldBean, "group"), refId(oldBean, "owner"), null); //NO I18N
            }
            if (!allowed) {
                throw new SDPAPIException(4002);
            }
        }
        // Scope is checked before field validation, so a refused call fails with 4002 even when
        // its input is also invalid.
        super.validateAndPreProcess(oldBean, newBean);
    }

    /** The id of the record the reference field holds, or null. */
    private static Long refId(EntityBeanObject bean, String field) {
        JSONObject ref = bean.optJSONObject(field);
        return ref == null || !ref.has("id") ? null : ref.getLong("id"); //NO I18N
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception {
        if (diff != null) {
            // On update associated_entity is dropped from the record, so the stored module stays
            // whatever the caller gave.
            bean.remove("associated_entity"); //NO I18N
            return;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject template = bean.optJSONObject("template"); //NO I18N
        if (template != null && template.has("id")) { //NO I18N
            // The row is null when no template has that id; then nothing is copied and the flow
            // continues.
            Row row = DataAccessUtil.getInstance().get("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), template.getLong("id"), 0)) //NO I18N
                    .getRow("TaskTemplateDetails"); //NO I18N
            for (String[] field : TEMPLATE_FIELDS) {
                Object value = row == null ? null : row.get(field[1]);
                // Values the caller gave take precedence over the template's.
                if (value != null && !bean.has(field[0])) {
                    // Long column values become {"id": ...} references, the form that ENTITY
                    // fields read; other values are put as stored.
                    bean.put(field[0], value instanceof Long ? new JSONObject().put("id", value) : value); //NO I18N
                }
            }
        }
        // This is checked after the template fill, so a title from the template satisfies it; a
        // title of only whitespace counts as missing.
        if (bean.optString("title").trim().isEmpty()) { //NO I18N
            throw new SDPAPIException(4012, "title"); //NO I18N
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        boolean underParent = navigationInfo != null && navigationInfo.getParentId() != null;
        String module = underParent ? navigationInfo.getParentEntity().getName() : "general"; //NO I18N
        bean.put("associated_entity", module); //NO I18N
        if (!bean.has("index")) { //NO I18N
            // The new index is computed from the tasks already under the record in that module,
            // with a null record id for general tasks.
            bean.put("index", TaskIndexUtils.getInstance().getNewTaskIndex(underParent ? navigationInfo.getParentId() : null, module)); //NO I18N
        }
        if (!bean.has("status")) { //NO I18N
            bean.put("status", new JSONObject().put("id", HdServiceDeskUtil.getInstance().getStatusID("Open"))); //NO I18N
        }
        // created_by and created_time are always set here, overwriting any values the caller gave.
        bean.put("created_by", new JSONObject().put("id", apiRequest.userId)); //NO I18N
        bean.put("created_time", System.currentTimeMillis()); //NO I18N
    }
}
