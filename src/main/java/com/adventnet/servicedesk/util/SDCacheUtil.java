/*
 * Defines string keys on top of CacheUtil and adds no behaviour of its own. Each key's value is
 * the same text as its field name, so a key seen at runtime points straight to its constant.
 * Because Java field names within a class are unique, no two keys here can share a value.
 */
package com.adventnet.servicedesk.util;

/**
 * All members are static final String fields set from literals, so they are constant variables:
 * other classes embed their values when built, and changing a value means rebuilding every class
 * that uses it.
 */
public class SDCacheUtil extends CacheUtil {
    public static final String PREAPPR_CTIDS = "PREAPPR_CTIDS";
    public static final String STATUS_DEFINITION = "STATUS_DEFINITION";
    public static final String QUEUE_TECHNICIAN = "QUEUE_TECHNICIAN";
    public static final String QUEUETOTECH = "QUEUETOTECH";
    public static final String IS_SURVEY_ENABLED = "IS_SURVEY_ENABLED";
    public static final String CUSTOM_FILTERS_DO = "CUSTOM_FILTERS_DO";
    public static final String SLAESCALATION_DO = "SLAESCALATION_DO";
    public static final String DOLLAR_DEPT_HEAD_DOLLAR_DO = "DOLLAR_DEPT_HEAD_DOLLAR_DO";
    public static final String CATALOG_RESOURCE_DO = "CATALOG_RESOURCE_DO";
    public static final String CATALOG_RESOURCE_QUESTIONS_RESID = "CATALOG_RESOURCE_QUESTIONS_RESID";
    public static final String ALL_TEMPLATES_DO_FOR_PARENT_SERVICE = "ALL_TEMPLATES_DO_FOR_PARENT_SERVICE";
    public static final String USER_UDF_CACHE_USERID = "USER_UDF_CACHE_USERID";
    
    /**
     * Adding a key to any group keeps the same rule: the value must equal the field name, and it
     * must not match a key defined elsewhere in CacheUtil's hierarchy, or two uses would share one
     * cache entry.
     */
    public static final String TASKTYPES_ALL = "TASKTYPES_ALL";
    public static final String TASKTYPES_ACTIVE = "TASKTYPES_ACTIVE";
    public static final String PROJECTSTATUS_ALL = "PROJECTSTATUS_ALL";
    public static final String PROJECTSTATUS_ACTIVE = "PROJECTSTATUS_ACTIVE";
    public static final String PROJECTSTATUS_INTERNALNAMES = "PROJECTSTATUS_INTERNALNAMES";
    public static final String COMPLETED_PROJECT_STATUSES = "COMPLETED_PROJECT_STATUSES";
    public static final String PROJECTTYPES_ALL = "PROJECTTYPES_ALL";
    public static final String PROJECTTYPES_ACTIVE = "PROJECTTYPES_ACTIVE";
    public static final String PROJECTROLES_ALL = "PROJECTROLES_ALL";
    public static final String PROJECTROLES_ACTIVE = "PROJECTROLES_ACTIVE";
    public static final String PROJECTROLETOPERMISSIONS = "PROJECTROLETOPERMISSIONS";
    public static final String PROJECTPERMISSIONS = "PROJECTPERMISSIONS";
    public static final String PROJECTFILTER_ALL = "PROJECTFILTER_ALL";
    public static final String USER_PROJECTDEFAULTROLE = "USER_PROJECTDEFAULTROLE";
    public static final String PROJECT_ROLE_MEMBERS_MAP = "PROJECT_ROLE_MEMBERS_MAP";
    public static final String MEMBER_PROJECTID_ROLE_MAP = "MEMBER_PROJECTID_ROLE_MAP";
    public static final String PROJECTID_INACTIVELIST_MAP = "PROJECTID_INACTIVELIST_MAP";
    public static final String USER_ASSOCIATED_TO_PROJECTS = "USER_ASSOCIATED_TO_PROJECTS";
    public static final String CONFIG_IDCOLORMAP = "CONFIG_IDCOLORMAP";    
    public static final String USERCOSTS = "USERCOSTS";    
    public static final String ALLOWEDTOVIEWCOST = "ALLOWEDTOVIEWCOST";    
    public static final String PROJECTMEMBERS = "PROJECTMEMBERS";    
    public static final String COSTUNIT = "COSTUNIT";    
    public static final String COPYCUSTOMSITECOUNT_FOR_QUEUES = "COPYCUSTOMSITECOUNT_FOR_QUEUES";
    public static final String TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES = "TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES";
    public static final String GROUPS_FOR_TECH = "GROUPS_FOR_TECH";
    public static final String WEEKENDS_ALL_SITES = "WEEKENDS_ALL_SITES";
    public static final String CHANGECLOSEMANDDO= "CHANGECLOSEMANDDO";
    public static final String REQUEST_TO_ACTIONMENUS = "REQUEST_TO_ACTIONMENUS";
    public static final String TREEVIEW_CSI_MODEL = "TREEVIEW_CSI_MODEL";
    
    
    /**
     * Blank lines only group the keys; grouping has no effect on lookup, which uses the string
     * value alone.
     */
    public static final String SMS_CONFIGURATION = "SMS_CONFIGURATION";
    public static final String TEMPLATES_FOR_USER = "TEMPLATES_FOR_USER";

    /**
     * Renaming a field without changing its value keeps existing cache entries reachable; changing
     * the value switches callers to a new, separate key.
     */
    public static final String DEPARTMENTMAP = "DEPARTMENTMAP";
    public static final String ALL_PRIORITIES = "ALL_PRIORITIES";
    public static final String ACTIVE_PRIORITIES = "ACTIVE_PRIORITIES";
    public static final String ALL_STATUSES = "ALL_STATUSES";
    public static final String ACTIVE_STATUSES = "ACTIVE_STATUSES";
    public static final String QUESTIONS_DO = "QUESTIONS_DO";
    public static final String SERVICE_CATALOG_RESOURCE_ALL = "SERVICE_CATALOG_RESOURCE_ALL";
    public static final String RESOURCE_QUESTION_ALL = "RESOURCE_QUESTION_ALL";
    public static final String CATALOG_RESOURCE_QUESTIONS_TEMPID = "CATALOG_RESOURCE_QUESTIONS_TEMPID";
    public static final String CATALOG_ACTIVE_RESOURCE_QUESTIONS_TEMPID = "CATALOG_ACTIVE_RESOURCE_QUESTIONS_TEMPID";
    public static final String SOLUTIONGLOBALCONFIG = "SOLUTIONGLOBALCONFIG";
    public static final String REPORTING_TO_USERS = "REPORTING_TO_USERS";
    public static final String SERVICE_USERGROUPS = "SERVICE_USERGROUPS";
    public static final String SERVICE_TEMPLATE_SLA_ASSN = "SERVICE_TEMPLATE_SLA_ASSN";
    public static final String TIMESHEET_CONFIG = "TIMESHEET_CONFIG";
    public static final String SERVICE_SLA = "SERVICE_SLA";
    public static final String DEFAULT_APPROVAL_LEVEL_NAMES = "DEFAULT_APPROVAL_LEVEL_NAMES";
    public static final String TEMPLATE_APPROVAL_LEVEL_DEF_DO = "TEMPLATE_APPROVAL_LEVEL_DEF_DO";
    public static final String TEMPLATE_CONFIGURED_APPROVERS_DO = "TEMPLATE_CONFIGURED_APPROVERS_DO";
    public static final String UDF_PICK_LIST_VALUES = "UDF_PICK_LIST_VALUES";
    public static final String CHECKLIST_STATUSES = "CHECKLIST_STATUSES";
}
