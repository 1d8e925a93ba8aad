/*
 * Holds the change module's configuration page form; it adds only a serialization version id to
 * ActionForm.
 */
package com.calvodex.servicedesk.change.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The change module's configuration page.
 */
public class ChangeConfigurationForm extends ActionForm {

    private static final long serialVersionUID = 1L;
}
