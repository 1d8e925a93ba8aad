package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table ChangeDetails .
 */

public final class CHANGEDETAILS {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants for
    * ChangeDetails.
    */
   private CHANGEDETAILS(){}

	/**
	 * The 44 columns are numbered 1 to 44 in declaration order, with no gaps. HELPDESKID_IDX is
	 * 34, and ten columns follow it (35 to 44), so HELPDESKID is not the last column. Code that
	 * assumes it is will read NEXT_REVIEW_ON instead. The scheduled and actual time columns come
	 * in start/end pairs: SCHEDULEDSTARTTIME 15 and SCHEDULEDENDTIME 16, UAT 37 to 40, RELEASE 41
	 * to 44. Inside each group the order is scheduled start, scheduled end, actual start, actual
	 * end, so swapping two of these constants silently exchanges start and end times.
	 * PRIORITYID_IDX is 5 here but 13 in Announcement, so each index is valid only with its own
	 * table. WFID, WFSTAGEID and WFSTATUSID are consecutive at 22 to 24. All values are
	 * compile-time constants inlined by callers.
	 */
	public static final String TABLE = "ChangeDetails";

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CHANGEID= "CHANGEID";

	/*
	* The index position of the column CHANGEID in the table.
	*/
	public static final int CHANGEID_IDX = 1;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String INITIATORID= "INITIATORID";

	/*
	* The index position of the column INITIATORID in the table.
	*/
	public static final int INITIATORID_IDX = 2;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String TECHNICIANID= "TECHNICIANID";

	/*
	* The index position of the column TECHNICIANID in the table.
	*/
	public static final int TECHNICIANID_IDX = 3;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String STAGEID= "STAGEID";

	/*
	* The index position of the column STAGEID in the table.
	*/
	public static final int STAGEID_IDX = 4;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String PRIORITYID= "PRIORITYID";

	/*
	* The index position of the column PRIORITYID in the table.
	*/
	public static final int PRIORITYID_IDX = 5;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CATEGORYID= "CATEGORYID";

	/*
	* The index position of the column CATEGORYID in the table.
	*/
	public static final int CATEGORYID_IDX = 6;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String SUBCATEGORYID= "SUBCATEGORYID";

	/*
	* The index position of the column SUBCATEGORYID in the table.
	*/
	public static final int SUBCATEGORYID_IDX = 7;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String ITEMID= "ITEMID";

	/*
	* The index position of the column ITEMID in the table.
	*/
	public static final int ITEMID_IDX = 8;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String APPR_STATUSID= "APPR_STATUSID";

	/*
	* The index position of the column APPR_STATUSID in the table.
	*/
	public static final int APPR_STATUSID_IDX = 9;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CHANGETYPEID= "CHANGETYPEID";

	/*
	* The index position of the column CHANGETYPEID in the table.
	*/
	public static final int CHANGETYPEID_IDX = 10;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String URGENCYID= "URGENCYID";

	/*
	* The index position of the column URGENCYID in the table.
	*/
	public static final int URGENCYID_IDX = 11;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String TITLE= "TITLE";

	/*
	* The index position of the column TITLE in the table.
	*/
	public static final int TITLE_IDX = 12;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String DESCRIPTION= "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 13;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CREATEDTIME= "CREATEDTIME";

	/*
	* The index position of the column CREATEDTIME in the table.
	*/
	public static final int CREATEDTIME_IDX = 14;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String SCHEDULEDSTARTTIME= "SCHEDULEDSTARTTIME";

	/*
	* The index position of the column SCHEDULEDSTARTTIME in the table.
	*/
	public static final int SCHEDULEDSTARTTIME_IDX = 15;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String SCHEDULEDENDTIME= "SCHEDULEDENDTIME";

	/*
	* The index position of the column SCHEDULEDENDTIME in the table.
	*/
	public static final int SCHEDULEDENDTIME_IDX = 16;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String COMPLETEDTIME= "COMPLETEDTIME";

	/*
	* The index position of the column COMPLETEDTIME in the table.
	*/
	public static final int COMPLETEDTIME_IDX = 17;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String NOTESPRESENT= "NOTESPRESENT";

	/*
	* The index position of the column NOTESPRESENT in the table.
	*/
	public static final int NOTESPRESENT_IDX = 18;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String SITEID= "SITEID";

	/*
	* The index position of the column SITEID in the table.
	*/
	public static final int SITEID_IDX = 19;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String GROUPID= "GROUPID";

	/*
	* The index position of the column GROUPID in the table.
	*/
	public static final int GROUPID_IDX = 20;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String TEMPLATEID= "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 21;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String WFID= "WFID";

	/*
	* The index position of the column WFID in the table.
	*/
	public static final int WFID_IDX = 22;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String WFSTAGEID= "WFSTAGEID";

	/*
	* The index position of the column WFSTAGEID in the table.
	*/
	public static final int WFSTAGEID_IDX = 23;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String WFSTATUSID= "WFSTATUSID";

	/*
	* The index position of the column WFSTATUSID in the table.
	*/
	public static final int WFSTATUSID_IDX = 24;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String ISEMERGENCY= "ISEMERGENCY";

	/*
	* The index position of the column ISEMERGENCY in the table.
	*/
	public static final int ISEMERGENCY_IDX = 25;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String ISRETROSPECTIVE= "ISRETROSPECTIVE";

	/*
	* The index position of the column ISRETROSPECTIVE in the table.
	*/
	public static final int ISRETROSPECTIVE_IDX = 26;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String REASONFORCHANGEID= "REASONFORCHANGEID";

	/*
	* The index position of the column REASONFORCHANGEID in the table.
	*/
	public static final int REASONFORCHANGEID_IDX = 27;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CLOSURECODEID= "CLOSURECODEID";

	/*
	* The index position of the column CLOSURECODEID in the table.
	*/
	public static final int CLOSURECODEID_IDX = 28;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String CHANGEMANAGERID= "CHANGEMANAGERID";

	/*
	* The index position of the column CHANGEMANAGERID in the table.
	*/
	public static final int CHANGEMANAGERID_IDX = 29;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String RISKID= "RISKID";

	/*
	* The index position of the column RISKID in the table.
	*/
	public static final int RISKID_IDX = 30;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String IMPACTID= "IMPACTID";

	/*
	* The index position of the column IMPACTID in the table.
	*/
	public static final int IMPACTID_IDX = 31;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String SLAID= "SLAID";

	/*
	* The index position of the column SLAID in the table.
	*/
	public static final int SLAID_IDX = 32;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String ISOVERDUE= "ISOVERDUE";

	/*
	* The index position of the column ISOVERDUE in the table.
	*/
	public static final int ISOVERDUE_IDX = 33;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 34;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String NEXT_REVIEW_ON= "NEXT_REVIEW_ON";

	/*
	* The index position of the column NEXT_REVIEW_ON in the table.
	*/
	public static final int NEXT_REVIEW_ON_IDX = 35;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String DELETEDTIME= "DELETEDTIME";

	/*
	* The index position of the column DELETEDTIME in the table.
	*/
	public static final int DELETEDTIME_IDX = 36;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String UAT_SCHEDULEDSTARTTIME= "UAT_SCHEDULEDSTARTTIME";

	/*
	* The index position of the column UAT_SCHEDULEDSTARTTIME in the table.
	*/
	public static final int UAT_SCHEDULEDSTARTTIME_IDX = 37;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String UAT_SCHEDULEDENDTIME= "UAT_SCHEDULEDENDTIME";

	/*
	* The index position of the column UAT_SCHEDULEDENDTIME in the table.
	*/
	public static final int UAT_SCHEDULEDENDTIME_IDX = 38;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String UAT_ACTUALSTARTTIME= "UAT_ACTUALSTARTTIME";

	/*
	* The index position of the column UAT_ACTUALSTARTTIME in the table.
	*/
	public static final int UAT_ACTUALSTARTTIME_IDX = 39;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String UAT_ACTUALENDTIME= "UAT_ACTUALENDTIME";

	/*
	* The index position of the column UAT_ACTUALENDTIME in the table.
	*/
	public static final int UAT_ACTUALENDTIME_IDX = 40;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String RELEASE_SCHEDULEDSTARTTIME= "RELEASE_SCHEDULEDSTARTTIME";

	/*
	* The index position of the column RELEASE_SCHEDULEDSTARTTIME in the table.
	*/
	public static final int RELEASE_SCHEDULEDSTARTTIME_IDX = 41;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String RELEASE_SCHEDULEDENDTIME= "RELEASE_SCHEDULEDENDTIME";

	/*
	* The index position of the column RELEASE_SCHEDULEDENDTIME in the table.
	*/
	public static final int RELEASE_SCHEDULEDENDTIME_IDX = 42;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String RELEASE_ACTUALSTARTTIME= "RELEASE_ACTUALSTARTTIME";

	/*
	* The index position of the column RELEASE_ACTUALSTARTTIME in the table.
	*/
	public static final int RELEASE_ACTUALSTARTTIME_IDX = 43;

	/*
	* The column name of table ChangeDetails
	*/
	public static final String RELEASE_ACTUALENDTIME= "RELEASE_ACTUALENDTIME";

	/*
	* The index position of the column RELEASE_ACTUALENDTIME in the table.
	*/
	public static final int RELEASE_ACTUALENDTIME_IDX = 44;

}
