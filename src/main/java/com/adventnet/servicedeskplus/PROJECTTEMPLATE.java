/*
 * Gives the ProjectTemplate table name and its 14 columns as name and position pairs, numbered 1
 * to 14 in the order declared.
 */
package com.adventnet.servicedeskplus;

public final class PROJECTTEMPLATE {

    /**
     * Private, so the class serves only as a namespace for its constants.
     */
    private PROJECTTEMPLATE() {
    }

    /**
     * Several column strings here also appear in PROJECTDETAILS with other positions:
     * PROJECTTYPEID is 11 here and 4 there, PRIORITYID 8 here and 6 there.
     */
    public static final String TABLE = "ProjectTemplate";
    public static final String PROJECTTEMPLATEID = "PROJECTTEMPLATEID"; //NO I18N
    public static final int PROJECTTEMPLATEID_IDX = 1;
    public static final String TEMPLATENAME = "TEMPLATENAME"; //NO I18N
    public static final int TEMPLATENAME_IDX = 2;
    public static final String TITLE = "TITLE"; //NO I18N
    public static final int TITLE_IDX = 3;
    public static final String DESCRIPTION = "DESCRIPTION"; //NO I18N
    public static final int DESCRIPTION_IDX = 4;
    public static final String COMMENTS = "COMMENTS"; //NO I18N
    public static final int COMMENTS_IDX = 5;
    public static final String STATUSID = "STATUSID"; //NO I18N
    public static final int STATUSID_IDX = 6;
    public static final String CREATEDBY = "CREATEDBY"; //NO I18N
    public static final int CREATEDBY_IDX = 7;
    public static final String PRIORITYID = "PRIORITYID"; //NO I18N
    public static final int PRIORITYID_IDX = 8;
    public static final String ESTIMATEDHOURS = "ESTIMATEDHOURS"; //NO I18N
    public static final int ESTIMATEDHOURS_IDX = 9;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 10;
    public static final String PROJECTTYPEID = "PROJECTTYPEID"; //NO I18N
    public static final int PROJECTTYPEID_IDX = 11;
    public static final String ESTIMATEDCOST = "ESTIMATEDCOST"; //NO I18N
    public static final int ESTIMATEDCOST_IDX = 12;
    public static final String CREATEDTIME = "CREATEDTIME"; //NO I18N
    public static final int CREATEDTIME_IDX = 13;
    /**
     * HELPDESKID is the last column, so its index 14 also equals the column count; a column
     * appended after it would take 15.
     */
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 14;
    
}
