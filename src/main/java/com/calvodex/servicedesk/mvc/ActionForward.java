/*
 * Pairs an optional name with a path: ActionServlet makes named forwards from the action table,
 * and actions build unnamed ones through the public constructor, which render sends with a null
 * name.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the request next: a named forward of the action table, or a path built by
 * the action.
 */
public class ActionForward {

    private final String name;

    private final String path;

    public ActionForward(String path) {
        this(null, path);
    }

    ActionForward(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
