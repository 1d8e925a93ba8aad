/*
 * Holds the ReleaseDetails table name and 31 column constants, each column given as its name
 * string and a 1-based position. The positions count up by one in declaration order, from
 * RELEASEID at 1 to RELEASEMANAGERID at 31. With no methods and no mutable fields, the class is
 * only a fixed set of names and positions for this one table.
 */
package com.adventnet.servicedeskplus;

public final class RELEASEDETAILS {

    /**
     * Private and empty, so no instance of this constant holder is ever made.
     */
    private RELEASEDETAILS() {
    }

    /**
     * A compile-time constant: code that reads RELEASEDETAILS.TABLE gets the string copied in when
     * that code is compiled.
     */
    public static final String TABLE = "ReleaseDetails";
    public static final String RELEASEID = "RELEASEID"; //NO I18N
    public static final int RELEASEID_IDX = 1;
    public static final String STAGEID = "STAGEID"; //NO I18N
    public static final int STAGEID_IDX = 2;
    public static final String PRIORITYID = "PRIORITYID"; //NO I18N
    public static final int PRIORITYID_IDX = 3;
    public static final String CATEGORYID = "CATEGORYID"; //NO I18N
    public static final int CATEGORYID_IDX = 4;
    public static final String SUBCATEGORYID = "SUBCATEGORYID"; //NO I18N
    public static final int SUBCATEGORYID_IDX = 5;
    public static final String ITEMID = "ITEMID"; //NO I18N
    public static final int ITEMID_IDX = 6;
    public static final String RELEASETYPEID = "RELEASETYPEID"; //NO I18N
    public static final int RELEASETYPEID_IDX = 7;
    public static final String URGENCYID = "URGENCYID"; //NO I18N
    public static final int URGENCYID_IDX = 8;
    public static final String TITLE = "TITLE"; //NO I18N
    public static final int TITLE_IDX = 9;
    public static final String DESCRIPTION = "DESCRIPTION"; //NO I18N
    public static final int DESCRIPTION_IDX = 10;
    public static final String CREATEDTIME = "CREATEDTIME"; //NO I18N
    public static final int CREATEDTIME_IDX = 11;
    public static final String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME"; //NO I18N
    public static final int SCHEDULEDSTARTTIME_IDX = 12;
    public static final String SCHEDULEDENDTIME = "SCHEDULEDENDTIME"; //NO I18N
    public static final int SCHEDULEDENDTIME_IDX = 13;
    public static final String COMPLETEDTIME = "COMPLETEDTIME"; //NO I18N
    public static final int COMPLETEDTIME_IDX = 14;
    public static final String UPDATEDTIME = "UPDATEDTIME"; //NO I18N
    public static final int UPDATEDTIME_IDX = 15;
    public static final String NOTESPRESENT = "NOTESPRESENT"; //NO I18N
    public static final int NOTESPRESENT_IDX = 16;
    public static final String SITEID = "SITEID"; //NO I18N
    public static final int SITEID_IDX = 17;
    public static final String GROUPID = "GROUPID"; //NO I18N
    public static final int GROUPID_IDX = 18;
    public static final String TEMPLATEID = "TEMPLATEID"; //NO I18N
    public static final int TEMPLATEID_IDX = 19;
    public static final String WFID = "WFID"; //NO I18N
    public static final int WFID_IDX = 20;
    /**
     * STATUSID comes late here, at 21, while PROBLEM has it at 4 and PROJECTDETAILS at 8; a shared
     * column string does not imply a shared index.
     */
    public static final String STATUSID = "STATUSID"; //NO I18N
    public static final int STATUSID_IDX = 21;
    public static final String ISEMERGENCY = "ISEMERGENCY"; //NO I18N
    public static final int ISEMERGENCY_IDX = 22;
    public static final String RISKID = "RISKID"; //NO I18N
    public static final int RISKID_IDX = 23;
    public static final String IMPACTID = "IMPACTID"; //NO I18N
    public static final int IMPACTID_IDX = 24;
    public static final String DELETEDTIME = "DELETEDTIME"; //NO I18N
    public static final int DELETEDTIME_IDX = 25;
    public static final String HASDRAFT = "HASDRAFT"; //NO I18N
    public static final int HASDRAFT_IDX = 26;
    public static final String HELPDESKID = "HELPDESKID"; //NO I18N
    public static final int HELPDESKID_IDX = 27;
    /**
     * NEXT_REVIEW_ON is the only column name in this class written with underscores, and its
     * string keeps them, so it must be used exactly as given.
     */
    public static final String NEXT_REVIEW_ON = "NEXT_REVIEW_ON"; //NO I18N
    public static final int NEXT_REVIEW_ON_IDX = 28;
    public static final String INITIATORID = "INITIATORID"; //NO I18N
    public static final int INITIATORID_IDX = 29;
    /**
     * Keeping the numbering gap-free means that a column inserted before the end raises every
     * later _IDX by one; one added after TECHNICIANID at 30 would push RELEASEMANAGERID from 31 to
     * 32.
     */
    public static final String TECHNICIANID = "TECHNICIANID"; //NO I18N
    public static final int TECHNICIANID_IDX = 30;
    public static final String RELEASEMANAGERID = "RELEASEMANAGERID"; //NO I18N
    public static final int RELEASEMANAGERID_IDX = 31;
}
