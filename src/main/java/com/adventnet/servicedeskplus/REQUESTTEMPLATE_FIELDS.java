/*
 * Records the RequestTemplate_Fields table name and its 22 columns, each as a column-name String
 * paired with an int position from 1 to 22. Declaration order follows the positions, so the pairs
 * read top to bottom in column order.
 */
package com.adventnet.servicedeskplus;

public final class REQUESTTEMPLATE_FIELDS {

    /**
     * The private constructor keeps the class from being instantiated; it holds only static
     * constants.
     */
    private REQUESTTEMPLATE_FIELDS() {
    }

    /**
     * The table string has an underscore and mixed case, and the class name is its upper-cased
     * form, so the two are not interchangeable.
     */
    public static final String TABLE = "RequestTemplate_Fields";
    /**
     * TEMPLATEID, the first column, has the same string as TEMPLATEID in REQUESTTEMPLATE_LIST, and
     * both sit at position 1.
     */
    public static final String TEMPLATEID = "TEMPLATEID"; //NO I18N
    public static final int TEMPLATEID_IDX = 1;
    public static final String STATUSID = "STATUSID"; //NO I18N
    public static final int STATUSID_IDX = 2;
    public static final String MODEID = "MODEID"; //NO I18N
    public static final int MODEID_IDX = 3;
    public static final String LEVELID = "LEVELID"; //NO I18N
    public static final int LEVELID_IDX = 4;
    public static final String GROUPID = "GROUPID"; //NO I18N
    public static final int GROUPID_IDX = 5;
    public static final String TECHNICIANID = "TECHNICIANID"; //NO I18N
    public static final int TECHNICIANID_IDX = 6;
    /**
     * As with every other column here, the string value is exactly the constant's name,
     * PORTALTECHID_AUTOID.
     */
    public static final String PORTALTECHID_AUTOID = "PORTALTECHID_AUTOID"; //NO I18N
    public static final int PORTALTECHID_AUTOID_IDX = 7;
    public static final String CATEGORYID = "CATEGORYID"; //NO I18N
    public static final int CATEGORYID_IDX = 8;
    public static final String SUBCATEGORYID = "SUBCATEGORYID"; //NO I18N
    public static final int SUBCATEGORYID_IDX = 9;
    public static final String ITEMID = "ITEMID"; //NO I18N
    public static final int ITEMID_IDX = 10;
    public static final String PRIORITYID = "PRIORITYID"; //NO I18N
    public static final int PRIORITYID_IDX = 11;
    public static final String TITLE = "TITLE"; //NO I18N
    public static final int TITLE_IDX = 12;
    public static final String DESCRIPTION = "DESCRIPTION"; //NO I18N
    public static final int DESCRIPTION_IDX = 13;
    public static final String RESOLUTION = "RESOLUTION"; //NO I18N
    public static final int RESOLUTION_IDX = 14;
    public static final String IMPACTID = "IMPACTID"; //NO I18N
    public static final int IMPACTID_IDX = 15;
    public static final String IMPACTDETAILS = "IMPACTDETAILS"; //NO I18N
    public static final int IMPACTDETAILS_IDX = 16;
    public static final String URGENCYID = "URGENCYID"; //NO I18N
    public static final int URGENCYID_IDX = 17;
    public static final String REQUESTTYPEID = "REQUESTTYPEID"; //NO I18N
    public static final int REQUESTTYPEID_IDX = 18;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 19;
    public static final String SERVICEID = "SERVICEID"; //NO I18N
    public static final int SERVICEID_IDX = 20;
    public static final String EMAILCC = "EMAILCC"; //NO I18N
    public static final int EMAILCC_IDX = 21;
    /**
     * EDITORID closes the list at 22, one past EMAILCC at 21; a new trailing column would take 23.
     */
    public static final String EDITORID = "EDITORID"; //NO I18N
    public static final int EDITORID_IDX = 22;
    
}
