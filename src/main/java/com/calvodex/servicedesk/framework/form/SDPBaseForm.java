/*
 * Common superclass for the form beans, adding nothing to ActionForm beyond a serial version.
 */
package com.calvodex.servicedesk.framework.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The base of the help-desk form beans.
 */
public class SDPBaseForm extends ActionForm {

    /**
     * Fixed serial version for serialized form beans.
     */
    private static final long serialVersionUID = 1L;
}
