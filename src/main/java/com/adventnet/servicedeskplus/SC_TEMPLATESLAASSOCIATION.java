/*
 * Names the SC_TemplateSLAAssociation table and its six columns, ID through DELETED, each with its
 * position from 1 to 6.
 */
package com.adventnet.servicedeskplus;

public final class SC_TEMPLATESLAASSOCIATION {

    /**
     * Private constructor, so no instances are created.
     */
    private SC_TEMPLATESLAASSOCIATION() {
    }

    public static final String TABLE = "SC_TemplateSLAAssociation";
    /**
     * ID takes position 1 and DELETED the last, 6, and the numbering between them has no gaps.
     */
    public static final String ID = "ID"; //NO I18N
    public static final int ID_IDX = 1;
    public static final String TEMPLATE = "TEMPLATE"; //NO I18N
    public static final int TEMPLATE_IDX = 2;
    public static final String SLA = "SLA"; //NO I18N
    public static final int SLA_IDX = 3;
    public static final String INFO = "INFO"; //NO I18N
    public static final int INFO_IDX = 4;
    public static final String ISDEFAULT = "ISDEFAULT"; //NO I18N
    public static final int ISDEFAULT_IDX = 5;
    public static final String DELETED = "DELETED"; //NO I18N
    public static final int DELETED_IDX = 6;
}
