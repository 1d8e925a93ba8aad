/*
 * Lists the RequestTemplate_List table name and its 29 columns, giving for each one a String with
 * the column's name and an int with its position. Positions start at 1 with TEMPLATEID and rise by
 * one per column to IMAGE_MEDIAID at 29. It is the widest of these classes after RELEASEDETAILS.
 * Like the others, it holds only static final constants and cannot be instantiated.
 */
package com.adventnet.servicedeskplus;

public final class REQUESTTEMPLATE_LIST {

    /**
     * Private, so the class is used only through its static fields.
     */
    private REQUESTTEMPLATE_LIST() {
    }

    /**
     * Mixed-case table name, distinct from the upper-case class name that holds it.
     */
    public static final String TABLE = "RequestTemplate_List";
    public static final String TEMPLATEID = "TEMPLATEID"; //NO I18N
    public static final int TEMPLATEID_IDX = 1;
    /**
     * TEMPLATENAME sits at 2 both here and in PROJECTTEMPLATE, but the two constants belong to
     * different tables and are not linked.
     */
    public static final String TEMPLATENAME = "TEMPLATENAME"; //NO I18N
    public static final int TEMPLATENAME_IDX = 2;
    public static final String COMMENTS = "COMMENTS"; //NO I18N
    public static final int COMMENTS_IDX = 3;
    public static final String CREATEDBY = "CREATEDBY"; //NO I18N
    public static final int CREATEDBY_IDX = 4;
    public static final String CREATEDTIME = "CREATEDTIME"; //NO I18N
    public static final int CREATEDTIME_IDX = 5;
    public static final String SHOWTOREQUESTER = "SHOWTOREQUESTER"; //NO I18N
    public static final int SHOWTOREQUESTER_IDX = 6;
    public static final String ISDELETED = "ISDELETED"; //NO I18N
    public static final int ISDELETED_IDX = 7;
    /**
     * Column names mix styles, some with underscores such as PARENT_SERVICE and some without such
     * as SHOWTOREQUESTER; in every case the string equals the constant name exactly.
     */
    public static final String PARENT_SERVICE = "PARENT_SERVICE"; //NO I18N
    public static final int PARENT_SERVICE_IDX = 8;
    public static final String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE"; //NO I18N
    public static final int IS_CATALOG_TEMPLATE_IDX = 9;
    public static final String STATUS = "STATUS"; //NO I18N
    public static final int STATUS_IDX = 10;
    public static final String SORTINDEX = "SORTINDEX"; //NO I18N
    public static final int SORTINDEX_IDX = 11;
    public static final String ASSIGNTECHIFAPPROVED = "ASSIGNTECHIFAPPROVED"; //NO I18N
    public static final int ASSIGNTECHIFAPPROVED_IDX = 12;
    public static final String AUTOAPPROVAL = "AUTOAPPROVAL"; //NO I18N
    public static final int AUTOAPPROVAL_IDX = 13;
    public static final String ALLSHOULDAPPROVE = "ALLSHOULDAPPROVE"; //NO I18N
    public static final int ALLSHOULDAPPROVE_IDX = 14;
    public static final String FIRSTRESPONSE = "FIRSTRESPONSE"; //NO I18N
    public static final int FIRSTRESPONSE_IDX = 15;
    public static final String TOTAL_COST = "TOTAL_COST"; //NO I18N
    public static final int TOTAL_COST_IDX = 16;
    /**
     * COST_DESRIPTION is spelled this way in both the constant name and its string, so any
     * reference must match it letter for letter.
     */
    public static final String COST_DESRIPTION = "COST_DESRIPTION"; //NO I18N
    public static final int COST_DESRIPTION_IDX = 17;
    public static final String HAS_USER_GROUP = "HAS_USER_GROUP"; //NO I18N
    public static final int HAS_USER_GROUP_IDX = 18;
    public static final String HAS_GROUP = "HAS_GROUP"; //NO I18N
    public static final int HAS_GROUP_IDX = 19;
    public static final String RESOURCE_VIEW = "RESOURCE_VIEW"; //NO I18N
    public static final int RESOURCE_VIEW_IDX = 20;
    public static final String TRIGGERTASKONCREATE = "TRIGGERTASKONCREATE"; //NO I18N
    public static final int TRIGGERTASKONCREATE_IDX = 21;
    public static final String TRIGGERTASKONAPPROVE = "TRIGGERTASKONAPPROVE"; //NO I18N
    public static final int TRIGGERTASKONAPPROVE_IDX = 22;
    public static final String CREATE_AFTER_APPROVAL = "CREATE_AFTER_APPROVAL"; //NO I18N
    public static final int CREATE_AFTER_APPROVAL_IDX = 23;
    public static final String CAN_REQUESTER_VIEW_TASKS = "CAN_REQUESTER_VIEW_TASKS"; //NO I18N
    public static final int CAN_REQUESTER_VIEW_TASKS_IDX = 24;
    public static final String HELP_TEXT = "HELP_TEXT"; //NO I18N
    public static final int HELP_TEXT_IDX = 25;
    public static final String TECHNICIAN_HELP_TEXT = "TECHNICIAN_HELP_TEXT"; //NO I18N
    public static final int TECHNICIAN_HELP_TEXT_IDX = 26;
    public static final String IS_COST_ENABLED = "IS_COST_ENABLED"; //NO I18N
    public static final int IS_COST_ENABLED_IDX = 27;
    /**
     * HELPDESKID lands at 28 here, against 11 in RULEDATA and 15 in RULEDEFINITION.
     */
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 28;
    public static final String IMAGE_MEDIAID = "IMAGE_MEDIAID"; //NO I18N
    public static final int IMAGE_MEDIAID_IDX = 29;
}
