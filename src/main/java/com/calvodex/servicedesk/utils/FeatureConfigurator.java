/*
 * Holds compile-time boolean switches that edition-gated code checks before it offers a feature.
 */
package com.calvodex.servicedesk.utils;

/**
 * Switches of features whose availability depends on the edition.
 */
public class FeatureConfigurator {

    /** Whether worklog templates may be added, changed and deleted on editions that gate them. */
    public static final boolean IS_WORKLOG_TEMPLATES_ENABLED = true;

    /** Whether the AI parser of incoming mail may be set up on editions that gate it. */
    public static final boolean IS_ZIA_PARSER_ENABLED = true;

    /** Whether the requests' additional fields may be SLA criteria on editions that gate them. */
    public static final boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = true;
    /** Whether child requests may be added on editions that gate them. */
    public static final boolean IS_CHILD_REQUEST_ENABLED = true;

    /** Whether templates may be recommended for requests on editions that gate it. */
    public static final boolean IS_RECOMMENDED_TEMPLATE_ENABLED = true;

    private FeatureConfigurator() {
    }
}
