/*
 * Holds the name of a work order table and, for each of its 56 columns, a string constant with the
 * column's name and an int constant with its position. The class is final and its only constructor
 * is private, so it is used only through its static fields. Each name constant sits next to its
 * _IDX partner, and the positions run from 1 to 56 in declaration order with no gaps or repeats.
 */
package com.adventnet.servicedeskplus;

/**
 * Adding a column means adding both a name constant and an _IDX constant; the next free position
 * is 57, and inserting a pair mid-list would need every later index renumbered to keep the
 * sequence gapless.
 */
public final class WORKORDER {

    /**
     * The table name is mixed case, unlike the column names below, which are all upper case and
     * equal to the identifier of their own constant.
     */
    public static final String TABLE = "WorkOrder";

    public static final String WORKORDERID = "WORKORDERID";
    /**
     * Positions are 1-based: the first column is 1, not 0, so anything using them as zero-based
     * offsets must subtract one.
     */
    public static final int WORKORDERID_IDX = 1;

    public static final String REQUESTERID = "REQUESTERID";
    public static final int REQUESTERID_IDX = 2;

    /**
     * The missing spaces around the equals signs on these two lines change nothing; OBOID is
     * position 3 like any other entry.
     */
    public static final String OBOID= "OBOID";
    public static final int OBOID_IDX=3;

    public static final String CREATEDBYID = "CREATEDBYID";
    public static final int CREATEDBYID_IDX = 4;
 
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 5;

    public static final String RESPONDEDTIME = "RESPONDEDTIME";
    public static final int RESPONDEDTIME_IDX = 6;

    public static final String DUEBYTIME = "DUEBYTIME";
    public static final int DUEBYTIME_IDX = 7;

    public static final String COMPLETEDTIME = "COMPLETEDTIME";
    public static final int COMPLETEDTIME_IDX = 8;

    public static final String TIMESPENTONREQ = "TIMESPENTONREQ";
    public static final int TIMESPENTONREQ_IDX = 9;

    public static final String TOTALUNASSIGNEDTIME = "TOTALUNASSIGNEDTIME";
    public static final int TOTALUNASSIGNEDTIME_IDX = 10;
  
    public static final String ONHOLDTIME = "ONHOLDTIME";
    public static final int ONHOLDTIME_IDX = 11;

    public static final String AGEAFTERVIOLATION = "AGEAFTERVIOLATION";
    public static final int AGEAFTERVIOLATION_IDX = 12;
    
    public static final String AGEAFTERSLARESPONSEVIOLATION = "AGEAFTERSLARESPONSEVIOLATION";
    public static final int AGEAFTERSLARESPONSEVIOLATION_IDX = 13;

    public static final String TITLE = "TITLE";
    public static final int TITLE_IDX = 14;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 15;

    public static final String MODEID = "MODEID";
    public static final int MODEID_IDX = 16;

    public static final String SLAID = "SLAID";
    public static final int SLAID_IDX = 17;

    public static final String SERVICESLA_ASSOCIATION = "SERVICESLA_ASSOCIATION";
    public static final int SERVICESLA_ASSOCIATION_IDX = 18;

    public static final String OLAID = "OLAID";
    public static final int OLAID_IDX = 19;

    public static final String ASSETID = "ASSETID";
    public static final int ASSETID_IDX = 20;
    
    public static final String DEPTID = "DEPTID" ;
    public static final int DEPTID_IDX = 21;

    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 22;
    
    public static final String AUTOCLOSETIME = "AUTOCLOSETIME";
    public static final int AUTOCLOSETIME_IDX = 23;
    
    public static final String CLOSEDBYDENIAL = "CLOSEDBYDENIAL";
    public static final int CLOSEDBYDENIAL_IDX = 24;
    
    public static final String CLOSEAUTHKEY = "CLOSEAUTHKEY";
    public static final int CLOSEAUTHKEY_IDX = 25;
    
    public static final String ISPARENT = "ISPARENT";
    public static final int ISPARENT_IDX = 26;
    
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final int TEMPLATEID_IDX = 27;
    
    public static final String SERVICEID = "SERVICEID";
    public static final int SERVICEID_IDX = 28;
    
    public static final String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE";
    public static final int IS_CATALOG_TEMPLATE_IDX = 29;
    
    public static final String RECOMMEND_TEMPLATEID = "RECOMMEND_TEMPLATEID";
    public static final int RECOMMEND_TEMPLATEID_IDX = 30;
    
    public static final String FR_DUETIME = "FR_DUETIME";
    public static final int FR_DUETIME_IDX = 31;
    
    public static final String HASCHANGE = "HASCHANGE";
    public static final int HASCHANGE_IDX = 32;

    public static final String HASCAUSEDBYCHANGE = "HASCAUSEDBYCHANGE";
    public static final int HASCAUSEDBYCHANGE_IDX = 33;
    
    public static final String HASPROBLEM = "HASPROBLEM";
    public static final int HASPROBLEM_IDX = 34;

    public static final String HASDEPENDENCY = "HASDEPENDENCY";
    public static final int HASDEPENDENCY_IDX = 35;
    
    public static final String SURVEYSTATUS = "SURVEYSTATUS";
    public static final int SURVEYSTATUS_IDX = 36;
    
    public static final String HASDRAFT = "HASDRAFT";
    public static final int HASDRAFT_IDX = 37;
    
    /**
     * The extra spaces before the equals sign are only layout; the stored column name has no
     * trailing space.
     */
    public static final String RESOLVEDTIME  = "RESOLVEDTIME";
    public static final int RESOLVEDTIME_IDX = 38;
    
    public static final String REOPENEDTIME = "REOPENEDTIME";
    public static final int REOPENEDTIME_IDX = 39;
    
    public static final String OLA_DUETIME = "OLA_DUETIME";
    public static final int OLA_DUETIME_IDX = 40; 
    
    public static final String HASPROJECT = "HASPROJECT";
    public static final int HASPROJECT_IDX = 41;
    
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 42;

    public static final String ISSHARED = "ISSHARED";
    public static final int ISSHARED_IDX = 43;
    
    public static final String SERVICE_COST = "SERVICE_COST";
    public static final int SERVICE_COST_IDX = 44;
    
    public static final String TOTAL_COST = "TOTAL_COST";
    public static final int TOTAL_COST_IDX = 45;
    
    public static final String HASRESOLUTIONATTACHMENT = "HASRESOLUTIONATTACHMENT";
    public static final int HASRESOLUTIONATTACHMENT_IDX = 46;

     public static final String HASPO = "HASPO";
     public static final int HASPO_IDX = 47;

      public static final String HASPR = "HASPR";
     public static final int HASPR_IDX = 48;

	public static final String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME";
	public static final int SCHEDULEDSTARTTIME_IDX = 49;

	public static final String SCHEDULEDENDTIME = "SCHEDULEDENDTIME";
	public static final int SCHEDULEDENDTIME_IDX = 50;
	
	public static final String ENCRYPTEDURLID = "ENCRYPTEDURLID";
	public static final int ENCRYPTEDURLID_IDX = 51;

    /**
     * From here to the end the pairs have no blank lines between them, but the numbering still
     * continues 52, 53 and onward without a gap.
     */
    public static final String RESPONSE_TIMESPENT = "RESPONSE_TIMESPENT";
	public static final int RESPONSE_TIMESPENT_IDX = 52;
    public static final String OUTSIDE_OPERATIONAL_HOUR = "OUTSIDE_OPERATIONAL_HOUR";
	public static final int OUTSIDE_OPERATIONAL_HOUR_IDX = 53;
    public static final String ACTUAL_SLA_RESOLUTION_TIME = "ACTUAL_SLA_RESOLUTION_TIME";
	public static final int ACTUAL_SLA_RESOLUTION_TIME_IDX = 54;
    public static final String ACTUAL_SLA_RESPONSE_TIME = "ACTUAL_SLA_RESPONSE_TIME";
	public static final int ACTUAL_SLA_RESPONSE_TIME_IDX = 55;
    public static final String APPLIED_OPERATIONAL_HOURS = "APPLIED_OPERATIONAL_HOURS";
	/**
	 * 56 is the highest position and equals the number of columns listed, since numbering starts
	 * at 1 and skips none.
	 */
	public static final int APPLIED_OPERATIONAL_HOURS_IDX = 56;
	
    // Private constructor so no one can create instance for this class
    private WORKORDER(){}
}
