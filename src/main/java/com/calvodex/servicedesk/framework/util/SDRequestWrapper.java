/*
 * Wraps a servlet request without changing it: every call passes through to the wrapped request,
 * so the original can be handed wherever this type is expected.
 */
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of a help-desk page as the utilities behind the pages take it.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
