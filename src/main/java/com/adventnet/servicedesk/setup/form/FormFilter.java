/*
 * Pairs a form's name with its list of filter entries for serialization; both are fixed at
 * construction, and getFilters hands back the same list it was given, not a copy.
 */
package com.adventnet.servicedesk.setup.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The fields (Filter) of a customizable form, by the form's name.
 */
public class FormFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formName;

    private final ArrayList filters;

    public FormFilter(String formName, ArrayList filters) {
        this.formName = formName;
        this.filters = filters;
    }

    public String getFormName() {
        return formName;
    }

    public Collection getFilters() {
        return filters;
    }
}
