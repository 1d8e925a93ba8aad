/*
 * Gives forms a do-nothing reset hook and makes them Serializable; ActionServlet creates each form
 * through its no-argument constructor, so a subclass needs an accessible no-argument constructor.
 */
package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the web action forms. The dispatcher makes a new form for each request, calls
 * {@link #reset} and then fills its properties from the request parameters.
 */
public class ActionForm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Called before the form is filled; forms override it to set their defaults.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }
}
