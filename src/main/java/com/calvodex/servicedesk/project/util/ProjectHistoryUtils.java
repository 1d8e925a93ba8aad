/*
 * Lookup helpers for showing the history of projects, milestones and tasks. They tell which
 * history fields hold users, which entity an operation name concerns, and the detail-page path of
 * a linked record. All data sits in static tables filled once when the class loads, and the
 * methods only read them.
 */
package com.calvodex.servicedesk.project.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the history of projects, milestones and tasks.
 */
public class ProjectHistoryUtils {

    private static final ProjectHistoryUtils INSTANCE = new ProjectHistoryUtils();

    /** The fields whose values are users. */
    private static final Set<String> USER_FIELDS = new HashSet<>(Arrays.asList("owner", "marked_owner", "created_by", "technician", "user")); //NO I18N

    /** The page of a record of each linked entity; the record's id follows. */
    private static final Map<String, String> LINKS = new HashMap<>();

    static {
        // Each value ends with its id parameter's "=", so getLinkURL can append the id directly.
        LINKS.put("task", "/ui/tasks?mode=detail&taskId="); //NO I18N
        LINKS.put("request", "/ui/requests?mode=detail&id="); //NO I18N
        LINKS.put("project", "/ui/projects?mode=detail&id="); //NO I18N
        LINKS.put("milestone", "/ui/milestones?mode=detail&id="); //NO I18N
        LINKS.put("projectToChange", "/ui/changes?mode=detail&id="); //NO I18N
        LINKS.put("projectToRelease", "/ui/releases?mode=detail&id="); //NO I18N
    }

    public static ProjectHistoryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the history field holds a user.
     */
    public boolean isUserField(String field) {
        return USER_FIELDS.contains(field);
    }

    /**
     * The entity (task, milestone or project) that an operation name in the filter's form
     * ("task_edit-pickup", "milestone_add", "update_project") is about.
     */
    public String getEntityFromOperation(String operation) {
        // The checks run in order, so a name that mentions both task and milestone counts as task.
        // A name with neither, whatever it is about, falls to project. operation must not be null.
        String op = operation.toLowerCase();
        if (op.contains("task")) { //NO I18N
            return "task"; //NO I18N
        }
        return op.contains("milestone") ? "milestone" : "project"; //NO I18N
    }

    /**
     * The page of the record of the id of this linked entity, or null for an unknown entity or
     * no id.
     */
    public String getLinkURL(String name, Long id) {
        String link = LINKS.get(name);
        // Example: ("milestone", 42L) gives "/ui/milestones?mode=detail&id=42", while ("change",
        // 42L) gives null.
        return link == null || id == null ? null : link + id;
    }
}
