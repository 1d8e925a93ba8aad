/*
 * Holds one form field's display flags as a small serializable value. The field name and alias are
 * fixed when the object is built, while mandatory can still change afterwards.
 */
package com.adventnet.servicedesk.setup.form;

import java.io.Serializable;

/**
 * One field of a customizable form (such as the close-request form): whether it is mandatory,
 * editable and viewable there, and its label (the field name for a default field).
 */
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private Boolean mandatory;

    private Boolean edit;

    private Boolean viewable;

    private final String aliasName;

    public Filter(String fieldName, boolean mandatory, boolean edit, boolean viewable) {
        // This constructor reuses the field name as the alias, so new Filter("subject", true,
        // true, true) gets the alias "subject".
        this(fieldName, Boolean.valueOf(mandatory), Boolean.valueOf(edit), Boolean.valueOf(viewable), fieldName);
    }

    /**
     * The flags may be null here, and the getters then return null as is.
     */
    public Filter(String fieldName, Boolean mandatory, Boolean edit, Boolean viewable, String aliasName) {
        this.fieldName = fieldName;
        this.mandatory = mandatory;
        this.edit = edit;
        this.viewable = viewable;
        this.aliasName = aliasName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    /**
     * A null argument stores null. Edit and viewable have no setters, so mandatory is the only
     * flag that can change after construction.
     */
    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean getEdit() {
        return edit;
    }

    public Boolean getViewable() {
        return viewable;
    }
}
