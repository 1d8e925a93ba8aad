package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table Arc_WorkOrder .
 */

public final class ARC_WORKORDER {

   /**
    * The private constructor means this class cannot be instantiated; it is only a holder for the
    * Arc_WorkOrder column constants.
    */
   private ARC_WORKORDER(){}

	/**
	 * The table name is spelled "Arc_WorkOrder" with this exact mixed case, and TABLE must keep
	 * that spelling. The 75 columns are numbered 1 to 75 in declaration order, so the highest
	 * index equals the column count. Inserting a column anywhere but the end shifts every later
	 * _IDX. Because these are compile-time constants inlined into callers, those callers must be
	 * recompiled to see new values. Several names look alike but are separate columns with their
	 * own indexes: CLOSE_COMMENTS (38) and CLOSURECOMMENTS (52), SLAVIOLATEDTECHNICIAN (26) and
	 * FRSLAVIOLATEDTECHNICIAN (28), SLAVIOLATEDGROUPNAME (27) and FRSLAVIOLATEDGROUPNAME (29),
	 * ISOVERDUE (48) and IS_FR_OVERDUE (50). Mixing them up reads the wrong field without any
	 * error. Many columns here store names (STATUSNAME, PRIORITYNAME, CATEGORYNAME) where
	 * ChangeDetails stores ids, so a ChangeDetails _IDX must never be used against this table.
	 * HELPDESKID sits at 67 here and is not the last column. The four CANCEL_REQUESTED columns
	 * occupy 72 to 75.
	 */
	public static final String TABLE = "Arc_WorkOrder";

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String WORKORDERID= "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String REQUESTERID= "REQUESTERID";

	/*
	* The index position of the column REQUESTERID in the table.
	*/
	public static final int REQUESTERID_IDX = 2;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String OBOID= "OBOID";

	/*
	* The index position of the column OBOID in the table.
	*/
	public static final int OBOID_IDX = 3;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CREATEDBYID= "CREATEDBYID";

	/*
	* The index position of the column CREATEDBYID in the table.
	*/
	public static final int CREATEDBYID_IDX = 4;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CREATEDTIME= "CREATEDTIME";

	/*
	* The index position of the column CREATEDTIME in the table.
	*/
	public static final int CREATEDTIME_IDX = 5;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String TITLE= "TITLE";

	/*
	* The index position of the column TITLE in the table.
	*/
	public static final int TITLE_IDX = 6;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String DESCRIPTION= "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 7;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String RESPONDEDTIME= "RESPONDEDTIME";

	/*
	* The index position of the column RESPONDEDTIME in the table.
	*/
	public static final int RESPONDEDTIME_IDX = 8;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String DUEBYTIME= "DUEBYTIME";

	/*
	* The index position of the column DUEBYTIME in the table.
	*/
	public static final int DUEBYTIME_IDX = 9;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String COMPLETEDTIME= "COMPLETEDTIME";

	/*
	* The index position of the column COMPLETEDTIME in the table.
	*/
	public static final int COMPLETEDTIME_IDX = 10;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String TIMESPENTONREQ= "TIMESPENTONREQ";

	/*
	* The index position of the column TIMESPENTONREQ in the table.
	*/
	public static final int TIMESPENTONREQ_IDX = 11;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String TOTALUNASSIGNEDTIME= "TOTALUNASSIGNEDTIME";

	/*
	* The index position of the column TOTALUNASSIGNEDTIME in the table.
	*/
	public static final int TOTALUNASSIGNEDTIME_IDX = 12;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ONHOLDTIME= "ONHOLDTIME";

	/*
	* The index position of the column ONHOLDTIME in the table.
	*/
	public static final int ONHOLDTIME_IDX = 13;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String AGEAFTERVIOLATION= "AGEAFTERVIOLATION";

	/*
	* The index position of the column AGEAFTERVIOLATION in the table.
	*/
	public static final int AGEAFTERVIOLATION_IDX = 14;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String AGEAFTERSLARESPONSEVIOLATION= "AGEAFTERSLARESPONSEVIOLATION";

	/*
	* The index position of the column AGEAFTERSLARESPONSEVIOLATION in the table.
	*/
	public static final int AGEAFTERSLARESPONSEVIOLATION_IDX = 15;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String MODENAME= "MODENAME";

	/*
	* The index position of the column MODENAME in the table.
	*/
	public static final int MODENAME_IDX = 16;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CINAME= "CINAME";

	/*
	* The index position of the column CINAME in the table.
	*/
	public static final int CINAME_IDX = 17;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String RESOURCENAME= "RESOURCENAME";

	/*
	* The index position of the column RESOURCENAME in the table.
	*/
	public static final int RESOURCENAME_IDX = 18;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String DEPTNAME= "DEPTNAME";

	/*
	* The index position of the column DEPTNAME in the table.
	*/
	public static final int DEPTNAME_IDX = 19;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SITENAME= "SITENAME";

	/*
	* The index position of the column SITENAME in the table.
	*/
	public static final int SITENAME_IDX = 20;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CATEGORYNAME= "CATEGORYNAME";

	/*
	* The index position of the column CATEGORYNAME in the table.
	*/
	public static final int CATEGORYNAME_IDX = 21;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SUBCATEGORYNAME= "SUBCATEGORYNAME";

	/*
	* The index position of the column SUBCATEGORYNAME in the table.
	*/
	public static final int SUBCATEGORYNAME_IDX = 22;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ITEMNAME= "ITEMNAME";

	/*
	* The index position of the column ITEMNAME in the table.
	*/
	public static final int ITEMNAME_IDX = 23;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String OWNERID= "OWNERID";

	/*
	* The index position of the column OWNERID in the table.
	*/
	public static final int OWNERID_IDX = 24;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String QUEUENAME= "QUEUENAME";

	/*
	* The index position of the column QUEUENAME in the table.
	*/
	public static final int QUEUENAME_IDX = 25;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SLAVIOLATEDTECHNICIAN= "SLAVIOLATEDTECHNICIAN";

	/*
	* The index position of the column SLAVIOLATEDTECHNICIAN in the table.
	*/
	public static final int SLAVIOLATEDTECHNICIAN_IDX = 26;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SLAVIOLATEDGROUPNAME= "SLAVIOLATEDGROUPNAME";

	/*
	* The index position of the column SLAVIOLATEDGROUPNAME in the table.
	*/
	public static final int SLAVIOLATEDGROUPNAME_IDX = 27;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String FRSLAVIOLATEDTECHNICIAN= "FRSLAVIOLATEDTECHNICIAN";

	/*
	* The index position of the column FRSLAVIOLATEDTECHNICIAN in the table.
	*/
	public static final int FRSLAVIOLATEDTECHNICIAN_IDX = 28;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String FRSLAVIOLATEDGROUPNAME= "FRSLAVIOLATEDGROUPNAME";

	/*
	* The index position of the column FRSLAVIOLATEDGROUPNAME in the table.
	*/
	public static final int FRSLAVIOLATEDGROUPNAME_IDX = 29;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String STATUSNAME= "STATUSNAME";

	/*
	* The index position of the column STATUSNAME in the table.
	*/
	public static final int STATUSNAME_IDX = 30;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String PRIORITYNAME= "PRIORITYNAME";

	/*
	* The index position of the column PRIORITYNAME in the table.
	*/
	public static final int PRIORITYNAME_IDX = 31;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String LEVELNAME= "LEVELNAME";

	/*
	* The index position of the column LEVELNAME in the table.
	*/
	public static final int LEVELNAME_IDX = 32;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String IMPACTNAME= "IMPACTNAME";

	/*
	* The index position of the column IMPACTNAME in the table.
	*/
	public static final int IMPACTNAME_IDX = 33;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String IMPACTDETAILS= "IMPACTDETAILS";

	/*
	* The index position of the column IMPACTDETAILS in the table.
	*/
	public static final int IMPACTDETAILS_IDX = 34;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String URGENCYNAME= "URGENCYNAME";

	/*
	* The index position of the column URGENCYNAME in the table.
	*/
	public static final int URGENCYNAME_IDX = 35;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String REQUESTTYPE= "REQUESTTYPE";

	/*
	* The index position of the column REQUESTTYPE in the table.
	*/
	public static final int REQUESTTYPE_IDX = 36;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CLOSEACCEPTED= "CLOSEACCEPTED";

	/*
	* The index position of the column CLOSEACCEPTED in the table.
	*/
	public static final int CLOSEACCEPTED_IDX = 37;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CLOSE_COMMENTS= "CLOSE_COMMENTS";

	/*
	* The index position of the column CLOSE_COMMENTS in the table.
	*/
	public static final int CLOSE_COMMENTS_IDX = 38;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASATTACHMENT= "HASATTACHMENT";

	/*
	* The index position of the column HASATTACHMENT in the table.
	*/
	public static final int HASATTACHMENT_IDX = 39;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASDEPENDENCY= "HASDEPENDENCY";

	/*
	* The index position of the column HASDEPENDENCY in the table.
	*/
	public static final int HASDEPENDENCY_IDX = 40;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String TEMPLATEID= "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 41;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SHOWNOTESTOTECH= "SHOWNOTESTOTECH";

	/*
	* The index position of the column SHOWNOTESTOTECH in the table.
	*/
	public static final int SHOWNOTESTOTECH_IDX = 42;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String NOTIFICATIONSTATUS= "NOTIFICATIONSTATUS";

	/*
	* The index position of the column NOTIFICATIONSTATUS in the table.
	*/
	public static final int NOTIFICATIONSTATUS_IDX = 43;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String IS_CATALOG_TEMPLATE= "IS_CATALOG_TEMPLATE";

	/*
	* The index position of the column IS_CATALOG_TEMPLATE in the table.
	*/
	public static final int IS_CATALOG_TEMPLATE_IDX = 44;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SERVICENAME= "SERVICENAME";

	/*
	* The index position of the column SERVICENAME in the table.
	*/
	public static final int SERVICENAME_IDX = 45;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String FR_DUETIME= "FR_DUETIME";

	/*
	* The index position of the column FR_DUETIME in the table.
	*/
	public static final int FR_DUETIME_IDX = 46;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SLANAME= "SLANAME";

	/*
	* The index position of the column SLANAME in the table.
	*/
	public static final int SLANAME_IDX = 47;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ISOVERDUE= "ISOVERDUE";

	/*
	* The index position of the column ISOVERDUE in the table.
	*/
	public static final int ISOVERDUE_IDX = 48;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String APPR_STATUSNAME= "APPR_STATUSNAME";

	/*
	* The index position of the column APPR_STATUSNAME in the table.
	*/
	public static final int APPR_STATUSNAME_IDX = 49;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String IS_FR_OVERDUE= "IS_FR_OVERDUE";

	/*
	* The index position of the column IS_FR_OVERDUE in the table.
	*/
	public static final int IS_FR_OVERDUE_IDX = 50;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CLOSURECODENAME= "CLOSURECODENAME";

	/*
	* The index position of the column CLOSURECODENAME in the table.
	*/
	public static final int CLOSURECODENAME_IDX = 51;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CLOSURECOMMENTS= "CLOSURECOMMENTS";

	/*
	* The index position of the column CLOSURECOMMENTS in the table.
	*/
	public static final int CLOSURECOMMENTS_IDX = 52;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String EMAIL_CC= "EMAIL_CC";

	/*
	* The index position of the column EMAIL_CC in the table.
	*/
	public static final int EMAIL_CC_IDX = 53;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASCHANGE= "HASCHANGE";

	/*
	* The index position of the column HASCHANGE in the table.
	*/
	public static final int HASCHANGE_IDX = 54;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASPROBLEM= "HASPROBLEM";

	/*
	* The index position of the column HASPROBLEM in the table.
	*/
	public static final int HASPROBLEM_IDX = 55;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASCAUSEDBYCHANGE= "HASCAUSEDBYCHANGE";

	/*
	* The index position of the column HASCAUSEDBYCHANGE in the table.
	*/
	public static final int HASCAUSEDBYCHANGE_IDX = 56;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String EDITORID= "EDITORID";

	/*
	* The index position of the column EDITORID in the table.
	*/
	public static final int EDITORID_IDX = 57;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String LAST_TECH_UPDATE= "LAST_TECH_UPDATE";

	/*
	* The index position of the column LAST_TECH_UPDATE in the table.
	*/
	public static final int LAST_TECH_UPDATE_IDX = 58;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String RESOLVEDTIME= "RESOLVEDTIME";

	/*
	* The index position of the column RESOLVEDTIME in the table.
	*/
	public static final int RESOLVEDTIME_IDX = 59;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String REOPENEDTIME= "REOPENEDTIME";

	/*
	* The index position of the column REOPENEDTIME in the table.
	*/
	public static final int REOPENEDTIME_IDX = 60;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HASPROJECT= "HASPROJECT";

	/*
	* The index position of the column HASPROJECT in the table.
	*/
	public static final int HASPROJECT_IDX = 61;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ISFCR= "ISFCR";

	/*
	* The index position of the column ISFCR in the table.
	*/
	public static final int ISFCR_IDX = 62;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String SERVICE_COST= "SERVICE_COST";

	/*
	* The index position of the column SERVICE_COST in the table.
	*/
	public static final int SERVICE_COST_IDX = 63;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String TOTAL_COST= "TOTAL_COST";

	/*
	* The index position of the column TOTAL_COST in the table.
	*/
	public static final int TOTAL_COST_IDX = 64;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String REOPENED= "REOPENED";

	/*
	* The index position of the column REOPENED in the table.
	*/
	public static final int REOPENED_IDX = 65;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String OLA_STATUS= "OLA_STATUS";

	/*
	* The index position of the column OLA_STATUS in the table.
	*/
	public static final int OLA_STATUS_IDX = 66;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 67;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String RESPONSE_TIMESPENT= "RESPONSE_TIMESPENT";

	/*
	* The index position of the column RESPONSE_TIMESPENT in the table.
	*/
	public static final int RESPONSE_TIMESPENT_IDX = 68;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String OUTSIDE_OPERATIONAL_HOUR= "OUTSIDE_OPERATIONAL_HOUR";

	/*
	* The index position of the column OUTSIDE_OPERATIONAL_HOUR in the table.
	*/
	public static final int OUTSIDE_OPERATIONAL_HOUR_IDX = 69;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ACTUAL_SLA_RESOLUTION_TIME= "ACTUAL_SLA_RESOLUTION_TIME";

	/*
	* The index position of the column ACTUAL_SLA_RESOLUTION_TIME in the table.
	*/
	public static final int ACTUAL_SLA_RESOLUTION_TIME_IDX = 70;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String ACTUAL_SLA_RESPONSE_TIME= "ACTUAL_SLA_RESPONSE_TIME";

	/*
	* The index position of the column ACTUAL_SLA_RESPONSE_TIME in the table.
	*/
	public static final int ACTUAL_SLA_RESPONSE_TIME_IDX = 71;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String IS_CANCEL_REQUESTED= "IS_CANCEL_REQUESTED";

	/*
	* The index position of the column IS_CANCEL_REQUESTED in the table.
	*/
	public static final int IS_CANCEL_REQUESTED_IDX = 72;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CANCEL_REQUESTED_BY= "CANCEL_REQUESTED_BY";

	/*
	* The index position of the column CANCEL_REQUESTED_BY in the table.
	*/
	public static final int CANCEL_REQUESTED_BY_IDX = 73;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CANCEL_REQUESTED_REASON= "CANCEL_REQUESTED_REASON";

	/*
	* The index position of the column CANCEL_REQUESTED_REASON in the table.
	*/
	public static final int CANCEL_REQUESTED_REASON_IDX = 74;

	/*
	* The column name of table Arc_WorkOrder
	*/
	public static final String CANCEL_REQUESTED_TIME= "CANCEL_REQUESTED_TIME";

	/*
	* The index position of the column CANCEL_REQUESTED_TIME in the table.
	*/
	public static final int CANCEL_REQUESTED_TIME_IDX = 75;

}
