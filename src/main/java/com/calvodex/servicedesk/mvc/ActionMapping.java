/*
 * Holds one parsed entry of the action table, built by ActionServlet in init(); the servlet reads
 * the package-private getters to dispatch, and actions look up forwards by name.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * One entry of the action table: the path, the action and form classes, the request parameter
 * that names the dispatch method, and the forwards by name.
 */
public class ActionMapping {

    private final String path;

    private final String type;

    private final String formType;

    /**
     * The request parameter whose value names the method to call; when null, execute is called.
     */
    private final String parameter;

    private final Map<String, ActionForward> forwards;

    ActionMapping(String path, String type, String formType, String parameter, Map<String, ActionForward> forwards) {
        this.path = path;
        this.type = type;
        this.formType = formType;
        this.parameter = parameter;
        this.forwards = forwards;
    }

    /**
     * The forward of the given name, or null when the entry has none.
     */
    public ActionForward findForward(String name) {
        // init() always passes a map, empty when the entry lists no forwards, so this lookup does
        // not hit null for those entries.
        return forwards.get(name);
    }

    String getPath() {
        return path;
    }

    String getType() {
        return type;
    }

    String getFormType() {
        return formType;
    }

    String getParameter() {
        return parameter;
    }
}
