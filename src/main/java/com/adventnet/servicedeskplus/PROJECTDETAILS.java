/*
 * Names the ProjectDetails table and lists its 21 columns, each as a String holding the column
 * name next to an int giving its 1-based position. The positions follow declaration order, from
 * PROJECTID at 1 to HASATTACHMENT at 21, with no gaps or repeats. Nothing here is computed at run
 * time; the class only groups these constants.
 */
package com.adventnet.servicedeskplus;

public final class PROJECTDETAILS {

    /**
     * The only constructor is private and empty, so no instance is created and the members are
     * reached through the class name.
     */
    private PROJECTDETAILS() {
    }

    /**
     * The table string is in mixed case, unlike the upper-case class name and column strings, so
     * the exact table name has to come from this constant rather than from the class name.
     */
    public static final String TABLE = "ProjectDetails";
    public static final String PROJECTID = "PROJECTID"; //NO I18N
    public static final int PROJECTID_IDX = 1;
    public static final String PROJECTCODE = "PROJECTCODE"; //NO I18N
    public static final int PROJECTCODE_IDX = 2;
    /**
     * TITLE has the same string as PROBLEM.TITLE but a different position, 3 here against 10
     * there, so an index must come from the class of the table being read.
     */
    public static final String TITLE = "TITLE"; //NO I18N
    public static final int TITLE_IDX = 3;
    public static final String PROJECTTYPEID = "PROJECTTYPEID"; //NO I18N
    public static final int PROJECTTYPEID_IDX = 4;
    public static final String OWNERID = "OWNERID"; //NO I18N
    public static final int OWNERID_IDX = 5;
    public static final String PRIORITYID = "PRIORITYID"; //NO I18N
    public static final int PRIORITYID_IDX = 6;
    public static final String DURATION = "DURATION"; //NO I18N
    public static final int DURATION_IDX = 7;
    public static final String STATUSID = "STATUSID"; //NO I18N
    public static final int STATUSID_IDX = 8;
    public static final String CREATEDBY = "CREATEDBY"; //NO I18N
    public static final int CREATEDBY_IDX = 9;
    public static final String CREATEDTIME = "CREATEDTIME"; //NO I18N
    public static final int CREATEDTIME_IDX = 10;
    public static final String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME"; //NO I18N
    public static final int SCHEDULEDSTARTTIME_IDX = 11;
    public static final String SCHEDULEDENDTIME = "SCHEDULEDENDTIME"; //NO I18N
    public static final int SCHEDULEDENDTIME_IDX = 12;
    public static final String ACTUALSTARTTIME = "ACTUALSTARTTIME"; //NO I18N
    public static final int ACTUALSTARTTIME_IDX = 13;
    public static final String ACTUALENDTIME = "ACTUALENDTIME"; //NO I18N
    public static final int ACTUALENDTIME_IDX = 14;
    public static final String PROJECTEDEND = "PROJECTEDEND"; //NO I18N
    public static final int PROJECTEDEND_IDX = 15;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 16;
    public static final String PROJECTTEMPLATEID = "PROJECTTEMPLATEID"; //NO I18N
    public static final int PROJECTTEMPLATEID_IDX = 17;
    public static final String REQUESTEDBY = "REQUESTEDBY"; //NO I18N
    public static final int REQUESTEDBY_IDX = 18;
    public static final String DEPARTMENTID = "DEPARTMENTID"; //NO I18N
    public static final int DEPARTMENTID_IDX = 19;
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 20;
    public static final String HASATTACHMENT = "HASATTACHMENT"; //NO I18N
    public static final int HASATTACHMENT_IDX = 21;
}
