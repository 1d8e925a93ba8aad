package com.adventnet.servicedeskplus;

/**
 * This class holds the column names and the column indexes
 * of the table Announcement .
 */

public final class ANNOUNCEMENT {

   /**
    * The private constructor means this class cannot be instantiated; it only holds constants for
    * the Announcement table.
    */
   private ANNOUNCEMENT(){}

	/**
	 * Column indexes run from 1 to 13 with no gaps, in declaration order. Moving or inserting a
	 * column shifts every later _IDX value, so all of them must be renumbered together. These are
	 * compile-time constants, so Java inlines them into calling classes, and those classes need
	 * recompiling after any change. HELPDESKID_IDX is 12 and PRIORITYID_IDX is 13 here, but other
	 * tables put those columns elsewhere.
	 */
	public static final String TABLE = "Announcement";

	/*
	* The column name of table Announcement
	*/
	public static final String ANNOUNCEID= "ANNOUNCEID";

	/*
	* The index position of the column ANNOUNCEID in the table.
	*/
	public static final int ANNOUNCEID_IDX = 1;

	/*
	* The column name of table Announcement
	*/
	public static final String TITLE= "TITLE";

	/*
	* The index position of the column TITLE in the table.
	*/
	public static final int TITLE_IDX = 2;

	/*
	* The column name of table Announcement
	*/
	public static final String ISPUBLIC= "ISPUBLIC";

	/*
	* The index position of the column ISPUBLIC in the table.
	*/
	public static final int ISPUBLIC_IDX = 3;

	/*
	* The column name of table Announcement
	*/
	public static final String DATE_FROM= "DATE_FROM";

	/*
	* The index position of the column DATE_FROM in the table.
	*/
	public static final int DATE_FROM_IDX = 4;

	/*
	* The column name of table Announcement
	*/
	public static final String DATE_TO= "DATE_TO";

	/*
	* The index position of the column DATE_TO in the table.
	*/
	public static final int DATE_TO_IDX = 5;

	/*
	* The column name of table Announcement
	*/
	public static final String CREATEDDATE= "CREATEDDATE";

	/*
	* The index position of the column CREATEDDATE in the table.
	*/
	public static final int CREATEDDATE_IDX = 6;

	/*
	* The column name of table Announcement
	*/
	public static final String MESSAGE= "MESSAGE";

	/*
	* The index position of the column MESSAGE in the table.
	*/
	public static final int MESSAGE_IDX = 7;

	/*
	* The column name of table Announcement
	*/
	public static final String USERID= "USERID";

	/*
	* The index position of the column USERID in the table.
	*/
	public static final int USERID_IDX = 8;

	/*
	* The column name of table Announcement
	*/
	public static final String HAS_USER_GROUP= "HAS_USER_GROUP";

	/*
	* The index position of the column HAS_USER_GROUP in the table.
	*/
	public static final int HAS_USER_GROUP_IDX = 9;

	/*
	* The column name of table Announcement
	*/
	public static final String ANNOUNCEMENTTYPEID= "ANNOUNCEMENTTYPEID";

	/*
	* The index position of the column ANNOUNCEMENTTYPEID in the table.
	*/
	public static final int ANNOUNCEMENTTYPEID_IDX = 10;

	/*
	* The column name of table Announcement
	*/
	public static final String DC_ANNOUNCEMENTID= "DC_ANNOUNCEMENTID";

	/*
	* The index position of the column DC_ANNOUNCEMENTID in the table.
	*/
	public static final int DC_ANNOUNCEMENTID_IDX = 11;

	/*
	* The column name of table Announcement
	*/
	public static final String HELPDESKID= "HELPDESKID";

	/*
	* The index position of the column HELPDESKID in the table.
	*/
	public static final int HELPDESKID_IDX = 12;

	/*
	* The column name of table Announcement
	*/
	public static final String PRIORITYID= "PRIORITYID";

	/*
	* The index position of the column PRIORITYID in the table.
	*/
	public static final int PRIORITYID_IDX = 13;

}
