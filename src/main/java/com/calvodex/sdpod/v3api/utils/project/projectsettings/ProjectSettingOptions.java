/*
 * Lists project settings, each constant carrying the key it is stored under in a project's
 * settings JSON.
 */
package com.calvodex.sdpod.v3api.utils.project.projectsettings;

/**
 * The settings of a project, each kept under a short key in the project's settings JSON.
 */
public enum ProjectSettingOptions {
    /**
     * Its key is the constant's name in lower case.
     */
    ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN("allow_closing_parent_if_children_open"); //NO I18N

    private final String shortKey;

    ProjectSettingOptions(String shortKey) {
        this.shortKey = shortKey;
    }

    /**
     * The key of the setting in the settings JSON.
     */
    public String getShortKey() {
        return shortKey;
    }
}
