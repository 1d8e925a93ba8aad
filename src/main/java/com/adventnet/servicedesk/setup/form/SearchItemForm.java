/*
 * Binds the one criteria string that decides which values the item picker lists; it is kept
 * exactly as posted and is null until set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The item picker of the rule and SLA criteria: the criteria whose values are listed.
 */
public class SearchItemForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String criteria;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
