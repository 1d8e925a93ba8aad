/*
 * Turns stored project, milestone and task history entries into the display form returned by the
 * API, and rewrites history list filters into criteria on operation names. transformHistoryJson is
 * the entry point: getModule decides which module owns an entry, getOperationDisplayName picks its
 * i18n key, constructEntityObject and constructDiffObject attach a linked "entity" object, and the
 * diff array is then rewritten in place by settingsHistorytransform, transformTagsDiff and
 * transformValue. modifyHistoryFilterCriteria replaces "operation" and "showonly" criteria with
 * one "in" criterion, built by getSearchCriteria from the maps of getOperationsMap.
 * collectPartialData caches id and title pairs for referenced records in a transient value of the
 * current API request.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers reach the shared instance through getInstance, which may be a subclass registered with
 * ServiceDeskUtil, so public and protected methods here can be overridden.
 */
public class ProjectHistoryUtil {
    private static ProjectHistoryUtil instance;
    /**
     * Shared helper that decides user fields, maps an operation to its entity and builds record
     * link URLs for the methods below.
     */
    private ProjectHistoryUtils phUtil = ProjectHistoryUtils.getInstance();

    /**
     * These maps go from a stored operation name to an i18n key. Lookups are exact and
     * case-sensitive, so "DELETE_project" must keep its upper-case prefix, and an unlisted
     * operation yields null.
     */
    private static final Map<String, String> PROJECT_18N_KEYS = new HashMap<String, String>();
    private static final Map<String, String> ASSOCIATION_18N_KEYS;
    private static final Map<String, String> MILESTONE_18N_KEYS;
    private static final Map<String, String> TASK_18N_KEYS;
    private static final Map<String, String> COMMENT_18N_KEYS;
    private static final Map<String, String> FIELD_MAP;

    static {
        PROJECT_18N_KEYS.put("add_project", "sdp.project.history.projectadded0");
        PROJECT_18N_KEYS.put("update_project", "sdp.project.history.projectupdated0");
        PROJECT_18N_KEYS.put("DELETE_project", "sdp.project.history.projectdelete0");
        PROJECT_18N_KEYS.put("trigger_projectcustomaction", "sdp.project.history.customtrigger0");
        PROJECT_18N_KEYS.put("result_projectcustomaction", "sdp.project.history.customtrigger.result0");
        PROJECT_18N_KEYS.put("project_settings_edit", "project.history.settingsupdated");
        PROJECT_18N_KEYS.put("project_member_add", "sdp.project.executeaction.memberadded.lvname");
        PROJECT_18N_KEYS.put("project_member_edit", "sdp.project.history.projectmemberupdated0");
        PROJECT_18N_KEYS.put("project_member_delete", "sdp.project.executeaction.memberdeleted.lvname");

        ASSOCIATION_18N_KEYS = new HashMap<String, String>();
        ASSOCIATION_18N_KEYS.put("change_project_association_add", "sdp.project.executeaction.chgassociation.lvname");
        ASSOCIATION_18N_KEYS.put("change_project_association_delete", "sdp.project.executeaction.chgdissociation.lvname");
        ASSOCIATION_18N_KEYS.put("project_request_association_add", "sdp.project.executeaction.reqassociation.lvname");
        ASSOCIATION_18N_KEYS.put("project_request_association_delete", "sdp.project.executeaction.reqdissociation.lvname");
        ASSOCIATION_18N_KEYS.put("release_project_association_add", "sdp.project.history.releaseassociated");
        ASSOCIATION_18N_KEYS.put("release_project_association_delete", "sdp.project.history.releasedisassociated");

        COMMENT_18N_KEYS = new HashMap<String, String>();
        COMMENT_18N_KEYS.put("comment_add", "sdp.project.executeaction.commentadded.lvname");
        COMMENT_18N_KEYS.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
        COMMENT_18N_KEYS.put("comment_delete", "sdp.project.history.projectcommentdelete0");

        MILESTONE_18N_KEYS = new HashMap<String, String>();
        MILESTONE_18N_KEYS.put("milestone_add", "sdp.project.milestone.added");
        MILESTONE_18N_KEYS.put("milestone_edit", "sdp.project.history.milestoneupdated0");
        MILESTONE_18N_KEYS.put("milestone_delete", "sdp.project.history.milestonedelete0");
        MILESTONE_18N_KEYS.put("update_assignmilestone", "sdp.project.history.assignmilestone0");
        MILESTONE_18N_KEYS.put("update_pickupmilestone", "sdp.project.history.pickupmilestone0");
        MILESTONE_18N_KEYS.put("trigger_projectcustomaction", "sdp.project.history.customtrigger0");
        MILESTONE_18N_KEYS.put("result_projectcustomaction", "sdp.project.history.customtrigger.result0");

        TASK_18N_KEYS = new HashMap<String, String>();
        TASK_18N_KEYS.put("task_add", "common.taskadded");
        TASK_18N_KEYS.put("task_edit", "sdp.project.history.taskupdated0");
        TASK_18N_KEYS.put("task_delete", "sdp.project.history.taskdelete0");
        TASK_18N_KEYS.put("worklog_add", "common.worklogadded");
        TASK_18N_KEYS.put("worklog_edit", "sdp.project.history.taskworklogupdated0");
        TASK_18N_KEYS.put("worklog_delete", "sdp.project.history.taskworklogdelete0");

        // Labels for diff field names and for project setting short keys. transformHistoryJson
        // uses it for customaction, dependency and project_member entries, and
        // settingsHistorytransform uses it to name toggled settings, so every setting short key
        // needs an entry here.
        FIELD_MAP = new HashMap<String, String>();
        FIELD_MAP.put("DEPENDENCYTITLE", "sdp.project.taskattribute.title");
        FIELD_MAP.put("DEPENDENCYID", "sdp.task.taskid");
        FIELD_MAP.put("ACTION", "common.action");
        FIELD_MAP.put("RESULT", "common.result");
        FIELD_MAP.put("user", "sdp.helpdesk.common.user");
        FIELD_MAP.put("role", "sdp.admin.role");
        FIELD_MAP.put("top_bottom_auto_scheduling", "projects.settings.topbottom");
        FIELD_MAP.put("actual_time_bottom_up", "projects.settings.actualtime");
        FIELD_MAP.put("allow_closing_parent_if_children_open", "project.settings.rule1");
        FIELD_MAP.put("estimated_effort_bottom_up", "projects.settings.estimatedeffort");
        FIELD_MAP.put("children_auto_close", "projects.settings.autoclose");
        FIELD_MAP.put("bounded_tasks", "projects.settings.boundedtasks");
        FIELD_MAP.put("strict_project_management", "projects.settings.strictproject");
        FIELD_MAP.put("actual_cost_bottom_up", "projects.settings.actualcost");
        FIELD_MAP.put("operations_on_closed_status", "projects.settings.onclose");
        FIELD_MAP.put("task_dependency_auto_scheduling", "projects.settings.taskdependency");
        FIELD_MAP.put("clear_actual_time_cost_on_reopen", "project.settings.clearactuals");

    }

    /**
     * The holder class is first loaded on this call, so the instance is created lazily, once,
     * under the JVM's class initialisation guarantees.
     */
    public static ProjectHistoryUtil getInstance() {
        return ProjectHistoryUtil.ObjectHolder.instance;
    }

    private static class ObjectHolder {

        public static ProjectHistoryUtil instance;

        static {
            try {

                if (ObjectHolder.instance == null) {
                    ServiceDeskUtil.getInstance();
                    // Uses a class registered under "PROJECTHISTORYUTIL" when there is one. If
                    // nothing is registered, or any exception is thrown, including a failed cast,
                    // a plain ProjectHistoryUtil is used instead.
                    ObjectHolder.instance = (ProjectHistoryUtil) ServiceDeskUtil.getUtilClassInstance("PROJECTHISTORYUTIL", null);
                    if (ObjectHolder.instance == null) {
                        ObjectHolder.instance = new ProjectHistoryUtil();
                    }
                }

            } catch (Exception e) {
                ObjectHolder.instance = new ProjectHistoryUtil();
            }
        }
    }

    /**
     * Checks run in order and the first match wins, so "comment_add" on a task resolves through
     * the comment map, not the task map. Example: "task_edit-assign" splits on "-" to "assign" and
     * gives "sdp.project.history.assigntask0". The result may be null when the chosen map has no
     * entry.
     */
    public String getOperationDisplayName(String operation, String entityName) {
        if (operation.startsWith("task_edit-") || operation.startsWith("task-")) {
            return "sdp.project.history." + operation.split("-")[1] + "task0";
        } else if (operation.endsWith("taskcustomaction")) {
            // Any operation name containing "trigger" gets the trigger key; every other custom
            // action name is treated as a result.
            return operation.contains("trigger") ? "sdp.task.history.customtrigger0" : "sdp.task.history.customtrigger.result0";
        } else if (operation.endsWith("taskdependency") || operation.startsWith("task_dependency")) {
            return operation.contains("add") ? "sdp.task.dependency.added" : "sdp.task.dependency.removed";
        } else if (operation.startsWith("attachment")) {
            return operation.contains("add") ? "sdp.solutions.attachments.addedby" : "sdp.solutions.attachments.deletedby";
        } else if (operation.contains("association")) {
            return ASSOCIATION_18N_KEYS.get(operation);
        } else if (operation.contains("comment")) {
            return COMMENT_18N_KEYS.get(operation);
        } else if ("task".equals(entityName)) {
            return TASK_18N_KEYS.get(operation);
        } else if ("milestone".equals(entityName)) {
            return MILESTONE_18N_KEYS.get(operation);
        } else {
            return PROJECT_18N_KEYS.get(operation);
        }
    }

    /**
     * Rewrites historyJson in place. It must carry "operation" and "diff", because getString and
     * getJSONArray throw when they are absent.
     */
    public void transformHistoryJson(Long entityId, Entity entity, JSONObject historyJson, APIRequest apiRequest) throws Exception {
        String operation = historyJson.getString("operation");
        String entityName = getModule(historyJson, operation);
        // The module is found from the first path token of the request, which is its plural API
        // name; the instanceof test also rules out null.
        SDModule moduleDetailByApiPluralName = SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath);
        if(((moduleDetailByApiPluralName instanceof SDModule) && (moduleDetailByApiPluralName).isCustomModule()) && (operation.endsWith("assign") || operation.endsWith("mark"))){
            boolean isAssigned = false, isMarked = false;
            // The flags are recomputed for each diff and the loop stops at the first diff that
            // confirms the operation. Example: "x_assign" whose only diff is "owner" with a JSON
            // null current value leaves isAssigned false, so the name becomes "x_unassign".
            for (Object obj : historyJson.getJSONArray("diff")) {
                JSONObject diff = (JSONObject) obj;
                String fieldName = diff.getJSONObject("field").getString("name");
                isAssigned = ("owner".equals(fieldName) || "group".equals(fieldName)) && (!(diff.get("current_value") == JSONObject.NULL));
                isMarked = ("marked_owner".equals(fieldName) || "marked_group".equals(fieldName)) && (!(diff.get("current_value") == JSONObject.NULL));
                if((operation.endsWith("assign") && isAssigned) || (operation.endsWith("mark") && isMarked)) break;
            }
            operation = operation.endsWith("assign") ? (isAssigned ? operation : StringUtils.replace(operation, "assign", "unassign")) : (isMarked ? operation : StringUtils.replace(operation, "mark", "unmark"));
        }
        // The display name uses the possibly rewritten operation, but entityName was resolved from
        // the original one.
        historyJson.put("display_operation_name", SDPAPIUtil.getI18NString(getOperationDisplayName(operation, entityName)));
        // The array is held here because constructEntityObject may remove "diff" from historyJson;
        // the loop below still rewrites the same array through this reference.
        JSONArray diff = historyJson.getJSONArray("diff");

        constructEntityObject(entityId, entity.getName(), historyJson, diff);

        // Entries that propagated changes to children get a link to a history page of those
        // entries; for milestones the URL also carries the project id taken from the navigation
        // parent.
        if (historyJson.has("has_children") && historyJson.getBoolean("has_children")) {
            historyJson.put("dependend_name", SDPAPIUtil.getI18NString("sdp.project.history.viewpropagatedentries"));
            historyJson.put("dependend_title", SDPAPIUtil.getI18NString("sdp.project.history.autopropagation"));
            if (entity.getName().equals("milestone")) {
                historyJson.put("dependend_url", "/project/ProjectHistory.jsp?module=" + entity.getPluralName() + "&projectId=" + apiRequest.navigationInfo.getParentId() + "&parentId=" + historyJson.get("id") + "&id=" + entityId + "&externalframe=true");
            } else {
                historyJson.put("dependend_url", "/project/ProjectHistory.jsp?module=" + entity.getPluralName() + "&parentId=" + historyJson.get("id") + "&id=" + entityId + "&externalframe=true");
            }
        }
        // The length is tracked by hand because entries are removed during the walk. Each removal
        // is paired with index-- so that the entry shifted into the current slot is visited next.
        int diffLength = diff.length();
        for (int index = 0; diffLength > index; index++) {
            JSONObject curDiff = diff.getJSONObject(index);
            JSONObject field = curDiff.getJSONObject("field");
            if (field.get("name").equals("settings")) {
                // The settings entry is replaced by "enabled" and "disabled" entries appended at
                // the end. Lowering diffLength by one keeps those appended entries out of this
                // loop, so their values skip transformValue.
                settingsHistorytransform(index, curDiff, diff);
                index--;
                diffLength--;
                continue;
            } else if (("total_cost".equals(field.get("name")) || "owner_cost".equals(field.get("name"))) && (!CommonUtil.getInstance().isAllowedToViewCostPerHour())) {
                diff.remove(index--);
                diffLength--;
            }
            if (field.get("name").equals("tags")) {
                transformTagsDiff(curDiff);
            }
            if ((operation.contains("customaction") || operation.contains("dependency") || operation.contains("project_member")) && FIELD_MAP.containsKey(field.getString("name"))) {
                field.put("display_name", SDPAPIUtil.getI18NString(FIELD_MAP.get(field.getString("name"))));
            }
            // Both values are normalised; a value that becomes null is removed from curDiff,
            // because org.json's put removes a key whose value is null.
            curDiff.put("previous_value", transformValue(field, "previous_value", curDiff));
            curDiff.put("current_value", transformValue(field, "current_value", curDiff));
        }
    }

    /**
     * Only one-sided changes are relabelled. For a removal the removed tag is moved into
     * current_value, so the entry reads "removed : <tag>". When both sides are set, or both are
     * null, the entry is left as it is.
     */
    private void transformTagsDiff(JSONObject curDiff) {
        JSONObject field = curDiff.getJSONObject("field");
        Object previousValue = curDiff.get("previous_value");
        Object currentValue = curDiff.get("current_value");
        if (previousValue == JSONObject.NULL && currentValue != JSONObject.NULL) {
            field.put("display_name", SDPAPIUtil.getI18NString("sdp.tag.added"));
        } else if (previousValue != JSONObject.NULL && currentValue == JSONObject.NULL) {
            field.put("display_name", SDPAPIUtil.getI18NString("sdp.tag.removed") + " : ");
            curDiff.put("current_value", previousValue);
        }
    }

    /**
     * A missing key or the placeholder "-" both become null. User fields holding a UserBean are
     * reduced to the user's name. For "is_active", a value equal to the string "true" gets the
     * active label and any other non-null value gets the other label.
     */
    private Object transformValue(JSONObject field, String key, JSONObject curDiff) {
        Object value = curDiff.has(key) ? ("-".equals(curDiff.get(key)) ? null : curDiff.get(key)) : null;
        if (phUtil.isUserField(field.getString("name"))) {
            if (value instanceof UserBean){
                value = ((UserBean) value).getName();
            }
        } else if (field.getString("name").equalsIgnoreCase("is_active") && value != null) {
            value = SDPAPIUtil.getI18NString(value.equals("true") ? "sdp.contract.listViewI.active" : "sdp.project.projectstatusattribute.isdeleted");
        }
        return value;
    }

    /**
     * Both values are JSON strings that map setting short keys to booleans. Every key of the
     * previous object must exist in the current one, or getBoolean throws. Example: previous
     * {a:false,b:true} and current {a:true,b:false} give an "enabled" entry labelled a and a
     * "disabled" entry labelled b. The index changes below affect only this method's copy; the
     * caller keeps its own count.
     */
    private void settingsHistorytransform(int index, JSONObject curDiff, JSONArray diff) {
        JSONObject prevObj = new JSONObject(curDiff.getString("previous_value"));
        JSONObject currObj = new JSONObject(curDiff.getString("current_value"));

        Iterator<String> keys = prevObj.keys();
        String enabled = "";
        String disabled = "";
        while (keys.hasNext()) {
            String key = keys.next();
            boolean prevVal, currVal;
            // For this setting the two values are read swapped, so turning it on in the stored
            // data is reported as disabled, and turning it off as enabled.
            if (key.equals(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey())) {
                prevVal = currObj.getBoolean(key);
                currVal = prevObj.getBoolean(key);
            } else {
                prevVal = prevObj.getBoolean(key);
                currVal = currObj.getBoolean(key);
            }
            if (prevVal != currVal) {
                if (currVal) {
                    // Labels are joined with ", " and the first one has no leading separator.
                    enabled += (enabled.isEmpty() ? SDPAPIUtil.getI18NString(FIELD_MAP.get(key)) : (", " + SDPAPIUtil.getI18NString(FIELD_MAP.get(key))));
                } else {
                    disabled += (disabled.isEmpty() ? SDPAPIUtil.getI18NString(FIELD_MAP.get(key)) : (", " + SDPAPIUtil.getI18NString(FIELD_MAP.get(key))));
                }
            }
        }
        // The original entry is removed first; the new entries have only a current_value and go at
        // the end of the array.
        diff.remove(index--);
        if (!enabled.isEmpty()) {
            JSONObject enableObject = new JSONObject();
            JSONObject enableField = new JSONObject();
            enableField.put("name", "enabled");
            enableField.put("display_name", SDPAPIUtil.getI18NString("sdp.common.enabled"));
            enableObject.put("field", enableField);
            enableObject.put("current_value", enabled);
            diff.put(enableObject);
            index++;
        }
        if (!disabled.isEmpty()) {
            JSONObject disableObject = new JSONObject();
            JSONObject disableField = new JSONObject();
            disableField.put("name", "disabled");
            disableField.put("display_name", SDPAPIUtil.getI18NString("common.disabled"));
            disableObject.put("field", disableField);
            disableObject.put("current_value", disabled);
            diff.put(disableObject);
            index++;
        }
    }

    /**
     * Operations shared by several modules are owned by whichever sub-object the entry carries,
     * checked as task, then milestone, then project. All other operations are mapped by the
     * helper.
     */
    private String getModule(JSONObject historyJson, String operation) throws Exception {
        String module;
        if (operation.contains("comment") || operation.contains("association") || operation.contains("worklog") || operation.contains("attachment") || operation.contains("customaction")) {
            if (historyJson.has("task")) {
                module = "task";
            } else if (historyJson.has("milestone")) {
                module = "milestone";
            } else {
                module = "project";
            }
        } else {
            module = phUtil.getEntityFromOperation(operation);
        }
        return module;
    }

    /**
     * Adds an "entity" object when no entityId is given, or when the entry belongs to a module
     * other than the requested entity and that entity's name does not contain "task". Example: in
     * project 5's history, a "milestone_edit" entry resolves to "milestone", which differs from
     * "project", so the milestone gets its own entity object.
     */
    private void constructEntityObject(Long entityId, String entityName, JSONObject historyJson, JSONArray diff) throws Exception {
        String operation = historyJson.getString("operation");

        String moduleName = getModule(historyJson, operation);
        // The Entity lookup uses the module name before it is replaced with "association", so the
        // display value still comes from the owning module.
        Entity module = Entity.getByName(moduleName);
        if (operation.contains("association")) {
            moduleName = "association";
        }

        String toolTip = "";
        if (entityId == null || (!moduleName.equals(entityName) && !entityName.contains("task"))) {
            String displayName = module.getDisplayValue();
            if (!moduleName.equals("project") && entityName.equals("project") && entityId == null) {
                // The tooltip is HTML: titles are encoded with IAMEncoder.encodeHTML and lines are
                // separated with "<br>". The project line is only added when listing without an
                // entityId from the project side.
                toolTip = SDPAPIUtil.getI18NString("common.project") + " : #" + historyJson.getJSONObject("project").get("id") + " " + IAMEncoder.encodeHTML(historyJson.getJSONObject("project").getString("title")) + "<br>";
            }
            if (historyJson.has("milestone") && !moduleName.equals("milestone") && !entityName.equals("milestone")) {
                toolTip += (SDPAPIUtil.getI18NString("project.milestone") + " : #" + historyJson.getJSONObject("milestone").get("id") + " " + IAMEncoder.encodeHTML(historyJson.getJSONObject("milestone").getString("title")));
            }

            JSONObject entityObj;
            // When the entry carries the module's sub-object, id and title come from it and
            // constructDiffObject can build a link. Otherwise they are taken from the diff, and
            // the diff is dropped except for custom actions, whose remaining rows are still shown.
            if (historyJson.has(moduleName)) {
                Long id = historyJson.getJSONObject(moduleName).getLong("id");
                String title = historyJson.getJSONObject(moduleName).optString("title", null);
                entityObj = constructDiffObject(displayName, moduleName, toolTip, diff, operation, id, title);
            } else {
                entityObj = constructDiffObject(displayName, moduleName, toolTip, diff, operation, null, null);
                if (!operation.endsWith("customaction")) {
                    historyJson.remove("diff");
                }
            }
            historyJson.put("entity", entityObj);
        }
        if (operation.contains("dependency")) {
            // The "invert" display name tells constructDiffObject to flip the parent and child
            // label, so the second object describes the other end of the dependency.
            historyJson.put("entitydiff", constructDiffObject("invert", "task", null, diff, operation, null, null));
            historyJson.remove("diff");
        }
        // These operations lose their diff altogether; the match is on the exact operation string.
        List skipDiff = new ArrayList<>(Arrays.asList("task_add", "milestone_add", "milestone_edit-pickup", "task_edit-markown", "task_edit-pickup", "task_markown", "task_pickup"));
        if (skipDiff.contains(operation)) {
            historyJson.remove("diff");
        }
    }

    /**
     * When no id is given, it is taken from the diff. A field whose name contains "title" supplies
     * the title, and one containing "id" or "tasks" supplies the id, which must parse as a long; a
     * later match overwrites an earlier one. For custom actions the matched rows are removed so
     * they are not shown as changes. A link URL is built only when an id was passed in.
     */
    private JSONObject constructDiffObject(String displayName, String name, String toolTip, JSONArray diff, String operation, Long id, String title) throws Exception {
        String url = null;
        if (id == null) {
            long diffLength = diff.length();
            for (int i = 0; i < diffLength; i++) {
                JSONObject curObj = diff.getJSONObject(i);
                JSONObject field = curObj.getJSONObject("field");
                if (field.getString("name").toLowerCase().contains("title")) {
                    title = curObj.getString("current_value");
                    if (operation.endsWith("customaction")) {
                        diff.remove(i--);
                        diffLength--;
                    }
                } else if (field.getString("name").toLowerCase().contains("id") || field.getString("name").toLowerCase().contains("tasks")) {
                    id = curObj.getLong("current_value");
                    if (operation.endsWith("customaction")) {
                        diff.remove(i--);
                        diffLength--;
                    }
                }
            }
        } else {
            url = phUtil.getLinkURL(name, id);
        }
        if (operation.contains("association")) {
            // The checks run in order, so a name containing "change" or "parentproject" is taken
            // as a change association before release or request are tested. The link is then built
            // from the overridden name and the id found so far.
            if (operation.contains("change") || operation.contains("parentproject")) {
                displayName = SDPAPIUtil.getI18NString("sdp.common.change");
                name = "projectToChange";
            } else if (operation.contains("release")) {
                displayName = SDPAPIUtil.getI18NString("common.release");
                name = "projectToRelease";
            } else if (operation.contains("request")) {
                displayName = SDPAPIUtil.getI18NString("common.request");
                name = "request";
            }
            url = phUtil.getLinkURL(name, id);
        } else if (operation.contains("dependency")) {
            // The reference comparison works because the caller passes the same "invert" string
            // literal, and literals are interned. Example: "task_dependency_child_add" labels the
            // entity object "child" and the inverted entitydiff "parent".
            displayName = ((displayName == "invert") ? !operation.contains("child") : operation.contains("child")) ? SDPAPIUtil.getI18NString("sdp.task.child") : SDPAPIUtil.getI18NString("sdp.task.parent");
            url = phUtil.getLinkURL(name, id);
        }

        // A null id, title or url is left out of the result, because org.json's put drops keys
        // whose value is null.
        JSONObject Obj = new JSONObject();
        Obj.put("display_name", displayName);
        Obj.put("id", id);
        Obj.put("title", title);
        Obj.put("url", url);
        Obj.put("uitip", toolTip);
        return Obj;
    }

    /**
     * Nothing changes unless a search rule is present. "operation" and "showonly" criteria are
     * removed from the search_criteria array; if several are present, the last of each kind wins.
     * They are replaced by one "in" criterion on operation, joined with "and". Values of "field"
     * criteria get their stored column names appended.
     */
    public void modifyHistoryFilterCriteria(Entity entity, ListInfo input) {
        JSONArray showOnlyData = new JSONArray();
        JSONArray operationsData = new JSONArray();
        JSONObject json;
        JSONObject criteriaObject = new JSONObject();
        JSONArray newSearchCriteria;
        JSONArray searchCriteria;
        String searchField;
        if (input.getSearchRule() != null) {
            searchCriteria = input.getListInfo().getJSONArray("search_criteria");
            long criLength = searchCriteria.length();
            for (int index = 0; index < criLength; index++) {
                json = searchCriteria.getJSONObject(index);
                searchField = json.getString("field");
                if ("operation".equals(searchField)) {
                    operationsData = json.getJSONArray("values");
                    searchCriteria.remove(index--);
                    criLength--;
                } else if ("showonly".equals(searchField)) {
                    showOnlyData = json.getJSONArray("values");
                    searchCriteria.remove(index--);
                    criLength--;
                } else if ("field".equals(searchField)) {
                    modifyFieldNamesForCriteria(json.getJSONArray("values"), entity);
                }
            }
            newSearchCriteria = getSearchCriteria(operationsData, showOnlyData, entity.getName());
            if (!newSearchCriteria.isEmpty()) {
                criteriaObject.put("condition", "in");
                criteriaObject.put("field", "operation");
                criteriaObject.put("values", newSearchCriteria);
                criteriaObject.put("logical_operator", "and");
                searchCriteria.put(criteriaObject);
            }
        }
    }

    /**
     * Aliases are appended to the same array. The loop bound is fixed at the original length, so
     * appended aliases are not processed again. Example: "scheduled_start_time" adds
     * "schedstarttime" and "Scheduledstarttime". Any other value must be a field of the entity's
     * field map, and its lower-cased column name is added.
     */
    private void modifyFieldNamesForCriteria(JSONArray searchValues, Entity entity) {
        long valueLength = searchValues.length();
        for (int i = 0; i < valueLength; i++) {
            if (searchValues.get(i).equals("scheduled_start_time")) {
                searchValues.put("schedstarttime");
                searchValues.put("Scheduledstarttime");
            } else if (searchValues.get(i).equals("scheduled_end_time")) {
                searchValues.put("schedendtime");
                searchValues.put("Scheduledendtime");
            } else if (searchValues.get(i).equals("owner")) {
                searchValues.put("ownerid");
                searchValues.put("marked technician");
            } else {
                searchValues.put(((Field) EntityFields.getFieldMap(entity).get(searchValues.get(i))).getColumnName().toLowerCase());
            }
        }
    }

    /**
     * With only operations chosen, each verb expands to keys such as "task_add", which the
     * combined map turns into stored names. With only modules chosen, each module expands to its
     * three keys. Otherwise the lists are taken from keys of the form "module_verb" over every
     * chosen pair. When neither is chosen, the result is empty. Example for a project: operations
     * ["add"] gives task_add, project_add, milestone_add, member_add, worklog_add and comment_add,
     * each then expanded.
     */
    protected JSONArray getSearchCriteria(JSONArray operationsData, JSONArray showOnlyData, String entityName) {
        Map<String, ArrayList> operationsMap = getOperationsMap(entityName, "operationsandshowonly");
        JSONArray newSearchCriteria = new JSONArray();
        List<String> criteriaList = new ArrayList<>();
        if (operationsData.length() != 0 && showOnlyData.length() == 0) {
            Map<String, ArrayList> operations = getOperationsMap(entityName, "operations");
            for (Object value : operationsData) {
                criteriaList.addAll(operations.get(value));
            }
        } else if (operationsData.length() == 0 && showOnlyData.length() != 0) {
            Map<String, ArrayList> moduleMap = getOperationsMap(entityName, "showonly");
            for (Object value : showOnlyData) {
                criteriaList.addAll(moduleMap.get(value));
            }
        } else {
            for (Object value : operationsData) {
                for(Object module : showOnlyData){
                    newSearchCriteria.putAll(operationsMap.get(module.toString() + "_" + value));
                }
            }
        }
        for (String operationName : criteriaList) {
            newSearchCriteria.putAll(operationsMap.get(operationName));
        }
        return newSearchCriteria;
    }

    /**
     * Lower-cases the name and collapses it to a category, a verb and a qualifier. Example:
     * "ADD_projectMember" becomes "project_member_add", and "UPDATE_assignprojecttask" becomes
     * "task_edit-assign". Custom action and dependency names, and names that match no category,
     * come back only lower-cased and get no suffix.
     */
    public String transformOperationName(String operationName) {
        operationName = operationName.toLowerCase();
        String newop = operationName;

        if (operationName.contains("comment")) {
            newop = "comment";
        } else if (operationName.contains("attachment")) {
            newop = "attachment";
        } else if (operationName.contains("customaction") || operationName.contains("dependency")) {
            newop = operationName;
        } else if (operationName.contains("worklog")) {
            newop = "worklog";
        } else if (operationName.contains("task")) {
            newop = "task";
        } else if (operationName.contains("milestone")) {
            newop = "milestone";
        } else if (operationName.contains("member")) {
            newop = "project_member";
        }

        if (!newop.equals(operationName)) {
            if (operationName.contains("update") || operationName.contains("edit")) {
                newop += "_edit";
            } else if (operationName.contains("add")) {
                newop += "_add";
            } else if (operationName.contains("delete")) {
                newop += "_delete";
            }
        }

        if (!newop.equals(operationName)) {
            // "unassign", "markown" and "unmark" are tested before "assign" and "mark" because
            // they contain those words; a name containing "unassign" would otherwise also match
            // "assign".
            if (operationName.contains("pickup")) {
                newop += "-pickup";
            } else if (operationName.contains("unassign")) {
                newop += "-unassign";
            } else if (operationName.contains("markown")) {
                newop += "-markown";
            } else if (operationName.contains("unmark")) {
                newop += "-unmark";
            } else if (operationName.contains("close")) {
                newop += "-close";
            } else if (operationName.contains("assign")) {
                newop += "-assign";
            } else if (operationName.contains("mark")) {
                newop += "-mark";
            } else if (operationName.contains("trigger")) {
                newop += "-trigger";
            }
        }
        return newop;
    }

    /**
     * The map argument picks one of three shapes: "operations" maps each verb to keys like
     * "task_add", "showonly" maps each module to its add, edit and delete keys, and any other
     * value gives the combined map from those keys to stored operation names. The first two shapes
     * feed lookups into the third in getSearchCriteria.
     */
    public Map<String, ArrayList> getOperationsMap(String entityName, String map) {
        Boolean enableWorklog = true;
        Boolean enableComment = true;
        if (entityName.endsWith("task")) {
            // For task entities, worklogs and comments are kept only when the parent entity's
            // configuration supports them for tasks; if the parent or its configuration cannot be
            // read, both stay on.
            try {
                String parentEntity = APIContext.getNavigationInfo().getParentEntity().getName();
                enableWorklog = com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("worklogs", "sub_entities", parentEntity, "tasks");
                enableComment = com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported("comments", "sub_entities", parentEntity, "tasks");
            } catch (Exception e) {
                // pass through
            }
        }

        // Only the first "_task" is removed, so "project_task" becomes "project", and a bare
        // "task" is handled as "general".
        entityName = StringUtils.replace(entityName, "_task", "", 1);
        if ("task".equals(entityName))
            entityName = "general";
        Map<String, ArrayList> operations = new HashMap<String, ArrayList>();
        if (map.equals("operations")) {
            List<String> entities = getEntitiesList(entityName, enableWorklog, enableComment);

            for (String operation : Arrays.asList("add", "edit", "delete")) {
                ArrayList<String> operationList = new ArrayList<>();
                for (String entity : entities) {
                    operationList.add(entity + "_" + operation);
                }
                operations.put(operation, operationList);
            }
        } else if (map.equals("showonly")) {
            List<String> entities = getEntitiesList(entityName, enableWorklog, enableComment);
            for(String entity : entities){
                operations.put(entity, new ArrayList<>(Arrays.asList(entity + "_add", entity + "_edit", entity + "_delete")));
            }
        } else {
            // The name "base" selects the newer naming form; all other names build prefixed names
            // such as "ADD_projecttask".
            addTaskOperations(entityName, operations, enableWorklog, enableComment, entityName.equals("base"));
            if (entityName.equals("project")) {

                operations.put("project_add", new ArrayList<>(Arrays.asList("project_request_association_add", "change_project_association_add", "release_project_association_add", "ADD_ProjectAttachment")));
                operations.put("project_edit", new ArrayList<>(Arrays.asList("UPDATE_project", "RESULT_projectcustomaction", "TRIGGER_projectcustomaction", "project_settings_edit")));
                operations.put("project_delete", new ArrayList<>(Arrays.asList("DELETE_project", "project_request_association_delete", "change_project_association_delete", "release_project_association_delete", "DELETE_ProjectAttachment")));
                if (!"general".equals(entityName) && !"project".equals(entityName) && !"milestone".equals(entityName)) {
                    operations.put("worklog_add", new ArrayList<>(Arrays.asList(entityName + "_worklog_add")));
                    operations.put("worklog_edit", new ArrayList<>(Arrays.asList(entityName + "_worklog_edit")));
                    operations.put("worklog_delete", new ArrayList<>(Arrays.asList(entityName + "_worklog_delete")));
                } else {
                    // For a project, put replaces the worklog lists merged by the
                    // addTaskOperations call above, while the milestone call below merges its
                    // worklog names onto these.
                    operations.put("worklog_add", new ArrayList<>(Arrays.asList("base_worklog_add")));
                    operations.put("worklog_edit", new ArrayList<>(Arrays.asList("base_worklog_edit")));
                    operations.put("worklog_delete", new ArrayList<>(Arrays.asList("base_worklog_delete")));
                }

                operations.put("member_add", new ArrayList<>(Arrays.asList("ADD_projectMember")));
                operations.put("member_edit", new ArrayList<>(Arrays.asList("UPDATE_projectMember")));
                operations.put("member_delete", new ArrayList<>(Arrays.asList("DELETE_projectMember")));

                addMilestoneOperations(operations);
                // Milestone task names such as "ADD_milestonetask" are merged into the same
                // task_add, task_edit and task_delete lists as the project task names.
                addTaskOperations("milestone", operations, enableWorklog, enableComment, false);
            } else if (entityName.equals("milestone")) {
                addMilestoneOperations(operations);
            }
        }
        return operations;
    }

    /**
     * "task" is always first; a project adds project, milestone and member, and a milestone adds
     * milestone. Example: a project with both flags on gives [task, project, milestone, member,
     * worklog, comment].
     */
    public List<String> getEntitiesList(String entityName, Boolean enableWorklog, Boolean enableComment) {
        List<String> entities = new ArrayList<>(Arrays.asList("task"));
        if (entityName.equals("project")) {
            entities.addAll(Arrays.asList("project", "milestone", "member"));
        } else if (entityName.equals("milestone")) {
            entities.add("milestone");
        }
        if (enableWorklog) {
            entities.add("worklog");
        }
        if (enableComment) {
            entities.add("comment");
        }
        return entities;
    }

    /**
     * For worklog add, the newer form yields "base_worklog_add" and the older form with
     * "projecttaskworklog" yields "ADD_projecttaskworklog"; each name is merged into any list
     * already under its key.
     */
    private void addOperations(String entity, String entityName, Map<String, ArrayList> operations, Boolean newFormat) {
        for (String operation : new String[]{"add", "edit", "delete"}) {
            if (newFormat){
                operations.merge(entity + "_" + operation, new ArrayList<>(Arrays.asList(entityName + "_" + operation)), this::mergeLists);
            }
            else {
                operations.merge(entity + "_" + operation, new ArrayList<>(Arrays.asList(operation.toUpperCase() + "_" + entityName)), this::mergeLists);
            }
        }
    }

    public void addMilestoneOperations(Map<String, ArrayList> operations) {
        operations.merge("milestone_add", new ArrayList<>(Arrays.asList("ADD_milestone", "ADD_MileStoneAttachment")), this::mergeLists);
        operations.merge("milestone_edit", new ArrayList<>(Arrays.asList("UPDATE_milestone", "UPDATE_pickupmilestone", "UPDATE_assignmilestone", "UPDATE_unassignmilestone")), this::mergeLists);
        operations.merge("milestone_delete", new ArrayList<>(Arrays.asList("DELETE_milestone", "DELETE_milestoneAttachment")), this::mergeLists);
    }

    /**
     * The newer form replaces the three task lists with bare verbs and dependency names, while the
     * older form merges names built from entityName, so several entities can share one list.
     */
    public void addTaskOperations(String entityName, Map<String, ArrayList> operations, Boolean enableWorklog, Boolean enableComment, Boolean newFormat) {
        if (newFormat){
            operations.put("task_add", new ArrayList<>(Arrays.asList("add", "task_dependency_parent_add", "task_dependency_child_add", "attachment_add")));
            operations.put("task_edit", new ArrayList<>(Arrays.asList("edit", "assign", "mark", "close", "unassign", "pickup", "markown", "unmark", "trigger", "RESULT_taskcustomaction", "TRIGGER_taskcustomaction")));
            operations.put("task_delete", new ArrayList<>(Arrays.asList("delete", "task_dependency_parent_delete", "task_dependency_child_delete", "attachment_delete")));
            if (enableWorklog) {
                addOperations("worklog", "base_worklog", operations, newFormat);
            }
            if (enableComment) {
                addOperations("comment", "comment", operations, newFormat);
            }
        }
        else {
            operations.merge("task_add", new ArrayList<>(Arrays.asList("ADD_" + entityName + "task", "ADD_Child_" + entityName + "TaskDependency", "ADD_Parent_" + entityName + "TaskDependency", "ADD_TaskAttachment")), this::mergeLists);
            operations.merge("task_edit", new ArrayList<>(Arrays.asList("UPDATE_" + entityName + "task", "UPDATE_assign" + entityName + "task", "UPDATE_mark" + entityName + "task", "UPDATE_close" + entityName + "task", "UPDATE_unassign" + entityName + "task", "UPDATE_pickup" + entityName + "task", "UPDATE_markown" + entityName + "task", "UPDATE_unmark" + entityName + "task", "UPDATE_trigger" + entityName + "task", "RESULT_taskcustomaction", "TRIGGER_taskcustomaction")), this::mergeLists);
            operations.merge("task_delete", new ArrayList<>(Arrays.asList("DELETE_" + entityName + "task", "DELETE_Child_" + entityName + "TaskDependency", "DELETE_Parent_" + entityName + "TaskDependency", entityName.equals("milestone") ? "DELETE_milestoneTaskAttachment" : "DELETE_TaskAttachment")), this::mergeLists);
            if (enableWorklog) {
                addOperations("worklog", entityName + "taskworklog", operations, newFormat);
            }
            if (enableComment) {
                addOperations("comment", entityName + "taskComment", operations, newFormat);
            }
        }
    }

    /**
     * Returns the existing list after appending to it, so Map.merge keeps the same list instance
     * under the key.
     */
    private ArrayList<String> mergeLists(ArrayList<String> existingList, ArrayList<String> newList) {
        existingList.addAll(newList);
        return existingList;
    }

    /**
     * Collects the ids of records referenced by the history rows in dob, loads their titles from
     * tableName, and stores each as {id, title} under a key such as "milestone_12". The map is
     * kept as a request transient value named after the request entity plus "PartialDataHolder";
     * later calls merge into it and overwrite equal keys.
     */
    public void collectPartialData(DataObject dob, String entity, String columnName, String columnValue, String tableName) throws Exception {
        HashSet ids = new HashSet();
        APIRequest apiRequest = APIContext.getAPIRequest();
        String entityName = apiRequest.entity.getName();

        Criteria idCriteria = new Criteria(Column.getColumn("ProjectHistory", columnName), null, 1);
        ids.addAll(dob.getRowsAsStream("ProjectHistory", idCriteria).mapToLong(row -> row.getLong(columnName)).boxed().distinct().collect(Collectors.toList()));

        Criteria columnCriteria = new Criteria(Column.getColumn("ProjectHistoryDiff", "COLUMNNAME"), columnValue, 0);
        // Diff rows for columnValue hold referenced ids as text, so each CURRENT_VALUE must parse
        // as a long.
        ids.addAll(dob.getRowsAsStream("ProjectHistoryDiff", columnCriteria).mapToLong(row -> Long.parseLong(String.valueOf(row.get("CURRENT_VALUE")))).boxed().distinct().collect(Collectors.toList()));

        // When no id is found, no query runs and the transient value is left untouched.
        if (!ids.isEmpty()) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, columnName));
            query.addSelectColumn(Column.getColumn(tableName, "TITLE"));
            query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ids.toArray(), 8));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator rows = dataObject.getRows(tableName);
            Map<String, JSONObject> dataMap = new HashMap<>();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject partialData = new JSONObject();
                Long id = row.getLong(columnName);
                partialData.put("id", id);
                partialData.put("title", row.getString("TITLE"));
                dataMap.put(entity + "_" + id, partialData);
            }
            if (apiRequest.getTransientValue(entityName + "PartialDataHolder") == null) {
                apiRequest.setTransientValue(entityName + "PartialDataHolder", dataMap);
            } else {
                Map<String, JSONObject> partialDataMap = (Map) apiRequest.getTransientValue(entityName + "PartialDataHolder");
                partialDataMap.putAll(dataMap);
            }
        }
    }
}
